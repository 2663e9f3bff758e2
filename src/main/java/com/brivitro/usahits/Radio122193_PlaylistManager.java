/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Callers start it with an action intent, and onHandleIntent
 * dispatches to loadPlaylist, the resource-driven expansion, or savePlaylist, each of which
 * records progress through setStatus. The status is kept both in a field and in private
 * SharedPreferences, so static helpers such as isExpanding can query it from any ContextWrapper.
 * The static currentPlaylist links the steps: a successful load or expand replaces it, and expand
 * and save read it, so one of those (or setCurrentPlaylist) must run first. A cancel intent is
 * caught in onStartCommand, on the main thread, and flags the running store or expander.
 */
package com.brivitro.usahits;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio122193_PlaylistManager extends IntentService
{
    /**
     * Action names recognised by onStartCommand and onHandleIntent; an intent with any other
     * action is passed through without effect.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.brivitro.usahits.Radio122193.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.brivitro.usahits.Radio122193.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.brivitro.usahits.Radio122193.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_TASKS = "com.brivitro.usahits.Radio122193.PlaylistManager.action.CANCEL";

    /**
     * Preferences file and key that hold the status name written by setStatus and read back by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.brivitro.usahits.Radio122193.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILENAME = "com.brivitro.usahits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS_PARAM = "com.brivitro.usahits.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID_PARAM = "com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent to listeners; each carries CATEGORY_DEFAULT, and error and not-loaded
     * broadcasts also carry the status name under EXTRA_STATUS_PARAM.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.ERROR";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing resets it, so once set it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Most recent store and expander created by a request; onStartCommand and onDestroy reach into
     * whichever one is current to cancel it.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and can be read or set by other classes
     * through the accessors below; this class replaces it only after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Reads the persisted status rather than an instance field, so it needs no reference to a
     * running service; if no status was ever stored, readStatus yields UNKNOWN and the answer is
     * false.
     */
    static boolean isExpanding(ContextWrapper callingActivity)
    {
        return readStatus(callingActivity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper callingActivity)
    {
        PlaylistStatus status = readStatus(callingActivity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper callingActivity)
    {
        PlaylistStatus status = readStatus(callingActivity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio122193_PlaylistManager()
    {
        // The name is given to the worker thread IntentService creates for onHandleIntent.
        super("Radio122193_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Cancels work still pending or running when the service is torn down, except that the store
     * is left alone while the status is SAVING, so an in-progress save is not marked cancelled
     * here.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel request take effect
     * while an earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId)
    {
        if (i != null)
        {
            final String action = i.getAction();
            if (ACTION_CANCEL_TASKS.equals(action))
            {
                // Setting the flag and the task states together covers both cases: a task already
                // running sees its cancelled state, and later checks in onHandleIntent see the
                // flag.
                cancelled = true;

                if (playlistStore != null)
                {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then cancels anything still
                // pending or running.
                stopSelf();
            }
        }
        // Every intent, a cancel one included, is still handed to IntentService, so it also
        // reaches onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(i, flags, startId);
    }

    /**
     * @param maxAgeMillisecs The maximum age of the playlist allowed. If this value is
     *                        positive and the age of the playlist exceeds it (or the
     *                        playlist's timestamp lies in the future), the status is set
     *                        to STALE and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        // Creates a fresh store for every load and keeps it in the field so a concurrent cancel
        // can reach it. When the store reports cancelled or failed, null is returned with the
        // status untouched, so the caller's not-loaded broadcast then carries the LOADING status
        // set before the call.
        Playlist playlist = null;
        playlistStore = new PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before the load, so a slow read does not count towards the
                // playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                {
                    /* Either the task is cancelled or the load failed */
                    return null;
                }
                else
                {
                    // Example: with maxAgeMillisecs 86400000 and savedTime 90000000 ms before now,
                    // elapsed 90000000 exceeds the limit and gives STALE; with savedTime 1000 ms
                    // ahead of now, elapsed is -1000 and also gives STALE; a maxAgeMillisecs of 0
                    // or below skips the check.
                    long elapsedMillisecs = nowMillisecs - playlistStore.savedTime;
                    if (maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught ahead of the broader IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // Reached only after an IOException other than FileNotFoundException, since every
            // other path through the try block returns earlier.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new store and broadcasts PLAYLIST_SAVED with the file name, or
     * records ERROR_SAVING and sends an error broadcast when the playlist is null, the name is
     * null or empty, or the write throws an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, fileName);
                    // SAVED is recorded before the broadcast, so a listener that calls readStatus
                    // on receipt already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                    sendBroadcast(savedIntent);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
            }
            else
            {
                return;
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        broadcastError(fileName, null);
    }

    /**
     * The preferences edit is committed synchronously, so the persisted value is in place before
     * the caller's next broadcast; it outlives this service instance, so readStatus keeps
     * reporting the last status after the service stops.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise maps the stored name back to
     * its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper callingActivity)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = callingActivity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(PREFS_KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Called on the worker thread once per queued intent, in arrival order, so a load, expand and
     * save sent in that order run one after another against the same currentPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent i)
    {
        if (i != null)
        {
            final String action = i.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = i.getStringExtra(EXTRA_PARAM_FILENAME);
                // Without the extra the age limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one
                // day.
                final long maxAgeMillisecs = i.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander check uses whatever expander an earlier expand request left in
                    // the field, so a cancelled earlier expansion also makes this load report
                    // CANCELLED_LOADING.
                    if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        // The status extra carries what loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS_PARAM, status.name());
                        notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    // A null or empty file name never reaches loadPlaylist; it is reported as an
                    // error, with the filename extra omitted when null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // Expansion builds a new playlist from currentPlaylist plus four string-array
                // resources whose ids arrive as extras, each defaulting to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.getId();
                int filesResId = i.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                int titlesResId = i.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = i.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = i.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                String filename = i.getStringExtra(EXTRA_PARAM_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it, so the run ends
                // with the expanded broadcast followed by ERROR_SAVING and an error broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && i.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the expansion entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.getId());
                    return;
                }
                else if (playlistToExpand != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field before expansion starts, so a cancel from
                        // onStartCommand during expand() can reach it.
                        playlistExpander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Entries, shuffle and repeat modes and source of the current playlist
                            // are passed to the expander along with the resource arrays; a null
                            // result from expand() is reported below as ERROR_EXPANDING.
                            expandedPlaylist = playlistExpander
                                .withEntries(playlistToExpand.getEntries())
                                .withShuffleMode(playlistToExpand.getShuffleMode())
                                .withRepeatMode(playlistToExpand.getRepeatMode())
                                .setSource(playlistToExpand.getSource())
                                .withResources(files, titles, descriptions, trackTypes)
                                .expand();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as CANCELLED_EXPANDING even if expand() returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a following save or
                        // expand works on it.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID_PARAM, expandedPlaylist.getId());
                        sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // Saves whatever currentPlaylist holds; if nothing has been loaded, expanded or
                // set yet, savePlaylist records ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final String filename = i.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL_TASKS.equals(action))
            {
                /* Cancellation is handled in onStartCommand */
            }
        }
    }

    /**
     * Sends the error broadcast with the current status name; the filename and playlist id extras
     * are added only when non-null, so expand errors carry an id and load or save errors carry a
     * file name.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS_PARAM, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID_PARAM, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
