/*
 * Stand-in for the stations' streaming servers and file hosts: a small HTTP server on the loopback
 * address (default port 8000). Run alone with `java stubs/StubServer.java [port]` from the project
 * root; tests start it in-process with StubServer.start(0).
 *
 * Routes: /live/<name> an endless audio/mpeg stream (the tone's audio frames in a loop, paced at
 * its bitrate; each open connection is a listener), /audio/<name>.mp3 the tagged tone file,
 * /playlists/<name>.m3u two /audio/ entries on this server, /7.html a SHOUTcast v1 status page
 * computed from the open /live connections, /page.html a plain page; anything else is 404.
 *
 * The audio is stubs/audio/tone.mp3 (system property stub.audio overrides the path): one second of
 * a 440 Hz sine (sox, lame at 32 kbit/s mono) behind an ID3v2.3 tag with title, artist, album,
 * year and genre.
 */
package com.brivitro.usahits.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer
{
	/** The listener capacity reported as max listeners. */
	static final int MAX_LISTENERS = 32;
	private static final int[] MPEG1_L3_KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MPEG2_L3_KBPS = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

	private final HttpServer server;
	private final ExecutorService executor;
	private final byte[] file;
	private final byte[] frames;
	private final String title;
	private final int bitrate;
	private final Set<InetAddress> addresses = new HashSet<InetAddress>();
	private int current;
	private int peak;

	private StubServer(int port) throws IOException
	{
		file = Files.readAllBytes(Paths.get(System.getProperty("stub.audio", "stubs/audio/tone.mp3")));
		int tagEnd = tagSize(file);
		frames = Arrays.copyOfRange(file, tagEnd, file.length);
		title = readTitle(file, tagEnd);
		bitrate = readBitrate(frames);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StubServer start(int port) throws IOException
	{
		return new StubServer(port);
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void close()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException
	{
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("Stub server on http://localhost:" + s.port() + "/");
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		try
		{
			if (path.startsWith("/live/"))
				stream(ex);
			else if (path.startsWith("/audio/") && path.endsWith(".mp3"))
				send(ex, "audio/mpeg", file);
			else if (path.startsWith("/playlists/") && path.endsWith(".m3u"))
				send(ex, "audio/x-mpegurl", playlist(ex, path).getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/7.html"))
				send(ex, "text/html", statusPage().getBytes(StandardCharsets.ISO_8859_1));
			else if (path.equals("/page.html"))
				send(ex, "text/html", "<html><head><title>Stub page</title></head><body><p>A plain page of the stand-in server.</p></body></html>"
					.getBytes(StandardCharsets.UTF_8));
			else
			{
				ex.sendResponseHeaders(404, -1);
			}
		}
		finally
		{
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Sends the tone's frames again and again, one loop per its play time, until the client goes. */
	private void stream(HttpExchange ex) throws IOException
	{
		// current may rise past MAX_LISTENERS, since no request is ever refused, unlike a
		// SHOUTcast server, which turns new listeners away once its listener limit is reached.
		synchronized (this)
		{
			current++;
			peak = Math.max(peak, current);
			addresses.add(ex.getRemoteAddress().getAddress());
		}
		try
		{
			// A request header of Icy-MetaData: 1 is ignored here: no icy-metaint header is sent
			// and no title metadata is mixed into the audio, unlike SHOUTcast, which does both for
			// such clients.
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			long loopMillis = frames.length * 8L / Math.max(1, bitrate);
			while (true)
			{
				out.write(frames);
				out.flush();
				Thread.sleep(loopMillis);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (IOException e)
		{
			// the listener went away
		}
		finally
		{
			synchronized (this)
			{
				current--;
			}
		}
	}

	private String playlist(HttpExchange ex, String path)
	{
		String name = path.substring("/playlists/".length(), path.length() - ".m3u".length());
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "localhost:" + port()) + "/audio/" + name;
		return "#EXTM3U\n#EXTINF:1," + name + " part 1\n" + base + "-1.mp3\n#EXTINF:1," + name + " part 2\n" + base + "-2.mp3\n";
	}

	/** current, status, peak, max, unique, bitrate, song: the fields of a SHOUTcast v1 /7.html. */
	synchronized String statusPage()
	{
		// The second field, stream status, is always 1, while a real SHOUTcast server reports 0
		// when no source is connected.
		return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size() + ","
			+ bitrate + "," + title + "</body></html>";
	}

	private static int tagSize(byte[] b)
	{
		if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3')
			return 0;
		return 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
	}

	/** The text of the ID3v2.3 TIT2 frame, or "" when there is none. */
	private static String readTitle(byte[] b, int end)
	{
		for (int i = 10; i + 10 <= end && b[i] != 0; )
		{
			int size = (b[i + 4] & 0xff) << 24 | (b[i + 5] & 0xff) << 16 | (b[i + 6] & 0xff) << 8 | (b[i + 7] & 0xff);
			if (new String(b, i, 4, StandardCharsets.ISO_8859_1).equals("TIT2") && size > 1)
				return new String(b, i + 11, size - 1, StandardCharsets.ISO_8859_1).trim();
			i += 10 + size;
		}
		return "";
	}

	/** Bitrate in kbit/s from the first MPEG layer III frame header. */
	private static int readBitrate(byte[] f)
	{
		for (int i = 0; i + 2 < f.length; i++)
		{
			if ((f[i] & 0xff) == 0xff && (f[i + 1] & 0xe6) == 0xe2)
			{
				int index = (f[i + 2] >> 4) & 0x0f;
				if (index > 0 && index < 15)
					return ((f[i + 1] & 0x08) != 0 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[index];
			}
		}
		return 0;
	}
}
