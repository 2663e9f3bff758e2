/*
 * Drives a radio playlist screen: it builds or loads the station playlist through
 * Radio122215_PlaylistManager, shows it in a list and controls a bound AudioService with play,
 * pause, stop, previous, next, shuffle and repeat controls. onStart binds the service and
 * registers three receivers that feed service and playlist-manager broadcasts back into the view
 * helpers here, and onStop undoes both. The playlist object is shared with the service and the
 * manager, and updateServicePlaylist and the receivers keep the service's copy and current index
 * in step. Long presses offer track info, sharing, sound settings and cache actions; track info
 * loads behind dialog 3 and shows in dialog 2. List position, player state and shuffle and repeat
 * modes are kept in preferences.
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

public class Radio122215 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean sFirstRun = true;
	/**
	 * Shared by all instances; supplies the action bar title in onCreate.
	 */
	private static ActionBarStyler sThemeHelper = new ActionBarStyler();

	/**
	 * Created with the activity, so posted tasks run on the activity's thread; postTrackInfo and
	 * the dialog 3 error paths use it to defer work past the current call.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * List scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Action bar refresh item; null until onCreateOptionsMenu finds it, and null again when
	 * refresh isn't offered.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was asked for before the menu item existed, so onCreateOptionsMenu shows
	 * it; also saved across recreation.
	 */
	private boolean refreshInProgress;
	PendingTask pendingLoader;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Decides whether onRestart reloads or expands the playlist and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start; updateListAdapter may then start track 0 once and clears it.
	 */
	boolean needsInitialLoad;
	private boolean retainingConfig;
	
	/**
	 * Added to list positions to get playlist indices; never assigned here, so it stays 0 and
	 * positions equal indices.
	 */
	private int playlistOffset;
	private int lastRotation = -1;
	/**
	 * Vertical scroll of the track info dialog, saved across recreation and reset to 0 for new
	 * info.
	 */
	int trackInfoScrollY;
	
	/**
	 * Null until the service connection sets it and again after onDestroy, so every use checks it
	 * first.
	 */
	AudioService audioService;
	private ServiceConnection audioConnection = new Radio122215ServiceConnection(this);
	private Radio122215$AudioServiceReceiver audioServiceReceiver;
	private Radio122215$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio122215$SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * When null, cache actions fall back to startService intents and isTrackCached is false.
	 */
	AudioCacheService audioCacheService;
	private ServiceConnection secondaryConnection = new Radio122215CacheConnection(this);
	
	/**
	 * Runs the blink task from startTimeBlink until stopTimeBlink, while playback is paused.
	 */
	ProgressTicker positionTicker = new ProgressTicker(new Radio122215BlinkTask(this));
	/**
	 * Posted on the time view one second ahead by updateNowPlaying while the service plays.
	 */
	Runnable positionRunnable = new Radio122215ProgressTask(this);
	
	boolean serviceBound = false;
	/**
	 * Keeps onStart and playItem from binding twice while a bind is pending; onStop clears it
	 * together with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask6 trackInfoTask;
	/**
	 * Content of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	Playlist playlist;
	private PlayerType playbackType = PlayerType.STREAM;
	private ImageView imageView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	TextView timeCurrentView;
	
	SeekBar seekBar;
	
	/**
	 * One Toast reused by showToast, so rapid mode toggles change its text rather than creating a
	 * new toast each time.
	 */
	private Toast toast = null;

    /**
     * -1 means the theme hasn't been read yet; onCreate fetches it once.
     */
    int themeId = -1;
    
    /**
     * Ringtone, notification and alarm items start disabled and sharing enabled; these flags
     * decide which context menu items appear and whether their selections act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    boolean blinkVisible = false;
    
	/**
	 * Text for the sections of the track info dialog; a null or empty value hides its section.
	 * Filled by showResults and restored from saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 should load; saved across recreation so the load can resume.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch; cancelled in onDestroy and cleared when a result or failure is handled.
	 */
	TrackInfoTask trackInfoLoadTask;
	boolean showingTrackInfo;
	// Stream URI whose metadata was already requested
	volatile String lastHtml;
	boolean cacheServiceBound;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
	 * recreation; the receivers compare it with the no-track string.
	 */
	String statusText;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds share text for an item: the title, then the non-empty album, artist and year in that
	 * order inside parentheses, then the URI for display-URI items. Without a title the label is
	 * the URI, or empty when that is missing too, and a null item also gives an empty label.
	 * Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999). The label is
	 * always wrapped by the listening_to format, so the result is never null.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String label = "";
		if(audioItem != null)
		{
			label = audioItem.getTitle();
			if(label != null && label.length() > 0)
			{
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear)
				{
					label += " (";
					if(hasAlbum)
					{
						label += album;
						if(hasArtist)
						{
							label = label + ", " + artist;
						}
						if(hasYear)
						{
							label = label + ", " + year;
						}
					}
					else
					{
						if(hasArtist)
						{
							label += artist;
							if(hasYear)
							{
								label = label + ", " + year;
							}
						}						
						else if(hasYear)
						{
							label += year;
						}
					}
					label += ")";
				}
				// Reached only on the titled path; on the untitled path the label already is the
				// URI.
				if(audioItem.isDisplayUri())
				{
					if(label.length() > 0)
					{
						label += " ";
					}
					label += audioItem.getUri();
				}
			}
			else
			{
				// If there is no title, use the URI
				label = audioItem.getUri();
				// A null or empty URI leaves an empty label.
				if(label == null || label.length() <= 0)
				{
					label = "";
				}
				else
				{
					label = audioItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Called when a fetch ends, and synchronously from onPrepareDialog when the stream was already
	 * queried. It forgets the task and pending item first, then posts Radio122215LoadTask so the
	 * result is handled after the current call returns.
	 */
	void postTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		trackInfoLoadTask = null;
		pendingTrackItem = null;
		// Run on the UI thread by posting this task
		if(handler != null)
		{
			handler.post(new Radio122215LoadTask(this, item, metadata));
		}
	}

	/**
	 * Shows the play or pause button that matches the service's playback state.
	 */
	void syncPlaybackState()
	{
		if(audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The repeat mode the connections hand to the service on bind.
	 */
	RepeatMode defaultRepeatMode()
	{
		return RepeatMode.OFF;
	}

	void releaseCache()
	{
		// Without the cache service, cache actions use startService intents and isTrackCached
		// returns false.
		audioCacheService = null;
	}

	/** The track info fetch has ended or was cancelled. */
	void clearTrackInfoTask()
	{
		trackInfoLoadTask = null;
	}

	void clearPendingTrackItem()
	{
		pendingTrackItem = null;
	}

	/** New track info opens the dialog at its top. */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the fields that dialog 2 displays. With metadata other than the StreamMetadata.empty()
	 * instance, which is compared by reference, the title gets the current song after a blank
	 * line. The Shoutcast section then lists online or offline (status other than 0 counts as
	 * online), current and unique listeners, peak, maximum and bitrate, one per line. Otherwise
	 * only the item title shows and the Shoutcast section is empty. Artist, album and year are
	 * always cleared, so their sections stay hidden. item must not be null.
	 */
	void showResults(AudioItem item, StreamMetadata metadata)
	{
		if(metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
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
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Creates the PlaylistAdapter on first use or gives the existing one the current playlist,
	 * then restores the scroll saved by saveListPosition (row index and pixel offset, both
	 * defaulting to 0). On a fresh start it may begin playback: track 0 plays when the service is
	 * stopped or holds a track from another playlist. needsInitialLoad is cleared once both the
	 * playlist and the service exist, so this happens at most once; until then the flag stays set
	 * for a later call. A null listView skips everything.
	 */
	void updateListAdapter(ListView listView)
	{
		if(listView != null)
		{
			if(getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122215));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0); 
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if(needsInitialLoad && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.hasCurrentTrack() && !samePlaylist))
				{
					playItem(0);
				}
				needsInitialLoad = false;
			}
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the playing track selected. If the
	 * service's playlist isn't the same as the screen's current one and doesn't match newPlaylist
	 * either, the service is left alone. Otherwise the old index is kept while it still holds the
	 * service's current item; if not, that item is looked up in newPlaylist, by item and then by
	 * URI. Example: the item moved to position 6 and is found by URI, so the index becomes 6; an
	 * invalid result such as -1 leaves the index unchanged. The service's playback state is copied
	 * in before the playlist is set and refreshed.
	 */
	void updateServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.init();
				if(!servicePlaylist.isSameAs(playlist))
				{
					if(!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int newListIndex = servicePlaylist.getCurrentIndex();
					// Keep the old index only if it still refers to the item the service is playing
					if(newListIndex == -1
							|| !AudioItem.isSameItem(servicePlaylist.getItem(newListIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							newListIndex = newPlaylist.indexOf(currentItem);
							if(newListIndex == -1)
							{
								newListIndex = newPlaylist.indexOf(currentItem.getUri());
							}
						}
						else
						{
							newListIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(newListIndex))
					{
						newPlaylist.setCurrentIndex(newListIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	boolean isTrackCached(String uri)
	{
		// True only with a bound cache service, a non-empty URI and a file at the cache path that
		// service gives for the URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachePath(uri)).exists();
	}

	boolean isNewTrack(String uri)
	{
		// A null URI never counts as new; any other URI is new unless it equals lastHtml, which
		// starts out null.
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Selects newTrackIndex in the playlist and asks the service to play it, passing that index as
	 * an extra. The adapter must be set, and it must return an item at that index while the
	 * service is bound, otherwise only the selection changes. Auto-play is turned off before the
	 * start command. If the service isn't bound yet, the same intent is used to bind, and the
	 * screen isn't updated now.
	 */
	void playItem(int newTrackIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(newTrackIndex);
		}
		if((AudioItem)getListAdapter().getItem(newTrackIndex) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", newTrackIndex);
			startService(intent);
			// This will force the track title to update.
			trackTitleView = null;
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	// Update the UI when a new track starts or stops playing
	final void updateNowPlaying()
	{
		// Acts only when the service plays this playlist. The title is rewritten only after
		// trackTitleView was dropped, a position of -1 shows 0:00, and while playing the position
		// task is scheduled a second later on the time view.
		if(audioService != null && isPlayingCurrentPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				if(position != -1)
				{
					setTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if(audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(positionRunnable, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    /**
     * Shows pause and hides play only when the argument is true and the service is playing this
     * playlist; every other case shows play. The buttons are looked up on demand and skipped while
     * absent.
     */
    void updatePlayPauseButtons(boolean useISPLAYINGLOGIC)
    {
		boolean displayPlaying = useISPLAYINGLOGIC && isPlayingCurrentPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(displayPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(displayPlaying)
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
     * Asks SetRingtoneService to set the item as ringtone, notification or alarm sound, passing
     * the item, the playlist folder and the RingtoneManager type. External storage must be
     * mounted, a playlist must exist, the index must be valid and the item must not be a stream;
     * each failed check shows a long toast instead. TYPE_RINGTONE also needs isWifiOnly to be
     * true, while the other types skip that check. ringtoneType must be one of the three types, or
     * getRingtoneTypeName throws while building a toast.
     */
    private void setItemAsSound(int position, int ringtoneType)
    {
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    	{
    		if(playlist != null)
    		{
	    		AudioItem item;
			    if(playlist.isValidIndex(position))
			    {
			        item = playlist.getItem(position);
			    }
			    else
			    {
			    	item = null;
			    }
	    		if(item != null)
		        {
	        		if(item.getMediaType().isStream())
	        		{
	        			Toast.makeText(
	        					this,
	        					getString(R.string.unable_to_set_live_stream,
	        					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
	        					.show();
	        		}
	        		else if(isWifiOnly() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
	        		{
			            Intent intent = new Intent(this, SetRingtoneService.class);
			            intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
			            intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	        			intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	        			startService(intent);
	        		}
	        		else
	        		{
	        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        		}
		        }
		        else
		        {
		        	Toast.makeText(this, R.string.error_could_not_get_selected_item,
		        			Toast.LENGTH_LONG).show();
		        }
    		}
    		else
    		{
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else
    	{
    		Toast.makeText(this,
    				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
    				Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Asks the playlist manager to load Radio122215_playlist.json with maxAgeMillis as the
	 * maximum-age extra; PlaylistManagerReceiver handles the LOADED and NOT_LOADED outcomes.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.brivitro.usahits.Radio122215.PlaylistManager.action.LOAD",
				null, this, Radio122215_PlaylistManager.class);
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122215_playlist.json");
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds a fresh playlist from the asset path with the current shuffle mode and repeat off,
	 * then makes it the manager's current playlist. It then asks the manager to expand it from the
	 * four track resource arrays and save it to the same JSON file, and starts the spinner that
	 * PlaylistManagerReceiver stops. If building yields null, a toast is shown and the list is
	 * refreshed with the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.brivitro.usahits.Radio122215.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio122215_PlaylistManager.class);
		Playlist currentPlaylist = new PlaylistExpander(this)
			.setPath("Radio122215/radio_playlist_502729_504518_122215")
			.setSource(PlaylistSource.AUTOMATIC)
			.setMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if(currentPlaylist != null)
		{
			Radio122215_PlaylistManager.setCurrentPlaylist(currentPlaylist);
			// Initialize parameters of the service intent
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio122215_track_files);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio122215_track_titles);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio122215_track_descriptions);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio122215_track_types);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
					"Radio122215_playlist.json");
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			updateListAdapter(listView);
		}
	}

	/**
	 * Takes the mode from the screen's playlist, else from the service, else SEQUENTIAL; the saved
	 * PLAYLIST_MODE preference isn't read here.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.getMode();
			}
			else if(audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The manager saves its current playlist, so the screen's playlist is installed there before
	 * the save request starts.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.brivitro.usahits.Radio122215.PlaylistManager.action.SAVE",
				null, this, Radio122215_PlaylistManager.class);
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122215_playlist.json");
		Radio122215_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Stores the first visible row and its pixel top (0 when no row is laid out) for
	 * updateListAdapter, plus the playlist's player state name and current index; commit writes
	 * synchronously.
	 */
	private void saveListPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = view == null ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if(playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	final boolean isPlayingCurrentPlaylist()
	{
		// The central check used by the receivers and the controls: both must exist and the
		// playlist must match the service's.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The position runs: the time stops blinking and is shown. Does nothing until the time view
	 * has been found.
	 */
	void stopTimeBlink()
	{
		if(positionTicker != null && timeCurrentView != null)
		{
			positionTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/** The position is held (paused): the time blinks. */
	void startTimeBlink()
	{
		if(positionTicker != null)
		{
			positionTicker.start();
		}
	}

	void resetSeekBar()
	{
		// The seek bar is looked up again when onStop has dropped it; the time text resets even
		// when no seek bar is found.
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	private boolean isWifiOnly()
	{
		// True when there is no TelephonyManager or the phone type is anything but
		// PHONE_TYPE_NONE; ringtone changes are only offered and started when this returns true.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's playlist, which may be
	 * different objects, stores its name under PLAYLIST_MODE in the shared AudioActivity
	 * preferences and toasts a non-empty message; mode must not be null.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.setMode(mode);
		}
		Playlist servicePlaylist;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.setMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except that the service gets the mode through its own
	 * setter and the preference key is REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			// Play re-sends the screen's playlist to the service, then starts it at the current
			// index (0 without a playlist) with the same player type extra that onStart uses.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// Previous and next go through the service only when it plays this playlist;
				// otherwise they only move the playlist's selection and redraw the list.
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.moveToPrevious();
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if(listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if(listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL counts as on, so a toggle switches it back to
				// SEQUENTIAL.
				if(getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat_box)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the cycle
				// starts from OFF, but setRepeatMode still stores the new mode in the service and
				// the preferences.
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch(repeatMode)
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
		}
	}
	
	@Override
	protected void onPause()
	{
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// The list position is saved on every pause, so updateListAdapter can restore it later.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		// Kept until onResume, where the list view applies it.
		listState = state.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves what onCreate restores: the list state, the item whose info is loading, lastHtml,
		// the dialog flag and texts, the spinner and refresh flags, expandability and the title.
		super.onSaveInstanceState(outState);
		
		// Save the list view state
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if(pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is shown;
		// otherwise none is saved and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		// Binds to AudioService once, with bindRequested blocking a second bind while one is
		// pending, and registers each receiver only when it isn't registered yet, all with
		// CATEGORY_DEFAULT. The theme and default play mode are reapplied on every start, and
		// updateNowPlaying runs last so an already bound service is reflected at once.
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ShareHelper.applyTheme(getSupportActionBar(), themeId);
		playbackType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to AudioService, starting it as well
        if(!serviceBound && !bindRequested)
        {
        	bindRequested = true;
	        Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
	    	IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
	        filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
	        filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
	        filter.addAction("com.brivitro.usahits.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Radio122215$AudioServiceReceiver(this);
	        if(audioServiceReceiver != null)
	        {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
        }
        if(setRingtoneReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new Radio122215$SetRingtoneReceiver(this);
	        if(setRingtoneReceiver != null)
	        {
	        	registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        if(playlistManagerReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.brivitro.usahits.Radio122215.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.brivitro.usahits.Radio122215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.brivitro.usahits.Radio122215.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.brivitro.usahits.Radio122215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.brivitro.usahits.Radio122215.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Radio122215$PlaylistManagerReceiver(this);
	        if(playlistManagerReceiver != null)
	        {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        updateNowPlaying();
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only for expandable playlists: an EXPANDED manager status starts a new expansion and
		// SAVED reloads the file with a maximum age of 86400000 ms, 24 hours; other statuses do
		// nothing.
		if(playlistExpandable)
		{
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Radio122215_PlaylistManager.loadStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if(playlistExpandable && !Radio122215_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
    	// Clearing both flags after unbinding lets the next onStart bind again.
    	if(serviceBound)
    	{
	        // Unbind from AudioService.
	        unbindService(audioConnection);
	        serviceBound = false;
	        bindRequested = false;
    	}
        if(audioServiceReceiver != null)
        {
	        unregisterReceiver(audioServiceReceiver); 
	        audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        // Drop the view references so that they are looked up again next time.
        trackTitleView = null;
        seekBar = null;
        // Hiding the spinner also clears refreshInProgress, so the next menu creation doesn't show
        // a stale spinner.
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

	@Override
	protected void onDestroy()
	{
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService audioService = this.audioService;
		// A running info fetch is cancelled and the service reference is dropped, so any late
		// callback finds no service.
		if(trackInfoLoadTask != null)
		{
			trackInfoLoadTask.cancel(true);
			trackInfoLoadTask = null;
		}
		pendingTrackItem = null;
		this.audioService = null;
		if(imageView != null)
		{
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
			imageView = null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 copies the trackInfo fields into its view. The title falls back to
		// track_has_no_title, and each other section (artist, album, year, Shoutcast, description)
		// shows its heading, rule and text only when its field is non-empty. Dialog 3 starts the
		// fetch for pendingTrackItem; without one, an error toast is posted.
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows the track info, dialog 3 loads it
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is only set up when a description is shown, since the posted
						// task runs against the scroll view after layout.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Note: uses a Runnable in order to scroll after the view is ready.
							scrollView.post(new Radio122215ScrollTask(this, scrollView));
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3)
		{
			AudioItem item = pendingTrackItem;
			if(item != null)
			{
				// Streams fetch metadata from the item URI; other items read track info from the
				// asset file or over HTTP. Each path records its task in trackInfoLoadTask so it
				// can be cancelled.
				if(item.getMediaType().isStream())
				{
					String newHtml = item.getUri();
					// Metadata for this URI was already requested
					if(!isNewTrack(newHtml))
					{
						// A repeated stream URI skips the fetch and reports empty metadata, which
						// showResults turns into title and description only.
						StreamMetadata metadata = StreamMetadata.empty();
						postTrackInfo(item, metadata);
					}
					else
					{
						pendingTrackItem = item;
						Radio122215ItemLoadCallback loadCallback = new Radio122215ItemLoadCallback(this, item);
						MetadataFetchTask taskForHttp = new MetadataFetchTask(loadCallback);
						trackInfoLoadTask = taskForHttp;
						taskForHttp.execute(newHtml);
					}
				}
				else
				{
					pendingTrackItem = item;
					Radio122215DialogResultCallback callback = new Radio122215DialogResultCallback(this, item);
					if(item.isAsset())
					{
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
						trackInfoLoadTask = assetTrackInfoTask;
						try
						{
							String filename = item.getUri();
							String folder = playlist.getFolder();
							// The file name is used alone when the playlist folder is null or
							// empty, else folder/filename; folder a with file b.mp3 gives a/b.mp3.
							// The playlist must exist here.
							String path = (folder == null || "".equals(folder)) ? filename : (folder + "/" + filename);
							assetTrackInfoTask.execute(getAssets().openFd(path));
						}
						catch(IOException e)
						{
							// An asset that can't be opened clears the task and pending item like
							// a finished fetch, then reports through Radio122215TrackLoadedTask.
							e.printStackTrace();
							trackInfoLoadTask = null;
							pendingTrackItem = null;
							// Post this to the looper so that it is not performed synchronously
							if(handler != null)
							{
								handler.post(new Radio122215TrackLoadedTask(this, item));
							}
						}
					}
					else
					{
						HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(callback);
						trackInfoLoadTask = httpTrackInfoTask;
						httpTrackInfoTask.execute(item.getUri());
					}
				}
			}
			else if(handler != null)
			{
				// Post this to the looper so that it is not performed synchronously
				handler.post(new Radio122215ToastErrorTask(this));
			}
		}
	}

    void setTimeText(String text)
    {
		// The time view is looked up on demand; without it the text is dropped.
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
    }

	@Override
	public void onBackPressed()
	{
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
    private String getRingtoneTypeName(int ringtoneType)
	{
		String name;
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			// Any type other than the three RingtoneManager constants is rejected with
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

    final void setTrackTitle(String text)
    {
    	// Stored first, so the text is remembered and saved even when the title view can't be
    	// found.
    	statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
    }
	
	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioService = this.audioService;
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int index, long id)
	{
		// Tapping a row plays it; negative adjusted indices are ignored.
		int adjustedIndex = index + playlistOffset;
		if(adjustedIndex >= 0)
		{
			playItem(adjustedIndex);
		}
		super.onListItemClick(listView, view, index, id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the radio controls, wires the buttons, theme and action bar, and restores the
		// saved state. It then picks how to get the playlist: if the manager is idle, an
		// expandable playlist is loaded from its saved file, and otherwise one is built straight
		// from resources and shown. While the manager is loading or expanding, only the flags are
		// set, and the spinner is shown when it is expanding.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
    		stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if(view == null)
            {
                // If inflation yields no view, the stub is hidden.
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView textControl = (TextView)view.findViewById(R.id.track_title);
                if(textControl != null)
                {
                	try
                	{
                		// parseColor throws IllegalArgumentException for a malformed string; the
                		// layout's color then stays.
                		textControl.setTextColor(Color.parseColor("#bebebe"));
                	}
                	catch(IllegalArgumentException ignore)
                	{
                	}
                }
            }
        }
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        if(stopButton == null)
        {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
        	stopButton.setOnClickListener(this);
        }
        
        if(themeId == -1)
        {
        	themeId = ShareHelper.getThemeId(this);
        }
    	
        ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
    		ShareHelper.setupActionBar(actionBar, false, sThemeHelper.getTitle(this, "list"));
    		ShareHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
        
		View frostingView = findViewById(R.id.background_frosting); 
		if(frostingView != null)
		{			
			frostingView.setBackgroundColor(0x7f333333);
		}
        
		boolean loadingTrackInfo;
		if(savedInstanceState != null)
		{
	        boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String extra = "got mLastBad7Html: " + lastHtml;
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when an info fetch was pending or the dialog was showing; it forces a fresh
			// playlist load below.
			loadingTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if(statusText != null)
	        {
	        	setTrackTitle(statusText);
	        }
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			loadingTrackInfo = false;
		}
		// Only a fresh start, with no saved bundle, may auto-play track 0 in updateListAdapter.
		needsInitialLoad = savedInstanceState == null;
		if(!Radio122215_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio122215_track_types, R.array.Radio122215_track_files);
	        if(playlistExpandable)
	        {
	        	needRefreshAction = true;
	        	// Reload right away if track info is being shown, otherwise accept a day-old playlist
	        	long maxAge = !showingTrackInfo && !loadingTrackInfo ? 86400000L : 0L;
	        	// The maximum age is 86400000 ms, 24 hours, when no track info is involved and 0
	        	// otherwise.
	        	loadPlaylist(maxAge);
	        }
	        else
	        {
			// A playlist that can't be expanded is built synchronously from the four resource
			// arrays and shown at once.
			playlist = new PlaylistExpander(this)
			.setPath("Radio122215/radio_playlist_502729_504518_122215")
			.fromResources(this, R.array.Radio122215_track_files, R.array.Radio122215_track_titles,
					R.array.Radio122215_track_descriptions, R.array.Radio122215_track_types)
			.setSource(PlaylistSource.AUTOMATIC)
			.setMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
			updateListAdapter(listView);
	        }
		}
		else
		{
			if(savedInstanceState == null)
			{
				// Computed only on a fresh start; after recreation the restored values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio122215_track_types, R.array.Radio122215_track_files);
			}
			if(Radio122215_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.setupContent(this, (LinearLayout)findViewById(R.id.contentLayout));
		UiHelper.applyDefaults(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
        	lastRotation = display.getRotation();
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// Each item's id is the row position and its group selects the action in
		// onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Only a
		// valid row gets items, and the info item needs an existing item.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int adjustedIndex = info.position + playlistOffset;
		if(playlist != null && playlist.isValidIndex(adjustedIndex))
        {
            AudioItem audioItem = playlist.getItem(adjustedIndex);
            if(audioItem != null)
            {
	            menu.setHeaderTitle(audioItem.getTitle());
            	menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs isWifiOnly to return true.
            if(ringtoneEnabled && isWifiOnly())
            {
	        	menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
		        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
            	menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
            	menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
	    boolean handled;
	    // The item id carries the row position, which is shifted by playlistOffset into a playlist
	    // index. Groups 1 to 4 and 6 come from onCreateContextMenu, and 11 to 19 cover download,
	    // cancel, play, pause, stop, progress reset and cache deletion. Any recognised group
	    // counts as handled even when its checks fail; unknown groups and INVALID_POSITION go to
	    // the superclass.
	    int index = item.getItemId();
	    if(index != ListView.INVALID_POSITION)
		{
	    	AudioItem audioItem;
            index += playlistOffset;
	        switch(item.getGroupId())
	        {
	        case 1:
		        if(ringtoneEnabled)
		        {
		            setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        case 2:
		        if(notificationEnabled)
		        {
		            setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        case 3:
	            if(alarmEnabled)
	            {
            		setItemAsSound(index, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        case 4:
	            if(shareEnabled)
	            {
	            	Intent intent;
	        		if(playlist != null)
	        		{
	                    audioItem = playlist.getItem(index);
                		if(audioItem != null)
                		{
	  	            		String title = buildTrackLabel(audioItem);
	  	            		if(title.length() == 0)
	  	            		{
	  	            			title = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
	  	            		}
	  	                	intent = new Intent(Intent.ACTION_SEND); 
	  	                	intent.setType("text/plain");
	  	                	intent.putExtra(Intent.EXTRA_TEXT, title);
	                	}
	                    else
	                    {
	                    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    	intent = null;
	                    }
	        		}
	                else
	                {
	                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                	intent = null;
	                }
	        		if(intent != null)
	        		{
	        			startActivity(intent);
	        		}
	            }
	            break;
    		case 6:
	            // Show track information dialog
        		if(playlist != null)
        		{
                    audioItem = playlist.getItem(index);
                	if(audioItem != null)
                	{
            			audioItem.getMediaType().isStream();
            			pendingTrackItem = audioItem;
            			// onPrepareDialog for dialog 3 reads pendingTrackItem to start the fetch.
            			showDialog(3);
                	}
        		}
	            break;
    		case 11:
    			// Download and play
    			if(playlist != null)
    			{
	    			AudioItem audioItem2 = playlist.getItem(index);
	    			if(audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.getMediaType().isStream())
	    			{
	    				// A bound cache service is called directly; otherwise a DOWNLOAD intent
	    				// starts it with the same URI and autoplay flag.
	    				if(audioCacheService != null)
	    				{
	    					audioCacheService.download(audioItem2.getUri(), false, true);
	    				}
	    				else
	    				{
		    				Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
		    						null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem2.getUri());
		    				intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
		    				startService(intent);
	    				}
	    			}
    			}
    			break;
    		case 12:
    			// Download only
    			if(playlist != null)
    			{
	    			AudioItem audioItem2 = playlist.getItem(index);
	    			if(audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.getMediaType().isStream())
	    			{
	    				if(audioCacheService != null)
	    				{
	    					audioCacheService.download(audioItem2.getUri(), false, false);
	    				}
	    				else
	    				{
	    					Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
	    							null, getApplicationContext(), AudioCacheService.class);
	    					intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem2.getUri());
		    				intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
	    					startService(intent);
	    				}
	    			}
    			}
    			break;
    		case 13:
    			// Cancel download
	    		if(playlist != null && audioCacheService != null)
	    		{
	    			AudioItem audioItem2 = playlist.getItem(index);
	    			if(audioItem2 != null)
	    			{
	    				audioCacheService.cancelDownload(audioItem2.getUri());
	    			}
	    		}
	    		break;
    		case 14:
	    		playItem(index);
	    		break;
    		case 15:
	    		playItem(index);
	    		break;
            case 16:
        		// Pause and stop act only when the row is the current track of the playlist the
        		// service plays; auto-play is turned off first.
        		if(audioService != null && playlist != null
        				&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
        		{
        			audioService.refreshPlaylist();
        			audioService.setAutoPlay(false);
        			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        		}
                break;
            case 17:
        		if(audioService != null && playlist != null
        				&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
        		{
        			audioService.refreshPlaylist();
        			audioService.setAutoPlay(false);
        			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
            	// Resets a track's progress. For the playing track the service also resets
            	// playback. In both branches a bound cache service sets the saved progress for the
            	// row's URI to 0 and the list redraws; with no cache service and another row,
            	// nothing happens.
            	if(audioService != null && playlist != null)
        		{
            		boolean reload;
                	if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index))
                	{
            			audioService.refreshPlaylist();
            			audioService.setAutoPlay(false);
            			audioService.resetPlayback();
            			if(audioCacheService != null)
            			{
                    		audioCacheService.setProgress(playlist.getUri(index), 0);
                		}
            			reload = true;
            		}
                	else if(audioCacheService != null)
        			{
                		audioCacheService.setProgress(playlist.getUri(index), 0);
                		reload = true;
            		}
                	else
                	{
                		reload = false;
                	}
	                if(reload)
	                {
	                	BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
	                	if(playlistAdapter != null)
	                	{
	                		playlistAdapter.notifyDataSetChanged();
	                	}
	                }
        		}
                break;
    		case 19:
    			// Delete the cached file
        		if(playlist != null)
        		{
        			AudioItem itemToRemove = playlist.getItem(index);
        			if(itemToRemove != null)
        			{
        				// The cached file is deleted through the bound service, or through a
        				// DELETE intent when none is bound.
        				if(audioCacheService != null)
        				{
	        				audioCacheService.deleteCached(itemToRemove.getUri());
        				}
        				else
        				{
	        				Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null,
	        						getApplicationContext(), AudioCacheService.class);
	        				intent.putExtra("com.brivitro.usahits.extra.FROM_URI", itemToRemove.getUri());
	        				startService(intent);
        				}
        			}
	            }
	    		break;
	    	default:
	    		return super.onContextItemSelected(item);
	        }
	        handled = true;
		}
	    else
	    {
	        handled = super.onContextItemSelected(item);
	    }
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getSupportMenuInflater();
		
		// The share item keeps a ShareActionProvider only when shareMenuEnabled, which is false
		// and never changed here, so the item is removed.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if(shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider)
                		shareMenuItem.getActionProvider();
	            if(shareActionProvider != null)
	            {
	            	shareActionProvider.setShareHistoryFileName("share_history.xml");
	            	shareActionProvider.setShareIntent(createShareIntent());
	            }
            }
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Add the default options menu
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when needRefreshAction, and a spinner asked for before the
		// menu existed is shown now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private Intent createShareIntent()
	{
		// With a service track, the text is listening_to plus the service's title (skipped when
		// empty or the no-track string), followed by the URI for display-URI items. Without one it
		// is the playlist's current item through buildTrackLabel. An empty result falls back to
		// the station name.
		String title = "";
		if(audioService != null && audioService.hasTrack())
		{
			String trackTitle = audioService.getTrackTitle();
			if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
			{
				title = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if(item != null && item.isDisplayUri())
			{
				if(title.length() > 0)
				{
					title += " ";
				}
				title += item.getUri();
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1)
		{
			// Use the metadata from the playlist item.
			title = buildTrackLabel(playlist.getCurrentItem());
		}
		if(title.length() == 0)
		{
			title = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        return intent;
	}
	
    /**
     * Swaps the refresh item for an indeterminate progress view; before the menu exists it only
     * sets refreshInProgress, so onCreateOptionsMenu can show it.
     */
    private void showRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
		{
			// Show the progress once the menu item exists
			refreshInProgress = true;
		}
	}
	
    final void hideRefreshProgress()
    {
        // Restores the refresh icon when the item exists and always clears the pending flag.
        if(refreshMenuItem != null)
        {
        	refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items handled here return true. The shuffle items, and the repeat items without a
		// playlist, return false, so ShareHelper.handleMenuItem and then the superclass also see
		// them.
		boolean handled;

		// Handle item selection
		switch(item.getItemId())
		{
        case R.id.stop:
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
		case R.id.refresh:
			// The list position is saved before expanding, so updateListAdapter can restore it
			// after the new playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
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
	    	if(playlist != null)
	    	{
	    		setRepeatMode(RepeatMode.OFF, null);
	    		handled = true;
	    		break;
	    	}
	    	handled = false;
    		break;
        case R.id.repeat_mode_single:
	    	if(playlist != null)
	    	{
	    		setRepeatMode(RepeatMode.ONE_TRACK, null);
	    		handled = true;
	    		break;
	    	}
	    	handled = false;
        	break;
        case R.id.repeat_mode_all:
	    	if(playlist != null)
	    	{
	    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    		handled = true;
	    		break;
	    	}
	    	handled = false;
	    	break;
        case R.id.goto_current_track:
    		if(playlist != null)
    		{
    			AudioService audioService = this.audioService;
    		}
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
            break;
		default:
			handled = false;
			break;
		}
		return handled || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 0 comes from DialogFactory, dialog 2 is the track info alert and dialog 3 is an
		// indeterminate progress dialog with its own cancel listener; other ids go to the
		// superclass.
		Dialog dialog;
		switch(id)
		{
		case 0:
	        dialog = DialogFactory.create(this);
	        break;
		case 2:
			// Track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new Radio122215OkListener(this))
			.setOnCancelListener(new Radio122215DismissListener(this))
			.create();
			break;
		case 3:
		{
			// Progress dialog shown while the track info loads
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new Radio122215TaskCancelListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
