/*
 * Drives one MediaPlayer at a time through the states Stopped, Preparing, Playing and Paused, held
 * in state and copied into the playlist by setState. A track goes startTrack, then prepareAsync,
 * then Player.onPrepared, then onPrepared, then play, which takes audio focus, starts the player
 * and begins a once-a-second position loop on the handler. releasePlayer runs before any new
 * player is built and also cancels that loop. Commands come as start intents or direct calls from
 * a bound activity, and results leave only as broadcasts.
 */
package com.brivitro.usahits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the Playlist a station activity hands over (by reference) through MediaPlayer. The
 * start intents name a track by index; the service pauses, resumes, stops, skips and, at the end
 * of a track, advances under the playlist's repeat and shuffle rules. Every change is broadcast
 * (state, position, now-playing text, track, error) to the stations' receivers. While playing it
 * runs in the foreground with a now-playing notification, so playback goes on after the
 * activity unbinds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	static final String EXTRA_TRACK_INDEX = "com.brivitro.usahits.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.brivitro.usahits.extra.PLAYER_TYPE";
	/**
	 * Prefixes joined with a suffix; for example BROADCAST + "ERROR" gives
	 * com.brivitro.usahits.broadcast.ERROR.
	 */
	private static final String BROADCAST = "com.brivitro.usahits.broadcast.";
	private static final String EXTRA = "com.brivitro.usahits.extra.";
	private static final String ACTION = "com.brivitro.usahits.audio.action.";
	private static final String CHANNEL_ID = "now_playing";
	/**
	 * One id, so each updateNotification replaces the same notification instead of adding one.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * The delay between Rescheduler.run calls while playing.
	 */
	private static final int POSITION_INTERVAL_MS = 1000;

	/** Audio focus as last granted or lost. */
	enum FocusState
	{
		Focused, Lost
	}

	/** What the current track's player can do. */
	enum PlaybackFeature
	{
		SEEK_TO
	}

	/**
	 * Starts Stopped; only setState changes it, so the playlist and receivers always hear of each
	 * change.
	 */
	PlaybackState state = PlaybackState.Stopped;
	/** The player of the current track; null when stopped or idle. */
	Player player;
	/**
	 * Starts Lost, so the first play requests focus.
	 */
	FocusState focus = FocusState.Lost;
	/**
	 * Built in onCreate and null before it.
	 */
	Rescheduler rescheduler;
	private Playlist playlist;
	/** The track loaded last; null until the first track (idle) or after clearCurrentTrack. */
	private AudioItem current;
	/** A paused playback resumes when audio focus returns; user commands clear it. */
	private boolean autoPlay;
	/** The current track is a one-off URL (schedule), not a playlist track. */
	private boolean scheduled;
	/** The PLAYER_TYPE of the last play intent, echoed in STATE_CHANGED; the stations send 3. */
	private int playerType = 3;
	/**
	 * Created with the service, so it runs Rescheduler.run on the main thread's looper.
	 */
	private final Handler handler = new Handler();

	/** The media player of the current track, with what it supports once prepared. */
	final class Player implements MediaPlayer.OnPreparedListener
	{
		final MediaPlayer media;
		private final boolean seekable;
		/**
		 * Set only by onPrepared; play() waits for it and supports checks it.
		 */
		private boolean prepared;

		Player(MediaPlayer media, boolean seekable)
		{
			this.media = media;
			// Fixed when the track loads: false for a live stream.
			this.seekable = seekable;
		}

		boolean supports(PlaybackFeature feature)
		{
			// A live stream never seeks; a file seeks only once prepared.
			return feature == PlaybackFeature.SEEK_TO && seekable && prepared;
		}

		void seekTo(int position)
		{
			// Does not check supports itself; callers should ask first.
			media.seekTo(position);
		}

		@Override
		public void onPrepared(MediaPlayer preparedMedia)
		{
			prepared = true;
			// Marked before forwarding, because the service's onPrepared calls play(), which
			// returns early while prepared is false.
			AudioService.this.onPrepared(preparedMedia);
		}
	}

	/**
	 * Asks for audio focus and reacts to its changes: a loss pauses, a transient loss pauses
	 * until focus returns. While playing it also sends the position once a second.
	 */
	final class Rescheduler implements AudioManager.OnAudioFocusChangeListener, Runnable
	{
		boolean requestFocus(int kind)
		{
			AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// With no AudioManager this returns false; otherwise true only when the request is
			// granted.
			return manager != null && manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, kind)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus()
		{
			AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (manager != null)
				manager.abandonAudioFocus(this);
			// Focus counts as lost afterwards even when no manager was found.
			focus = FocusState.Lost;
		}

		@Override
		public void onAudioFocusChange(int change)
		{
			if (change == AudioManager.AUDIOFOCUS_GAIN)
			{
				focus = FocusState.Focused;
				if (autoPlay && state == PlaybackState.Paused)
				{
					// Cleared before play, so one focus gain resumes playback only once.
					autoPlay = false;
					play();
				}
			}
			else
			{
				focus = FocusState.Lost;
				// A permanent loss pauses for good; any other change, such as a transient loss or
				// one that allows ducking, pauses and resumes when focus returns.
				if (change == AudioManager.AUDIOFOCUS_LOSS)
					pause(false);
				else
					pausePossiblyUntilLater();
			}
		}

		@Override
		public void run()
		{
			// The loop ends by itself once playback leaves Playing or the track is gone.
			if (state == PlaybackState.Playing && current != null)
			{
				int position = getPosition();
				sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
						.putExtra(EXTRA + "SEEK_POSITION", position));
				// The hook hears the uri and the position on every tick.
				onSourceChangedAt(current.getUri(), position);
				// Reposted each time; play removes any pending run before posting, so only one
				// chain exists.
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Built here because it is an inner class bound to this service, whose system services it
		// uses.
		rescheduler = new Rescheduler();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder(this);
	}

	/**
	 * START and PLAY play the TRACK_INDEX of the playlist; PAUSE toggles pause and resume. A null
	 * intent or an unknown action is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		// The constant string sits on the left, so a null action matches nothing. START reaches
		// here as PLAY through getStartAction, and rewind means previous.
		if (getPlayAction().equals(action))
			play(intent);
		else if (getPauseAction().equals(action))
			pause(true);
		else if (getStopAction().equals(action))
			stop();
		else if (getSkipAction().equals(action))
			next();
		else if (getRewindAction().equals(action))
			previous();
		// Not sticky: after being killed the service is not restarted unless new intents arrive.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Releases player, focus and notification without sending STATE_CHANGED, unlike stop.
		releasePlayer();
		rescheduler.abandonFocus();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer media)
	{
		// The notification goes up before play, so the service is in the foreground as playback
		// starts.
		updateNotification(getNowPlayingText());
		play();
	}

	/** At the end of a track the playlist advances under its repeat and shuffle rules. */
	@Override
	public void onCompletion(MediaPlayer media)
	{
		// The end hook runs before the next track's onSourceChanged.
		onPlaybackEnd();
		// A one-off URL never advances; a playlist that cannot advance, for example at its end
		// without repeat, stops.
		if (!scheduled && playlist != null && playlist.advance(AdvanceReason.AUTOMATIC))
			startTrack(playlist.getCurrentItem());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer media, int what, int extra)
	{
		fail("Cannot play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
		// which would advance the playlist.
		return true;
	}

	/**
	 * Plays the intent's TRACK_INDEX. The track already loaded goes on playing, or resumes when
	 * paused; without an index the current track plays.
	 */
	void play(Intent intent)
	{
		// Keeps the previous type when the intent carries none.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// -1 when the intent names no track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (playlist != null && playlist.isValidIndex(index))
		{
			playlist.setCurrentIndex(index);
			// The same track already loaded keeps its player; a one-off URL is always replaced,
			// even by a playlist track with the same uri.
			if (scheduled || !AudioItem.isSame(playlist.getItem(index), current))
				releasePlayer();
		}
		// A player that is playing or preparing is left alone, so a repeat play intent does
		// nothing.
		if (player == null || state == PlaybackState.Paused)
			play();
	}

	/** Starts the prepared player or resumes it; without one the playlist's current track is loaded. */
	void play()
	{
		if (player == null)
		{
			// With no playlist this calls startTrack(null), which only releases and returns.
			startTrack(playlist != null ? playlist.getCurrentItem() : null);
			return;
		}
		// Before preparation has finished, onPrepared starts the player.
		if (!player.prepared)
			return;
		onAudioFocusGained();
		player.media.start();
		setState(PlaybackState.Playing);
		onPlaybackStart();
		// Removed first, so two play calls still leave one position loop.
		handler.removeCallbacks(rescheduler);
		handler.post(rescheduler);
	}

	/** Pauses while playing; with toggle set, a paused track resumes. */
	void pause(boolean toggle)
	{
		if (state == PlaybackState.Playing && player != null)
		{
			player.media.pause();
			// Pausing also stops the position loop.
			handler.removeCallbacks(rescheduler);
			setState(PlaybackState.Paused);
			onPlaybackPause();
		}
		else if (toggle && state == PlaybackState.Paused)
			play();
	}

	/** Pauses a playing track and resumes it when audio focus returns. */
	void pausePossiblyUntilLater()
	{
		if (state == PlaybackState.Playing)
		{
			pause(false);
			// Set after the pause and only when it was playing, so the focus listener resumes just
			// this pause.
			autoPlay = true;
		}
	}

	void playIfPaused(Intent intent)
	{
		// Only a paused track reacts; playing or stopped states ignore the intent.
		if (state == PlaybackState.Paused)
			play(intent);
	}

	void stop()
	{
		releasePlayer();
		autoPlay = false;
		// Stopped is set before the now-playing broadcast, so receivers get the no-track text.
		setState(PlaybackState.Stopped);
		sendNowPlayingText();
		rescheduler.abandonFocus();
		stopForeground(true);
		onPlaybackStop();
		// Bound clients keep the service alive until they unbind.
		stopSelf();
	}

	void next()
	{
		// When advance refuses, the current track goes on playing.
		if (playlist != null && playlist.advance(AdvanceReason.MANUAL))
			startTrack(playlist.getCurrentItem());
	}

	void previous()
	{
		if (playlist != null && playlist.moveToPrevious())
			startTrack(playlist.getCurrentItem());
	}

	/** Plays the URL in the intent's data once, outside the playlist. */
	void schedule(Intent intent)
	{
		String uri = intent.getDataString();
		if (uri != null)
		{
			// The uri doubles as the title, so the now-playing text shows the URL.
			startTrack(new AudioItem(uri, uri, "", TrackType.AUDIO));
			// Set after startTrack, which resets it; it then selects transient focus in play and
			// blocks advancing in onCompletion.
			scheduled = true;
		}
	}

	/** Loads a track and prepares it asynchronously; onPrepared starts it. */
	private void startTrack(AudioItem item)
	{
		releasePlayer();
		// Reset here, so every playlist track counts as a playlist track.
		scheduled = false;
		// A null item leaves the previous current track recorded.
		if (item == null)
			return;
		current = item;
		onSourceChanged(item.getUri());
		MediaPlayer media = new MediaPlayer();
		Player loaded = new Player(media, !item.getMediaType().isLiveStream());
		media.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock keeps the CPU running while playing with the screen off.
		media.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		media.setOnPreparedListener(loaded);
		media.setOnCompletionListener(this);
		media.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist != null ? playlist.getFolder() : null;
				// Example: folder music and uri a.mp3 open music/a.mp3; an empty or missing folder
				// opens a.mp3.
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri();
				AssetFileDescriptor fd = getAssets().openFd(path);
				media.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource has taken what it needs, so the descriptor is closed at once.
				fd.close();
			}
			else
				media.setDataSource(item.getUri());
			// Assigned only after the data source is set, so a failure leaves player null.
			player = loaded;
			setState(PlaybackState.Preparing);
			sendNowPlayingText();
			sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			// Returns at once; Player.onPrepared or onError follows later.
			media.prepareAsync();
		}
		catch (IOException | IllegalArgumentException e)
		{
			// Releases the player that never became current, then fail stops and reports.
			media.release();
			fail("Cannot play " + item.getTitle() + ": " + e.getMessage());
		}
	}

	private void releasePlayer()
	{
		// The loop is cancelled first, since run reads the player through getPosition.
		handler.removeCallbacks(rescheduler);
		if (player != null)
		{
			player.media.release();
			// Nulled so the next play() loads a fresh track.
			player = null;
		}
	}

	/** Stops after a failure and broadcasts the message. */
	private void fail(String message)
	{
		// Stopping first means receivers see STATE_CHANGED Stopped before the ERROR broadcast.
		stop();
		sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	/** Sets the state, records it in the playlist and broadcasts it. */
	void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.setState(newState);
		// Every state broadcast carries the last player type.
		sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
				.putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void sendNowPlayingText()
	{
		sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	/** Shows the now-playing notification and keeps the service in the foreground. */
	void updateNotification(String text)
	{
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Recreating the same channel id on each call is allowed, so no check is made first.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		}
		else
			builder = new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		// Touching the notification reopens the station that handed over the playlist.
		String owner = playlist != null ? playlist.getOwnerClassName() : null;
		if (owner != null)
		{
			// SINGLE_TOP reuses the station if it is already on top.
			Intent open = new Intent().setClassName(this, owner).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
		}
		// Each call replaces the notification with the same id and keeps the service in the
		// foreground.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/** Makes sure the service holds audio focus before playback starts. */
	void onAudioFocusGained()
	{
		// Skipped while focused; a refused request leaves focus Lost, so the next play asks again.
		if (focus != FocusState.Focused && rescheduler.requestFocus(scheduled ? getSecondaryKind() : getPrimaryKind()))
			focus = FocusState.Focused;
	}

	/** Audio focus kind for playlist tracks. */
	int getPrimaryKind()
	{
		return AudioManager.AUDIOFOCUS_GAIN;
	}

	/** Audio focus kind for a one-off URL. */
	int getSecondaryKind()
	{
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	}

	// Hooks for subclasses, called at the matching playback events.
	protected void onPlaybackStart()
	{
	}

	protected void onPlaybackPause()
	{
	}

	protected void onPlaybackStop()
	{
	}

	protected void onPlaybackEnd()
	{
	}

	protected void onSourceChanged(String newSource)
	{
	}

	/** Called once a second while playing, with the position in ms. */
	protected void onSourceChangedAt(String newSource, long position)
	{
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
	}

	/** Points the held playlist at the track being played and records the state in it. */
	public void refreshPlaylist()
	{
		if (playlist == null)
			return;
		playlist.setState(state);
		// Example: after a playlist reload the same track may sit elsewhere; it is found first by
		// indexOf, then by uri, and when neither finds it the current index stays as it was.
		if (current != null && !AudioItem.isSame(playlist.getCurrentItem(), current))
		{
			int index = playlist.indexOf(current);
			if (index == -1)
				index = playlist.indexOfUri(current.getUri());
			if (index != -1)
				playlist.setCurrentIndex(index);
		}
	}

	public void setAutoPlay(boolean enabled)
	{
		autoPlay = enabled;
	}

	public AudioItem getCurrentItem()
	{
		return current;
	}

	public boolean hasCurrentTrack()
	{
		return current != null;
	}

	/** Forgets the current track, stopping it first. */
	public void clearCurrentTrack()
	{
		if (state != PlaybackState.Stopped)
			stop();
		current = null;
		// With current now null the text is the no-track string.
		sendNowPlayingText();
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	/** No track has been loaded since the service was created (or cleared). */
	public boolean isIdle()
	{
		return current == null;
	}

	/** The current track plays from the network, not from an asset. */
	public boolean isStreaming()
	{
		// False when stopped, even if the current track is a stream, because no player exists.
		return player != null && current != null && !current.isAsset();
	}

	/** Playback position in ms; -1 when unknown. */
	public int getPosition()
	{
		// Preparing also gives -1, even though a player exists.
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
			return player.media.getCurrentPosition();
		return -1;
	}

	public PlaylistMode getPlaylistMode()
	{
		// With no playlist the mode reads as SEQUENTIAL.
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public void setRepeatMode(RepeatMode mode)
	{
		if (playlist != null)
			playlist.setRepeatMode(mode);
	}

	/** The current track's title (its uri when untitled); the "no track" text when idle or stopped. */
	public String getNowPlayingText()
	{
		if (current == null || state == PlaybackState.Stopped)
			return getString(R.string.no_track);
		String title = current.getTitle();
		// Example: a title of "" shows the uri instead.
		return title != null && title.length() > 0 ? title : current.getUri();
	}

	/**
	 * Starting a track is playing it; the START action itself only ever binds the service.
	 */
	public String getStartAction()
	{
		// Returns the PLAY action string, so START and PLAY intents match the same branch.
		return getPlayAction();
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	/** Pauses when playing, resumes when paused. */
	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getTogglePlayAction()
	{
		// The same string as pause, since pause toggles.
		return getPauseAction();
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getSkipAction()
	{
		return ACTION + "SKIP";
	}

	public String getRewindAction()
	{
		return ACTION + "REWIND";
	}

	public String getNextAction()
	{
		return getSkipAction();
	}

	public String getPreviousAction()
	{
		return getRewindAction();
	}

	// Names the stations use for the members above.
	String getNowPlaying() { return getNowPlayingText(); }
	/**
	 * refresh, syncState, syncPlaylist and refreshState all call refreshPlaylist.
	 */
	void refresh() { refreshPlaylist(); }
	boolean hasTrack() { return hasCurrentTrack(); }
	String getPrevAction() { return getPreviousAction(); }
	void syncState() { refreshPlaylist(); }
	void setResumable(boolean enabled) { setAutoPlay(enabled); }
	PlaybackState getPlaybackState() { return getState(); }
	void setAutoplay(boolean enabled) { setAutoPlay(enabled); }
	void stopPlayback() { stop(); }
	String getTrackTitle() { return getNowPlayingText(); }
	boolean hasCurrentItem() { return hasCurrentTrack(); }
	boolean isActive() { return isPlaying(); }
	void syncPlaylist() { refreshPlaylist(); }
	/**
	 * release, resetTrack, releaseTrack and resetPlayback also forget the current track, while
	 * stopPlayback and resetPlayer only stop it.
	 */
	void release() { clearCurrentTrack(); }
	void setAutoResume(boolean enabled) { setAutoPlay(enabled); }
	AudioItem getCurrentTrack() { return getCurrentItem(); }
	boolean isUninitialized() { return isIdle(); }
	void applyRepeatMode(RepeatMode mode) { setRepeatMode(mode); }
	PlaylistMode getPlayMode() { return getPlaylistMode(); }
	PlaylistMode getMode() { return getPlaylistMode(); }
	void refreshState() { refreshPlaylist(); }
	/**
	 * Position in milliseconds, not a percentage; -1 when unknown.
	 */
	int getProgress() { return getPosition(); }
	/**
	 * The one name here that does its own work: it is ignored when no playlist is held.
	 */
	void setPlaylistMode(PlaylistMode mode) { if (playlist != null) playlist.setPlaylistMode(mode); }
	void resetPlayer() { stop(); }
	boolean hasActiveTrack() { return hasCurrentTrack(); }
	void resetTrack() { clearCurrentTrack(); }
	int getCurrentPosition() { return getPosition(); }
	String getTrackName() { return getNowPlayingText(); }
	void releaseTrack() { clearCurrentTrack(); }
	void setResumeEnabled(boolean enabled) { setAutoPlay(enabled); }
	void resetPlayback() { clearCurrentTrack(); }
}
