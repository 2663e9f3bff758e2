/*
 * List activity that shows a radio playlist and drives a bound audio service. onCreate gets the
 * playlist in one of two ways: it asks the playlist manager service to load or expand it, or it
 * builds it directly from resource arrays. onStart binds the audio service and registers three
 * receivers, which call back into this class's package-visible fields and methods; onStop saves
 * the playlist, unbinds and unregisters them. Buttons, the options menu and the list's context
 * menu act by sending start-service intents to the audio, cache or ringtone services. The track
 * info dialog keeps its pending item, fetch task and text fields in instance state, so a lookup or
 * an open dialog survives recreation.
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

public class Radio122206 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; saved in instance
	 * state and compared with the no-track string by the audio receiver.
	 */
	String statusText;

	/**
	 * -1 means not resolved yet; onCreate fills it from ShareHelper only once.
	 */
	int themeId = -1;

	private static boolean enabled = true;
	private static ActionBarStyler styler = new ActionBarStyler();

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Cleared in onDestroy; callers check it for null before use.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	boolean cacheBound;

	Playlist playlist;
	PlaylistAdapter listHelper;

	/**
	 * bindPending stops onStart from binding a second time while a bind is still in flight; onStop
	 * clears both flags after unbinding.
	 */
	boolean connected = false;
	private boolean bindPending = false;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = false;
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	boolean firstStart;
	private boolean retainingConfig;
	private Parcelable listState;
	private TextView titleView;
	private ImageView backgroundView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	SeekBar seekBar;
	TextView timeView;

	/**
	 * Posted to the time view one second after updateNowPlaying finds the service playing.
	 */
	Runnable progressTicker = new ProgressUpdateRunnable6(this);

	private Radio122206$AudioServiceReceiver audioReceiver;
	private Radio122206$SetRingtoneReceiver ringtoneReceiver;
	private Radio122206$PlaylistManagerReceiver playlistReceiver;

	boolean blinkVisible = false;

	private PendingTask pendingTask;

	/**
	 * pendingItem is saved under "GettingTrackInfo", so a lookup that is cut short by recreation
	 * is restarted in onCreate and onPrepareDialog.
	 */
	TrackInfoTask infoTask;
	AudioItem pendingItem;
	/**
	 * Added to list positions to get playlist indexes; it is private and never assigned, so it
	 * stays 0 and positions map one to one.
	 */
	private int listOffset;

	/**
	 * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ALERT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private final Handler handler = new Handler();

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int scrollY;
	boolean showingTrackInfo;

	/**
	 * Saved and restored under "LastBad7Html"; a live stream whose uri equals it skips the
	 * metadata fetch and shows empty metadata.
	 */
	volatile String lastHtml;

	private int rotation = -1;

	private ServiceConnection audioConnection = new PlayerServiceConnection2(this);
	private ServiceConnection alternateConnection = new CacheServiceConnection8(this);

	/**
	 * Started for a paused service and stopped for the playing, stopped and preparing states by
	 * the receivers.
	 */
	ProgressTicker progressDriver = new ProgressTicker(new BlinkRunnable7(this));

	/**
	 * Builds the "listening to" text for an item, with its album, artist and year when known.
	 */
	private String describeItem(AudioItem item) {

		String text = "";

		if (item != null) { 
			text = item.getTitle();

			// Without a title the uri is used, or empty text when that is missing too. Example:
			// title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
			if (text == null || (text.length() == 0)) {

				text = item.getUri();

				if (text != null && text.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			} else {

				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year !=  null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear) {

					text += " (";

					if (haveAlbum) {
						text += album;
						if (haveArtist) {
							text += ", " + artist;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveArtist) {
						text += artist;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				} 
				// The shareable uri is appended only in the titled branch, after any parenthesised
				// details.
				if (item.isShareableLink()) {
					if (text.length() > 0) text += " ";
					text += item.getUri();
				}
			}
		}

		// A null item still gives the listening_to string, formatted with empty text.
		return getString(R.string.listening_to, text);
	}


	private void setRingtone(int position, int type) {

		// The checks run in order: external storage mounted, a playlist present, a valid index,
		// not a live stream, and a phone for the ringtone type. Each failure shows a long toast;
		// only full success starts SetRingtoneService, whose result comes back as a broadcast to
		// the ringtone receiver.
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {

			if (playlist != null) {

				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) { 

					boolean isLiveStream = item.getTrackType().isLiveStream();

					if (isLiveStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else {

						boolean isCellPhone = hasCellularPhone();

						// Only the ringtone type needs a cellular phone; notification and alarm
						// sounds are still allowed without one.
						if (!isCellPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {

			String name = getTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
		}
	}


	private void loadPlaylist(long maxAgeMillis) {

		// The manager is sent the file name and the maximum age; it answers with a LOADED or
		// NOT_LOADED broadcast, which the playlist receiver handles.
		Intent intent = new Intent("com.brivitro.usahits.Radio122206.PlaylistManager.action.LOAD", null, this, Radio122206_PlaylistManager.class);		
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122206_playlist.json");
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	void refreshList(ListView listView) {

		if (listView != null) {

			// The first call creates the adapter; later calls swap the playlist into the existing
			// one, so the list keeps its adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122206));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			// Restores the first visible row and its pixel offset that savePosition stored; both
			// default to 0 on the first run.
			SharedPreferences sharedPrefs = getPreferences(0);
			if (sharedPrefs != null) {
				int listIndex = sharedPrefs.getInt("listIndex", 0);
				int listTop = sharedPrefs.getInt("listTop", 0);				
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Runs once after a fresh creation: it starts track 0 when the service is idle, or
			// stopped on another playlist. Clearing firstStart keeps later refreshes from starting
			// playback again.
			if (firstStart && (playlist != null) && (audioService != null)) {
				boolean playlistIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isStopped() && !playlistIsOurs)) {
					playTrack(0);
				}
				firstStart = false;
			}
		}

	}

	void applyTrackInfo(final AudioItem item, final StreamMetadata info) {

		// Both are cleared before posting, so a save that happens meanwhile does not record a
		// finished lookup as pending.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new ShowTrackRunnable(this, item, info));
		}
	}

	/**
	 * Fills the track info fields from the stream metadata, or from the item alone
	 * when no metadata is available.
	 */
	void fillTrackInfo(AudioItem item, StreamMetadata metadata) {

		// The check against StreamMetadata.empty() compares references, not contents.
		if (metadata != null && metadata != StreamMetadata.empty()) {

			String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				// Example: item title "Station" and song title "Artist - Song" give "Station", a
				// blank line, then "Artist - Song".
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}

			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.getBitrate())).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blanked, so their dialog sections are hidden, and only
		// the title, stream and description sections can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	private void setPlaylistMode(PlaylistMode mode, String toastText) {

		// The mode goes to the activity's playlist and to the service's playlist, which may be
		// different objects, and is then stored under "PLAYLIST_MODE" by its enum name.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		AudioService activeService = null;

		if (audioService != null) {
			activeService = audioService;
		}

		if (activeService != null) {
			Playlist plist = activeService.getPlaylist();
			if (plist != null) {
				plist.setPlaylistMode(mode);
			}
		}

		SharedPreferences sharedPrefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu callers pass null and get no toast; the indicator buttons pass text.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(RepeatMode mode, String toastText) {

		// Unlike the playlist mode, the repeat mode goes to the service itself and to the
		// activity's playlist, then is stored under "REPEAT_MODE".
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences sharedPrefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	void updatePlayButtons(boolean isPlaying) {

		// The pause button shows only when the service is playing this activity's playlist;
		// otherwise the play button shows. Both are looked up lazily, since they may not exist
		// when this first runs.
		boolean isPlayingOurPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingOurPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingOurPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Whether the given uri has already been stored in the audio cache.
	 */
	boolean isCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachePath(uri)).exists();
	}

	boolean differsFromLastHtml(String inputUrl) {

		boolean result = false;
		// A null uri counts as unchanged, so it takes the branch that shows empty metadata instead
		// of fetching.
		if (inputUrl != null) {
			if (!inputUrl.equals(lastHtml)) {
				result = true;
			}
		}
		return result;
	}

	void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}


		// Needs a list adapter; the item comes from the adapter position, while the index set
		// above is a playlist index.
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null) {

			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();

				// Auto-resume is turned off before a new play request is sent.
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing titleView makes updateNowPlaying fetch the title again, since it sets
				// the title only when that view is null.
				titleView = null;

				// When the activity is not yet bound, it binds with the same intent and waits for
				// the connection instead of updating now.
				if (!connected) {
					bindPending = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track
	 * selected when it belongs to the same playlist.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.checkState();

				// When the service plays a different playlist object that isSamePlaylist calls the
				// same playlist, the service's current track is carried into the new one. A
				// playlist that is not the same causes a return, and the service keeps its own.
				if (!servicePlaylist.isEqualTo(playlist)) {

					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// Example: if the service's index is -1, or points at a different track than
					// it is playing, the playing item is found in the new list by item, then by
					// uri; if it is not found, the index stays -1 and is not applied.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied even when the playlists were equal and no
				// index was moved.
				newPlaylist.setState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			// A single Toast is reused, so quick repeated toggles replace its text instead of
			// queuing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private String getTypeName(int type) {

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
			// Callers pass only the three RingtoneManager types; anything else throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	void setTimeText(String text) {

		// The view is looked up lazily, and nothing is drawn while the layout lacks it.
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}

		if (timeView != null) {
			timeView.setText(text);
		}		
	}

	final void setTrackTitle(String text) {

		// The text is stored before the view check, so it is saved and restored even when no view
		// is shown.
		statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	final void expandPlaylist() {

		Intent intent = new Intent("com.brivitro.usahits.Radio122206.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122206_PlaylistManager.class);

		// Builds an empty shell with the same path and settings that onCreate uses, then puts it
		// in the manager's static holder; the manager fills it from the resource arrays and saves
		// it afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
		Playlist playlist = new PlaylistExpander(this)
		.setPath("Radio122206/radio_playlist_502729_504518_122206")
		.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();

		if (playlist !=	null) {

			Radio122206_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122206_track_files);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122206_track_titles);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122206_track_descriptions);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122206_track_types);

			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122206_playlist.json");
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			// The spinner shows now, or when the menu is created if the refresh item does not
			// exist yet.
			showRefreshProgress();

		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// When no shell is built, the list is redrawn with whatever playlist is already held.
			refreshList(getListView());
		}
	}


	final PlaylistMode getPlaylistMode() {

		PlaylistMode mode = null;

		if (mode == null) {
			// Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL; the
			// stored "PLAYLIST_MODE" preference is not read here.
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

	private void savePosition() {
		// Stores the first visible row and its top offset for refreshList, plus the playback state
		// and current track. Example: row 12 scrolled 30 pixels up stores 12 and -30.
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences sharedPrefs = getPreferences(0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		// The gate used by the receivers and by prev and next: a service must exist and play a
		// playlist that isSamePlaylist calls this one.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}


	private boolean hasCellularPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// If no TelephonyManager is available, the device is counted as having a phone.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	private Intent buildShareIntent() {

		String text = "";

		// With an active service the text is built from its now-playing text, ignoring the
		// no-track string, plus a shareable uri; otherwise it describes the playlist's current
		// item. If both give empty text, the station name is used.
		if ((audioService != null) && audioService.isActive()) {

			String nowPlayingName = audioService.getNowPlayingText();
			if (nowPlayingName != null && nowPlayingName.length() > 0 && !nowPlayingName.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlayingName);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isShareableLink()) {
				if (text.length() > 0) text += " ";
				text += item.getUri();
			}

		} else {

			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				text = describeItem(item);
			}
		}

		if (text.length() == 0) {
			text = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	private void showRefreshProgress() {

		// Before the options menu exists, the request is only flagged; onCreateOptionsMenu replays
		// it once the refresh item exists.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshProgress() {

		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	final void updateNowPlaying() {

		if (audioService != null) {

			// Only the activity's own playlist is reflected; for a service playing another
			// playlist, nothing here changes.
			if (isPlayingPlaylist()) {

				boolean isActive = audioService.isActive();
				if (isActive) {

					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none, and the time shows the zero
					// text.
					if (seekPosition != -1) {

						setTimeText(TimeFormatter.format(seekPosition));

					} else {
						setTimeText("0:00");
					}

					boolean isPlaying = audioService.isPlaying();

					if (isPlaying) {
						if (timeView != null) {
							// The ticker is posted only while playing, and only when the time view
							// exists.
							timeView.postDelayed(progressTicker, 1 * 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}

				// The buttons are updated even when the service is inactive; in that case they
				// fall back to showing play.
				boolean isPlaying = audioService.isPlaying();
				updatePlayButtons(isPlaying);
			}
		}
	}

	final void savePlaylist() {

		Intent intent = new Intent("com.brivitro.usahits.Radio122206.PlaylistManager.action.SAVE", null, this, Radio122206_PlaylistManager.class);


		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122206_playlist.json");
		// The manager reads the playlist to save from its static holder, so the holder is set
		// before the service starts.
		Radio122206_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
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


	@Override
	public void onClick(View v) {

		if (v != null) {
			final int id = v.getId();

			if (id == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(this.playlist);
					audioService.refreshPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Play resumes the playlist's current index, or index 0 when there is no
					// playlist.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

					intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
					intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);

					startService(intent);
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {

				// When the service plays this playlist, it moves the track; otherwise only the
				// local playlist cursor moves and the list is redrawn, with no playback started.
				if (isPlayingPlaylist()) {

					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);

				} else {

					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						} 
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {

				if (isPlayingPlaylist()) {

					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);

				} else {

					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						} 
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle_box) {

				PlaylistMode mode = getPlaylistMode();
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat_box) {

				// Repeat cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
				// playlist it starts from OFF.
				RepeatMode repeat = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeat) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default: break;
				}
			}
		}
	}


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled = true;

		// onCreateContextMenu stores the adapter position as the item id and the action as the
		// group id. A known group returns true even when its permission flag blocks the action.
		final int position = item.getItemId();
		if (position != -1) {

			int itemPos = listOffset + position;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					setRingtone(itemPos, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationAllowed) {
					setRingtone(itemPos, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmAllowed) {
					setRingtone(itemPos, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareAllowed) {

					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemPos);
						if (audioItem != null) {

							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
				break;
			case 6:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(itemPos);

					if (audioItem != null) {

						audioItem.getTrackType().isLiveStream();

						// The lookup itself starts in onPrepareDialog for the progress dialog,
						// which reads pendingItem.
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				break;
			case 11:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(itemPos);

					if (audioItem != null && audioItem.isDownloadable()) {

						boolean isLiveStream = audioItem.getTrackType().isLiveStream();

						if (!isLiveStream) {

							// Groups 11 and 12 differ only in the autoplay flag. A bound cache
							// service is called directly; otherwise the request goes to the cache
							// service as a DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.download(audioItem.getUri(), false, true);
							} else {

								Intent serviceIntent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								serviceIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
								serviceIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);

								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(itemPos);

					if (audioItem != null && audioItem.isDownloadable()) {

						boolean isLiveStream = audioItem.getTrackType().isLiveStream();

						if (!isLiveStream) {

							if (cacheService != null) {
								cacheService.download(audioItem.getUri(), false, false);
							} else {

								Intent serviceIntent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								serviceIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
								serviceIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);

								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 13:

				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemPos);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}								
					}
				}
				break;
			case 14:

				playTrack(itemPos);
				break;
			case 15:
				playTrack(itemPos);
				break;

			case 16:
				// Pause and stop act only on the track that is current in the playlist the service
				// is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPos)) {
					audioService.refreshPlaylist();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPos)) {

					audioService.refreshPlaylist();

					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {

					boolean refresh = false;

					// Resetting the saved progress of the current track also resets the player;
					// for other tracks only the cache progress is set to 0, and nothing changes
					// when no cache service is bound.
					boolean clearPrevious = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPos);
					if (clearPrevious) {

						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						audioService.resetPlayer();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUriAt(itemPos), 0);
						}
						refresh = true;

					} else {

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUriAt(itemPos), 0);
							refresh = true;
						}
					}

					if (refresh) {
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(itemPos);
					if (audioItem != null) {

						if (cacheService != null) {
							cacheService.delete(audioItem.getUri());
						} else {

							Intent serviceIntent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		boolean restoringTrackInfo = false;

		setContentView(R.layout.audio_list);

		// The controls layout is inflated into the stub; if inflation gives no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {

			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) { 

				stub.setVisibility(View.GONE);

			} else {

				TextView title = (TextView)inflated.findViewById(R.id.track_title);

				if (title != null) {
					try {
						int textColor = Color.parseColor("#bebebe");
						title.setTextColor(textColor);
					} catch (IllegalArgumentException e) {}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ShareHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ShareHelper.setupActionBar(actionBar, false, styler.getTitle(this, "list"));
			ShareHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}

		// Restores the dialog, title and menu flags saved by onSaveInstanceState, so they apply
		// before the playlist is requested below.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastHtml = savedInstanceState.getString("LastBad7Html");
			String message = "got mLastBad7Html: " + lastHtml;

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup or an open dialog means track info is being restored, which changes
			// the load age below.
			restoringTrackInfo = pendingItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh creation allows refreshList to start track 0 automatically.
		firstStart = savedInstanceState == null;

		// When the manager is idle, an expandable playlist is loaded from its saved file;
		// otherwise it is built directly from the resource arrays and shown at once.
		if (!Radio122206_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio122206_track_types, R.array.Radio122206_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;

				// Normally a saved playlist up to 24 hours old is accepted (24*60*60*1000 =
				// 86,400,000 ms); while track info is shown or restored the age is 0.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? (24 * 60 * 60 * 1000) : 0;
				loadPlaylist(maxAge);

			} else {

				playlist = new PlaylistExpander(this)
				.setPath("Radio122206/radio_playlist_502729_504518_122206")
				.setTracks(this, R.array.Radio122206_track_files,
						R.array.Radio122206_track_titles,
						R.array.Radio122206_track_descriptions,
						R.array.Radio122206_track_types)
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();

				refreshList(listView);
			}

		} else {

			// While the manager is busy, only the flags are recomputed, and only on a fresh start;
			// the running job's broadcast will deliver the playlist. An expansion in progress gets
			// the spinner back.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio122206_track_types, R.array.Radio122206_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio122206_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		ActivityLifecycleHelper.onCreate(this, contentLayout);
		UiHelper.setup(this);
		
		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position1 = info.position;
		// The adapter position goes into each menu item's id, and the offset position is used for
		// the playlist lookup; the action handler adds the offset again.
		int position = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, position1, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a cellular phone, matching the check in setRingtone.
			if (ringtoneAllowed && hasCellularPhone()) {
				menu.add(1, position1, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position1, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position1, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position1, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case DIALOG_ALERT:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO_PROGRESS: 

			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to a listener built with this activity.
			progressDialog.setOnCancelListener(new DialogCancelTaskListener(this));

			break;

		case DIALOG_TRACK_INFO: 

			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);

			builder.setPositiveButton(android.R.string.ok, new DialogOkListener2(this));
			builder.setOnCancelListener(new DialogCancelListener2(this));

			dialog = builder.create();

			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item stays only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();

		AudioService activeService = this.audioService;


		if (infoTask != null) {

			// Cancels any running track info fetch and drops the service reference before the
			// activity is gone.
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		this.audioService = null;

		if (backgroundView != null) {

			// Drawables are released from the background view.
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Negative combined positions are ignored before super is called.
		if (position + listOffset >= 0) {
			playTrack(position + listOffset);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		int itemId = item.getItemId();

		switch (itemId) {

		case R.id.stop:

			if (audioService != null) {

				AudioService activeService = audioService;

				Intent intent = new Intent(activeService.getStopAction(), null, this, activeService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:

			// The scroll position is saved first, so refreshList can restore it after the
			// expansion finishes.
			savePosition();

			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// The shuffle cases leave handled false, so ShareHelper and super also see the item.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off: 
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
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
			// This branch always shows the no-current-track toast, whether or not there is a
			// playlist.
			if (playlist != null) {
				AudioService activeService = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		return handled || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {

		ActivityLifecycleHelper.onPause(this);

		super.onPause();
		// The list position and playback state are saved on each pause for refreshList to restore.
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

		case DIALOG_TRACK_INFO:

			// Each section is shown only when its text is non-empty; otherwise its heading, rule
			// and text are hidden.
			if (showingTrackInfo) {
				if (trackInfoView != null) {

					// 1. title

					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// 2. artist

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					// 3. album

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					// 4. year

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {

						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					// 5. shoutcast

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					// 6. description

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView svText = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (svText != null) {

								// The saved scroll offset is applied in a posted runnable, after
								// the dialog has been laid out.
								svText.post(new ScrollRunnable4(this, svText));
							}

						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_TRACK_INFO_PROGRESS:

			if (pendingItem != null) {

				final AudioItem item = pendingItem;
				if (item != null) {

					boolean isLiveStream = item.getTrackType().isLiveStream();

					if (isLiveStream) {

						// Live streams fetch stream metadata unless the uri equals lastHtml. Other
						// tracks read their tags from an asset file descriptor, or over HTTP when
						// they are not assets.
						if (differsFromLastHtml(item.getUri())) {

							pendingItem = item;

							final TrackLoadListener2 l = new TrackLoadListener2(this, item);

							MetadataFetchTask task = new MetadataFetchTask(l);
							infoTask = task;
							task.execute(item.getUri());

						} else {

							applyTrackInfo(item, StreamMetadata.empty());
						}

					} else {

						pendingItem = item;

						final TrackInfoListener3 l = new TrackInfoListener3(this, item);
						boolean isAsset = item.isAsset();

						if (isAsset) {

							AssetTrackInfoTask task = new AssetTrackInfoTask(l);
							infoTask = task;

							try {
								String path = item.getUri();
								String folder2 = (playlist != null) ? playlist.getFolder() : null;
								// Assets live under the playlist folder when it has one. Example:
								// folder "radio" and uri "a.mp3" open "radio/a.mp3".
								if (folder2 != null && !"".equals(folder2)) path = folder2 + "/" + path;

								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);

							} catch (IOException e) {

								e.printStackTrace();

								// If the asset cannot be opened, the lookup is cleared and a
								// runnable for the item is posted in place of the task's result.
								infoTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable4(this, item));
								}
							}


						} else {

							HttpTrackInfoTask task = new HttpTrackInfoTask(l);
							infoTask = task;
							task.execute(item.getUri());
						}
					}
				}
			} else {

				if (handler != null) {
					// A progress dialog with no pending item posts the error runnable instead of
					// starting a fetch.
					handler.post(new TrackInfoErrorRunnable4(this));
				}
			}

			break;

		default:
			break;				
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
		// and a SAVED status reloads with a 24-hour maximum age.
		if (playlistExpandable) {

			ActivityLifecycleHelper.onRestart();

			PlaylistStatus status = Radio122206_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle state) {

		super.onRestoreInstanceState(state);

		// Kept until onResume, when the list view applies it and the field is cleared.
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
		// Set here and cleared in onPause.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The keys written here are the ones onCreate and onRestoreInstanceState read back.
		listState = getListView().onSaveInstanceState();

		outState.putParcelable("listState", listState);

		if (pendingItem != null) {

			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored scrollY is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View svText = trackInfoView.findViewById(R.id.scrollview);
				if (svText != null) {
					scrollY = svText.getScrollY();
					outState.putInt("TrackInfoScrollY", scrollY);
				}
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

	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		ShareHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bindPending prevents a second bind while one is pending; the intent carries the same
		// player type extra that the play button sends.
		if (!connected && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so start and stop stay paired.
		if (audioReceiver == null) {

			IntentFilter intentFilter1 = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
			intentFilter1.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter1.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			intentFilter1.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			intentFilter1.addAction("com.brivitro.usahits.broadcast.ERROR");
			intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Radio122206$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter1);
			}			
		}

		if (ringtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Radio122206$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brivitro.usahits.Radio122206.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Radio122206$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date with a service that was already bound.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Radio122206_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		if (connected) {			
			unbindService(audioConnection);
			connected = false;
			bindPending = false;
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

		// Cleared views are looked up again on the next start, since setTrackTitle and the Stopped
		// branch fetch them lazily.
		titleView = null;

		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}


	@Override
	protected void onUserLeaveHint() {

		AudioService service = audioService;
	}

	/**
	 * Shows a service found paused on this playlist as paused, as the Paused broadcast does.
	 */
	final void restorePausedState() {
		updatePlayButtons(false);
		if (progressDriver != null) {
			progressDriver.start();
		}
	}

	static RepeatMode defaultRepeatMode() {
		// The same OFF value that the load and expand paths force on every playlist.
		return RepeatMode.OFF;
	}

	/**
	 * The track info fetch is over: nothing is left to cancel or to save as pending.
	 */
	final void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * A new or cancelled lookup opens the track info dialog at its top.
	 */
	final void resetTrackInfoScroll() {
		scrollY = 0;
	}

	/**
	 * Drops the built track info dialog, so the next showDialog builds it with the new fields.
	 */
	final void removeTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}
}
