/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a stored
 * playlist through PlaylistStore and keeps it only if it is not older than a maximum age. EXPAND
 * rebuilds the shared current playlist from four string-array resources through PlaylistExpander
 * and can then save it, and SAVE writes the current playlist to a named file. The current playlist
 * is a static field, and each step stores a PlaylistStatus in private shared preferences so the
 * static query methods can report progress without a service reference. Every outcome is announced
 * by a broadcast, and a CANCEL intent is handled in onStartCommand before it is queued, flagging
 * the running store or expander.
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
public class Radio122187_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance: LOAD and a successful EXPAND replace it,
     * EXPAND and SAVE read it, and outside code reaches it through the static accessors.
     */
    private static Playlist currentPlaylist;        // This is the current playlist
    private volatile PlaylistStatus status;         // This keeps track of the current status
    private volatile PlaylistStore storage;         // This is what stores and loads the current playlist
    private volatile PlaylistExpander expander;     // This populates the playlist from the resource arrays
    /**
     * Only onStartCommand sets this, to true, and nothing shown clears it, so each intent this
     * instance handles after a CANCEL takes its cancelled path.
     */
    private volatile boolean cancelled;             // Set to true when a cancel action is received

    /**
     * Creates the service.
     */
    public Radio122187_PlaylistManager() {
        super("Radio122187_PlaylistManager");

        // UNKNOWN is set only in memory here; the persisted preference keeps its old value until
        // the first setStatus call.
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
     * Keeps the in-memory status and the persisted copy in step. commit writes synchronously, so a
     * readStatus call made right after sees the new value, and broadcastError relies on the field
     * already holding the outcome.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.brivitro.usahits.Radio122187.PlaylistManager", Context.MODE_PRIVATE);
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
        // UNKNOWN is returned when no status has been stored under this preferences name yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.brivitro.usahits.Radio122187.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf needs the stored text to be the exact name of a PlaylistStatus constant,
                // which holds for values written by setStatus through name().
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
        // Reads the persisted value, so it reflects the last status any instance of this service
        // stored, not a live check of the worker thread.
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
            // Only a store still running or pending is flagged, so a finished load keeps its own
            // state; it is cancelled by writing the state field directly.
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state = TaskState.CANCELLED;        // Cancel the current task
                }
            }
        }

        // Tell the expander to stop any running task

        if (expander != null) {
            // The expander is cancelled only while running or pending; its isCancelled result is
            // what onHandleIntent checks once expand returns.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Puts the current status name in the ERROR broadcast, so callers set the failure status
     * first. File name and playlist id extras are added only when non-null, so receivers must
     * treat each as optional.
     */
    private void broadcastError(String fileName, String playlistId ) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.ERROR");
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
        // IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and
        // SAVE never overlap here; a null intent or an unknown action does nothing.
        if (intent != null) {

            final String action = intent.getAction();
            if (action != null) {
                if ("com.brivitro.usahits.Radio122187.PlaylistManager.action.LOAD".equals(action)) {
                    setStatus(PlaylistStatus.LOADING);

                    String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                    // Defaults to 86400000 milliseconds when the extra is absent; zero or less
                    // turns off the age check in loadPlaylist.
                    long maxAgeInMs = intent.getLongExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                    Playlist newPlaylist = null;

                    // A null or empty file name fails at once with ERROR_LOADING, before any store
                    // is created.
                    if (fileName != null && !"".equals(fileName)) {
                        newPlaylist = loadPlaylist(fileName, maxAgeInMs);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // Checked after the load, so a CANCEL that arrived during the read discards
                    // even a fresh playlist; the expander test catches a cancel flagged on an
                    // earlier expansion by this instance.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // Only a successful load replaces the shared current playlist; the broadcast
                    // carries just the file name, so receivers fetch the playlist through
                    // getCurrentPlaylist.
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent playlistLoadedBroadcast = new Intent();
                            playlistLoadedBroadcast.setAction("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            playlistLoadedBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(playlistLoadedBroadcast);
                        }
                    } else {
                        // Sent when loadPlaylist returned null; the status extra tells why, for
                        // example STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the store
                        // failed without throwing.
                        Intent playlistNotLoadedBroadcast = new Intent();
                        playlistNotLoadedBroadcast.setAction("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedBroadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(playlistNotLoadedBroadcast);
                    }
                } else if ("com.brivitro.usahits.Radio122187.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Copied to a local so the whole expansion works on one playlist even if the
                    // static field is replaced meanwhile.
                    Playlist expandingPlaylist = currentPlaylist;

                    if (expandingPlaylist != null) {
                        String playlistId = expandingPlaylist.getId();
                        Playlist newPlaylist = null;

                        // Each resource id defaults to 0 when its extra is missing; the four
                        // arrays read from these ids go to withTracks together.
                        int filesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descsResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int extTypesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");

                        // Needs the SAVE_AFTER_EXPANDING flag and a name other than empty; a null
                        // name still passes this test and then ends in ERROR_SAVING inside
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
                                // A new expander per EXPAND is kept in the field so onStartCommand
                                // and onDestroy can cancel it while expand runs.
                                expander = new PlaylistExpander(expandingPlaylist.getId(), expandingPlaylist.getName());
                                if (expander != null) {
                                    String[] r_filesArr = resources.getStringArray(filesResId);
                                    String[] r_titlesArr = resources.getStringArray(titlesResId);
                                    String[] r_descsArr = resources.getStringArray(descsResId);
                                    String[] r_extTypesArr = resources.getStringArray(extTypesResId);

                                    // Source, playlist mode, repeat mode and owner class are
                                    // copied from the old playlist, so only the tracks come from
                                    // the resource arrays.
                                    newPlaylist = expander.withSource(expandingPlaylist.getSource()).setPlaylistMode(expandingPlaylist.getPlaylistMode()).
                                            setRepeatMode(expandingPlaylist.getRepeatMode()).setOwnerClassName(expandingPlaylist.getOwnerClassName()).
                                                withTracks(r_filesArr, r_titlesArr, r_descsArr, r_extTypesArr).
                                                    expand();
                                }
                            }
                        }

                        // A cancel flagged during expand wins over any playlist expand returned,
                        // so that result is neither published nor saved.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (newPlaylist != null) {
                            // EXPANDED is stored before the broadcast and the optional save, which
                            // then moves the status on to SAVING and SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                Intent playlistExpandedBroadcast = new Intent();
                                playlistExpandedBroadcast.setAction("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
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
                        // With no current playlist there is nothing to expand, so the error
                        // broadcast carries neither file name nor playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if ("com.brivitro.usahits.Radio122187.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);

                    // SAVE writes whatever the shared current playlist is at this moment; a null
                    // playlist or missing file name ends in ERROR_SAVING inside savePlaylist.
                    Playlist saving = currentPlaylist;
                    String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");

                    savePlaylist(saving, fileName);
                } else if ("com.brivitro.usahits.Radio122187.PlaylistManager.action.CANCEL".equals(action)) {
                    // Do nothing, onStartCommand should have already been called
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
            // an earlier intent is still running on the worker thread; the volatile fields make
            // these writes visible there.
            if ("com.brivitro.usahits.Radio122187.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;        // Cancel the current task
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The intent is still passed to super below and queued, where onHandleIntent
                // ignores a CANCEL.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null or empty file name, and an IOException from the store all end the
     * same way: ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean failedSave = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // A fresh store per save replaces the field, so a later cancel or onDestroy acts on
            // this store, not on one left from a load.
            storage = new PlaylistStore(playlist);
            if (storage != null) {
                try {
                    storage.save(this, fileName);

                    // SAVED and the saved broadcast follow only when save returns without
                    // throwing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedBroadcast = new Intent();
                    playlistSavedBroadcast.setAction("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_SAVED");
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

        // The field is replaced before loading so CANCEL and onDestroy can flag this store while
        // load runs.
        storage = new PlaylistStore();
        if (storage != null) {
            try {
                // The clock is read before the load, so the age is measured from when loading
                // began.
                long currentTimeMs = System.currentTimeMillis();
                storage.load(this, fileName);

                // A cancelled or failed store leaves the status at LOADING and returns null;
                // onHandleIntent then reports the cancel or sends the not-loaded broadcast.
                if (!(storage.isCancelled() || storage.isFailed())) {
                    long storAgeInMs = currentTimeMs - storage.savedTime;
                    // Example: with maxAgeInMs 1000, a playlist saved at 5000 and a load starting
                    // at 7000 is 2000 old and marked STALE. A saved time later than now gives a
                    // negative age, also STALE. With maxAgeInMs 0, any age is accepted.
                    if (maxAgeInMs > 0 && (storAgeInMs < 0 || storAgeInMs > maxAgeInMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException caught) {
                // Caught before IOException because it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException caught) {
                caught.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }
}
