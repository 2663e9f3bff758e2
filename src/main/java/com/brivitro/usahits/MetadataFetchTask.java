/*
 * Runs the fetch on AsyncTask's worker thread and reports on the main thread. doInBackground
 * records the uri and any error code in fields, and parse turns the page text into StreamMetadata.
 * onPostExecute then reads those fields back to call the callback.
 */
package com.brivitro.usahits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html) on a live stream's own host and port and hands the
 * StreamMetadata to its callback. A failure calls onError(streamUri, code) first: -1 when the page
 * is missing or is not a status page, -2 on an I/O error or timeout, -3 when its values cannot be
 * parsed; onLoaded(null) follows so the caller's progress always ends.
 */
final class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata>
{
	static final int ERROR_NOT_STATUS_PAGE = -1;
	static final int ERROR_IO = -2;
	static final int ERROR_UNPARSEABLE = -3;
	/**
	 * Applied separately to connecting and to each read, so a slow server can take longer than 10
	 * s in total.
	 */
	private static final int TIMEOUT_MS = 10000;

	private final TrackLoadCallback callback;
	private String streamUri;
	/**
	 * Stays 0 on success; every failure code is negative, which is how onPostExecute tells the two
	 * apart.
	 */
	private int errorCode;

	MetadataFetchTask(TrackLoadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris)
	{
		streamUri = uris[0];
		String page;
		try
		{
			URL stream = new URL(streamUri);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
				stream.getPort(), "/7.html").openConnection();
			// Such servers answer with the stream itself unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return fail(ERROR_NOT_STATUS_PAGE);
				page = read(connection.getInputStream());
			}
			finally
			{
				// Runs on every path, including the early return for a non-200 answer and a thrown
				// IOException.
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return fail(ERROR_IO);
		}
		return parse(page);
	}

	/** Parses "&lt;body&gt;current,status,peak,max,unique,bitrate,song&lt;/body&gt;". */
	private StreamMetadata parse(String page)
	{
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		// end < start also catches a missing </body>, whose index is -1.
		if (start < 0 || end < start)
			return fail(ERROR_NOT_STATUS_PAGE);
		// The limit of 7 keeps commas inside the song title: in "1,1,5,100,3,128,A, B" fields[6]
		// is "A, B".
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
			return fail(ERROR_UNPARSEABLE);
		try
		{
			return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e)
		{
			return fail(ERROR_UNPARSEABLE);
		}
	}

	/**
	 * Returns null so each failure path is a single return statement.
	 */
	private StreamMetadata fail(int code)
	{
		errorCode = code;
		return null;
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The size check comes before each read, so up to 8192 + 1023 = 9215 bytes can be kept.
		byte[] buffer = new byte[1024];
		// A status page is short; a server that sends the stream instead is cut off here.
		for (int n; out.size() < 8192 && (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		// ISO-8859-1 maps every byte to one char, so decoding never fails.
		return out.toString("ISO-8859-1");
	}

	@Override
	protected void onPostExecute(StreamMetadata result)
	{
		if (errorCode != 0)
			callback.onError(streamUri, errorCode);
		callback.onLoaded(result);
	}
}
