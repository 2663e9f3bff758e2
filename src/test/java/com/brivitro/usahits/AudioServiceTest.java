/*
 * Drives one AudioService directly through onStartCommand over a three-track playlist, then checks
 * its state, broadcasts, position and foreground status. Robolectric's MediaPlayer shadow plays
 * the tracks. Idling the main looper lets posted preparation and completion happen, so a check
 * made right after onStartCommand sees the state before them.
 */
package com.brivitro.usahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService state changes driven by its intents and by the end of a track. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// Every source reports a 60000 ms duration and a preparation delay of 0, so one idle
		// completes preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		// Three AUDIO tracks titled Track 0 to Track 2, so index and title checks agree.
		for (int i = 0; i < 3; i++)
			tracks.add(new AudioItem("http://localhost:8000/audio/t" + i + ".mp3", "Track " + i, "", TrackType.AUDIO));
		playlist = new Playlist("Test/list", "Test", tracks);
		service.setPlaylist(playlist);
	}

	private void send(String action, int index)
	{
		Intent intent = new Intent(action, null, service, AudioService.class);
		// An index of -1 sends no index extra, for actions that act on the current track.
		if (index >= 0)
			intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> broadcastStates()
	{
		List<String> states = new ArrayList<String>();
		// Collects the states in the order they were sent; other broadcasts, such as errors, are
		// left out.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(intent.getAction()))
				states.add(intent.getStringExtra("com.brivitro.usahits.extra.STATE"));
		}
		return states;
	}

	@Test
	public void playIndexPreparesThenPlaysInTheForeground()
	{
		assertTrue(service.isIdle());
		Intent start = new Intent(service.getStartAction(), null, service, AudioService.class)
				.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", 1);
		service.onStartCommand(start, 0, 1);
		// Before the looper runs, preparation has not finished, yet the title already shows.
		assertEquals(PlaybackState.Preparing, service.getState());
		assertEquals("Track 1", service.getNowPlayingText());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(Arrays.asList("Preparing", "Playing"), broadcastStates());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// A position of 0 or more shows a track is loaded, unlike the -1 seen after stop.
		assertTrue(service.getPosition() >= 0);
	}

	@Test
	public void pauseTogglesAndStopEndsPlayback()
	{
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		assertEquals(PlaybackState.Paused, service.getState());
		send(service.getTogglePlayAction(), -1);
		assertEquals(PlaybackState.Playing, service.getState());
		// Playing the track already playing neither restarts nor changes it.
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), broadcastStates());

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// Stopped and idle are different states: stopping after play does not return the service
		// to idle.
		assertFalse(service.isIdle());
		// After stop the service knows no position, the -1 that TickRunnable shows as 0:00.
		assertEquals(-1, service.getPosition());
		assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousPlayTheNeighbourTracks()
	{
		send(service.getPlayAction(), 1);
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Track 2", service.getCurrentItem().getTitle());
		assertTrue(service.isPlaying());
		send(service.getPreviousAction(), -1);
		// Two steps back from index 2 land on index 0.
		send(service.getPreviousAction(), -1);
		assertEquals("Track 0", service.getCurrentItem().getTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void endOfTrackAdvancesUnderTheRepeatMode()
	{
		send(service.getPlayAction(), 1);
		finishTrack();
		// Under the repeat mode the service starts with, the end of track 1 moves on to track 2.
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.ONE_TRACK);
		finishTrack();
		// ONE_TRACK replays the finished track instead of advancing.
		assertEquals("Track 2", service.getCurrentItem().getTitle());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		finishTrack();
		// ALL_TRACKS wraps from the last track, index 2, to the first.
		assertEquals("Track 0", service.getCurrentItem().getTitle());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		finishTrack();
		// With OFF, ending the last track stops playback instead of wrapping.
		assertTrue(service.isStopped());
	}

	@Test
	public void unreadableTrackStopsAndBroadcastsTheError()
	{
		// Makes setting this track's source throw, as an unreachable server would.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/audio/t0.mp3"),
				new IOException("unreachable"));
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		Intent error = null;
		// Keeps the last ERROR broadcast, whose message must name the failing track.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if ("com.brivitro.usahits.broadcast.ERROR".equals(intent.getAction()))
				error = intent;
		}
		assertNotNull(error);
		assertTrue(error.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE").contains("Track 0"));
	}

	private void finishTrack()
	{
		// Ends the current track as MediaPlayer would at its end; the idle lets the service react.
		shadowOf(service.player.media).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
