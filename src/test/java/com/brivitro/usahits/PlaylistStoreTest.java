/*
 * One PlaylistStore saves a playlist under a file name in the application's private storage; a
 * second, empty store loads it, exposes savedTime, and toPlaylist turns it back into a Playlist
 * with the context.
 */
package com.brivitro.usahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saving a playlist to private storage and reading it back, as the playlist managers do. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception
	{
		Playlist saved = new Playlist("Radio1/list", "One", Arrays.asList(
				new AudioItem("http://localhost/live", "Live", "Stream", TrackType.STREAM),
				new AudioItem("jingle.mp3", "Jingle", "Asset", TrackType.ASSET)));
		// A non-zero current index shows the index survives the round trip, not just the tracks.
		saved.setCurrentIndex(1);
		long before = System.currentTimeMillis();
		new PlaylistStore(saved).save(context, "list.json");

		PlaylistStore store = new PlaylistStore();
		store.load(context, "list.json");
		// savedTime must fall between the moment before saving and now, so it is the save moment
		// in epoch milliseconds.
		assertTrue(store.savedTime >= before && store.savedTime <= System.currentTimeMillis());
		Playlist loaded = store.toPlaylist(context);
		assertTrue(loaded.hasSameId(saved));
		assertEquals(2, loaded.size());
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals("jingle.mp3", loaded.getItem(1).getUri());
		// The STREAM type comes back as a media type that reports a live stream.
		assertTrue(loaded.getItem(0).getMediaType().isLiveStream());
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileIsNotFound() throws Exception
	{
		// Loading a name never saved throws FileNotFoundException rather than giving an empty
		// store.
		new PlaylistStore().load(context, "absent.json");
	}
}
