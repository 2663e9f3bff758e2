/*
 * doInBackground reads the tag from the first descriptor passed to execute; onPostExecute hands
 * the result to the listener given at construction.
 */
package com.brivitro.usahits;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v2 tag at the start of a bundled asset and hands the TrackInfo (null when it cannot
 * be read or has no tag) to its listener. The descriptor is closed afterwards.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetTrackInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		try
		{
			// Only the first descriptor is read, so execute must be given at least one.
			InputStream in = files[0].createInputStream();
			try
			{
				return TrackInfo.readId3(in);
			}
			finally
			{
				// Closed in finally, so the stream is closed even when readId3 throws.
				in.close();
			}
		}
		catch (IOException e)
		{
			// A read failure becomes null, which the listener shows as blank fields.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result)
	{
		listener.onTrackInfo(result);
	}
}
