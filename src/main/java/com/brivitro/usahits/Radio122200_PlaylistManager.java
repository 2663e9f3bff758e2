package com.brivitro.usahits;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand, save and cancel requests one at a time on a single worker thread. Results go
 * out as broadcasts, and the status is written to shared preferences so other components can read
 * it through the static helpers.
 */
public class Radio122200_PlaylistManager extends IntentService {

	public final static String BROADCAST_PREFIX = "com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.";
	public final static String ACTION_PREFIX = "com.brivitro.usahits.Radio122200.PlaylistManager.action.";
	/**
	 * Unlike the action, broadcast and preference names, this prefix has no station segment, so
	 * the extra keys stay the same whatever that segment is.
	 */
	public final static String EXTRA_PREFIX = "com.brivitro.usahits.PlaylistManager.extra.";
	public final static String SHARED_PREFS_NAME = "com.brivitro.usahits.Radio122200.PlaylistManager";
	/**
	 * setStatus stores the enum constant's name under this key and readStatus parses it back with
	 * valueOf. Renaming a PlaylistStatus constant makes an already stored value throw
	 * IllegalArgumentException when read.
	 */
	public final static String SHARED_PREFS_STATUS = "STATUS";

	public final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Used to hold onto the currently loaded playlist, so that after the broadcast goes out, we can still load it and
	 * check its status.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds a reference to the cache being used to load or possibly save a playlist, so it can be cancelled.
	 */
	private volatile PlaylistStore cache;

	/**
	 * Holds a reference to the expander being used to expand a playlist, so it can be cancelled.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Set to true if this class has been asked to cancel whatever it might have been doing.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the stored status. broadcastError and the not-loaded broadcast report it,
	 * and onDestroy checks it so that a running save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio122200_PlaylistManager() {
		super("Radio122200_PlaylistManager");
	}

	/**
	 * Static, so it outlives any single service instance. ACTION_EXPAND and ACTION_SAVE both work
	 * on whatever is held here.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads, but doesn't expand, a playlist from an internal storage file.
	 *
	 * @param filename      the name of the internal storage file that contains the playlist
	 * @param maxAgeMillisecs the maximum age (in milliseconds) that a concrete playlist can be, in order to be
	 *                      considered not stale. The age of the playlist is calculated by subtracting the timestamp
	 *                      of the cached playlist from the timestamp of right now. A length of 0 or lesser means the
	 *                      playlist can never be stale.
	 * @return the playlist that was loaded, or null if no such playlist could be loaded.
	 */
	private Playlist loadPlaylist(final String filename,
	                              final long maxAgeMillisecs) {
		Playlist playlist = null;
		cache = new PlaylistStore();
		if (cache != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				/* make an attempt to load the cached playlist */
				cache.load(this, filename);
				// A cancelled or failed load sets no status here and returns null, so the LOADING
				// status set by the caller stays in place.
				if (!cache.isCancelled() && !cache.hasFailed()) {
					/*
					 * see if loaded playlist is considered still fresh enough to use, or if it's stale
					 */
					long ageOfCachedPlaylist = now - cache.savedTime;
					// Example: maxAgeMillisecs 86,400,000 and a cache written 90,000,000 ms ago
					// gives STALE. A cache timestamp later than now also counts as stale. A
					// maxAgeMillisecs of 0 or less skips the check entirely.
					if (maxAgeMillisecs > 0 && (ageOfCachedPlaylist < 0 || ageOfCachedPlaylist > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch returns a playlist. A STALE result returns null, so the
						// caller reports it through the not-loaded broadcast.
						playlist = cache.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				/* there is no cached playlist yet */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException.
				// Every other read failure ends here.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the current status of the playlist manager, as stored in the shared preferences.
	 *
	 * @param contextWrapper some context wrapper for Android, just in case it's not available otherwise
	 * @return current status, otherwise UNKNOWN if no such status could be retrieved
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current playlist, so that we can set what the current playlist is before sending it off to expansion
	 *
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// The expand branch reads the playlist from here, so it must be set before ACTION_EXPAND
		// is sent.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to internal storage and broadcasts the result.
	 *
	 * @param playlist the playlist that should be saved to internal storage
	 * @param filename the file to which to save it
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename goes straight to the error path:
		// ERROR_SAVING plus BROADCAST_ERROR.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			cache = new PlaylistStore(playlist);
			if (cache == null) {
				return;
			}
			try {
				// On IOException no SAVED broadcast is sent, and control falls through to the
				// error path below.
				cache.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastSaved = new Intent();
				broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastSaved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here, in which case broadcastError leaves the filename extra out.
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status of the playlist manager in the shared preferences.
	 *
	 * @param status the current status of the playlist manager
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows this call.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts out an error. In addition to the given optional parameters it also will put into the intent the
	 * current status that's set in this class.
	 *
	 * @param filename the name of the file that is being loaded, saved, or written to
	 * @param playlistId the id of the playlist that is being expanded
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field, so callers must call setStatus before this method for the broadcast
		// to carry the right status.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Convenience method to check the shared prefs for the current status and see it's set to EXPANDING. If the shared
	 * prefs indicate a status other than the playlist manager expanding, will return false.
	 *
	 * @param contextWrapper some context wrapper for Android, just in case it's not available otherwise
	 * @return true if the playlist manager is currently expanding, false if it isn't, or if there is no current status
	 * stored in the shared prefs
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status rather than the field, so this works from any context, even when
		// no service instance exists.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to check the shared prefs for the current status and see if it's currently LOADING or
	 * EXPANDING. If the shared prefs indicate a status other than LOADING or EXPANDING, will return false.
	 *
	 * @param contextWrapper some context wrapper for Android, just in case it's not available otherwise
	 * @return true if the playlist manager is currently LOADING or EXPANDING, false if it isn't, or if there is no
	 * current status stored in the shared prefs
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to check the shared prefs for the current status and see if it's currently SAVING or EXPANDING.
	 * If the shared prefs indicate a status other than SAVING or EXPANDING, will return false.
	 *
	 * @param contextWrapper some context wrapper for Android, just in case it's not available otherwise
	 * @return true if the playlist manager is currently SAVING or EXPANDING, false if it isn't, or if there is no
	 * current status stored in the shared prefs
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load has its state
		// forced to CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			/* cancel the cache load task (if it's running), unless it's in the middle of saving */
			if (cache != null && (cache.isPending() || cache.isRunning())) {
				cache.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			/* cancel the expander task (if it's running) */
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The int product fits below
				// 2^31 before it is widened to long.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist was loaded. The expander check also sees an expander left from an
					// earlier expand on this instance.
					if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
						/*
						 * loading was cancelled, either overall or by the cache or the expander, so report that
						 * instead of a result
						 */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						/*
						 * broadcast success only if a non-null playlist was returned
						 */
						if (playlist != null) {
							Intent broadcastLoaded = new Intent();
							broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success. A failed or stale load leaves the previous
							// playlist in place.
							currentPlaylist = playlist;
							broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastLoaded);
						}
					} else {
						/* broadcast failure of this playlist to have loaded */
						Intent broadcastNotLoaded = new Intent();
						broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING, or LOADING when the store was cancelled or failed.
						broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
						broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastNotLoaded);
					}
				} else {
					/* filename is supposed to be set, else there's nothing to load */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Read once into a local, so the rest of this branch uses one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist thisPlaylist = currentPlaylist;
				String playlistId = null;
				if (thisPlaylist != null) {
					playlistId = thisPlaylist.getId();
					// A missing extra yields 0, and getStringArray throws
					// Resources.NotFoundException for that ID, so all four IDs must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag set and a non-empty filename.
					// savePlaylist separately rejects a null filename.
					boolean propagateErrors =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Set by onStartCommand, which can run while an earlier intent is still being
					// handled.
					if (cancelled) {
						/* don't expand if this service has been cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.getId());
						return;
					} else if (thisPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(thisPlaylist.getId(), thisPlaylist.getName());
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] tracktypes = res.getStringArray(trackTypesResId);
								playlist = expander
										.withEntries(thisPlaylist.getEntries())
										.setRepeatMode(thisPlaylist.getRepeatMode())
										.setPlaylistMode(thisPlaylist.getPlaylistMode())
										.setSource(thisPlaylist.getSource())
										.withResources(files, titles, descriptions, tracktypes)
										.expand();
							}
						}
					}
					// Cancellation outranks a returned playlist, the same rule as in the load
					// branch.
					if (expander != null && expander.isCancelled()) {
						/* the expander was cancelled, so report that instead of a result */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						/*
						 * broadcast success only if a non-null playlist was returned
						 */
						if (playlist != null) {
							Intent broadcastExpanded = new Intent();
							broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later
							// ACTION_SAVE writes the expanded form.
							currentPlaylist = playlist;
							broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcastExpanded);
						}
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (propagateErrors) {
							/* save the expanded playlist on the internal storage, as requested */
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					/* current playlist is supposed to be populated but it's not */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again. A null current playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/* cancelling is handled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. That lets a cancel
		// reach the cache and expander while onHandleIntent is busy on the worker thread, which is
		// why those fields are volatile.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (cache != null) {
				// The store's state is set directly. Here this happens even mid-save, unlike in
				// onDestroy.
				cache.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, where ACTION_CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
