/*
 * Runs as a background Android service that loads, expands and saves playlists in response to
 * LOAD, EXPAND, SAVE and CANCEL intents. Results reach the rest of the app through broadcasts and
 * through a static current playlist. onHandleIntent handles one intent at a time on a worker
 * thread, while onStartCommand runs first on the main thread so that a CANCEL can set the
 * cancelled flag and stop the store or expander mid-task. Every status change goes through
 * setStatus, which keeps it in a field and in private shared preferences, so the static helpers
 * can read progress from any Context. EXPAND works on whatever playlist a prior LOAD or
 * setCurrentPlaylist made current, and SAVE writes that current playlist to a file.
 */
package com.brivitro.usahits;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio122209_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance and readable through getCurrentPlaylist; a
	 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the last value passed to setStatus; broadcasts copy its name into the STATUS extra,
	 * and onDestroy checks it so that a save in progress is not interrupted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand on the main thread may mark it cancelled while the worker
	 * thread is loading or saving with it; each load and each save creates a new store.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander expander;
	/**
	 * Once a CANCEL sets this, it stays true for the life of this service instance, so any LOAD or
	 * EXPAND still queued reports a cancelled status.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the saved playlist only when the store read it without being cancelled or failing
	 * and it is fresh enough. Every other path returns null after setting NOT_FOUND, STALE or
	 * ERROR_LOADING, or leaves the status as LOADING when the store reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		playlistStore = new PlaylistStore();
		if (playlistStore == null)
			return null;
		try
		{
			// The clock is read before loading, so the time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();

			playlistStore.load(Radio122209_PlaylistManager.this, fileName);
			if (playlistStore.isCancelled() || playlistStore.isFailed())
				return null;

			// Example: saved at 1,000,000 and now 91,000,000 gives an age of 90,000,000 ms (25
			// hours), which exceeds the 86,400,000 ms default and yields STALE. A negative age,
			// from a save time ahead of the clock, is also stale, and a maximum of zero or less
			// turns the check off.
			long age = now - playlistStore.savedTime;
			if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs))
			{
				// Too old - ignore it
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistStore.getPlaylist(Radio122209_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException e)
		{
			// A missing file is an expected case, reported as NOT_FOUND without a stack trace;
			// this catch must stay ahead of the IOException one because FileNotFoundException is
			// its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so callers outside the service can query
	 * progress; it returns UNKNOWN when nothing is stored, and valueOf throws if the stored text
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sP = wrapper.getSharedPreferences("com.brivitro.usahits.Radio122209.PlaylistManager", MODE_PRIVATE);
		if (sP != null && sP.contains("STATUS"))
			status = PlaylistStatus.valueOf(sP.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * Writes the playlist to fileName through a new store and sends PLAYLIST_SAVED on success. A
	 * null playlist, a null or empty name, or an IOException sets ERROR_SAVING and sends the ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// SAVING is set before writing so that isSavingOrExpanding reports true and onDestroy
		// leaves this store running while the write is underway.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistStore(playlist);
		if (playlistStore == null)
			return;
		try
		{
			playlistStore.save(Radio122209_PlaylistManager.this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the field, then persists the name under STATUS; commit writes synchronously, so a
	 * readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sP = getSharedPreferences("com.brivitro.usahits.Radio122209.PlaylistManager", MODE_PRIVATE);
		if (sP != null)
		{
			SharedPreferences.Editor editor = sP.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra takes the current field, so callers set the error status before calling
	 * this; the file name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	// Determine from the persisted status whether the PlaylistManager is in the process of expanding a playlist
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Radio122209_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Radio122209_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Shutdown the tasks we started
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = TaskState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	// Called on a separate thread so extensive processing is OK
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String action = intent.getAction();
		if ("com.brivitro.usahits.Radio122209.PlaylistManager.action.LOAD".equals(action))
		{
			// See if we can load a previously saved expanded Playlist
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
			// A caller may pass 0 or a negative value to accept a saved file of any age.
			long maxAgeMilliSecs = intent.getLongExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);	// 24 hours
			// Rejecting a missing name here means loadPlaylist never receives a null or empty file
			// name.
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs); // Sets the status

			// Start the next step only if we were not cancelled 
			if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled()))
			{
				// The STATUS extra carries whatever loadPlaylist left: NOT_FOUND, STALE or
				// ERROR_LOADING, or LOADING when the store itself reported failure.
				if (playlist == null)
				{
					// File was not loaded - broadcast the status explaining why
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				}
				else
				{
					// Make the newly loaded Playlist current and announce it
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
		}
		else if ("com.brivitro.usahits.Radio122209.PlaylistManager.action.EXPAND".equals(action))
		{
			// Expand the already loaded Playlist
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			// Expand this playlist, using the strings from these resources
			int strFilesResId = 0;
			int strTitlesResId = 0;
			int strDescriptionsResId = 0;
			int strTrackTypesResId = 0;
			String fileName = null;
			boolean saveExpandedPlaylist = false;
			// Expansion needs a current playlist; without one the ERROR broadcast carries neither
			// a file name nor an id.
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(fileName, playlistId);
				return;
			}

			playlistId = playlist.getId();

			// A missing resource id extra defaults to 0, and each id is passed to getStringArray
			// below.
			strFilesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", 0);
			strTitlesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", 0);
			strDescriptionsResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			strTrackTypesResId = intent.getIntExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			fileName = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME");
			// A save after expanding happens only when the intent asks for it and the name is not
			// empty; a null name passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			saveExpandedPlaylist = ("".equals(fileName) ? false : intent.getBooleanExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.getId());
				return;
			}
			else if (playlist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// Each request gets its own expander, kept in the field so that a CANCEL
					// arriving on the main thread can reach it during build.
					expander = new PlaylistExpander(playlist.getId(), playlist.getName());
					if (expander != null)
					{
						String[] files = res.getStringArray(strFilesResId);
						String[] titles = res.getStringArray(strTitlesResId);
						String[] descriptions = res.getStringArray(strDescriptionsResId);
						String[] trackTypes = res.getStringArray(strTrackTypesResId);
						// The expander receives the current playlist's tracks, modes and source
						// plus the four resource arrays, and the result of build is checked for
						// null below.
						expandedPlaylist = expander.setTracks(playlist.getTracks()).with(playlist.getPlaylistMode()).with(playlist.getRepeatMode()).with(playlist.getSource()).withResources(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Report cancellation, failure or the expanded Playlist
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else
			{
				if (expandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Make the expanded Playlist current and announce it
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the broadcast, so receivers
						// can fetch it by the id they are sent.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}

					// Save this expanded playlist to disk if requested
					if (saveExpandedPlaylist)
						savePlaylist(expandedPlaylist, fileName);
				}
			}
		}
		else if ("com.brivitro.usahits.Radio122209.PlaylistManager.action.SAVE".equals(action))
		{
			// savePlaylist replaces this SAVING status with ERROR_SAVING when there is no current
			// playlist or no file name.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.brivitro.usahits.Radio122209.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancellation is handled in onStartCommand()
		}
	}

	// This runs on the main UI thread when an Intent is sent to this Service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is acted on here, before super queues the intent, because the worker thread may
		// still be busy with an earlier request. The flag and the direct cancellation of the store
		// and expander let that request stop, and stopSelf asks the service to end, after which
		// onDestroy cancels whatever is still pending or running.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.brivitro.usahits.Radio122209.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
