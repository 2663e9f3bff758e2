/*
 * Processes playlist load, expand and save intents sequentially on an IntentService worker thread,
 * holding the active playlist in a static field that other classes in the package read and set
 * through getCurrentPlaylist and setCurrentPlaylist. Loading goes through PlaylistStore and keeps
 * the file only if its saved time falls within a maximum age. Expanding rebuilds the current
 * playlist from four string-array resources with PlaylistExpander and may save the result, and
 * saving writes the current playlist to a file. Each step writes a PlaylistStatus to a field and
 * to private shared preferences so the static helpers can report progress, and each outcome is
 * broadcast. A cancel action is intercepted in onStartCommand on the main thread, which flags the
 * worker and the active store or expander.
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

public class Radio122206_PlaylistManager extends IntentService
{

	/*
	 * Actions, extras and broadcasts
	 */
	private static final String actionCLEAR = "com.brivitro.usahits.Radio122206.PlaylistManager.action.CANCEL";
	private static final String actionLOAD = "com.brivitro.usahits.Radio122206.PlaylistManager.action.LOAD";
	private static final String actionSAVE = "com.brivitro.usahits.Radio122206.PlaylistManager.action.SAVE";
	private static final String actionEXPAND = "com.brivitro.usahits.Radio122206.PlaylistManager.action.EXPAND";

	private static final String extraFILENAME = "com.brivitro.usahits.PlaylistManager.extra.FILENAME";
	private static final String extraFILES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTITLES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDESCRIPTIONS_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTRACK_TYPES_RES_ID = "com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraPLAYLIST_ID = "com.brivitro.usahits.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraSTATUS = "com.brivitro.usahits.PlaylistManager.extra.STATUS";
	/**
	 * Read as a long, this extra defaults to the 24-hour freshPlaylistAge, and any value of zero
	 * or less disables the age check in loadPlaylist.
	 */
	private static final String extraMAX_AGE_MILLISECS = "com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraSAVE_AFTER_EXPANDING = "com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String broadcastPLAYLIST_LOADED = "com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String broadcastPLAYLIST_NOT_LOADED = "com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastPLAYLIST_SAVED = "com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String broadcastPLAYLIST_EXPANDED = "com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String broadcastERROR = "com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.ERROR";

	/*
	 * Private Constants
	 */
	private static final int freshPlaylistAge = 86400000;	//	24 hours

	/**
	 * Private preferences file for the single "STATUS" entry that setStatus writes and readStatus
	 * reads.
	 */
	private static final String playlistManagerPreferences = "com.brivitro.usahits.Radio122206.PlaylistManager";

	/*
	 * Private class variables
	 * 	the playlist currently stored by this service
	 */
	private static Playlist currentPlaylist;

	/*
	 * Private variables
	 */
	private volatile PlaylistStore playlistStore;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel intent sets this, it stays set for the life of the instance, so every later
	 * load or expand it handles reports cancellation.
	 */
	private volatile boolean cancelled;

	public Radio122206_PlaylistManager()
	{
		super("Radio122206_PlaylistManager");
	}

	/**
	 * The static playlist is shared across instances and package callers, and it stays null until
	 * a load, an expand or setCurrentPlaylist stores one.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when it is fresh. Otherwise it returns null with the status set to
	 * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the store reports that it was
	 * cancelled or failed. The store is kept in the field so a cancel can mark it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null)
		{
			try
			{
				// The clock is read before loading, so the age counts from the time of the
				// request.
				long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if ( !(playlistStore.isCancelled() || playlistStore.isFailed()) )
				{
					// Example: a save 10 hours old gives an age of 36,000,000 ms, which is within
					// the default 86,400,000, so it is FRESH. A save 30 hours old gives
					// 108,000,000, so it is STALE and null is returned. A negative age, where the
					// saved time is later than now, is also stale.
					long age = timeNow - playlistStore.savedTime;
					if ( (maxAge <= 0) || ( (age >= 0) && (age <= maxAge) ) )
					{
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
			setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored value that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Radio122206_PlaylistManager.playlistManagerPreferences, Context.MODE_PRIVATE);
		if ( (preferences != null) && (preferences.contains("STATUS")))
		{
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name() ));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist value)
	{
		Radio122206_PlaylistManager.currentPlaylist = value;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException reaches ERROR_SAVING and an
	 * error broadcast. On success, PLAYLIST_SAVED is sent with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( (playlist != null) && (filename != null) && ( !"".equals(filename) ) )
		{
			// SAVING is recorded before the write so that onDestroy skips marking this store and
			// isSavingOrExpanding reports true meanwhile.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Radio122206_PlaylistManager.broadcastPLAYLIST_SAVED);
					intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					intent.putExtra(Radio122206_PlaylistManager.extraFILENAME, filename);
					sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Because commit is synchronous, a readStatus call made after this returns sees the value just
	 * written.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences preferences = getSharedPreferences(Radio122206_PlaylistManager.playlistManagerPreferences, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it stands, so the status must be set before this call. Filename
	 * and playlist id are included only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Radio122206_PlaylistManager.broadcastERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio122206_PlaylistManager.extraSTATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(Radio122206_PlaylistManager.extraFILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(Radio122206_PlaylistManager.extraPLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return Radio122206_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks use only the persisted status, so a run left at LOADING or EXPANDING keeps
	 * reporting as busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio122206_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio122206_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// No cancel mark is put on the store during a save. Pending or running load and expand
		// work is flagged so it can stop as the service is torn down.
		if ( (status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning() ) )
		{
			playlistStore.state = TaskState.CANCELLED;
		}
		if ( (playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning() ) )
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Handles the commands:
	 * 		load filename
	 * 		expand current playlist (and broadcast it)
	 * 		save current playlist to filename
	 */
	@Override
	protected void onHandleIntent(android.content.Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (actionLOAD.equals(action)) // handleActionLoad
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extraFILENAME);
				long maxAgeOfStalePlaylist = intent.getLongExtra(extraMAX_AGE_MILLISECS, freshPlaylistAge);
				if ( (filename == null) || ("".equals(filename)) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist result = loadPlaylist(filename, maxAgeOfStalePlaylist);
					// A load result is thrown away if a cancel came in, whether through the flag,
					// the store, or an expander remaining from an earlier expand in this instance.
					if ( !cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()) )
					{
						if (result != null)
						{
							if (result != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction(Radio122206_PlaylistManager.broadcastPLAYLIST_LOADED);
								intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(result);
								intent2.putExtra(Radio122206_PlaylistManager.extraFILENAME, filename);
								sendBroadcast(intent2);
							}
						}
						else
						{
							// NOT_LOADED reports the status that loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING if the store failed.
							Intent intent2 = new Intent();
							intent2.setAction(Radio122206_PlaylistManager.broadcastPLAYLIST_NOT_LOADED);
							intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							intent2.putExtra(Radio122206_PlaylistManager.extraSTATUS, status.name());
							intent2.putExtra(Radio122206_PlaylistManager.extraFILENAME, filename);
							sendBroadcast(intent2);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (actionEXPAND.equals(action)) // handleActionExpand
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					String playlistId = playlist.getId();
					// Each ID defaults to 0, and Resources.getStringArray throws
					// Resources.NotFoundException when it cannot resolve an ID, so all four array
					// IDs must be supplied.
					int filesArrayResourceId = intent.getIntExtra(extraFILES_RES_ID, 0);
					int titlesArrayResourceId = intent.getIntExtra(extraTITLES_RES_ID, 0);
					int descriptionsArrayResourceId = intent.getIntExtra(extraDESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResourceId = intent.getIntExtra(extraTRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(extraFILENAME);
					// A save happens only when the flag is true and the filename is non-empty. A
					// null filename passes this check and then fails in savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = ( ("".equals(saveFilename)) || (!intent.getBooleanExtra(extraSAVE_AFTER_EXPANDING, false)) ) ? false : true;
					Playlist expanded = null;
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
							Resources resources = getResources();
							if (resources != null)
							{
								// Kept in the field before build so that a cancel from the main
								// thread can reach the expander while it works.
								playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
								if (playlistExpander != null)
								{
									String[] filesArrayResource = resources.getStringArray(filesArrayResourceId);
									String[] titlesArrayResource = resources.getStringArray(titlesArrayResourceId);
									String[] descriptionsArrayResource = resources.getStringArray(descriptionsArrayResourceId);
									String[] trackTypesArrayResource = resources.getStringArray(trackTypesArrayResourceId);
									expanded = playlistExpander
										.setTracks(playlist.getTracks())
										.setRepeatMode(playlist.getRepeatMode())
										.setPlaylistMode(playlist.getPlaylistMode())
										.setPlaylistMode(playlist.getPlaylistMode())
										.setResourceArrays(filesArrayResource, titlesArrayResource, descriptionsArrayResource, trackTypesArrayResource)
										.build();
								}
							}
						}
					}
					if ( (playlistExpander != null) && (playlistExpander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction(Radio122206_PlaylistManager.broadcastPLAYLIST_EXPANDED);
								intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast goes out, and
								// the optional save runs afterward, moving the status to SAVED or
								// ERROR_SAVING.
								setCurrentPlaylist(expanded);
								intent2.putExtra(Radio122206_PlaylistManager.extraPLAYLIST_ID, expanded.getId());
								sendBroadcast(intent2);
							}
							if (saveAfterExpanding)
							{
								savePlaylist(expanded, saveFilename);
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
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (actionSAVE.equals(action)) // handleActionSave
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(extraFILENAME));
			}
			else if (actionCLEAR.equals(action)) // handleActionCancel
			{
				//	cancelling is handled in onStartCommand()
			}
		}
	}
	/**
	 * Runs on the main thread ahead of the queue, so a cancel reaches an in-progress job before
	 * that job completes. The intent is still handed to super, and the CLEAR branch of
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId)
	{
		//	set flag if "cancel" intent comes in so that operations will not continue, and cancel any active task
		if ( (intent != null) && actionCLEAR.equals(intent.getAction()) )
		{
			cancelled = true;
			if (playlistStore != null)
			{
				playlistStore.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// Stopping the service also brings on onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
