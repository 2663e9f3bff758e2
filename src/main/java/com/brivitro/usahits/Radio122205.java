/*
 * Shows the station's playlist in a list and drives AudioService from it: list taps, context menu
 * choices, the control buttons and the options menu become service intents or direct calls on the
 * bound service. onStart binds the service and registers three broadcast receivers, and onStop
 * unbinds and unregisters them. The playlist is either built at once from resource arrays or, when
 * expandable, requested from the playlist manager service; that service's broadcasts install the
 * playlist through updateListAdapter and syncServicePlaylist. List position and modes go to shared
 * preferences. The track info dialog's fields travel through the saved instance bundle, so a
 * rotation can rebuild the dialog.
 */
package com.brivitro.usahits;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

// Lists the station's tracks and holds the music controls to start, pause
// and stop the currently selected track.
public class Radio122205 extends SherlockListActivity implements
		View.OnClickListener
{
	private static boolean initialized = true;
	/**
	 * Shared by all instances; onCreate asks it for the action bar title of the "list" screen.
	 */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();
	
	// Hold a reference to the current AudioService instance
	AudioService audioService = null;
	/**
	 * When this is null, download and delete choices are sent to AudioCacheService as intents
	 * instead, while cancelling a download and resetting progress are skipped.
	 */
	AudioCacheService audioCacheService = null;
	boolean cacheServiceBound;
	
	/**
	 * Built directly in onCreate for a non-expandable playlist, otherwise replaced by the playlist
	 * manager receiver when a load or expansion finishes.
	 */
	Playlist playlist = null;
	
	/**
	 * Together with bindRequested, this keeps onStart and playTrack from binding twice; onStop
	 * unbinds only when this is true, and then clears both flags.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * Decides whether onCreate goes through the playlist manager, whether onRestart reloads or
	 * re-expands, and whether onStop saves the playlist.
	 */
	private boolean playlistIsExpandable = false;	
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * These flags gate both the context menu entries and their handlers, so an entry that is
	 * turned off does nothing even if its group id arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of wiring up a
	 * ShareActionProvider.
	 */
	private boolean shareActionEnabled = false;
	boolean blinkVisible = false;
	
	/**
	 * True only for a fresh launch (no saved state); updateListAdapter uses it once to start track
	 * 0, then clears it.
	 */
	boolean needsListRefresh = false;
	
	/**
	 * Stays -1 if the display can't be obtained in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Set in onRestoreInstanceState and consumed in onResume, which clears it so the scroll is
	 * restored once.
	 */
	private Parcelable listState = null;
	
	/**
	 * Created on first use and then reused, so each message is set on the same Toast object
	 * instead of making a new one.
	 */
	private Toast toast = null;
	
	/**
	 * Null until the options menu is built, or whenever the menu has no refresh item.
	 */
	private MenuItem refreshItem = null;
	/**
	 * Records a spinner request made before refreshItem existed; onCreateOptionsMenu shows it once
	 * the item is there.
	 */
	private boolean progressPending = false;
	
	/**
	 * Only released in onDestroy, where its drawables are cleared.
	 */
	private ImageView albumArtView = null;	
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;
	
	/**
	 * -1 means not yet looked up; onCreate asks ShareHelper only while it is -1.
	 */
	int themeId = -1;
	
	// Set to true in onRetainNonConfigurationInstance, and cleared in onPause
	private boolean retainedConfig = false;
	
	// Offset added to list positions to get the playlist index
	private int listOffset = 0;
	
	// Item whose track info is being retrieved
	AudioItem gettingTrackInfoItem = null;
	
	// True while the track info dialog is being displayed
	boolean showingTrackInfo = false;
	
	// Task to retrieve the track info
	TrackInfoTask trackInfoTask = null;
	
	// Track info message items, retained across orientation changes
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	/**
	 * Restored into the description scroll view when the dialog is prepared; stays 0 if the dialog
	 * was not showing at save time.
	 */
	int trackInfoScrollY = 0;
	
	/**
	 * Inflated by onCreateDialog for dialog 2, then filled by onPrepareDialog and read for its
	 * scroll position in onSaveInstanceState.
	 */
	private View trackInfoView = null;
	
	// Current player's type
	private PlayerType playerType = PlayerType.STREAM;	

	PendingTask trackInfoLoader = null;
	// Last seen page's HTML - used to check if you've changed tracks or not
	volatile String lastHtml;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private RadioCacheSyncTask metadataTask = null;		
	
	/**
	 * Looked up lazily by setTimeText; stopBlinking does nothing until it has been found.
	 */
	TextView timeCurrentView = null;
	/**
	 * Cleared in onStop so the next resetPosition looks it up again.
	 */
	SeekBar seekBar = null;
	
	/**
	 * Starting and stopping this ticker is how the time text blinks while paused.
	 */
	ProgressTicker progressController = new ProgressTicker(
			new BlinkRunnable205(this));
	
	/**
	 * updateProgress posts this with a 1000 ms delay on the time view while the service is
	 * playing.
	 */
	Runnable positionUpdater = new ProgressTicker205(this);			
	
	// Reference to the Player service connection
	private ServiceConnection playerConnection = new PlaybackServiceConnection205(
			this);
	
	// Reference to the Cache service connection
	private ServiceConnection cacheConnection = new CacheServiceConnection205(
			this);
	
	// Posts track info results to the UI thread
	private final Handler uiHandler = new Handler();	
	
	/**
	 * Cleared in playTrack and onStop; updateProgress sets the title from the service only while
	 * this is null, so clearing it forces a fresh title.
	 */
	private TextView trackTitleView = null;	
	
	// Status text shown in the track title view
	String statusText;
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, so the list
	 * view keeps its adapter object. A null list view does nothing.
	 */
	void updateListAdapter(ListView lv)
	{
		if (lv != null)
		{
			if (getListAdapter() == null)
			{	
				setListAdapter(new PlaylistAdapter(this, playlist, 
						R.layout.audio_list_row_radio122205));
			}
			else
			{
				// The adapter is set only by this method, so it is always a PlaylistAdapter here.
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);					
				}
			}
			
			// Restore the list's saved visible position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Reads the values saveListPosition wrote; with nothing saved, the list goes to
				// the top (index 0, offset 0).
				int index = preferences.getInt("listIndex", 0);
				int offset = preferences.getInt("listTop", 0);		
				
				getListView().setSelectionFromTop(index, offset);
			}
			
			// On a fresh launch, start the first track unless the service
			// is already busy with this playlist
			if (needsListRefresh && playlist != null && audioService != null)
			{
				// Check if the current playlist is the one being played
				boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
				
				// For example, a service paused on this same playlist is left paused, while a
				// service paused on another playlist is switched to track 0 of this one.
				if (audioService.isStopped() || 
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}						
				
				// Cleared only inside the check, so when the service is not yet attached the
				// auto-start is tried again on a later call.
				needsListRefresh = false;
			}
		}
	}

	/**
	 * Checks run in order: external storage, playlist, index, live stream, telephony; each failure
	 * shows its own toast and stops there.
	 */
	private void setRingtone(int index, int type)
	{
    	// Can't set a ringtone if there's no external storage
		String dirState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(dirState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			
			return;
		}
		
    	// Check if a playlist exists
    	if (playlist == null)
    	{
    		Toast.makeText(this, R.string.error_no_playlist, 
    				Toast.LENGTH_LONG).show();
    		
    		return;
    	}
    	
    	// Get the indexed selected item
    	AudioItem selectedItem = null;
    	// An out-of-range index leaves selectedItem null, which falls to the could-not-get-item
    	// toast.
    	if (playlist.isValidIndex(index))
    	{
    		selectedItem = playlist.getItem(index);    			
    	}
    	
    	// Check the selected item
    	if (selectedItem != null)
    	{
			// Live streams have no file to copy, so they are refused for all three ringtone types.
			if (selectedItem.getTrackType().isLiveStream())
			{
				Toast toast = Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(type)), Toast.LENGTH_LONG);
				toast.show();					
				return;
			}
			
			// A ringtone can only be set on a device with telephony
			if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE)
			{
				// isPhoneIdle is false only when a TelephonyManager exists and reports
				// PHONE_TYPE_NONE; only TYPE_RINGTONE is refused then, while notification and
				// alarm sounds still go ahead.
				Toast toast = Toast.makeText(this, 
						R.string.unable_to_set_ringtone_on_wifi, 
						Toast.LENGTH_LONG);
				toast.show();
			}
			else
			{
				// Set the ringtone using the service
				Intent intent = new Intent(this, 
						SetRingtoneService.class);
				intent.putExtra(
						"com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", 
						selectedItem);
				intent.putExtra(
						"com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", 
						playlist.getFolder());
				intent.putExtra(
						"com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE",
						type);
				startService(intent);			
			}				
    	}
    	else
    	{
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, 
    				Toast.LENGTH_LONG).show();
    		
    		return;
    	}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver call expandPlaylist. onCreate passes 0 instead of a day while track info is being
	 * restored.
	 */
	private void loadPlaylist(long millis)
	{
		// Start the Playlist Manager service to handle playlist manipulation
		Intent intent = new Intent(
				"com.brivitro.usahits.Radio122205.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Radio122205_PlaylistManager.class);
		intent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.FILENAME", 
				"Radio122205_playlist.json");
		intent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				millis);
		startService(intent);
	}
	
	/**
	 * Clears the in-flight markers first so a later save or destroy sees nothing pending. The
	 * result is posted through uiHandler, which was created on the thread that built the activity,
	 * so it runs on that thread.
	 */
	void postTrackInfo(AudioItem curItem, StreamMetadata data)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (uiHandler != null)
			uiHandler.post(new TrackReadyRunnable205(this, curItem, data));
	}
	
	// Fills the track info fields from the item and its stream metadata
	void setTrackInfo(AudioItem curItem, StreamMetadata data)
	{
		// The shared empty instance is compared by identity and treated like null: only the item's
		// own title is shown and the stream section is blank.
		if (data != null && data != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			// For example, an item titled "Rock" with song "Song A" gets "Rock", two line
			// separators, then "Song A"; an empty song title leaves just "Rock".
			if (data.getSongTitle().length() > 0)
				trackInfoTitle = curItem.getTitle() + newline + newline + 
					data.getSongTitle();
			else
				trackInfoTitle = curItem.getTitle();
			
			trackInfoShoutcast = new StringBuilder()
				.append(data.getStatus() != 0 
						? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners, 
						Integer.valueOf(data.getListeners()), 
						Integer.valueOf(data.getUniqueListeners())))
				.append(newline)
				.append(getString(R.string.metadata_peak_listeners, 
						Integer.valueOf(data.getPeakListeners())))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners, 
						Integer.valueOf(data.getMaxListeners())))
				.append(newline)
				.append(getString(R.string.metadata_bitrate, 
						Integer.valueOf(data.getBitrate())))
				.toString();
		}
		else
		{
			trackInfoTitle = curItem.getTitle();
			trackInfoShoutcast = "";
		}
		
		// These three are cleared on every call, so onPrepareDialog hides the artist, album and
		// year rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = curItem.getDescription();
	}
	
	// True if the given URI has a file in the audio cache
	boolean isCached(String uri)
	{
		// A null or empty URI, or a missing cache service, returns false without touching the file
		// system.
		return audioCacheService != null && uri != null && uri.length() > 0 && 
			new File(audioCacheService.getCachePath(uri)).exists();
	}
	
	// Hands the new playlist to the service, keeping the playing track
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// With no playlist on the service yet, the new one is handed over directly, with no
			// index or state carried across.
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.checkState();
				// The index is remapped only when the service holds a different object from this
				// activity's playlist field.
				if (!oldPlaylist.isSameObject(playlist))
				{
					// A service playing a different playlist is left alone and keeps its own.
					if (!oldPlaylist.isSame(newPlaylist))
						return;
					
					// Find the playing item in the new playlist
					int playingIndex = oldPlaylist.getCurrentIndex();
					if (playingIndex == -1 || !AudioItem.isSame(
							oldPlaylist.getItem(playingIndex), 
							audioService.getCurrentItem()))
					{
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null)
						{
							playingIndex = newPlaylist.indexOf(curItem);
							if (playingIndex == -1)
								playingIndex = newPlaylist.indexOfUri(curItem.getUri());
						}
						else
							playingIndex = -1;
					}
					// For example, if the playing item moved from index 4 to 2, indexOf finds 2
					// and the new playlist's current index becomes 2; -1 or an out-of-range result
					// leaves the index unchanged.
					if (newPlaylist.isValidIndex(playingIndex))
						newPlaylist.setCurrentIndex(playingIndex);
				}
				// Copies the service's playback state so the list draws the playing item as
				// playing or paused.
				newPlaylist.setState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
	/**
	 * Applied to both the activity's and the service's playlist objects, since they can differ,
	 * then stored by enum name under PLAYLIST_MODE. That key lives in the shared "AudioActivity"
	 * preferences, not in this activity's own preferences.
	 */
	private void setPlaylistMode(PlaylistMode mode, String msg)
	{
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		
		Playlist curPlaylist = null;
		if (audioService != null)
			curPlaylist = audioService.getPlaylist();
		if (curPlaylist != null)
			curPlaylist.setPlaylistMode(mode);
		
		SharedPreferences prefs = this.getSharedPreferences(
				"com.brivitro.usahits.AudioActivity", 
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		
		// Send a toast
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * Unlike setPlaylistMode, the mode is set on the service itself rather than on the service's
	 * playlist. The name is stored under REPEAT_MODE in the shared "AudioActivity" preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.setRepeatMode(mode);
		
		SharedPreferences prefs = this.getSharedPreferences(
				"com.brivitro.usahits.AudioActivity", 
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		
		// Send a toast
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * Exactly one of play and pause is visible once both are found. For example, showPause true
	 * while the service plays another playlist still shows play.
	 */
	void updatePlayPauseButtons(boolean showPause)
	{
		// Only show the pause button if the service plays this playlist
		boolean isPlaying = showPause && isPlayingPlaylist(); 
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);						
		}
	}
	
	/**
	 * A null value is never new. With lastHtml null, any non-null value counts as new.
	 */
	boolean isNewTrack(String html7)
	{
		return html7 != null && !html7.equals(lastHtml);
	}
	
	/**
	 * Null or empty messages are dropped, which is how the options menu's null messages stay
	 * silent.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * The playlist index and the adapter position are the same number here, so callers add
	 * listOffset first; the adapter must already be set.
	 */
	void playTrack(int index)
	{
		// Set the playlist
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		// Null from the adapter, or no attached service, leaves only the playlist's current index
		// changed.
		AudioItem curItem = (AudioItem) getListAdapter().getItem(index);
		
		if (curItem != null && audioService != null)
		{
			// Set the playlist
			audioService.setPlaylist(playlist);
			// Reset the service's state without deleting the new playlist
			audioService.refreshPlaylist();
			// Don't randomize the start since the user chose this index
			audioService.setAutoPlay(false);
			// Ensure the service gets started
			Intent intent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
			// The same intent both starts the service and, if needed, binds to it below.
			intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
			startService(intent);				
			
			// Reset the title text view so it is looked up again
			trackTitleView = null;				
			
			if (!serviceBound)
			{
				// If the service has to be bound, the updating will occur
				// when the onServiceConnected callback method is called
				bindRequested = true;
				// bindRequested stops onStart from issuing a second bind while this one is
				// pending.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				updateProgress();
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The helper runs before the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() 
	{
		ActivityLifecycleHelper.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	/**
	 * Only the three RingtoneManager types used by the context menu have names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
    	String str = "";
    	switch (type)
    	{
    	case RingtoneManager.TYPE_ALARM :
    		str = getString(R.string.alarm_sound);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION :
    		str = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_RINGTONE :
    		str = getString(R.string.ringtone);
    		break;
    	default :
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return str;
	}
	
	/**
	 * If the layout has no time view, the text is dropped.
	 */
	void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(
					R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	/**
	 * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
	 * the receivers compare it with the no_track string.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(
					R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Unlike the direct build in onCreate, the builder gets no track arrays here; their resource
	 * ids go to the manager in the intent instead. The manager is asked to save after expanding,
	 * and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	final void expandPlaylist()
	{
		// Start the Playlist Manager service to handle playlist expanding
		Intent intent = new Intent(
				"com.brivitro.usahits.Radio122205.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(),
				Radio122205_PlaylistManager.class);
		
		// Expand the playlist
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist pl = expander
				.setFolder("Radio122205/radio_playlist_502729_504518_122205")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		// The built playlist is set as the manager's current one before the service starts,
		// because the receiver later reads the result from there.
		if (pl != null)
		{
			Radio122205_PlaylistManager.setCurrentPlaylist(pl);			
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Radio122205_track_files);		
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Radio122205_track_titles);
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Radio122205_track_descriptions);
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Radio122205_track_types);
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.FILENAME", 
					"Radio122205_playlist.json");
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					true);
			startService(intent);
			
			// Show that we're refreshing
			this.showRefreshProgress();
		}
		else
		{
			// A null build shows a toast and then shows whatever playlist the activity already
			// has.
			Toast.makeText(this, 
					R.string.unable_to_expand_playlist, 
					Toast.LENGTH_LONG).show();		
			updateListAdapter(this.getListView());
		}
	}
	
	/**
	 * Takes the activity's playlist first, then the service's mode, and falls back to SEQUENTIAL
	 * when neither exists.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * Called from onPause and before a refresh; updateListAdapter reads the same keys back.
	 */
	private void saveListPosition()
	{
		// Get and save the current list position
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// For example, with item 7 first and scrolled 40 px above the top, this saves listIndex 7
		// and listTop -40; an empty list saves 0.
		int top = (v == null) ? 0 : v.getTop();
		
		// Save the current list index and scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				// Current list index and scroll position
				edit.putInt("listIndex", index);
				edit.putInt("listTop", top);	
				
				// Save the player's current state
				if (playlist != null)
				{
					edit.putString("playerState", 
							playlist.getPlayerState().name());
					edit.putInt("currentTrack", 
							playlist.getCurrentIndex());
				}
				
				edit.commit();
			}
		}
	}

	/**
	 * Compares with isSame rather than by identity, so a reloaded copy of the same playlist still
	 * counts as the one playing.
	 */
	final boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && 
			playlist.isSame(audioService.getPlaylist());
	}
	
	/**
	 * Returns true when no TelephonyManager is available, and false only for PHONE_TYPE_NONE.
	 */
	private boolean isPhoneIdle() 
	{
		TelephonyManager tm = 
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		return ((tm == null) || 
				(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * For example, title "T", album "A", no artist and year "Y" gives "T (A, Y)", with the URI
	 * added after a space when the item shares it. An item with no title uses its URI, or ""
	 * without one. The result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem curItem)
	{
		String nowPlayingMsg = "";
		if (curItem != null)
		{
			nowPlayingMsg = curItem.getTitle();
			if (nowPlayingMsg != null && nowPlayingMsg.length() > 0)
			{
				String album = curItem.getAlbum();
				String firstArtist = curItem.getArtist();	
				String year = curItem.getYear();
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasFirstArtist = firstArtist != null && 
					firstArtist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				boolean anyFieldsAvailable = hasAlbum || hasFirstArtist || hasYear;
				if (anyFieldsAvailable)
				{
					nowPlayingMsg += " (";
					
					if (hasAlbum)
					{
						nowPlayingMsg += album;
						if (hasFirstArtist)
							nowPlayingMsg += ", " + firstArtist;
						
						if (hasYear)
							nowPlayingMsg += ", " + year;
					}
					else if (hasFirstArtist)
					{
						nowPlayingMsg += firstArtist;
						
						if (hasYear)
							nowPlayingMsg += ", " + year;
					}
					else if (hasYear)
					{
						nowPlayingMsg += year;
					}
					
					// Close the parentheses
					nowPlayingMsg += ")";
				}
				
				// Append the track's URI if it is to be shared
				if (curItem.isUriShared())
				{
					if (nowPlayingMsg.length() > 0)
						nowPlayingMsg += " ";
					
					nowPlayingMsg += curItem.getUri();
				}
			}
			else
			{
				nowPlayingMsg = curItem.getUri();
				if (nowPlayingMsg != null && nowPlayingMsg.length() > 0)
					nowPlayingMsg = curItem.getUri();
				else
					nowPlayingMsg = "";
			}
		}

		return getString(R.string.listening_to, nowPlayingMsg);
	}

	/**
	 * Prefers the service's now-playing text when it has a current track, then the activity
	 * playlist's current item, and finally the channel name. The no_track placeholder never counts
	 * as a title.
	 */
	private Intent buildShareIntent()
	{
		String nowPlaying = "";
		
		// Build the currently-playing track string
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String title = audioService.getNowPlayingText();
			
			if (title != null && title.length() > 0 && 
					!title.equals(getString(R.string.no_track)))
			{
				nowPlaying = getString(R.string.listening_to, title);
			}
			
			AudioItem curItem = audioService.getCurrentItem();
			if (curItem != null && curItem.isUriShared())
			{
				// The URI is added after a space only when there is text before it; with no title,
				// the URI alone is shared.
				if (nowPlaying.length() > 0)
					nowPlaying += " ";
				
				nowPlaying += curItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			nowPlaying = getNowPlayingText(playlist.getCurrentItem());
		}
		
		// Reached when the service's title was missing or was no_track and no URI was added.
		if (nowPlaying.length() == 0)
		{				
			// Set the text to: "Listening to [selected channel]"
			nowPlaying = getString(R.string.listening_to, 
					ShareHelper.getChannelName(this, themeId));
		}

		Intent shareThisTrack = new Intent(Intent.ACTION_SEND);
		shareThisTrack.setType("text/plain");
    	shareThisTrack.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    	
    	return shareThisTrack;
	}
	
	/**
	 * Handle the context menu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
		boolean isHandled = false;
		
		int position = item.getItemId();
		if (position != -1)
		{
			// Menu ids hold the raw list position, so the offset is added here and not when the
			// menu is built.
			position += listOffset;
			
			switch (item.getGroupId())
			{
			case 1 :
	        	if (ringtoneEnabled)
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);				
	    		break;
			case 2 :
				if (notificationEnabled)
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);				
				break;
			case 3 :
				if (alarmEnabled)
					setRingtone(position, RingtoneManager.TYPE_ALARM);				
				break;			
			case 4 :
				if (shareEnabled)
				{
					Intent shareThisTrack = null;
					if (playlist != null)
					{
						AudioItem curItem = playlist.getItem(position);

						if (curItem != null)
						{
							String nowPlayingMsg = getNowPlayingText(curItem);
							if (nowPlayingMsg.length() == 0)
							{
								// Set the text to: "Listening to [selected channel]"
								nowPlayingMsg = getString(R.string.listening_to, 
										ShareHelper.getChannelName(this, themeId));
							}

							shareThisTrack = new Intent(Intent.ACTION_SEND);
							shareThisTrack.setType("text/plain");
			            	shareThisTrack.putExtra(Intent.EXTRA_TEXT, 
			            			nowPlayingMsg);							
						}
						else
						{
							Toast toast = Toast.makeText(this,
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG);
				    		toast.show();					
						}						
					}
					else
					{
						Toast toast = Toast.makeText(this, 
								R.string.error_no_playlist, Toast.LENGTH_LONG);
			    		toast.show();					
					}
					
					// Actually share the track
	                if (shareThisTrack != null)
	                	startActivity(shareThisTrack);
				}
				break;
			case 6 :
				// Show the track info of the selected item
				if (playlist != null)
				{
					AudioItem curItem = playlist.getItem(position);
					if (curItem != null)
					{
						curItem.getTrackType().isLiveStream();
						
						// The progress dialog's onPrepareDialog reads this item and starts the
						// fetch, so it must be set before showDialog.
						gettingTrackInfoItem = curItem;
						showDialog(3);
					}
				}
				break;
			case 11 :
				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(position);
					// Only cacheable items that are not live streams are downloaded.
					if (cacheItem != null && cacheItem.isCacheable() && 
							!cacheItem.getTrackType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Download the file and play it
							audioCacheService.download(cacheItem.getUri(), 
									false, true);
						}
						else
						{							
							// Start the cache service to download this file
							Intent dlIntent = new Intent(
									"com.brivitro.usahits.AudioCache.action.DOWNLOAD", 
									null, 
									this.getApplicationContext(), 
									AudioCacheService.class);
							dlIntent.putExtra(
									"com.brivitro.usahits.extra.FROM_URI", 
									cacheItem.getUri());
							dlIntent.putExtra(
									"com.brivitro.usahits.extra.AUTOPLAY", 
									true);
							startService(dlIntent);
						}
					}
				}
				break;
			case 12 :
				if (playlist != null)
				{
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null && cacheItem.isCacheable() && 
							!cacheItem.getTrackType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Download the file without playing it
							audioCacheService.download(cacheItem.getUri(), 
									false, false);
						}
						else
						{							
							// Start the cache service to download this file
							Intent dlIntent = new Intent(
									"com.brivitro.usahits.AudioCache.action.DOWNLOAD", 
									null, 
									this.getApplicationContext(), 
									AudioCacheService.class);
							dlIntent.putExtra(
									"com.brivitro.usahits.extra.FROM_URI", 
									cacheItem.getUri());
							dlIntent.putExtra(
									"com.brivitro.usahits.extra.AUTOPLAY", 
									false);
							startService(dlIntent);
						}
					}
				}
				break;
			case 13 :
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null)
					{
						audioCacheService.cancelDownload(cacheItem.getUri());
					}
				}					
				break;
			// Groups 14 and 15 both start the chosen track.
			case 14 :
				playTrack(position);
				break;
			case 15 :
				playTrack(position);
				break;
			case 16 :
				if (audioService != null && playlist != null)
				{
					boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
					// Pause, stop and reset act only when the service plays this playlist and the
					// chosen row is its current track.
					if (isSamePlaylist && playlist.isCurrentIndex(position))
					{
						// Pause the player
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						
						Intent intent = new Intent(
								audioService.getPauseAction(), 
								null, 
								this, 
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17 :
				if (audioService != null && playlist != null)
				{
					boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(position))
					{
						// Stop the player
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						
						Intent intent = new Intent(
								audioService.getStopAction(), 
								null, 
								this, 
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18 :
				if (audioService != null && playlist != null)
				{					
					boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(position))
					{
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						// Stops through a direct call on the bound service instead of an intent,
						// then sets the cached progress to 0.
						audioService.stop();
						
						if (audioCacheService != null)
						{
							// 0 indicates the playback position was reset
							audioCacheService.setProgress(
									playlist.getTrackUri(position), 0);
						}
						
						BaseAdapter playlistAdapter = 
							(BaseAdapter) getListAdapter();
						if (playlistAdapter != null)
							playlistAdapter.notifyDataSetChanged();
					}
					else
					{
						// For any other row, only the saved progress is reset, and only when the
						// cache service is attached.
						if (audioCacheService != null)
						{
							// 0 indicates the playback position was reset
							audioCacheService.setProgress(
									playlist.getTrackUri(position), 0);
							
							BaseAdapter playlistAdapter = 
								(BaseAdapter) getListAdapter();
							if (playlistAdapter != null)
								playlistAdapter.notifyDataSetChanged();
						}
					}
				}			
				break;
			case 19 :
				if (playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null)
					{
						// With no attached cache service, the delete goes to AudioCacheService as
						// an intent.
						if (audioCacheService != null)
						{
							// Delete the file
							audioCacheService.deleteCached(deleteItem.getUri());
						}
						else
						{						
							// Start the cache service to delete this local file
							Intent delIntent = new Intent(
									"com.brivitro.usahits.AudioCache.action.DELETE", 
									null, 
									this.getApplicationContext(), 
									AudioCacheService.class);
							delIntent.putExtra(
									"com.brivitro.usahits.extra.FROM_URI", 
									deleteItem.getUri());
							startService(delIntent);	
						}
					}
				}
				break;
			default :
				return super.onContextItemSelected(item);
			}
			
			isHandled = true;
		}
		else
			isHandled = super.onContextItemSelected(item);
		
		return isHandled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// Set the content of the controls overlay using a ViewStub
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// An inflated id of -1 (View.NO_ID) leaves the inflated layout with its own id.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			
			View inflated = viewStub.inflate();
			if (inflated == null)
				viewStub.setVisibility(View.GONE);
			else
			{
				TextView trackTitleText = (TextView)
						inflated.findViewById(R.id.track_title);
				if (trackTitleText != null)
				{
					// Ignore a color that can't be parsed
					try
					{		
						// parseColor throws IllegalArgumentException for a malformed string; the
						// catch keeps the default color.
						trackTitleText.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {}
				}
			}
		}
		
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		if (themeId == -1)
			themeId = ShareHelper.getThemeId((Context) this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ShareHelper.setupActionBar(actionBar, false, 
					actionBarStyler.getTitle(this, "list"));
			
			ShareHelper.applyTheme(this, actionBar, themeId);			
		}
		
		ListView lv = getListView();
		// Long-pressing a row then calls onCreateContextMenu.
		registerForContextMenu(lv);
		
		// Set the background frosting
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
		{
			// ARGB value: alpha 0x7f, about half opacity, over a dark grey.
			int frostingColor = 0x7f333333;
			frostingView.setBackgroundColor(frostingColor);
		}
		
		// Restore the track info state
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			boolean wasShowingTrackInfo = showingTrackInfo = 
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String logMessage = "got mLastBad7Html: " + lastHtml;
			gettingTrackInfoItem = (AudioItem) 
				savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is being restored if a fetch was in progress or the dialog was showing;
			// either case makes the playlist load below use a max age of 0.
			restoringTrackInfo = gettingTrackInfoItem != null ? true : 
				wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title and statusText together, so the receivers' no_track checks see
			// the old text.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;
		
		// Only a fresh launch auto-starts a track; a rotation does not.
		needsListRefresh = savedInstanceState == null;
		
		// While the manager is loading or expanding, no new request is sent; its broadcast
		// installs the playlist when it finishes.
		if (!Radio122205_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, 
					R.array.Radio122205_track_types, 
					R.array.Radio122205_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// Reload a saved playlist that's at most a day old
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 
						DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Non-expandable playlists skip the manager entirely and are built from the
				// resource arrays on the spot.
				playlist = new PlaylistExpander(this)
					.setFolder("Radio122205/radio_playlist_502729_504518_122205")
					.setTracks(this, R.array.Radio122205_track_files, 
							R.array.Radio122205_track_titles, 
							R.array.Radio122205_track_descriptions, 
							R.array.Radio122205_track_types)
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				updateListAdapter(lv);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh launch recomputes the flags; after a rotation they come from the
				// saved bundle.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
						this, R.array.Radio122205_track_types, 
						R.array.Radio122205_track_files);
			}
			if (Radio122205_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityLifecycleHelper.onCreate(this, (LinearLayout)
				findViewById(R.id.contentLayout));
		
		UiHelper.init(this);
		
		// Get the display's current rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();
		// Left at -1 if the window manager has no default display.
		if (display != null)
			displayRotation = display.getRotation();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// The menu ids store the raw list position; onContextItemSelected adds listOffset again.
		int index = info.position + listOffset;
		
		// For an invalid index no items are added, so the context menu shows nothing of this
		// activity's own.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem curItem = playlist.getItem(index);
			if (curItem != null)
			{
				// Set the context menu header
				menu.setHeaderTitle(curItem.getTitle());
				
				// Show the Track Info option
				menu.add(6, info.position, 0, 
						R.string.audio_context_menu_track_info);								
			}
			else
			{
				// Set the context menu header
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry additionally requires telephony, matching the check in
			// setRingtone.
			if (ringtoneEnabled && isPhoneIdle())
			{
				menu.add(1, info.position, 0, 
						R.string.audio_context_menu_ringtone);					
			}
			
			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, 
						R.string.audio_context_menu_notification_sound);					
			}
			
			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, 
						R.string.audio_context_menu_alarm_sound);	
			}
			
			if (shareEnabled)
			{
				// Add the share option
				menu.add(4, info.position, 0, 
						R.string.audio_context_menu_share);						
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		switch (id) 
		{
		// Dialog ids: 0 comes from DialogFactory, 2 shows the track info and 3 is the progress
		// dialog while it loads.
		case 0 :
			dialog = DialogFactory.create(this);
			break;
		case 2 :
			// Show the track info of the selected track
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, 
						new DialogOkListener205(this))
				.setOnCancelListener(new CancelDismissListener205(this))
				.create();
			break;
		case 3 :
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog goes to CancelLoadListener205.
			pd.setOnCancelListener(new CancelLoadListener205(this));
			break;
		default :
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
        // The share provider's intent is built once, when the menu is created.
        if (shareActionEnabled)
        {
    		// Set up the share item for its action provider
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider provider = 
					(ShareActionProvider) shareItem.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
        }
        else
        {
	        // Remove the share item
	        menu.removeItem(R.id.share);
        }

		// The default menu is inflated after the share decision, so removing the share item does
		// not touch its items.
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			// Check if the refresh menu item has a pending progress
			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		// The helper runs before the base class's onDestroy.
		ActivityLifecycleHelper.onDestroy(this);
		
		// Call the base class
		super.onDestroy();
		
		AudioService service = audioService;		
		
		// A running fetch is cancelled so it doesn't post results to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		
		audioService = null;
		
		// Clears both drawables so the view no longer holds the images.
		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}	
	}

	/**
	 * Play the track.
	 */
	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id)
	{
		// Convert from the list's position to the playlist index
		int index = position + listOffset;
		// Negative indexes are ignored, but the base class still gets the click.
		if (index >= 0)
		{
			playTrack(index);	
		}
		
		super.onListItemClick(lv, v, position, id);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean isHandled = false;
		
		// The shuffle entries leave isHandled false, so after switching the mode the item also
		// goes on to ShareHelper and the base class.
		switch (item.getItemId()) 
		{
		case R.id.stop :
			if (audioService != null)
			{
				Intent intent = new Intent(
						audioService.getStopAction(), 
						null, 
						this, 
						audioService.getClass());
				startService(intent);
			}
			
			isHandled = true;
			break;
		// The list position is saved first because the refreshed playlist resets the adapter, and
		// updateListAdapter then restores this position.
		case R.id.refresh :
			saveListPosition();
			expandPlaylist();
			
			isHandled = true;
			break;
		case R.id.share :
			startActivity(buildShareIntent());
			
			isHandled = true;
			break;
		case R.id.shuffle_mode_on :
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off :
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// The repeat entries act and count as handled only when a playlist exists.
		case R.id.repeat_mode_off :
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_single :
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_all :
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				
				isHandled = true;
			}
			break;
		// Shows the no_current_track toast in every case and marks the item handled.
		case R.id.goto_current_track :
			if (playlist != null)
			{
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			
			isHandled = true;
			break;
		default :
			break;
		}
		
		// Items not handled here are offered to ShareHelper, then to the base class.
		return isHandled || ShareHelper.handleOptionsItem(this, item) || 
			super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		ActivityLifecycleHelper.onPause(this);
		
		super.onPause();
		
		// Saved on every pause, so updateListAdapter can restore the position after the activity
		// returns.
		saveListPosition();
		
		retainedConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled from the stored fields each time it is shown; dialog 3 starts the
		// fetch whose result fills them.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Set the title
				TextView trackInfoTitleText = (TextView)
					trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleText != null)
				{
					// An empty or null title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						trackInfoTitleText.setText(trackInfoTitle);
					else
					{
						String metaText = 
							getString(R.string.track_has_no_title);
						trackInfoTitleText.setText(metaText);						
					}
				}
				
				// Set the artist
				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
					trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistText = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
				// The heading, divider and text of each section are shown or hidden together,
				// depending on whether the field has text.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);					
					if (trackInfoArtistText != null)
					{
						trackInfoArtistText.setText(trackInfoArtist);
						trackInfoArtistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (trackInfoArtistText != null)
						trackInfoArtistText.setVisibility(View.GONE);
				}				
				
				// Set the album
				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
					trackInfoView.findViewById(R.id.album_line);				
				TextView trackInfoAlbumText = (TextView)
					trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);					
					if (trackInfoAlbumText != null)
					{
						trackInfoAlbumText.setText(trackInfoAlbum);
						trackInfoAlbumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (trackInfoAlbumText != null)
						trackInfoAlbumText.setVisibility(View.GONE);
				}
				
				// Set the year
				View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
					trackInfoView.findViewById(R.id.year_line);				
				TextView trackInfoYearText = (TextView)
					trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);						
					if (trackInfoYearText != null)
					{
						trackInfoYearText.setText(trackInfoYear);
						trackInfoYearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (trackInfoYearText != null)
						trackInfoYearText.setVisibility(View.GONE);
				}
				
				// Set the shoutcast info
				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastText = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && 
						trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);						
					if (trackInfoShoutcastText != null)
					{
						trackInfoShoutcastText.setText(trackInfoShoutcast);
						trackInfoShoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);					
					if (trackInfoShoutcastText != null)
						trackInfoShoutcastText.setVisibility(View.GONE);
				}
				
				// Set the description
				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionText = (TextView)
					trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && 
						trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);					
					if (trackInfoDescriptionText != null)
					{
						trackInfoDescriptionText.setText(trackInfoDescription);
						trackInfoDescriptionText.setVisibility(View.VISIBLE);
						
						// Scroll to the last seek position
						ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted to the scroll view rather than applied now, so
							// it runs on a later pass of the UI thread's queue.
							scrollView.post(
									new ScrollToPositionTask205(this, scrollView));
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);					
					if (trackInfoDescriptionText != null)
						trackInfoDescriptionText.setVisibility(View.GONE);
				}
			}
		}		
		else if (id == 3)
		{
			AudioItem curItem = gettingTrackInfoItem;
			// No item to look up: only an error toast is posted, and no task starts.
			if (curItem == null)
			{
				if (uiHandler != null)
					uiHandler.post(new TrackInfoErrorToast205(this));
				
				return;
			}
			
			if (curItem.getTrackType().isLiveStream())
			{
				String html7 = curItem.getUri();
				// A live stream whose URI matches lastHtml gets empty metadata right away, without
				// a network fetch.
				if (!isNewTrack(html7))
				{
					// Same page as before, so post empty metadata directly
					postTrackInfo(curItem, StreamMetadata.empty());
					
					return;
				}
				
				gettingTrackInfoItem = curItem;
				
				TrackLoadListener205 loadListener =
					new TrackLoadListener205(this, curItem);
				MetadataFetchTask fetchTask = 
					new MetadataFetchTask(loadListener);
				// trackInfoTask is kept so onDestroy can cancel the fetch.
				trackInfoTask = fetchTask;
				fetchTask.execute(new String[] { curItem.getUri() });
			}
			else
			{
				gettingTrackInfoItem = curItem;
				
				TrackInfoCallback205 callback =
					new TrackInfoCallback205(this, curItem);
				
				// Bundled asset tracks are read through a file descriptor; all others are fetched
				// over HTTP from their URI.
				if (curItem.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(              
							callback);
					trackInfoTask = task;
					try
					{
						// Get an AssetFileDescriptor for the file
						String file = curItem.getUri();
						String audioFilesFolder = playlist.getFolder();
						if (audioFilesFolder != null && 
								!"".equals(audioFilesFolder))
						{
							// For example, folder "F" and URI "a.mp3" open the asset "F/a.mp3"; an
							// empty or null folder opens the URI as is.
							file = audioFilesFolder + "/" + file;
						}
						AssetFileDescriptor afd = 
							getAssets().openFd(file);
						
						task.execute(new AssetFileDescriptor[] { afd });
					} 
					catch (IOException e)
					{
						e.printStackTrace();
						
						// A missing asset clears the in-flight markers and posts a reset instead
						// of a result.
						trackInfoTask = null;
						gettingTrackInfoItem = null;		
						
						if (uiHandler != null)
							uiHandler.post(new TrackResetTask205(this, curItem));
					}
				}
				else
				{				
					HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { curItem.getUri() });
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Non-expandable playlists are built in onCreate, so only expandable ones are refreshed
		// here.
		if (playlistIsExpandable)
		{
			ActivityLifecycleHelper.onRestart();
			
			PlaylistStatus status = Radio122205_PlaylistManager.readStatus(this);
			// An EXPANDED status re-expands, SAVED reloads the file with a one-day limit, and any
			// other status does nothing.
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand the playlist again
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist if it's at most a day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}			
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Get the playlist view's saved scroll position
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Restore the playlist view's old scroll position
		if (listState != null)
		{			
			getListView().onRestoreInstanceState(listState);
			
			// Clear the state so we won't keep restoring it
			listState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// retainedConfig is set here and cleared in onPause.
		retainedConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Save the playlist view's scroll position
		listState = this.getListView().onSaveInstanceState();
		// Saved under the same key that onRestoreInstanceState reads.
		outState.putParcelable("listState", listState);		
		
		if (this.gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo",
					gettingTrackInfoItem);
		}
		// Each key below must match the one onCreate reads, or that field comes back null, false
		// or 0.
		outState.putString("LastBad7Html", lastHtml);
		
		// Save the track info dialog and scroll position
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken from the live view only while the dialog is shown;
		// otherwise the key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(
					R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);			
		
		// So the loading progress will continue if the configuration changed
		outState.putBoolean("StartProgressWhenActionReady", progressPending);	
		
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);			
		
		// Save the status text
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityLifecycleHelper.onStart(this);
		
		// Set the action bar using the selected theme
		ShareHelper.refreshTheme(getSupportActionBar(), themeId);		
		
		// Read again on every start, so a changed default play mode takes effect when the activity
		// returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
        // The bind is skipped while bound or while a bind from playTrack is still pending.
        if (!serviceBound && !bindRequested)
        {
        	bindRequested = true;
        	
        	Intent bindIntent = new Intent(
        			"com.brivitro.usahits.audio.action.START", 
        			null, 
        			this, 
        			AudioService.class);
        	bindIntent.putExtra(
        			"com.brivitro.usahits.extra.PLAYER_TYPE", 
        			3);        	
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so the two stay paired.
        if (audioServiceReceiver == null)
        {
        	// Register a broadcast receiver to get updates regarding the track's
        	// progress (seeking and stopped/started)
			IntentFilter intentFilter = new IntentFilter(
					"com.brivitro.usahits.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.brivitro.usahits.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.brivitro.usahits.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brivitro.usahits.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);        				
			audioServiceReceiver = new Radio122205$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
        }
        
        if (setRingtoneReceiver == null)
        {
        	// Register a broadcast receiver to handle the ringtone service
        	IntentFilter intentFilter = new IntentFilter(
        			"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.brivitro.usahits.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio122205$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
        }
        
        if (playlistManagerReceiver == null)
        {
        	// Register a broadcast receiver to get the playlist manager's results
			IntentFilter intentFilter = new IntentFilter(
					"com.brivitro.usahits.Radio122205.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.brivitro.usahits.Radio122205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.brivitro.usahits.Radio122205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.brivitro.usahits.Radio122205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.brivitro.usahits.Radio122205.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);        				
			playlistManagerReceiver = new Radio122205$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
        }
	
		// Brings the time text and buttons up to date once the activity is visible.
		updateProgress();
	}
	
	/**
	 * These three fields are non-null exactly while their receivers are registered, between
	 * onStart and onStop.
	 */
	private Radio122205$AudioServiceReceiver audioServiceReceiver;
	private Radio122205$SetRingtoneReceiver setRingtoneReceiver;
	private Radio122205$PlaylistManagerReceiver playlistManagerReceiver;
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save any pending playlist
		if (playlistIsExpandable && 
				!Radio122205_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}			
		
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			
			metadataTask = null;
		}
		
        if (serviceBound)
        {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;	
		
		// This also clears progressPending.
		hideRefreshProgress();
		
		ActivityLifecycleHelper.onStop(this);
	}
	
	/**
	 * Before the options menu exists, the request is only recorded in progressPending.
	 */
	final void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	final void hideRefreshProgress()
	{
		if (refreshItem != null)
			refreshItem.setActionView(null);
		
		progressPending = false;
	}
	
	// Makes the time text steady again
	void stopBlinking()
	{
		// Blinking can leave the time text hidden, so it is made visible again after the ticker
		// stops.
		if (progressController != null && timeCurrentView != null)
		{
			progressController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	// Makes the time text blink while paused
	void startBlinking()
	{
		if (progressController != null)
			progressController.start();
	}
	
	/**
	 * Looks the seek bar up if needed, since onStop clears it.
	 */
	void resetPosition()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setTimeText("0:00");
	}
	
	/**
	 * Does nothing unless the service plays this playlist. A position of -1 shows "0:00".
	 */
	final void updateProgress()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				
				int position = audioService.getPosition();
				if (position != -1)
				{
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				}
				else
					setTimeText("0:00");
				
				// The update repeats one second later only while the service is playing; a paused
				// or stopped service leaves the time as it is.
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(
								positionUpdater, 1000);
					}
				}
			}
			else
				setTimeText("0:00");
			
			// Update the playing/paused buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}	
	
	/**
	 * The playlist is set on the manager before the service starts, because the save reads the
	 * manager's current playlist.
	 */
	final void savePlaylist()
	{	
		Intent intent = new Intent(
				"com.brivitro.usahits.Radio122205.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Radio122205_PlaylistManager.class);
		intent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.FILENAME", 
				"Radio122205_playlist.json");
		Radio122205_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
    
    @Override
    public void onClick(View v) 
    {
        if (v != null)
        {
            final int id = v.getId();
            
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 without a playlist.
                if (audioService != null)
                {
                    // Set the current playlist in the service
                    audioService.setPlaylist(playlist);
                    
                    audioService.refreshPlaylist();

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    playIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.brivitro.usahits.extra.PLAYER_TYPE",
                            3);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), 
                            null, 
                            this, 
                            audioService.getClass());                    
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, it moves the track; otherwise only the
                // local current index moves and the list redraws.
                if (isPlayingPlaylist())
                {
                    Intent previousIntent = new Intent(
                            audioService.getPreviousAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    
                    BaseAdapter playlistAdapter = 
                        (BaseAdapter) getListAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG);
                    toast.show();                    
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    
                    BaseAdapter playlistAdapter = 
                        (BaseAdapter) getListAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast toast = Toast.makeText(this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG);
                    toast.show();                    
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
            	// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the mode reads as OFF,
            	// so the first tap picks ONE_TRACK.
            	RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (mode)
                {
                case OFF :
                    setRepeatMode(RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    setRepeatMode(RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    setRepeatMode(RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                    break;
                default :
                    break;
                }
            }
        }
    }

 	@Override
 	protected void onUserLeaveHint()
 	{
 		AudioService service = audioService;
 	}

	/**
	 * Shows a service found paused on this playlist as paused, as the Paused broadcast does.
	 */
	final void restorePausedPlayer()
	{
		updatePlayPauseButtons(false);
		startBlinking();
	}

	/**
	 * Returns OFF in every case; it does not read the REPEAT_MODE preference that setRepeatMode
	 * writes.
	 */
	static RepeatMode getRepeatMode()
	{
		return RepeatMode.OFF;
	}

	/**
	 * The track info fetch is over: nothing is left to cancel or to save as pending.
	 */
	final void clearTrackInfo()
	{
		// These are the same two fields that postTrackInfo clears before posting a result.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * A new or cancelled lookup opens the track info dialog at its top.
	 */
	final void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the built track info dialog, so the next showDialog builds it with the new fields.
	 */
	final void removeTrackInfoDialog()
	{
		// Id 2 is the track info dialog built in onCreateDialog.
		removeDialog(2);
	}
}
