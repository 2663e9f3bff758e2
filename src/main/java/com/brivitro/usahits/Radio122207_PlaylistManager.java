/*
 * Runs playlist work off the main thread as an IntentService. LOAD, EXPAND and SAVE intents are
 * queued and handled one at a time in onHandleIntent, while CANCEL is caught earlier in
 * onStartCommand so it can flag work that is already running. Results reach callers as broadcasts,
 * and each step's PlaylistStatus is committed to a private SharedPreferences file so the static
 * readStatus helpers can answer from any component. A loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so they only have data once a LOAD, an EXPAND or
 * setCurrentPlaylist has filled it.
 */
package com.brivitro.usahits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio122207_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of this class in the process and kept after the service stops; a
     * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; store holds the latest load or save task so that CANCEL can reach
     * it.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD checks it after its work and EXPAND checks it
     * before starting.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast put its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio122207_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio122207_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a Playlist only when the read completes without being cancelled or failing, and the
     * file is young enough. Otherwise it returns null, and the status says why. The exception is a
     * cancelled or failed read that throws nothing, which leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // Assigned to the field before reading starts, so a CANCEL that arrives during the read
        // can mark this store.
        store = new PlaylistStore();

        if (store != null) {
            try {
                // Age is measured from this moment, taken before the read, so the time spent
                // loading is not counted.
                long startTime = System.currentTimeMillis();
                store.load(Radio122207_PlaylistManager.this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    // With the default one-day limit of 86,400,000 ms, a file saved 25 hours
                    // earlier gives an age of 90,000,000 and is STALE. A file saved a minute
                    // earlier gives 60,000 and is FRESH.
                    long savedTime = startTime - store.savedTime;
                    // A maxAgeMillis of zero or less turns the check off; otherwise a negative
                    // age, meaning a saved time later than startTime, also counts as STALE.
                    if ((maxAgeMillis > 0) && ((savedTime < 0) || (savedTime > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = store.toPlaylist(Radio122207_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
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
     * Returns UNKNOWN when the key was never written; otherwise valueOf turns the stored name back
     * into the enum, and it throws IllegalArgumentException for a name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Uses the same file and key as setStatus, so this sees the value the service last
        // committed, from any component.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.brivitro.usahits.Radio122207.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                result = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports by status and broadcast: SAVED with PLAYLIST_SAVED, or ERROR_SAVING with an ERROR
     * broadcast when the playlist or filename is null or empty, or when the write throws
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the store's state untouched.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field so that a later CANCEL or onDestroy acts on the save task rather than
        // the earlier load task.
        store = new PlaylistStore(playlist);
        if (store != null) {
            try {
                store.save(Radio122207_PlaylistManager.this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes synchronously with commit, so readStatus sees the new value as soon as this returns.
     * Callers set the status before calling broadcastError, because broadcastError reads it.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.Radio122207.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included; filename and playlist id are added only when non-null,
     * so receivers have to treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These read only the persisted status, so they answer whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brivitro.usahits.Radio122207.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true until an outcome status replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                // Without this extra the age limit is one day.
                final long maxMillisecs =
                        intent.getLongExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxMillisecs);
                // Cancellation wins over any result: if CANCEL set the flag or marked a task, a
                // loaded playlist is dropped and CANCELLED_LOADING is reported.
                if (cancelled || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current only on success; the status stays FRESH, as
                        // loadPlaylist set it.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(localIntent);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a read the store
                    // reports as failed, in which case the status is still LOADING; the status
                    // extra lets receivers tell these cases apart.
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS",
                            status.name());
                    localIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(localIntent);
                }
            } else if ("com.brivitro.usahits.Radio122207.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; with none, it ends with
                // ERROR_EXPANDING and an error broadcast that carries no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String basePlaylistId = playlist.getId();
                    // Each of the four resource ids becomes 0 when its extra is missing.
                    final int
                            fileNamesArrayResId =
                            intent
                                    .getIntExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int
                            titlesArrayResId =
                            intent
                                    .getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int
                            descriptionsArrayResId =
                            intent
                                    .getIntExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int
                            trackTypesArrayResId =
                            intent
                                    .getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String
                            filename =
                            intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                    // Needs the flag and a filename that is not empty. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean
                            saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL received before expansion began ends the request here, and the
                    // error broadcast carries the base playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the base id and name, copies the title, playlist
                            // mode, repeat mode and existing tracks, then appends tracks built
                            // from the four string arrays, passed in this order.
                            expander =
                                    new PlaylistExpander(playlist.getId(),
                                            playlist.getName());
                            if (expander != null) {
                                String[]
                                        fileNames =
                                        resources.getStringArray(fileNamesArrayResId);
                                String[]
                                        trackTitles =
                                        resources.getStringArray(titlesArrayResId);
                                String[]
                                        trackDescriptions =
                                        resources.getStringArray(descriptionsArrayResId);
                                String[]
                                        trackTypes =
                                        resources.getStringArray(trackTypesArrayResId);
                                expandedPlaylist =
                                        expander.withTitle(playlist.getName())
                                                .setPlaylistMode(playlist.getPlaylistMode())
                                                .setRepeatMode(playlist.getRepeatMode())
                                                .setTracks(playlist.getTracks())
                                                .addTracks(fileNames, trackTitles, trackDescriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // Checked before the result, because onStartCommand can cancel the expander
                    // while build runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes current before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(localIntent);
                        }
                        // When a save follows, the final status is SAVED or ERROR_SAVING rather
                        // than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brivitro.usahits.Radio122207.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.brivitro.usahits.Radio122207.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brivitro.usahits.Radio122207.PlaylistManager.action.CANCEL".equals(action)) {
                // Set before the tasks are marked, so the LOAD check after loadPlaylist sees the
                // cancel even when no task is current yet.
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy with its own cancel
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
