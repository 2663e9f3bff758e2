/*
 * Runs the radio screen: a list of the playlist's tracks with play, pause, stop, previous and next
 * controls, a per-track context menu and a track-info dialog. An expandable playlist is loaded,
 * expanded and saved by the Radio122183_PlaylistManager service, which reports back to
 * Radio122183$PlaylistManagerReceiver; otherwise onCreate builds the playlist straight from
 * resource arrays. onStart binds AudioService and registers three receivers that call the
 * package-private helpers here to update the views, and onStop undoes both. Playback commands
 * reach AudioService as startService intents after setPlaylist hands it this screen's playlist.
 * Track-info text, the pending fetch item and scroll state survive recreation through the
 * saved-state bundle.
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

public class Radio122183 extends SherlockListActivity implements View.OnClickListener 
{
	private static boolean firstRun = true;
	/**
	 * Posts track-info results and errors back to the thread that created the activity.
	 */
	private final Handler handler = new Handler();

	private static ActionBarStyler styler = new ActionBarStyler();
	private static final String MAIN_COLOR_DARK = "#bebebe";
	/**
	 * ARGB colour with alpha 0x7F, roughly half transparent, laid over the background frosting
	 * view.
	 */
	private static final int COLOR_BACK_FROSTING = 0x7F333333;
	
	/**
	 * Bundle key for lastBad7Html; onSaveInstanceState writes it and onCreate reads it back.
	 */
	private static final String BAD7_HTML_CHECKSUM_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String PROGRESS_ACTIVE_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), sent as the MAX_AGE_MILLISECS
	 * extra when the saved playlist is loaded.
	 */
	private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;
	/**
	 * A max age of zero, sent in place of PLAYLIST_MAX_AGE when the activity is recreated while
	 * track info was shown or being fetched.
	 */
	private static final long SHORT_TIMEOUT = 0;
	/**
	 * File name given to the playlist manager for loading, for expanding with a save, and for
	 * saving.
	 */
	private static final String SAVED_PLAYLIST = "Radio122183_playlist.json";
	/**
	 * Id set on every playlist built here; the hasSameId checks against the service's playlist
	 * depend on it.
	 */
	private static final String PLAYLIST_ID = "Radio122183/radio_playlist_502729_504518_122183";
	
	private static final String POST_SHARE_HISTORY = "share_history.xml";
	/**
	 * Keys in the activity's own preferences, written by saveListPosition alongside listIndex and
	 * listTop.
	 */
	private static final String PLAYER_STATE_KEY = "playerState"; 
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Preferences file in which setPlaylistMode and setRepeatMode store the chosen mode names.
	 */
	private static final String PREFS_NAME = "com.brivitro.usahits.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Context-menu items use one of these as the group id to pick the action, and the list row
	 * position as the item id. onCreateContextMenu adds only the ringtone, notification, alarm,
	 * share and track-info groups.
	 */
	private static final int MENU_ORDER_DEFAULT = 0;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_AFTER_DOWNLOADING = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_DEFAULT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CLEAR_POINTER = 18;
	private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;
	
	/**
	 * Track-info dialog text: setTrackInfo fills it, onPrepareDialog shows it, and it is kept
	 * across recreation in the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, and it is saved in the
	 * bundle while set.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch, cancelled in onDestroy and cleared once a result is posted.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares stream URIs against this value, and a match skips the metadata fetch;
	 * volatile, so a write made on one thread is seen on others.
	 */
	volatile String lastBad7Html;
	
	/**
	 * Stays -1 until onCreate resolves the theme through ShareHelper.
	 */
	int themeId = -1;
	/**
	 * True when the track arrays need expanding through the playlist manager; it drives loading in
	 * onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a start without saved state; updateList uses it once to auto-play the first
	 * track.
	 */
	boolean firstLaunch;
	private boolean retainingConfig;
	/**
	 * List scroll state from onRestoreInstanceState, applied and then cleared in onResume.
	 */
	private Parcelable listState;
	private View trackInfoView;
	/**
	 * The refresh action item, or null before the options menu exists or when refresh has been
	 * removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem exists, so onCreateOptionsMenu can
	 * show it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private PlayerType playerType = PlayerType.STREAM;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	Playlist playlist;		//playlist loaded and managed by activity
	/**
	 * Null whenever no service is connected, so nearly every method checks it before use.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	PendingTask pendingTask;
	/**
	 * Last text given to setTrackTitle; it is kept even without a title view and saved in the
	 * bundle.
	 */
	String statusText;
	
	private Toast toast = null;
	/**
	 * Added to a list row position to get the playlist index, in row clicks and in both
	 * context-menu callbacks.
	 */
	private int listOffset;
	boolean showingTrackInfo;
	TextView timeCurrentView;
	SeekBar seekBar;

	/**
	 * Each receiver is non-null only while it is registered, from onStart to onStop.
	 */
	private Radio122183$AudioServiceReceiver audioServiceReceiver;
	private Radio122183$SetRingtoneReceiver setRingtoneReceiver;
	private Radio122183$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cleared in onStop after unbinding; playTrack binds again only while it is false.
	 */
	boolean bound = false;
	/**
	 * Set once a bind has been sent, so onStart does not bind a second time.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide both which context items are added and whether their action runs when the
	 * item is selected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	/**
	 * Chooses between a share action provider and removing the share item in onCreateOptionsMenu.
	 */
	private boolean showShareAction = false;
	private CacheUpdateTask cacheUpdateTask;
	boolean blinkVisible = false;
	boolean audioReady;
	private int rotation = -1;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);
	/**
	 * The ticker and the tick runnable both call back into this activity; updateNowPlaying posts
	 * tickRunnable one second later while playing.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new ProgressTickerListener(this));
	Runnable tickRunnable = new TickRunnable(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		// The controls are inflated into the stub, and a stub that yields no view is hidden
		// instead.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
		    View mainView = musicControlsStub.inflate();
		    if (mainView == null)
		    	musicControlsStub.setVisibility(View.GONE);
		    else
		    {
				TextView mTextView = (TextView) mainView.findViewById(R.id.track_title);
				if (mTextView != null)
					try {
					// parseColor throws IllegalArgumentException for a bad colour string, and the
					// text then keeps its layout colour.
					mTextView.setTextColor(Color.parseColor(MAIN_COLOR_DARK));
					} catch (IllegalArgumentException e) { }
		    }
		}
		// Each button is looked up only if it is not cached yet, then routes its clicks to
		// onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		if (themeId == -1)
			themeId = ShareHelper.getThemeId(this);
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			ShareHelper.setupActionBar(bar, false, styler.getTitle(this, "list"));
			ShareHelper.applyTheme(this, bar, themeId);
		}
		ListView listView = getListView();
		
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		View frontView = findViewById(R.id.background_frosting);
		if (frontView != null) frontView.setBackgroundColor(COLOR_BACK_FROSTING);
		
		// true while track info is shown or still being fetched
		boolean trackInfoPending;
		
		if (savedInstanceState != null)
		{	//Restore data from Bundle
			// Both showingTrackInfo and a local copy take the saved flag.
			boolean showing = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBad7Html = savedInstanceState.getString(BAD7_HTML_CHECKSUM_KEY);
			String logString = "got mLastBad7Html: " + lastBad7Html;
			
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// Pending if a fetch item was saved; otherwise it matches whether the dialog was
			// showing.
			trackInfoPending = gettingTrackInfoItem != null ? true : showing;
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y_KEY, 0);
			
			// Puts the last title text back into the title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_ACTIVE_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		}
		else
			trackInfoPending = false;
		// Set before the load decision, so that updateList, reached from the non-expandable
		// branch, can auto-play on a fresh start.
		firstLaunch = savedInstanceState == null;
		// When the manager is idle, this screen starts its own load or builds the playlist. When
		// the manager is busy, the result arrives through the playlist receiver instead.
		if (!Radio122183_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio122183_track_types, R.array.Radio122183_track_files);
			if (playlistExpandable) 
			{
				needRefreshAction = true;
				
				// A fresh start with no dialog gives a max age of 86,400,000 ms; a recreation with
				// track info showing or pending gives 0.
				long timeoutSecs = !showingTrackInfo && !trackInfoPending 
						? PLAYLIST_MAX_AGE : SHORT_TIMEOUT;
				startPlaylistLoad(timeoutSecs);
			}
			else
			{
				// Non-expandable tracks are built straight from the four resource arrays with
				// repeat off and shown at once, with no round trip to the manager.
				playlist = new PlaylistExpander(this)
					.setId(PLAYLIST_ID).setResources(this,
						R.array.Radio122183_track_files, 
						R.array.Radio122183_track_titles,
						R.array.Radio122183_track_descriptions,
						R.array.Radio122183_track_types)
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwnerClassName(getClass().getName())
					.build();
				updateList(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes both flags, setting them to the same result; a
				// recreation keeps the values restored from the bundle above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio122183_track_types, R.array.Radio122183_track_files);
			}
			// An expand in progress shows the spinner, which waits for the menu if needed.
			if (Radio122183_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// The hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityLifecycleHelper.onActivityCreate(this,		
			(LinearLayout)findViewById(R.id.contentLayout));
		UiHelper.setup(this);		
		// The display rotation is read once, here.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}// end onCreate

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Item ids carry info.position, not this index, and onContextItemSelected adds listOffset
		// again.
		int index = info.position + listOffset;
		
		// Rows beyond the playlist, or a missing playlist, get no menu entries.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem selectedItem = playlist.getItem(index);
			
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.getTitle());
				// Track info is offered only for rows that resolve to an item; other rows get a
				// generic header.
				menu.add(MENU_GROUP_SHOW_TRACK_INFO, info.position, MENU_ORDER_DEFAULT, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a phone radio, as reported by
			// isCellularDevice.
			if (canSetRingtone)
				if (isCellularDevice())		//cell phone
					menu.add(MENU_GROUP_RINGTONE, info.position, MENU_ORDER_DEFAULT, R.string.audio_context_menu_ringtone);
			if (canSetNotification)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, info.position, MENU_ORDER_DEFAULT, R.string.audio_context_menu_notification_sound);
			if (canSetAlarm)
				menu.add(MENU_GROUP_ALARM_SOUND, info.position, MENU_ORDER_DEFAULT, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(MENU_GROUP_SHARE, info.position, MENU_ORDER_DEFAULT, R.string.audio_context_menu_share);
		}
	}

	/* context menu item selected */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		
		int index = item.getItemId();
		// Items with id -1 were not built from a row, so the superclass handles them.
		if (index == -1)
		{
			handled = super.onContextItemSelected(item);
			return handled;
		}
		
		index += listOffset;
		// Service commands are collected here and started once, after the switch.
		Intent newIntent = null;
		boolean updateList = false;
		
		switch (item.getGroupId())
		{
			case MENU_GROUP_RINGTONE:
				if (canSetRingtone)
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (canSetNotification)
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (canSetAlarm)
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			case MENU_GROUP_SHARE:
				if (canShare)
				{
					Intent shareIntent = null;
					// The share text comes from buildNowPlayingText; a missing item or playlist
					// shows a toast instead of sending an intent.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							String nowPlaying = buildNowPlayingText(selectedItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case MENU_GROUP_SHOW_TRACK_INFO:
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					
					if(selectedItem != null)
					{
						selectedItem.getMediaType().isLiveStream();
						// The item is stored first because onPrepareDialog reads it to start the
						// fetch when the progress dialog appears.
						gettingTrackInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_PLAY_AFTER_DOWNLOADING:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					// Only cacheable, non-live items can be downloaded. A bound cache service is
					// called directly; otherwise the service is started with the URI and the
					// autoplay extra.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getMediaType().isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.download(selectedItem.getUri(), false, true);
						else
						{
							Intent downloadIntent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", selectedItem.getUri());
							downloadIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					// Same path as above, but with autoplay false.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getMediaType().isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.download(selectedItem.getUri(), false, false);
						else
						{
							Intent downloadIntent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", selectedItem.getUri());
							downloadIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service, as there is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
						audioCacheService.cancelDownload(selectedItem.getUri());
				}
				break;
			// Both play groups do the same thing.
			case MENU_GROUP_PLAY:
				playTrack(index);
				break;
			case MENU_GROUP_PLAY_DEFAULT:
				playTrack(index);
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the service is playing this playlist and the
					// row is its current track. The service playlist is refreshed and autoplay
					// turned off before the command is sent.
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
					{
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						newIntent = new Intent(audioService.getTogglePlayAction(), null, 
							this, audioService.getClass());
					}
				}				
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null)
				{
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
					{
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						newIntent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
					}
				}
				break;
			case MENU_GROUP_CLEAR_POINTER:
				if (audioService != null && playlist != null)
				{	
					// Saved progress for the row is reset to 0. When the row is the service's
					// current track, the service also drops that track. The list is redrawn only
					// if something changed.
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
					{
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.clearCurrentTrack();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(index), 0); 
						updateList = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							updateList = true;
						}
					}		
					if (updateList)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case MENU_GROUP_DELETE_CACHED_FILE:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						// Calls the cache service directly when it is bound; otherwise sends a
						// DELETE intent carrying the URI.
						if (audioCacheService != null)
							audioCacheService.deleteCached(selectedItem.getUri());
						else
						{
							Intent deleteIntent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", selectedItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			// Groups not listed here go to the superclass, whose result is returned.
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		if (newIntent != null)
			startService(newIntent);
		
		return handled;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		MenuInflater supportMenuInflater = getSupportMenuInflater(); 
		supportMenuInflater.inflate(
				R.menu.radio_list_options_menu, menu);
		// With the share action on, its provider gets a history file and the current share intent;
		// otherwise the share item is removed.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName(POST_SHARE_HISTORY);
					Intent shareIntent = createShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The default menu is appended after the list menu.
		supportMenuInflater.inflate(
			R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// earlier is shown now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	    
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		boolean handled = false;
		
		switch (item.getItemId()) 
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// The list position is saved before the playlist is rebuilt, so updateList can restore
			// it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			// handled stays false for the shuffle items, so after the mode changes they also pass
			// to ShareHelper and the superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists.
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default: 
				break;
		}
		// Items not handled above go to ShareHelper first, then to the superclass.
		if (!handled && ShareHelper.handleOptionsItem(this, item))
			handled = true;
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onClick(View contextView) 
	{	
		Intent contextIntent = null;
		if (contextView != null)
		{
			int id = contextView.getId();
			// Play hands this playlist to the service and starts the current track, or track 0 if
			// there is no playlist; player type 3 goes along, as in onStart.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					contextIntent = new Intent(audioService.getStartAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					contextIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", trackIndex);
					contextIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
				}
			}//play
			else if (id == R.id.pause)
			{
				if (audioService != null)
					contextIntent = new Intent(audioService.getTogglePlayAction(),
							null, this, audioService.getClass());
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					contextIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local pointer moves and the rows redraw, with no playback
				// started.
				if (isPlayingPlaylist())
				{
					contextIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
				}
				else
				{ //Move to the previous track in the UI
					if (playlist != null)
					{
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					contextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
				}
				else
				{	//Update the current track in the UI
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles between sequential and shuffle, with a toast naming the new state.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the start
				// is getRepeatMode, which is OFF, so the first tap picks ONE_TRACK.
				RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : getRepeatMode();
				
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
						break;
				}
			}
		
			// At most one service intent is sent per click.
			if (contextIntent != null)
				startService(contextIntent);
		}
	}

	/** Looks for the saved position and initializes the list */
	void updateList(ListView listView)
	{
		if (listView != null)
		{
			// The adapter is created once; later calls swap the playlist into the existing
			// PlaylistAdapter.
			if (getListAdapter() == null)	//set adapter first time
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122183));
			else
			{	
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}				
			int index;
			int top;
			
			// Restores the position stored by saveListPosition; with nothing stored, this is row 0
			// at offset 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				index = prefs.getInt("listIndex", 0);
				top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Auto-play happens once per fresh start, and only after a service is connected.
			// firstLaunch stays true until then, so a later call can still do it.
			if (firstLaunch && playlist != null && audioService != null)
			{
				boolean listIsPlaying = playlist.hasSameId(audioService.getPlaylist());
				
				// && binds tighter than ||, so track 0 plays when the service is idle, or when it
				// is stopped and holds another playlist. A stopped service already holding this
				// playlist is left alone unless it also reports idle.
				if (audioService.isIdle() || audioService.isStopped() && !listIsPlaying)
				{
					playTrack(0);
				}
				firstLaunch = false;
			}
		}
	}
	
	/**
	 * True when there is no telephony manager, or when the phone type is anything but
	 * PHONE_TYPE_NONE.
	 */
	private boolean isCellularDevice()
	{
		TelephonyManager manager = (TelephonyManager)
			getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Picks the share text in this order: the service's current track (its title, then a shareable
	 * URI), else the playlist's current item, else the station name. For example, title "X" with
	 * shareable URI "u" gives the listening_to text for "X" followed by " u".
	 */
	private Intent createShareIntent()
	{	
		String nowPlaying = "";
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String trackTitle = audioService.getNowPlayingText();
			// The "no track" placeholder is never shared as a title.
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
			{
				nowPlaying = getString(R.string.listening_to, trackTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isUriShareable())
			{
				if (nowPlaying.length() > 0)
					nowPlaying = nowPlaying + " ";
				nowPlaying = nowPlaying + audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlaying.length() == 0)
			nowPlaying = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return shareIntent;
	}

	@Override
	public void onBackPressed() 
	{
		ActivityLifecycleHelper.onActivityBackPressed(this);
        super.onBackPressed();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Without the menu item the request is only recorded, and onCreateOptionsMenu applies it
	 * later.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem == null)
			startProgressWhenReady = true;
		else
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
	}
	
	/**
	 * Also drops any deferred request, so a later menu build shows no spinner.
	 */
	final void hideRefreshProgress() 
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		
		startProgressWhenReady = false;
	}

	/**
	 * Shows the service's current track title, position and play state.
	 */
	final void updateNowPlaying() 
	{
		// Does nothing unless the service is playing this screen's playlist.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is rewritten only after trackTitleView has been cleared, as playTrack
				// and onStop do; setTrackTitle then finds the view again.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int seekPosition  = audioService.getPosition();
				// -1 means the service has no position, which is shown as 0:00.
				if (seekPosition != -1)
				{
					setTimeText(TimeFormatter.formatTime(seekPosition));
				}
				else
				{
					setTimeText("0:00");
				}
				// While playing, tickRunnable refreshes the clock one second later.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(tickRunnable, 1000);
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Playlists match by id, not by object identity.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
			result = playlist.hasSameId(audioService.getPlaylist());
		return result;
	}
	
	void updatePlayPauseButtons(boolean playing)
	{
		// When both buttons are found, exactly one of play and pause is visible; pause shows only
		// while this playlist is playing.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) 
	{
		// Maps the row to a playlist index; negative indexes are ignored.
		int index = listOffset + position;
		
		if (index >= 0)
		{
			playTrack(index);
		}
		super.onListItemClick(list, view, position, id);
	}
	
	/**
	 * maxAge is in milliseconds; results come back as the manager broadcasts registered in
	 * onStart.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent loadIntent = new Intent(
				"com.brivitro.usahits.Radio122183.PlaylistManager.action.LOAD", null,
				Radio122183.this, Radio122183_PlaylistManager.class);
		loadIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
		loadIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Sets the index on the playlist before anything else, so the service receives it as the
	 * current track.
	 */
	void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		// The row item comes from the adapter at the playlist index; nothing is sent unless it
		// resolves to an item and a service is connected.
		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
		
		if (selectedItem != null && audioService != null)			
		{
			audioService.setPlaylist(playlist);			
			audioService.refreshPlaylist();
			// Autoplay is switched off, and the track index goes into the START intent.
			audioService.setAutoPlay(false);
			Intent tryIntent = new Intent(audioService.getStartAction(),
					null, this, audioService.getClass());
			
			tryIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
			startService(tryIntent);
			// Forces updateNowPlaying to write the new title.
			trackTitleView = null;
			// If not yet bound, binds with the same intent; if already bound, updates the views
			// now.
			if (!bound)
			{
				bindRequested = true;
				bindService(tryIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}
	
	private void saveListPosition()
	{
		// Saves the first visible row and its top offset in pixels: row 5 scrolled 12 px off the
		// top stores 5 and -12, which updateList restores with setSelectionFromTop. It also stores
		// the playlist's player state name and current index; commit writes synchronously.
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = view == null ? 0 : view.getTop();
		
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					editor.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name()); 
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Builds a playlist with only the id, modes and owner set, and places it in the manager's
	 * static slot. The manager gets the resource array ids and the file name in the intent and is
	 * asked to save after expanding. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	final void expandPlaylist()
	{
		Intent expandListIntent = new Intent(
				"com.brivitro.usahits.Radio122183.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio122183_PlaylistManager.class);
		Playlist mPlaylist = new PlaylistExpander(this)
		.setId(PLAYLIST_ID)
		.setSource(PlaylistSource.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwnerClassName(this.getClass().getName()).build();
		if (mPlaylist != null)
		{
			Radio122183_PlaylistManager.setCurrentPlaylist(mPlaylist);
			expandListIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio122183_track_files);
			expandListIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio122183_track_titles);
			expandListIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio122183_track_descriptions);
			expandListIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio122183_track_types);
			
			expandListIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
					SAVED_PLAYLIST);
			expandListIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandListIntent);
			showRefreshProgress();
		}
		else
		{
			// If no playlist could be built, the list is refreshed with the current one.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}
	
	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, stores its name
	 * under PLAYLIST_MODE in PREFS_NAME, then shows alertText as a toast when it is non-empty.
	 */
	private void setPlaylistMode(PlaylistMode newMode, String alertText)
	{
		if (playlist != null)
		playlist.setPlaylistMode(newMode);
		
		Playlist syncList = null;
	
		if (audioService != null)
			syncList = audioService.getPlaylist();
	
		if (syncList != null)
	    	syncList.setPlaylistMode(newMode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	 	if (prefs != null)
	 	{
	 		SharedPreferences.Editor editor = prefs.edit();
	 		if (editor != null)
	 		{
	 			editor.putString(PLAYLIST_MODE_KEY, newMode.name());
	 			editor.commit();
	 		}
	 	}
	 	if (alertText != null && alertText.length() > 0)
	 		showToast(alertText);
	}
	
	/**
	 * Updates the same three places, except that the service gets the mode through its own setter.
	 */
	private void setRepeatMode(RepeatMode newMode, String alertString)
	{
			
	    if (audioService != null)
	    	audioService.setRepeatMode(newMode);
	
	    if (playlist != null)
			playlist.setRepeatMode(newMode);
	 	
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	 	if (prefs != null)
	 	{
	 		SharedPreferences.Editor editor = prefs.edit();
	 		if (editor != null)
	 		{
	 			editor.putString(REPEAT_MODE_KEY, newMode.name());
	 			editor.commit();
	 		}
	 	}
	 	if (alertString != null && alertString.length() > 0)
	 		showToast(alertString);
	}
		
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is created lazily and reused, with its text replaced on each call.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Returns this playlist's mode, else the service's, else SEQUENTIAL. New, loaded and expanded
	 * playlists all take this mode.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode result = null;
		
		if (result == null)
		{
			if (playlist != null)
				result = playlist.getPlaylistMode();
			else if (audioService != null)
					result = audioService.getPlaylistMode();
			else
				result = PlaylistMode.SEQUENTIAL;
		}
		return result;
	}	
	
	/**
	 * Always OFF; loaded and expanded playlists, and the repeat cycle, start from this value.
	 */
	static RepeatMode getRepeatMode()
	{
		return RepeatMode.OFF;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// onPause clears this flag again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	final void setTrackTitle(String title)
	{		
		// statusText is set even when there is no title view, so the receivers' "no track" checks
		// and the saved state still see it.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{	
			trackTitleView.setText(title);
		}
	}

	void setTimeText(String time)
	{	
		// Finds the time view lazily, and does nothing if the layout has none.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}
	
	private String getSoundTypeName(int sound_type)
	{
		String result = "";
		switch (sound_type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				// Any type other than the three RingtoneManager types throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + sound_type);
		}
		return result;
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist is present, the index is
	 * valid with an item, the item is not a live stream, and, for ringtones, that there is a phone
	 * radio; each failure shows its own toast. Only then is SetRingtoneService started with the
	 * item, folder and type, and its result broadcasts go to Radio122183$SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int sound_type)
	{
		boolean externalMediaAvailable = false;
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
			externalMediaAvailable = true;
		
		if (externalMediaAvailable)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				
				if (playlist.isValidIndex(index))
					selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					if (selectedItem.getMediaType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isCellularDevice() && sound_type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent ringtoneIntent = new Intent(Radio122183.this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", selectedItem);
							ringtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							ringtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", sound_type);
							startService(ringtoneIntent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}	
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * With a title, the album, artist and year follow in parentheses, comma-separated with empty
     * ones skipped, then a shareable URI after a space: title "Song", album "", artist "Band",
     * year "1999" gives "Song (Band, 1999)". Without a title the URI stands alone, or "" if the
     * URI is empty. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
		String format;
		String album;
		String year;
		String artist;
		
	    if (audioItem != null)
	    {
	    	format = audioItem.getTitle();
		    if (format != null && format.length() > 0)
		    {
		    	album = audioItem.getAlbum();
		    	artist = audioItem.getArtist();
		    	year = audioItem.getYear();
		    	boolean hasAlbum = album != null && album.length() > 0;
		    	boolean hasArtist = artist != null && artist.length() > 0;
		    	boolean hasYear = year != null && year.length() > 0;
	
		    	if (hasAlbum || hasArtist || hasYear)
		    	{
		    		format = format + " (";
		    		if (hasAlbum)
		    		{
		    			format = format + album;
		    			if (hasArtist)
		    				format = format + ", " + artist;
		    			if (hasYear)
		    				format = format + ", " + year;
		    		}
		    		else if (hasArtist)
		    		{
		    			format = format + artist;
		    			if (hasYear)
		    				format = format + ", " + year;
		    		}
		    		else if (hasYear)
		    			format = format + year;
		    		format = format + ")";
		    	}
		    	if (audioItem.isUriShareable())
		    	{
		    		if (format.length() > 0)
		    			format = format + " ";
		    		format = format + audioItem.getUri();
		    	}
		    }
		    else
		    {
		    	format = audioItem.getUri();
		    	if (format != null && format.length() > 0)
		    		format = audioItem.getUri();
		    	else
		    		format = "";
		    }
	    }
	    else
	    	format = "";
	    // A null item gives the listening_to text around an empty string.
	    return getString(R.string.listening_to, format);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int dialogId) 
	{
		Dialog result = null;
		switch (dialogId) 
		{
			case DIALOG_ABOUT:
				result = DialogFactory.createAboutDialog(this);
				break;
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState look up its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this)).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// GettingTrackInfoCancelListener handles cancelling the progress dialog.
				progressDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
				break;
			default:
				result = super.onCreateDialog(dialogId);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) 
	{
		super.onPrepareDialog(dialogId, dialog);
		
		if (dialogId == DIALOG_TRACK_INFO)
		{	
			// Fills the dialog only while showingTrackInfo is set. Each section's heading, rule
			// and text are shown only when its value is non-empty, and hidden otherwise.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView mTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (mTextView != null)
					{	
						String test = trackInfoTitle;
						if (test != null && test.length() > 0)
						{	
							mTextView.setText(trackInfoTitle);
						}
						else
						{	
							// An empty title shows a placeholder instead.
							mTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View hideView = trackInfoView.findViewById(R.id.artist_heading);
					View hrView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (hideView != null)
							hideView.setVisibility(View.VISIBLE);
						if (hrView != null)
							hrView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (hideView != null)
							hideView.setVisibility(View.GONE);
						if (hrView != null)
							hrView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					hideView = trackInfoView.findViewById(R.id.album_heading);
					hrView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (hideView != null)
							hideView.setVisibility(View.VISIBLE);
						if (hrView != null)
							hrView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (hideView != null)
							hideView.setVisibility(View.GONE);
						if(hrView != null)
							hrView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
					hideView = trackInfoView.findViewById(R.id.year_heading);
					hrView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (hideView != null)
							hideView.setVisibility(View.VISIBLE);
						if (hrView != null)
							hrView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (hideView != null)
							hideView.setVisibility(View.GONE);
						if (hrView != null)
							hrView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					hideView = trackInfoView.findViewById(R.id.shoutcast_heading);
					hrView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (hideView != null)
							hideView.setVisibility(View.VISIBLE);
						if (hrView != null)
							hrView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(hideView != null)
							hideView.setVisibility(View.GONE);
						if(hrView != null)
							hrView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
					hideView = trackInfoView.findViewById(R.id.description_heading);
					hrView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(hideView != null)
							hideView.setVisibility(View.VISIBLE);
						if(hrView != null)
							hrView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so that it runs after the dialog's layout pass.
								scrollView.post(new ScrollRunnable(this, scrollView));
							}
						}
					}
					else
					{
						if(hideView != null)
							hideView.setVisibility(View.GONE);
						if(hrView != null)
							hrView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO && gettingTrackInfoItem != null)
		{
			AudioItem item = gettingTrackInfoItem;
			// Live streams get a metadata fetch unless the URI equals lastBad7Html; in that case
			// empty metadata is posted at once, without a fetch.
			if (item.getMediaType().isLiveStream())
			{
				if (isNewHtml(item.getUri()))
				{
					gettingTrackInfoItem = item;
					HttpMetadataListener listener = new HttpMetadataListener(this, item);
					MetadataFetchTask streamTask = new MetadataFetchTask(listener);
					
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { item.getUri() });
				}
				else
				{
					postTrackInfo(item, StreamMetadata.empty());
				}
			}
			else
			{	
				gettingTrackInfoItem = item;
				AssetMetadataListener listener = new AssetMetadataListener(this, item);
				// Assets are opened under the playlist folder when one is set: folder "tracks"
				// with URI "a.mp3" opens "tracks/a.mp3". Items that are not assets are fetched
				// over HTTP.
				if (item.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					trackInfoTask = assetTask;
					try 
					{
						String fileName;
						fileName = item.getUri();
						String folder = playlist.getFolder();
						if (folder != null && !"".equals(folder))
						{
							fileName = folder + "/" + fileName; 
						}
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						assetTask.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// On IOException the pending state is cleared before the error runnable is
						// posted, so no fetch is left recorded as running.
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null)
							handler.post(new Radio122183TrackInfoErrorRunnable(this, item));
					}	
				}
				else
				{
					HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
					trackInfoTask = httpTask;
					httpTask.execute(new String[] { item.getUri() });
				}
			}
		}
		else if(dialogId == DIALOG_GETTING_TRACK_INFO && gettingTrackInfoItem == null)
		{
			// If the dialog is shown with no item to fetch, it gets a NoTrackInfoRunnable.
			if(handler != null)
				handler.post(new NoTrackInfoRunnable(this));
		}
	}

	void postTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// Clears the pending fetch first, so a later save does not record it, then hands the
		// result to the handler's thread.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Radio122183ShowTrackInfoRunnable(this, item, metadata));
	}

	void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// With real metadata, two line separators and the song title are appended to the title.
		// The shoutcast text then has five lines: online or offline (a non-zero status means
		// online), current and unique listeners, peak, max and bitrate.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = item.getTitle();
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0
						? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
						Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
						Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
						Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
						Integer.valueOf(metadata.getBitrate()))).toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections;
		// the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	boolean isCached(String uri)
	{
		// Needs a bound cache service and a non-empty URI; the answer is whether a file exists at
		// the service's cache path.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedFilePath(uri)).exists();
	}

	/** Hands the given playlist to the audio service, keeping the service's current track. */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlayerList = audioService.getPlaylist();
			if (audioPlayerList != null)
			{
				Playlist.checkState();
				// When the service's playlist is not the same as this screen's and its id differs,
				// it belongs elsewhere, so the method returns without handing anything over.
				if (!audioPlayerList.isSameAs(playlist))
				{
					if (!audioPlayerList.hasSameId(newPlaylist))
						return;
					// Keeps the service's current track. Its index is reused if it still points at
					// the service's current item; otherwise the item is looked up in the new list,
					// first as an item, then by URI. For example, if index 3 no longer holds the
					// playing item and that item is found at 5 in the new list, the new list moves
					// to 5.
					int newTrackIndex = audioPlayerList.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.isSame(
						audioPlayerList.getItem(newTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem audioTrack = audioService.getCurrentItem();
						if (audioTrack != null)
						{
							newTrackIndex = newPlaylist.indexOf(audioTrack);
							if (newTrackIndex == -1)
								newTrackIndex = newPlaylist.indexOfUri(audioTrack.getUri());
						}
						else
							newTrackIndex = -1;
					}
					// An index of -1 or one out of range leaves the new list's current index as it
					// is.
					if (newPlaylist.isValidIndex(newTrackIndex))
						newPlaylist.setCurrentIndex(newTrackIndex);
				}
				// The play state is copied whenever the service had a playlist.
				newPlaylist.setState(audioService.getState());
			}
			// When the service had no playlist, the new one is simply handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	void stopProgressTicker()
	{
		// Needs both the ticker and the time view; the time text is left visible after stopping.
		if (progressTicker != null && timeCurrentView != null)
		{
			progressTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar lazily, zeroes it and shows 0:00.
	 */
	void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	void startProgressTicker()
	{
		if (progressTicker != null)
			progressTicker.start();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) 
	{
		super.onSaveInstanceState(savedState);
		// The list state is saved in the bundle and also kept in listState.
		listState = getListView().onSaveInstanceState();
		savedState.putParcelable("listState", listState);
		
		if (gettingTrackInfoItem != null)
			savedState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);

		savedState.putString(BAD7_HTML_CHECKSUM_KEY, lastBad7Html);
		savedState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		
		// The dialog's scroll offset is captured only while the dialog shows; otherwise no scroll
		// value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt(SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedState.putBoolean(PROGRESS_ACTIVE_KEY, startProgressWhenReady);
		savedState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		savedState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
		// onCreate reads this back under the same key.
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) 
	{
		super.onRestoreInstanceState(savedState);
		// Applied to the list in onResume.
		listState = savedState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onActivityResume(this);
	}

	//onPause
	@Override
	protected void onPause() 
	{
		ActivityLifecycleHelper.onActivityPause(this);
		super.onPause();
		
		// The position is saved each time the screen leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	//onStop
	@Override
	protected void onStop() 
	{
		super.onStop();
		// Expandable playlists are saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio122183_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		// Unbinding and clearing both flags lets onStart bind again.
		if (bound)
		{
			unbindService(audioServiceConnection);
			bound = false;
			bindRequested = false;
		}
		// Each receiver is unregistered and nulled, so onStart registers a new one.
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
		// Cached views are dropped so they are looked up again later, and the spinner is cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		
		ActivityLifecycleHelper.onActivityStop(this);
	}

	/**
	 * The playlist reaches the manager through its static setter; the intent carries only the file
	 * name.
	 */
	final void savePlaylist() 
	{
		Intent saveIntent = new Intent(
				"com.brivitro.usahits.Radio122183.PlaylistManager.action.SAVE", null,
				this, Radio122183_PlaylistManager.class);
		
		saveIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
		
		Radio122183_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	//onDestroy
	@Override
	protected void onDestroy()
	{
		ActivityLifecycleHelper.onActivityDestroy(this);	
		super.onDestroy();
		
		// Cancels a running fetch, drops the pending item and releases the service reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		
		this.audioService = null;
		if (this.albumArtView != null)
		{
			this.albumArtView.setImageDrawable(null);
			this.albumArtView.setBackgroundDrawable(null);
			this.albumArtView = null;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Acts only for expandable playlists: an EXPANDED status expands again, SAVED reloads with
		// a one-day max age, and other statuses do nothing.
		if (playlistExpandable)
		{	
			ActivityLifecycleHelper.restart();
			PlaylistStatus status = Radio122183_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(PLAYLIST_MAX_AGE);
		}
	}
	
    @Override
    protected void onStart() 
    {
        super.onStart();
        
        ActivityLifecycleHelper.onActivityStart(this);
        ShareHelper.applyThemeColors(getSupportActionBar(), themeId);
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds once, with a START intent carrying player type 3; bound and bindRequested prevent
        // repeat binds.
        if (!bound && !bindRequested)
        {
        	this.bindRequested = true;
        	Intent startIntent = new Intent(
        			"com.brivitro.usahits.audio.action.START", null,
        			this, AudioService.class);
			
			startIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
			
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
        }

		// Each receiver's filter lists the actions that its onReceive checks.
		if (audioServiceReceiver == null)
		{
        	IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio122183$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
        	IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio122183$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) 
		{
			IntentFilter filter = new IntentFilter(
					"com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brivitro.usahits.Radio122183.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio122183$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
        // Brings the views up to date with a service that is already connected.
        updateNowPlaying();
    }//end onStart

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * False for null, and for the URI recorded in lastBad7Html.
	 */
	boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBad7Html);
	}
}
