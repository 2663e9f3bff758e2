/*
 * Handles playlist load, expand and save requests sequentially on the IntentService worker thread,
 * holding the latest loaded or expanded playlist in a static field that callers reach through the
 * static accessors. Before and after each step, updateStatus records a PlaylistStatus both in
 * memory and in this manager's own shared preferences, which the static helpers read from any
 * ContextWrapper, and every outcome is announced by a broadcast naming the file or playlist id. A
 * PlaylistStore loads and saves, with loads older than the allowed age refused as STALE, and a
 * PlaylistExpander merges the current playlist with four string-array resources, optionally saving
 * afterwards. CANCEL is intercepted in onStartCommand on the main thread to flag and cancel the
 * active task and stop the service, and onDestroy cancels live tasks except a store that is
 * saving.
 */
package com.brivitro.usahits;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio122212_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy touch it from the main thread while the worker
	 * loads or saves through it.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * broadcastError and the not-loaded broadcast send this field's name, so updateStatus has to
	 * run before them to report the right state.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Names this manager's own preference file, so its persisted status is kept apart; the EXTRA
	 * keys below carry no manager prefix.
	 */
	static final String PREFS_NAME = "com.brivitro.usahits.Radio122212.PlaylistManager";
	static final String PREFS_STATUS_KEY = "STATUS";
	static final String ACTION_LOAD = "com.brivitro.usahits.Radio122212.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.brivitro.usahits.Radio122212.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.brivitro.usahits.Radio122212.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.brivitro.usahits.Radio122212.PlaylistManager.action.CANCEL";
	static final String PLAYLIST_LOADED_INTENT = "com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_INTENT = "com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED_INTENT = "com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED_INTENT = "com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ERROR_INTENT = "com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_STATUS_KEY = "com.brivitro.usahits.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME_KEY = "com.brivitro.usahits.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID_KEY = "com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS_KEY = "com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID_KEY = "com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID_KEY = "com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, small enough to compute in int arithmetic.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so it survives service restarts within the process and is visible to callers;
	 * replaced only by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/** Indicates whether a cancel request was received. */
	private volatile boolean cancelRequested = false;

	/**
	 * Updates the field, then persists the enum name with the synchronous commit(), so once this
	 * returns readStoredStatus reports the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN if no status was ever stored; a value that is not a PlaylistStatus name makes
	 * valueOf throw IllegalArgumentException, so this key should only hold names written by
	 * updateStatus.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Based on the persisted value, so it can be asked without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Yields the playlist only when the store neither cancelled nor failed and the data is within
	 * maxAgeMillis; otherwise null, with STALE, NOT_FOUND or ERROR_LOADING recorded. A cancel or
	 * failure reported without an exception records nothing, so LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				// Read before the load starts, so the time spent loading does not count toward the
				// age.
				long timeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long currentAgeMillis = timeMillis - playlistStore.savedTime;
					// maxAgeMillis of 0 or less disables the check. Using 86,400,000: saved
					// 100,000,000 ms ago gives age 100,000,000, which is STALE; a savedTime later
					// than now gives a negative age, also STALE.
					if (maxAgeMillis > 0 && (currentAgeMillis < 0 || currentAgeMillis > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistStore.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is told apart from
				// a read error.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}				
		return result;
	}
	
	/**
	 * Valid input is written by a new PlaylistStore and announced with PLAYLIST_SAVED; a null
	 * playlist, a null or empty name, or an IOException leads to ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// While SAVING is set, onDestroy will not mark this store cancelled.
			updateStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED_INTENT);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME_KEY, fileName);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
		else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The filename and playlist id extras are attached only when given, so receivers know which
	 * request the error belongs to.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_INTENT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS_KEY, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
		}
		sendBroadcast(intent);
	}

	public Radio122212_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Radio122212_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Skips the store during a save so stopping does not cancel the write; any pending or
		// running expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = TaskState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}			
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded before validating the filename, so even a rejected request shows up as
				// LOADING first.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// onStartCommand may flag the request or cancel the store while the load runs,
					// so cancellation is tested afterwards and its CANCELLED_LOADING replaces the
					// status the load set.
					if (cancelRequested 
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (result != null) {
							if (result != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(PLAYLIST_LOADED_INTENT);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before broadcasting so a receiver calling
								// getCurrentPlaylist gets the loaded playlist.
								currentPlaylist = result;
								loadedIntent.putExtra(EXTRA_FILENAME_KEY, filename);
								sendBroadcast(loadedIntent);
							}
						}
						else {
							// No playlist and no cancel; the status extra carries the cause
							// recorded by loadPlaylist, for example STALE or NOT_FOUND.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_INTENT);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS_KEY, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME_KEY, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Uses the playlist left by the last load, expand or setCurrentPlaylist; if there
				// is none, ERROR_EXPANDING is broadcast with no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.getId();
					// Each id has to be a string-array resource; a missing extra reads as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
					boolean saveAfterExpanding = false;
					// A null filename passes this test too, letting the flag be set so
					// savePlaylist later reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false);
					}
					// A cancel received before this point ends the request without reading any
					// resources.
					if (cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Created per request and stored in the field so a cancel from the
								// main thread can reach it during build.
								playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The builder gets the current title, playlist mode, repeat
									// mode and tracks, then the tracks from the four resource
									// arrays; build produces the replacement playlist.
									playlist = playlistExpander.withTitle(playlist.getName())
											.with(playlist.getPlaylistMode())
											.with(playlist.getRepeatMode())
											.with(playlist.getTracks())
											.withTracks(files,  titles, descriptions, trackTypes)
											.build();
								}
							}
							else {
								playlist = null;
							}
						}
					}
					// A cancel during build discards the built playlist, leaving currentPlaylist
					// unchanged.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_EXPANDED_INTENT);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.getId());
						sendBroadcast(loadedIntent);
						// Saving happens after PLAYLIST_EXPANDED is sent, so that broadcast always
						// comes before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				// A null current playlist or missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Each service instance begins with the flag false, so a cancel only affects the
			// instance that received it.
			cancelRequested = true;
			if (playlistStore != null) {
				playlistStore.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping quits the IntentService looper in onDestroy and drops queued requests; the
			// cancel intent is still handed to super and then ignored by onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
