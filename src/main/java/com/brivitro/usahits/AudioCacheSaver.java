/*
 * Runs on the IntentService worker thread, serializes the map with AudioCacheMap.write into
 * private storage, and reports the outcome through the broadcast action's last segment.
 */
package com.brivitro.usahits;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and broadcasts SAVED, CANCELLED when
 * it is given no map, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.brivitro.usahits.extra.FILENAME");
		// The map arrives parceled and is rebuilt through AudioCacheMap.CREATOR.
		AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.brivitro.usahits.extra.AUDIO_CACHE");
		String result = "SAVED";
		if (map == null)
			result = "CANCELLED";
		else
		{
			try
			{
				// MODE_PRIVATE truncates any earlier file of that name, so the file holds only
				// this map.
				DataOutputStream out = new DataOutputStream(
						new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)));
				try
				{
					map.write(out);
				}
				finally
				{
					// Closing flushes the buffered bytes; a failure while closing also reports
					// ERROR.
					out.close();
				}
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		// The result becomes the last segment, for example SAVED gives
		// com.brivitro.usahits.AudioCacheSaver.broadcast.SAVED.
		Intent reply = new Intent("com.brivitro.usahits.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.brivitro.usahits.extra.FILENAME", file);
		sendBroadcast(reply);
	}
}
