/*
 * Each test starts the stub server on a free port, launches Radio122183 and rewrites the station's
 * playlist so every localhost track points at that port. The track info entry then fetches tags or
 * a status page, and the resulting dialog's text views are checked. Two Radio122183 fields are
 * read directly: lastBad7Html, holding the URI whose status page was remembered as failing, and
 * gettingTrackInfoItem. Status cases swap the port for a small HttpServer that counts requests,
 * stopped in tearDown.
 */
package com.brivitro.usahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.brivitro.usahits.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio122183's "track info" entry for each kind of track, with the stand-in server (and, for
 * failing status pages, a small server of the test's own) on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Expected multi-line texts join their lines with the JVM's line separator.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * Row positions of the station's three tracks: live stream, remote file, asset.
	 */
	private static final int LIVE = 0;
	private static final int REMOTE_FILE = 1;
	private static final int ASSET = 2;

	private StubServer stub;
	private HttpServer statusServer;
	private Radio122183 radio;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port; serveFrom then moves the tracks onto it.
		stub = StubServer.start(0);
		radio = new StationHost().launch(Radio122183.class).get();
		serveFrom(stub.port());
	}

	@After
	public void tearDown()
	{
		stub.close();
		if (statusServer != null)
			statusServer.stop(0);
	}

	@Test
	public void liveStreamShowsTheStatusPage() throws Exception
	{
		InputStream listener = new URL("http://localhost:" + stub.port() + "/live/radio122183").openStream();
		try
		{
			// Reading one byte makes sure the stream connection is open before the status page is
			// fetched, which the expected "Listeners: 1 (1 unique)" relies on.
			listener.read();
			Dialog dialog = trackInfo(LIVE);
			assertEquals("Station 122183 live" + NL + NL + "Tone 440", text(dialog, R.id.title_text));
			assertEquals("Stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
				+ "Max listeners: 32" + NL + "Bitrate: 32 kbps", text(dialog, R.id.shoutcast_text));
			// The live stream's dialog hides the artist view.
			assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		}
		finally
		{
			listener.close();
		}
	}

	@Test
	public void remoteFileAndThenAssetShowTheirOwnTags() throws Exception
	{
		Dialog dialog = trackInfo(REMOTE_FILE);
		assertTags(dialog, "Station 122183 hit of the week");
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The first dialog was closed with its positive button, so the latest dialog now is the
		// asset's.
		dialog = trackInfo(ASSET);
		assertTags(dialog, "Station 122183 jingle");
		assertEquals(radio.playlist.getItem(ASSET).getDescription(), text(dialog, R.id.description_text));
	}

	@Test
	public void missingStatusPageIsRememberedAndNotFetchedAgain() throws Exception
	{
		// The status server answers 404 with an empty body; the counter shows how often the page
		// was asked for.
		AtomicInteger requests = serveStatus(404, "");
		String uri = radio.playlist.getItem(LIVE).getUri();

		Dialog dialog = trackInfo(LIVE);
		// After the 404 the live URI is remembered and the dialog shows only the title, without
		// status text.
		assertEquals(uri, radio.lastBad7Html);
		assertEquals("Station 122183 live", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		dialog = trackInfo(LIVE);
		// The second try for the same URI skips the fetch: still one request and the same
		// title-only dialog.
		assertEquals(1, requests.get());
		assertEquals("Station 122183 live", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void unparseableStatusPageIsRememberedButADownServerIsNot() throws Exception
	{
		// Binding port 0 and closing it at once gives a port that was just free, so the fetch
		// finds nothing listening there.
		ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		down.close();
		serveFrom(down.getLocalPort());
		Dialog dialog = trackInfo(LIVE);
		// A failed connection is not remembered: lastBad7Html stays null and gettingTrackInfoItem
		// is cleared, so a later try fetches again.
		assertNull(radio.lastBad7Html);
		assertNull(radio.gettingTrackInfoItem);
		assertEquals("Station 122183 live", text(dialog, R.id.title_text));
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A 200 page whose body gives no status text is remembered by URI, unlike the down server.
		serveStatus(200, "<html><body>n/a,1,0</body></html>");
		dialog = trackInfo(LIVE);
		assertEquals(radio.playlist.getItem(LIVE).getUri(), radio.lastBad7Html);
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	private void assertTags(Dialog dialog, String title)
	{
		assertEquals(title, text(dialog, R.id.title_text));
		assertEquals("Stub Artist", text(dialog, R.id.artist_text));
		assertEquals("Generated Tones", text(dialog, R.id.album_text));
		assertEquals("2024", text(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		// Every read also asserts the view is visible, so a hidden view fails here rather than
		// giving its stale text.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	/** Points the station's network tracks at the given port on localhost. */
	private void serveFrom(int port)
	{
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (AudioItem track : radio.playlist.getTracks())
			tracks.add(new AudioItem(track.getUri().replaceFirst("//localhost:\\d+/", "//localhost:" + port + "/"), track.getTitle(),
				track.getDescription(), track.getMediaType()));
		radio.playlist = new PlaylistExpander(radio.playlist.getId(), radio.playlist.getName()).withTracks(tracks).build();
	}

	/** Makes the live track's server one whose /7.html answers with the given status and body. */
	private AtomicInteger serveStatus(int status, String body) throws Exception
	{
		AtomicInteger requests = new AtomicInteger();
		// Bound to the loopback address on a system-picked port with the default backlog.
		statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		statusServer.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
			// A length of -1 tells HttpServer that no body follows, as an empty 404 needs; a
			// positive length sends exactly those bytes.
			exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		statusServer.start();
		// Only the port changes, so the live track's host and path stay and its status page is
		// asked for at /7.html on this server.
		serveFrom(statusServer.getAddress().getPort());
		return requests;
	}

	private Dialog trackInfo(int position) throws Exception
	{
		return StationHost.trackInfo(radio, position);
	}
}
