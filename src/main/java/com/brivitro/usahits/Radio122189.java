/*
 * Shows one playlist with play, pause, stop, previous and next controls, a per-row context menu
 * and a track-info dialog, kept in step with a bound AudioService. onStart binds the service and
 * registers three receivers; onStop unbinds and unregisters them. An expandable playlist is
 * loaded, expanded and saved by Radio122189_PlaylistManager, which hands the list over through its
 * static current playlist and reports back by broadcast; otherwise the list is built from resource
 * arrays. Receivers and nested helpers share the package-private fields. Track info flows from
 * progress dialog 3 through a fetch callback filling the trackInfo fields to dialog 2.
 */
package com.brivitro.usahits;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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

public class Radio122189 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean firstRun = true;
	private static ActionBarStyler actionBarHelper = new ActionBarStyler();
	
	
	/**
	 * Added to adapter positions to turn them into playlist indices, in onListItemClick and both
	 * context-menu methods.
	 */
	private int listOffset;
	
	/**
	 * Menu item whose action view becomes the spinner; null before the options menu exists and
	 * when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the spinner was requested before refreshItem existed, so onCreateOptionsMenu shows
	 * it then; it survives rotation under the StartProgressWhenActionReady key.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps its refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * List scroll state captured in onRestoreInstanceState and applied once in onResume, after
	 * which it is cleared.
	 */
	private Parcelable listState;
	
	/**
	 * Whether the resource arrays describe a playlist that Radio122189_PlaylistManager loads and
	 * expands rather than one built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create; refreshList clears it the first time both the playlist and the
	 * service are present, so its auto-play check runs once.
	 */
	boolean initialLoad;
	
	/**
	 * -1 means the theme has not yet been read in onCreate.
	 */
	int themeStyle = -1;
	private PlayerType playerType = PlayerType.STREAM;
	Playlist playlist;
	PendingTask backgroundTask;
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * True while track-info dialog 2 is meant to be shown; its listeners clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info dialog, saved across rotation and reset to 0 for each newly
	 * shown track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * URI of a stream whose metadata fetch failed with a non-status-page or unparseable result;
     * isNewHtml compares against it so dialog 3 skips fetching that stream again. Being volatile,
     * a write from any thread is visible to the UI thread.
     */
    volatile String lastMetadataHtml;
    /**
     * Phase of the time view's blink, flipped on each ProgressCallback tick.
     */
    boolean blinkVisible = false;
	boolean serviceStarted;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it survives rotation
	 * and the audio receiver compares it with the no-track string.
	 */
	String statusText;
	TextView currentTimeView;
	SeekBar seekBar;
	private TextView trackTitleView;
	private ImageView artView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;	
	private Toast toast = null;
	private InfoLoader infoTask;
	/**
	 * Item whose track info is being fetched; it is saved across rotation, and a restored value
	 * makes onCreate request a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running track-info task; cancelled by the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask loadTask;
	/**
	 * Together with bindRequested, keeps onStart from binding a second time while a bind is in
	 * flight; onStop resets both after unbinding.
	 */
	boolean isBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = false;
	/**
	 * Created with the activity, so posted runnables run on the activity's main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display as read at the end of onCreate.
	 */
	private int displayRotation = -1;
	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);
	private Radio122189$AudioServiceReceiver audioReceiver;
	private Radio122189$SetRingtoneReceiver ringtoneReceiver;
	private Radio122189$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Runs ProgressCallback on each tick to blink the time view while playback is preparing or
	 * playing.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new ProgressCallback(this));
	/**
	 * Reposts itself every second while the service plays; see PositionUpdater.
	 */
	Runnable positionUpdater = new PositionUpdater(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The lifecycle helper is told first, before super, which finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Play first hands this activity's playlist to the service, so the play action targets this
     * list; pause and stop just forward to the service, and all three do nothing while
     * audioService is null.
     */
    @Override
    public void onClick(View v)
    {
    	if (v != null)
    	{
    		int id = v.getId();
    		
    		if (id == R.id.play)
    		{
    			if ((audioService != null))
    			{
    				audioService.setPlaylist(playlist);
    				audioService.refreshPlaylist();
    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				// With no playlist the track index sent is 0.
    				intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    				intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
    				startService(intent);
    			}
    		}
    		else if (id == R.id.pause)
    		{
    			if (audioService != null)
    			{
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    		}
    		else if (id == R.id.stop)
    		{
				if (audioService != null)
				{
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
    		}
    		else if (id == R.id.prev)
    		{
    			// While the service holds this list the move goes through the service; otherwise
    			// only the local selection moves and the rows redraw, and with no playlist a toast
    			// explains why nothing happened.
    			if (isPlaylistActive())
    			{
    				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
    			}
    			else if (playlist != null)
    			{
    				playlist.previous();
		        	BaseAdapter list = (BaseAdapter)getListAdapter();
		        	if (list != null)
		        	{
		        		list.notifyDataSetChanged();
		        	}
    			}
    			else
    			{
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (id == R.id.next)
    		{
    			if (isPlaylistActive())
    			{
    				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    			}
    			else if (playlist != null)
    			{
    				playlist.advance(AdvanceReason.MANUAL);
		        	BaseAdapter list = (BaseAdapter)getListAdapter();
		        	if (list != null)
		        	{
		        		list.notifyDataSetChanged();
		        	}
    			}
    			else
    			{
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (id == R.id.indicator_shuffle_box)
    		{
    			// Any mode other than SEQUENTIAL counts as on, so a tap then sets SEQUENTIAL.
    			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
    			{
    				setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else
    			{
    				setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));    				
    			}
    		}
    		else if (id == R.id.indicator_repeat_box)
    		{
    			// Each tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist
    			// the mode reads as OFF, so the first tap asks for ONE_TRACK.
    			RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
    			switch (mode)
    			{
    			case OFF:
    				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
    				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
    				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
    				break;
    			default:
    			}
    		}
    	}
    }


	/**
	 * Menu item ids are adapter positions, as onCreateContextMenu adds them, and the group id
	 * picks the action; an id of -1 and unknown groups fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result = true;

		int id = item.getItemId();
		if (id != -1)
		{
			result = true;
			
			// Converts the adapter position into a playlist index.
			id += listOffset;
				
			switch (item.getGroupId())
    		{
    		// Groups 1 to 3 set the track as ringtone, notification or alarm sound, mapped to
    		// types 1, 2 and 4, the only values ringtoneTypeName accepts; each is also gated by
    		// its own allowed flag.
    		case 1:
    			if (ringtoneAllowed)
    			{
       				setTrackAs(id, 1);
    			}
    			break;
    		case 2:
    			if (notificationAllowed)
    			{
        			setTrackAs(id, 2);
    			}
    			break;
    		case 3:
    			if (alarmAllowed)
    			{
           			setTrackAs(id, 4);
    			}
    			break;
    		case 4:
    			if (shareAllowed)
    			{
    				// The share text is the item's description; the station fallback applies only
    				// if that text comes back empty.
    				Intent share = null;
    				if (playlist != null)
    				{
    		        	AudioItem playable = playlist.getItem(id);
    					if (playable != null)
    		        	{
    		        		String what = trackDescription(playable);
    		        		if (what.length() == 0)
    		        			what = getString(R.string.listening_to, ShareHelper.getStationName(this, themeStyle));
    					    share = new Intent(Intent.ACTION_SEND);
    						share.setType("text/plain");
    						share.putExtra(Intent.EXTRA_TEXT, what);
    		        	}
    		        	else
    		        	{
    				        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		        	}
    				}
    				else
    				{
				        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    				if (share != null)
    				{
        				startActivity(share);
    				}
    			}
    			break;
    		// Storing the item and opening progress dialog 3 is all that happens here;
    		// onPrepareDialog for dialog 3 starts the actual fetch.
    		case 6:
    			if (playlist != null)
            	{
                	AudioItem selectedItem = playlist.getItem(id);
                	if (selectedItem != null)
                	{
                		boolean isStream = selectedItem.getMediaType().isStream();
                		
                		pendingItem = selectedItem;

                		showDialog(3);
                	}
            	}
    			break;
    		// Groups 11 and 12 download only cacheable, non-stream items and differ only in the
    		// autoplay flag, true here; a bound cache service is called directly, otherwise
    		// AudioCacheService is started with a DOWNLOAD intent carrying the same values.
    		case 11:
    			if (playlist != null)
            	{
                	AudioItem selectedItem = playlist.getItem(id);
                	if (selectedItem != null)
                	{
                		boolean isPlayable = selectedItem.isCacheable();
                		boolean isStream = selectedItem.getMediaType().isStream();

                		if (isPlayable && !isStream)
                		{
                			if (cacheService != null)
                			{
                				cacheService.download(selectedItem.getUri(), false, true);
                			}
                			else
                			{
                            	Intent download = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                				download.putExtra("com.brivitro.usahits.extra.FROM_URI", selectedItem.getUri());
                				download.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                				startService(download);
                			}
                		}
                	}
            	}
    			break;
    		case 12:
    			if (playlist != null)
            	{
                	AudioItem selectedItem = playlist.getItem(id);
                	if (selectedItem != null)
                	{
                		boolean isPlayable = selectedItem.isCacheable();
                		boolean isStream = selectedItem.getMediaType().isStream();

                		if (isPlayable && !isStream)
                		{
                			if (cacheService != null)
                			{
                				cacheService.download(selectedItem.getUri(), false, false);
                			}
                			else
                			{
                            	Intent download = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                				download.putExtra("com.brivitro.usahits.extra.FROM_URI", selectedItem.getUri());
                				download.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                				startService(download);
                			}
                		}
                	}
            	}
    			break;
    		// Cancelling needs the bound cache service; there is no intent path as for downloads.
    		case 13:
    			if (playlist != null && cacheService != null)
            	{
                	AudioItem selectedItem = playlist.getItem(id);
                	if (selectedItem != null)
                	{
            			cacheService.cancelDownload(selectedItem.getUri());                		
            		}
            	}
    			break;
    		case 14:
    			playTrack(id);
    			break;
    		case 15:
    			playTrack(id);
    			break;
    		// Groups 16 and 17 act only on the row that is the current track of the list the
    		// service plays; auto-play is switched off before the pause or stop action is sent.
    		case 16:
    			if (audioService != null && playlist != null)
            	{
    				boolean isTrackActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
    				if (isTrackActive)
    				{
        				audioService.refreshPlaylist();
        				audioService.setAutoPlay(false);
        				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        				startService(pause);
    				}
    			}
    			break;
    		case 17:
    			if (audioService != null && playlist != null)
            	{
    				boolean isTrackActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
    				if (isTrackActive)
    				{
        				audioService.refreshPlaylist();
        				audioService.setAutoPlay(false);
        				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        				startService(stop);
    				}
            	}
    			break;
    		// Resets the row's cache progress to 0, switching service auto-play off first when the
    		// row is the active track; rows are redrawn only when something changed, which needs a
    		// bound cache service unless the track is active.
    		case 18:
    			if (audioService != null && playlist != null)
            	{
    				boolean needsUpdate = false;
    				boolean isTrackActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
    				if (isTrackActive)
    				{
        				audioService.refreshPlaylist();
        				audioService.setAutoPlay(false);
        				audioService.refreshPlaylist();
        				if (cacheService != null)
        				{
        					cacheService.setProgress(playlist.getUri(id), 0);
        				}
        				needsUpdate = true;
    				}
    				else
    				{
    					if (cacheService != null)
    					{
    						cacheService.setProgress(playlist.getUri(id), 0);
                            needsUpdate = true;
    					}
    				}
				   	if (needsUpdate)
    		        {
    					BaseAdapter list = (BaseAdapter)getListAdapter();
    		        	if (list != null)
    		        	{
    		        		list.notifyDataSetChanged();
    		        	}
    		        }
            	}
    			break;
    		// Deleting works with or without the bound cache service, using a DELETE intent in the
    		// latter case.
    		case 19:
    			if (playlist != null)
            	{
                	AudioItem selectedItem = playlist.getItem(id);
                	if (selectedItem != null)
                	{
            			if (cacheService != null)
            			{
            				cacheService.deleteCached(selectedItem.getUri());
            			}
            			else
            			{
                        	Intent delete = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            				delete.putExtra("com.brivitro.usahits.extra.FROM_URI", selectedItem.getUri());
            				startService(delete);
            			}
                	}
            	}
    			break;
    		default:
    			result = super.onContextItemSelected(item);
    		}
		}
	   	else
        {
	   		result = super.onContextItemSelected(item);
        }
	    	
		return result;
	}

    /**
     * Inflates the list and control views, restores saved fields, then picks where the playlist
     * comes from: while the manager is idle an expandable list is loaded through it and a fixed
     * one is built from the resource arrays at once; while it is busy the flags are recomputed on
     * a fresh start and the spinner is requested if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			stub.setInflatedId(-1);
            View view = stub.inflate();
    		// Without an inflated view the stub is hidden; otherwise the title colour is set, and
    		// a colour string that fails to parse is ignored.
    		if (view == null)
    		{
    			stub.setVisibility(View.GONE);
    		}
    		else
    		{
    			TextView title = (TextView) view.findViewById(R.id.track_title);
    			if (title != null)
    			{
    				try
    				{
                		int color = Color.parseColor("#bebebe");
                		title.setTextColor(color);
    				}
    				catch (IllegalArgumentException e)
    				{
    					// ignore
    				}
    			}
    		}

		}
		
		// Buttons are found lazily here and again in updateControls, each only while its field is
		// null.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
 		// Read once; the field stays -1 until then.
 		if (themeStyle == -1)
		{
			themeStyle = ShareHelper.getThemeStyle(this);
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			ShareHelper.applyActionBar(bar, false, actionBarHelper.getTitle(this, "list"));

			ShareHelper.applyTheme(this, bar, themeStyle);
		}

		ListView list = getListView();
		// Registering the list gives each row the context menu built by onCreateContextMenu.
		registerForContextMenu(list);
		

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			frosting.setBackgroundColor(0x7F333333);			
		}
		
		boolean alarmSet = false;
		
		// Restores what onSaveInstanceState stored, including the title and the flags for the
		// refresh action.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending fetch marks alarmSet, which below makes the load request ask for
			// a max age of 0.
			if (pendingItem != null)
			{
				alarmSet = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        // Only a start without saved state is an initial load.
        initialLoad = savedInstanceState == null;

		// While the manager is busy no new load or build starts here; its broadcast delivers the
		// list instead.
		if (!Radio122189_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio122189_track_types, R.array.Radio122189_track_files);
    		
			if (playlistExpandable)
			{
				needRefreshAction = true;
                long maxAgeMillis;

                // A max age of one day applies normally; 0 is passed when the track-info dialog
                // was showing or a fetch was pending.
                if (!showingTrackInfo && !alarmSet)
                {
                	maxAgeMillis = 86400000L;  // one day
                }
                else
                {
                	maxAgeMillis = 0;
                }
                
                loadPlaylist(maxAgeMillis);
			}
			else
			{
                // A fixed playlist is built in place from the four resource arrays, with repeat
                // off and the current mode, and shown immediately.
                playlist = new PlaylistBuilder(this)
                    .setId("Radio122189/radio_playlist_502729_504518_122189")
                    .setResources(this,
                    		R.array.Radio122189_track_files,
                    		R.array.Radio122189_track_titles,
                    		R.array.Radio122189_track_descriptions,
                    		R.array.Radio122189_track_types)
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setMode(getPlaylistMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(this.getClass().getName())
                    .build();
    			
                refreshList(list);
			}
    	}
	   	else
        {
			// On rotation the restored flags are kept; on a fresh start they are recomputed from
			// the arrays.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio122189_track_types, R.array.Radio122189_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The options menu does not exist yet, so this only sets refreshPending and the
			// spinner appears once the menu is created.
			if (Radio122189_PlaylistManager.isExpanding(this))
			{
		        showRefreshProgress();
			}
        }
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		UiHelper.setup(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }
    }
    
    /**
     * Entries use the raw adapter position as item id, and onContextItemSelected adds listOffset
     * back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	int position = info.position + listOffset;
        // Positions outside the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
        	AudioItem selectedItem = playlist.getItem(position);
        	if (selectedItem != null)
        	{
        		menu.setHeaderTitle(selectedItem.getTitle());
        		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        	}
        	else
        	{
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	// The ringtone entry also needs isWifiOnly to return true, which setTrackAs checks
        	// again for type 1.
        	if (ringtoneAllowed && isWifiOnly())
	        {
	        	menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationAllowed)
	        {
	        	menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmAllowed)
	        {
	        	menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }	        
	        if (shareAllowed)
	        {
	        	menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	        }
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll offset from; dialog 3 is an indeterminate progress
     * whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
    	switch(id)
    	{
        case 0:
            dialog = DialogFactory.create(this); 
        	break;

        case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new OkClickListener(this))
	            .setOnCancelListener(new DialogCancelListener(this))
	            .create();
        	break;
            
        case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        	break;            
        	
        default:
        	dialog = super.onCreateDialog(id);
        	break;
    	}
    	return dialog;
    }
    
    /**
     * The share provider receives an intent built now, so it reflects the track playing when the
     * menu was created. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier is shown as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

    	if (showShareAction)
    	{
    	   	MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null)
	        {
	        	ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider(); 
	        	if (shareProvider != null)
	            {
	            	shareProvider.setShareHistoryFileName("share_history.xml");
	            	shareProvider.setShareIntent(buildShareIntent());
	            }
	        }
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
		
		// The default options are inflated after the share item has been handled.
		inflater.inflate(R.menu.default_options_menu, menu);

    	if (needRefreshAction)
        {
       	   	refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
		
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Drops the fetch task and service reference and clears the artwork; unbinding itself happens
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
   		ActivityLifecycleHelper.onDestroy(this);
    	super.onDestroy();

        AudioService service = audioService;
        
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		pendingItem = null;
		
		audioService = null;

		if (artView != null)
		{
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	// listOffset turns the row into a playlist index; negative results are skipped.
    	int listIndex = listOffset + position;
        if (listIndex >= 0)
        {
            playTrack(listIndex);
        }
    	super.onListItemClick(l, v, position, id);
    }

    /**
     * Returning false for the shuffle items lets the item go on to ShareHelper and super below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;

        switch (item.getItemId())
        {
            case R.id.stop:
            	if (audioService != null)
				{
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
            	ret = true;
            	break;
            	
            case R.id.refresh:
            	{
              		// The list position is saved before the expansion so refreshList can restore
              		// it when the expanded list arrives.
              		saveListPosition();
	            	ret = true;
            	expandPlaylist();
            	}
                break;

            case R.id.share:
            	startActivity(buildShareIntent());
                ret = true;
            	break;
            	
            case R.id.shuffle_mode_on:
            	setPlaylistMode(PlaylistMode.SHUFFLE, null);
            	ret = false;
            	break;
            	
            case R.id.shuffle_mode_off:
            	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            	ret = false;
            	break;
            	
            case R.id.repeat_mode_off:
            	// Repeat items count as handled only when a playlist exists; without one they fall
            	// through to ShareHelper and super.
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.OFF, null);
            		ret = true;
            	}
            	else
            	{
            		ret = false;
            	}
            	break;
            	
            case R.id.repeat_mode_single:
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            		ret = true;
            	}
            	else
            	{
            		ret = false;
            	}
            	break;
            	
            case R.id.repeat_mode_all:
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		ret = true;
            	}
            	else
            	{
            		ret = false;
            	}
            	break;
            	
            case R.id.goto_current_track:
            	if (playlist != null)
            	{
            		AudioService service = audioService;
            	}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	ret = true;
            	break;            	
        }
        
        // The || short-circuits, so ShareHelper only sees items not handled above, and super only
        // those ShareHelper declined.
        ret = ret || ShareHelper.handleMenuItem(this, item);
        
        return ret || super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves the scroll position for refreshList to restore.
     */
    @Override
    protected void onPause()
    {
        ActivityLifecycleHelper.onPause(this);
    	super.onPause();

		saveListPosition();
		
		retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set; dialog 3
     * starts the fetch for pendingItem each time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	if (id == 2)
    	{
    		if (showingTrackInfo && trackInfoView != null)
    		{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty or null title falls back to the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field shows its heading, divider line and text together, or hides
				// all three when the value is null or empty; album, year, shoutcast and
				// description below follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting defers the scroll until the dialog has laid out its content,
							// so the saved offset can be reached.
							scrollView.post(new ScrollPoster(this, scrollView));
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
    		}
    	}
		else if (id == 3)
		{
			AudioItem item = pendingItem;
			if (item != null)
			{
				boolean isStream = item.getMediaType().isStream();
				if (isStream)
				{
					// A stream whose URI equals lastMetadataHtml, where an earlier fetch found no
					// usable status page, is not fetched again; its dialog shows with empty
					// metadata.
					boolean sameAsLast = !this.isNewHtml(item.getUri());
					
					if (!sameAsLast)
					{
						pendingItem = item;
						MetadataCallback callback = new MetadataCallback(this, item);
						// MetadataCallback reports back through showTrackInfo on success and
						// records the URI on the two failure codes.
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
			        	loadTask = fetchTask;
			        	fetchTask.execute(item.getUri());
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					// Asset items are read from the package assets through an AssetFileDescriptor,
					// other items over HTTP by their URI.
					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						loadTask = assetTask;
			        	
						try
						{
			        		String resource = item.getUri();
			        		// With a folder "music" and URI "a.mp3" the asset path is
			        		// "music/a.mp3"; a null or empty folder leaves "a.mp3".
			        		String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder))
							{
								resource = folder + "/" + resource;
							}

		        			AssetFileDescriptor fd = getAssets().openFd(resource);
			        		assetTask.execute(fd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and
							// ErrorPoster shows the dialog with the item's own title and
							// description.
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new ErrorPoster(this, item));
							}
						}
					}
					else
					{
						HttpTrackInfoTask streamTask = new HttpTrackInfoTask(callback);
		        		loadTask = streamTask;
			        	streamTask.execute(item.getUri());
					}
				}
				
			}
			else
			{
				// Without a pending item, EmptyItemPoster closes the progress dialog and shows a
				// toast.
				if (handler != null)
				{
					handler.post(new EmptyItemPoster(this));
				}				
			}
        }
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist the manager's saved status decides: EXPANDED runs a new
	 * expansion, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
   			ActivityLifecycleHelper.onRestart();
       		PlaylistStatus status = Radio122189_PlaylistManager.readStatus(this);
		    
			if (status == PlaylistStatus.EXPANDED)
			{
		    	expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
		    	loadPlaylist(86400000L);
			}
		}

	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }
	
    /**
     * Saved scroll state is applied here, after the adapter is in place, and then dropped so it
     * applies once.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
   		ActivityLifecycleHelper.onResume(this);
    }
	
    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
    }

	/**
	 * Stores the list scroll state, the pending fetch item, the track-info fields and the flags
	 * under the keys onCreate and onRestoreInstanceState read back.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        if (pendingItem != null)
		{
        	outState.putParcelable("GettingTrackInfo", pendingItem);
		}
	    
        outState.putString("LastBad7Html", lastMetadataHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The dialog's scroll offset is saved only while it is showing; otherwise no offset is
	    // written and onCreate reads the default 0.
	    if (showingTrackInfo && trackInfoView != null)
	    {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
	    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
    }


    /**
     * Reads the default play mode, binds the audio service unless bound or already requested, and
     * registers each receiver once; onStop nulls the receiver fields so the next start registers
     * new ones.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
   		ActivityLifecycleHelper.onStart(this);
		ShareHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!isBound && !bindRequested)
		{
		    bindRequested = true;
		    Intent serviceIntent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
		    serviceIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
		    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null)
		{
	        IntentFilter audioFilter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
	        audioFilter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED"); 
	        audioFilter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("com.brivitro.usahits.broadcast.ERROR");                
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new Radio122189$AudioServiceReceiver(this);
		    if (audioReceiver != null)
		    {
			    registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
	        IntentFilter ringtoneFilter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new Radio122189$SetRingtoneReceiver(this);
		    if (ringtoneReceiver != null)
		    {
		    	registerReceiver(ringtoneReceiver, ringtoneFilter);
		    }
		}

		if (playlistManagerReceiver == null)
		{
	        IntentFilter playlistFilter = new IntentFilter("com.brivitro.usahits.Radio122189.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.brivitro.usahits.Radio122189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.brivitro.usahits.Radio122189.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.brivitro.usahits.Radio122189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.brivitro.usahits.Radio122189.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Radio122189$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null)
	        {
	        	registerReceiver(playlistManagerReceiver, playlistFilter);
	        }
		}

	    // When audioService is still null this does nothing; AudioConnection calls
	    // updateNowPlaying again once the service connects.
	    updateNowPlaying();
    }
    
    /**
     * An expandable playlist is saved unless the manager is already saving or expanding;
     * trackTitleView and seekBar are cleared so they are looked up again after the next start.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    	if (playlistExpandable)
    	{
    		if (!Radio122189_PlaylistManager.isSavingOrExpanding(this))
			{
    			savePlaylist();
			}
    	}
		// infoTask is cancelled here, while loadTask is cancelled only in onDestroy or by the
		// progress dialog.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
    	
		// Unbinding resets both bind flags so onStart binds afresh.
		if (isBound)
		{
			unbindService(audioConnection);
			isBound = false;
			bindRequested = false;
		}
		
		if (audioReceiver != null)
		{
		    unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		// The spinner, and refreshPending with it, is cleared while the screen is stopped.
		hideRefreshProgress();
		
		ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }
    
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age travels in
	 * milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.brivitro.usahits.Radio122189.PlaylistManager.action.LOAD", null, this, Radio122189_PlaylistManager.class);
        serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122189_playlist.json");
        
        serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(serviceIntent);
	}

	/**
	 * Publishes an empty starter list with this playlist's id and current mode through
	 * setCurrentPlaylist before starting the EXPAND intent, which passes the four resource-array
	 * ids and asks for a save afterwards. Success arrives as PLAYLIST_EXPANDED, failure as ERROR.
	 */
	final void expandPlaylist()
   	{
      	Intent serviceIntent = new Intent("com.brivitro.usahits.Radio122189.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122189_PlaylistManager.class);
		
  		Playlist starter = new PlaylistBuilder(this)
			.setId("Radio122189/radio_playlist_502729_504518_122189")
			.setSource(PlaylistSource.AUTOMATIC)
			.setMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(this.getClass().getName())
			.build();
      	
      	// If no starter list was built, a toast is shown and the current list is rebound instead.
      	if (starter != null)
        {
    		Radio122189_PlaylistManager.setCurrentPlaylist(starter);
    		
      		serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122189_track_files);
      		serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122189_track_titles);
      		serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122189_track_descriptions);            
      		serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122189_track_types);            
      		serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122189_playlist.json");
      		serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
  			startService(serviceIntent);
	        showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

   	/**
   	 * Records the first visible row and its pixel offset from the top; for example row 5 scrolled
   	 * up by 20 pixels is stored as 5 and -20, which refreshList feeds to setSelectionFromTop. The
   	 * playlist state and current index are stored too, and commit writes synchronously.
   	 */
   	private void saveListPosition()
   	{
    	int listIndex = getListView().getFirstVisiblePosition();
	    View item = getListView().getChildAt(0);
	    int topItem = item == null ? 0 : item.getTop();
	    
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
	    {
		    SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	            editor.putInt("listIndex", listIndex);
	            editor.putInt("listTop", topItem);
	            if (playlist != null)
			    {
		        	editor.putString("playerState", playlist.getState().name());
		        	editor.putInt("currentTrack", playlist.getCurrentIndex());
			    }
	            editor.commit();
	        }
	    }
   	}
   	
   	/**
   	 * The activity's playlist is published through setCurrentPlaylist before the SAVE intent
   	 * starts, so it is in place when the manager handles the request.
   	 */
   	final void savePlaylist()
   	{
        Intent serviceIntent = new Intent("com.brivitro.usahits.Radio122189.PlaylistManager.action.SAVE", null, this, Radio122189_PlaylistManager.class);
        serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122189_playlist.json");
        Radio122189_PlaylistManager.setCurrentPlaylist(playlist);
   		startService(serviceIntent);
   	}
   	
   	/**
   	 * The mode goes to both the activity's list and the service's list, which may be different
   	 * objects, and is stored as PLAYLIST_MODE in the AudioActivity preferences; a null or empty
   	 * message, as the options menu passes, shows no toast.
   	 */
   	private void setPlaylistMode(PlaylistMode mode, String message)
   	{
   		if (playlist != null)
   		{
   			playlist.setMode(mode);
   		}
		AudioService service = audioService;
		Playlist currentPlaylist = service != null ? service.getPlaylist() : null;
   		if (currentPlaylist != null)
   		{
   			currentPlaylist.setMode(mode);
   		}

		SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
   	}

   	/**
   	 * Same pattern as setPlaylistMode for the repeat mode, except the service receives the mode
   	 * directly and it is stored as REPEAT_MODE.
   	 */
   	private void setRepeatMode(RepeatMode mode, String message)
   	{
   		if (audioService != null)
   		{
   			audioService.setRepeatMode(mode);
   		}
   		if (playlist != null)
   		{
   			playlist.setRepeatMode(mode);
   		}

		SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
   	}
   	
   	/**
   	 * Priority: the activity's playlist, then the service, then SEQUENTIAL when neither exists.
   	 */
   	final PlaylistMode getPlaylistMode()
   	{
   		PlaylistMode mode = null;
   		if (mode == null)
   		{
   	   		if (playlist != null)
   	   		{
   	   			mode = playlist.getMode();
   	   		}
   	   		else if (audioService != null)
   	   		{
   	   			mode = audioService.getMode();
   	   		}
   	   		else
   	   		{
   	   			mode = PlaylistMode.SEQUENTIAL;
   	   		}
		}
		return mode;
   	}
 	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position saveListPosition stored, defaulting to row 0 at offset 0. On an initial load with
	 * both playlist and service present it decides on auto-play once and clears initialLoad.
	 */
	void refreshList(ListView list)
	{
		if (list != null)
		{
	        if (getListAdapter() == null)
	        {
	       		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122189));
	        }
	        else
	        {
	        	PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();  
	        	if (adapter != null)
	        	{
	        		adapter.setPlaylist(playlist);
	        	}
	        }
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
		    {
	            int listIndex = prefs.getInt("listIndex", 0);
	            int topItem = prefs.getInt("listTop", 0);
	            getListView().setSelectionFromTop(listIndex, topItem);
	        }
	        
	        if (initialLoad && playlist != null && audioService != null)
	        {
	        	AudioService service = audioService;
		        boolean sameTracks = playlist.isSameAs(service.getPlaylist());
		        // A preparing service, or one paused on a different list, is restarted on track 0
		        // of this list; for example a service paused on another playlist gives sameTracks
		        // false and playTrack(0) runs.
		        if (service.isPreparing() || (service.isPaused() && !sameTracks))
		        {
		        	playTrack(0);
		        }
		        
		        initialLoad = false;
	        }
			
		}
	}

	/**
	 * Clears the fetch state and posts the display work to the handler, so it runs on the main
	 * thread whatever thread the caller is on.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		loadTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new TrackInfoPoster(this, item, metadata));
		}
	}

	/**
	 * Only a metadata object other than the StreamMetadata.empty() instance, compared by
	 * reference, adds the song title and the status block; artist, album and year are always reset
	 * to empty and may be filled afterwards by TrackInfoCallback.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				// An item titled "Hits" with song "Tune" gives "Hits", two line separators, then
				// "Tune".
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			// Five lines: online when the stream status is non-zero and offline otherwise, then
			// current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStreamStatus() != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
				.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newline)
				.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newline)
				.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
				.toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * True only for a non-empty URI whose cache file exists, and false whenever the cache service
	 * is not bound.
	 */
	boolean isCached(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachePath(uri)).exists();
	}

	// Hands the freshly loaded playlist to the audio service, keeping its current track and state
	// when it still plays the same list.
	void syncServicePlaylist(Playlist newList)
	{
		// With no list on the service yet, the new list is simply installed.
		if (audioService != null && newList != null)
		{
			Playlist temp = audioService.getPlaylist();
			if (temp != null)
			{
				Playlist.checkState();

				// When the service's list already matches the activity's playlist, no index is
				// carried over and only the state is copied.
				if (!temp.matches(playlist))
				{
					// A service list for a different playlist is left untouched and the method
					// returns without handing the new list over.
					if (!temp.isSameAs(newList))
					{
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise that item is looked up in the new list, first as an item and
					// then by URI, giving -1 when absent.
					int index = temp.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(temp.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null)
						{
							index = newList.indexOf(selectedItem);
							if (index == -1)
							{
								index = newList.indexOf(selectedItem.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's current index as
					// it was.
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before the service receives
				// it.
				newList.setState(audioService.getState());
			}
			audioService.setPlaylist(newList);
			audioService.refreshPlaylist();
		}
	}
	
	/**
	 * True only when audioService is set and holds a list that isSameAs reports as this activity's
	 * playlist; receivers and controls use it to ignore other lists.
	 */
	final boolean isPlaylistActive()
	{
		return audioService != null &&
                playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	
    /**
     * Returns true when no TelephonyManager is available or the reported phone type is anything
     * other than PHONE_TYPE_NONE; the ringtone menu entry and type 1 in setTrackAs depend on it.
     */
    private boolean isWifiOnly()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        
        return result;
    }

	/**
	 * Prefers the service's current track name, skipping an empty or no-track name, plus the
	 * item's URI when shareable; for example a track named Song with a shareable URI u gives the
	 * listening_to text for Song, a space, then u. Without a current service item it describes the
	 * playlist's current item, and if the text is still empty it names the station.
	 */
	private Intent buildShareIntent()
	{
	    String what = "";
	    if (audioService != null && audioService.hasCurrentItem())
		{
	    	String current = audioService.getTrackName();
        	if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track)))
        	{
        		what = getString(R.string.listening_to, current);
        	}
	    	
	    	AudioItem url = audioService.getCurrentItem();
	    	if (url != null && url.isUriShareable())
        	{
		        if (what.length() > 0)
		        {
		        	what += " ";
		        }
		        what += url.getUri();
        	}
		}
	    else if (playlist != null && playlist.getCurrentIndex() != -1)
	    {
	    	what = trackDescription(playlist.getCurrentItem());
	    }
 	    if (what.length() == 0)
	        what = getString(R.string.listening_to, ShareHelper.getStationName(this, themeStyle));
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, what);
		return share;
	}

	/**
	 * Selects the index in the playlist and reads the item at the same position from the adapter,
	 * so both must list tracks in the same order. The service gets this playlist and auto-play off
	 * before the play intent carries the index; if unbound, the same intent is used to bind,
	 * otherwise the display refreshes at once.
	 */
	void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
    	AudioItem selectedItem = (AudioItem)getListAdapter().getItem(index);
        if (selectedItem != null && audioService != null)
        {
   			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			
			boolean startPlaying = false;
			audioService.setAutoPlay(startPlaying);
			Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			start.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
		    startService(start);
            // Clearing the view field makes the next updateNowPlaying take the title from the
            // service.
            trackTitleView = null;
            
            if (!isBound)
			{
		        bindRequested = true;
		        bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
			}
            else
            {
        	    updateNowPlaying();
            }
        }
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text still reaches
	 * onSaveInstanceState.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView  = (TextView) findViewById(R.id.track_title);
		}
    	if (trackTitleView != null)
    	{
        	trackTitleView.setText(title);
    	}
	}

	void setTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView  = (TextView) findViewById(R.id.time_current);
		}
    	if (currentTimeView != null)
    	{
        	currentTimeView.setText(time);
    	}
	}

    /**
     * Pause shows and play hides only while playing and this activity's list is the service's;
     * every other case shows play and hides pause. The stop button is left as it is.
     */
    void updateControls(boolean isPlaying)
	{
    	boolean isCurrent = isPlaylistActive();

    	if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying && isCurrent)
			{
		    	playButton.setVisibility(View.GONE);
			}
			else
			{
		    	playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying && isCurrent)
			{
		    	pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
		    	pauseButton.setVisibility(View.GONE);
			}
    	}
	}

	/**
	 * Acts only while this activity's list is the service's. The title is taken from the service
	 * only when no title view is cached, so a title set by a receiver is not overwritten; a
	 * position of -1 shows 0:00, and a playing service starts PositionUpdater a second later.
	 */
	final void updateNowPlaying()
	{
		AudioService service = audioService;
		if (service != null && isPlaylistActive())
        {
            if (service.hasCurrentItem())
            {
		    	if (trackTitleView == null)
		    	{
		    		setTrackTitle(service.getTrackName());
		    	}

                int position = service.getPosition();
                if (position != -1)
                {
        			setTimeText(TimeFormatter.format(position));
                }
                else
                {
                	setTimeText("0:00");
                }

                if (service.isPlaying() && currentTimeView != null)
    	    	{
                	currentTimeView.postDelayed(positionUpdater, 1000);
    	    	}
            }
            else
            {
        		setTimeText("0:00");
            }

	    	updateControls(service.isPlaying());
        }
	}
	
	/**
	 * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String name = null;
		
		switch (type)
		{
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private void showRefreshProgress()
	{
		// without a refresh item yet, remember to show the progress once the menu is created
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}
	
	/**
	 * Clearing refreshPending too stops a later onCreateOptionsMenu from showing the spinner
	 * again.
	 */
	final void hideRefreshProgress()
	{
	    if (refreshItem != null)
	    {
			refreshItem.setActionView(null);
	    }
		refreshPending = false;
	}
	
	/**
	 * Requires external storage in the mounted state, a playlist and a valid item that is not a
	 * stream; ringtones (type 1) also need isWifiOnly to return true, while notification and alarm
	 * types do not. SetRingtoneService receives the item, the playlist folder and the type, and
	 * reports back through SetRingtoneReceiver. Each failed condition shows its own toast.
	 */
	private void setTrackAs(int index, int type)
	{
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
        	if (playlist != null)
        	{
        		AudioItem selectedItem = null;
        		
        		if (playlist.isValidIndex(index))
        		{
        			selectedItem = playlist.getItem(index);
        		}
            	if (selectedItem != null)
	            {
            		boolean isStream = selectedItem.getMediaType().isStream();
            		if (isStream)
            		{
            	        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            		}
            		else if (isWifiOnly() || type != 1)
            		{                    
	            		Intent ringtone = new Intent(this, SetRingtoneService.class);
	            		ringtone.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", selectedItem);
	            		ringtone.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	            		ringtone.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
	            		startService(ringtone);
            		}
            		else
            		{
            	        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            		}
	            }
	            else
	            {
		            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
        	}
        	else
        	{
		        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

	}
	
	/**
	 * One Toast is reused, so quick repeated messages replace the shown text instead of queuing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
        	if (toast == null)
	        {
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
        	if (toast != null)
        	{
        		toast.setText(message);
        		toast.show();
        	}
		}
	}
	
	/**
	 * A null URI counts as not new; any other counts as new unless it equals the last failed
	 * metadata URI.
	 */
	boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastMetadataHtml);
	}
	
	/**
	 * Builds "Title (Artist, Album, Year)", dropping absent parts and the parentheses when all
	 * three are absent, then appends the URI when shareable; an item without a title is described
	 * by its URI alone. The result is always wrapped in the listening_to string.
	 */
	private String trackDescription(AudioItem item)
	{
		String what = "";
		
    	if (item != null)
    	{
    		String title = item.getTitle();
    		if (title != null && title.length() > 0)
	        {
		        String artist = item.getArtist();
		        String album = item.getAlbum();
		        String year = item.getYear();
		        boolean haveArtist = artist != null && artist.length() > 0;
		        boolean haveAlbum = album != null && album.length() > 0;
		        boolean haveYear = year != null && year.length() > 0;
		        
		        what = title;
	        	// For title "T" with album "A" and year "Y" but no artist the text becomes "T (A,
	        	// Y)".
	        	if (haveArtist || haveAlbum || haveYear)
				{
		    		what += " (";
		    		if (haveArtist)
		    		{
		    			what += artist;
		    			if (haveAlbum)
		    			{
			    			what += ", " + album;	
		    			}
		    			if (haveYear)
		    			{
		        			what += ", " + year;	
		    			}
		    		}
		    		else if (haveAlbum)
		    		{
		    			what += album;
		    			if (haveYear)
		    			{
		        			what += ", " + year;	
		    			}
		    		}
		    		else if (haveYear)
		    		{
		    			what += year;
		    		}
		    		what += ")";
				}
				
				if (item.isUriShareable())
	        	{
			        if (what.length() > 0)
			        {
			        	what += " ";
			        }
			        what += item.getUri();
	        	}
	        }
	        else
	        {
		    	String uri = item.getUri();
	        	if (uri != null && uri.length() > 0)
	        	{
	        		what = item.getUri();
	        	}
	        }
    	}

        return getString(R.string.listening_to, what);
	}

	// The helpers of this activity.

	/**
	 * Holds the bound audio service; on the first load it hands the service this playlist and
	 * lets refreshList decide on auto-play.
	 */
	static final class AudioConnection implements ServiceConnection
	{
		final Radio122189 radio;

		AudioConnection(Radio122189 radio)
		{
			this.radio = radio;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder; the cast throws otherwise.
			radio.audioService = (AudioService) ((ServiceBinder) service).getService();
			radio.isBound = true;
			// The onStart call found no service; now the title, time and buttons can be filled.
			radio.updateNowPlaying();
			// A service paused on this playlist is shown as the Paused broadcast shows it.
			if (radio.isPlaylistActive() && radio.audioService.isPaused())
			{
				radio.updateControls(false);
				radio.progressTicker.stop();
			}
			// On a fresh start the playlist built before binding is handed over now, and
			// refreshList then runs its one-time auto-play check.
			if (radio.initialLoad && radio.playlist != null)
			{
				radio.syncServicePlaylist(radio.playlist);
				radio.refreshList(radio.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			radio.isBound = false;
		}
	}

	/**
	 * Holds the bound cache service and points it at this activity's own cache file.
	 */
	static final class CacheConnection implements ServiceConnection
	{
		final Radio122189 radio;

		CacheConnection(Radio122189 radio)
		{
			this.radio = radio;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			// Each connection points the cache service at this activity's own cache file.
			radio.cacheService.switchTo("Radio122189_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			radio.cacheService = null;
		}
	}

	/**
	 * Toggles the time view on each tick so that it blinks.
	 */
	static final class ProgressCallback implements Runnable
	{
		final Radio122189 radio;

		ProgressCallback(Radio122189 radio)
		{
			this.radio = radio;
		}

		@Override
		public void run()
		{
			if (radio.currentTimeView != null)
			{
				// Two ticks make one full blink: visible, then invisible.
				radio.currentTimeView.setVisibility(radio.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				radio.blinkVisible = !radio.blinkVisible;
			}
		}
	}

	/**
	 * Shows the playback position and runs again a second later while the service plays.
	 */
	static final class PositionUpdater implements Runnable
	{
		final Radio122189 radio;

		PositionUpdater(Radio122189 radio)
		{
			this.radio = radio;
		}

		@Override
		public void run()
		{
			AudioService service = radio.audioService;
			if (service != null)
			{
				int position = service.getPosition();
				if (radio.seekBar != null)
				{
					radio.seekBar.setProgress(position);
				}
				// -1 means no position and shows 0:00.
				radio.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Rescheduling happens only while playing, so the chain ends on pause or stop.
				if (service.isPlaying() && radio.currentTimeView != null)
				{
					radio.currentTimeView.postDelayed(radio.positionUpdater, 1000);
				}
			}
		}
	}

	/**
	 * Closing the track-info dialog, by its button or by cancelling it, ends its showing.
	 */
	static final class OkClickListener implements DialogInterface.OnClickListener
	{
		final Radio122189 radio;

		OkClickListener(Radio122189 radio)
		{
			this.radio = radio;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			radio.showingTrackInfo = false;
		}
	}

	static final class DialogCancelListener implements DialogInterface.OnCancelListener
	{
		final Radio122189 radio;

		DialogCancelListener(Radio122189 radio)
		{
			this.radio = radio;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			radio.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the progress dialog cancels the running track-info fetch.
	 */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener
	{
		final Radio122189 radio;

		ProgressCancelListener(Radio122189 radio)
		{
			this.radio = radio;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Without a running task, for example after the fetch finished, nothing more is done.
			if (radio.loadTask != null)
			{
				radio.loadTask.cancel(true);
				radio.loadTask = null;
				radio.pendingItem = null;
				// removeDialog discards the dialog so the next showDialog(3) builds it afresh.
				radio.removeDialog(3);
			}
		}
	}

	/**
	 * Restores the track-info dialog's saved scroll offset once it has laid out.
	 */
	static final class ScrollPoster implements Runnable
	{
		final Radio122189 radio;
		final ScrollView scrollView;

		ScrollPoster(Radio122189 radio, ScrollView scrollView)
		{
			this.radio = radio;
			this.scrollView = scrollView;
		}

		@Override
		public void run()
		{
			scrollView.scrollTo(0, radio.trackInfoScrollY);
		}
	}

	/**
	 * Receives a stream's metadata; a failed fetch records the stream so it is not fetched again.
	 */
	static final class MetadataCallback implements TrackLoadCallback
	{
		final Radio122189 radio;
		final AudioItem item;

		MetadataCallback(Radio122189 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onLoaded(StreamMetadata metadata)
		{
			radio.showTrackInfo(item, metadata);
		}

		@Override
		public void onError(String url, int code)
		{
			// Only these two codes record the URI; other failures leave it so a later request
			// fetches again.
			if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE || code == MetadataFetchTask.ERROR_UNPARSEABLE)
			{
				radio.lastMetadataHtml = url;
			}
		}
	}

	/**
	 * Receives a file's tags and shows them in the track-info dialog.
	 */
	static final class TrackInfoCallback implements TrackInfoListener
	{
		final Radio122189 radio;
		final AudioItem item;

		TrackInfoCallback(Radio122189 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			radio.loadTask = null;
			radio.pendingItem = null;
			// setTrackInfo with empty metadata sets the item's title and description and blanks
			// the tags, which the lines below then fill; a null info keeps them empty.
			radio.setTrackInfo(item, StreamMetadata.empty());
			if (info != null)
			{
				radio.trackInfoArtist = info.getArtist();
				radio.trackInfoAlbum = info.getAlbum();
				radio.trackInfoYear = info.getYear();
			}
			radio.removeDialog(3);
			radio.trackInfoScrollY = 0;
			// The flag is set before showDialog because onPrepareDialog fills dialog 2 only while
			// it is set.
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}

	/**
	 * Shows the track-info dialog with the given stream metadata; ErrorPoster shows it with the
	 * item's own title and description only.
	 */
	static class TrackInfoPoster implements Runnable
	{
		final Radio122189 radio;
		final AudioItem item;
		final StreamMetadata metadata;

		TrackInfoPoster(Radio122189 radio, AudioItem item, StreamMetadata metadata)
		{
			this.radio = radio;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run()
		{
			radio.setTrackInfo(item, metadata);
			show();
		}

		final void show()
		{
			// Same closing sequence as TrackInfoCallback: progress dialog removed, scroll reset,
			// flag set, then dialog 2 shown.
			radio.removeDialog(3);
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}

	static final class ErrorPoster extends TrackInfoPoster
	{
		ErrorPoster(Radio122189 radio, AudioItem item)
		{
			super(radio, item, StreamMetadata.empty());
		}
	}

	/**
	 * Without an item there is no track info to show.
	 */
	static final class EmptyItemPoster implements Runnable
	{
		final Radio122189 radio;

		EmptyItemPoster(Radio122189 radio)
		{
			this.radio = radio;
		}

		@Override
		public void run()
		{
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
