/*
 * Runs playlist jobs one at a time on the IntentService worker thread: a LOAD intent reads a
 * stored playlist file, EXPAND appends tracks listed in string-array resources to the in-memory
 * playlist, and SAVE writes that playlist back to a file. The in-memory playlist lives in a static
 * field, so LOAD or setCurrentPlaylist must have filled it before EXPAND or SAVE can succeed. Each
 * step records a PlaylistStatus in a field and in a private preferences file that the static
 * queries read from any Context, and each outcome is announced by broadcast. CANCEL is acted on in
 * onStartCommand, on the main thread, while a job may still be running.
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

public class Radio122183_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that stores only the status; each manager class uses
	 * its own name, so their statuses are kept apart.
	 */
	final static private String PLAYLIST_MGR_PREFS = "com.brivitro.usahits.Radio122183.PlaylistManager";

	final static private String PLAYLIST_STATUS_KEY = "STATUS";

	/**
	 * Static so the playlist outlives a single service instance in the same process; it is the
	 * input of EXPAND and SAVE and the output of LOAD and EXPAND.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so once a CANCEL reaches this instance every later LOAD or EXPAND it
	 * handles reports cancellation.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio122183_PlaylistManager() {
		super("Radio122183_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the file is young enough: age is measured from the time taken
	 * just before loading, and a maxAge of zero or less turns the check off. With maxAge
	 * 86,400,000 and a file saved 25 hours earlier, age is 90,000,000, so the status becomes STALE
	 * and null is returned; a saved time in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before loading so a CANCEL arriving meanwhile can mark this store
		// cancelled.
		playlistStore  = new PlaylistStore();
		if (playlistStore != null) {
			try {
				long currTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// When the store reports cancellation or failure without throwing, null is
				// returned and the status stays as the caller set it.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = currTime - playlistStore.savedTime;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when none was ever written; only
	 * constant names are stored, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistMgrPrefs = contextWrapper.getSharedPreferences(
        	PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);

        if ((playlistMgrPrefs != null) && playlistMgrPrefs.contains(PLAYLIST_STATUS_KEY)) {
            String playlistStatusStr = playlistMgrPrefs.getString(
            	PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            currentStatus = PlaylistStatus.valueOf(playlistStatusStr);
        }

        return currentStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
	 * or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying
	 * the filename as given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				Intent bcIntent = 
					new Intent("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcIntent.addCategory(
					"android.intent.category.DEFAULT");
				bcIntent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here; commit writes synchronously, so the stored value is
	 * current before any broadcast that follows, and broadcastError reads the field set here, so
	 * callers set the status first.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// update our own status
		status = newStatus;
	
		// Save the new status in shared preferences
		SharedPreferences playlistMgrPrefs = getSharedPreferences(
			PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
		if (playlistMgrPrefs != null) {
			SharedPreferences.Editor playlistMgrPrefsEd =
				playlistMgrPrefs.edit();
			if (playlistMgrPrefsEd != null) {
				playlistMgrPrefsEd.putString(
					PLAYLIST_STATUS_KEY, newStatus.name()); 
				playlistMgrPrefsEd.commit(); 
			}
		}
	}

	/**
	 * The error broadcast always carries the current status; filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String plFilename, String actId) {
		Intent errorIntent = 
			new Intent("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(
			"android.intent.category.DEFAULT");
		errorIntent.putExtra(
			"com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
		if (plFilename != null)
			errorIntent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.FILENAME", plFilename);
		if (actId != null)
			errorIntent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", actId);
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the persisted status, so another component can ask without binding to this
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.SAVING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs when the service stops, after its queue empties or after stopSelf from a CANCEL, and
	 * stops any task still pending or running.
	 */
	@Override
	public void onDestroy() {
		// Handle playlistStore task cancellation (except while saving)
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
			(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = TaskState.CANCELLED;
		}

		// Handle playlistExpander task cancellation
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent

        if (intent != null) {
            final String action = intent.getAction();

            // The default max age 24*60*60*1000 is 86,400,000 ms, computed in int without
            // overflow, then widened to long.
            if ("com.brivitro.usahits.Radio122183.PlaylistManager.action.LOAD".equals(action)) {
        		setStatus(PlaylistStatus.LOADING);

        		String plFilename = intent.getStringExtra(
    				"com.brivitro.usahits.PlaylistManager.extra.FILENAME");

        		long maxAgeMilliSecs = intent.getLongExtra(
            		"com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);	// 24h by default

        		if ((plFilename != null) && !"".equals(plFilename)) {
        			// Cancellation is checked before the result, so a playlist loaded just before
        			// a CANCEL is dropped and never becomes current.
        			Playlist playlist = loadPlaylist(plFilename, maxAgeMilliSecs);

        			// If task cancelled, broadcast a cancelled loading error
        			if (cancelRequested || 
        				((playlistStore != null) && playlistStore.isCancelled()) ||
        				((playlistExpander != null) && playlistExpander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(plFilename, null);
        			}
        			else if (playlist != null) {
        				Intent bcIntent = 
        					new Intent("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_LOADED");
        				bcIntent.addCategory(
        					"android.intent.category.DEFAULT");
        				Radio122183_PlaylistManager.setCurrentPlaylist(playlist);
        				bcIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", plFilename);
        				sendBroadcast(bcIntent);
        			}
        			else {
        				// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
        				// or LOADING when the store failed without an exception.
        				Intent bcIntent = 
        					new Intent("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        				bcIntent.addCategory(
        					"android.intent.category.DEFAULT");
        				bcIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
        				bcIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", plFilename);
        				sendBroadcast(bcIntent);
        			}
        		}
        		else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(plFilename, null);
        		}
            }
            else if ("com.brivitro.usahits.Radio122183.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);

        		String actId;
        		Playlist newPlaylist = null;

        		// Expansion always starts from the static playlist, so it needs a prior LOAD,
        		// EXPAND or setCurrentPlaylist.
        		Playlist currPlaylist = Radio122183_PlaylistManager.currentPlaylist;

        		if (currPlaylist != null) {
        			actId = currPlaylist.getId();

        			// A missing resource-id extra leaves 0, which getStringArray rejects with
        			// Resources.NotFoundException.
        			int expFilesResId = intent.getIntExtra(
    					"com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", 0); 
        			int expTypesResId = intent.getIntExtra(
                		"com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        			int expTitlesResId = intent.getIntExtra(
                		"com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", 0);
        			int expDescriptionsResId = intent.getIntExtra(
            			"com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        			String plFilename = intent.getStringExtra(
    					"com.brivitro.usahits.PlaylistManager.extra.FILENAME");
    				// "".equals(null) is false, so a missing filename still allows saving;
    				// savePlaylist then rejects it and reports ERROR_SAVING after the EXPANDED
    				// broadcast.
    				boolean saveAfterExpanding = (
						(!"".equals(plFilename)) && intent.getBooleanExtra(
    						"com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

    				if (cancelRequested) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.getId());
						return;
        			}
        			else if (currPlaylist != null) {
	        			Resources res = this.getResources();
	        			if (res != null) {
	            			// Kept in a field so onStartCommand and onDestroy can cancel it while
	            			// the builder runs.
	            			playlistExpander = new PlaylistExpander(
	            				currPlaylist.getId(),
	            				currPlaylist.getName());
	            			if (playlistExpander != null) {
				    			String[] expFiles = res.getStringArray(expFilesResId);
				    			String[] expTypes = res.getStringArray(expTypesResId);
				    			String[] expTitles = res.getStringArray(expTitlesResId);
				    			String[] expDescriptions = res.getStringArray(expDescriptionsResId);
				    			// The new playlist keeps the old tracks, current index, title and
				    			// play order and appends the resource tracks; addTracks takes
				    			// titles and descriptions before types, unlike the order fetched
				    			// above.
				    			newPlaylist = playlistExpander.withTracks(currPlaylist.getTracks())
	        		    			.withCurrentIndex(currPlaylist.getCurrentIndex())
		            				.withTitle(currPlaylist.getTitle())
		        					.withPlayOrder(currPlaylist.getPlayOrder())
		        					.addTracks(expFiles, expTitles, expDescriptions, expTypes)
			        				.build();
	            			}
	        			}
        			}

        			// If task cancelled midway through the expansion, broadcast a cancelled expanding error
        			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, actId);
            		}
            		else if (newPlaylist == null) {
    	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, actId);
            		}
            		else {
                		// EXPANDED is stored before the optional save, which then moves the status
                		// on to SAVING and SAVED or ERROR_SAVING.
                		setStatus(PlaylistStatus.EXPANDED);
        				if (newPlaylist != null) {
        	        		Intent bcIntent = 
        	        				new Intent("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	        		bcIntent.addCategory(
        	        				"android.intent.category.DEFAULT");
        	            	// The shared playlist is replaced only on success, so a failed or
        	            	// cancelled expansion leaves the previous one in place.
        	            	Radio122183_PlaylistManager.setCurrentPlaylist(newPlaylist);
        	        		bcIntent.putExtra(
        	        			"com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
        	        		sendBroadcast(bcIntent);
        				}
                		if (saveAfterExpanding) {
                			savePlaylist(newPlaylist, plFilename);
                		}
            		}
        		}
        		else {
            		// With no current playlist the error carries neither filename nor playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
        		}
            }
            else if ("com.brivitro.usahits.Radio122183.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

        		String plFilename = intent.getStringExtra(
					"com.brivitro.usahits.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is current when this intent is handled, including one
                // set by an expansion queued earlier.
                savePlaylist(Radio122183_PlaylistManager.currentPlaylist, plFilename);
            }
            else if ("com.brivitro.usahits.Radio122183.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
	}

	/**
	 * Runs on the main thread as soon as the intent is sent, before it is queued, so a CANCEL
	 * takes effect while an earlier job is still running on the worker thread; super still queues
	 * the CANCEL intent, whose branch in onHandleIntent does nothing.
	 */
	@Override
    public int onStartCommand(Intent intent, int otherFlags, int startId) {
        if ((intent != null) && "com.brivitro.usahits.Radio122183.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelRequested = true;

    		// Handle playlistStore task cancellation
    		if (playlistStore != null) {
    			playlistStore.state = TaskState.CANCELLED;
    		}

    		// Handle playlistExpander task cancellation
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}

    		// Stop the service
    		this.stopSelf();
		}
        return super.onStartCommand(intent, otherFlags, startId);
    }

}
