/*
 * A list activity that shows a radio playlist and drives an AudioService through intents. onStart
 * binds to the service and registers three broadcast receivers; onStop saves, unbinds and
 * unregisters them, so service-driven UI updates happen only between those two calls. The playlist
 * is built at once from resource arrays or, when expandable, requested from
 * Radio122190_PlaylistManager through LOAD, EXPAND and SAVE intents whose results return through
 * the playlist receiver. Buttons, list clicks and both menus become service intents that carry a
 * playlist index, and mode changes are also written to shared preferences. The track-info dialogs
 * (ids 2 and 3) fetch data asynchronously and keep their fields across recreation in the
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

public class Radio122190 extends SherlockListActivity
	implements View.OnClickListener
{
	private static boolean sAutoPlayEnabled = true;

	/**
	 * Fixed URI given to every playlist this activity builds, both in onCreate and in
	 * expandPlaylist.
	 */
	final static String INSTANCE_PLAYLIST_URI = "Radio122190/radio_playlist_502729_504518_122190";
	
	/**
	 * Shared styler that supplies the action bar title in onCreate.
	 */
	private static ActionBarStyler sActionBarHelper = new ActionBarStyler();
	
	/**
	 * -1 means the theme hasn't been read yet; onCreate fills it once from ShareHelper, and the
	 * action bar styling and share text both use it.
	 */
	int themeId = -1;

	/**
	 * Replaced in onStart from the podcast preferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Cleared in onStop after unbinding. Together with bindRequested, it keeps onStart and
	 * playTrackAt from calling bindService twice.
	 */
	boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called and cleared only in onStop, so a bind still in progress
	 * isn't repeated.
	 */
	private boolean bindRequested = false;

	/**
	 * This flag and the next three gate both the context menu entries and their handlers in
	 * onContextItemSelected; an entry is added and acted on only when its flag is true.
	 */
	private boolean ringtoneMenuEnabled = false;

	private boolean notificationMenuEnabled = false;

	private boolean alarmMenuEnabled = false;

	private boolean shareMenuEnabled = true;

	/**
	 * Chooses between a share action provider and removing the share item in onCreateOptionsMenu.
	 */
	private boolean shareActionEnabled = false;
	
	boolean blinkVisible = false;
	
	/**
	 * Created with the activity, so the track-info runnables it posts run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int rotation = -1;

	private Radio122190$AudioServiceReceiver audioReceiver;
	private Radio122190$SetRingtoneReceiver ringtoneReceiver;
	private Radio122190$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Passed to bindService in onStart and playTrackAt, and to unbindService in onStop.
	 */
	private ServiceConnection serviceConnection = new PlaybackConnection(this);
	private ServiceConnection playlistServiceConnection = new CacheConnection(this);

	// Playlist shown in the list
	Playlist playlist;
	
	/**
	 * True when the playlist comes from the playlist manager service rather than straight from the
	 * resource arrays. It is kept across recreation and decides whether onStop saves the playlist
	 * and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Null until the connection supplies the service, and set back to null in onDestroy; every
	 * caller checks it first.
	 */
	AudioService audioService;
	
	/**
	 * Bound state of the cache service; cache actions fall back to started intents when
	 * audioCacheService is null.
	 */
	boolean cacheServiceBound;
	
	// Audio cache service
	AudioCacheService audioCacheService;
	
	PendingTask pendingRequest;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask3 playlistTask;
	
	// Progress indicator
	ProgressTicker progressHelper = new ProgressTicker(new IndicatorBlinkTask(this));
	
	// Current position audio timer
	Runnable timeUpdater = new ProgressUpdateTask(this);
	
	// Audio position bar
	SeekBar seekBar;
	
	// Current position text
	TextView timeCurrentView;
	
	// Current track title
	private TextView trackTitleView;
	
	// Text shown in the track title view
	String statusText;
	
	/**
	 * Released in onDestroy by clearing both of its drawables.
	 */
	private ImageView albumArtView;
	
	// Set on a fresh launch, cleared once the list has been filled
	boolean initialLoad;
	
	/**
	 * The three control buttons are found lazily and kept; updatePlayPauseButtons looks them up
	 * again when they are null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// Set while the configuration is changing
	private boolean configChanging;

	// Indicate that we need to add an action in order to show a progress ring
	private boolean needRefreshAction;

	// We deferred showing the refresh progress circle
	private boolean progressPending;
	
	// Refresh action menu item, if showing
	private MenuItem refreshMenuItem;

	// Offset added to list positions to get playlist indexes
	private int listOffset;

	// We are showing the track info screen
	boolean showingTrackInfo;

	// Track whose info is being fetched
	AudioItem trackInfoItem;

	/**
	 * Current asynchronous track-info fetch. It is cancelled in onDestroy and cleared by
	 * scheduleTrackInfo once a result is posted.
	 */
	TrackInfoTask trackInfoFetchTask;

	// Last stream URI for which bad HTML was received
	volatile String lastBadHtml;

	// Scroll offset for track info view
	int trackInfoScrollY;

	// Formatted track info for the track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Track info dialog view
	private View trackInfoView;

	// Saved list view state
	private Parcelable listState;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		ActivityLifecycleHelper.onBackPressed(this);

		super.onBackPressed();	
	}

	/**
	 * Writes the time text, finding the view on first use; if the layout has no such view, the
	 * call does nothing.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) this.findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}
	
	/**
	 * Plays the track at playlist index root. The activity's playlist moves to that index, the
	 * service is given the playlist, and a play intent carrying TRACK_INDEX is started. The item
	 * is checked through the list adapter at the same index; with no item or no service nothing
	 * starts, although the playlist index has already moved. If the service isn't bound yet, the
	 * same intent is used to bind.
	 */
	private void playTrackAt(int root)
	{
		if (playlist != null)
			playlist.setCurrentIndex(root);
		
		AudioItem item = (AudioItem) this.getListAdapter().getItem(root);
		
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", root);
				
				startService(intent);
				
				// Dropping the cached title view makes updateTimeDisplay, which writes the
				// now-playing text only when that view is null, set the title again.
				this.trackTitleView = null;

				if (!serviceBound)
				{	
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}			
				else
				{
					// Once bound, the time text and buttons are refreshed straight away; otherwise
					// the connection is left to do it.
					updateTimeDisplay();
				}
			}
		}
	}

	/**
	 * Routes the control buttons. Play, pause and stop need a bound service and go through it as
	 * started intents. Prev and next use the service only when it is playing this playlist;
	 * otherwise they move the local playlist pointer and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					// Resumes at the playlist's current index, or index 0 when there is no
					// playlist.
					int folder = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					
					intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", folder);

					intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
						
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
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
				// isPlaylistActive also guarantees audioService is non-null, so the service can be
				// dereferenced here without a check.
				if (this.isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						
					startService(intent);
				}
				else
				if (playlist != null)
				{
					playlist.moveToPrevious();
					
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();					
				}
			}
			else if (id == R.id.next)
			{
				if (this.isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						
					startService(intent);
				}
				else
				if (playlist != null)
				{
					playlist.moveToNext(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();					
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL is switched to SEQUENTIAL, so the toggle always
				// lands on one of the two modes.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				else
					this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the current mode
				// counts as OFF, so a tap sets ONE_TRACK on the service and in preferences.
				RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

				switch (mode)	
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Context menu items carry the list position as their item id. Adding listOffset turns it into
	 * a playlist index; for example, position 3 with offset 0 is index 3. The group id then picks
	 * the action. An item id of -1, or an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		
		int menuItem = item.getItemId();
		
		if (menuItem != -1)
		{
			// The offset is applied here rather than in onCreateContextMenu, because the menu is
			// built with the raw position.
			int root = menuItem + this.listOffset;

			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneMenuEnabled)
					{
						this.setItemAsSound(root, RingtoneManager.TYPE_RINGTONE);
					}
					break;
	
				case 2:
					if (notificationMenuEnabled)
					{
						this.setItemAsSound(root, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
	
				case 3:
					if (alarmMenuEnabled)
					{
						this.setItemAsSound(root, RingtoneManager.TYPE_ALARM);
					} 
					break;
				
				case 4:
					// Fire a send intent describing the selected track
					if (this.shareMenuEnabled)
					{
						Intent intent = null;
						
						if (playlist != null)
						{
							AudioItem sound = playlist.getItem(root);
								
							if (sound != null)
							{
								String text = buildNowPlayingText(sound);
								
								// Falls back to a "listening to" line naming the station when the
								// track text comes out empty.
								if ("".equals(text))
									text = this.getString(R.string.listening_to, ShareHelper.getStationName(this, this.themeId));
	
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();					
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();					
						}
								
						if (intent != null)
							this.startActivity(intent);
					}
					break;
					
				// Remembers the track and opens dialog 3, the progress dialog. Its onPrepareDialog
				// starts the fetch and later replaces it with the info dialog.
				case 6: // Track info
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(root);
				
						if (track != null)
						{
							track.getType().isStream();
			 
							trackInfoItem = track;
							
							this.showDialog(3);
						}
					}
					break;
				
				// Play the selected track
				case 15:
					this.playTrackAt(root);
					break;

				// Play the selected track
				case 14:
					this.playTrackAt(root);
					break;

				// Pause the selected track if it is the one playing
				case 16:
					// Pause, stop and reset act on the service only when the selected row is the
					// current track of the very playlist the service holds.
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(root))
						{
							audioService.refresh();
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						
							startService(intent);
						}
					}
					break;
			
				// Stop the selected track if it is the one playing
				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(root))
						{
							audioService.refresh();
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						
							startService(intent);
						}
					}
					break;
			
				// Reset the saved progress of the selected item
				case 18:
					// For the service's current track, the service also drops that track before
					// the cached progress is reset. For any other row, only the cached progress is
					// reset, and only if the cache service is bound. The list redraws only when
					// one of these ran.
					if (audioService != null && playlist != null)
					{
						boolean updated = false;
						
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(root))
						{
							updated = true;
							
							audioService.refresh();
							audioService.setAutoPlay(false);
	
							audioService.clearCurrentTrack();
							
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(root), 0);
							}
						}
						else
						if (audioCacheService != null)
						{
							updated = true;
							
							audioCacheService.setProgress(playlist.getUri(root), 0);
						}
						
						if (updated)
						{
							// Update the icons
							BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
							
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
			
				// Download playlist item to cache
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(root);
						
						// Only downloadable, non-stream items are fetched. With the cache service
						// bound, the call goes straight to it; otherwise a DOWNLOAD intent starts
						// it with the URI and the autoplay flag. This case passes autoplay true,
						// and case 12 passes false.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isStream())
						{
							if (audioCacheService != null)
								audioCacheService.download(audioItem.getUri(), false, true);
							else
							{
								Intent intent;
								
								intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
								
								startService(intent);
							}
						}
					}
					break;
			
				// Download playlist item to cache
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(root);
						
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isStream())
						{
							if (audioCacheService != null)
								audioCacheService.download(audioItem.getUri(), false, false);
							else
							{
								Intent intent;
								
								intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
								
								startService(intent);
							}
						}
					}
					break;
			
				// Cancel item download to cache
				case 13:
					// Cancelling needs a bound cache service; unlike download and delete, there is
					// no intent fallback.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(root);

						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.getUri());
					}
					break;
			
				// Delete item from cache
				case 19:
					// Deletion goes straight to a bound cache service, or through a DELETE intent
					// when none is bound.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(root);

						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.getUri());
							}
							else
							{
								Intent intent;
								
								intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
								
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}

	/**
	 * Builds the screen and decides where the playlist comes from. It inflates the controls, wires
	 * the buttons, styles the action bar and restores the track-info fields from the bundle. Then
	 * it either asks the playlist manager for a playlist, builds one from the resource arrays, or
	 * waits on a load or expansion already under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		this.setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null)
		{			
			stub.setLayoutResource(R.layout.radio_controls);

			// -1 leaves the inflated root with the id it has in radio_controls.
			stub.setInflatedId(-1);
			
			View inflated = stub.inflate();
			
			if (inflated == null)
				stub.setVisibility(View.GONE);
			else
			{			
				TextView textView = (TextView) inflated.findViewById(R.id.track_title);
								
				if (textView != null)
				{
					// The colour string is parsed at runtime; a parse failure only leaves the
					// default title colour.
					final String text = "#bebebe";
					
					try
					{
						textView.setTextColor(Color.parseColor(text));
					}
					catch (IllegalArgumentException e)
					{
						// Don't care
					}
				}				
			}
		}
		
		if (this.playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		
		if (this.playButton != null)
			playButton.setOnClickListener(this);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		
		if (this.pauseButton != null)
			pauseButton.setOnClickListener(this);
				
		if (this.stopButton == null)
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		
		if (this.stopButton != null)
			stopButton.setOnClickListener(this);
		
		// Set the theme as soon as possible
		if (themeId == -1)
			themeId = ShareHelper.getThemeId(this);

        // themeId, read just above when still -1, is what styleActionBar and the share text use.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
    		ShareHelper.setDisplayHomeAsUpEnabled(actionBar, false, sActionBarHelper.getTitle(this, "list"));
    		
            ShareHelper.styleActionBar(this, actionBar, themeId);
        }
		
		final ListView listView = getListView();

		registerForContextMenu(listView);
		
		View frostingView = this.findViewById(R.id.background_frosting);
		
		if (frostingView != null)
		{
			// ARGB colour with alpha 0x7f, so the frosting layer is about half transparent over
			// the background.
			frostingView.setBackgroundColor(0x7f333333);
		}

		// The keys here must match those written in onSaveInstanceState, including the spelling
		// "LastBad7Html". A missing string key restores as null.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");			
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			
			// Set to null if never initialized
			if (this.statusText != null)
				this.setTrackTitle(statusText);
			
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Fresh launches only: updateListAdapter uses this flag to start track 0. The branch below
		// runs only when the playlist manager isn't already loading or expanding.
		initialLoad = savedInstanceState == null;
		
		// Read in the initial playlist from the static array
		if (!Radio122190_PlaylistManager.isLoadingOrExpanding(this))
		{
			// We can expand the playlist for this activity
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio122190_track_types, R.array.Radio122190_track_files);
			
			// Expandable playlists are loaded asynchronously with a freshness limit of
			// 24*60*60*1000 = 86,400,000 ms. The manager answers with PLAYLIST_LOADED, or with
			// PLAYLIST_NOT_LOADED, which triggers an expansion.
			if (playlistExpandable)
			{	
				// Mark that we need an action item
				this.needRefreshAction = true;
				
				// Start asynchronous playlist load if necessary
				long maxAge = 24 * 60 * 60 * 1000; // 1 day
				
				// Load immediately when restoring track info
				if (this.showingTrackInfo ||  trackInfoItem != null)
					maxAge = 0;
				
				this.requestPlaylistLoad(maxAge);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once.
				playlist = new PlaylistExpander(this)
				
						.setUri(INSTANCE_PLAYLIST_URI)
						
						.setResources(this, R.array.Radio122190_track_files, R.array.Radio122190_track_titles, R.array.Radio122190_track_descriptions, R.array.Radio122190_track_types)
						
						.setSource(PlaylistSource.AUTOMATIC)
						
						.setPlaylistMode(getPlaylistMode())
						
						.setRepeatMode(RepeatMode.OFF)
						
						.setActivityClassName(this.getClass().getName())
						
						.build();
					
				this.updateListAdapter(listView);
			}
		}
		else
		{
			// While the manager is busy, a fresh launch recomputes the expandable flag, while a
			// recreation keeps the restored one. If an expansion is running, the spinner is shown,
			// or deferred through progressPending until the menu exists.
			if (savedInstanceState == null)
			{
				// Get the "is expandable" setting
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio122190_track_types, R.array.Radio122190_track_files);
			}

			if (Radio122190_PlaylistManager.isExpanding(this))
				this.showRefreshProgress();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The content layout is passed to the lifecycle helper, which is also called from every
		// lifecycle method below.
		ActivityLifecycleHelper.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
		
		UiHelper.init(this);
		
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		
		if (display != null)
			this.rotation = display.getRotation();
	}

	/**
	 * Adds context entries only for a row whose position plus listOffset is a valid playlist
	 * index. Each entry's item id is the raw list position, and onContextItemSelected adds the
	 * offset back. The track-info entry also needs a non-null item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int root = info.position + this.listOffset;
		
		if (this.playlist != null && this.playlist.isValidIndex(root))
		{
			AudioItem sound = this.playlist.getItem(root);
			
			if (sound != null)
				menu.setHeaderTitle(sound.getTitle());
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (sound != null)
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		
			// The ringtone entry also needs isNonGsmPhone to be true, which means the device
			// reports a phone radio or no telephony manager.
			if (this.ringtoneMenuEnabled && this.isNonGsmPhone())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			
			if (this.notificationMenuEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

			if (this.alarmMenuEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		
			if (this.shareMenuEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dialog 0 is the about box. Dialog 2 is the track-info view, kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate progress shown while
	 * track info loads; cancelling it goes to CancelTrackLoadListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case 0:
				dialog = DialogFactory.createAboutDialog(this);
				break;

			case 2:
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
					
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissClickListener(this))
					.setOnCancelListener(new DismissCancelListener(this))
					.create();
				break;
			
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelTrackLoadListener(this));
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * Applies the repeat mode to the service and the playlist, then stores its name under
	 * REPEAT_MODE. A toast appears only for a non-empty message, and the options menu passes null.
	 */
	private void setRepeatMode(RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.setRepeatMode(mode);
		
		SharedPreferences prefs = this.getSharedPreferences("com.brivitro.usahits.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
								
				// Write changes out
				editor.commit();
			}
		}					

		if (msg != null && msg.length() > 0)
			this.showToast(msg);
	}

	/**
	 * Sets the mode on the activity's playlist and separately on the service's playlist object,
	 * which may differ. It then stores the mode name under PLAYLIST_MODE in the same preferences
	 * file as the repeat mode.
	 */
	private void setPlaylistMode(PlaylistMode mode, String msg)
	{
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(mode);
		
		SharedPreferences prefs = this.getSharedPreferences("com.brivitro.usahits.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
								
				// Write changes out
				editor.commit();
			}			
		}
		
		if (msg != null && msg.length() > 0)
			this.showToast(msg);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With the share action enabled, the menu item gets a provider fed by createShareIntent;
		// otherwise the item is removed.
		if (this.shareActionEnabled)
		{
	        MenuItem menuItem = menu.findItem(R.id.share);
	        
	        if (menuItem != null)
	        {
	            ShareActionProvider actionProvider = (ShareActionProvider) menuItem.getActionProvider();
	            
	            if (actionProvider != null)
	            {
	            	actionProvider.setShareHistoryFileName("share_history.xml");
	 
	            	actionProvider.setShareIntent(createShareIntent());
	            }
	        }
		}
		else
			menu.removeItem(R.id.share);
		
		inflater.inflate(R.menu.default_options_menu, menu);
	
		// The refresh item survives only for expandable playlists. A spinner requested before the
		// menu existed (progressPending) is applied now that the item can hold it.
		if (this.needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);				
			
			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track-info fetch, drops the service reference and releases the album art
	 * drawables after the superclass teardown.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityLifecycleHelper.onDestroy(this);
		
		super.onDestroy();

		AudioService audioService = this.audioService;

		if (trackInfoFetchTask != null)
		{
			trackInfoFetchTask.cancel(true);
			trackInfoFetchTask = null;
		}

		trackInfoItem = null;
		
		this.audioService = null;	
		
		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * The row position plus listOffset gives the playlist index; negative results are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int root = position + this.listOffset;
		
		if (root >= 0)
		{
			this.playTrackAt(root);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items marked unhandled fall through to ShareHelper and then to the superclass. The shuffle
	 * items always do so, even after changing the mode, and the repeat items do so when there is
	 * no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		 boolean handled = true;
		 
 	     switch (item.getItemId())
		{
 	     	case R.id.stop:
 	     		if (this.audioService != null)
 	     			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
 	     		
 	     		break;

 	     	case R.id.refresh:
 				// Saves the list scroll position and current track before the expansion replaces
 				// the playlist.
 				this.savePlaybackState();
 				this.expandPlaylist();
 				break;
			
			case R.id.share:
				this.startActivity(createShareIntent());
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(RepeatMode.OFF, null); 
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
				
			// This item always ends with the no-current-track toast, whether or not a playlist
			// exists.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService audioService = this.audioService;
				}
				
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
				break;

			default:
				handled = false;
		}
 	     
 	     // Short-circuit order: a handled item skips both ShareHelper and the superclass.
 	     return handled || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and playlist state on every pause, and clears the flag set by
	 * onRetainNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		ActivityLifecycleHelper.onPause(this);
		
		super.onPause();
		
		this.savePlaybackState();
		
		this.configChanging = false;		
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set. Dialog 3
	 * starts the fetch that will produce those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					
					if (text != null)
					{
						// An empty or missing title shows the "no title" string instead of a blank
						// line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							text.setText(trackInfoTitle);
						else
							text.setText(this.getString(R.string.track_has_no_title));
					}

					View header1 = trackInfoView.findViewById(R.id.artist_heading);
					View leader1 = trackInfoView.findViewById(R.id.artist_line);
					
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					// Each section's heading, rule line and text are shown together when its value
					// is non-empty, and all three are hidden otherwise. The same pattern repeats
					// for album, year, Shoutcast and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{						
						if (header1 != null)
							header1.setVisibility(View.VISIBLE);

						if (leader1 != null)
							leader1.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoArtist);
							
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header1 != null)
							header1.setVisibility(View.GONE);

						if (leader1 != null)
							leader1.setVisibility(View.GONE);
						
						if (text != null)
							text.setVisibility(View.GONE);
					}
					
					View header2 = trackInfoView.findViewById(R.id.album_heading);
					View leader2 = trackInfoView.findViewById(R.id.album_line);
					
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{						
						if (header2 != null)
							header2.setVisibility(View.VISIBLE);

						if (leader2 != null)
							leader2.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoAlbum);
							
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header2 != null)
							header2.setVisibility(View.GONE);

						if (leader2 != null)
							leader2.setVisibility(View.GONE);
						
						if (text != null)
							text.setVisibility(View.GONE);
					}
					
					View header3 = trackInfoView.findViewById(R.id.year_heading);
					View leader3 = trackInfoView.findViewById(R.id.year_line);
					
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{						
						if (header3 != null)
							header3.setVisibility(View.VISIBLE);

						if (leader3 != null)
							leader3.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoYear);
							
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header3 != null)
							header3.setVisibility(View.GONE);

						if (leader3 != null)
							leader3.setVisibility(View.GONE);
						
						if (text != null)
							text.setVisibility(View.GONE);
					}

					View header5 = trackInfoView.findViewById(R.id.shoutcast_heading);
					View leader5 = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView textView5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					text = textView5;

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{		
						if (header5 != null)
							header5.setVisibility(View.VISIBLE);

						if (leader5 != null)
							leader5.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header5 != null)
							header5.setVisibility(View.GONE);

						if (leader5 != null)
							leader5.setVisibility(View.GONE);
						
						if (text != null)
							text.setVisibility(View.GONE);
					}

					View header6 = trackInfoView.findViewById(R.id.description_heading);
					View leader6 = trackInfoView.findViewById(R.id.description_line);
					
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{						
						if (header6 != null)
							header6.setVisibility(View.VISIBLE);

						if (leader6 != null)
							leader6.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoDescription);
							
							text.setVisibility(View.VISIBLE);
							
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							
							// The scroll is posted so it runs after layout, letting
							// ScrollToPositionTask restore the saved offset once the description
							// has a height.
							if (scrollView != null)
								scrollView.post(new ScrollToPositionTask(this, scrollView));
						}							
					}
					else
					{
						if (header6 != null)
							header6.setVisibility(View.GONE);

						if (leader6 != null)
							leader6.setVisibility(View.GONE);
						
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
			}
		}
		else
		if (id == 3)
		{
			final AudioItem track = trackInfoItem;
			
			// Without a stored item, nothing is fetched and a posted task reports that track info
			// is unavailable.
			if (track != null)
			{
				if (track.getType().isStream())
				{
					// A stream URI equal to lastBadHtml skips the network fetch and goes straight
					// to the dialog with empty metadata; any other URI starts a metadata fetch.
					if (this.hasNewHtml(track.getUri()))
					{
						this.trackInfoItem = track;

						TrackLoadListener listener = new TrackLoadListener(this, track);
						
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						
						this.trackInfoFetchTask = metadataTask;

						metadataTask.execute(track.getUri());

					}
					else
					{
						this.scheduleTrackInfo(track, StreamMetadata.empty());
					}
				}
				else
				{
					this.trackInfoItem = track;
					
					// Non-stream tracks read their info either from an asset descriptor or over
					// HTTP, and both report through the same callback.
					TrackInfoCallback5 picasaCallback = new TrackInfoCallback5(this, track);
					
					if (track.isAsset()) // Read in asset track info
					{
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(picasaCallback);
						
						this.trackInfoFetchTask = assetInfoTask;

						try
						{
							String trackUri = track.getUri();
							
							// Asset tracks are opened relative to the playlist folder. For
							// example, folder "music" and URI "a.mp3" open "music/a.mp3", while an
							// empty or missing folder opens the URI as given.
							String assetFolder = this.playlist != null ? this.playlist.getFolder() : null;
							
							if (assetFolder != null && !"".equals(assetFolder))
								trackUri = assetFolder + "/" + trackUri;
							
							AssetFileDescriptor fd = this.getAssets().openFd(trackUri);
							
							assetInfoTask.execute(fd);
						} 
						catch (IOException e)
						{
							e.printStackTrace();
							
							// Can't show track info
							this.trackInfoFetchTask = null;
							// On an open failure, the fetch state is cleared before posting, so
							// the dialog is shown without fetched data.
							this.trackInfoItem = null;

							if (handler != null)
								handler.post(new ShowTrackInfoTask(this, track));
						}
					}
					else
					{
						HttpTrackInfoTask httpInfoTask = new HttpTrackInfoTask(picasaCallback);

						this.trackInfoFetchTask = httpInfoTask;

						httpInfoTask.execute(track.getUri());
					}
				}
			}
			else if (handler != null)
				handler.post(new UnableTrackInfoToastTask(this));
		}
	}
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		 return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only expandable playlists are refreshed on restart. An EXPANDED status expands again, and
	 * SAVED reloads if the saved copy is older than one day (86,400,000 ms). Other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
	
		if (this.playlistExpandable)
		{
			ActivityLifecycleHelper.onRestart();
			
			PlaylistStatus status = Radio122190_PlaylistManager.readStatus(this);
					
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload if stale (older than 1 day)
				long maxAge = 24 * 60 * 60 * 1000; // 1 day
				
				this.requestPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

		// The list state is only held here; onResume applies it once the list has its data.
		this.listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Restore the list view state
		if (this.listState != null)
		{
			// Applied once and then cleared, so later resumes keep the user's current scroll.
			this.getListView().onRestoreInstanceState(this.listState);
			
			this.listState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the flag.
		this.configChanging = true;		

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the list state and every track-info field so onCreate can rebuild an open dialog. The
	 * scroll offset is written only while the info dialog is showing; otherwise onCreate restores
	 * it as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle)
	{
		super.onSaveInstanceState(outBundle);
				
		this.listState = this.getListView().onSaveInstanceState();
		
		outBundle.putParcelable("listState", this.listState);

		if (this.trackInfoItem != null)
			outBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		
		outBundle.putString("LastBad7Html", this.lastBadHtml);

		outBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// Save scroll state if dialog was visible
		if (this.showingTrackInfo)
		{
			if (this.trackInfoView != null)
			{
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				
				if (scrollView != null)
				{
					this.trackInfoScrollY = scrollView.getScrollY();
					
					outBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}				
		}

		outBundle.putString("TrackInfoTitle", this.trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);			
		outBundle.putString("TrackInfoArtist", this.trackInfoArtist);
		outBundle.putString("TrackInfoYear", this.trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", this.trackInfoDescription);
		
		outBundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		
		outBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outBundle.putString("StatusText", this.statusText);
	}

	/**
	 * Reconnects everything onStop tore down. It binds to the audio service unless a bind is
	 * already done or pending, registers each receiver whose field is null, and finally refreshes
	 * the time display.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityLifecycleHelper.onStart(this);

		ShareHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
	
		// Set according to the settings
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the service if necessary
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			
			// The START action intent is used only for binding here; play intents come later from
			// the controls.
			Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
			
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
			
			filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new Radio122190$AudioServiceReceiver(this);
			
			// Each receiver field doubles as the "registered" flag, and onStop unregisters and
			// nulls it, so a start after a stop registers again.
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
					
			ringtoneReceiver = new Radio122190$SetRingtoneReceiver(this);
			
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.Radio122190.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.brivitro.usahits.Radio122190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122190.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brivitro.usahits.Radio122190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brivitro.usahits.Radio122190.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
					
			playlistManagerReceiver = new Radio122190$PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Shows the current position at once if the bound service is already playing this
		// playlist.
		this.updateTimeDisplay();
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the playlist task, unbinds, and unregisters every receiver. The cached
	 * views are dropped so later calls look them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio122190_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (playlistTask != null)
		{
			playlistTask.cancel(true);
			playlistTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(serviceConnection);
			
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioReceiver != null)
		{
			this.unregisterReceiver(audioReceiver);
				
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
				
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			this.unregisterReceiver(playlistManagerReceiver);
				
			playlistManagerReceiver = null;
		}
			
		trackTitleView = null;
		
		seekBar = null;
		
		// Clears the spinner and progressPending so a later start doesn't restore a stale spinner.
		this.hideRefreshProgress();
	
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioService = this.audioService;
	}

	/**
	 * True only with a bound service whose playlist isSameAs the activity's playlist. Most
	 * controls and every audio broadcast depend on this test.
	 */
	final boolean isPlaylistActive()
	{
		 return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	/**
	 * Shows pause and hides play only when playing is reported and this playlist is the active
	 * one; every other case shows play and hides pause. So exactly one of the two is visible
	 * whenever both buttons exist.
	 */
	private void updatePlayPauseButtons(boolean enabled)
	{
		boolean active;
		
		if (enabled)
			active = this.isPlaylistActive();
		else
			active = false;
			
		ImageButton playButton = this.playButton;
		
		if (playButton == null)
		{
			this.playButton = playButton = (ImageButton) this.findViewById(R.id.play);
		}
	
		if (playButton != null)
		{
			if (active)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		ImageButton pauseButton = this.pauseButton;
			
		if (pauseButton == null)
		{
			this.pauseButton = pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (active)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the text as statusText even when no title view exists, so it is still saved in the
	 * bundle and restored in onCreate.
	 */
	final void setTrackTitle(String statusText)
	{
		this.statusText = statusText;
		
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
			
		if (this.trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	/**
	 * Null or empty text shows nothing; otherwise the reused toast's text is replaced and shown.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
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
	 * Maps the three RingtoneManager types to display names for error toasts. Any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String sound = null;
		
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				sound = this.getString(R.string.alarm_sound);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				sound = this.getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				sound = this.getString(R.string.ringtone);
				break;
			
			default:
		    	throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return sound;
	}
	
	/**
	 * True when the URI is non-null and differs from the last URI that returned bad HTML. With no
	 * bad URI recorded, any non-null URI counts as new, and a null URI never does.
	 */
	private boolean hasNewHtml(String uri2)
	{
		boolean changed = false;

		{
		
			if (uri2 != null)
			{
				String badHtml = this.lastBadHtml;
				
				if (!uri2.equals(badHtml))
					changed = true;
			}
			
		}
		
		return changed;
	}

	/**
	 * Clears the fetch state before posting, so the dialog and a new request don't see a finished
	 * task as still running.
	 */
	private void scheduleTrackInfo(AudioItem track, StreamMetadata metadata)
	{
		trackInfoFetchTask = null;
		trackInfoItem = null;
			 
		if (handler != null)
			handler.post(new Radio122190TrackInfoRunnable(this, track, metadata));	
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a stream, and, for
	 * the ringtone type only, a phone radio. Each failed check shows its own toast. When all pass,
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setItemAsSound(int root, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem sound =  playlist.isValidIndex(root) ? playlist.getItem(root) : null;
					
				if (sound != null)
				{
					if (!sound.getType().isStream())
					{
						// Can't set a ringtone on a device without telephony
						if (this.isNonGsmPhone() || type != RingtoneManager.TYPE_RINGTONE)
						{
							// Fire an intent to the SetRingtoneService to actually set the ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", sound);
							intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());

							intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();					
						}
					}
					else
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG)
							.show();					
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();					
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();					
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG)
				.show();					
		}
	}
	
	private boolean isNonGsmPhone()
	{
		// A missing telephony manager counts as having a radio, so the method then returns true.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		
		// True unless the device reports that it has no phone radio
 		boolean deviceHasGsm = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return deviceHasGsm;
	}

	/**
	 * Hands the current playlist to the manager through its static setter, then starts SAVE with
	 * the file name shared with LOAD and EXPAND.
	 */
	final void savePlaylist()
	{
		Intent exit = new Intent("com.brivitro.usahits.Radio122190.PlaylistManager.action.SAVE", null, this, Radio122190_PlaylistManager.class);
		
		exit.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122190_playlist.json");

		Radio122190_PlaylistManager.setCurrentPlaylist(this.playlist);

		this.startService(exit);
	}

	/**
	 * Builds the share text. For an active service it is "listening to" plus the now-playing text,
	 * followed by the item URI when that URI is visible. Otherwise it describes the playlist's
	 * current track. If the text is still empty, the station name is used.
	 */
	private Intent createShareIntent()
	{
		String text = "";

		if (audioService != null && audioService.isActive())
		{
			String song = audioService.getNowPlayingText();
			
	    	// The no-track placeholder is not shared as a song name.
	    	if (song != null && song.length() > 0 && !song.equals(this.getString(R.string.no_track)))				
	    		text = this.getString(R.string.listening_to, song);

	    	// Streaming metadata
	    	AudioItem item = audioService.getCurrentItem();
	    	
	    	if (item != null && item.isUriVisible())
	    	{
	    		// A space separates the URI only when text precedes it, so no leading space
	    		// appears.
	    		String separator = text.length() > 0 ? " " : ""; 

	    		text += separator + item.getUri();
	    	}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			// Describe the current playlist track
			text = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		if ("".equals(text))
			text = this.getString(R.string.listening_to, ShareHelper.getStationName(this, this.themeId));

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		
		return intent;
	}
	
	/**
	 * Formats a track as "listening to" text. With a title, any non-empty artist, album and year
	 * are joined in brackets; for example, title "Song", artist "A", no album and year "1999" give
	 * "Song (A, 1999)". A visible URI is then appended after a space. Without a title the URI
	 * alone is used. A null item or an empty result still passes through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		
		if (item != null)
		{
			nowPlayingText = item.getTitle();
			
        	if (nowPlayingText == null || nowPlayingText.length() <= 0)
        	{
        		nowPlayingText = item.getUri();
        		
        		if (nowPlayingText == null || nowPlayingText.length() <= 0)
        			nowPlayingText = "";
        		else
            		nowPlayingText = item.getUri();
        	}
        	else
        	{				    		
        		String artist = item.getArtist();
        		String album = item.getAlbum();
        		String year = item.getYear();

        		boolean isArtist = artist != null && artist.length() > 0;
        		boolean isAlbum = album != null && album.length() > 0;
        		boolean isYear = year != null && year.length() > 0;
        				    		
        		// The nested branches put ", " only between fields that are present, so missing
        		// fields leave no stray commas.
        		if (isArtist || isAlbum || isYear)
        		{
        			// Title (Artist, Album, Year)
        			nowPlayingText += " (";

        			if (isArtist)
        			{
        				nowPlayingText += artist;
        				
        				if (isAlbum)
        				{
        					nowPlayingText += ", " + album;

        					if (isYear)
            					nowPlayingText += ", " + year;
        				}
        				else if (isYear)
        					nowPlayingText += ", " + year;
        			}
        			else if (isAlbum)
        			{
        				nowPlayingText += album;
        				
        				if (isYear)
        					nowPlayingText += ", " + year;
        			}
        			else if (isYear)
        				nowPlayingText += year;

        			nowPlayingText += ")";
        		}

            	if (item.isUriVisible())
            	{
            		String separator = nowPlayingText.length() > 0 ? " " : ""; 

            		nowPlayingText += separator + item.getUri();
            	}
        	}
		}
		
		
		return this.getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * The refresh item may not exist before the options menu is built. progressPending then
	 * remembers the request, and onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress()
	{
		MenuItem menuItem = this.refreshMenuItem;
		
		if (menuItem != null)
		{
			menuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	/**
	 * Also clears progressPending, so a spinner that was still deferred never appears.
	 */
	final void hideRefreshProgress()
	{
		MenuItem menuItem = this.refreshMenuItem;

		if (menuItem != null)
			menuItem.setActionView(null);

		progressPending = false;
	}
	
	/**
	 * Refreshes the title, time and buttons only while the service plays this playlist. A position
	 * of -1 shows "0:00". While playing, timeUpdater is posted again after 1000 ms; the button
	 * state comes from the service's isPlaying.
	 */
	final void updateTimeDisplay()
	{
		AudioService audioService = this.audioService;
		
		if (audioService != null && this.isPlaylistActive())
		{
			if (audioService.isActive())
			{
				// The title is rewritten only when the cached view was dropped, by onStop or
				// playTrackAt, so an error text already shown isn't overwritten every second.
				if (this.trackTitleView == null)
					this.setTrackTitle(audioService.getNowPlayingText());

				int currentPosition = audioService.getCurrentPosition();
				
				if (currentPosition != -1)
					setTimeText(TimeFormatter.format(currentPosition));
				else
					setTimeText("0:00");
			
				// Refresh the time again in a second while playing
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(timeUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			this.updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved playlist file. maxAge is the oldest acceptable copy in
	 * milliseconds, and 0 forces a load.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent load = new Intent("com.brivitro.usahits.Radio122190.PlaylistManager.action.LOAD", null, this, Radio122190_PlaylistManager.class);
		
		load.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122190_playlist.json");
		load.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		this.startService(load);	
	}
	
	/**
	 * Installs the playlist in the list, creating the adapter the first time and swapping its
	 * playlist afterwards. The scroll position saved by savePlaybackState is then restored. On a
	 * fresh launch it plays track 0 if the service is stopped, or paused on a different playlist.
	 */
	private void updateListAdapter(ListView listView)
	{
		if (listView != null)
		{
			if (this.getListAdapter() == null)
				this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122190));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
					
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// On a fresh launch, start from the first track unless the service is busy with this playlist
			if (initialLoad && playlist != null && audioService != null)
			{
				boolean matchingState = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !matchingState))
				{
					// Start from the beginning
					playTrackAt(0);
				}
				
				// Cleared only when both a playlist and a service were present, so the auto-start
				// can still happen on a later call after the service connects.
				initialLoad = false;
			}
		}
	}
	
	/**
	 * Saves the first visible row and its pixel offset for updateListAdapter to restore. The
	 * playlist state name and current index are saved too.
	 */
	private void savePlaybackState()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		
		View v = getListView().getChildAt(0);
		
		// An empty list has no child, so the offset is saved as 0.
		int top = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{				
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				// Write changes out
				editor.commit();
			}
		}
	}
	
	/**
	 * Starts a rebuild of the playlist from the four resource arrays in the manager service. A
	 * shell playlist with this activity's URI and modes is published first, and the manager fills
	 * it, saves it (SAVE_AFTER_EXPANDING) and broadcasts PLAYLIST_EXPANDED. A null shell shows a
	 * toast and redisplays the existing playlist instead.
	 */
	final void expandPlaylist()
	{
		Intent expand = new Intent("com.brivitro.usahits.Radio122190.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio122190_PlaylistManager.class);
			
		Playlist playlist = new PlaylistExpander(this)
		
			.setUri(INSTANCE_PLAYLIST_URI)
			
			.setSource(PlaylistSource.AUTOMATIC)
					
			.setPlaylistMode(this.getPlaylistMode())
				
			.setRepeatMode(RepeatMode.OFF)
				
			.setActivityClassName(this.getClass().getName())
				
			.build();
		
		if (playlist != null)
		{		
			Radio122190_PlaylistManager.setCurrentPlaylist(playlist);
				
			expand.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122190_track_files);
			expand.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122190_track_titles);
			expand.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122190_track_descriptions);
			expand.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122190_track_types);
			expand.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122190_playlist.json");
			expand.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
			this.startService(expand);
				
			this.showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
				.show();
	
			this.updateListAdapter(this.getListView());
		}
	}
	
	/**
	 * Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL when neither
	 * exists.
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

	// Entry points used by the receivers and callback classes of this activity

	static String formatTime(int position)
	{
		// Static bridge so the separate receiver classes can format positions through
		// TimeFormatter.
		return TimeFormatter.format(position);
	}

	static void refreshList(Radio122190 radio, ListView listView)
	{
		// Lets receivers rebuild the list; refreshList and refreshPlaylistView both route to
		// updateListAdapter.
		radio.updateListAdapter(listView);
	}

	static void setTrackInfo(Radio122190 radio, AudioItem item, StreamMetadata metadata)
	{
		// Fills the track-info fields for a stream. Metadata other than the shared empty instance
		// adds the song title below the item title after two line breaks. It also builds a
		// five-line Shoutcast block: online or offline status, current and unique listeners, peak
		// listeners, maximum listeners and bitrate. Artist, album and year are always blank, and
		// the description comes from the item.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0)
				radio.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			else
				radio.trackInfoTitle = item.getTitle();
			
			radio.trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0
					? radio.getString(R.string.metadata_status_online)
					: radio.getString(R.string.metadata_status_offline)).append(separator)
				.append(radio.getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
				.append(radio.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.getPeakListeners()))).append(separator)
				.append(radio.getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.getMaxListeners()))).append(separator)
				.append(radio.getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.getBitrate()))).toString();
		}
		else
		{
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
	}

	static boolean isCached(Radio122190 radio, String uri)
	{
		// True only with a bound cache service, a non-empty URI and a file at the path the cache
		// service reports for it.
		return radio.audioCacheService != null && uri != null && uri.length() > 0
			&& new File(radio.audioCacheService.getCachedFilePath(uri)).exists();
	}

	static void postTrackInfo(Radio122190 radio, AudioItem item, StreamMetadata metadata)
	{
		// Bridge for callbacks: clears the fetch state and posts the info dialog runnable.
		radio.scheduleTrackInfo(item, metadata);
	}

	static void syncServicePlaylist(Radio122190 radio, Playlist playlist)
	{
		// Merges the service's playback position into a newly loaded playlist and then gives it to
		// the service. If the service's playlist has different content and isn't the same
		// playlist, the method returns before touching the service. If it has no playlist, the new
		// one is simply handed over.
		if (radio.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				
				// Content is compared with radio.playlist, while identity is compared with the
				// parameter; the receivers pass radio.playlist as the parameter, so both describe
				// the same list.
				if (!servicePlaylist.contentEquals(radio.playlist))
				{
					if (!servicePlaylist.isSameAs(playlist))
						return;
					
					// The service's index is kept when it still points at the item being played.
					// Otherwise the item is searched for in the new playlist, first as an item and
					// then by URI; -1 remains when it isn't found.
					int index = servicePlaylist.getCurrentIndex();
					
					// Find the track the service is playing in the new playlist
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), radio.audioService.getCurrentItem()))
					{
						AudioItem current = radio.audioService.getCurrentItem();
						
						if (current != null)
						{
							index = playlist.indexOf(current);
							
							if (index == -1)
								index = playlist.indexOfUri(current.getUri());
						}
						else
							index = -1;
					}
					
					// Only a valid index is applied, so a track missing from the new playlist
					// leaves its current index unchanged.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				
				// The playback state is copied even when the content matched, so the new playlist
				// shows playing or paused correctly.
				playlist.setState(radio.audioService.getState());
			}
			
			radio.audioService.setPlaylist(playlist);
			radio.audioService.refresh();
		}
	}

	static void updateButtons(Radio122190 radio, boolean playing)
	{
		radio.updatePlayPauseButtons(playing);
	}

	static boolean isNewHtml(Radio122190 radio, String uri)
	{
		return radio.hasNewHtml(uri);
	}

	static RepeatMode getRepeatMode()
	{
		// Every caller receives OFF; the receivers apply it to each loaded or expanded playlist.
		return RepeatMode.OFF;
	}

	static void showTime(Radio122190 radio, String timeText)
	{
		radio.setTimeText(timeText);
	}

	static void playFirstTrack(Radio122190 radio)
	{
		// Bridge that starts the first track, with the same checks and binding as a list click on
		// row 0.
		radio.playTrackAt(0);
	}

	static void setTimeText(Radio122190 radio, String timeText)
	{
		radio.setTimeText(timeText);
	}

	/**
	 * Called by the connection and progress helpers before they read the service; there is
	 * nothing to do at this point.
	 */
	static void refreshControls()
	{
	}

	/**
	 * Shows a service found paused on this playlist as paused, as the Paused broadcast does.
	 */
	static void restorePausedState(Radio122190 radio)
	{
		radio.updatePlayPauseButtons(false);

		if (radio.progressHelper != null)
			radio.progressHelper.stop();
	}

	static void onFirstServiceLoad(Radio122190 radio)
	{
		// Runs the same merge the playlist receiver uses, with the activity's current playlist.
		syncServicePlaylist(radio, radio.playlist);
	}

	static void refreshPlaylistView(Radio122190 radio)
	{
		radio.updateListAdapter(radio.getListView());
	}

	static void onCacheServiceLost(Radio122190 radio)
	{
		// After this, cache actions take their intent fallbacks, and cancelling a download does
		// nothing.
		radio.audioCacheService = null;
	}

	static void clearTrackInfo(Radio122190 radio)
	{
		// Clearing the item makes a later dialog 3 post the "unable to get track info" task
		// instead of fetching.
		radio.trackInfoItem = null;
	}

	static void clearTrackInfoTask(Radio122190 radio)
	{
		radio.trackInfoFetchTask = null;
	}

	/**
	 * New track info opens the dialog at its top.
	 */
	static void resetTrackInfoScroll(Radio122190 radio)
	{
		radio.trackInfoScrollY = 0;
	}
}
