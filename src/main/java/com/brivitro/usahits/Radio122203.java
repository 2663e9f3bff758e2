/*
 * Shows one station's playlist in a list and drives a bound AudioService from it. An expandable
 * playlist is loaded from or expanded into a JSON file by Radio122203_PlaylistManager, and the
 * results come back as broadcasts to receiver classes that call the package-level fields and
 * methods here; other playlists are built directly from resource arrays. onStart binds the service
 * and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * broadcast-driven updates arrive only between the two. Buttons, list clicks and context menu
 * entries become intents started on the audio, cache, ringtone or playlist services, and mode
 * changes are stored in shared preferences. Track info uses progress dialog 3 while a fetch task
 * runs, then dialog 2 shows the trackInfo fields, which are kept across recreation.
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

public class Radio122203 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * A value of -1 means the theme has not been read yet. onCreate reads it once through
	 * ShareHelper, and it is reused for the action bar in onStart and for the station name in
	 * share texts.
	 */
	int themeIndex = -1;

    private static boolean enabled = true;
    private static ActionBarStyler themeHelper = new ActionBarStyler();

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until the bound service is available and again after onDestroy; callers check it before
     * use or rely on isPlayingThisPlaylist having done so.
     */
    AudioService audioService;	
    private Radio122203$AudioServiceReceiver audioServiceReceiver;
    private Radio122203$SetRingtoneReceiver ringtoneReceiver;
    private Radio122203$PlaylistManagerReceiver  playlistManagerReceiver;
    
	/**
	 * The activity's own playlist. isSame comparisons between it and the service's playlist decide
	 * whether buttons and broadcasts concern this screen.
	 */
	Playlist playlist;
    AudioCacheService audioCacheService;

	/**
	 * The item whose track info is being fetched. It is saved as GettingTrackInfo, so a recreated
	 * activity knows a lookup was under way and restores the pending state.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task. onDestroy cancels it, and it is cleared together with pendingItem
	 * when a result is posted.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isDifferentFromLast compares a live stream URL with this value, and an equal URL skips the
	 * metadata fetch. It is kept across recreation under LastBad7Html.
	 */
	volatile String lastHtml;	

	/**
	 * True while dialog 2 is showing. It decides whether onPrepareDialog fills that dialog and
	 * whether its scroll position is saved.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
    /**
     * The scroll offset of the track info dialog, restored when the description is shown so a
     * rotated dialog opens where it was left.
     */
    int trackInfoScrollY;
    /**
     * These texts fill dialog 2. They are written by setTrackInfo, saved in onSaveInstanceState
     * and read back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A single Toast reused by showToast, so a new message replaces the current one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * serviceConnected and bindRequested together keep onStart and playTrack from binding twice;
     * onStop clears both after unbinding.
     */
    boolean serviceConnected = false;
	private boolean bindRequested = false;
	/**
	 * True from onRetainNonConfigurationInstance, which the platform calls during a configuration
	 * change, until the next onPause.
	 */
	private boolean configurationRetained = false;
	
    private Radio122203CacheSyncTask metadataTask;

    // media file types supported in the context menu
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide both which context entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them; only sharing starts enabled.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Added to list positions before they index the playlist. Context menu items carry the raw
	 * list position as their id, so the offset is added once, when the item is selected.
	 */
	private int positionOffset;

    /**
     * The refresh action, found in onCreateOptionsMenu only when needRefreshAction is set. While
     * it is null, the spinner cannot be shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu honours it,
     * and it survives recreation as StartProgressWhenActionReady.
     */
    private boolean progressPending;

    /**
     * The control views are looked up lazily; onStop nulls trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    TextView currentTimeView;
    SeekBar seekBar;

    private ImageView frostingView;
    
    private boolean shareMenuVisible = false;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists. The receivers
     * compare it with the no_track string, and it is saved as StatusText.
     */
    String statusText;

	/**
	 * Keeps the refresh item in the options menu. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only on a fresh start without saved state; it lets updateListView start track 0 once.
     */
    boolean initialLoad;
	PendingTask pendingPlaylistTask;    
	boolean cacheServiceBound;
		
    /**
     * Saved in onSaveInstanceState, applied in onResume and then cleared, so the list scroll is
     * restored only once.
     */
    private Parcelable listState;
    boolean blinkVisible = false;

	/**
	 * Created with the activity on its thread, so runnables posted through it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
    
	//*** Device rotation handling (screen orientation change) ***
	private int rotation = -1;
	
    // Service connection callback
	private ServiceConnection audioConnection = new Radio122203AudioServiceConnection(this);

    // Service connection callback
	private ServiceConnection cacheConnection = new Radio122203CacheServiceConnection(this);

	// makes the current time blink while playback is paused
	ProgressTicker progressTicker = new ProgressTicker(new ToggleVisibilityRunnable(this));

	/**
	 * Posted by refreshPlaybackUi with a 1000 ms delay on the time view while the service is
	 * playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnable5(this);
    
	/**
	 * Builds the share text for an item: the title, with its non-empty album, artist and year in
	 * brackets, plus the URL when the item asks for it. An item without a title uses its URL
	 * instead, and every result is formatted through the listening_to string.
	 */
	private String buildItemTitle(AudioItem item)
	{
		String data = "";
		
		if (item != null)
		{
			data = item.getTitle();
			
			if ((data != null) && (data.length() > 0))
			{
        		String album = item.getAlbum();
        		String artist = item.getArtist();
        		String year = item.getYear();
        		
        		boolean haveAlbum = ((album != null) && (album.length() > 0));
        		boolean haveArtist = ((artist != null) && (artist.length() > 0));
        		boolean haveYear = ((year != null) && (year.length() > 0));
        		
        		// Brackets are added only when at least one part exists. For example, title "Song"
        		// with artist "Band" and year "1999" but no album gives "Song (Band, 1999)".
        		if (haveAlbum || haveArtist || haveYear)
        		{
        			String moreData = data + " (";
        			
        			if (haveAlbum)
        			{
        				moreData += album;
        				
                		if (haveArtist)
                		{
                			moreData += ", " + artist;
                		}
        				
                		if (haveYear)
                		{
                			moreData += ", " +year;
                		}
        			}
        			else if (haveArtist)
        			{
        				moreData += artist;

                		if (haveYear)
                		{
                			moreData += ", " +year;
                		}
        			}
        			else
        			{
        				if (haveYear)
                		{
                			moreData += year;
                		}
        			}
        			
        			moreData += ")";        			
        			data = moreData;
        		}
        	
				// Only titled items get the URL appended after a space; untitled items already
				// show the URL.
				if (item.shouldShareUrl())
				{
					if (data.length() > 0)
					{
						data += " ";
					}

					data += item.getUrl();
				}
			}
			else
			{
				data = item.getUrl();
				
				// An untitled item with no URL gives "", which is still formatted through
				// listening_to below.
				if ((data == null) || (data.length() <= 0))
				{
					data = "";
				}
			}			
		}
		else
		{
			data = "";
		}

		data = getString(R.string.listening_to, data);
		
		return data;		
	}
	
	/**
	 * Checks that the item can become a ringtone, notification or alarm sound, then hands it to
	 * SetRingtoneService. Every refusal is reported with a toast, and that service's RINGTONE_SET
	 * and ERROR actions are what SetRingtoneReceiver listens for.
	 */
	private void setItemAsSound(int position, int type)
	{
    	// Verify that external storage is available for saving the item		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    	{
			AudioItem item = null;
			
			if (playlist != null)
			{
				// An out-of-range position leaves item null and ends in the could-not-get toast.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);					
				}
				
				if (item != null)
				{
					// Live streams cannot be saved as a sound, whatever the type.
					if (item.getTrackType().isLiveStream())
					{
						String typeName = ringtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						// Only the ringtone type needs a phone radio; hasPhoneRadio also answers
						// true when no TelephonyManager is available.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
		                // Kick off the background service
		    			Intent intent = new Intent(this, SetRingtoneService.class);
		                // The item and its playlist's asset folder go along so the service can
		                // find the file; type is one of the RingtoneManager TYPE constants.
		                intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
		                intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getAssetFolder());      			
		    			intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);  
		    			startService(intent);					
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
			// ringtoneTypeName throws for any type other than the three RingtoneManager constants
			// it handles.
			String typeName = ringtoneTypeName(type);			
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load Radio122203_playlist.json if the file is no older than
	 * maxAge milliseconds. The answer arrives at the playlist receiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
        Intent intent = new Intent("com.brivitro.usahits.Radio122203.PlaylistManager.action.LOAD", null, this, Radio122203_PlaylistManager.class);        
    	intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122203_playlist.json");
    	intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	
    	startService(intent);		
	}

    /**
     * Binds the current playlist to the list, restores the saved scroll position, and on the first
     * load may start playback.
     */
    void updateListView(ListView listView)
    {
    	if (listView != null)
    	{
	        // bind the ListAdapter to the list UI element
	    	if (getListAdapter() == null)
	    	{
	    		// The first call creates the adapter; later calls only swap its playlist, so the
	    		// existing adapter and rows are reused.
	    		PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122203);
	    		
	    		setListAdapter(adapter);
	    	}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);					
				}
			}
	    	
	        // select the list position, basically scroll to the current track	    	
	        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	        
	        if (settings != null)
	        {
	        	// The values written by saveListState; with nothing saved, both default to 0 and
	        	// the list opens at its top.
	        	int index = settings.getInt("listIndex", 0);
	        	int top = settings.getInt("listTop", 0);
	        	
	        	getListView().setSelectionFromTop(index, top);
	        }

	        // if this method was called by the initial onCreate, start playing the first item
			if (initialLoad && (playlist != null) && (audioService != null))
        	{
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
        				
				// Track 0 starts only when the service is idle, or stopped on another playlist. A
				// service already playing or paused on this playlist is left alone.
				if (audioService.isIdle() || (audioService.isStopped() && !samePlaylist))
            	{
            		playTrack(0);
        		}
				
        		// This is cleared only after a call that had both a playlist and a service, so an
        		// earlier call leaves the autoplay to a later one.
        		initialLoad = false;
        	}        	    	
    	}
    }

	/**
	 * The pending fields are cleared first, so a save that happens before the posted runnable runs
	 * no longer records a lookup in progress. The result itself is applied on the UI thread.
	 */
	void postTrackInfo(AudioItem track, StreamMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(new Radio122203PlayTrackRunnable(this, track, metadata));
		}
	}

	// fills the track info fields shown by the track info dialog
	void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// The check is by identity, so only the object returned by empty() counts as missing
		// metadata.
		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			String newline = System.getProperty("line.separator");

			// With a song title, the dialog title becomes the item title, a blank line, then the
			// song, for example "Station", "", "Song".
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}

			// Five lines: online or offline by a non-zero status, then current and unique
			// listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		}
		else
		{
			// item must be non-null in both branches, since its title and description are always
			// read.
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		// Artist, album and year are emptied, so onPrepareDialog hides those sections for this
		// result.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, so a shuffle
	 * change applies to the track order already in use. The mode is stored by name under
	 * PLAYLIST_MODE, and a toast appears only for a non-empty message; the options menu passes
	 * null.
	 */
	private void setPlaylistMode(PlaylistMode mode, String logMessage)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
		}

		if (audioService != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			
			if (audioServicePlaylist != null)
			{
				audioServicePlaylist.setPlaylistMode(mode);
			}
		}

    	// This is the same preferences file that setRepeatMode writes.
    	SharedPreferences settings = getSharedPreferences("com.brivitro.usahits.AudioActivity", Context.MODE_PRIVATE);
    	
    	if (settings != null)
    	{
    		SharedPreferences.Editor editor = settings.edit();
    		
    		if (editor != null)
    		{
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}
		
		// display toast
		if ((logMessage != null) && (logMessage.length() > 0))
		{
			showToast(logMessage);
		}
	}

	/**
	 * Like setPlaylistMode, except that the service itself takes the repeat mode rather than its
	 * playlist. The mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String logMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
    	SharedPreferences settings = getSharedPreferences("com.brivitro.usahits.AudioActivity", Context.MODE_PRIVATE);
    	
    	if (settings != null)
    	{
    		SharedPreferences.Editor editor = settings.edit();
    		
    		if (editor != null)
    		{
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}

		// display toast
		if ((logMessage != null) && (logMessage.length() > 0))
		{
			showToast(logMessage);
		}
	}

	void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playing and the service is on this playlist; otherwise play shows,
		// so one of the two buttons is visible once both are found.
		boolean showPause = isPlaying ? isPlayingThisPlaylist() : false;
		
		if (playButton == null)
		{
	        playButton = (ImageButton)findViewById(R.id.play);			
		}
		
        if (playButton != null) 
        {
        	if (showPause)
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
	        pauseButton = (ImageButton)findViewById(R.id.pause);			
		}
		
        if (pauseButton != null) 
        {
        	if (showPause)
        	{
            	pauseButton.setVisibility(View.VISIBLE);            	        		
        	}
        	else
        	{
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}

	// true if the given url has already been downloaded to the audio cache
	boolean isCached(String url)
	{
		// Needs the bound cache service and a non-empty URL, then checks whether the file exists
		// at the service's cache path for that URL.
		return (audioCacheService != null) && (url != null) && (url.length() > 0)
				&& new File(audioCacheService.getCachePath(url)).exists();
	}

	boolean isDifferentFromLast(String url)
	{
		// Answers false for a null URL or one equal to lastHtml, and true for any other URL.
		return (url == null) || url.equals(lastHtml) ? false : true;
	}

	/**
	 * Starts the track at position through the audio service. The list adapter must already be
	 * set, because the item is read from it, and position must be valid for the adapter.
	 */
	void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index is set before the service takes the playlist, so the service sees the
			// chosen track as current.
			playlist.setCurrentIndex(position);
		}

		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		
		if ((item != null) && (audioService != null))
		{
	        audioService.setPlaylist(playlist);
	        audioService.refreshPlaylist();
	        // Auto-resume is turned off before the play intent is sent.
	        audioService.setAutoResume(false);
	        
		    // Kick off the background service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());      			
			intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", position);	    			
	    	startService(intent);
	    	// refreshPlaybackUi rewrites the title only when this view is null, so nulling it
	    	// makes the new track's title appear.
	    	trackTitleView = null;

		    if (!serviceConnected)
		    {
		    	bindRequested = true;
		    	// Before the connection exists, the play intent also serves as the bind intent,
		    	// and the UI is refreshed later instead of now.
		    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);            		
		    }
		    else
		    {
                refreshPlaybackUi();
		    }		    
		}		
	}

	// hands the loaded playlist to the audio service, keeping its current track
	void updateServicePlaylist(Playlist newPlaylist)
	{
		// Gives the service a newly loaded playlist without losing its place. If the service has
		// no playlist, it simply takes the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null)
			{
				Playlist.verifyState();

				// When the service's playlist is not the activity's current object but is the same
				// playlist as the new one, the current track is carried over.
				if (!currentPlaylist.isSameAs(playlist))
				{
					if (!currentPlaylist.isSame(newPlaylist))
					{
						// A service on a different playlist is left untouched and keeps its own
						// list.
						return;
					}

					int position = currentPlaylist.getCurrentIndex();

					// The service's index is trusted only when it points at the service's current
					// item; otherwise that item is looked up in the new list, first as an item and
					// then by URL. For example, if index 3 points at another item and the current
					// item sits at 5 in the new list, position becomes 5.
					if ((position == -1) || !AudioItem.isSame(currentPlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();

						if (track != null)
						{
							position = newPlaylist.indexOf(track);

							if (position == -1)
							{
								position = newPlaylist.indexOfUrl(track.getUrl());
							}
						}
						else
						{
							position = -1;
						}
					}

					// A result of -1 or an out-of-range position leaves the new playlist's own
					// index.
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}

				// The new playlist takes over the service's playback state, such as Paused, before
				// the service switches to it.
				newPlaylist.setState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
    private void showToast(String message)
    {
		// Null or empty messages show nothing.
		if ((message != null) && (message.length() > 0))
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
     * Looks up the time view on first use and ignores the call if the layout has none.
     */
    void setTimeText(String text)
    {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
    }
    
	/**
	 * Maps a RingtoneManager type to its display name for the toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String typeName = null;
		
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;            				

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	/**
	 * The text is stored in statusText even when the title view is missing, so it still reaches
	 * saved state and the receivers' placeholder checks.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
	        trackTitleView = (TextView)findViewById(R.id.track_title);
		}

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
	}
	
	/**
	 * Rebuilds the playlist from resources through the playlist manager. The shell playlist has
	 * the same id, owner and modes as onCreate's but no tracks set; the manager fills it from the
	 * four resource arrays and saves it after expanding.
	 */
	final void expandPlaylist()
	{
        Intent intent = new Intent("com.brivitro.usahits.Radio122203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122203_PlaylistManager.class);        
        Playlist resourcePlaylist = new PlaylistBuilder(this)
				.setId("Radio122203/radio_playlist_502729_504518_122203")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
        
        if (resourcePlaylist != null)
        {
        	// The intent carries only resource ids and flags, so the playlist reaches the manager
        	// through its static slot; the result arrives as PLAYLIST_EXPANDED.
        	Radio122203_PlaylistManager.setCurrentPlaylist(resourcePlaylist);
	    	intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122203_track_files);
	    	intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122203_track_titles);
	    	intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122203_track_descriptions);
	    	intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122203_track_types);
	    	intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122203_playlist.json");
	    	intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    	startService(intent);

	    	// The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides
	    	// it.
	    	showRefreshSpinner();
        }
        else
        {
            // If no playlist could be built, the user is told and the list is redrawn with the
            // current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();            
        	updateListView(getListView());
        }        
	}

	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;
		
		if (mode == null)
		{
			// The activity's playlist wins, then the service's mode, and SEQUENTIAL when neither
			// exists.
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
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
	 * Stores the first visible row and the pixel offset of its top edge, which updateListView
	 * feeds to setSelectionFromTop. For example, row 12 scrolled 30 px out of view is saved as 12
	 * and -30. It also stores the playlist's state name and current index.
	 */
	private void saveListState()
	{
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                
                if (playlist != null)
                {
	                editor.putString("playerState", playlist.getState().name());
	                editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }            
        }   		
	}

	final boolean isPlayingThisPlaylist()
	{
		// False when either side is missing; otherwise the service's playlist must be the same
		// playlist by isSame.
		return (audioService != null) && (playlist != null) ? playlist.isSame(audioService.getPlaylist()) : false;
	}

	/**
	 * Acts only once the time view has been looked up. After stopping the blink it forces the time
	 * visible, so it is not left hidden mid-blink.
	 */
	void stopTimeBlinking()
	{
		if ((progressTicker != null) && (currentTimeView != null))
		{
			progressTicker.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlinking()
	{
		if (progressTicker != null)
		{
			progressTicker.startBlinking();
		}
	}

	/**
	 * Puts the seek bar and the time text back to the start.
	 */
	void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private boolean hasPhoneRadio()
	{
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Answers true when no TelephonyManager is available, so only a device that reports
        // PHONE_TYPE_NONE counts as having no phone radio.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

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

    // Called when the user clicks a button.
	@Override
    public void onClick(View view)
	{
    	if (view != null)
    	{
    		int id = view.getId();
    		
	        if (id == R.id.play)
	        {
		        if (audioService != null)
		        {
		        	// The service gets this activity's playlist before play, so play starts this
		        	// list at its current index, or at 0 without a playlist.
		        	audioService.setPlaylist(playlist);
		        	audioService.refreshPlaylist();
		        	
				    // Kick off the background service
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());      			

					intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
	    			// This is the same PLAYER_TYPE value that onStart's bind intent sends.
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
	        	// When the service is on this playlist, the service steps back. Otherwise only the
	        	// list's current index moves and the rows are redrawn, without playing anything.
	        	if (isPlayingThisPlaylist())
	        	{
	            	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	        	}
	        	else if (playlist != null)
	        	{
	        		playlist.movePrevious();
	        		
		        	BaseAdapter adapter = (BaseAdapter)getListAdapter();
		        	
		        	if (adapter != null)
		        	{
		        		adapter.notifyDataSetChanged();	        		
		        	}
	        	}
	        	else
	        	{
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();            	        		
	        	}
	        }
	        else if (id == R.id.next)
	        {
	        	if (isPlayingThisPlaylist())
	        	{
	        		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	        	}
	        	else if (playlist != null)
	        	{
	        		playlist.moveNext(AdvanceReason.MANUAL);
	        		
		        	BaseAdapter adapter = (BaseAdapter)getListAdapter();
		        	
		        	if (adapter != null)
		        	{
		        		adapter.notifyDataSetChanged();	        		
		        	}
	        	}
	        	else
	        	{
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();            	        		
	        	}
	        }
	        else if (id == R.id.indicator_shuffle_box)
	        { 
		    	// Any mode other than SEQUENTIAL turns shuffle off.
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
		    	RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
		    	 
		        // Each tap moves the repeat mode round a cycle: OFF to ONE_TRACK, ONE_TRACK to
		        // ALL_TRACKS, ALL_TRACKS back to OFF.
		        switch (repeatMode)
		        { 
		        	case ALL_TRACKS:
				    	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));	    			 
		        		break;
		        		
		        	case ONE_TRACK:
		        		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		        		break;
		        		
		        	case OFF:
		        		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		        		break;	        			        		
		        }
	        }
    	}    	
    }

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result = true;
		
		// The item id is the raw list position set in onCreateContextMenu, and the group id picks
		// the action. An id of -1 goes straight to super.
		int position = item.getItemId();
		
		if (position != -1)
		{
			position += positionOffset;
			
			// check the group ID
			switch (item.getGroupId())
			{
        		case 1:
        			// Each flag is checked again, so an entry whose feature is off does nothing.
        			if (ringtoneEnabled)
        			{
						setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
        			}
        			break;
        			
        		case 2:
        			if (notificationEnabled)
        			{
						setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
        			break;
        			
        		case 3:
        			if (alarmEnabled)
        			{
						setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					}
        			break;
        			
        		case 4:
        			if (shareEnabled)
        			{
        				Intent intent = null;
        				
    					if (playlist != null)
    					{
    						AudioItem audioItem = null;
    						audioItem = playlist.getItem(position);
    						
    						if (audioItem != null)
    						{
    			        		String data = buildItemTitle(audioItem);
    			        		
    			        		// An empty text falls back to the station name for this theme.
    			        		if (data.length() == 0)
    			        		{
    			        			data = getString(R.string.listening_to, ShareHelper.getStationName(this, themeIndex));    			        			
    			        		}

    			        		// share text
	    				        intent = new Intent(Intent.ACTION_SEND);
	    				        intent.setType("text/plain");
	    		                intent.putExtra(Intent.EXTRA_TEXT, data);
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
    		        	
    		        	if (intent != null)
    		        	{
		    	            startActivity(intent);
    		        	}
        			}
        			break;
        			
        		case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							audioItem.getTrackType().isLiveStream();
							// pendingItem is set before showDialog(3), because onPrepareDialog
							// reads it to start the fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
        			break;
        			
    			case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
			    			// Only cacheable, non-live items are downloaded. The bound cache
			    			// service is called directly when present; otherwise an intent with
			    			// AUTOPLAY true goes to the cache service.
			    			if (audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
			    			{
		    					if (audioCacheService != null)
		    					{
		    						audioCacheService.download(audioItem.getUrl(), false, true);
		    					}		    			    				
		    		            else
								{
		    		            	// Kick off the background service
		    		    			Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);      			
		    		    			intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUrl());      			
		    		    			intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
		    		    			startService(intent);
		    					}
			    			}        	
						}
					}
    				break;
        			
    			case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
			    			// Same as the previous case, but the download does not autoplay.
			    			if (audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
			    			{
		    					if (audioCacheService != null)
		    					{
		    						audioCacheService.download(audioItem.getUrl(), false, false);
		    					}		    			    				
		    		            else
								{
		    		            	// Kick off the background service
		    		    			Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);      			
		    		    			intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUrl());      			
		    		    			intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
		    		    			startService(intent);
		    					}
			    			}        	
						}
					}
    				break;
    			
    			case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUrl());
						}		 
					}
    				break;
    			
    			case 14:
				    // Groups 14 and 15 both play the item at the position.
				    playTrack(position);
    				break;

    			case 15:
				    playTrack(position);
    				break;

    			case 16:
				    // pause
			        if (audioService != null)
			        {
			            // Pause acts only when the service is on this playlist and the item is its
			            // current track.
			            if ((playlist != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position))
			            {
			            	audioService.refreshPlaylist();
			            	audioService.setAutoResume(false);
					    	
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());      			
					    	startService(intent);			        	
			            }
			        }
    				break;

    			case 17:
				    // stop
			        if (audioService != null)
			        {
			            // Stop uses the same check as pause: this playlist and its current track
			            // only.
			            if ((playlist != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position))
			            {
			            	audioService.refreshPlaylist();
			            	audioService.setAutoResume(false);
			            	
			    			// stop
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());      			
					    	startService(intent);
			        	}
			        }	        
    				break;

    			case 18:
				    // reset
			        if ((audioService != null) && (playlist != null))
			        {
    					boolean updateList = false;
    					
			            // For the track now loaded in the service, reset also clears the service's
			            // current track. For any other item, only its saved progress is zeroed,
			            // and only with the cache service bound.
			            if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position))
			            {
			            	audioService.refreshPlaylist();
			            	audioService.setAutoResume(false);
			            	audioService.clearCurrentTrack();

		        			if (audioCacheService != null)
		        			{
		        				audioCacheService.setProgress(playlist.getItemKey(position), 0);
		        			}

		        			updateList = true;
			        	}
    		            else if (audioCacheService != null)
    		            {
    		    			audioCacheService.setProgress(playlist.getItemKey(position), 0);
    		    			updateList = true;
    		            }

			            // Rows are redrawn only if something was reset, so their progress display
			            // updates.
			            if (updateList)
				        {
				        	BaseAdapter adapter = (BaseAdapter)getListAdapter();
				        	
				        	if (adapter != null)
				        	{
				        		adapter.notifyDataSetChanged();	        		
				        	}
				        }
			        }	        
    				break;

    			case 19:
    				if (playlist != null)
    				{
		    			AudioItem audioItem = playlist.getItem(position);
		    			
		    			if (audioItem != null)
		    			{
		    				// Deleting uses the bound cache service when present, and a DELETE
		    				// intent otherwise.
		    				if (audioCacheService != null)
		    				{
		    					audioCacheService.deleteCached(audioItem.getUrl());
		    				}
		    		        else
							{
				    			// Kick off the background service
				    			Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);      			
				    			intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUrl());  
				    			startService(intent);
							}
		    			}
    				}
    				break;
					        			        			
				default:
					result = super.onContextItemSelected(item);
					break;					
			}
			
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

		if (musicControls != null)
		{
			// The playback controls come from inflating radio_controls into the stub; if inflating
			// gives no view, the stub is hidden.
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);
			View controlsTop = musicControls.inflate();
			
			if (controlsTop == null)
			{
				musicControls.setVisibility(View.GONE);
			}
			else
			{
				TextView title = (TextView)controlsTop.findViewById(R.id.track_title);

				if (title != null)
				{
					// parseColor throws IllegalArgumentException for a bad string; the catch
					// leaves the layout's colour in place.
					try
					{
						title.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException ex)
					{
					}
				}
			}
		}

        // Play, pause and stop are looked up and routed to onClick.
        if (playButton == null)
		{
	        playButton = (ImageButton)findViewById(R.id.play);			
		}
		
        if (playButton != null) 
        {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
		{
	        pauseButton = (ImageButton)findViewById(R.id.pause);			
		}
		
        if (pauseButton != null) 
        {
        	pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
		{
	        stopButton = (ImageButton)findViewById(R.id.stop);			
		}
		
        if (stopButton != null) 
        {
        	stopButton.setOnClickListener(this);
        }

        if (themeIndex == -1)
        {
        	themeIndex = ShareHelper.getThemeId(this);
        }

        ActionBar bar = getSupportActionBar();
	
		if (bar != null)
		{
			ShareHelper.setup(bar, false,  themeHelper.getTitle(this, "list"));
			ShareHelper.applyTheme(this, bar, themeIndex);		
		}

		final ListView listView = getListView();
		
		// add context menu    	
    	registerForContextMenu(listView);
		        
		boolean trackInfoPending = false;
		
        View frosting = findViewById(R.id.background_frosting);
        
        if (frosting != null)
        {
	        // The colour is ARGB with alpha 0x7f, so the background frosting is about half
	        // transparent.
	        frosting.setBackgroundColor(0x7f333333);
        }

        // The saved state is read back under the same keys that onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// A showing dialog or a saved pendingItem both mark a lookup as pending.
        	trackInfoPending = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String data = "got mLastBad7Html: " + lastHtml;
							
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null)
			{
				trackInfoPending = true;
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

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Only a fresh start, with no saved state, may autoplay in updateListView.
        initialLoad = savedInstanceState == null;

        // If the manager is already loading or expanding, no new request is sent, and the running
        // one reports to the receiver registered in onStart.
        if (!Radio122203_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122203_track_types, R.array.Radio122203_track_files);

            if (playlistExpandable)
            {
        		// load the playlist from a saved file
            	needRefreshAction = true;
            	// The maximum age is 86,400,000 ms, which is 24 hours. It is 0 when the track info
            	// dialog is showing or pending.
            	loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
            	// A playlist that is not expandable is built straight from the resource arrays and
            	// shown, with no round trip through the service.
            	playlist = new PlaylistBuilder(this)
            		.setId("Radio122203/radio_playlist_502729_504518_122203")
            		.setTracks(this, R.array.Radio122203_track_files, R.array.Radio122203_track_titles, R.array.Radio122203_track_descriptions, R.array.Radio122203_track_types)
            		.setSource(PlaylistSource.AUTOMATIC)
            		.setPlaylistMode(getPlaylistMode())
            		.setRepeatMode(RepeatMode.OFF)
            		.setOwner(getClass().getName())
            		.build();

            	updateListView(listView);
            }
        }
        else
        {
        	// After recreation these flags were already restored from saved state, so they are
        	// computed only on a fresh start.
        	if (savedInstanceState == null)
        	{
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122203_track_types, R.array.Radio122203_track_files);
                needRefreshAction = playlistExpandable;
        	}

        	if (Radio122203_PlaylistManager.isExpanding(this))
        	{
        		showRefreshSpinner();
        	}
        }

        // Set the hardware buttons to control the audio volume for the audio interface
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        UiHelper.setup(this);     
        
        // The display rotation at creation is stored in the rotation field.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
            rotation = display.getRotation();        	        	
        }
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu belongs to the list view, the only view registered for a
        // context menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + positionOffset;
        boolean isPlaylist = (playlist != null) ? playlist.isValidIndex(position) : false;        

    	if (isPlaylist)
    	{
	    	AudioItem item = playlist.getItem(position);
	    	
	    	if (item != null)
	    	{
				menu.setHeaderTitle(item.getTitle());
				// Item ids carry the raw info.position; onContextItemSelected adds positionOffset.
				// The track info entry appears only for an existing item.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	    	}
	    	else
	    	{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	
	    	// The ringtone entry also needs a phone radio, unlike the notification and alarm
	    	// entries.
	    	if (ringtoneEnabled && hasPhoneRadio())
	    	{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	    	}
	    	
	    	if (notificationEnabled)
	    	{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	    	}
	    	
	    	if (alarmEnabled)
	    	{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	    	}
	    	
	    	if (shareEnabled)
	    	{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	    	}
    	}
    }
    
	/**
	 * The platform calls this once per dialog id and caches the result until removeDialog;
	 * removeTrackInfoDialog uses that to force dialog 2 to be rebuilt.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
        Dialog dialog = null;
        
	    switch(dialogId)
	    {
	    	case 0:
	            dialog = DialogFactory.create(this);
	            break;
	            
	    	case 2:
		        LayoutInflater factory = LayoutInflater.from(this);              
		        // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
		        // onSaveInstanceState can read its scroll.
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
		        
	    		dialog = new AlertDialog.Builder(this)							                    	    
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ResetFlagClickListener(this))
					.setOnCancelListener(new ResetFlagCancelListener(this))
					.create();	            				            		
	            break;
	            
	    	case 3:
	    		{
		            ProgressDialog progDialog = new ProgressDialog(this);
		            dialog = progDialog;
		            
		            progDialog.setMessage(getString(R.string.getting_track_info));
		            progDialog.setIndeterminate(true);
		            // Cancelling the progress dialog is handled by CancelTrackInfoDialogListener.
		            progDialog.setOnCancelListener(new CancelTrackInfoDialogListener(this));
	    		}
	            break;	            
	            
	        default:
	            dialog = super.onCreateDialog(dialogId);
	            break;
	    }
	    
	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Create and populate the menu 
    	MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action with its provider is kept only when shareMenuVisible is set; otherwise
		// the item is removed.
		if (shareMenuVisible)
		{
			// Locate MenuItem with ShareActionProvider			
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{		
				// Fetch and store ShareActionProvider
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
		        
		        if (provider != null)
		        {
		        	provider.setShareHistoryFileName("share_history.xml");
		        	provider.setShareIntent(buildShareIntent());
		        }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		        
		// The refresh item exists only for expandable playlists. A spinner requested earlier is
		// shown as soon as the item is found.
		if (needRefreshAction)
		{
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        
	        if (progressPending)
	        {
	        	showRefreshSpinner();
	        }			
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
    	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		// The pending fetch task is cancelled, and references to the service, the item and the
		// frosting images are dropped.
		ActivityLifecycleHelper.onDestroy(this);		
		super.onDestroy();

        AudioService service = audioService;

        if (pendingTask != null)
        {
        	pendingTask.cancel(true);
        	pendingTask = null;
        }

		pendingItem = null;
        audioService = null;

        if (frostingView != null)
        {
        	frostingView.setImageDrawable(null);
        	frostingView.setBackgroundDrawable(null);
        	frostingView = null;
        }
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{ 
		int index = position + positionOffset;
		
        // Negative indexes are ignored; other positions are passed to playTrack.
        if (index >= 0)
        {
		    playTrack(index);
        }
        
        super.onListItemClick(l, v, position, id);
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch (item.getItemId())
		{
			case R.id.stop:
		        if (audioService != null)
		        {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		        }
				break;

            case R.id.refresh:
                // The list position is saved first, so updateListView can restore it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
            	break;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService service = audioService;
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				// handled stays false, so ShareHelper and super also receive this item after the
				// mode is set.
				handled = false;
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one, the item goes on to ShareHelper and
				// super.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}						
				break;		

			case R.id.share:
				startActivity(buildShareIntent());
				break;
				
			default:
				handled = false;
				break;
		}
		
		if (!handled)
		{
	        // Items not handled above go to ShareHelper first and then to super.
	        handled = ShareHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void onPause()
	{
		ActivityLifecycleHelper.onPause(this);		
		super.onPause();
		
		// The list position is saved on every pause so it survives the activity being killed.
		saveListState();
		configurationRetained = false;

	}
	
	/**
	 * The platform calls this each time a dialog is shown, so the dialog texts and the dialog 3
	 * fetch are refreshed on every show.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
        super.onPrepareDialog(dialogId, dialog);
	    
	    if (dialogId == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                
                if (titleText != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                    	titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));                    	
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider line and text are shown together when its field
                // is non-empty and hidden together otherwise. The title alone is always shown,
                // with a placeholder when it is empty.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                	if (artistHeading != null)
                	{
                		artistHeading.setVisibility(View.VISIBLE);
                	}
                	
                	if (artistLine != null)
                	{
                		artistLine.setVisibility(View.VISIBLE);
                	}
                	                	                	
	                if (artistText != null)
	                {
	                	artistText.setText(trackInfoArtist);
                		artistText.setVisibility(View.VISIBLE);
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

                	if (artistText != null)
	                {
                		artistText.setVisibility(View.GONE);
	                }	                        	
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                	if (albumHeading != null)
                	{
                		albumHeading.setVisibility(View.VISIBLE);	            
                	}
                	
                	if (albumLine != null)
                	{
                		albumLine.setVisibility(View.VISIBLE);
                	}
                	                	                	
	                if (albumText != null)
	                {
	                	albumText.setText(trackInfoAlbum);
                		albumText.setVisibility(View.VISIBLE);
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

                	if (albumText != null)
	                {
                		albumText.setVisibility(View.GONE);
	                }	                        	
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                	if (yearHeading != null)
                	{
                		yearHeading.setVisibility(View.VISIBLE);	            
                	}
                	
                	if (yearLine != null)
                	{
                		yearLine.setVisibility(View.VISIBLE);
                	}
                	                	                	
	                if (yearText != null)
	                {
	                	yearText.setText(trackInfoYear);
                		yearText.setVisibility(View.VISIBLE);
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

                	if (yearText != null)
	                {
                		yearText.setVisibility(View.GONE);
	                }	                        	
                }
                                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                	if (shoutcastHeading != null)
                	{
                		shoutcastHeading.setVisibility(View.VISIBLE);	            
                	}
                	
                	if (shoutcastLine != null)
                	{
                		shoutcastLine.setVisibility(View.VISIBLE);
                	}
                	                	                	
	                if (shoutcastText != null)
	                {
	                	shoutcastText.setText(trackInfoShoutcast);
                		shoutcastText.setVisibility(View.VISIBLE);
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

                	if (shoutcastText != null)
	                {
                		shoutcastText.setVisibility(View.GONE);
	                }	                        	
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                	if (descriptionHeading != null)
                	{
                		descriptionHeading.setVisibility(View.VISIBLE);	            
                	}
                	
                	if (descriptionLine != null)
                	{
                		descriptionLine.setVisibility(View.VISIBLE);
                	}
                	                	                	
	                if (descriptionText != null)
	                {
	                	descriptionText.setText(trackInfoDescription);
                		descriptionText.setVisibility(View.VISIBLE);

                		final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                		if (sv != null)
                		{
                			// The scroll is posted to the scroll view, so it runs after this
                			// method returns and after the new text has been set.
                			sv.post(new ScrollToPositionRunnable3(this, sv));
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

                	if (descriptionText != null)
	                {
                		descriptionText.setVisibility(View.GONE);
	                }	                        	
                }
            }
        }        
	    else if (dialogId == 3)
	    {	    
		    AudioItem item = pendingItem;

		    if (item != null)
            {
                // A live stream's metadata is fetched only for a URL different from lastHtml;
                // otherwise empty metadata is posted at once.
                if (item.getTrackType().isLiveStream())
                {
                	if (isDifferentFromLast(item.getUrl()))
                	{
        	    		pendingItem = item;
                        
        	    		Radio122203PlaybackListener playbackListener = new Radio122203PlaybackListener(this, item);
        				MetadataFetchTask metadataFetchTask = new MetadataFetchTask(playbackListener);
        				pendingTask = metadataFetchTask;
        				metadataFetchTask.execute(new String[] { item.getUrl() });
                	}
                	else
                	{
                		postTrackInfo(item, StreamMetadata.empty());
                	}
                }
                else 
                {
		    		pendingItem = item;
		    		
		    		ShowTrackInfoListener trackInfoListener = new ShowTrackInfoListener(this, item);
                    
                    // Asset tracks read their info from the bundled file, and other tracks are
                    // fetched over HTTP.
                    if (item.isAsset())
                    {
                    	// read the track info from the asset file
                    	AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);  
    					pendingTask = assetTask;
    					
                        try
    					{
    						String filename = item.getUrl();
    						String assetFolder = playlist.getAssetFolder();
    						// The path is the asset folder joined to the URL; for example, folder
    						// "music" and "a.mp3" give "music/a.mp3", while a null or empty folder
    						// leaves just "a.mp3".
    						String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;    						    						
    						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
    					}
    					catch (IOException ex)
    					{
    						ex.printStackTrace();
    						
    						// If the asset cannot be opened, the lookup is cleared and the item is
    						// posted to ShowTrackInfoRunnable3 without fetched info.
    						pendingTask = null;
    				        pendingItem = null;
    				        
    						if (handler != null)
    						{
    							handler.post(new ShowTrackInfoRunnable3(this, item));
    						}				
    					}
                    }
                    else
                    {
                    	HttpTrackInfoTask httpTask = new HttpTrackInfoTask(trackInfoListener);                                        	                	
    					pendingTask = httpTask;
            	    	httpTask.execute(new String[] { item.getUrl() });
                    }
                }
            }
            else
            {
    			if (handler != null)
    			{
    				// With no pending item there is nothing to look up, so the failure runnable is
    				// posted.
    				handler.post(new UnableToGetTrackInfoRunnable(this));
    			}				
            }
	    }	    
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
    	
    	// For an expandable playlist, the manager's last status decides the next step: EXPANDED
    	// repeats the expansion, SAVED reloads the file with a one-day maximum age, and any other
    	// status does nothing.
    	if (playlistExpandable)
    	{
    		ActivityLifecycleHelper.onRestart();                    		
        	PlaylistStatus status = Radio122203_PlaylistManager.readStatus(this);    		
        	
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
	
	@Override
	protected void onResume()
	{
		super.onResume();
	    
    	// The list state saved before recreation is applied here and then cleared, so it is used
    	// only once.
    	if (listState != null)
    	{
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}

		ActivityLifecycleHelper.onResume(this);
	}
	
	// Called when the configuration changes
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configurationRetained = true;
		return super.onRetainNonConfigurationInstance();
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);

    	// A running lookup is saved so onCreate can mark it as pending again.
    	if (pendingItem != null)
    	{
    		outState.putParcelable("GettingTrackInfo", pendingItem);     		
    	}
    	
		outState.putString("LastBad7Html", lastHtml);      
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);      
		
		// The scroll offset is saved only while the dialog shows; otherwise the key is absent and
		// onCreate reads the default 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			
			if (view != null)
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending); 
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Reads the default play mode, binds the audio service unless a bind is connected or already
	 * requested, registers the three receivers, and refreshes the controls.
	 */
	@Override
    protected void onStart()
	{
		super.onStart();

		ActivityLifecycleHelper.onStart(this);
		ShareHelper.refreshTheme(getSupportActionBar(), themeIndex);		
    	playerType = PodcastPreferences.getDefaultPlayMode(this);
    	
        if (!serviceConnected && !bindRequested)
        {
        	bindRequested = true;
        	
		    // Bind to the background service
			Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
			
        	// The bind intent names AudioService's START action with PLAYER_TYPE 3.
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

    	// A receiver is registered only when its field is null; onStop unregisters each one and
    	// nulls it, so each start registers exactly one of each.
    	if (audioServiceReceiver == null)
    	{
            IntentFilter statusIntentFilter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.brivitro.usahits.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio122203$AudioServiceReceiver(this);

    		if (audioServiceReceiver != null)
    		{
    			registerReceiver(audioServiceReceiver, statusIntentFilter);
    		}
    	}

    	if (ringtoneReceiver == null)
    	{
            IntentFilter statusIntentFilter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		ringtoneReceiver = new Radio122203$SetRingtoneReceiver(this);

    		if (ringtoneReceiver != null)
    		{
    			registerReceiver(ringtoneReceiver, statusIntentFilter);
    		}
    	}

    	if (playlistManagerReceiver == null)
    	{
            IntentFilter statusIntentFilter = new IntentFilter("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		playlistManagerReceiver = new Radio122203$PlaylistManagerReceiver(this);
    		
    		if (playlistManagerReceiver != null)
    		{
    			registerReceiver(playlistManagerReceiver, statusIntentFilter);
    		}
    	}
    	
        // The controls are brought in line with the service's current state for this playlist.
        refreshPlaybackUi();
    }

	@Override
    protected void onStop()
	{
		super.onStop();
		
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Radio122203_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;			
		}

        if (serviceConnected)
        {
            // The bind flags are cleared only after a real unbind, so the next onStart binds
            // again.
            unbindService(audioConnection);
    		serviceConnected = false;
    		bindRequested = false;
        }

    	if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

    	// The cached title and seek bar views are dropped and looked up again on the next use.
    	trackTitleView = null;
    	seekBar = null;

    	// The spinner is hidden here; a running expansion reports again through the receiver
    	// registered at the next start.
    	hideRefreshSpinner();
		ActivityLifecycleHelper.onStop(this);		
    }

	@Override
	protected void onUserLeaveHint()
	{
    	AudioService service = audioService;
	}    	

    final void refreshPlaybackUi()
	{
        // Does nothing unless the service exists and is on this playlist. The title is set only
        // when trackTitleView is null, the time shows the position or 0:00 when the position is
        // -1, and the position updater is scheduled while the service is playing.
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
        	if (audioService.hasCurrentTrack())
        	{
           		if (trackTitleView == null)
        		{
            		setTrackTitle(audioService.getNowPlayingText());        			
        		}
           		
            	int position = audioService.getPosition();
            	
            	if (position != -1)
            	{
            		setTimeText(TimeFormatter.formatTime(position));
            	}
            	else
            	{
            		setTimeText("0:00");
            	}

            	if (audioService.isPlaying())
            	{
            		if (currentTimeView != null)
            		{
                		// The updater is posted only if setTimeText above found the time view.
                		currentTimeView.postDelayed(positionUpdater, 1000);
            		}
            	}
        	}
        	else
        	{
        		setTimeText("0:00");
			}
        	
        	updatePlayPauseButtons(audioService.isPlaying());
        }
	}

	final void savePlaylist()
	{
        // The intent carries only the file name, so the playlist reaches the manager through its
        // static slot, set just before the service starts.
        Intent intent = new Intent("com.brivitro.usahits.Radio122203.PlaylistManager.action.SAVE", null, this, Radio122203_PlaylistManager.class);        
    	intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122203_playlist.json");
    	
    	Radio122203_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}

	/**
	 * Prefers the service's now-playing text, unless it is empty or the no_track string, and adds
	 * the current item's URL when that item asks for it. Without a current track in the service,
	 * it uses the playlist's current item through buildItemTitle, and it falls back to the station
	 * name when the text is still empty.
	 */
	private Intent buildShareIntent()
    {
		String data = "";
		
		if ((audioService != null) && audioService.hasCurrentTrack())
		{
			String trackTitle = audioService.getNowPlayingText();
			
			if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
			{
				data = getString(R.string.listening_to, trackTitle);
			}
			
			AudioItem item = audioService.getCurrentItem();
			
			if ((item != null) && item.shouldShareUrl())
			{
				if (data.length() > 0)
				{
					data += " ";					
				}
				
				data += item.getUrl();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			data = buildItemTitle(playlist.getCurrentItem());
		}

		if (data.length() == 0)
		{
			data = getString(R.string.listening_to, ShareHelper.getStationName(this, themeIndex));
		}

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");             
        intent.putExtra(Intent.EXTRA_TEXT, data);

        return intent;
    }

	private void showRefreshSpinner()
    {
		// Before the refresh item exists, the request is only recorded in progressPending, and
		// onCreateOptionsMenu shows the spinner later.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
    }
    
	final void hideRefreshSpinner()
    {
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);			
		}
		
		// Clearing the flag also cancels a spinner request that the menu has not yet shown.
		progressPending = false;
    }    	

	/**
	 * Shows a service found paused on this playlist as paused, as the Paused broadcast does.
	 */
	final void restorePausedState()
	{
		updatePlayPauseButtons(false);
		startTimeBlinking();
	}

	static RepeatMode defaultRepeatMode()
	{
		// This matches the RepeatMode.OFF that onCreate, expandPlaylist and the playlist receiver
		// give every playlist.
		return RepeatMode.OFF;
	}

	/**
	 * The track info fetch is over: nothing is left to cancel or to save as pending.
	 */
	static void clearTrackInfoRequest(Radio122203 radio)
	{
		radio.pendingTask = null;
		radio.pendingItem = null;
	}

	/**
	 * A new or cancelled lookup opens the track info dialog at its top.
	 */
	static void resetTrackInfoScroll(Radio122203 radio)
	{
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Drops the built track info dialog, so the next showDialog builds it with the new fields.
	 */
	static void removeTrackInfoDialog(Radio122203 radio)
	{
		// Dialog id 2 is the track info dialog built in onCreateDialog.
		radio.removeDialog(2);
	}
}
