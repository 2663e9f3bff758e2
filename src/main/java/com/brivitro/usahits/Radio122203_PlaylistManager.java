/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through broadcasts that carry
 * filename, playlist ID or status extras. LOAD reads a stored playlist through PlaylistStore and,
 * when it is recent enough, caches it in the static currentPlaylist. EXPAND and SAVE both start
 * from that cached playlist, so LOAD or setCurrentPlaylist has to come first. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can query progress
 * through the static helpers. CANCEL is acted on in onStartCommand on the main thread.
 */
package com.brivitro.usahits;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads, writes and expands playlists
 */
public class Radio122203_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file that holds the persisted status; readStatus and setStatus must use
     * the same file name and key, or queries fall back to UNKNOWN.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.brivitro.usahits.Radio122203.PlaylistManager";
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * Last status set on this instance; broadcastError and onDestroy read it, so a failure status
     * has to be set before either runs. It starts as UNKNOWN, which is also what readStatus
     * returns when nothing is stored.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread but cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile; each load or save replaces it with a new PlaylistStore.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not cleared afterwards, so on this instance every later LOAD
     * reports CANCELLED_LOADING, and every later EXPAND with a cached playlist stops before
     * building.
     */
    private volatile boolean cancelled;
    /**
     * Shared by every instance and by callers of getCurrentPlaylist; it is replaced after a
     * successful load or expansion.
     */
    private static Playlist currentPlaylist;

    public Radio122203_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio122203_PlaylistManager");
    }

    /*
        Return the cached playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return Radio122203_PlaylistManager.currentPlaylist;
    }

    /**
     * Loads filename through a new PlaylistStore and returns a playlist only when the stored data
     * passes the age check; otherwise it returns null and leaves the reason in status. If the
     * store reports cancelled or failed, status is left as the caller set it (LOADING from
     * onHandleIntent) and null is returned.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge)
    {
        Playlist playlist = null;
        this.store = new PlaylistStore();

        if (this.store != null)
        {
            try
            {
                // The time is taken before load, so the age is measured against the moment loading
                // began, not when it ended.
                final long now = System.currentTimeMillis();
                this.store.load(this,
                                filename);

                if (!store.isCancelled() &&
                    !store.isFailed())
                {
                    // Example: with maxAge 86400000 and savedTime 90000000 ms before now, diff is
                    // 90000000, which is over the limit, so the result is STALE and null; a diff
                    // of 1000 gives FRESH. A negative diff, meaning a saved time later than now,
                    // is also STALE.
                    final long diff = (now - this.store.savedTime);

                    // A maxAge of 0 or less skips the age check, so any successfully loaded
                    // playlist counts as FRESH.
                    if (maxAge > 0)
                    {
                        if ((diff < 0) ||
                            (diff > maxAge))
                        {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            playlist = this.store.createPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                        }
                    }
                    else
                    {
                        playlist = this.store.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (final FileNotFoundException _e)
            {
                playlist = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException _e)
            {
                _e.printStackTrace();
                playlist = null;
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
        Return the current status of this service
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // valueOf expects a PlaylistStatus constant name, which is what setStatus writes; any
        // other stored string would throw IllegalArgumentException.
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
                                                                     Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS,
                                                                status.name()));
            }
        }

        return status;
    }

    /**
     * Lets other components set the playlist that EXPAND and SAVE operate on without going through
     * LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        Radio122203_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a new PlaylistStore and then sends PLAYLIST_SAVED with
     * the filename. A null playlist, a null or empty filename, or an IOException during the write
     * all fall through to ERROR_SAVING and an error broadcast. The return after the success
     * broadcast keeps that path from running.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        if (playlist != null)
        {
            if ((filename != null) &&
                (!"".equals(filename)))
            {
                // SAVING is set before the write, so onDestroy leaves this store alone instead of
                // cancelling it.
                this.setStatus(PlaylistStatus.SAVING);
                this.store = new PlaylistStore(playlist);

                if (this.store == null)
                {
                    return;
                }

                try
                {
                    this.store.save(this,
                                    filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                                       filename);

                    this.sendBroadcast(broadcast);
                    return;
                }
                catch (final IOException _e)
                {
                    _e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename,
                            null);
    }

    /**
     * The field is updated first, so a broadcastError sent straight after reports this value.
     * commit writes synchronously, so once it returns, readStatus from another component sees the
     * new status.
     */
    @SuppressLint("CommitPrefEdits")
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
                                                                  Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS,
                                 status.name());

                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the specific failure
     * status first; filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS",
                           this.status.name());

        if (filename != null)
        {
            broadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                               filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID",
                               playlistId);
        }

        this.sendBroadcast(broadcast);
    }

    /*
        Determine if this service is in the process of expanding
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // Reads the persisted value rather than a live instance, so it reflects the last status
        // written even after the service has stopped.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /*
        Determine if this service is in the process of loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /*
        Determine if this service is in the process of saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * While a save is under way the store is left running so the write can finish; otherwise a
     * pending or running store is marked CANCELLED. A pending or running expander is cancelled
     * whatever the status.
     */
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.store != null)
            {
                if (this.store.isPending() ||
                    this.store.isRunning())
                {
                    this.store.state = TaskState.CANCELLED;
                }
            }
        }

        if (this.expander != null)
        {
            if (this.expander.isPending() ||
                this.expander.isRunning())
            {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time and dispatches on the action
     * string. CANCEL also arrives here, but it has already been acted on in onStartCommand.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.brivitro.usahits.Radio122203.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                // Age limit in milliseconds. It defaults to 86400000 when the extra is absent, and
                // a value of 0 or less turns the age check off.
                final long maxAge = intent.getLongExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        86400000L);

                if ((filename != null) &&
                    (!"".equals(filename)))
                {
                    final Playlist playlist = this.loadPlaylist(filename,
                                                                maxAge);

                    // Cancellation takes precedence over a loaded result. A CANCEL received during
                    // the load, or earlier on this instance, discards the playlist. The expander
                    // check also covers an expander left over from an earlier EXPAND on the same
                    // instance.
                    if (this.cancelled ||
                        (this.store != null) && this.store.isCancelled() ||
                        (this.expander != null) && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename,
                                            null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Cached before sending, so receivers that call getCurrentPlaylist
                                // get this playlist.
                                Radio122203_PlaylistManager.currentPlaylist = playlist;

                                broadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                                                   filename);

                                this.sendBroadcast(broadcast);

                            }
                        }
                        else
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status extra carries the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the store reported failure.
                            broadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS",
                                               this.status.name());
                            broadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                                               filename);

                            this.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    // A null or empty filename is reported as an error without creating a store.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename,
                                        null);
                }
            }
            else if ("com.brivitro.usahits.Radio122203.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expansion works from the cached playlist; when nothing is cached it ends in
                // ERROR_EXPANDING with no playlist ID.
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = Radio122203_PlaylistManager.currentPlaylist;

                if (playlist != null)
                {
                    final String playlistId = playlist.getId();

                    // Resource IDs of four string arrays; absent extras read as 0. The arrays go
                    // to addTracks in the order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
                                                              0);
                    final int titlesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
                                                               0);
                    final int descriptionsResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                     0);
                    final int trackTypesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                                   0);

                    final String filename = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");

                    // Saving after expansion needs the SAVE_AFTER_EXPANDING extra set to true and
                    // a filename that is not the empty string.
                    final boolean save = (!"".equals(filename) &&
                                          intent.getBooleanExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                 false));

                    Playlist expandedPlaylist = null;

                    // A CANCEL handled before this intent ran stops expansion before any expander
                    // is created.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,
                                            playlist.getId());
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources resources = this.getResources();

                            if (resources != null)
                            {
                                this.expander = new PlaylistExpander(playlist.getId(),
                                                                     playlist.getName());

                                if (this.expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The builder starts from the cached playlist's title, mode,
                                    // tracks and repeat mode, then receives the four resource
                                    // arrays through addTracks before build.
                                    expandedPlaylist = this.expander.withTitle(playlist.getName())
                                                                    .setPlaylistMode(playlist.getPlaylistMode())
                                                                    .setTracks(playlist.getTracks())
                                                                    .setRepeatMode(playlist.getRepeatMode())
                                                                    .addTracks(files,
                                                                               titles,
                                                                               descriptions,
                                                                               trackTypes)
                                                                    .build();
                                }
                            }
                        }
                    }

                    // Checked after build because onStartCommand can cancel the expander from the
                    // main thread while build runs; a cancel outranks a built result.
                    if ((this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,
                                            playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the cache before broadcasting means a later SAVE or EXPAND
                            // works on the expanded playlist.
                            Radio122203_PlaylistManager.currentPlaylist = expandedPlaylist;

                            broadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID",
                                               expandedPlaylist.getId());

                            this.sendBroadcast(broadcast);
                        }


                        // savePlaylist then moves status through SAVING to SAVED or ERROR_SAVING
                        // and sends its own broadcast after PLAYLIST_EXPANDED.
                        if (save)
                        {
                            this.savePlaylist(expandedPlaylist,
                                              filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null,
                                            playlistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,
                                        null);
                }
            }
            else if ("com.brivitro.usahits.Radio122203.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set before the cache is read, so onDestroy will not cancel the store
                // partway through the write.
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                final Playlist playlist = Radio122203_PlaylistManager.currentPlaylist;

                this.savePlaylist(playlist,
                                  filename);
            }
            else if ("com.brivitro.usahits.Radio122203.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so CANCEL can reach
     * a store or expander that the worker is using at that moment. stopSelf leads to onDestroy.
     * The intent is still passed to super, which queues it for onHandleIntent, where CANCEL does
     * nothing.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.brivitro.usahits.Radio122203.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;

                if (this.store != null)
                {
                    // The store is cancelled by setting its state field, as in onDestroy, while
                    // the expander is told through cancel().
                    this.store.state = TaskState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }
}
