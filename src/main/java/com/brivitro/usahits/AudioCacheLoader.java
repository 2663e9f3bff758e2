/*
 * An IntentService that handles each load on its worker thread: it opens the named private file,
 * parses it with AudioCacheMap.read and broadcasts the map back together with the file name, so
 * receivers can tell which load answered.
 */
package com.brivitro.usahits;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app-private file FILENAME and broadcasts LOADED with FILENAME and
 * AUDIO_CACHE, or ERROR with FILENAME. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.brivitro.usahits.extra.FILENAME");
		// The reply starts as LOADED and is switched to ERROR on failure, so one intent carries
		// either outcome.
		Intent reply = new Intent("com.brivitro.usahits.AudioCacheLoader.broadcast.LOADED");
		try
		{
			AudioCacheMap map = new AudioCacheMap();
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)));
				try
				{
					map = AudioCacheMap.read(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (FileNotFoundException e)
			{
				// Nothing saved under this name yet.
			}
			// A missing file leaves the empty map made above, which is still sent as a successful
			// load.
			reply.putExtra("com.brivitro.usahits.extra.AUDIO_CACHE", map);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from CacheState.valueOf meeting an unknown status
			// name; a truncated file ends in an EOFException, which is an IOException. Either way
			// no map is attached.
			reply.setAction("com.brivitro.usahits.AudioCacheLoader.broadcast.ERROR");
		}
		// Both outcomes carry the default category and the requested file name.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.brivitro.usahits.extra.FILENAME", file);
		sendBroadcast(reply);
	}
}
