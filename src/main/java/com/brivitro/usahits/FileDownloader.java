/*
 * Each start intent adds one download to a single-thread queue, so downloads run in arrival order
 * and never overlap. The current and cancel fields are shared: the main thread sets them from
 * CANCEL intents and onDestroy, and the worker reads cancel between buffers. A pending count stops
 * the service when the last queued download ends. Outcomes reach other components only as
 * broadcasts named PREFIX plus the outcome.
 */
package com.brivitro.usahits;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one download at a time, sending ACCEPT_HEADER
 * and refusing the UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING once the response is accepted,
 * then DOWNLOADED, CANCELLED or ERROR. A CANCEL intent for the uri being downloaded stops it; a
 * stopped or failed download leaves no file.
 */
public class FileDownloader extends Service
{
	static final String PREFIX = "com.brivitro.usahits.FileDownloader.broadcast.";
	static final String FROM_URI = "com.brivitro.usahits.extra.FROM_URI";
	static final String TO_PATH = "com.brivitro.usahits.extra.TO_PATH";
	static final String AUTOPLAY = "com.brivitro.usahits.extra.AUTOPLAY";

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Counts downloads that are queued or running; the worker calls stopSelf when it drops to 0.
	 */
	private final AtomicInteger pending = new AtomicInteger();
	volatile String current;
	volatile boolean cancel;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// A cancel for a queued uri that has not started yet is ignored, since only current is
		// compared.
		if ("com.brivitro.usahits.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(FROM_URI);
			if (uri != null && uri.equals(current))
				cancel = true;
		}
		else
		{
			pending.incrementAndGet();
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					download(intent);
					if (pending.decrementAndGet() == 0)
						stopSelf();
				}
			});
		}
		// With START_NOT_STICKY, a killed service is not restarted and its queued downloads are
		// lost.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Setting cancel stops a running copy at its next buffer, and shutdownNow drops the
		// downloads not yet started.
		cancel = true;
		executor.shutdownNow();
	}

	void download(Intent intent)
	{
		String from = intent.getStringExtra(FROM_URI);
		String to = intent.getStringExtra(TO_PATH);
		File file = new File(to);
		// Resetting cancel here keeps a cancel aimed at an earlier download from stopping this
		// one.
		cancel = false;
		current = from;
		try
		{
			// Without OVERWRITE the file of an earlier download of the uri is kept.
			boolean complete = !intent.getBooleanExtra("com.brivitro.usahits.extra.OVERWRITE", false)
					&& file.exists();
			// Example: with OVERWRITE false and the file present, complete is true, so fetch is
			// skipped and DOWNLOADED is sent at once.
			if (complete || fetch(intent, from, to, file))
			{
				Intent done = broadcast("DOWNLOADED", from);
				done.putExtra(TO_PATH, to);
				done.putExtra(AUTOPLAY, intent.getBooleanExtra(AUTOPLAY, false));
				sendBroadcast(done);
			}
			else
			{
				// Reached only when copy saw cancel; the partial file is removed.
				file.delete();
				sendBroadcast(broadcast("CANCELLED", from));
			}
		}
		catch (IOException e)
		{
			file.delete();
			Intent error = broadcast("ERROR", from);
			error.putExtra("com.brivitro.usahits.extra.ERROR_MESSAGE", e.toString());
			sendBroadcast(error);
		}
		finally
		{
			// Cleared on every exit, so a late CANCEL for this uri does nothing.
			current = null;
		}
	}

	/**
	 * Returns false when a cancel stopped the download.
	 */
	private boolean fetch(Intent intent, String from, String to, File file) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(from).openConnection();
		String accept = intent.getStringExtra("com.brivitro.usahits.extra.ACCEPT_HEADER");
		if (accept != null)
			conn.setRequestProperty("Accept", accept);
		try
		{
			int code = conn.getResponseCode();
			// Any code other than 200 becomes an IOException, and so an ERROR broadcast.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + from);
			String type = conn.getContentType();
			// Parameters and case are dropped before the exact match against the refused list, so
			// Audio/MPEG; charset=x becomes audio/mpeg.
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
			ArrayList<String> refused = intent.getStringArrayListExtra(
					"com.brivitro.usahits.extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type))
				throw new IOException("Unacceptable content type " + type + " for " + from);
			// DOWNLOADING is sent only after the code and type checks pass, just before the body
			// is read.
			Intent downloading = broadcast("DOWNLOADING", from);
			downloading.putExtra(TO_PATH, to);
			sendBroadcast(downloading);
			return copy(conn.getInputStream(), file);
		}
		finally
		{
			conn.disconnect();
		}
	}

	private boolean copy(InputStream in, File file) throws IOException
	{
		// Parent folders are created so that a path in a new directory can be written.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0)
			{
				// Checked after each read, so a cancel takes effect within one read.
				if (cancel)
					return false;
				out.write(buffer, 0, n);
			}
			return true;
		}
		finally
		{
			out.close();
			in.close();
		}
	}

	private static Intent broadcast(String name, String from)
	{
		Intent intent = new Intent(PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI, from);
		return intent;
	}
}
