/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, chosen by the intent's action string, and reports each outcome by a broadcast. Load
 * reads a PlaylistStore from a file and accepts it only if its saved time is within a maximum age.
 * Expand feeds the current playlist and four string-array resources through a PlaylistExpander,
 * and save writes a playlist back through a new PlaylistStore. The loaded or expanded result goes
 * into the static currentPlaylist before its success broadcast is sent. Each status change is kept
 * both in a field and in shared preferences, so other components can poll it through the static
 * is* helpers. A CANCEL intent is caught in onStartCommand on the main thread and sets state that
 * the worker checks, which is why the shared fields are volatile.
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

// the expensive load, expand and save operations are done in a background thread
// so that the user interface does not block itself
// NOTE: this class must be declared in the Manifest
public class Radio122217_PlaylistManager extends IntentService {

    /**
     * Last status set by updateStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, and onDestroy uses it to let a save finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store used by the latest load or save; each call replaces it, so a cancel reaches only the
     * store currently held here.
     */
    private volatile PlaylistStore cache;
    private volatile PlaylistExpander expander; // for tracking the current expansion
    /**
     * Set only in onStartCommand on a CANCEL intent, and read by the worker thread in
     * onHandleIntent.
     */
    private volatile boolean cancelled; // to quit before completing expensive operations

    // currently loaded or expanded (or saved) playlist
    private static Playlist currentPlaylist;

    // read the playlist last loaded or expanded
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    // establish playlist as the current one
    static void setPlaylist(Playlist playlist) {
        // Lets other components choose the playlist that a following SAVE or EXPAND intent works
        // on, since those actions read this static rather than the intent.
        currentPlaylist = playlist;
    }

    // required constructor with a name
    public Radio122217_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio122217_PlaylistManager");
    }

    /**
     * Returns the stored playlist only when the file loads, the store is neither cancelled nor
     * failed, and the file is fresh enough; otherwise returns null with the reason in status
     * (STALE, NOT_FOUND, ERROR_LOADING). If the store reports cancelled or failed, status stays
     * LOADING. Example: with the default maximum of 86,400,000 ms, a file saved 90,000,000 ms ago
     * is STALE, while a maximum of 0 accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSeconds) {

        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
        // cancelled while it runs.
        cache = new PlaylistStore(); // start with empty cache

        if (cache != null) {

            long lastLoaded; // time stored with the playlist file

            try {
                // Time is taken before the read, so a slow read does not add to the file's age.
                long now = System.currentTimeMillis();
                cache.load(this, fileName); // loads playlist file in cache

                // skip the playlist if loading was cancelled or failed
                if (!cache.isCancelled() && !cache.isFailed()) {
                    lastLoaded = cache.savedTime;
                    // maxAgeInMilliSeconds <= 0 => no maximum age
                    // a file from the future also counts as stale
                    long fileAge = now - lastLoaded;
                    if (maxAgeInMilliSeconds > 0
                        && (fileAge < 0 || fileAge > maxAgeInMilliSeconds)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else { // file is new enough
                        playlist = cache.toPlaylist(this); // create regular playlist
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException err) {
                // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }

        } // if cache

        return playlist;

    }

    /**
     * Reads the status last written by updateStatus from the same preferences file and STATUS key,
     * so it works from any component with a context, even when this service is not running;
     * returns UNKNOWN when nothing has been stored. Names written by updateStatus come from
     * PlaylistStatus.name(), so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read preferences
        SharedPreferences prefs = context.getSharedPreferences(
            "com.brivitro.usahits.Radio122217.PlaylistManager",
            Context.MODE_PRIVATE
        );
        // check if preferences have been saved already
        if (prefs != null) {
            // use default if any key not found, just in case
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            } // if STATUS
        } // if prefs
        return status;
    }

    // if expanding, return true
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean expanding = status == PlaylistStatus.EXPANDING;
        return expanding;
    }

    // if expanding or loading, return true
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too, so a caller waiting for the playlist also waits while
        // it is being expanded.
        boolean loading = status == PlaylistStatus.LOADING
                       || status == PlaylistStatus.EXPANDING;
        return loading;
    }

    // if expanding or saving, return true
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expansion can end with a save when
        // SAVE_AFTER_EXPANDING is set.
        boolean saving = status == PlaylistStatus.SAVING
                      || status == PlaylistStatus.EXPANDING;
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // savePlaylist sets SAVING before it creates its store, so a store being written is not
        // cancelled here, while a load's store is.
        if (status != PlaylistStatus.SAVING) { // a running save is allowed to complete
            if (cache != null) {
                if (cache.isPending() || cache.isRunning()) {
                    // The store is cancelled by setting its state directly; loadPlaylist and
                    // onHandleIntent test it through isCancelled afterwards.
                    cache.state = TaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel(); // cancel expander
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Intents arrive here one at a time on the worker thread, in the order they were
            // started.
            if ("com.brivitro.usahits.Radio122217.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before validation, so a poller sees the request as started
                // even when the file name turns out to be invalid.
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                // how old can file be and still be considered new enough
                long maxAgeInMilliSeconds = intent.getLongExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // Null and empty names are refused without touching the store; for null,
                // broadcastError sends no file name.
                if (fileName == null || "".equals(fileName)) { // invalid file name
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Runs synchronously; a CANCEL arriving meanwhile is seen by the checks below
                    // through the volatile flag and the store's state.
                    Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSeconds);
                    // stop here if loading was cancelled
                    if (cancelled
                    || (cache != null && cache.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                        // Cancellation wins over a loaded playlist, which is then dropped without
                        // replacing the current one.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast is sent, so a receiver
                            // calling getPlaylist sees the new playlist.
                            currentPlaylist = playlist; // former currentPlaylist is lost
                            broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // playlist is null if the file was missing, stale or unreadable
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status holds STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // store reported a failure, letting receivers tell why nothing was loaded.
                        broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.brivitro.usahits.Radio122217.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static; after a successful build the assignment names the
                // class explicitly to reach the field.
                Playlist currentPlaylist = Radio122217_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.getId();
                    // resource IDs for items to be included in playlist
                    int filesResId, titlesResId, descriptionsResId, typesResId;
                    // start extracting resource IDs from intent
                    filesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                    // A null name counts as not empty here, so SAVE_AFTER_EXPANDING is still read
                    // and savePlaylist then ends with ERROR_SAVING.
                    boolean notEmptyFileName = ! "".equals(fileName);
                    boolean save = false;
                    if (notEmptyFileName) {
                        save = intent.getBooleanExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before the expansion starts stops here, before any
                    // resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so onStartCommand and onDestroy
                            // can cancel it during the build.
                            expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
                            if (expander != null) {
                                // resolve IDs to arrays of file names, titles, descriptions and types
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // The builder is seeded with the current tracks, repeat mode,
                                // position and directory, is given the four arrays through
                                // addResources, and build yields the expanded playlist.
                                expandedPlaylist = expander
                                    .setTracks(currentPlaylist.getTracks())
                                    .setRepeatMode(currentPlaylist.getRepeatMode())
                                    .setPosition(currentPlaylist.getPosition())
                                    .setDirectory(currentPlaylist.getDirectory())
                                    .addResources(files, titles, descriptions, types)
                                    .build();
                            }
                        }
                    }
                    // playlist may have expanded successfully or may have been cancelled prematurely
                    boolean expanderCancelled = expander != null && expander.isCancelled();
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if build returned a playlist.
                    if (expanderCancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers reading getPlaylist get
                            // the expanded playlist.
                            Radio122217_PlaylistManager.currentPlaylist = expandedPlaylist; // former currentPlaylist is lost
                            broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same worker call, so status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither file name nor playlist ID.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brivitro.usahits.Radio122217.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                // Saves whatever the static holds from an earlier load, expand or setPlaylist; a
                // null playlist ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.brivitro.usahits.Radio122217.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it reaches a load or
            // expansion already running on the worker; the CANCEL intent is still passed on and
            // does nothing in onHandleIntent.
            if ("com.brivitro.usahits.Radio122217.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (cache != null) {
                    cache.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel(); // cancel expander
                }
                stopSelf();
            }
        }
        // The base class queues the intent for onHandleIntent and supplies the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets SAVING before replacing the store, which keeps onDestroy from cancelling the write;
     * success broadcasts PLAYLIST_SAVED with the file name, while a null playlist, null or empty
     * name, or IOException stores ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null /* nothing to save */
         || fileName == null
         || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);

            cache = new PlaylistStore(playlist);
            if (cache == null) { // should not happen
                return;
            }

            try {
                cache.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Sets the field first, then persists the name under STATUS in the file readStatus reads; the
     * file name and key must stay identical in both methods.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        // persist the status in the preferences
        String preferencesFileName = "com.brivitro.usahits.Radio122217.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(
            preferencesFileName,
            Context.MODE_PRIVATE
        );
        // check if preferences have been saved already
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit(); // writing
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a component calling readStatus right after sees
                // the new value.
                editor.commit(); // always save data immediately
            } // if editor
        } // if prefs
    }

    /**
     * Sends the current status field, so callers store the error status first; file name and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
