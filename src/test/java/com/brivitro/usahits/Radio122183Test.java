/*
 * Each test launches Radio122183 through a fresh StationHost, which binds the real AudioService
 * and delivers started-service intents, then drives the screen with clicks, menu items, recreation
 * and looper time. Checks cover both the views and the service's playlist and playback state.
 * click settles after every tap, so service intents and posted UI updates land before the
 * assertions run.
 */
package com.brivitro.usahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a station screen, through Radio122183 as its launcher entry starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio122183Test
{
	/**
	 * One host per test, so services built in one test never carry into the next.
	 */
	private StationHost host;
	private ActivityController<Radio122183> controller;
	private Radio122183 radio;

	@Before
	public void launch()
	{
		host = new StationHost();
		controller = host.launch(Radio122183.class);
		radio = controller.get();
	}

	/**
	 * The host caches services by class, so this is the same instance that answers the screen's
	 * bind.
	 */
	private AudioService service()
	{
		return host.service(AudioService.class);
	}

	private String text(int id)
	{
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		radio.findViewById(id).performClick();
		host.settle();
	}

	@Test
	public void firstLaunchListsThePlaylistAndPlaysTheFirstTrack()
	{
		assertEquals("Station 122183", radio.getSupportActionBar().getTitle().toString());
		ListView list = radio.getListView();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Station 122183 jingle", ((AudioItem) list.getAdapter().getItem(2)).getTitle());
		// First launch starts at index 0 and plays, so the pause button shows and the play button
		// is gone.
		assertEquals(0, service().getPlaylist().getCurrentIndex());
		assertTrue(service().isPlaying());
		assertEquals("Station 122183 live", text(R.id.track_title));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void tappingARowPlaysItAndTheTimeMoves()
	{
		// The screen finds its seek bar when playback first stops.
		click(R.id.stop);
		ListView list = radio.getListView();
		// Position 2 and id 2 pick the third row, the jingle.
		list.performItemClick(list.getChildAt(2), 2, 2);
		host.settle();
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		assertEquals("Station 122183 jingle", text(R.id.track_title));
		// 2500 ms of looper time shows as "0:02", while the seek bar counts milliseconds, so it
		// reads at least 2000.
		host.advance(Duration.ofMillis(2500));
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(((SeekBar) radio.findViewById(R.id.seekbar)).getProgress() >= 2000);
	}

	@Test
	public void controlsActOnTheService()
	{
		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service().getState());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(PlaybackState.Playing, service().getState());
		click(R.id.next);
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		assertEquals("Station 122183 hit of the week", text(R.id.track_title));
		click(R.id.prev);
		assertEquals(0, service().getPlaylist().getCurrentIndex());
		click(R.id.stop);
		assertEquals(PlaybackState.Stopped, service().getState());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatChangeAndPersistTheirModes()
	{
		// The activity keeps its modes in the preference file named after AudioActivity, as enum
		// names.
		android.content.SharedPreferences prefs = radio.getSharedPreferences(
				"com.brivitro.usahits.AudioActivity", Context.MODE_PRIVATE);
		// The first tap on shuffle turns it on and the first tap on repeat goes from off to
		// ONE_TRACK; the menu items below set a mode directly.
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(PlaylistMode.SHUFFLE, radio.playlist.getPlaylistMode());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat_box);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, radio.playlist.getRepeatMode());
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, service().getPlaylist().getRepeatMode());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		shadowOf(radio).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void indicatorsTurnShuffleOffAndCycleRepeat()
	{
		click(R.id.indicator_shuffle_box);
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(PlaylistMode.SEQUENTIAL, service().getPlaylist().getPlaylistMode());
		// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, three taps for a
		// full turn.
		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service().getPlaylist().getRepeatMode());
		click(R.id.indicator_repeat_box);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.OFF, radio.playlist.getRepeatMode());
	}

	@Test
	public void rotationKeepsTheScreen()
	{
		// recreate destroys and rebuilds the activity as a rotation does; the controller then
		// holds the new instance, so radio must be read again.
		controller.recreate();
		host.settle();
		radio = controller.get();
		assertEquals(3, radio.getListView().getAdapter().getCount());
		assertEquals("Station 122183 live", text(R.id.track_title));
		assertTrue(service().isPlaying());
	}

	@Test
	public void rotationKeepsTheOpenTrackInfoDialog() throws Exception
	{
		// With the track info dialog for row 2 open, recreation must bring it back showing and
		// owned by the new activity, which relies on ManagedDialogsShadowActivity.
		StationHost.trackInfo(radio, 2);
		controller.recreate();
		host.settle();
		radio = controller.get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertSame(radio, dialog.getOwnerActivity());
		assertEquals("Station 122183 jingle", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void playbackGoesOnAfterTheScreenStops()
	{
		// After pause and stop the service keeps playing through three more seconds of looper
		// time, and the application holds no bound connections.
		controller.pause().stop();
		host.advance(Duration.ofSeconds(3));
		assertTrue(service().isPlaying());
		assertTrue(service().getPosition() >= 3000);
		assertFalse(shadowOf(radio.getApplication()).getBoundServiceConnections().size() > 0);
	}
}
