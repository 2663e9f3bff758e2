/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread
 * and answers each request with a broadcast. Its actions and broadcasts use the Radio122204 prefix
 * and its own preferences file, while the extra keys are shared with the Radio122203 service. LOAD
 * fills the static currentPlaylist from a PlaylistStore when the data is recent enough, and EXPAND
 * and SAVE read that same static field. Each step persists a PlaylistStatus that static query
 * methods read back, and CANCEL is acted on in onStartCommand before the intent is queued.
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
 * i/o and expand playlist service
 */
public class Radio122204_PlaylistManager extends IntentService
{
    /**
     * Preferences file for the persisted status, distinct from the one used by
     * Radio122203_PlaylistManager, so the two services report status independently.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.brivitro.usahits.Radio122204.PlaylistManager";
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * Mirror of the last persisted status; broadcastError and onDestroy read it, so each failure
     * path sets it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread cancel them.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Once a CANCEL sets this it stays true for this instance, so later LOAD intents end as
     * CANCELLED_LOADING, and later EXPAND intents with a cached playlist end as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the cached playlist outlives a single service instance and is visible through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio122204_PlaylistManager()
    {
        // The name becomes the name of the IntentService worker thread.
        super("Radio122204_PlaylistManager");
    }

    /**
     * Returns whatever LOAD, EXPAND or setCurrentPlaylist stored last; it is null until one of
     * them succeeds.
     */
    static Playlist getCurrentPlaylist()
    {
        return Radio122204_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns a playlist only when the store loads without being cancelled or failing and the age
     * test passes; the outcome is recorded as FRESH, STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled or failed store leaves status untouched and yields null.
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
                // Captured before loading, so the time the read takes does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                this.store.load(this,
                                filename);

                if (!store.isCancelled() &&
                    !store.isFailed())
                {
                    // Example: savedTime 5000 ms before now with maxAge 86400000 gives diff 5000,
                    // inside the limit, so FRESH. A diff of 100000000 exceeds it, and a negative
                    // diff from a future savedTime also counts as STALE.
                    final long diff = (now - this.store.savedTime);

                    // A maxAge of zero or below disables the age limit entirely.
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

    /**
     * Reads the status that setStatus persisted, returning UNKNOWN when the key is absent. valueOf
     * throws IllegalArgumentException for a string that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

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
     * Sets the playlist that later EXPAND and SAVE intents will use.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        Radio122204_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves through a fresh PlaylistStore and announces PLAYLIST_SAVED with the filename on
     * success. Any other outcome, whether a null playlist, a null or empty filename, or an
     * IOException, reaches the ERROR_SAVING status and error broadcast at the end, which the early
     * return skips on success.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        if (playlist != null)
        {
            if ((filename != null) &&
                (!"".equals(filename)))
            {
                // Marking SAVING first keeps onDestroy from cancelling this store while it writes.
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
                    broadcast.setAction("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * Updates the field before persisting, so a broadcastError sent next reports this status.
     * commit is synchronous, so readStatus elsewhere sees the value as soon as this returns.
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
     * The status extra comes from the field, so callers set the failure status before calling;
     * filename and playlistId are included only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.ERROR");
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

    /**
     * True while the persisted status is EXPANDING; it reads preferences, so it works without a
     * running instance.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers avoid starting work while a load or expansion is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True when the persisted status is SAVING or EXPANDING; during an EXPAND that saves
     * afterwards, the status moves from EXPANDING through EXPANDED to SAVING.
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
     * A save in progress keeps its store, so the file write is not interrupted. In any other
     * status a pending or running store is cancelled, and a pending or running expander is
     * cancelled in every case.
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
     * Handles one intent at a time on the worker thread. LOAD, EXPAND and SAVE each begin by
     * persisting an in-progress status, and CANCEL needs no work here.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.brivitro.usahits.Radio122204.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                // Maximum age in milliseconds, 86400000 unless the extra is given; zero or less
                // accepts any age.
                final long maxAge = intent.getLongExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        86400000L);

                if ((filename != null) &&
                    (!"".equals(filename)))
                {
                    final Playlist playlist = this.loadPlaylist(filename,
                                                                maxAge);

                    // A cancel, whether it came during the load or at any earlier point on this
                    // instance, discards the loaded playlist. An expander from an earlier EXPAND
                    // on this instance is checked too.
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
                                broadcast.setAction("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast goes out, so a receiver calling
                                // getCurrentPlaylist finds the new playlist.
                                Radio122204_PlaylistManager.currentPlaylist = playlist;

                                broadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                                                   filename);

                                this.sendBroadcast(broadcast);

                            }
                        }
                        else
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Receivers learn the reason from this status: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the store failed.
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
                    // No load is attempted for a null or empty filename.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename,
                                        null);
                }
            }
            else if ("com.brivitro.usahits.Radio122204.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expands the cached playlist; if none is cached the result is ERROR_EXPANDING
                // with no playlist ID.
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = Radio122204_PlaylistManager.currentPlaylist;

                if (playlist != null)
                {
                    final String playlistId = playlist.getId();

                    // Each extra names a string-array resource and reads as 0 when absent; the
                    // arrays are passed to addTracks as files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
                                                              0);
                    final int titlesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
                                                               0);
                    final int descriptionsResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                     0);
                    final int trackTypesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                                   0);

                    final String filename = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");

                    // True only when the SAVE_AFTER_EXPANDING extra is true and the filename is
                    // not the empty string.
                    final boolean save = (!"".equals(filename) &&
                                          intent.getBooleanExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                 false));

                    Playlist expandedPlaylist = null;

                    // An earlier CANCEL ends the expansion here, before any expander exists.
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

                                    // Copies the cached playlist's title, playlist mode, tracks
                                    // and repeat mode into the builder, passes in the resource
                                    // arrays via addTracks, and builds the result.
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

                    // Re-checked after build because a CANCEL on the main thread may have
                    // cancelled the expander while it ran; that takes precedence over a built
                    // playlist.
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
                            broadcast.setAction("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // From here on, SAVE and EXPAND intents use the expanded playlist.
                            Radio122204_PlaylistManager.currentPlaylist = expandedPlaylist;

                            broadcast.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID",
                                               expandedPlaylist.getId());

                            this.sendBroadcast(broadcast);
                        }


                        // The follow-up save sets SAVING, then SAVED or ERROR_SAVING, and sends
                        // its own broadcast.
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
            else if ("com.brivitro.usahits.Radio122204.PlaylistManager.action.SAVE".equals(action))
            {
                // Set before the save begins so that onDestroy skips cancelling the store during
                // the write.
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
                final Playlist playlist = Radio122204_PlaylistManager.currentPlaylist;

                this.savePlaylist(playlist,
                                  filename);
            }
            else if ("com.brivitro.usahits.Radio122204.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent is delivered, ahead of the worker queue, so a CANCEL
     * can stop work that is already running. stopSelf brings on onDestroy. super still queues the
     * intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.brivitro.usahits.Radio122204.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;

                if (this.store != null)
                {
                    // The store is cancelled by writing its state field, while the expander uses
                    // its cancel() method.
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
