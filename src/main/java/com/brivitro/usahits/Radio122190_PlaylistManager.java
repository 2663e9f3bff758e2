package com.brivitro.usahits;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads a local playlist, saves a local playlist or expands a playlist.
 *
 * Responds to the following intents:
 *   - LOAD intent -- loads a playlist from disk.  Requires FILENAME extra to be set.
 *   - EXPAND intent -- expands the current playlist. Sends an error if there is no current playlist.
 *                      If the SAVE_AFTER_EXPANDING extra is True, saves the expanded playlist to disk.
 *                      FILENAME extra required if SAVE_AFTER_EXPANDING is True.
 *   - SAVE intent -- saves the current playlist to disk. Sends an error if there is no current playlist.
 *                    Requires FILENAME extra to be set.
 *   - CANCEL intent -- cancels whatever is being done (loading or expanding) and then quits.
 *
 * Broadcasts the folowing intents:
 *    - PLAYLIST_LOADED -- sent when a playlist is successfully loaded
 *    - PLAYLIST_NOT_LOADED -- sent when a playlist could not be loaded.
 *    - PLAYLIST_EXPANDED -- sent when a playlist is successfully expanded.
 *    - PLAYLIST SAVED -- sent when a playlist is successfully saved.
 *    - ERROR_BROADCAST -- sent when an error occurs.
 */
public class Radio122190_PlaylistManager extends IntentService
{
	/**
	 * Names the SharedPreferences file that holds the status and prefixes actions and broadcasts,
	 * so readStatus and setStatus must both use this same name.
	 */
	static final String PLAYLIST_MANAGER_PACKAGE_NAME = "com.brivitro.usahits.Radio122190.PlaylistManager";

	// Action is one of the following: CANCEL, SAVE, LOAD or EXPAND
	static final String ACTION              = PLAYLIST_MANAGER_PACKAGE_NAME + ".action";
	static final String ACTION_CANCEL       = ACTION + ".CANCEL";
	static final String ACTION_SAVE         = ACTION + ".SAVE";
	static final String ACTION_LOAD         = ACTION + ".LOAD";
	static final String ACTION_EXPAND       = ACTION + ".EXPAND";

	// Extras -- optional information attached to an Intent.
	static final String EXTRA                   = "com.brivitro.usahits.PlaylistManager.extra";
	/**
	 * EXTRA is not built from PLAYLIST_MANAGER_PACKAGE_NAME, unlike ACTION and BROADCAST, so extra
	 * keys carry no Radio122190 part.
	 */
	static final String EXTRA_FILENAME          = EXTRA + ".FILENAME";
	static final String EXTRA_PLAYLIST_ID       = EXTRA + ".PLAYLIST_ID";
	static final String EXTRA_STATUS            = EXTRA + ".STATUS";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID         = EXTRA + ".FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID        = EXTRA + ".TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA + ".DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA + ".TRACK_TYPES_RES_ID";

	// Load
	static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA + ".MAX_AGE_MILLISECS";
	/**
	 * Computed in int: 1*24*60*60*1000 = 86,400,000 ms, well inside int range. A longer span such
	 * as 30 days (2,592,000,000) would overflow int before widening unless one factor is a long.
	 */
	static final long DEFAULT_MAX_AGE = 1*24*60*60*1000;  // 1 days

	// Broadcasts
	static final String BROADCAST         = PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast";
	static final String ERROR_BROADCAST   = BROADCAST + ".ERROR";
	static final String PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
	static final String PLAYLIST_LOADED   = BROADCAST + ".PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED    = BROADCAST + ".PLAYLIST_SAVED";

	/**
	 * Static, so every instance of this service shares it and it outlives a stopped service. Only
	 * setCurrentPlaylist or a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the IntentService worker thread and read from onStartCommand and onDestroy on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this and nothing here clears it. Once it is set, every later LOAD
	 * or EXPAND on this instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Loads a playlist from storage, and does not expand it.
	// Returns null if the file does not exist, can't be read, OR if the file is too old.
	// Old == created more than maxAgeMilliseconds ago (for maxAgeMilliseconds > 0)
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
	{
		// Stays null unless the file opens, is fresh and reads without error. Callers therefore
		// get null for a missing, stale, failed or still-busy store alike.
		Playlist playlist = null;

		// playlistStore saves status of progress.
		playlistStore = new PlaylistStore();

		if( playlistStore != null )
		{
			try
			{
				long currentTime = System.currentTimeMillis();

				playlistStore.open( this, filename );

				// true if playlistStore is still busy or has incountered an error.
				if( !( playlistStore.isCancelled() || playlistStore.isFailed() ) )
				{
					// check if file is too old
					long age = currentTime - playlistStore.savedTime;
					// A maxAge of zero or less turns the age check off. A negative age
					// (lastModified in the future) counts as stale. For example, maxAge 86,400,000
					// and a file modified 90,000,000 ms ago gives STALE and a null result.
					if( maxAgeMilliseconds > 0 && ( age < 0 || age > maxAgeMilliseconds ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						// If read throws, FRESH is never set and the IOException handler records
						// ERROR_LOADING.
						playlist = playlistStore.read( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}

			// no file exists
			catch( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}

			// can't read file or can't create a playlist from it.
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	// Whether the playlist manager is expanding a playlist.
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ContextWrapper is Activity or Service.
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( PLAYLIST_MANAGER_PACKAGE_NAME, ContextWrapper.MODE_PRIVATE );
		if( preferences != null )
		{
			// A missing key gives UNKNOWN. A stored name must match a PlaylistStatus constant,
			// since valueOf throws IllegalArgumentException otherwise.
			String statusName = preferences.contains( "STATUS" ) ? preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) : null;
			if( statusName != null )
			{
				status = PlaylistStatus.valueOf( statusName );
			}
		}
		return status;
	}

	// suggest that currentPlaylist not be accessed except from this class.
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	// Every time the state changes, it is written to the status variable
	// and also to preferences, so that it can be read through readStatus.
	private void setStatus( PlaylistStatus statusP )
	{
		// broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must
		// run before them.
		status = statusP;

		// save status as a preference so that we can query the status later.
		SharedPreferences preferences = getSharedPreferences( PLAYLIST_MANAGER_PACKAGE_NAME, ContextWrapper.MODE_PRIVATE );
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null )
			{
				editor.putString( "STATUS", statusP.name() );
				// commit writes synchronously, so a readStatus from an Activity right after this
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId )
	{
		// send a broadcast for an error.
			Intent errorIntent = new Intent();   // Defines the intent to broadcast
			errorIntent.setAction( ERROR_BROADCAST );
			errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
			errorIntent.putExtra( EXTRA_STATUS, status.name() );
			if( filename != null )
			{
				errorIntent.putExtra( EXTRA_FILENAME, filename );
			}
			if( playlistId != null )
			{
				errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
			}
			sendBroadcast( errorIntent );
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING. The error broadcast carries the filename.
		if( playlist != null && filename != null && !"".equals( filename ) )
		{

			setStatus( PlaylistStatus.SAVING );
			playlistStore = new PlaylistStore( playlist );

			if( playlistStore != null )
			{
				try
				{
					playlistStore.write( this, filename );

					setStatus( PlaylistStatus.SAVED );

					// send a broadcast that the playlist was saved
					Intent saveIntent = new Intent();   // Defines the intent to broadcast
					saveIntent.setAction( PLAYLIST_SAVED );
					saveIntent.addCategory( Intent.CATEGORY_DEFAULT );
					saveIntent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( saveIntent );

					// Returning here keeps a successful save from reaching the ERROR_SAVING code
					// below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename,  null );
	}

	public Radio122190_PlaylistManager()
	{
		super( "Radio122190_PlaylistManager" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Interrupt any store or expander that is running or has been paused.
		// A store that is saving is left to finish.
		if( status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isWorking() || playlistStore.isPending() ) )
		{
			// Skipped while SAVING, so a save in progress is left to finish when the service is
			// destroyed.
			playlistStore.state = TaskState.CANCELLED;
		}

		if( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) )
			{
				// Persisted before the filename is checked, so isLoadingOrExpanding reports true
				// while the request is handled.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A missing extra defaults to one day. Zero or a negative value disables the age
				// check in loadPlaylist.
				long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE );

				if( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					Playlist p = loadPlaylist( filename, maxAge );

					// Always broadcast that load is finished, unless it was cancelled.
					if( cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || ( expander != null && expander.isCancelled() ) )
					{
						// Cancellation takes priority over a loaded playlist. A cancel flag, a
						// store still busy after loading, or a cancelled expander from an earlier
						// EXPAND all end here and drop the playlist.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if (p != null)
					{
						// the loaded playlist becomes the current playlist.
						if( p != null )
						{
							Intent intentToBroadcast = new Intent();   // Defines the intent to be broadcast
							intentToBroadcast.setAction( PLAYLIST_LOADED );
							intentToBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// Assigned before sendBroadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = p;
							intentToBroadcast.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( intentToBroadcast );
						}
					}

					// if the playlist did not successfully load.
					else
					{
						Intent intentToBroadcast = new Intent();   // Defines the intent to be broadcast
						intentToBroadcast.setAction( PLAYLIST_NOT_LOADED );
						intentToBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// This is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
						// ERROR_LOADING. A store that opened as failed leaves it at LOADING.
						intentToBroadcast.putExtra( EXTRA_STATUS, status.name() );
						intentToBroadcast.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( intentToBroadcast );
					}
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				final Playlist playlistToExpand;
				setStatus( PlaylistStatus.EXPANDING );

				if( currentPlaylist != null )
				{
					boolean   saveAfterExpanding;
					// Captured before currentPlaylist can be replaced, so error broadcasts name
					// the playlist that was asked to expand.
					final String playlistId = currentPlaylist.getId();
					final int filesId;
					final int titlesId;
					final int descriptionsId;
					final int typesId;
					final String saveFilename;

					final Resources resources;

					// Each id defaults to 0 when absent. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four
					// extras are needed.
					filesId        = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
					titlesId       = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesId        = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename   = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this test, and savePlaylist then records
					// ERROR_SAVING. Only an empty string or a false or absent flag skips saving.
					saveAfterExpanding = !"".equals( saveFilename )
							             && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					if( cancelRequested )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.getId() );
						return;
					}
					else if( currentPlaylist != null && ( resources = getResources() ) != null )
					{
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// build runs.
						expander = new PlaylistExpander( currentPlaylist.getId(), currentPlaylist.getName() );

						if( expander != null )
						{
							String[] files        = null;
							String[] titles       = null;
							String[] descriptions = null;
							String[] types        = null;

							files        = resources.getStringArray( filesId );
							titles       = resources.getStringArray( titlesId );
							descriptions = resources.getStringArray( descriptionsId );
							types        = resources.getStringArray( typesId );

							playlistToExpand = expander.setSource( currentPlaylist.getSource() ).withName( currentPlaylist.getName() ).setPlaylistMode( currentPlaylist.getPlaylistMode() ).setOwnerClassName( currentPlaylist.getOwnerClassName() ).withTracks( files, titles, descriptions, types ).build();
						}
						else
						{
							playlistToExpand = null;
						}
					}
					else
					{
						playlistToExpand = null;
					}

					// Tested before the result, so a cancelled expansion is reported as cancelled
					// even if build returned a playlist.
					if( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if( playlistToExpand != null )
					{

						setStatus( PlaylistStatus.EXPANDED );

						// send a broadcast for the expanded playlist

						if( playlistToExpand != null )
						{
							Intent intentExpanded = new Intent();   // Defines the intent to be broadcast

							intentExpanded.setAction( PLAYLIST_EXPANDED );
							intentExpanded.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaced before the broadcast and before saving, so receivers and
							// the save both see the expanded playlist.
							currentPlaylist = playlistToExpand;
							intentExpanded.putExtra( EXTRA_PLAYLIST_ID, playlistToExpand.getId() );
							sendBroadcast( intentExpanded );
						}

						if( saveAfterExpanding )
						{
							savePlaylist( playlistToExpand, saveFilename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again itself. A null currentPlaylist ends as
				// ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/*
	Called when an intent (intent) with a startId is started by the client.

	flags - 0 or START_FLAG_REDELIVERY or START_FLAG_RETRY
	*/
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// a CANCEL intent stops whatever is being done
		if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			// This runs on the main thread as soon as CANCEL arrives, even while an earlier intent
			// is still being handled. The CANCEL intent itself does nothing in onHandleIntent.
			cancelRequested = true;

			// If the playlist manager is still doing a store or expander, cancel it
			if( playlistStore != null )
			{
				// Cancelled even while saving, unlike in onDestroy.
				playlistStore.state = TaskState.CANCELLED;
			}

			if( expander != null )
			{
				expander.cancel();
			}

			// Stop the service immediately.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

}
