/*
 * Does one blocking HTTP read on a background thread and delivers the result to the listener on
 * the main thread.
 */
package com.brivitro.usahits;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v2 tag at the start of a remote audio file over HTTP and hands the TrackInfo (null
 * when the file cannot be read or has no tag) to its listener.
 */
final class HttpTrackInfoTask extends TrackInfoTask<String, TrackInfo>
{
	/**
	 * Applies both to connecting and to each read, so a server that stops answering ends the task
	 * with null after 10 seconds of silence.
	 */
	private static final int TIMEOUT_MS = 10000;

	private final TrackInfoListener listener;

	HttpTrackInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		try
		{
			// Only the first uri passed to execute is read.
			HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try
			{
				InputStream in = connection.getInputStream();
				try
				{
					return TrackInfo.readId3(in);
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result)
	{
		listener.onTrackInfo(result);
	}
}
