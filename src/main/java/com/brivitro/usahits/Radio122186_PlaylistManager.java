/*
 * Handles playlist load, expand and save requests in arrival order on the IntentService worker
 * thread, branching on the intent action in onHandleIntent and reporting results as
 * default-category broadcasts. Each status change is also stored in shared preferences named for
 * this class, which the static getStatus helpers read from any component. The current playlist is
 * a static field that LOAD and EXPAND replace and SAVE reads, so EXPAND needs a prior LOAD or
 * setPlaylist. CANCEL is handled in onStartCommand on the main thread, ahead of queued work, by
 * flagging the running store or expander.
 */
package com.brivitro.usahits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio122186_PlaylistManager extends IntentService {

	public static final String ACTION_EXPAND = "com.brivitro.usahits.Radio122186.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.brivitro.usahits.Radio122186.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.brivitro.usahits.Radio122186.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brivitro.usahits.Radio122186.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.ERROR";
	/**
	 * These extra keys omit the station number used in the action and broadcast names, so both
	 * copies of this service share the same key strings.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.brivitro.usahits.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.brivitro.usahits.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Default for LOAD when no max-age extra is sent; 86400000 ms equals 24 × 60 × 60 × 1000.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L; // 24 hours

	private static final String SHARED_PREFERENCES_NAME = "com.brivitro.usahits.Radio122186.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistStore fileStore;
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send it as
	 * EXTRA_STATUS, and onDestroy checks it so a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL sets this and nothing resets it, so each later LOAD or EXPAND handled by the
	 * same instance ends as cancelled; a fresh instance starts with false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it survives the service instance and is shared with getPlaylist and setPlaylist
	 * callers; it stays null until a load, an expand or setPlaylist stores one.
	 */
	private static Playlist currentPlaylist;

	public Radio122186_PlaylistManager() {
		// Names the IntentService worker thread.
		super("Radio122186_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives back the stored playlist only if the file opens and is recent enough; otherwise it
	 * returns null and leaves the reason in status. Age is now minus savedTime: a limit of
	 * 86400000 with a file saved 7200000 ms ago passes and sets FRESH, while a file saved
	 * 100000000 ms ago sets STALE. A negative age, from a savedTime ahead of now, is STALE too,
	 * and a limit of 0 or less skips the test.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// Held in the field so a cancel from onStartCommand or onDestroy can reach it while open
		// is running.
		fileStore = new PlaylistStore();
		if (fileStore != null) {
			try {
				// Before we start loading, check if the playlist is older than the
				// maximum allowed:
				long currentTimeMillis = System.currentTimeMillis();
				fileStore.open(this, filename);
				// When open was cancelled or failed without an exception nothing is set here, so
				// status remains LOADING.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) { // If opening the playlist file wasn't cancelled and didn't fail...
					long playlistAgeMillis = currentTimeMillis - fileStore.savedTime; // Age of the stored playlist
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) { // If the playlist isn't too old...
						playlist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// its subclass; that order gives NOT_FOUND its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);

	}

	/**
	 * Returns the status last persisted by setStatus, usable without a running service, or UNKNOWN
	 * if none was stored; valueOf maps the stored enum name back to a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
				sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
			);
		}

		return (status);

	}

	/**
	 * Seeds the playlist that a later EXPAND or SAVE will use.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success this writes the file, sets SAVED, broadcasts PLAYLIST_SAVED and returns. A null
	 * playlist, a null or empty name, or a write IOException instead reach the ERROR_SAVING status
	 * and error broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onDestroy can see it, though onDestroy leaves it running
			// while status is SAVING.
			fileStore = new PlaylistStore(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.write(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Let everyone know that the playlist was saved:
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistSavedIntent);

				return;

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the enum name with commit, which writes synchronously, so getStatus callers see the
	 * change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// Save the status to shared preferences so that it can be read by this
		// task's clients as required...
		SharedPreferences sharedPrefs =
			getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			} 
		}

	}

	/**
	 * Uses the current status field, which is why callers set the error status before calling; the
	 * filename and id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {

		// Let everyone know that an error loading, saving or expanding occurred:
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		// Add the playlist filename if known:
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		// Add the playlist ID if known:
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(errorIntent);

	}

	/**
	 * Like the two helpers after it, this checks the persisted status, which keeps its last value
	 * even after the service ends.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread when the service stops, including after a CANCEL calls stopSelf. The
	 * store is cancelled only if status is not SAVING, so any write in progress is allowed to
	 * complete.
	 */
	@Override
	public void onDestroy() {

		// If this task is loading or expanding a playlist, cancel the work before we exit:
		if (status != PlaylistStatus.SAVING && fileStore != null
		    && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on one worker thread, one queued intent at a time; each branch sets its opening status
	 * first so polling components see the work start.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Zero or a negative value disables the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

				// Load the playlist:
				Playlist playlist = null;
				// An absent or empty filename ends the load at once with ERROR_LOADING and an
				// error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Don't broadcast any other intents if the loading has been cancelled:
				if (cancelled || (fileStore != null && fileStore.isCancelled())
				    || (expander != null && expander.isCancelled())) {
					// Reached when a cancel arrived during loadPlaylist; even a playlist that was
					// read is dropped rather than broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// Loaded the playlist successfully:
					if (playlist != null) {

						// Let everyone know that the playlist was loaded successfully:
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist, so after a failure
						// the earlier one is still there for EXPAND and SAVE.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistLoadedIntent);
					}
				} else {

					// Let everyone know that the playlist was not loaded for some reason:
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, FRESH
					// when readPlaylist gave null, or LOADING when the open failed without
					// throwing.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistNotLoadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist:
				final Playlist unexpandedPlaylist = currentPlaylist;
				// The playlist was read once into a local, so the expansion keeps using it even if
				// setPlaylist changes the static field meanwhile.
				if (unexpandedPlaylist != null) {
					
					final String unexpandedPlaylistId = unexpandedPlaylist.getId();

					Playlist expandedPlaylist = null;

					// All four array ids are needed; an absent extra reads as 0, which
					// getStringArray cannot resolve as a resource id.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to the empty string, so with the flag on
					// savePlaylist is still called and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A CANCEL already received by this instance ends the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before build so onStartCommand can cancel it
							// mid-build.
							expander = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
							if (expander != null) {
								final String[] files =
									resources.getStringArray(filesResourceId);
								final String[] titles =
									resources.getStringArray(titlesResourceId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResourceId);
								// If build returns null, the else branch below reports
								// ERROR_EXPANDING.
								expandedPlaylist = expander
									.tracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// Don't broadcast any other intents if the expansion has been cancelled:
					if (expander != null && expander.isCancelled()) {
						// Tested before publishing, so a cancelled expansion never becomes the
						// shared playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					}

					if (expandedPlaylist != null) {
						// Expanded all of the playlist items successfully:
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {

							// Let everyone know that the playlist was expanded:
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers that call
							// getPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(playlistExpandedIntent);

						}

						// The save comes after the expanded broadcast, so status goes from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}

				} else {
					// Nothing was loaded or set, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Set before savePlaylist checks the playlist and filename.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Uses the shared playlist as it is now; a null one gives ERROR_SAVING.
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here because cancelling is handled in onStartCommand().
			}
		}

	}

	/**
	 * Called on the main thread for each arriving intent before it is queued, so a CANCEL flags
	 * work already running in onHandleIntent. Only the LOAD and EXPAND branches test the flag.
	 * After stopSelf the cancel intent is still handed to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If a cancel action is detected, prevent other actions from occurring
		// and stop the service instance:
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return (super.onStartCommand(intent, flags, startId));

	}

}
