/*
 * Runs one station's playlist screen. The playlist is either built in onCreate from resource
 * arrays or loaded and expanded through Radio122202_PlaylistManager, then shown in a list, and
 * AudioService is driven with intents for play, pause, stop, skip, mode changes and context menu
 * actions. Results arrive asynchronously: playlist results and playback changes come through the
 * receivers registered in onStart, and track info comes through tasks whose results are posted to
 * the handler. The playlist, audioService and track info fields are shared by all these paths and
 * may be null in any callback, so methods check them before use.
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

/**
 * Shows this station's playlist with play, pause and stop controls. It binds to AudioService and
 * registers three broadcast receivers in onStart, and releases all of them in onStop.
 */
public class Radio122202 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. List scroll
	 * position and player state go instead to getPreferences(MODE_PRIVATE).
	 */
	private static final String PREFERENCE_PLAYER_STATE = "com.brivitro.usahits.AudioActivity";

	/**
	 * Dialog ID for the dialog built by {@link DialogFactory}.
	 */
	private static final int DIALOG_DEFAULT = 0;

	/**
	 * Dialog ID for the "track info" dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Dialog ID for the "getting track info" dialog.
	 */
	private static final int DIALOG_GETTING_TRACK = 3;

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	/**
	 * DAY is 24 * 60 * 60 * 1000 = 86,400,000 ms. It is the max age passed to loadPlaylist on a
	 * normal start or restart.
	 */
	private static final long DAY = 24 * HOUR;

	private static boolean sStartedFresh = true;

	/**
	 * Compared with a stream location in isDifferentTrack, and saved across restarts under
	 * "LastBad7Html". Being volatile, a write from another thread is seen by the UI thread.
	 */
	volatile String lastBad7Html;

	/**
	 * Holds the last text passed to setTrackTitle. The receivers compare it with the no_track
	 * placeholder before blanking the title.
	 */
	String statusText;
	private ImageView frostingView;
	private View trackInfoView;
	/**
	 * Read from the track info scroll view in onSaveInstanceState while the dialog is showing, and
	 * restored in onCreate (default 0).
	 */
	int trackInfoScrollY;

	/**
	 * The track info dialog fields are filled by setTrackInfo, saved and restored across restarts,
	 * and shown by onPrepareDialog. An empty or null field hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private static ActionBarStyler styleHelper = new ActionBarStyler();
	/**
	 * -1 means not resolved yet. onCreate fills it from ShareHelper.getThemeIndex.
	 */
	int themeIndex = -1;

	/**
	 * The list shown on screen. It can be a different object from the service's playlist, and
	 * isPlayingPlaylist compares the two with isSameAs.
	 */
	Playlist playlist;
	/**
	 * True only after a fresh create with no saved state. refreshList then starts track 0 once and
	 * clears it.
	 */
	boolean initialLoad;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Looked up lazily by setTimeText and kept afterwards, because onStop clears only the title
	 * view and the seek bar.
	 */
	TextView timeCurrentView;
	/**
	 * Looked up lazily by resetSeekBar and dropped in onStop. The audio receiver checks it for
	 * null before moving it.
	 */
	SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Added to list view positions to turn them into playlist indexes.
	 */
	private int listOffset;

	/**
	 * Holds the result of Playlist.isExpandable on the track arrays. When true, the playlist is
	 * loaded, saved and refreshed through the manager; when false, onCreate builds it in place.
	 */
	private boolean playlistExpandable;

	private Parcelable listState;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Saved under "ShowingTrackInfo". When set at a restart, onCreate passes max age 0 to
	 * loadPlaylist and onPrepareDialog fills the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private boolean refreshPending;
	/**
	 * Null whenever the menu has no refresh item, so the spinner methods fall back to
	 * refreshPending.
	 */
	private MenuItem refreshMenuItem;
	private Toast toast = null;
	/**
	 * playTrack reads this to choose between binding and updating views. onStop unbinds only while
	 * it is set.
	 */
	boolean audioBound = false;
	/**
	 * Keeps onStart and playTrack from binding a second time while a bind is pending. onStop
	 * clears both flags after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * Tells onCreateOptionsMenu whether to keep the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	AudioService audioService;
	boolean cacheServiceBound;
	/**
	 * When this is null, the context menu sends DOWNLOAD and DELETE intents to AudioCacheService
	 * instead of calling it, and cancelling a download is not possible.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Context menu feature switches. Only sharing starts enabled, while shareAvailable separately
	 * decides whether the share action provider appears in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAvailable = false;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean retainingConfig;
	boolean blinkVisible = false;
	/**
	 * A Handler built with no arguments uses the looper of the thread that constructs the
	 * activity, so the runnables posted from the track info paths run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each receiver field is non-null exactly while its receiver is registered, between onStart
	 * and onStop.
	 */
	private Radio122202$AudioServiceReceiver audioReceiver;
	private Radio122202$SetRingtoneReceiver ringtoneReceiver;
	private Radio122202$PlaylistManagerReceiver playlistReceiver;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;
	/**
	 * Track whose info is being fetched. It is saved under "GettingTrackInfo" so the fetch can be
	 * redone after a restart. It is cleared when the fetch ends or fails.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info task, which onDestroy cancels. It is cleared as soon as a result or
	 * error is handed on.
	 */
	TrackInfoTask currentTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio122202CacheSyncTask loadTask;

	private ServiceConnection audioConnection = new AudioServiceConnection4(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection7(this);

	/**
	 * Drives the paused time blink. startTimeBlink and stopTimeBlink are its only switches here.
	 */
	ProgressTicker progressTimer = new ProgressTicker(new BlinkRunnable6(this));

	/**
	 * Builds the "listening to" text for an item. Title "Song", album "A", no artist, year "1999"
	 * gives "Song (A, 1999)". An empty title falls back to the location alone. A null item still
	 * formats the string with an empty title.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";

		if (item != null) {
			title = item.getTitle();
			if (title != null  &&  title.length() > 0) {
				String album = item.getAlbum();
				boolean hasAlbum = album != null  &&  album.length() > 0;
				String artist = item.getArtist();
				boolean hasArtist = artist != null  &&  artist.length() > 0;
				String year = item.getYear();
				boolean hasYear = year != null  &&  year.length() > 0;

				// Each part is added only when non-empty. With title "Song", artist "B" and no
				// album or year, the result is "Song (B)".
				if (hasAlbum  ||  hasArtist  ||  hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// The location follows the title, separated by a space, only for items that ask to
				// show it.
				if (item.showsLocation()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getLocation();
				}
			} else {
				String location = item.getLocation();
				if (location != null  &&  location.length() > 0) {
					title = item.getLocation();
				} else {
					title = "";
				}
			}
		}

		// listening_to is a format string that takes the built text as its only argument.
		return getString(R.string.listening_to, title);
	}

	/**
	 * Hands the item to SetRingtoneService. External storage must be mounted, and live streams are
	 * refused. A ringtone is also refused on devices without a phone radio. Each refusal is
	 * reported with a long toast.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range position leaves item null, which reports the "could not get
				// selected item" error.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					// Streams are rejected before the phone check, so a stream gets the
					// live-stream message even on a device with no phone radio.
					if (item.getType().isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
					} else if ( ! hasPhoneService()  &&  type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the
						// RingtoneManager type. Its outcome comes back as RINGTONE_SET or ERROR to
						// ringtoneReceiver.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						i.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { // external storage not mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent i = new Intent("com.brivitro.usahits.Radio122202.PlaylistManager.action.LOAD", null, this, Radio122202_PlaylistManager.class);
		// loadPlaylist, savePlaylist and expandPlaylist all pass this same file name, so they read
		// and write one file.
		i.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122202_playlist.json");
		i.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(i);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
	 * the scroll position that savePlayerState wrote.
	 */
	void refreshList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122202));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				// With nothing saved, both default to 0, which puts the first row at the top.
				int index = state.getInt("listIndex", 0);
				int top = state.getInt("listTop", 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(index, top);
			}

			// Runs once per fresh create. It starts track 0 when the service is idle, or when it
			// is active on a different playlist.
			if (initialLoad  &&  playlist != null  &&  audioService != null) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isIdle()  ||  (audioService.isActive()  &&  ! playing)) {
					playTrack(0);
				}
				// Cleared inside the check even when no track was started, so the auto-start is
				// attempted only once.
				initialLoad = false;
			}
		}
	}

	/**
	 * Clears the task and pending item first, so a later info request starts clean. The result is
	 * posted to the handler, so it runs after the current callback returns.
	 */
	void fetchTrackInfo(AudioItem item, StreamMetadata info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			// The handler runs TrackReadyRunnable with the same item and metadata after this call
			// returns.
			handler.post(new TrackReadyRunnable(this, item, info));
		}
	}

	/**
	 * Fills in the track info fields from the item and its stream metadata.
	 * @param item the track.
	 * @param info the stream metadata, may be null.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata info) {
		// The shared StreamMetadata.empty() instance is treated like null, by identity. With title
		// "Radio" and song "X" the title becomes "Radio", a blank line, then "X".
		if (info != null  &&  info != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// getSongTitle must not return null, since length() is called on it directly.
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// A nonzero getStatus counts as online. The listener counts, peak, max and bitrate
			// each go on their own line below it.
			trackInfoShoutcast = new StringBuilder()
				.append(info.getStatus() != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())))
				.append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
				.append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
				.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// item must be non-null on every path, since its title and description are read without a
		// check.
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Specifies the playlist mode and displays the given message.
	 * @param mode the playlist mode.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			// The mode goes both to the local list and to the service's list, which may be
			// different objects.
			playlist.setPlaylistMode(mode);
		}

		Playlist list = null;
		if (audioService != null) {
			list = audioService.getPlaylist();
		}
		if (list != null) {
			list.setPlaylistMode(mode);
		}

		// Stored as the enum name, for example "SHUFFLE", in the shared preferences file rather
		// than the activity preferences.
		SharedPreferences state = getSharedPreferences(Radio122202.PREFERENCE_PLAYER_STATE, MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null  &&  message.length() > 0) {
			// Menu selections pass null and stay silent, while the shuffle and repeat buttons pass
			// a message.
			showToast(message);
		}
	}

	/**
	 * Specifies the repeat mode and displays the given message.
	 * @param mode the repeat mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			// Unlike setPlaylistMode, this sets the service's repeat mode through the service
			// itself, not through its playlist.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences state = getSharedPreferences(Radio122202.PREFERENCE_PLAYER_STATE, MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null  &&  message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and the service
	 * holds this activity's playlist.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// For example, with playing true but the service on another list, showPause is false, so
		// play stays visible.
		boolean showPause = playing  &&  isPlayingPlaylist();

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
	 * Checks whether the given track info differs from the last one that failed.
	 * @param html the track info to check.
	 */
	boolean isDifferentTrack(String html) {
		boolean different = false;

		// A null html is never different. With lastBad7Html null, any non-null html counts as
		// different.
		if (html != null) {
			if ( ! html.equals(lastBad7Html)) {
				different = true;
			}
		}

		return different;
	}

	/**
	 * Checks whether the given location has been cached.
	 * @param location the location of the track.
	 */
	boolean isCached(String location) {
		// The checks are ordered so getCachedPath is never called without a bound service or with
		// a null or empty location.
		return audioCacheService != null  &&  location != null  &&  location.length() > 0
			&&  new File(audioCacheService.getCachedPath(location)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 * @param list the new playlist.
	 */
	void syncServicePlaylist(Playlist list) {
		if (audioService != null  &&  list != null) {
			Playlist livePlaylist = audioService.getPlaylist();
			if (livePlaylist != null) {
				Playlist.prepare();
				// matches compares the service's list with the playlist field, not with list. When
				// they do not match, list must be the same as the service's list, or the method
				// returns.
				if ( ! livePlaylist.matches((Object) playlist)) {
					// This return also skips setPlaylist, so the service keeps the list it already
					// has.
					if ( ! livePlaylist.isSameAs(list)) {
						return;
					}
					int trackIndex = livePlaylist.getCurrentIndex();
					// The service's own index is used only when it points at the item the service
					// is playing. Otherwise that item is looked up in list, first as an item and
					// then by its location.
					if (trackIndex == -1  ||  ! AudioItem.isSame(livePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = list.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = list.indexOfLocation(current.getLocation());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that is not found (-1) leaves the new list's own current index
					// unchanged.
					if (list.isValidIndex(trackIndex)) {
						list.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state so the new list shows the same state.
				list.setPlaybackState(audioService.getState());
			}
			// Reached when the service has no list, when its list matches the field, or when it is
			// the same as list.
			audioService.setPlaylist(list);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Starts playing the specified track.
	 * @param track the track index.
	 */
	void playTrack(int track) {
		// Requires the list adapter to be set, since getItem is called on it without a check.
		AudioItem item = null;

		if (playlist != null) {
			// The current index is set before handing the playlist over, so the service sees the
			// chosen track.
			playlist.setCurrentIndex(track);
		}

		item = (AudioItem)getListAdapter().getItem(track);
		if (item != null  &&  audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			// The intent targets the service's own class with its play action and carries the
			// chosen index as TRACK_INDEX.
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", track);
			startService(i);

			// Clearing the cached view makes the next updatePlayerViews fetch the title again. That
			// method only sets the title when this view is null.
			trackTitleView = null;

			// When not bound yet, the same intent is used to bind, and the display updates once
			// the connection is made.
			if ( ! audioBound) {
				bindRequested = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerViews();
			}
		}
	}

	/**
	 * Displays a small non-modal popup message.
	 * @param message contains the text of the message.
	 */
	private void showToast(String message) {
		// One Toast is reused, so rapid messages replace each other instead of queuing.
		if (message != null  &&  message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String typeLabel(int type) {
		String typeLabel = "";

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeLabel;
	}

	void setTimeText(String text) {
		// Once found, the view is cached, and onStop does not clear it.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	final void setTrackTitle(String title) {
		// Kept in statusText so the text survives a restart under "StatusText".
		statusText = title;
		// playTrack and onStop clear trackTitleView, so the next call looks the view up again.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes an empty playlist shell through the static setCurrentPlaylist before starting the
	 * service. The service fills it from the track resource arrays and saves it afterwards. The
	 * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the
	 * spinner.
	 */
	final void expandPlaylist() {
		Intent i = new Intent("com.brivitro.usahits.Radio122202.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122202_PlaylistManager.class);
		Playlist list = null;

		// The list is built without setTracks, unlike the in-place path in onCreate, because the
		// manager fills it.
		list = new PlaylistExpander(this)
			.setId("Radio122202/radio_playlist_502729_504518_122202")
			.setSource(PlaylistSource.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();

		if (list != null) {
			Radio122202_PlaylistManager.setCurrentPlaylist(list);
			// Only resource ids are passed, and the manager reads the arrays itself.
			i.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122202_track_files);
			i.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122202_track_titles);
			i.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122202_track_descriptions);
			i.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122202_track_types);
			i.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122202_playlist.json");
			i.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			showRefreshProgress();
		} else {
			// On failure, the list is refreshed with whatever playlist the activity already holds,
			// which may be null.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Returns this playlist's mode, else the service's, else SEQUENTIAL. New, loaded and expanded
	 * playlists all take this mode.
	 */
	final PlaylistMode getPlaylistMode() {
		if (playlist != null) {
			return playlist.getPlaylistMode();
		}
		return audioService != null ? audioService.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Saves the player activity state to shared preferences.
	 */
	private void savePlayerState() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// top is the first visible row's pixel offset, for example -20 when that row is scrolled
		// 20 pixels up. refreshList hands both values to setSelectionFromTop.
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * False when the service is unbound or no local playlist exists. Receivers use it to ignore
	 * events for other playlists.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;
		Playlist list = null;

		if (audioService != null) {
			list = audioService.getPlaylist();
			if (playlist != null) {
				result = playlist.isSameAs(list);
			}
		}

		return result;
	}

	/**
	 * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		TelephonyManager manager = null;

		manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null  &&  manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}

		return hasPhone;
	}

	/**
	 * Text priority: the service's now-playing text, then the local current item, then the station
	 * name. The no_track placeholder counts as no text.
	 */
	private Intent buildShareIntent() {
		String text = "";

		if (audioService != null  &&  audioService.hasCurrentTrack()) {
			text = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if (text == null  ||  text.length() == 0  ||  text.equals(getString(R.string.no_track))) {
				text = "";
			} else {
				text = getString(R.string.listening_to, text);
			}
			AudioItem item = audioService.getCurrentItem();
			// The location is added for items that show it, even when there is no now-playing
			// text.
			if (item != null  &&  item.showsLocation()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getLocation();
			}
		} else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
			text = describeTrack(playlist.getCurrentItem());
		}
		// For example, with no service track and no current index, the text becomes listening_to
		// with the station name.
		if (text.length() == 0) {
			text = ShareHelper.getStationName(this, themeIndex);
			text = getString(R.string.listening_to, text);
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);

		return i;
	}

	/**
	 * The spinner replaces the refresh item's action view. Before the menu exists, the request is
	 * only remembered.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Always clears the pending flag, even when there is no menu item yet.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Stops the time blinking and shows the elapsed time.
	 */
	void stopTimeBlink() {
		// Does nothing until setTimeText has looked up timeCurrentView.
		if (progressTimer != null  &&  timeCurrentView != null) {
			progressTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Makes the time blink while playback is paused.
	 */
	void startTimeBlink() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	/**
	 * Resets the seek bar and the elapsed time.
	 */
	void resetSeekBar() {
		// Looked up again after onStop has dropped the cached view.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Updates the track name, the elapsed time and the play/pause buttons.
	 */
	final void updatePlayerViews() {
		// Does nothing unless the service plays this activity's playlist. While playing,
		// progressUpdater is posted one second later.
		if (audioService != null  &&  isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is set here only when the view is not cached yet, which is after
				// playTrack or onStop cleared it or before the first lookup. Otherwise the
				// broadcasts own the title.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int time = audioService.getPosition();
				// -1 means no known position and shows as 0:00.
				if (time != -1) {
					setTimeText(TimeFormatter.format(time));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Each call while playing posts one more update, one SECOND ahead.
						timeCurrentView.postDelayed(progressUpdater, SECOND);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The static current playlist must be set before startService, because the manager reads it
	 * from there.
	 */
	final void savePlaylist() {
		Intent i = new Intent("com.brivitro.usahits.Radio122202.PlaylistManager.action.SAVE", null, this, Radio122202_PlaylistManager.class);
		i.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122202_playlist.json");
		Radio122202_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The helper runs before super, which finishes the activity.
		ActivityLifecycleHelper.onActivityBackPressed(this);
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// The view id is read once and used as the switch value.
		int viewId = 0;

		if (view != null) {
			switch (viewId = view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					i.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
					startService(i);
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
				}
				break;

			case R.id.prev:
				if (isPlayingPlaylist()) {
					// isPlayingPlaylist is true only with a non-null audioService, so the service
					// is used here without a check.
					Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					// Without the service playing this list, prev and next only move the local
					// selection and redraw the rows.
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle_box:
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat_box:
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the
				// local playlist's mode. With no playlist, the cycle starts from OFF.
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
				default:
					break;
				}
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Item ids are list positions, as added in onCreateContextMenu, and listOffset turns them
		// into playlist indexes. Unknown groups go to super. Every known group reports the item as
		// consumed, even when its feature flag is off.
		boolean consumed = false;

		if (item.getItemId() != -1) {
			// With listOffset 0, the item in list row 3 has id 3 and acts on track 3.
			int position = item.getItemId() + listOffset;
			switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification
				if (notificationEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm
				if (alarmEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // share
				if (shareEnabled) {
					Intent i = null;

					if (playlist != null) {
						AudioItem aitem = playlist.getItem(position);
						if (aitem != null) {
							String text = describeTrack(aitem);
							if (text.length() == 0) {
								text = ShareHelper.getStationName(this, themeIndex);
								text = getString(R.string.listening_to, text);
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (i != null) {
						startActivity(i);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem menuItem = null;
					menuItem = playlist.getItem(position);
					if (menuItem != null) {
						menuItem.getType().isStream();
						// The item is stored before showing the dialog, because onPrepareDialog
						// for DIALOG_GETTING_TRACK reads pendingItem to start the fetch.
						pendingItem = menuItem;
						showDialog(DIALOG_GETTING_TRACK);
					}
				}
				break;
			case 11: // cache download with autoplay
				if (playlist != null) {
					AudioItem menuItem = null;
					menuItem = playlist.getItem(position);
					// Only cacheable, non-stream items are downloaded. Without a bound cache
					// service, the request is sent as a DOWNLOAD intent instead.
					if (menuItem != null  &&  menuItem.isCacheable()  &&  !menuItem.getType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(menuItem.getLocation(), false, true);
						} else {
							Intent i = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.brivitro.usahits.extra.FROM_URI", menuItem.getLocation());
							i.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
							startService(i);
						}
					}
				}
				break;
			case 12: // cache download without autoplay
				if (playlist != null) {
					AudioItem menuItem = null;
					menuItem = playlist.getItem(position);
					if (menuItem != null  &&  menuItem.isCacheable()  &&  !menuItem.getType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(menuItem.getLocation(), false, false);
						} else {
							Intent i = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.brivitro.usahits.extra.FROM_URI", menuItem.getLocation());
							i.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			case 13: // cancel cache download
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null  &&  audioCacheService != null) {
					AudioItem menuItem = null;
					menuItem = playlist.getItem(position);
					if (menuItem != null) {
						audioCacheService.cancelDownload(menuItem.getLocation());
					}
				}
				break;
			case 14: // play
				// Groups 14 and 15 both play the track at the position.
				playTrack(position);
				break;
			case 15: // play
				playTrack(position);
				break;
			case 16: // pause
				// Acts only when the position is the current track of the playlist the service is
				// playing.
				if (audioService != null  &&  playlist != null) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (sameList  &&  playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 17: // stop
				if (audioService != null  &&  playlist != null) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (sameList  &&  playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 18: // reset progress
				// Stored progress is reset for any track. The service position is reset too when
				// the track is the current one in the playing list. Rows are redrawn only if
				// something was reset.
				if (audioService != null  &&  playlist != null) {
					boolean changed = false;
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (sameList  &&  playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);

						audioService.clearCurrentTrack();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(position), 0);
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete from cache
				if (playlist != null) {
					AudioItem menuItem = null;
					menuItem = playlist.getItem(position);
					if (menuItem != null) {
						// Without a bound cache service, the delete is sent as a DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(menuItem.getLocation());
						} else {
							Intent i = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.brivitro.usahits.extra.FROM_URI", menuItem.getLocation());
							startService(i);
						}
					}
				}
				break;
			default:
				// Unknown groups return super's result directly and skip consumed = true.
				return super.onContextItemSelected(item);
			}
			consumed = true;
		} else {
			consumed = super.onContextItemSelected(item);
		}

		return consumed;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below.
		setContentView(R.layout.audio_list);

		// inflate the radio player controls into the view stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own id instead of taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) view.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// A parse failure leaves the default text color.
						textView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException ignore) { }
				}
			}
		}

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
			themeIndex = ShareHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// styleHelper is static and shared by all instances of this activity.
			ShareHelper.configure(actionBar, false, styleHelper.getTitle(this, "list"));
			ShareHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView list = getListView();
		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB color: alpha 0x7F (about half opaque) over dark gray.
			frosting.setBackgroundColor(0x7F333333);
		}
		// true when track info was showing or being fetched before the restart
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// The saved state is restored before the playlist load, so the max age can depend on
			// the track info flags.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastBad7Html;
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress counts as track info showing.
			wasShowingTrackInfo = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved title is shown straight away, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		initialLoad = savedInstanceState == null;
		// If the manager is not already busy, an expandable playlist is loaded from its saved
		// file. A 0 max age is used when track info was involved, DAY otherwise. Otherwise the
		// playlist is built straight from the resource arrays.
		if ( ! Radio122202_PlaylistManager.isLoadingOrExpanding(Radio122202.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio122202_track_types, R.array.Radio122202_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, a restart with "ShowingTrackInfo" true passes 0, and a fresh start
				// passes DAY.
				loadPlaylist(! showingTrackInfo  &&  ! wasShowingTrackInfo ? DAY : 0);
			} else {
				playlist = new PlaylistExpander(this)
					.setId("Radio122202/radio_playlist_502729_504518_122202")
					.setTracks(this, R.array.Radio122202_track_files, R.array.Radio122202_track_titles, R.array.Radio122202_track_descriptions, R.array.Radio122202_track_types)
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				// The in-place list is shown at once. Expandable lists appear only when the
				// manager's broadcast arrives.
				refreshList(list);
			}
		} else {
			// While the manager is busy, no second request is sent. The result arrives by
			// broadcast, and the flags are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio122202_track_types, R.array.Radio122202_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio122202_PlaylistManager.isExpanding(Radio122202.this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onActivityCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		UiHelper.initialize(this);

		WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = winMgr.getDefaultDisplay();
		if (display != null) {
			// rotation stays -1 when no default display is returned.
			rotation = display.getRotation();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// The cast assumes the menu belongs to the list registered in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Menu items carry the list position, not the track index. onContextItemSelected adds
		// listOffset again.
		int trackIndex = info.position + listOffset;

		if (playlist != null  &&  playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Track info is offered only when the item exists. Every added item uses the list
				// position as its id.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneEnabled  &&  hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates a dialog.
	 * @param id contains the dialog ID.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		Context context = Radio122202.this;

		// Android builds each managed dialog once per id and reuses it. onPrepareDialog refills it
		// on every show, and removeTrackInfoDialog forces a rebuild.
		switch (id) {
		case DIALOG_DEFAULT:
			dialog = DialogFactory.createDialog(context);
			break;
		case DIALOG_TRACK_INFO: // track info
			LayoutInflater inflater = LayoutInflater.from(Radio122202.this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(context)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new ItemClickListener(this))
				.setOnCancelListener(new ItemCancelListener(this));
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK: // getting track info
			// The progress dialog is indeterminate, because the fetch gives no progress.
			ProgressDialog pd = new ProgressDialog(context);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new CancelCacheDialogListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Creates the options menu.
	 * @param menu the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share intent is built now, so it reflects the track at the time the menu is created.
		if (shareAvailable) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The default menu is inflated after the radio menu, so its items follow.
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when a refresh action is needed, so the spinner has
		// somewhere to go. A spinner requested earlier is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onActivityDestroy(this);

		super.onDestroy();

		AudioService service = audioService;
		// Cancels the running info task, and drops the service reference so later callbacks find
		// it null.
		if (currentTask != null) {
			// cancel(true) may interrupt the task's thread if it is running.
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (frostingView != null) {
			// Drops the drawables so the destroyed view no longer holds them.
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// With listOffset 0, tapping row 2 plays track 2.
		int trackIndex = position + listOffset;
		// Negative track indexes are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(list, view, position, id);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so refreshList can restore it when the expanded
			// list arrives.
			savePlayerState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent i = buildShareIntent();
			startActivity(i);
			handled = true;
			break;
		// The shuffle items leave handled false, so they are still offered to ShareHelper and
		// super.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items count as handled only with a playlist. Otherwise they fall through
			// to ShareHelper and super.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// The result is true if this method, ShareHelper or super handled the item.
		if ( ! handled  &&  ! ShareHelper.handleOptionsItem(this, item)  &&  ! super.onOptionsItemSelected(item)) {
			handled = false;
		} else {
			handled = true;
		}

		return handled;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onActivityPause(this);

		super.onPause();

		// Runs on every pause, so the scroll position is stored before the activity can be killed.
		savePlayerState();

		// onRetainNonConfigurationInstance runs after onPause during a configuration change, so
		// the flag is set only from that call until the next pause.
		retainingConfig = false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Runs each time the dialog is shown. Each section's heading, divider and text appear only
		// when that text is non-empty.
		case DIALOG_TRACK_INFO: // track info
			// Nothing is filled unless showingTrackInfo is set and onCreateDialog has inflated the
			// view.
			if (showingTrackInfo  &&  trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						// An empty or null title shows the track_has_no_title text instead.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView label = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoArtist);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				label = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoAlbum);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				label = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoYear);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoShoutcast);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				label = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoDescription);
						label.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has laid out its text.
							scrollView.post(new ScrollToPositionTask2(this, scrollView));
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK: // getting track info task
			// Starts the fetch for pendingItem. A stream is only queried when its location differs
			// from lastBad7Html; otherwise empty metadata is shown.
			if (pendingItem != null) {
				AudioItem item = pendingItem;
				if (item.getType().isStream()) {
					boolean different = isDifferentTrack(item.getLocation());
					if (different) {
						pendingItem = item;
						ItemErrorCallback observer = new ItemErrorCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(observer);
						// The task is kept in currentTask so onDestroy can cancel it. Its result
						// reaches ItemErrorCallback.
						currentTask = task;
						task.execute(item.getLocation());
					} else {
						// For a location equal to the last failure, no new query is made, and
						// empty metadata goes straight to fetchTrackInfo.
						fetchTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					ItemInfoListener observer = new ItemInfoListener(this, item);
					// Asset items are read from the APK through a file descriptor. Other items
					// pass their location to HttpTrackInfoTask.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(observer);
						currentTask = task;
						try {
							String path = item.getLocation();
							// The path is the playlist folder joined with the location, e.g.
							// "music" and "a.mp3" give "music/a.mp3".
							String playlistPath = this.playlist != null ? this.playlist.getFolder() : null;
							if (playlistPath != null  &&  ! "".equals(playlistPath)) {
								path = playlistPath + "/" + path;
							}
							// openFd throws IOException when the asset cannot be opened, which the
							// catch below handles.
							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(fd);
						} catch (IOException exc) {
							// A missing asset clears the fetch state and posts ItemLoadRunnable
							// instead of leaving the progress dialog waiting.
							exc.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ItemLoadRunnable(this, item));
							}
						}
					} else {
						HttpTrackInfoTask task = new HttpTrackInfoTask(observer);
						currentTask = task;
						task.execute(item.getLocation());
					}
				}
			} else {
				// With nothing pending, as after a restart without saved state, an error runnable
				// is posted.
				if (handler != null) {
					handler.post(new ItemErrorRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean consumed = false;

		consumed = super.onPrepareOptionsMenu(menu);

		return consumed;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status is expanded again, and a
		// SAVED one is reloaded with max age DAY.
		if (playlistExpandable) {
			// Any stored status other than EXPANDED or SAVED leaves the current playlist
			// unchanged.
			ActivityLifecycleHelper.onActivityRestart();
			PlaylistStatus status = Radio122202_PlaylistManager.readStoredStatus(Radio122202.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DAY);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The list state is kept here and applied once in onResume, after the adapter exists.
		listState = savedInstanceState.getParcelable("listState");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			// Cleared so a later resume does not scroll back again.
			listState = null;
		}

		ActivityLifecycleHelper.onActivityResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		// Returns super's value, so only the flag is added.
		return super.onRetainNonConfigurationInstance();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Also kept in the field, though onRestoreInstanceState reads the value back from the
		// bundle.
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);

		// Saved only while a fetch is in progress. Its presence makes onCreate treat track info as
		// showing.
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		// May be null, and onCreate then restores it as null.
		state.putString("LastBad7Html", lastBad7Html);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing. Otherwise the key is absent
		// and restores as 0.
		if (showingTrackInfo  &&  trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		// Saved so that a spinner requested before the menu existed is still shown after the
		// restart.
		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onActivityStart(this);

		ShareHelper.updateTheme(getSupportActionBar(), themeIndex);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action. bindRequested stops a second bind before the connection
		// arrives.
		if ( ! audioBound  &&  ! bindRequested) {
			bindRequested = true;
			Intent i = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only once per start, and onStop unregisters it
		// and clears the field.
		if (audioReceiver == null) {
			// The audio filter carries CATEGORY_DEFAULT, so only broadcasts with no category or
			// the default category match.
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio122202$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio122202$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brivitro.usahits.Radio122202.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio122202$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the screen up to date with the service state. It does nothing until the service
		// is bound.
		updatePlayerViews();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, since expanding already saves
		// afterwards.
		if (playlistExpandable) {
			if ( ! Radio122202_PlaylistManager.isSavingOrExpanding(Radio122202.this)) {
				savePlaylist();
			}
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// bindRequested is reset too, so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped, so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Hides the spinner on stop. onRestart's expandPlaylist shows it again when a refresh
		// restarts.
		hideRefreshProgress();

		ActivityLifecycleHelper.onActivityStop(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Posted by updatePlayerViews one second ahead while a track is playing.
	 */
	Runnable progressUpdater = new PlaybackProgressRunnable(Radio122202.this);

	/**
	 * Shows a service found paused on this playlist as paused, as the Paused broadcast does.
	 */
	final void restorePausedState() {
		updatePlayPauseButtons(false);
		startTimeBlink();
	}

	/**
	 * The track info fetch is over: nothing is left to cancel or to save as pending.
	 */
	static void clearTrackInfoRequest(Radio122202 radio) {
		// Does the same clearing as the first lines of fetchTrackInfo, but posts no result.
		radio.currentTask = null;
		radio.pendingItem = null;
	}

	/**
	 * A new or cancelled lookup opens the track info dialog at its top.
	 */
	static void resetTrackInfoScroll(Radio122202 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Drops the built track info dialog, so the next showDialog builds it with the new fields.
	 */
	static void removeTrackInfoDialog(Radio122202 radio) {
		// removeDialog also dismisses the dialog if it is showing.
		radio.removeDialog(DIALOG_TRACK_INFO);
	}
}
