/*
 * Loads, expands and saves a playlist in the background, one queued intent at a time on the
 * IntentService worker thread. LOAD uses PlaylistStore and rejects files older than a maximum age.
 * EXPAND builds a new playlist from four string-array resources with PlaylistExpander, replaces
 * the static current playlist and optionally saves it, and SAVE writes the current playlist to a
 * file. Progress is kept as a PlaylistStatus in private shared preferences that the static query
 * methods read, and results go out as broadcasts. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the store or expander the worker thread is using.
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

/**
 * An IntentService which loads, saves or expands playlist in the background.
 */
public class Radio122188_PlaylistManager extends IntentService {
    /**
     * Shared by all instances of the service and by outside callers through the static accessors;
     * LOAD and successful EXPAND write it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;        // This is the current playlist
    private volatile PlaylistStatus status;         // This keeps track of the current status
    private volatile PlaylistStore storage;         // This is what stores and loads the current playlist
    private volatile PlaylistExpander expander;     // This populates the playlist from the resource arrays
    /**
     * Set to true only in onStartCommand and not cleared anywhere shown, so after a CANCEL every
     * later intent this instance handles takes its cancelled path.
     */
    private volatile boolean cancelled;             // Set to true when a cancel action is received

    /**
     * Creates the service.
     */
    public Radio122188_PlaylistManager() {
        super("Radio122188_PlaylistManager");

        // This sets only the field; the stored preference keeps its previous value until setStatus
        // first runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the current playlist.
     * @return A Playlist containing the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This sets the current playlist.
     * @param p The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes the status both to the field and to preferences. Because commit is synchronous,
     * readStatus sees the change at once, and the broadcasts read the field after it has been set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.brivitro.usahits.Radio122188.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * This returns the current status of the PlaylistManager.
     * @param context The ContextWrapper used to read the shared preferences.
     * @return A PlaylistStatus representing the status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN if nothing has been stored yet under this preferences name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.brivitro.usahits.Radio122188.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf requires an exact PlaylistStatus constant name; setStatus always stores
                // name(), which meets that.
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Returns true if the PlaylistManager is busy expanding a playlist.
     * @param context The ContextWrapper used to read the shared preferences.
     * @return true if the PlaylistManager is busy expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reports the stored status, which is the last one any instance recorded, rather than
        // checking the worker thread directly.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if PlaylistManager is busy loading or expanding a playlist.
     * @param context The ContextWrapper used to read the shared preferences.
     * @return true if the PlaylistManager is busy loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the PlaylistManager is busy saving or expanding a playlist.
     * @param context The ContextWrapper used to read the shared preferences.
     * @return true if the PlaylistManager is busy saving or expanding a playlist.
     */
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
        // Cancel any running storage task unless a save is in progress

        if (status != PlaylistStatus.SAVING) {
            // Only a store that is still running or pending gets its state set to CANCELLED; a
            // completed one is left as it is.
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state = TaskState.CANCELLED;        // Cancel the current task
                }
            }
        }

        // Tell the expander to stop any running task

        if (expander != null) {
            // Cancels only an active expander; onHandleIntent reads isCancelled after expand
            // returns to decide the outcome.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The status extra comes from the field, so every caller sets a failure status before calling.
     * The file name and playlist id are included only when non-null.
     */
    private void broadcastError(String fileName, String playlistId ) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            errorBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            errorBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorBroadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The worker thread handles queued intents one by one, so loading, expanding and saving
        // never run at once; an intent without a known action is skipped.
        if (intent != null) {

            final String action = intent.getAction();
            if (action != null) {
                if ("com.brivitro.usahits.Radio122188.PlaylistManager.action.LOAD".equals(action)) {
                    setStatus(PlaylistStatus.LOADING);

                    String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                    // Falls back to 86400000 milliseconds when the extra is missing; a value of 0
                    // or below disables the staleness test.
                    long maxAgeInMs = intent.getLongExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                    Playlist newPlaylist = null;

                    // An empty or null file name is an immediate ERROR_LOADING, with no store
                    // created.
                    if (fileName != null && !"".equals(fileName)) {
                        newPlaylist = loadPlaylist(fileName, maxAgeInMs);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // Tested after loading so a cancel that came in during the read throws the
                    // result away; the expander check also catches a cancel set during an earlier
                    // expansion in this instance.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // The current playlist is replaced only here on load; receivers get just the
                    // file name and read the playlist with getCurrentPlaylist.
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent playlistLoadedBroadcast = new Intent();
                            playlistLoadedBroadcast.setAction("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            playlistLoadedBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(playlistLoadedBroadcast);
                        }
                    } else {
                        // Sent when no playlist came back. The status extra gives the reason, such
                        // as STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the store failed
                        // without an exception.
                        Intent playlistNotLoadedBroadcast = new Intent();
                        playlistNotLoadedBroadcast.setAction("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(playlistNotLoadedBroadcast);
                    }
                } else if ("com.brivitro.usahits.Radio122188.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Held locally so the expansion uses one playlist throughout, even if the
                    // static field changes meanwhile.
                    Playlist expandingPlaylist = currentPlaylist;

                    if (expandingPlaylist != null) {
                        String playlistId = expandingPlaylist.getId();
                        Playlist newPlaylist = null;

                        // Missing resource id extras default to 0; the four arrays loaded from
                        // these ids are handed to withTracks as a set.
                        int filesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descsResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int extTypesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");

                        // True only with the SAVE_AFTER_EXPANDING flag and a name other than
                        // empty; a null name passes here and is turned into ERROR_SAVING by
                        // savePlaylist.
                        boolean storeAfter = !"".equals(fileName) &&
                                intent.getBooleanExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, expandingPlaylist.getId());
                            return;
                        } else if (expandingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expanding so a cancel from
                                // onStartCommand or onDestroy can reach it during expand.
                                expander = new PlaylistExpander(expandingPlaylist.getId(), expandingPlaylist.getName());
                                if (expander != null) {
                                    String[] r_filesArr = resources.getStringArray(filesResId);
                                    String[] r_titlesArr = resources.getStringArray(titlesResId);
                                    String[] r_descsArr = resources.getStringArray(descsResId);
                                    String[] r_extTypesArr = resources.getStringArray(extTypesResId);

                                    // Only the tracks come from the resources; source, playlist
                                    // mode, repeat mode and owner class are carried over from the
                                    // old playlist.
                                    newPlaylist = expander.withSource(expandingPlaylist.getSource()).setPlaylistMode(expandingPlaylist.getPlaylistMode()).
                                            setRepeatMode(expandingPlaylist.getRepeatMode()).setOwnerClassName(expandingPlaylist.getOwnerClassName()).
                                                withTracks(r_filesArr, r_titlesArr, r_descsArr, r_extTypesArr).
                                                    expand();
                                }
                            }
                        }

                        // A cancel raised during expand overrides whatever expand returned, so no
                        // partial result is published or saved.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (newPlaylist != null) {
                            // EXPANDED is recorded before broadcasting; a following save then
                            // changes the status to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                Intent playlistExpandedBroadcast = new Intent();
                                playlistExpandedBroadcast.setAction("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                playlistExpandedBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                                sendBroadcast(playlistExpandedBroadcast);
                            }

                            if (storeAfter)
                                savePlaylist(newPlaylist, fileName);        // Save the playlist
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // No current playlist means nothing to expand, so the error carries
                        // neither file name nor playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if ("com.brivitro.usahits.Radio122188.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);

                    // Saves the current shared playlist as it stands now; a null playlist or
                    // missing name leads to ERROR_SAVING in savePlaylist.
                    Playlist saving = currentPlaylist;
                    String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");

                    savePlaylist(saving, fileName);
                } else if ("com.brivitro.usahits.Radio122188.PlaylistManager.action.CANCEL".equals(action)) {
                    // Do nothing, onStartCommand should have already been called
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Called on the main thread before queuing, so a cancel reaches a task already running
            // on the worker thread; the volatile fields make the flags visible there.
            if ("com.brivitro.usahits.Radio122188.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;        // Cancel the current task
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The intent is still queued by super below, and onHandleIntent does nothing for
                // CANCEL.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Fails the same way for a null playlist, a null or empty name, or an IOException while
     * writing: ERROR_SAVING and an error broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean failedSave = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // A new store per save replaces the field, so cancel and onDestroy act on the store
            // doing this write.
            storage = new PlaylistStore(playlist);
            if (storage != null) {
                try {
                    storage.save(this, fileName);

                    // Reached only when save completes without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedBroadcast = new Intent();
                    playlistSavedBroadcast.setAction("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(playlistSavedBroadcast);
                } catch (IOException caught) {
                    caught.printStackTrace();
                    failedSave = true;
                }
            }
        } else {
            failedSave = true;
        }

        if (failedSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeInMs) {
        Playlist newPlaylist = null;

        // Assigned before loading so a cancel or onDestroy can flag this store during the read.
        storage = new PlaylistStore();
        if (storage != null) {
            try {
                // Taken before the read so the playlist's age is counted from the start of
                // loading.
                long currentTimeMs = System.currentTimeMillis();
                storage.load(this, fileName);

                // If the store was cancelled or failed, the status stays LOADING and null is
                // returned for onHandleIntent to report.
                if (!(storage.isCancelled() || storage.isFailed())) {
                    long storAgeInMs = currentTimeMs - storage.savedTime;
                    // Example: with maxAgeInMs 1000, a playlist saved at 5000 and a load starting
                    // at 7000 is 2000 old and STALE. A saved time in the future gives a negative
                    // age, also STALE. With maxAgeInMs 0, any age is accepted.
                    if (maxAgeInMs > 0 && (storAgeInMs < 0 || storAgeInMs > maxAgeInMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException caught) {
                // Listed before IOException since it is a subclass, so a missing file gives
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException caught) {
                caught.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }
}
