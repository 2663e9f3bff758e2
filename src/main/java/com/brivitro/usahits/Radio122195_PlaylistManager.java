/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the working playlist in a static field shared by every instance and by callers of the
 * static accessors. LOAD reads a stored playlist through PlaylistStore and rejects it when it is
 * older than a maximum age. EXPAND appends tracks from four string-array resources to the current
 * playlist through PlaylistExpander and can chain into a save, and SAVE writes the current
 * playlist back out. Each step persists its status in private SharedPreferences so other
 * components can poll it through the static readers, and each outcome goes out as a broadcast
 * carrying a file name, playlist id or status. A CANCEL intent is acted on in onStartCommand,
 * before the worker thread reaches it, by flagging this instance and its running store or
 * expander.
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

public class Radio122195_PlaylistManager extends IntentService {
	
	/**
	 * Written by a successful LOAD or EXPAND and by setCurrentPlaylist, and read by EXPAND and
	 * SAVE; an EXPAND or SAVE before any playlist is set finds null and ends in an error status.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander expander;
	
	
	public Radio122195_PlaylistManager() {
		super("Radio122195_PlaylistManager");
	}
	
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	 }
	

	/**
	 * Returns the stored playlist only when the store loads it and it is fresh enough, otherwise
	 * null with the reason left in status. Example: with the default limit of 86400000 ms and a
	 * file saved 90000000 ms before the request, the age exceeds the limit and status becomes
	 * STALE; a save time later than the request gives a negative age and is STALE too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before load so the time spent reading does not count toward the measured
				// age.
				long requestTimestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load returns null without changing status, so it stays
				// LOADING as set by the caller.
				if (playlistStore.isCancelled() || playlistStore.isFailed())
					return playlist;
				long secsOld = requestTimestamp - playlistStore.savedTime;
				// fail if cache too old and cache max age > 0 (i.e. is being used); maxAgeMillis <= 0 means don't check for staleness
				if ((maxAgeMillis > 0) && ((secsOld < 0) || (secsOld > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	

	/**
	 * Reads the persisted value rather than the instance field, so it works without a reference to
	 * the running service. Returns UNKNOWN when nothing was ever written; a stored name that is
	 * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus readValue = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brivitro.usahits.Radio122195.PlaylistManager", Context.MODE_PRIVATE);
	    if ((prefs != null) && prefs.contains("STATUS")) {
            readValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
	    return readValue;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	 }
	
	
	/**
	 * A null playlist or a null or empty filename fails before any store is created, reporting
	 * ERROR_SAVING with the filename, which may be null, in the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				// if there wasn't an exception
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// tell receivers which file was saved
				intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	
	/**
	 * Updates the field used by the broadcasts and persists the name; commit writes synchronously,
	 * so a readStatus call right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.Radio122195.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The status extra carries whatever status was set just before the call, which is how
	 * receivers tell load, save, expand and cancel failures apart; absent file names or ids are
	 * left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		return expanding;
	}

	
	/**
	 * True during the whole LOAD handling, because LOADING is persisted before the file name is
	 * even checked.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readValue = readStatus(contextWrapper);
		return ((readValue == PlaylistStatus.LOADING) || (readValue == PlaylistStatus.EXPANDING));
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readValue = readStatus(contextWrapper);
		return ((readValue == PlaylistStatus.SAVING) || (readValue == PlaylistStatus.EXPANDING));
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * Runs on the worker thread for each queued intent in turn; a null intent or an unknown action
	 * does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.brivitro.usahits.Radio122195.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
				// Without the extra a playlist may be at most 86400000 ms old; zero or less turns
				// the age check off.
				long maxAgeMillis = intent.getLongExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// The expander test also catches a cancel from an earlier EXPAND on this
					// instance, since that field is never cleared.
					if (cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						// Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
						// failed store load.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
						else if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so a receiver that calls getCurrentPlaylist
							// on this broadcast sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.brivitro.usahits.Radio122195.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.getId();
					int filesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing filename with the flag set still
					// chains into savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && (intent.getBooleanExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

					Playlist expandedPlaylist = null;
					// Only a cancel that arrived before this point is seen here; no expander is
					// created and the later checks are skipped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null) {
								String filesList[] = resources.getStringArray(filesResId);
								String titlesList[] = resources.getStringArray(titlesResId);
								String descriptionsList[] = resources.getStringArray(descriptionsResId);
								String trackTypesList[] = resources.getStringArray(trackTypesResId);
								// Copies title, repeat and playlist modes and existing tracks from
								// the current playlist, then appends the four resource arrays,
								// passed in matching order.
								expandedPlaylist = expander
										.withTitle(playlist.getName())
										.setRepeatMode(playlist.getRepeatMode())
										.setPlaylistMode(playlist.getPlaylistMode())
										.setTracks(playlist.getTracks())
										.addTracks(filesList, titlesList, descriptionsList, trackTypesList)
										.build();
							}
						}
					}
					// A cancel flagged on the expander during the build wins even when build
					// returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so persisted status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
			}
			
			else if ("com.brivitro.usahits.Radio122195.PlaylistManager.action.SAVE".equals(action)) {
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, fileName);
			}
			
			else if ("com.brivitro.usahits.Radio122195.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a long load or
	 * expand that is still running; the CANCEL intent is still passed on to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.brivitro.usahits.Radio122195.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) playlistStore.state = TaskState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
	    return super.onStartCommand(intent,flags,startId);
	}

	
	@Override
	public void onDestroy() {
		// A pending or running store is marked cancelled unless status is SAVING, so a save still
		// in progress is not flagged cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && ((playlistStore.isPending()) || (playlistStore.isRunning()))) {
			playlistStore.state = TaskState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}


}
