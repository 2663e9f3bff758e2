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
 * An {@link IntentService} subclass that manages background tasks related to playlists:
 * 1) Loads a playlist.
 * 2) Expands the currently loaded playlist.
 * 3) Saves a playlist.
 *
 * Clients (Activities and BroadcastReceivers) can query the current status of this Service by calling
 * the static method {@link #readStatus(android.content.ContextWrapper)}. The status is kept in the
 * shared preferences named {@link #PACKAGE}.
 *
 * <p>
 * To perform tasks, clients call the {@link android.content.Context#startService(android.content.Intent)} method
 * with an {@link android.content.Intent} whose action is one of:
 * <ul>
 *   <li>{@link #LOAD}</li>
 *   <li>{@link #EXPAND}</li>
 *   <li>{@link #SAVE}</li>
 *   <li>{@link #CANCEL}</li>
 * </ul>
 * </p>
 *
 * <p>
 * {@link #LOAD} reads the file named by {@link #FILENAME}. A file older than {@link #MAX_AGE_MILLISECS}
 * (default {@link #LOAD_MAX_AGE_MILLISECS_DEFAULT}) is treated as stale and not loaded.<br>
 * {@link #EXPAND} expands the currently loaded playlist with the string arrays given by
 * {@link #FILES_RES_ID}, {@link #TITLES_RES_ID}, {@link #DESCRIPTIONS_RES_ID} and
 * {@link #TRACK_TYPES_RES_ID}, and saves it to {@link #FILENAME} if {@link #SAVE_AFTER_EXPANDING} is set.<br>
 * {@link #SAVE} writes the current playlist to the file named by {@link #FILENAME}.
 * </p>
 *
 * <p>
 * This {@code Service} broadcasts its results:
 * <ul>
 *   <li>{@link #PLAYLIST_LOADED}</li>
 *   <li>{@link #PLAYLIST_NOT_LOADED}</li>
 *   <li>{@link #PLAYLIST_EXPANDED}</li>
 *   <li>{@link #PLAYLIST_SAVED}</li>
 *   <li>{@link #ERROR}</li>
 * </ul>
 * </p>
 */
public class Radio122214_PlaylistManager extends IntentService {
    // Predefined Intent values sent by other classes to this Service.
    public static final String PACKAGE = "com.brivitro.usahits.Radio122214.PlaylistManager";
    public static final String LOAD = PACKAGE + ".action.LOAD";
    public static final String EXPAND = PACKAGE + ".action.EXPAND";
    public static final String SAVE = PACKAGE + ".action.SAVE";
    // Cancel the current task. Intent action = CANCEL
    public static final String CANCEL = PACKAGE + ".action.CANCEL";

    // Predefined Intent values broadcast by this Service.
    public static final String PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    public static final String ERROR = PACKAGE + ".broadcast.ERROR";

    // Variables passed via Intent extras to and from this Service.
    // FILENAME: name of the playlist file to be loaded or saved.
    // MAX_AGE_MILLISECS: max number of millisecs beyond which the playlist file will be considered stale.
    // STATUS: the status of this Service when a result is broadcast.
    // FILES_RES_ID: resource ID for the array of files in the PlaylistExpander.
    // TITLES_RES_ID: resource ID for the array of titles in the PlaylistExpander.
    // DESCRIPTIONS_RES_ID: resource ID for the array of descriptions in the PlaylistExpander.
    // TRACK_TYPES_RES_ID: resource ID for the array of track types in the PlaylistExpander.
    // SAVE_AFTER_EXPANDING: if TRUE, save the playlist file immediately after expanding it.
    // PLAYLIST_ID: ID of the playlist.
    public static final String PARAM = "com.brivitro.usahits.PlaylistManager.extra";
    /**
     * Unlike PACKAGE, the PARAM prefix has no class-specific part, so these extra names are the
     * same strings as those of Radio122213_PlaylistManager.
     */
    public static final String FILENAME = PARAM + ".FILENAME";
    public static final String MAX_AGE_MILLISECS = PARAM + ".MAX_AGE_MILLISECS";
    public static final String STATUS = PARAM + ".STATUS";
    public static final String FILES_RES_ID = PARAM + ".FILES_RES_ID";
    public static final String TITLES_RES_ID = PARAM + ".TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = PARAM + ".DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = PARAM + ".TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = PARAM + ".SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID = PARAM + ".PLAYLIST_ID";

    // The default max age of the playlist file, in milliseconds:
    // 1 second = 1,000 milliseconds
    // 1 minute = 60 seconds = 60,000 milliseconds
    // 1 hour = 3,600,000 milliseconds
    // 24 hours = 86,400,000 milliseconds
    // 48 hours = 172,800,000 milliseconds
    // 72 hours = 259,200,000 milliseconds
    // 168 hours (1 week) = 604,800,000 milliseconds
    private static final long LOAD_MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    // Store the currently loaded playlist in a static variable.
    private static Playlist currentPlaylist = null;

    // Get the currently loaded or expanded playlist.
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    // Replace the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    // PlaylistStore object can load or save a playlist file.
    private volatile PlaylistStore store;

    // PlaylistExpander object can expand the currently loaded playlist.
    private volatile PlaylistExpander expander;

    // Did client cancel the active LOAD or EXPAND or SAVE operation?
    private volatile boolean cancelled;

    // Current status of this Service, e.g.:
    // - LOADING, EXPANDING or SAVING while a task is running.
    // - FRESH, STALE or NOT_FOUND after loading.
    // - EXPANDED or SAVED after a successful task.
    // - CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_LOADING, ERROR_EXPANDING or ERROR_SAVING otherwise.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread; onHandleIntent runs there, one queued
     * Intent at a time.
     */
    public Radio122214_PlaylistManager() {super("Radio122214_PlaylistManager");}

    /**
     * Loads a {@link Playlist} object from an internal (private) file within the device.
     *
     * Sets a status of FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     *
     * @param filename name of the playlist file
     * @param maxAgeMillisecs max age of the file; zero or less means no limit
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // 1) Set up a PlaylistStore object to read the playlist file.
        store = new PlaylistStore();
        if(store != null) {
            // FileNotFoundException is caught before IOException because it is a subclass; in the
            // other order the second catch would be unreachable and would not compile.
            try {
                // 2) Get the current time, then load the playlist file.
                long startMillisecs = System.currentTimeMillis();
                // The start time is read before the load, so time spent reading the file does not
                // count toward the file's age.
                store.load(this, filename);
                // If the store was cancelled or failed, no status is written here, so the status
                // stays LOADING and null is returned; the caller decides what to report.
                if(!store.isCancelled() && !store.hasFailed()) {
                    // 3) Compare the PlaylistStore's recorded time to the start time; if too
                    // old, set a STALE status, else get the Playlist and set a FRESH status.
                    long ageMillisecs = startMillisecs - store.savedTime;
                    // Zero or a negative max age disables the check. A timestamp later than the
                    // start time gives a negative age and counts as stale. Example: with the
                    // default 86,400,000 and a file stamped exactly 86,400,000 ms before the
                    // start, the file is fresh; one millisecond older and it is stale.
                    if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        // A Playlist is returned only when the age check passes; the STALE branch
                        // returns null even though the file was read.
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                // If the playlist file was NOT found, set a NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                // If an IOException occurred, set an ERROR_LOADING status.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Read this Service's status from the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN until setStatus has written the "STATUS" key at least once. The key name
        // must match the one used in setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Radio122214_PlaylistManager.PACKAGE, Context.MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Save the playlist to an internal (private) file within the device.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING
        // through an ERROR broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if(store != null) {
                try {
                    // SAVED is set only after save returns without an IOException.
                    store.save(this, filename);
                    // If we got here, we wrote the playlist to a file successfully.
                    setStatus(PlaylistStatus.SAVED);

                    // Create a new intent in which to broadcast the results.
                    Intent broadcastIntent = new Intent();
                    String action = PLAYLIST_SAVED;
                    broadcastIntent.setAction(action);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Radio122214_PlaylistManager.FILENAME, filename);
                    // PLAYLIST_SAVED carries only FILENAME; receivers that need the status call
                    // readStatus.
                    this.sendBroadcast(broadcastIntent);
                } catch(IOException e) {
                    // If an IOException occurred, set an ERROR_SAVING status.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // The Playlist was NULL or the filename was NULL or blank.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Write this Service's status.
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status; every caller sets the
        // status before broadcasting.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(Radio122214_PlaylistManager.PACKAGE, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a receiver that calls readStatus after the
                // following broadcast sees the new value.
                editor.commit();
            }
        }
    }

    // Broadcast an error.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        String action = ERROR;
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS comes from the field, so the caller must call setStatus before this method.
        // FILENAME and PLAYLIST_ID are added only when not null.
        broadcastIntent.putExtra(Radio122214_PlaylistManager.STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(Radio122214_PlaylistManager.FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(Radio122214_PlaylistManager.PLAYLIST_ID, playlistId);
        this.sendBroadcast(broadcastIntent);
    }

    // isExpanding() validation method
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, not the field, so they work from any component
        // with a ContextWrapper, even when no instance of this Service exists.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // isLoadingOrExpanding() validation method
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // isSavingOrExpanding() validation method
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel running tasks, but let a save finish.
        if(status != PlaylistStatus.SAVING) {
            // While SAVING, the store is left alone so a file write is not interrupted; a load in
            // progress is marked cancelled.
            if(store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if(LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // returns true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Get the playlist file's max age in millisecs:
                // The default is LOAD_MAX_AGE_MILLISECS_DEFAULT (24 hours = 86,400,000 millisecs).
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, LOAD_MAX_AGE_MILLISECS_DEFAULT);
                // A null or empty FILENAME ends the request with ERROR_LOADING before any file
                // access.
                if (filename != null && !"".equals(filename)) {
                    // After the load, a set cancelled flag or a cancelled store or expander wins
                    // over the result: the status becomes CANCELLED_LOADING and any loaded
                    // playlist is dropped, leaving currentPlaylist unchanged.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // See if the client cancelled this.
                    if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast PLAYLIST_LOADED.
                        if(playlist != null) {
                            // The status stays FRESH from loadPlaylist. currentPlaylist is
                            // assigned before sendBroadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            Intent broadcastIntent = new Intent();
                            action = PLAYLIST_LOADED;
                            broadcastIntent.setAction(action);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep track of what's in the currentPlaylist.
                            Radio122214_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio122214_PlaylistManager.FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast PLAYLIST_NOT_LOADED.
                        Intent broadcastIntent = new Intent();
                        action = PLAYLIST_NOT_LOADED;
                        broadcastIntent.setAction(action);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing was loaded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING from loadPlaylist.
                        broadcastIntent.putExtra(Radio122214_PlaylistManager.STATUS, status.name());
                        broadcastIntent.putExtra(Radio122214_PlaylistManager.FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // If the request did not include a valid filename, broadcast an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist is static, so it outlives this Service instance while the
                // process lives; EXPAND works on whatever the last successful LOAD or EXPAND
                // stored.
                Playlist playlist = Radio122214_PlaylistManager.currentPlaylist;
                if(playlist != null) {
                    String playlistId = playlist.getId();
                    // EXPAND uses four resource IDs, each representing a string array
                    // (files, titles, descriptions, track types). The default value is 0.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    // A missing ID stays 0, which is never a valid resource ID, so getStringArray
                    // below throws Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    // Save afterwards only if SAVE_AFTER_EXPANDING is set and FILENAME is not blank.
                    String filename = intent.getStringExtra(FILENAME);
                    // A missing FILENAME makes getStringExtra return null, which still passes this
                    // check; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // cancelled is never reset to false, so after one CANCEL every later EXPAND on
                    // this instance takes this branch.
                    if(cancelled) {
                        // The client cancelled this.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.getId());
                        return;
                    } else if(playlist != null) {
                        Resources res = this.getResources();
                        if(res != null) {
                            // A new expander is created for every EXPAND with the id and name of
                            // the current playlist; the builder chain below copies its tracks,
                            // title, created time and current track.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if(expander != null) {
                                // Expand the loaded playlist with the stream files, titles,
                                // descriptions, and track types.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // A null result from expand is reported as ERROR_EXPANDING below.
                                playlist = expander.withTracks(playlist.getTracks()).withTitle(playlist.getTitle()).setPlaylistMode(playlist.getPlaylistMode()).setRepeatMode(playlist.getRepeatMode()).withTrackArrays(files, titles, descriptions, trackTypes).expand();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if(expander != null && expander.isCancelled()) {
                        // The expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is persisted, then currentPlaylist is replaced, then the
                        // broadcast goes out, so receivers see both already updated.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast PLAYLIST_EXPANDED.
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            action = PLAYLIST_EXPANDED;
                            broadcastIntent.setAction(action);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep track of what's in the currentPlaylist.
                            Radio122214_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio122214_PlaylistManager.PLAYLIST_ID, playlist.getId());
                            // The broadcast precedes the optional save, so PLAYLIST_EXPANDED can
                            // arrive before the file is written; the status then moves on to
                            // SAVING and SAVED or ERROR_SAVING.
                            this.sendBroadcast(broadcastIntent);
                        }
                        // If requested, save the expanded playlist.
                        if(saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // If there is no loaded currentPlaylist, send an ERROR_EXPANDING message.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor a playlist ID is available here, so the ERROR
                    // broadcast carries only STATUS.
                    broadcastError((String) null, (String) null);
                }
            } else if(SAVE.equals(action)) {
                // Save the current playlist to the given file.
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes currentPlaylist; a null currentPlaylist or a missing FILENAME
                // ends in ERROR_SAVING.
                savePlaylist(Radio122214_PlaylistManager.currentPlaylist, intent.getStringExtra(Radio122214_PlaylistManager.FILENAME));
            } else if(CANCEL.equals(action)) {
                // Nothing to do here: onStartCommand() already set cancelled == TRUE.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent processes one Intent at
        // a time; queued behind a running task, it would arrive only after that task finished.
        if(intent != null && CANCEL.equals(intent.getAction())) {
            // Cancel the active LOAD or EXPAND or SAVE operation and stop.
            cancelled = true;
            // store, expander and cancelled are volatile because they are written here on the main
            // thread and read by onHandleIntent on the worker thread.
            if(store != null) {
                store.state = TaskState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL Intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
