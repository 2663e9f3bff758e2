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
 * An {@link IntentService} subclass for handling asynchronous task requests <em>one at a time</em>
 * in a service on a background thread via the {@link #onHandleIntent(Intent)} method.
 * 
 * @see PlaylistExpander
 * @see PlaylistStore
 */
public class Radio122202_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_LOAD = "com.brivitro.usahits.Radio122202.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brivitro.usahits.Radio122202.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brivitro.usahits.Radio122202.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brivitro.usahits.Radio122202.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_STATUS = "com.brivitro.usahits.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.brivitro.usahits.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Each manager class has its own preferences file, which keeps the stored status separate. The
	 * extra keys above carry no class prefix and match those of the other manager.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.brivitro.usahits.Radio122202.PlaylistManager";
	
	public static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives this service instance and is what callers read through
	 * getCurrentPlaylist after the service stops. It is replaced only by a successful LOAD or
	 * EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore fileStore;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Gets the current {@link Playlist}, or
	 * null if none is in memory at the time.
	 * 
	 * @return	a PlayList, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Creates an IntentService.  Invoked by the Android system when the
	 * service is first created.
	 */
	public Radio122202_PlaylistManager() {
		// The name is given to the worker thread.
		super("Radio122202_PlaylistManager");
	}

	/**
	 * Reads a {@link Playlist} from a file, unless the file is older than maxAge.
	 * 
	 * @param filename	the name of the file
	 * @param maxAge	maximum age, in milliseconds, of the file
	 * @return	the Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		fileStore = new PlaylistStore();
		try {
			if (fileStore != null) {
				// The time is taken before the read, so the read's own duration does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();

				fileStore.read(this, filename);
				// A cancelled or failed read returns null and leaves the status at whatever the
				// caller set, normally LOADING.
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					// Leave status alone
				} else {
					// Check elapsed time since file was saved
					long storeAge = currentTime - fileStore.savedTime;
					// A maxAge of zero or less turns the age check off. A negative age, meaning a
					// save time later than now, counts as stale. Example: maxAge 86,400,000 and a
					// file saved 25 hours ago gives storeAge 90,000,000, so the result is STALE
					// and null.
					if (maxAge > 0 && (storeAge < 0 || storeAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {					
						result = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException e) { 
			// Its handler must stay ahead of the IOException handler. FileNotFoundException is a
			// subclass, so it would otherwise never reach here.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	/**
	 * Reads the current status from the SharedPreferences.
	 * <p> 
	 * This keeps the status available even when the
	 * PlaylistManager instance isn't in memory.
	 * 
	 * @param context	the ContextWrapper instance (such as an Activity or a Service)
	 * @return	the PlaylistStatus
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Read the PlaylistStatus
		SharedPreferences stateSettings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (stateSettings != null && stateSettings.contains(PREFERENCE_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(stateSettings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		Radio122202_PlaylistManager.currentPlaylist = aPlaylist;	
	}

	/**
	 * Writes a {@link Playlist} to a file.
	 * 
	 * @param playlist	the Playlist to save
	 * @param filename	the filename to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
				filename != null && 
				!"".equals(filename)) {
			// SAVING keeps onDestroy from cancelling this store while it writes.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the store from any earlier load, so cancellation from onStartCommand or
			// onDestroy targets this write.
			fileStore = new PlaylistStore(playlist);
			if (fileStore != null) {
				try {
					fileStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Notify listeners
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Arbitrary data
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(playlistSavedIntent);
					// Returning here keeps the success path out of the error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// No result? Something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or an IOException. A null
		// filename is left out of the broadcast.
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the current PlaylistStatus and saves it to persistent storage.
	 * @param newStatus	the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Store the new status, so that it is still available after app restart
		SharedPreferences stateSettings = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (stateSettings != null) {
			SharedPreferences.Editor editor = stateSettings.edit();

			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				// commit writes synchronously, so readStoredStatus in another component sees the
				// new value as soon as this returns.
				editor.commit();
			}		
		}		
	}
	
	/**
	 * Issues a standard ERROR broadcast. Always includes the current status as an extra.
	 * 
	 * @param filename	(Optional) the EXTRA_FILENAME, or null if not required
	 * @param playlistId	(Optional) the PLAYLIST_ID, or null if not required
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name()  );
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Returns true if the PlaylistManager is currently expanding a playlist.
	 * @return	true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored value, which stays in place after the service stops. The answer
		// reflects the last status written, not a live check.
		return (readStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the PlaylistManager is currently loading or expanding a Playlist.
	 * @return	true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStoredStatus(context);
		return(currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the PlaylistManager is currently saving or expanding a Playlist.
	 * @return	true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStoredStatus(context);
		return(currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}

	@Override
	public void onDestroy() {
		// Cancel any active file operations
		if (status != PlaylistStatus.SAVING) {	// Saving operations cannot be cancelled
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				// Cancellation is signalled by setting the store's state field directly.
				fileStore.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself.
	 * 
	 * @param intent the value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 fits in an int before widening to long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default: 1 day
				// Validate the filename
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// Load the playlist
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// An expander cancelled during an earlier EXPAND on this instance also turns
					// this load into CANCELLED_LOADING.
					if (cancelled ||						// cancelled during load
							(fileStore != null && fileStore.isCancelled()) ||  // fileStore read cancelled
							(expander != null && expander.isCancelled()) ) {  // expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else { 
						// Success?
						if (loadedPlaylist == null) {								
							// No playlist loaded
							
							// Notify listeners
							Intent playlistNotLoadedIntent = new Intent();
							// A null result without cancellation carries NOT_FOUND, STALE or
							// ERROR_LOADING. It carries LOADING if the read failed without
							// throwing.
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status and any additional data
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

							sendBroadcast(playlistNotLoadedIntent);
						} else {
							if (loadedPlaylist != null) {
								// Notify listeners
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;
								// Arbitrary data
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

								sendBroadcast(playlistLoadedIntent);
							}
						}
					}
				}
			} else 			
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Work on the Playlist as it is at the start of this call
					final Playlist rawPlaylist = currentPlaylist;
					if (rawPlaylist != null) {
						final String playlistId = rawPlaylist.getId();
						// A missing extra leaves 0, and getStringArray(0) throws
						// Resources.NotFoundException.
						final int tracksRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String fileName = intent.getStringExtra(EXTRA_FILENAME);
						boolean saveAfterExpanding = false;
						// A null filename passes this check, so saveAfterExpanding can be true
						// with no name. savePlaylist then reports ERROR_SAVING.
						if (!"".equals(fileName)) {
							saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}
						
						Playlist expandedPlaylist = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, rawPlaylist.getId());
							return;
						} else {
							if (rawPlaylist != null) {
								Resources resources = this.getResources();
								if (resources != null) {
									expander = 
											new PlaylistExpander(rawPlaylist.getId(), rawPlaylist.getName()).withTracks(rawPlaylist.getTracks());
									if (expander != null) {										
										// Get the String[] arrays from the resources
										String[] files = resources.getStringArray(tracksRes);
										String[] titles = resources.getStringArray(titlesRes);
										String[] descriptions = resources.getStringArray(descriptionsRes);
										String[] types = resources.getStringArray(typesRes);
										
										// Run the expansion, passing arrays as parameters
										expandedPlaylist =
														expander.withMode(rawPlaylist.getMode()).
															setRepeatMode(rawPlaylist.getRepeatMode()).
															setSource(rawPlaylist.getSource()).
															setOwnerClassName(rawPlaylist.getOwnerClassName()).
															withResources(files, titles, descriptions, types).
															expand();
									}
								}
							}
						} if (expander != null && expander.isCancelled()) {
							// Checked before the null result, so a cancelled expansion is reported
							// as cancelled rather than as an error.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (expandedPlaylist == null) {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							} else {
									// The save below moves the status on to SAVING and then to
									// SAVED or ERROR_SAVING.
									setStatus(PlaylistStatus.EXPANDED);
									
									if (expandedPlaylist != null) {
										// Notify listeners
										Intent playlistExpandedIntent = new Intent();
										playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
										playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
										currentPlaylist = expandedPlaylist;
										// Arbitrary data
										playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
										
										sendBroadcast(playlistExpandedIntent);
									}
							
									// Save after expanding?
									if (saveAfterExpanding) {
										// Saves the expanded playlist passed in, not a fresh read
										// of currentPlaylist.
										savePlaylist(expandedPlaylist, fileName);
									}				
							}
						}
					} else {
						// There is no current playlist to expand, so the error carries only the
						// status.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saves whatever currentPlaylist holds when this intent is handled. A null
					// playlist gives ERROR_SAVING.
					savePlaylist(Radio122202_PlaylistManager.currentPlaylist, fileName);
		        } else if (ACTION_CANCEL.equals(action)) {
		        	// This is handled by onStartCommand, which occurs before
		        	// onHandleIntent. Nothing to do here.
		        }

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the intent arrives, ahead of any intents
				// still queued, so it can stop work already running on the worker thread.
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Without a start id, stopSelf stops the service even when other intents are still
				// queued.
				this.stopSelf();
			}
		}
		
		// Always call the superclass so it can handle the intent properly
		return super.onStartCommand(intent, flags, startId);
	}
}
