/*
 * Each test builds a fresh Radio122186_PlaylistManager service, hands it one LOAD or EXPAND intent
 * synchronously through onHandleIntent and reads the newest broadcast Robolectric recorded. The
 * playlist lives in static members of the manager (setPlaylist, getPlaylist) and the status is
 * read back through getStatus with the application, so later steps in a test see what earlier
 * calls left. Saved files go to the application's private storage under one file name.
 */
package com.brivitro.usahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brivitro.usahits.stubs.StubServer;

/**
 * The playlist manager job of an expandable station: loading the saved playlist (fresh, stale,
 * missing), expanding the station's playlist entry from the server and saving it, and a failed
 * expansion. Each case checks the broadcast the activity reacts to and the stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions are this prefix plus "action.X" and broadcasts this prefix plus "broadcast.X";
	 * extras use the shorter prefix without the station name.
	 */
	private static final String PREFIX = "com.brivitro.usahits.Radio122186.PlaylistManager.";
	private static final String EXTRA = "com.brivitro.usahits.PlaylistManager.extra.";
	private static final String FILE = "Radio122186_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Only the last broadcast is returned; e.g. after an expansion that also saves, that is
	 * PLAYLIST_SAVED, and callers read earlier ones from the recorded list. If nothing was
	 * broadcast, get(-1) throws IndexOutOfBoundsException.
	 */
	private Intent handle(Intent intent)
	{
		Radio122186_PlaylistManager manager = Robolectric.buildService(Radio122186_PlaylistManager.class).create().get();
		manager.onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * maxAge is the largest age in milliseconds a saved file may have and still load; 86400000 is
	 * one day.
	 */
	private Intent load(long maxAge)
	{
		Intent intent = new Intent(PREFIX + "action.LOAD");
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return handle(intent);
	}

	/**
	 * Seeds the static playlist with an empty track list and the id the expansion is expected to
	 * report, then asks for expansion from the station's four resource arrays with saving
	 * afterwards.
	 */
	private Intent expand()
	{
		Radio122186_PlaylistManager.setPlaylist(new Playlist("Radio122186/radio_playlist_502729_504518_122186",
				"Station", Arrays.<AudioItem>asList()));
		Intent intent = new Intent(PREFIX + "action.EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio122186_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio122186_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio122186_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio122186_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return handle(intent);
	}

	/**
	 * Writes a one-track playlist file whose save time is the current moment.
	 */
	private void savePlaylist() throws Exception
	{
		new PlaylistStore(new Playlist("saved", "Saved", Arrays.asList(
				new AudioItem("radio122186.mp3", "Tone", "Asset", TrackType.ASSET)))).save(app, FILE);
	}

	@Test
	public void freshSavedPlaylistIsLoaded() throws Exception
	{
		savePlaylist();
		Intent sent = load(86400000L);
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", sent.getAction());
		assertEquals(FILE, sent.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, Radio122186_PlaylistManager.getStatus(app));
		assertEquals("radio122186.mp3", Radio122186_PlaylistManager.getPlaylist().getItem(0).getUri());
	}

	@Test
	public void stalePlaylistIsNotLoaded() throws Exception
	{
		savePlaylist();
		Playlist before = Radio122186_PlaylistManager.getPlaylist();
		// Sleeping 20 ms makes the file older than the 10 ms limit passed below, so the load
		// reports STALE.
		Thread.sleep(20);
		Intent sent = load(10L);
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
		assertEquals("STALE", sent.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, Radio122186_PlaylistManager.getStatus(app));
		// A stale load leaves the static playlist as it was: the same instance.
		assertSame(before, Radio122186_PlaylistManager.getPlaylist());
	}

	@Test
	public void missingFileIsNotFound()
	{
		Intent sent = load(86400000L);
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
		assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandedPlaylistIsSavedAndLoadsBack() throws Exception
	{
		// The fixed port 8000 matches the track URIs the expansion produces, as the URI check
		// below shows.
		StubServer server = StubServer.start(8000);
		try
		{
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", expand().getAction());
			// The expansion broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED, so the
			// second-to-last recorded intent is the expansion.
			Intent expanded = sent.get(sent.size() - 2);
			assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
			assertEquals("Radio122186/radio_playlist_502729_504518_122186",
					expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		}
		finally
		{
			server.close();
		}
		Playlist playlist = Radio122186_PlaylistManager.getPlaylist();
		// Three fixed tracks, then one for each of the two entries of the server's playlist file.
		assertEquals(5, playlist.size());
		assertTrue(playlist.getItem(3).getUri().startsWith("http://localhost:8000/audio/"));
		assertEquals(PlaylistStatus.SAVED, Radio122186_PlaylistManager.getStatus(app));

		// Clearing the static playlist shows that the load below fills it from the saved file,
		// with the server already closed.
		Radio122186_PlaylistManager.setPlaylist(null);
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(86400000L).getAction());
		assertEquals(5, Radio122186_PlaylistManager.getPlaylist().size());
	}

	@Test
	public void unreachableServerFailsTheExpansion()
	{
		// No server is started here, so the fetch fails; no file is saved and the empty seed
		// playlist stays in place.
		Intent sent = expand();
		assertEquals(PREFIX + "broadcast.ERROR", sent.getAction());
		assertEquals("ERROR_EXPANDING", sent.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio122186_PlaylistManager.getStatus(app));
		assertFalse(app.getFileStreamPath(FILE).exists());
		assertEquals(0, Radio122186_PlaylistManager.getPlaylist().size());
	}
}
