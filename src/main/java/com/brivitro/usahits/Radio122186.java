/*
 * Main screen of a radio player. It lists the tracks of one playlist built from resource arrays,
 * drives a bound AudioService through play, pause, stop, previous and next intents, and shows
 * now-playing text, elapsed time and a track info dialog. The playlist comes from
 * Radio122186_PlaylistManager, which either loads a saved JSON copy or expands the resource arrays
 * in the background. The manager hands its result over through a static holder and broadcasts
 * caught by the receiver classes. onStart binds the service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Shuffle and repeat choices go to shared
 * preferences and to both the local and the service playlist.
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

public class Radio122186 extends SherlockListActivity implements View.OnClickListener {

	private static boolean logEnabled = true;
	
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();
	/**
	 * Theme id from ShareHelper, -1 until onCreate resolves it. It is also used to look up the
	 * station name for share text.
	 */
	int themeIndex = -1;
	
	/**
	 * Default play mode, read again from preferences in every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Playlist shown in the list. It is replaced as a whole when the manager broadcasts a loaded
	 * or expanded list and may be null until then. The service may hold this same object or a
	 * matching one, and the two are compared with matches.
	 */
	Playlist playlist;

	/**
	 * Added to a list row position to get the playlist index. The field is private and only read
	 * in this class, so it keeps its default of 0.
	 */
	private int listOffset;

	/**
	 * List scroll state read from the restored bundle. onResume applies it once and then clears
	 * it.
	 */
	private Parcelable listState;
	
	/**
	 * One toast reused by showToast, so each new message replaces the text of the same toast.
	 */
	private Toast statusToast = null;
	
	private Radio122186$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio122186$SetRingtoneReceiver setRingtoneReceiver;
	private Radio122186$AudioServiceReceiver audioServiceReceiver;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageView albumArtView;
	private TextView trackTitleView;
	TextView timeCurrentView;
	SeekBar seekBar;
	
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu shows the spinner then. The flag is saved across recreation.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	/**
	 * Last text given to the track title. It is kept even when the view is not found, so receivers
	 * can compare it with the no-track string and onCreate can restore it.
	 */
	String statusText;
	boolean cacheBound;
	
	// True while we are bound to the audio service.
	boolean serviceBound = false;
	
	// True if we are waiting for a response from bind service request.
	private boolean bindRequested = false;
	
	// True if the refresh action is shown in the options menu.
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It controls
	 * loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * True only on a fresh start with no saved bundle. The first refreshListAdapter call that has
	 * both a service and a playlist may autoplay track 0 and then clears the flag.
	 */
	boolean needsListRefresh;
	
	// Strings related to track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info dialog is being prepared. It is saved in the bundle so that a
	 * recreated activity knows a lookup was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background lookup feeding the track info dialog; onDestroy cancels it.
	 */
	TrackInfoTask activeInfoTask;
	/**
	 * Compared with an item's URI by isNewTrackHtml. It is saved and restored under its own key so
	 * the comparison survives recreation.
	 */
	volatile String lastTrackInfoHtml;
	
	/**
	 * Context menu feature switches: ringtone, notification and alarm start off, and share starts
	 * on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, the share action is removed from the options menu.
	 */
	private boolean shareAvailable = false;

	/**
	 * Bound player service. It is null before binding completes and after onDestroy, so every use
	 * checks it first.
	 */
	AudioService audioService;
	PendingTask pendingTask;
	
	private boolean retainingConfig;
	
	boolean blinkVisible = false;
	
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState only while the dialog
	 * is showing.
	 */
	int trackInfoScrollY;
	
	/**
	 * Created during construction, so it posts to the main thread's looper; dialog and lookup work
	 * is posted through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The same connection instance must be passed to bindService and unbindService.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection2(this);

	AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);

    /**
     * True while the track info dialog is up. When restored in onCreate, it forces a playlist load
     * with a max age of 0.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;

    /**
     * Drives the blinking time text while paused. It is controlled only through startProgressBlink
     * and stopProgressBlink.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable3(
            this));
    /**
     * Posted to the time view with a one-second delay by updateNowPlayingUi while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable3(this);

    // Context menu ids
    private static final int GROUP_CONTEXT_RINGTONE = 1;
    /**
     * Group ids of the context menu actions. Each item's own id carries the list row position,
     * which onContextItemSelected turns back into a playlist index.
     */
    private static final int GROUP_CONTEXT_NOTIFICATION = 2;
    private static final int GROUP_CONTEXT_ALARM = 3;
    private static final int GROUP_CONTEXT_SHARE = 4;
    private static final int GROUP_CONTEXT_TRACK_INFO = 6;
    private static final int GROUP_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CONTEXT_DOWNLOAD = 12;
    private static final int GROUP_CONTEXT_CANCEL_DOWNLOADING = 13;
    private static final int GROUP_CONTEXT_PLAY_THIS_TRACK = 14;
    private static final int GROUP_CONTEXT_PLAY_THIS_TRACK_NOW = 15;
    private static final int GROUP_CONTEXT_PAUSE = 16;
    private static final int GROUP_CONTEXT_STOP = 17;
    private static final int GROUP_CONTEXT_RESET = 18;
    private static final int GROUP_CONTEXT_DELETE = 19;
    
    private View trackInfoView;
    
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTaskAlt trackInfoTask;

	/**
	 * Builds share text for one item: the title, then the non-empty album, artist and year in
	 * parentheses joined by commas, then the URI when the item allows it, all wrapped in the
	 * listening_to string. Example: the title Jazz FM with an empty album, the artist London and
	 * the year UK gives Jazz FM (London, UK). Without a title, only the URI is used, and a null
	 * item gives an empty label inside the same wrapper.
	 */
	private String describeTrack(AudioItem item) {
		
		String label = "";
		if (item != null) {
			label = item.getTitle();
			
			if (label != null && label.length() > 0) {
				
				String city = item.getAlbum();
				String state = item.getArtist();
				String country = item.getYear();
				
				boolean hasCity = city != null && city.length() > 0;
				boolean hasState = state != null && state.length() > 0;
				boolean hasCountry = country != null && country.length() > 0;
				
				if (hasCity || hasState || hasCountry) {
					label += " (";
					
					if (hasCity) {
						label += city;
						
						if (hasState) {
							label += ", " + state;
						}
						
						if (hasCountry) {
							label += ", " + country;
						}
					} else if (hasState) {
						label += state;
						
						if (hasCountry) {
							label += ", " + country;
						}
					} else if (hasCountry) {
						label += country;
					} 
					
					label += ")";
				}
				
				// The URI is appended only for titled items; for untitled ones it is already the
				// whole label.
				if (item.includeUriInShare()) {
					if (label.length() > 0) {
						label += " ";
					}
					
					label += item.getUri();
				}
				
			} else {
				String url = item.getUri();
				if (url != null && url.length() > 0) {
					label = item.getUri();
				} else {
					label = "";
				}
			}
		}
		
		return getString(R.string.listening_to, label);
	}
	
	/**
	 * Checks preconditions before handing the work to SetRingtoneService. External storage must be
	 * mounted, a playlist loaded, the index valid and the item not a live stream, and a plain
	 * ringtone also needs a phone radio. Each failed check shows a long toast instead. The outcome
	 * comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(int position, int type) {
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
	
					if (item.getTrackType().isLive()) {
						Toast.makeText(Radio122186.this, getString(R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();						
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio122186.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService does the actual work.
						Intent serviceIntent = new Intent(Radio122186.this, SetRingtoneService.class);
						serviceIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
						serviceIntent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();						
			
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
	 * acceptable age in milliseconds. The reply arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		
		Intent loadIntent = new Intent("com.brivitro.usahits.Radio122186.PlaylistManager.action.LOAD",
				null, this, Radio122186_PlaylistManager.class);
		loadIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122186_playlist.json");
		loadIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);		
	}

	/**
	 * Shows the current playlist in the list. The first call creates the adapter and later calls
	 * swap the playlist in. It then restores the scroll position stored by savePlaybackState, and
	 * on a fresh start may autoplay track 0. A null listView makes the call do nothing.
	 */
	private void refreshListAdapter(ListView listView) {
		
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio122186));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				// Both values default to 0, so without saved preferences the list starts at the
				// top.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			if (needsListRefresh && playlist != null && audioService != null) {
					
				boolean audioPlaylist = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isActive() && !audioPlaylist)) {
					
					// Start the first track when the service is stopped,
					// or when it is busy with another playlist.
					
					playTrackAt(0);
				}
				
				// Cleared even when nothing was started, so the autoplay check runs at most once
				// per fresh start.
				needsListRefresh = false;
			}
		}
	}
	
	/**
	 * Clears the lookup state and posts PlayItemRunnable on the main handler instead of running it
	 * inline, so it runs after the current callback returns.
	 */
	private void startTrackInfoLookup(AudioItem item, StreamMetadata metadata) {
		activeInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new PlayItemRunnable(this, item, metadata));
		}
	}
	
	/**
	 * Applies the mode to both the local and the service playlist, which may be different objects,
	 * and stores its name under PLAYLIST_MODE. commit writes synchronously. A non-empty message is
	 * shown as a toast, while menu callers pass null to stay silent.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Same pattern as setPlaylistMode, except that the service itself receives the mode and the
	 * preference key is REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Shows pause and hides play only when playing is true and the service holds this screen's
	 * playlist; otherwise it does the reverse. Playback of another list therefore still shows the
	 * play button. Each button is looked up only if it is not cached yet.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		
		boolean showPause = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True for a non-null URI that differs from lastTrackInfoHtml; a null URI never counts as new.
	 */
	private boolean isNewTrackHtml(String uri) {
		return uri != null && !uri.equals(lastTrackInfoHtml);
	}
	
	/**
	 * Plays the list row at index. It marks the row current, hands the playlist to the service,
	 * turns auto-play off and starts the service's play action with the track index. The item is
	 * read from the list adapter, so the adapter must already be set. If the service is not bound
	 * yet, it binds with the same intent; otherwise it refreshes the now-playing UI at once.
	 */
	private void playTrackAt(int index) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			
			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
			startService(playerIntent);
			
			// Dropping the cached view makes the next updateNowPlayingUi set the title, since that
			// method writes the title only while this field is null.
			trackTitleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int type) {
		
		String name;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	/**
	 * The time view is looked up lazily, and the call does nothing if the layout has no such view.
	 */
	private void setTimeText(String text) {
		
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Stores the text in statusText even when the view cannot be found, so the value is saved
	 * across recreation and receivers can compare against it.
	 */
	final void setTrackTitle(String text) {
		
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Builds an empty playlist with the audio folder, automatic source, current playlist mode and
	 * repeat off, and stores it in the manager's static holder before the service starts. It then
	 * sends EXPAND with the resource arrays for files, titles, descriptions and track types,
	 * asking the manager to save afterwards. The spinner stays up until PLAYLIST_EXPANDED or an
	 * ERROR broadcast hides it. If the builder returns null, a toast is shown and the list is
	 * refreshed with the current playlist.
	 */
	final void expandPlaylist() {
		
		Intent expandIntent = new Intent("com.brivitro.usahits.Radio122186.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio122186_PlaylistManager.class);
		
		Playlist expandable = new PlaylistExpander(this).setAudioFolder("Radio122186/radio_playlist_502729_504518_122186").
				setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).
				setOwner(getClass().getName()).build();
		
		if (expandable != null) {
			Radio122186_PlaylistManager.setPlaylist(expandable);
			
			expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio122186_track_files);
			expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio122186_track_titles);
			expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio122186_track_descriptions);
			expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio122186_track_types);
			expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
					"Radio122186_playlist.json");
			expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}
	
	/**
	 * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	final PlaylistMode getPlaylistMode() {
		
		PlaylistMode mode = null;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * True only when the service is bound, a local playlist exists and that playlist matches the
	 * service's list according to Playlist.matches.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE, as on
	 * Wi-Fi-only devices, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent. With a current track in the service, it uses the
	 * now-playing text unless that is the no-track string, plus the item's URI when allowed.
	 * Otherwise it describes the local current item with describeTrack. If both give nothing, it
	 * falls back to the station name from ShareHelper.
	 */
	private Intent createShareIntent() {
		
		String message = "";
		
		if (audioService != null && audioService.hasCurrentTrack()) {
			String text = audioService.getNowPlayingText();
			
			if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, text);
			}
			
			AudioItem item = audioService.getCurrentItem();
			
			if (item != null && item.includeUriInShare()) {
				if (message.length() > 0) {
					message += " ";
				}
				
				message += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = describeTrack(playlist.getCurrentItem());
		}
		
		if (message.length() == 0) {
			message = getString(R.string.listening_to, ShareHelper.getStationName(this, themeIndex));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}
	
	/**
	 * Replaces the refresh action with an indeterminate progress view, or defers that until the
	 * menu exists.
	 */
	private void showRefreshProgress() {
		
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// Show it once the options menu has been created.
			progressPending = true;
		}
	}
	
	/**
	 * Also clears progressPending, so a menu created later does not bring the spinner back.
	 */
	final void hideRefreshProgress() {
		
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	/**
	 * Refreshes the title, elapsed time and play/pause buttons from the service, but only when the
	 * service holds this screen's playlist. The title is written only while trackTitleView is
	 * unbound, which is why callers clear that field to force an update. A position of -1 shows
	 * 0:00.
	 */
	final void updateNowPlayingUi() {
		
		if (audioService != null && isPlayingPlaylist()) {
			
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				
				// Posting needs a time view, so nothing is scheduled when setTimeText could not
				// find one.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}
	
	/**
	 * Hands the current playlist to the manager through its static holder before starting the SAVE
	 * action, so the manager finds it when it handles the intent.
	 */
	final void savePlaylist() {
		
		Intent saveIntent = new Intent("com.brivitro.usahits.Radio122186.PlaylistManager.action.SAVE",
				null, this, Radio122186_PlaylistManager.class);
		saveIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122186_playlist.json");
		Radio122186_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Handles the control buttons. Play hands the local playlist to the service and starts the
	 * current index, or 0 without a playlist. Previous and next go through the service only when
	 * it plays this playlist; otherwise they just move the local current index and redraw the
	 * list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				// Start the player.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent playerIntent = new Intent(audioService.getPlayAction(), null, Radio122186.this, audioService.getClass());
					playerIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playerIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);

					startService(playerIntent);
				}
			} else if (id == R.id.pause) {
				// Pause the player.
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio122186.this, audioService.getClass());
					startService(pauseIntent);					
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio122186.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous track.
				
				if (isPlayingPlaylist()) {
					
					// isPlayingPlaylist has already ensured that audioService is non-null.
					startService(new Intent(audioService.getPreviousAction(), null, Radio122186.this, audioService.getClass()));
					
				} else if (playlist != null) {
	   
					playlist.moveToPrevious();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}  else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				// Next track.
				if (isPlayingPlaylist()) {

					startService(new Intent(audioService.getNextAction(), null, Radio122186.this, audioService.getClass()));
					
				} else if (playlist != null) {
					
					playlist.moveToNext(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Without a playlist the cycle starts from OFF, so the first tap selects
				// ONE_TRACK.
				RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	/**
	 * The item id holds the list row position and the group id holds the action; listOffset turns
	 * the row into a playlist index. Every handled group returns true even when its feature is off
	 * or the item is missing. Unknown groups, and items with id -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		int index = item.getItemId();
		boolean success = false;
		
		if (index != -1) {
			
			index += listOffset;
			
			switch (item.getGroupId()) {
			case GROUP_CONTEXT_RINGTONE:
				if (ringtoneEnabled) {
					setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
				}
				success = true;
				break;
				
			case GROUP_CONTEXT_NOTIFICATION:
				if (notificationEnabled) {
					setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				success = true;
				break;
			case GROUP_CONTEXT_ALARM:
				if (alarmEnabled)  {
					setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
				}
				success = true;
				break;
			case GROUP_CONTEXT_SHARE:
				if (shareEnabled) {

					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
		
						if (audioItem != null) {
		
							String message = describeTrack(audioItem);
		
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ShareHelper.getStationName(this, themeIndex));
							}
		
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				success = true;
				break;
	            case GROUP_CONTEXT_PLAY_THIS_TRACK:
	                playTrackAt(index);
	                success = true;
	                break;
	            case GROUP_CONTEXT_PLAY_THIS_TRACK_NOW:
	                playTrackAt(index);
	                success = true;
	                break;
	            case GROUP_CONTEXT_DOWNLOAD_AND_PLAY:
	                if (playlist != null) {
		                AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null) {
		                    // Live streams and items that are not downloadable are skipped without
		                    // a message.
		                    if (audioItem.isDownloadable() && !audioItem.getTrackType().isLive()) {
		                        if (audioCacheService != null) {
		                            // When the cache service is bound it is called directly. The
		                            // third argument is true here and false for download-only,
		                            // which matches the AUTOPLAY extra used on the intent path.
		                            audioCacheService.download(audioItem.getUri(), false, true);
		                        } else {

		                            // Not bound to the cache service yet, so
		                            // send it an intent instead.
		                            Intent intent = new Intent(
		                                    "com.brivitro.usahits.AudioCache.action.DOWNLOAD", null,
		                                    getApplicationContext(), AudioCacheService.class);
		                            intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
		                            intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
		                            startService(intent);
		                        }
		                    }
		                }
	                }
	                success = true;
	                break;
	            case GROUP_CONTEXT_DOWNLOAD:
	                if (playlist != null) {
		                AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null) {
		                    if (audioItem.isDownloadable() && !audioItem.getTrackType().isLive()) {
		                        if (audioCacheService != null) {
		                            audioCacheService.download(audioItem.getUri(), false, false);
		                        } else {

		                            // Not bound to the cache service yet, so
		                            // send it an intent instead.
		                            Intent intent = new Intent(
		                                    "com.brivitro.usahits.AudioCache.action.DOWNLOAD", null,
		                                    getApplicationContext(), AudioCacheService.class);
		                            intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
		                            intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
		                            startService(intent);
		                        }
		                    }
		                }
	                }
	                success = true;
	                break;
	            case GROUP_CONTEXT_DELETE:
	                if (playlist != null) {
		                AudioItem audioItem = playlist.getItem(index);
		                if (audioItem != null) {
		                    if (audioCacheService != null) {
		                        audioCacheService.deleteCached(audioItem.getUri());
		                    }
		                    else {
		                        // Not bound to the cache service yet, so
		                        // send it an intent instead.
		                        Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null,
		                            getApplicationContext(), AudioCacheService.class);
		                        intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
		                        startService(intent);
		                    }
		                }
	                }
	                success = true;
	                break;
	            case GROUP_CONTEXT_CANCEL_DOWNLOADING:
	                // Cancelling needs the bound cache service and has no intent fallback, so
	                // before binding nothing happens.
	                if (playlist != null && audioCacheService != null) {
	                    AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null) {
	                        audioCacheService.cancelDownload(audioItem.getUri());
	                    }
	                }
	                success = true;
	                break;
	            case GROUP_CONTEXT_TRACK_INFO:
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null) {
	                        audioItem.getTrackType().isLive();
	                        // onPrepareDialog reads pendingTrackItem and starts the matching
	                        // lookup when the progress dialog is shown.
	                        pendingTrackItem = audioItem;
	                        showDialog(DIALOG_GETTING_TRACK_INFO);
	                    }
	                }
	                success = true;
	                break;
	            case GROUP_CONTEXT_STOP:
	                if (audioService != null && playlist != null) {
	                    // Acts only when the chosen row is the current track of the list the
	                    // service holds; other rows are ignored.
	                    boolean currentTrack = playlist.matches(audioService.getPlaylist())
	                            && playlist.isCurrentIndex(index);
	                    if (currentTrack) {
	                        // Stop the player when the current track is
	                        // selected.
	                        audioService.refresh();
	                        audioService.setAutoPlay(false);
	                        startService(new Intent(audioService.getStopAction(), null,
	                                Radio122186.this, audioService.getClass()));
	                    }
	                }

	                success = true;
	                break;
	            case GROUP_CONTEXT_PAUSE:
	                if (audioService != null && playlist != null) {
	                    boolean currentTrack = playlist.matches(audioService.getPlaylist())
	                            && playlist.isCurrentIndex(index);
	                    if (currentTrack) {
	                        // Pause the player when the current track is
	                        // selected.
	                        audioService.refresh();
	                        audioService.setAutoPlay(false);
	                        startService(new Intent(audioService.getPauseAction(), null,
	                                Radio122186.this, audioService.getClass()));
	                    }
	                }

	                success = true;
	                break;
	            case GROUP_CONTEXT_RESET:
	            	if (audioService != null && playlist != null) {
	            		boolean success2 = false;
	            		// For the service's current track, the player is also told to clear that
	            		// track. In both branches the cached progress for the item is zeroed when
	            		// the cache service is bound. The list is redrawn whenever either branch
	            		// ran.
	            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	            			// Stop the player when the current track is
	            			// selected.
	            			audioService.refresh();
	            			audioService.setAutoPlay(false);
	            			audioService.clearCurrentTrack();
	            			if (audioCacheService != null) {
	            				audioCacheService.setProgress(playlist.getItemUri(index), 0);
	            			}
	            			
	            			success2 = true;
	            		} else if (audioCacheService != null) {
	            			audioCacheService.setProgress(playlist.getItemUri(index), 0);
	            			success2 = true;
	            		}
	            		
	            		if (success2) {
	            			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            			if (adapter != null) {
	            				adapter.notifyDataSetChanged();
	            			}
	            		}
	            	}
	            	success = true;
	            	break;
	            default:
	            	return super.onContextItemSelected(item);
			}
		} else {
			success = super.onContextItemSelected(item);
		}
		
		return success;
	}
	
	/**
	 * Inflates the layout and player controls, wires the buttons, applies the theme and restores
	 * saved dialog, title and menu state. Then, unless the manager is already loading or
	 * expanding, it either requests the saved playlist for expandable lists or builds the playlist
	 * straight from resources and shows it. If the manager is busy, its result arrives by
	 * broadcast, and only the spinner state is restored here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		boolean initialStart = false;

        setContentView(R.layout.audio_list);
        
        // Put the player controls on the screen.
        
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
        	// -1 is View.NO_ID, so the inflated controls keep the id they have in their own
        	// layout.
        	musicControlsView.setLayoutResource(R.layout.radio_controls);
        	musicControlsView.setInflatedId(-1);
        	
        	View musicControlsInflated = musicControlsView.inflate();
        	if (musicControlsInflated == null) {
        		musicControlsView.setVisibility(View.GONE);
        	} else {
        		TextView trackTitle = (TextView) musicControlsInflated.findViewById(R.id.track_title);
        		if (trackTitle != null) {
        			try {
        				// parseColor throws IllegalArgumentException for a malformed string, and
        				// the catch keeps the default colour.
        				trackTitle.setTextColor(Color.parseColor("#bebebe"));
        			} catch (IllegalArgumentException ex) {}
        		}
        	}
        }
        
		// Store radio controls in common view members so we can 
		// access them more easily in multiple methods.
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
	    
	    if (themeIndex == -1) {
			themeIndex = ShareHelper.getThemeId((Context) this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ShareHelper.setupActionBar(actionBar, false, actionBarStyler.getTitle(this, "list"));

			ShareHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
	    registerForContextMenu(listView);
	    
	    // Background color for the whole activity view.
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			
			// A saved pending item means a track info lookup was running. initialStart then forces
			// a fresh playlist load below.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				initialStart = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh start with no bundle may autoplay in refreshListAdapter.
		needsListRefresh = savedInstanceState == null;
		if (!Radio122186_PlaylistManager.isLoadingOrExpanding(this)) {
			
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio122186_track_types, R.array.Radio122186_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist; a day-old copy is accepted
				// unless track info is being shown.
				loadPlaylistWithMaxAge(
						showingTrackInfo || initialStart ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {			
	        	// Non-expandable lists are built synchronously from the resource arrays, so no
	        	// manager round trip or broadcast is involved.
	        	playlist = 
				new PlaylistExpander(this).setAudioFolder("Radio122186/radio_playlist_502729_504518_122186").
					setTracks(this, R.array.Radio122186_track_files, R.array.Radio122186_track_titles, R.array.Radio122186_track_descriptions, 
							R.array.Radio122186_track_types).
					setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).
					setOwner(getClass().getName()).build();
	        	
				refreshListAdapter(listView);
			}
		} else {
			
			// After recreation the saved flags are kept; only a fresh start recomputes them while
			// the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio122186_track_types, R.array.Radio122186_track_files);
				
				needRefreshAction = playlistExpandable;			
			}
			
			if (Radio122186_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		UiHelper.init(this);
		
		// Rotation at creation time, kept in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Items are added with the list row position as their id, not the playlist index, so
	 * onContextItemSelected adds listOffset again. The track info item needs a non-null item, and
	 * the ringtone item also needs telephony. Nothing is added for rows outside the playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int index = info.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(GROUP_CONTEXT_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
			    menu.add(GROUP_CONTEXT_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(GROUP_CONTEXT_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(GROUP_CONTEXT_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(GROUP_CONTEXT_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}	

	/**
	 * Creates each managed dialog once; onPrepareDialog fills in its content every time it is
	 * shown. The track info view is kept in trackInfoView so that onPrepareDialog and
	 * onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Radio122186.this).
			setTitle(R.string.track_info_dialog_title).
			setView(trackInfoView).
			setPositiveButton(android.R.string.ok, new ResetFlagOnClickAlt(this)).
			setOnCancelListener(new ResetFlagOnCancelAlt(this)).
			create();
			
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
	    	progressDialog.setOnCancelListener(new CancelTaskOnDialogCancelAlt(this));
	    	
	    	break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Builds the radio menu followed by the default menu. The share provider gets an intent built
	 * at this moment, so its text reflects the state when the menu was created. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAvailable) {
			
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");

					provider.setShareIntent(createShareIntent());
				}			
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			// remove the refresh menu item altogether.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any running info lookup and drops the references to the service and to the album art
	 * drawables.
	 */
	@Override
	protected void onDestroy() {
		
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();
			
		if (activeInfoTask != null) {
			activeInfoTask.cancel(true);
			activeInfoTask = null;
		}
		
		pendingTrackItem = null;
		
		audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	/**
	 * A row tap plays that row; a negative index is ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		
		int index = position + listOffset;
		
		if (index >= 0) {
			playTrackAt(index);
		}
        
		super.onListItemClick(listView, view, position, id);
	}
	
	/**
	 * Items not handled here go first to ShareHelper and then to the superclass. The shuffle items
	 * leave needsUpdate false, so they are also offered to those handlers after being applied, as
	 * are the repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean needsUpdate = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio122186.this,
						audioService.getClass());
				startService(stopIntent);
			}
			needsUpdate = true;
			break;

		case R.id.refresh:
			savePlaybackState();
			// The list position is saved first so that refreshListAdapter can restore it when the
			// expanded list arrives.
			expandPlaylist();
			needsUpdate = true;
			break;
			
		case R.id.share:
			startActivity(createShareIntent());
			needsUpdate = true;
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				needsUpdate = true;
			}
			break;	
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				needsUpdate = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				needsUpdate = true;
			}
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			needsUpdate = true;
			break;
		}
		
		if (!needsUpdate) {
			needsUpdate = ShareHelper.handleOptionsItem(this, item);	
		}
		
		if (!needsUpdate) {
			needsUpdate = super.onOptionsItemSelected(item);
		}
		
		return needsUpdate;		
	}
	
	@Override
	protected void onPause() {
		
		ActivityLifecycleHelper.onPause(this);

		super.onPause();

		// Saves the list position and playback state on every pause, so they survive the process
		// being killed before onStop.
		savePlaybackState();

		retainingConfig = false;
	}
	
	/**
	 * For track info, fills each field from the trackInfo strings and hides its heading, divider
	 * and text when the string is empty; the title falls back to a no-title string. For the
	 * progress dialog, it starts the lookup that later fills those strings. Live items use
	 * MetadataFetchTask unless the URI matches the last one, assets use AssetTrackInfoTask, and
	 * other items use HttpTrackInfoTask with their URI.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		
		super.onPrepareDialog(dialogId, dialog);
		
		switch (dialogId) {
		case DIALOG_TRACK_INFO:

			// Without showingTrackInfo, the dialog keeps whatever content it showed last.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// artist
				
				View artistHeadingView = (View) trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				// album
				
				View albumHeadingView = (View) trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				// year
				
				View yearHeadingView = (View) trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
				
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				// shoutcast
				
				View shoutcastHeadingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				// description
				
				View descriptionHeadingView = (View) trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = (View) trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll runs after the new text has been laid out and
							// the content height is known.
							scrollview.post(new ScrollToPositionRunnableAlt(this, scrollview));
						}
					}
					
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			
			AudioItem item = pendingTrackItem;
			
	        if (item != null) {
	            if (item.getTrackType().isLive()) {
	        		
	                if (isNewTrackHtml(item.getUri())) {
	                    // New track: fetch its metadata before showing the popup.
	                    pendingTrackItem = item;
	                    // The callback receives the item so the result can be tied back to it when
	                    // the fetch completes.
	                    ItemLoadCallbackAlt callback = new ItemLoadCallbackAlt(this, item);
	                    MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
	                    activeInfoTask = metadataTask;
	                    metadataTask.execute(item.getUri());
	                } else {
	                    // Same track as before: show the popup without fetching.
	                    startTrackInfoLookup(item, StreamMetadata.empty());
	                }
	            } else {
	                pendingTrackItem = item;
	                TrackInfoCallbackAlt callback = new TrackInfoCallbackAlt(this, item);
	                
	                if (item.isAsset()) {
		                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
		                activeInfoTask = assetTask;
		                try {
		                	String uri = item.getUri();
		                	String folder = playlist != null ? playlist.getAudioFolder() : null;
		                	// Asset paths are relative to the playlist's audio folder, and an
		                	// empty or missing folder leaves the bare URI. Example: the folder a
		                	// and the URI b.mp3 open a/b.mp3.
		                	if (folder != null && !"".equals(folder)) {
		                		uri = folder + "/" + uri;
		                	}
			                assetTask.execute(getAssets().openFd(uri));
		                } catch (IOException ex) {
		                	// A missing asset clears the lookup state and posts
		                	// TrackInfoUpdaterAlt, so the dialog flow still continues for this
		                	// item.
		                	ex.printStackTrace();
		                	activeInfoTask = null;
		                	pendingTrackItem = null;
		                	if (handler != null) {
		                		handler.post(new TrackInfoUpdaterAlt(this, item));
		                	}
		                }
	                } else {
		                HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
		                activeInfoTask = httpTask;
		                httpTask.execute(item.getUri());
	                }
	            }
	        } else {
	            if (handler != null) {
	            	handler.post(new ShowTrackInfoErrorRunnableAlt(this));                    
	            }
	        }
			
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, resumes from the manager's last status. An EXPANDED result is
	 * expanded again, a SAVED one is reloaded with a one-day max age, and other states are left
	 * alone.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();

		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
		
			PlaylistStatus status = Radio122186_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}  else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			} 
		}
	}
	
	/**
	 * Only the list scroll state is read here; onResume applies it and then clears it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Keys must match those read in onCreate and onRestoreInstanceState. The dialog scroll offset
	 * is stored only while the dialog shows; otherwise no offset is saved and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);	
		}
		
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to the audio service unless it is already bound or a bind is pending, and registers
	 * each of the three receivers only if it is not registered yet. onStop undoes all of this, so
	 * service-driven UI updates happen only between the two calls.
	 */
	@Override
	protected void onStart() {
		
		super.onStart();
		
		ActivityLifecycleHelper.onStart(this);
     
		ShareHelper.updateTheme(getSupportActionBar(), themeIndex);
        
		// Start the audio service and bind to it so we can update the UI.
		
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent audio = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
			audio.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running yet, so binding alone is
			// enough to start it.
			bindService(audio, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio122186$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,  filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio122186$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brivitro.usahits.Radio122186.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio122186$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateNowPlayingUi();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		if (playlistExpandable) {
		
			// Skipped while the manager is saving or expanding, since an expansion started with
			// EXPAND saves on its own.
			if (!Radio122186_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		// Unbind from service and release service.

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so that they are looked up again after the next start, and so
		// the next updateNowPlayingUi rewrites the title.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		ActivityLifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Nothing to do when the user leaves the activity.
	}
	
	/**
	 * Stores the first visible row and its top pixel offset, which refreshListAdapter reads back.
	 * It also stores the playlist's player state and current index. An empty list gives an offset
	 * of 0.
	 */
	private void savePlaybackState() {
		
		// Remember list position
		int listIndex = getListView().getFirstVisiblePosition();

		View listView = getListView().getChildAt(0);
		int listTop = (listView == null) ? 0 : listView.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putInt("listIndex", listIndex);
				e.putInt("listTop", listTop);

				if (playlist != null) {
					e.putString("playerState", playlist.getPlayerState().name());
					e.putInt("currentTrack", playlist.getCurrentIndex());
				}

				e.commit();
			}
		}
	}
	
	// Helpers used by the receivers and callbacks of this activity.
	
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	
	static void refreshList(Radio122186 radio, ListView listView) {
		radio.refreshListAdapter(listView);
	}
	
	/**
	 * Fills the track info strings for the dialog. With real metadata, the title gets the current
	 * song appended after a blank line. The shoutcast field then lists online status, listeners,
	 * peak, maximum and bitrate on separate lines. StreamMetadata.empty() is compared by identity
	 * and gives only the title. Artist, album and year are always cleared, and the description
	 * comes from the item.
	 */
	static void applyTrackInfo(Radio122186 radio, AudioItem item, StreamMetadata metadata) {
		
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			
			radio.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? radio.getString(R.string.metadata_status_online)
							: radio.getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(radio.getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
					.append(radio.getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners())).append(lineSeparator)
					.append(radio.getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners())).append(lineSeparator)
					.append(radio.getString(R.string.metadata_bitrate,
							metadata.getBitrate())).toString();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
	}
	
	static boolean isAlbumArtEnabled() {
		return false;
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty and the cached file exists
	 * on disk.
	 */
	static boolean isCached(Radio122186 radio, String uri) {
		return radio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(radio.audioCacheService.getCachedFilePath(uri)).exists();
	}
	
	static void runTrackInfoLookup(Radio122186 radio, AudioItem item, StreamMetadata metadata) {
		radio.startTrackInfoLookup(item, metadata);
	}
	
	/**
	 * Makes the local playlist agree with the service before handing it over. If the service's
	 * list is a different object that matches, the local current index is set to the service's
	 * current item. If it does not match, the method returns early and the service keeps its own
	 * list. A held service list also passes its playback state to the local list, and then the
	 * local list becomes the service's list.
	 */
	static void syncServicePlaylist(Radio122186 radio, Playlist playlist) {
		
		if (radio.audioService != null && playlist != null) {
			
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				
				Playlist.prepare();
				
				if (!servicePlaylist.isIdentical(radio.playlist)) {
					
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					
					// Make sure the current item is the one the service is playing.
					int currentIndex = servicePlaylist.getCurrentIndex();
					
					// The service's index is reused only when it points at the item the service
					// reports as current; otherwise the item is looked up by equality and then by
					// URI. Example: the service list says index 3 but plays the item found at
					// local index 5, so the local index becomes 5.
					if (currentIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), radio.audioService.getCurrentItem())) {
						
						AudioItem currentItem = radio.audioService.getCurrentItem();
						
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					
					// A lookup that finds nothing gives -1, which leaves the local current index
					// unchanged.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				
				playlist.setPlaybackState(radio.audioService.getPlaybackState());
			}
			
			radio.audioService.setPlaylist(playlist);
			radio.audioService.refresh();
		}
	}
	
	static void setPlayingState(Radio122186 radio, boolean playing) {
		radio.updatePlayPauseVisibility(playing);
	}
	
	static boolean isTimerEnabled() {
		return true;
	}
	
	static boolean checkNewTrackHtml(Radio122186 radio, String uri) {
		return radio.isNewTrackHtml(uri);
	}
	
	static boolean isNowPlayingTextEnabled() {
		return true;
	}
	
	static int resetTrackInfoScroll(Radio122186 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}
	
	static boolean isCacheEnabled() {
		return false;
	}
	
	static AudioItem clearPendingTrackItem(Radio122186 radio) {
		radio.pendingTrackItem = null;
		return null;
	}
	
	/**
	 * Receivers apply this when a list arrives, so a loaded or expanded list always starts with
	 * repeat OFF whatever the REPEAT_MODE preference holds.
	 */
	static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}
	
	static TrackInfoTask clearActiveInfoTask(Radio122186 radio) {
		radio.activeInfoTask = null;
		return null;
	}
	
	/**
	 * Makes the time text visible again in case the blink left it hidden; the call is skipped when
	 * the time view is unbound.
	 */
	static void stopProgressBlink(Radio122186 radio) {
		if (radio.progressTicker != null && radio.timeCurrentView != null) {
			radio.progressTicker.stopBlinking();
			radio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	static void showTimeText(Radio122186 radio, String text) {
		radio.setTimeText(text);
	}
	
	/**
	 * Looks up the seek bar lazily; the time text is reset to 0:00 even when no seek bar exists.
	 */
	static void resetProgress(Radio122186 radio) {
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
		}
		
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		
		radio.setTimeText("0:00");
	}
	
	static void startProgressBlink(Radio122186 radio) {
		if (radio.progressTicker != null) {
			radio.progressTicker.startBlinking();
		}
	}
	
	static void playFirstTrack(Radio122186 radio) {
		radio.playTrackAt(0);
	}
	
	static boolean clearListRefresh(Radio122186 radio) {
		radio.needsListRefresh = false;
		return false;
	}
	
	static PendingTask clearPendingTask(Radio122186 radio) {
		radio.pendingTask = null;
		return null;
	}

}
