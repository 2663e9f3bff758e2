/*
 * Serves this station's playlist requests on an IntentService worker thread, one queued intent at
 * a time. LOAD reads a stored file with PlaylistStore and, when it is young enough, makes it the
 * static current playlist. EXPAND takes that playlist, merges four string-array resources into its
 * tracks through PlaylistExpander, and replaces it. SAVE writes the current playlist out through
 * PlaylistStore. Each stage records a PlaylistStatus in a field and in private SharedPreferences
 * for the static is* helpers, and announces its result with a default-category broadcast; CANCEL
 * is handled in onStartCommand so it can reach work already in progress.
 */
package com.brivitro.usahits;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio122192_PlaylistManager extends IntentService {
    /**
     * Because APPNAME is specific to this station class, PREFERENCES and every action and
     * broadcast string built from it are too, while the extras below use the shared prefix.
     */
    public static final String APPNAME = "com.brivitro.usahits.Radio122192";
    public static final String PACKAGENAME = APPNAME + ".PlaylistManager";
    public static final String PREFERENCES = PACKAGENAME;

    public static final String ACTION_LOAD = PACKAGENAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGENAME + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGENAME + ".action.SAVE";
    public static final String ACTION_CANCEL = PACKAGENAME + ".action.CANCEL";

    // extras share one prefix across all stations
    private static final String EXTRA_PACKAGENAME = "com.brivitro.usahits.PlaylistManager";

    public static final String EXTRA_FILENAME = EXTRA_PACKAGENAME + ".extra.FILENAME";
    /**
     * Fetched with getLongExtra; when missing, onHandleIntent uses one day, and zero or a negative
     * value skips the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGENAME + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGENAME + ".extra.PLAYLIST_ID";
    /**
     * These four ids are each passed to Resources.getStringArray during EXPAND, so each must name
     * a string-array resource.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGENAME + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGENAME + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGENAME + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGENAME + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Has effect only when the FILENAME extra is not the empty string; savePlaylist additionally
     * refuses a null name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGENAME + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PACKAGENAME + ".extra.STATUS";
    // preference keys
    public static final String STATUS = "STATUS";

    public static final String BROADCAST = PACKAGENAME + ".broadcast";
    public static final String CATEGORY = "android.intent.category.DEFAULT"; // Intent.CATEGORY_DEFAULT

    /**
     * Extras by broadcast: LOADED has FILENAME, NOT_LOADED has STATUS and FILENAME, ERROR has
     * STATUS and whichever of FILENAME or PLAYLIST_ID is known, EXPANDED has PLAYLIST_ID, and
     * SAVED has FILENAME.
     */
    public static final String PLAYLIST_BROADCAST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
    public static final String PLAYLIST_BROADCAST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
    public static final String ERROR_BROADCAST = BROADCAST + ".ERROR";
    public static final String PLAYLIST_BROADCAST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
    public static final String PLAYLIST_BROADCAST_SAVED = BROADCAST + ".PLAYLIST_SAVED";

    /**
     * Static, so it survives individual service instances for the life of the process. LOAD and
     * EXPAND assign it and EXPAND and SAVE read it, so an EXPAND needs a prior successful LOAD or
     * a call to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Reference to file containing the playlist information
     */
    private volatile PlaylistStore playlistFile;

    /**
     * Volatile, as is playlistFile above, since onStartCommand and onDestroy touch these on the
     * main thread while the worker assigns them. Each EXPAND with a source playlist creates a new
     * expander and keeps it afterwards, so a later LOAD also checks whether it was cancelled.
     */
    private volatile PlaylistExpander expander;

    /**
     * Tracks the last value passed to setStatus; its name is what broadcasts put in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Raised by a CANCEL intent in onStartCommand and read by the worker around its main steps.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio122192_PlaylistManager() {
        super("Radio122192_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is still pending or running is cancelled unless the status is SAVING, so a
        // write in progress is left to finish; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING
                && (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())))
            playlistFile.state = TaskState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so the status is stored before any following broadcast,
        // and a receiver calling readStatus gets the new value.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN until a status has been stored; after that it maps the stored name back to the
     * enum, and setStatus only stores name() of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Allows other code to set or replace the playlist that EXPAND and SAVE work from.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Given an Intent, check its action and handle it by loading the playlist from a file,
     * by expanding it from resources, or by saving it to a file
     *
     * @param intent the request to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback 1000*60*60*24 equals 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty name fails straight away with ERROR_LOADING and an error
                // broadcast, and storage is not read.
                if (fileName != null && !"".equals(fileName)) {
                    // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, or
                    // keeps LOADING when the store reports cancellation or failure; the branches
                    // below turn that into a broadcast.
                    playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Any sign of cancellation overrides the result: the flag, a cancelled store,
                    // or a cancelled expander from an earlier EXPAND all give CANCELLED_LOADING,
                    // and a loaded playlist is discarded.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // send notifications of loading
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_BROADCAST_LOADED);
                            broadcast.addCategory(CATEGORY);
                            // The static playlist is set before sendBroadcast, so receivers
                            // calling getCurrentPlaylist already see it.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when the result is null without cancellation, such as a missing
                        // or too-old file; receivers tell the cases apart by EXTRA_STATUS, for
                        // example NOT_FOUND or STALE.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
                        broadcast.addCategory(CATEGORY);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copying the static into a local keeps the expansion on one playlist even if
                // setCurrentPlaylist runs concurrently.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    String playlistID = sourcePlaylist.getId();

                final String fileName;
                final boolean saveAfterExpanding;

                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no FILENAME extra, fileName is null and "".equals(null) is false, so the
                // flag alone decides; only an explicit empty string forces no save, and
                // savePlaylist then reports ERROR_SAVING for a null name.
                saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that arrived before expansion starts stops the request here, reporting
                // the source id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.getId());
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res;

                    // Populate the playlist entries with data from resources
                    res = getResources();
                    if (res != null) {
                        // Built from the source's id and name. The chain carries over tracks,
                        // playlist mode, repeat mode and source, then supplies the four resource
                        // arrays before build().
                        expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getName());
                        if (expander != null) {
                            // An absent id extra leaves 0, and getStringArray throws
                            // Resources.NotFoundException for an unresolvable id, so callers pass
                            // all four.
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);

                            // Process resources and build the playlist
                            playlist = expander.withTracks(sourcePlaylist.getTracks())
                                    .setPlaylistMode(sourcePlaylist.getPlaylistMode())
                                    .setRepeatMode(sourcePlaylist.getRepeatMode())
                                    .setSource(sourcePlaylist.getSource())
                                    .setResources(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // if expansion was cancelled or an error occurred
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    // After success the expanded playlist becomes the static current playlist and
                    // EXPANDED is broadcast first. The optional save runs afterwards, so its
                    // SAVING and SAVED or ERROR_SAVING statuses follow EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // send notifications of expanding
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_BROADCAST_EXPANDED);
                        broadcast.addCategory(CATEGORY);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(playlist, fileName);
                } else {
                    // build() gave null or resources were unavailable, so the result is
                    // ERROR_EXPANDING with the source id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
                } else {
                    // With no current playlist there is no id to report in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING, and with a null
                // current playlist goes directly to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // immediately cancel a request and stop the worker thread
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent enters the queue, so it reaches
                // the task the worker is running now. Marking the store cancelled and calling
                // cancel() lets that task notice at its next check.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                // stop the service
                stopSelf();
            }
        }

        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current status name is always included. File name and playlist id are added only when
     * non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String fileName, String playlistID) {
        // send notification of an error
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(CATEGORY);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(broadcast);
    }

    /**
     * These helpers go through the stored status instead of the field, so any context can ask
     * without the service. They return whatever setStatus last wrote, which persists across
     * processes.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Yields a playlist only for a file that loads and is young enough; otherwise it returns null
     * and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;

        // Load playlist from a file
        playlistFile = new PlaylistStore();
        if (playlistFile != null) {
            try {
                // Taking the time before the read keeps loading time out of the computed age.
                long currentTime = System.currentTimeMillis();

                playlistFile.load(this, fileName);

                // A cancelled or failed store yields null and leaves the status unchanged.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // nothing to do when cancelled or failed
                } else {
                    // For the default limit, a file saved 30 hours earlier is 108,000,000 ms old,
                    // above 86,400,000, so it becomes STALE and null is returned. A savedTime
                    // later than now gives a negative age and is also stale, while a maxAgeMillis
                    // of zero or less accepts any age.
                    long ageMillis = currentTime - playlistFile.savedTime;
                    // Mark the playlist stale if it is too old
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A valid playlist is produced from the file
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // The FileNotFoundException clause precedes its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes only a non-null playlist to a non-empty name. Anything else, and any IOException from
     * save, ends in ERROR_SAVING with an error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Create a PlaylistStore for the playlist
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Assigning playlistFile here means onDestroy finds this store with status SAVING and
            // lets it run.
            playlistFile = new PlaylistStore(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // Write the playlist to the file
                playlistFile.save(this, fileName);
                // SAVED is recorded before broadcasting, and the return bypasses the error path
                // below.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_BROADCAST_SAVED);
                broadcast.addCategory(CATEGORY);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

}
