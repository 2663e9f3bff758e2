/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist unless it is older than a maximum age, EXPAND builds a new playlist from the
 * current one and four string-array resources, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus in a field and in private shared preferences, which the
 * static checks read, and announces its result by broadcast. The static currentPlaylist is shared
 * by every instance in the process. CANCEL is handled on the main thread in onStartCommand, which
 * flags the service and its active store or expander.
 */
package com.brivitro.usahits;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager manages the current playlist - its loading, expanding and saving.
 *
 */
public class Radio122197_PlaylistManager extends IntentService
{
    // Static members
    private static Playlist currentPlaylist = null;

    // Members
    private volatile PlaylistStore store = null;
    /**
     * Written on the worker thread by EXPAND and read on the main thread by onStartCommand and
     * onDestroy, hence volatile. It keeps the last expander after its intent finishes, so the LOAD
     * cancellation check can also see it.
     */
    private volatile PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared. Once it is true, every later LOAD
     * with a filename and every EXPAND with a current playlist handled by this instance reports a
     * cancelled status.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, and onDestroy reads it so that it leaves a save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an IntentService.
     */
    public Radio122197_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates.
        super("Radio122197_PlaylistManager");
    }

    /**
     * Returns the playlist last set by a successful LOAD or EXPAND, or by setCurrentPlaylist. It
     * is null until one of these happens in this process.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist that EXPAND starts from and SAVE writes.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Updates the in-memory status and persists its enum name under the key STATUS, so readStatus
     * in any component sees the same value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        // Store the status in shared preferences
        final SharedPreferences prefs = this.getSharedPreferences("com.brivitro.usahits.Radio122197.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() writes before returning, so the new status is stored before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written. The stored string must be a
     * PlaylistStatus constant name, because valueOf accepts no other.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.brivitro.usahits.Radio122197.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS"))
        {
            final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * Sends the current status name, so each caller sets its failure status first. The filename
     * and id extras are added only when they are non-null, which lets receivers tell a load or
     * save error (filename) from an expand error (playlist id).
     */
    private void broadcastError(final String filename, final String id)
    {
        final Intent intent = new Intent();
        intent.setAction("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", filename);
        }

        if (id != null)
        {
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status rather than the field. A status left at EXPANDING by
     * a process that died therefore stays until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs on the main thread when the service stops, either after a CANCEL or when the queue
     * empties.
     */
    @Override
    public void onDestroy()
    {
        // The SAVING test leaves a store created by savePlaylist untouched, so a write under way
        // is not marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning()))
        {
            // Mark the store's pending or running task as cancelled
            store.state = TaskState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one queued intent on the worker thread. A null intent or an unknown action does
     * nothing and sets no status.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String playlistFilename = null;
        String intentAction = null;

        if (intent != null)
        {
            intentAction = intent.getAction();

            if ("com.brivitro.usahits.Radio122197.PlaylistManager.action.LOAD".equals(intentAction))
            {
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms, or 24 hours. A value of 0 or less turns off the
                // age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING. When the filename is
                // null, the error broadcast carries no FILENAME extra.
                if ((playlistFilename == null) || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                    // This runs after loadPlaylist returns, so a CANCEL that arrives mid-load
                    // discards whatever was read.
                    if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else
                    {
                        if (playlist != null) // If this is not null, then a new, fresh playlist has been loaded
                        {
                            if (playlist != null)
                            {
                                final Intent intentPlSetup = new Intent();
                                intentPlSetup.setAction("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentPlSetup.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is assigned before sending, so a receiver that
                                // calls getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist;
                                intentPlSetup.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", playlistFilename);
                                sendBroadcast(intentPlSetup);
                            }
                        }
                        else
                        {
                            // A null result covers STALE, NOT_FOUND and ERROR_LOADING. It also
                            // covers a store that reported failure without throwing, which leaves
                            // the status at LOADING. The STATUS extra lets receivers tell these
                            // cases apart.
                            final Intent intentPlNot = new Intent();
                            intentPlNot.setAction("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentPlNot.addCategory(Intent.CATEGORY_DEFAULT);
                            intentPlNot.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
                            intentPlNot.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(intentPlNot);
                        }
                    }
                }
            }
            else if ("com.brivitro.usahits.Radio122197.PlaylistManager.action.EXPAND".equals(intentAction))
            {
                // EXPAND starts from the shared current playlist, so a LOAD or setCurrentPlaylist
                // must have supplied one first.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    final String playlistId = playlist.getId();

                    // Each id must name a string-array resource, and the 0 default names none, so
                    // callers supply all four.
                    int filesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String[] files;
                    String[] titles;
                    String[] descrs;
                    String[] types;

                    String filename = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                    // !"".equals(null) is true, so a missing filename still enables the save here;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;

                    // This is checked before any resource is read, so a CANCEL received earlier
                    // stops the expand before an expander is created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources res = getResources();

                            if (res != null)
                            {
                                // Stored in the field before expand() runs, so onStartCommand and
                                // onDestroy can cancel it from the main thread.
                                expander = new PlaylistExpander(playlist.getId(), playlist.getName());

                                if (expander != null)
                                {
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descrs = res.getStringArray(descrsResId);
                                    types = res.getStringArray(typesResId);

                                    // The expander copies mode, repeat mode, size and playlist
                                    // mode from the current playlist and takes the four arrays. A
                                    // null result from expand() is treated as an expand failure
                                    // below.
                                    expandedPlaylist = expander.
                                            setMode(playlist.getMode()).
                                            setRepeatMode(playlist.getRepeatMode()).
                                            setSize(playlist.getSize()).
                                            setPlaylistMode(playlist.getPlaylistMode()).
                                            setTracks(files, titles, descrs, types).
                                            expand();
                                }
                            }
                        }
                    }

                    // A cancel during expand() is reported as CANCELLED_EXPANDING even if a
                    // playlist came back; that playlist is then dropped.
                    if ((expander != null) && expander.isCancelled()) // cancelled
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null) // If this is not null, then the playlist has been expanded
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null)
                            {
                                final Intent intentPlSetup = new Intent();
                                intentPlSetup.setAction("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentPlSetup.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes before the broadcast, and the save
                                // runs only afterwards, so PLAYLIST_SAVED follows
                                // PLAYLIST_EXPANDED.
                                currentPlaylist = expandedPlaylist;
                                intentPlSetup.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                                sendBroadcast(intentPlSetup);
                            }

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
                }
                else
                {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.brivitro.usahits.Radio122197.PlaylistManager.action.SAVE".equals(intentAction))
            {
                setStatus(PlaylistStatus.SAVING);
                playlistFilename = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a null
                // or empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if ("com.brivitro.usahits.Radio122197.PlaylistManager.action.CANCEL".equals(intentAction))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist read from filename only when its saved time is within maxAgeMillisecs
     * of now. Otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs)
    {
        // A new store is made on each call and kept in the field, so onStartCommand can mark it
        // cancelled while it reads.
        Playlist playlist = null;
        // Obtain an instance of the store
        store = new PlaylistStore();

        if (store != null)
        {
            // FileNotFoundException is a subclass of IOException, so it is caught first to report
            // NOT_FOUND rather than ERROR_LOADING.
            try
            {
                // Try to load the playlist only if it is not stale, if it exists
                final long datetimeMillisecs = System.currentTimeMillis();
                // Read the last time the file was saved
                store.readSavedTime(this, filename);

                // A cancelled or failed store skips both branches, so the status stays LOADING and
                // null is returned.
                if (!store.isCancelled() && !store.isFailed())
                {
                    // Example: with the default limit, a file saved 25 hours ago has an age of
                    // 90,000,000 ms, which is above 86,400,000, so it is STALE. A saved time in
                    // the future gives a negative age and is also STALE.
                    final long ageMillisecs = datetimeMillisecs - store.savedTime;
                    // If the age is too great ...
                    if ((maxAgeMillisecs > 0) && ( (ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        // ... then playlist is STALE
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Actually load the playlist from the file
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new store held in the field, then sets SAVED and broadcasts PLAYLIST_SAVED.
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Try to save the playlist if it is not null and a filename has been specified
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            // SAVING is set before the store is assigned, so onDestroy will not mark this store
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);

            if (store != null)
            {
                try
                {
                    store.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist has been saved
                    final Intent intentPlSetup = new Intent();
                    intentPlSetup.setAction("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intentPlSetup.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlSetup.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intentPlSetup);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread for each start request before the superclass queues it, so a CANCEL
     * acts at once, even while onHandleIntent is busy with another intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String intentAction = intent.getAction();

            if ("com.brivitro.usahits.Radio122197.PlaylistManager.action.CANCEL".equals(intentAction))
            {
                // The flag reaches later steps on this instance, while marking the store and
                // cancelling the expander reaches work already in progress.
                cancelled = true;

                if (store != null)
                {
                    store.state = TaskState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
