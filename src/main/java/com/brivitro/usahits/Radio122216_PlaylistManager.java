package com.brivitro.usahits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests 
 *
 * @see IntentService
 */
public class Radio122216_PlaylistManager extends IntentService {

	/**
	 * Status is kept under key STATUS in this class's own preferences file, so the static is*
	 * queries can read it without a service instance.
	 */
	private static final String PREFS_FILE_NAME = "com.brivitro.usahits.Radio122216.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Action and broadcast names carry this class's prefix, so senders and receivers must use this
	 * manager's strings.
	 */
	private static final String ACTION_LOAD = "com.brivitro.usahits.Radio122216.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brivitro.usahits.Radio122216.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brivitro.usahits.Radio122216.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brivitro.usahits.Radio122216.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys have no class prefix, so callers fill them the same way for either manager.
	 */
	private static final String EXTRA_FILENAME = "com.brivitro.usahits.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.brivitro.usahits.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Static, so the playlist outlives any single service instance and is shared through
	 * get/setCurrentPlaylist; only a successful load or expand replaces it here.
	 */
	private static Playlist currentPlaylist;	//the active playlist loaded into memory or expanded
	
	/** reads and writes playlist files */
	private volatile PlaylistStore storage;
	
	/** expands the current playlist */
	private volatile PlaylistExpander expander;
	
	/** set when a cancel was requested */
	private volatile boolean cancelRequested;
	
	/** keeps track of current activity */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	//void constructor
	public Radio122216_PlaylistManager() {
		
		// Names the single worker thread; IntentService runs queued intents one at a time on it.
		super("Radio122216_PlaylistManager");
	}

	/** get the current active playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** loads saved playlist data back into memory */
	private Playlist loadPlaylist(String filename, long dataExpiryMilliSecs) {
		
		//create storage and use it to read the playlist file
		Playlist playlist = null;
		storage = new PlaylistStore();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				//note: entire operation is synchronous, will only complete either fully or with exception...
				storage.open(this, filename);
				//check if loading was cancelled...
				if (storage.isCancelled()) {
					
					//this else { ...} block of code is skipped if task was cancelled...
				}
				else {
					//check if file is too old to be used and set status accordingly
					//a non-positive expiry value disables the age check
					long lastUpdated = now - storage.savedTime;
					// Example with the 86400000 ms default: a file modified 3600000 ms ago is read
					// as FRESH; one modified 90000000 ms ago, or stamped later than now, is STALE
					// and is never read.
					if (dataExpiryMilliSecs > 0L && (/*last modified time could be in future relative to current time?...*/lastUpdated<0L || lastUpdated > dataExpiryMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// read full data from file
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}

				}
				
			}
			catch (FileNotFoundException notFound) {
				// A missing file sends no error broadcast; the caller gets PLAYLIST_NOT_LOADED
				// carrying NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		// Null on STALE, NOT_FOUND or ERROR_LOADING, or when open() left the store cancelled or
		// busy; in that last case the status is left unchanged.
		return playlist;
	}
	
	
	
	/** get the current status */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException for a name that matches no PlaylistStatus
			// constant; setStatus only ever writes status.name().
			status = PlaylistStatus.valueOf(pref.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** set the current active playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Save to file */
	private void savePlaylist(Playlist playlist, String filename) {
		
		//validate request parameters
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set before the write, so isSavingOrExpanding() reports true while it runs and
		// onDestroy() leaves this store alone.
		setStatus(PlaylistStatus.SAVING);

		//create storage for the playlist and use it to write the file
		storage = new PlaylistStore(playlist);
		if (storage == null) {
			return;
		}
		
		try {
			//note: entire operation is synchronous, will only complete either fully or with exception...
			storage.write(this, filename);

			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		//any errors will follow here
		setStatus(PlaylistStatus.ERROR_SAVING);
		//note: this operation depends on this.status variable being set correctly...
		broadcastError(filename, null);
		return;
	}


	/** update & remember activity status */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError() and the NOT_LOADED broadcast read it,
		// not the preferences.
		this.status = status;
		//persist status
		SharedPreferences pref = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit() writes synchronously, so a static query made right after this call
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	/** there was a problem */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Reports whatever status was last set, so callers must call setStatus() before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		//note: optional extras
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		//note: optional extras
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	
	/** is the persisted status EXPANDING? */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/** is the persisted status LOADING or EXPANDING? */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/** is the persisted status SAVING or EXPANDING? */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	

	@Override
	public void onCreate() {
		//note: first line is the call to our parent (the inherited code)
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		//if not completed cancel it, rather than leave in zombie mode...
		if (status != PlaylistStatus.SAVING && storage != null 
				&& (storage.isPending() || storage.isRunning())) {
			// An unfinished store is marked cancelled unless status is SAVING; a running or
			// pending expander is cancelled.
			storage.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		//note: last line is the call to our parent (inherited code)
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		//early return since nothing to do anyway
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			// Persisted before validation, so even a rejected request passes through LOADING
			// before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			//maximum age of the stored data, defaults to 24 hours
			long dataExpiryMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			//validate parameters
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			//load from internal storage
			Playlist playlist = loadPlaylist(filename, dataExpiryMilliSecs);
			
			//check if loading was cancelled...
			if (cancelRequested == true || ((storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			//broadcast result
			if (playlist != null) {
				if (playlist != null) {
					Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_LOADED);
					response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					response.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(response);
				}
			}
			else {
				Intent response = new Intent();
				response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// Tells the caller why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the store stopped busy.
				response.putExtra(EXTRA_STATUS, status.name());
				response.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(response);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			//work with the last loaded reference
			String playlistId = null;
			
			//extract Playlist object to expand
			final Playlist incompletePlaylist = currentPlaylist;
			//check parameters for validity
			if (incompletePlaylist != null) {
				//note: for error reporting later on...
				playlistId = incompletePlaylist.getId();
	
				// All four ids must name string-array resources; with the 0 default,
				// getStringArray throws Resources.NotFoundException.
				final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
				final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
				final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null one still reaches savePlaylist, which
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				//if starting request was cancelled, do not expand
				if (cancelRequested == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, incompletePlaylist.getId());
					return;
				}
				// Construct an expander and use it to expand all tracks 
				else if (incompletePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						//create expansion operation manager and use it to run expansions
						expander = new PlaylistExpander(incompletePlaylist.getId(), incompletePlaylist.getName());
						if (expander != null) {
							String[] files = resources.getStringArray(FILES_RES_ID);
							String[] titles = resources.getStringArray(TITLES_RES_ID);
							String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
							String[] types = resources.getStringArray(TRACK_TYPES_RES_ID);
							playlist = expander.setSource(incompletePlaylist.getSource())
							.setOwnerClassName(incompletePlaylist.getOwnerClassName())
							.setPlaylistMode(incompletePlaylist.getPlaylistMode())
							.setRepeatMode(incompletePlaylist.getRepeatMode())
							.setResources(files, titles, descriptions, types)
							.build();
						}
					}
				}

				//process cancellation before or after build above...
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
				}
				//broadcast result
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null) {
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_EXPANDED);
						response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
						sendBroadcast(response);
					}

					
					//save to file if requested
					if (saveAfterExpanding) {
						// Replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING, sending a
						// second broadcast.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
			}

		}
		else if (ACTION_SAVE.equals(action)) {

			// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist or the filename
			// is missing.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			//NOP: cancelling is handled in onStartCommand()
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		//early returns since nothing to do anyway
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {

			// Runs on the main thread when the intent arrives, not in queue order, so it reaches
			// work already running in onHandleIntent.
			cancelRequested = true;
			if (storage != null) {
				storage.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The super call below still queues this intent; onHandleIntent treats ACTION_CANCEL
			// as a no-op.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
