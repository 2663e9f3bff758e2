/*
 * Handles each request on IntentService's worker thread. It reads the item and type extras, opens
 * the audio, writes it into the shared sound folder through MediaStore or a plain file depending
 * on the API level, and makes the resulting content URI the default. Any exception along the way,
 * such as a missing item or an unknown type, turns the reply into ERROR, and exactly one reply
 * goes out per intent.
 */
package com.brivitro.usahits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE (ringtone, notification or alarm): copies
 * it - the asset in AUDIO_FOLDER, the cached file or a download - to the public folder of that
 * type, recorded with MediaStore, and sets it as the default. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * All extra names and reply actions start with this, for example PREFIX + "AUDIO_ITEM"; the
	 * receiver matches the reply actions in full.
	 */
	static final String PREFIX = "com.brivitro.usahits.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String result = "RINGTONE_SET";
		try
		{
			AudioItem item = (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			// The folder is resolved before any stream is opened, so an unknown type fails without
			// reading the audio.
			String folder = folderOf(type);
			// Example: a URI ending in music/song.mp3 gives song.mp3, which is used both as the
			// file name and for the MIME guess.
			String name = Uri.parse(item.getUri()).getLastPathSegment();
			InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// Exactly one of the three flags is true, the one that matches type; TYPE_ALARM, for
			// example, sets only IS_ALARM.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= 29)
			{
				// MediaStore creates the file in the folder and hands out a stream to fill it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			}
			else
			{
				// Before API 29 the file is written into the public folder first, and its path
				// goes into DATA before the row is inserted.
				File dir = Environment.getExternalStoragePublicDirectory(folder);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// A null insert result is turned into an IOException, so it also ends in an ERROR
			// reply.
			if (uri == null)
				throw new IOException("MediaStore refused " + name);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (Exception e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent(PREFIX + result);
		// The reply carries CATEGORY_DEFAULT, so a receiver's filter must accept that category to
		// get it.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(reply);
	}

	private static String folderOf(int type)
	{
		// Maps the type to the matching Environment folder, which is used as RELATIVE_PATH from
		// API 29 and as the public directory below that.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Assets are read as "folder/uri" when a folder is given, like the stations do; other items
	 * from their cached file when there is one, else from the network.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		String uri = item.getUri();
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		// The path comes from AudioCacheMap.DEFAULT_CACHE; when no file exists there, the URI is
		// opened as a network URL.
		File cached = new File(AudioCacheMap.DEFAULT_CACHE.generatePath(uri));
		if (cached.exists())
			return new FileInputStream(cached);
		return new URL(uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream; a zero-length read just loops again.
			while ((n = in.read(buffer)) >= 0)
				out.write(buffer, 0, n);
		}
		finally
		{
			out.close();
			in.close();
		}
	}
}
