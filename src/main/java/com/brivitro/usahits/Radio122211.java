package com.brivitro.usahits;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

public class Radio122211 extends SherlockListActivity implements View.OnClickListener {
	private static boolean debugMode = true;

	/** Customizations for the ActionBar. */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();

	/** This BroadcastReceiver handles broadcasts from AudioService. */
	private AudioServiceReceiver audioServiceReceiver;

	/** This BroadcastReceiver handles broadcasts from SetRingtoneService. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** This BroadcastReceiver handles broadcasts from Radio122211_PlaylistManager. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** A running task, if any; it is cancelled when the activity stops. */
	private PlaylistCacheUpdateTaskB trackInfoLoadTask;

	/** The content view of the "track info" dialog. */
	private View trackInfoView;

	/** The service used to download, cancel and delete cached items. */
	AudioCacheService audioCacheService;

	/**
	 * True if the "track info" dialog is currently being shown.
	 */
	boolean showingTrackInfo;

	/**
	 * The scroll position within the "track info" dialog, if it is visible. This is restored when the
	 * instance state is restored.
	 */
	int trackInfoScrollY;

	/** Title from track info, if available */
	String trackInfoTitle;

	/** Album from track info, if available */
	String trackInfoAlbum;

	/** Artist from track info, if available */
	String trackInfoArtist;

	/** Year from track info, if available */
	String trackInfoYear;

	/** Text used to describe a Shoutcast or HTTP stream item */
	String trackInfoShoutcast;

	/** User-readable description of the track item */
	String trackInfoDescription;

	/** The item whose track info is being fetched, if any. */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running track info fetch. It is set when the fetch starts, cleared when it ends or
	 * fails, and cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/** Stream metadata that is not fetched again. */
	volatile String lastBadHtml;

	/** True if the playlist can be expanded by the playlist manager. */
	private boolean playlistExpandable;

	/** Set on a fresh start so the UI is synchronized with the service once the list is shown. */
	boolean needsInitialSync;
	
	/** Set while the activity is being recreated for a configuration change. */
	private boolean configChanging;
	
	/** Saves the state of the ListView so that it can be restored when the application is brought back up. */
	private Parcelable savedListState;

	/** The "refresh" item of the ActionBar, if it is shown. */
	private MenuItem refreshMenuItem;

	/** True if the refresh progress has to be shown as soon as the menu item exists. */
	private boolean refreshInProgress;

	/** True if the "refresh" item is shown in the ActionBar. */
	private boolean needRefreshAction;

	/** Offset added to list positions to get the playlist index. */
	private int listOffset;

	/** The list of tracks shown in the ListView. */
	Playlist playlist;

	PendingTask pendingTask;

	/** This is the progress bar associated with the current track. */
	SeekBar seekBar;
	/**
	 * Looked up lazily the first time the time text is set.
	 */
	TextView timeCurrentView;

	/** This view shows the currently playing track's title. */
	private TextView trackTitleView;

	private ImageView frostingImage;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/** This is a copy of the current contents of the status text field. */
	String statusText;

	/** Reference to the bound audio service, or null. */
	AudioService audioService;

	boolean serviceBound;
	boolean cacheServiceBound;

	/** Ticker started while a track is paused and stopped in the other states. */
	ProgressTicker progressTicker = new ProgressTicker(new CursorBlinkRunnable(this));

	/** Posted to update the playback position display. */
	Runnable progressUpdater = new ProgressUpdateRunnable8(this);

	/**
	 * -1 means not yet read. onCreate fills it from ShareHelper once.
	 */
	int selectedIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/** If a toast is shown, we can replace the text and restart the animation. */
	private Toast toast = null;

	/** True while the activity is bound to the audio service. */
	boolean serviceBoundFlag = false;

	/** True once binding to the audio service has been requested. */
	private boolean serviceBindPending = false;

	/**
	 * The context menu entries for these actions are added only while their flag is set.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = false;

	boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection = new PlayerServiceConnection3(this);

	private ServiceConnection cacheServiceConnection = new CacheServiceConnection11(this);

	/**
	 * Builds the "listening to" text for an item: its title followed by artist, album and year in
	 * parentheses, or its URI if it has no title.
	 *
	 * @param selectedItem The item to describe, may be null
	 * @return The "listening to" text
	 */
	private String getNowPlayingText(AudioItem selectedItem) {
		// Builds "title (artist, album, year)" from the non-empty parts. For example, "Song", "A",
		// empty album and "1999" give "Song (A, 1999)", and with no artist, "Song", "Alb", "1999"
		// give "Song (Alb, 1999)". Without a title, the URI alone (or an empty string) is used.
		// The result is always wrapped in the listening_to string.
		String text;
		if (selectedItem != null) {
			text = selectedItem.getTitle();
			if (text != null && text.length() > 0) {
				String artist = selectedItem.getArtist();
				String album = selectedItem.getAlbum();
				String year = selectedItem.getYear();
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				// Append the URI when the item asks for it
				if (selectedItem.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += selectedItem.getUri();
				}
			}
			else {
				text = selectedItem.getUri();
				if (text != null && text.length() > 0) {
					text = selectedItem.getUri();
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}

		// Return the complete text
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Asks SetRingtoneService to use the given track as a ringtone, notification or alarm sound.
	 *
	 * @param index The playlist index of the track
	 * @param ringtoneType One of the RingtoneManager types
	 */
	private void setRingtoneFor(int index, int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, valid index, not a
		// live stream, and telephony present (needed only for TYPE_RINGTONE). Each failure shows
		// its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ringtone =
						playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (ringtone != null) {
					if (ringtone.getType().isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream,
										this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent notificationIntent =
								new Intent(this, SetRingtoneService.class);
						notificationIntent.putExtra(
								"com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM",
								ringtone);
						notificationIntent.putExtra(
								"com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						notificationIntent.putExtra(
								"com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(notificationIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This method asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAge The maximum age in milliseconds of a saved playlist
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent =
				new Intent("com.brivitro.usahits.Radio122211.PlaylistManager.action.LOAD",
						null, this, Radio122211_PlaylistManager.class);
		serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
				"Radio122211_playlist.json");
		serviceIntent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Sets or updates the list adapter, restores the saved list position and, on a fresh start,
	 * plays the first track if the service asks for it.
	 */
	void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(
						new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122211));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved list view position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// needsInitialSync is cleared only once both the playlist and the service exist. If
			// either is still missing, a later call (after the load broadcast or the service
			// binding) gets another chance.
			if (needsInitialSync) {
				if (playlist != null && audioService != null) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					// Auto-plays the first track when the service has a pending auto-play. It also
					// does so when auto-play is enabled and the service is not already playing
					// these same tracks, so returning to a list that is already playing does not
					// restart it.
					if (audioService.isIdle() || (audioService.isStopped() && !isPlaylistPlaying)) {
						playTrack(0);
					}

					needsInitialSync = false;
				}
			}
		}
	}

	/**
	 * This method posts the track info of the given item to the UI thread.
	 */
	void showTrackInfo(AudioItem ai, StreamMetadata metadata) {
		// Cleanup this task (its work is done)
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new TrackReadyRunnable2(this, ai, metadata));
		}
	}

	/**
	 * Fills the track info fields from the item and, if available, its stream metadata.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The comparison with StreamMetadata.empty() is by reference, so only that exact instance
		// counts as "no metadata".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// The stream's current song goes below the item title, separated by a blank line,
				// for example "Station", empty line, "Song".
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so those dialog sections stay hidden for
		// items filled by this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * This method is responsible for notifying the audio service and playlist that things changed.
	 *
	 * @param mode The desired play mode
	 * @param message If non-null, show this as a toast
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		// Update the local data item (bookkeeping)
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		// Update the service's playlist, if there is one.
		Playlist activePlaylist;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		else {
			activePlaylist = null;
		}
		if (activePlaylist != null) {
			activePlaylist.setPlaylistMode(mode);
		}

		// Save the mode to preferences
		SharedPreferences prefs =
				getSharedPreferences(
						"com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Modes are stored by enum name, so renaming a constant changes the stored value.
				// Both modes share the "com.brivitro.usahits.AudioActivity" preferences
				// file. The mode is applied to this activity's playlist and, separately, to the
				// service's playlist, since they can be different objects.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * This method is responsible for notifying the audio service and playlist that things changed.
	 *
	 * @param mode The desired repeat mode
	 * @param message If non-null, show this as a toast
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// Update the service with the new mode.
		if (audioService != null) {
			// The repeat mode goes to the service directly, whether or not the service holds this
			// activity's playlist.
			audioService.setRepeatMode(mode);
		}

		// Update the local data item (bookkeeping)
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Save the mode to preferences
		SharedPreferences prefs =
				getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Method to set the Play and Pause button visibility, based upon whether the service is in the
	 * playing state.
	 *
	 * @param playing If true and the service plays this playlist, the pause button is shown instead
	 *        of the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when playing is requested and the service plays this
		// list's tracks. In every other case the play button is shown.
		boolean imagesExist =
				playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (imagesExist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (imagesExist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the given URI has been downloaded to the cache. */
	boolean isCached(String uri) {
		// An empty or null URI, or no bound cache service, counts as not cached without touching
		// the file system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedFilePath(uri)).exists();
	}

	/** Returns true if the given metadata is not the last bad one. */
	boolean isNewMetadata(String trackInfo) {
		// Null metadata never counts as new.
		return (trackInfo != null && !trackInfo.equals(lastBadHtml));
	}

	/**
	 * This method starts the service to play the indicated track.
	 *
	 * @param trackIndex The zero-based index of the track to be played
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) {
			// The playlist's current index is moved even when there is no service, so the
			// selection still follows the tap.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem thisItem = (AudioItem) getListAdapter().getItem(trackIndex);
		if (thisItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", trackIndex);
			startService(i);

			// refreshPlaybackUi sets the title only when trackTitleView is null. Clearing the
			// cached view here makes the title update for the new track.
			trackTitleView = null;
			// When not yet bound, binding is requested with the same intent and the UI refresh is
			// left to the connection. Otherwise the UI is refreshed at once.
			if (!serviceBoundFlag) {
				serviceBindPending = true;

				bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Shows the message in a single reused toast.
	 *
	 * @param message The user-readable message to display. If empty or null, no message is displayed.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so a new message replaces the text on screen
			// instead of queuing behind the previous toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Returns the display name of a ringtone type.
	 *
	 * @param type One of the RingtoneManager types
	 * @return The string value for the type, used in toast messages
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = this.getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = this.getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				// Only the three RingtoneManager types are accepted. Any other value throws, so
				// callers must pass one of them.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return typeName;
	}

	/**
	 * Sets the status text shown in the track title view.
	 *
	 * @param title The new text to set in the TextView
	 */
	final void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * This method asks the playlist manager to expand the playlist in the background. The results
	 * are delivered to the PlaylistManagerReceiver.
	 */
	final void expandPlaylist() {
		Intent serviceIntent =
				new Intent("com.brivitro.usahits.Radio122211.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Radio122211_PlaylistManager.class);
		Playlist target =
				new PlaylistExpander(this).setFolder("Radio122211/radio_playlist_502729_504518_122211")
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (target != null) {
			// The target playlist is placed in the manager's static slot before the service is
			// started, so the service finds it when the EXPAND intent is handled.
			Radio122211_PlaylistManager.setCurrentPlaylist(target);
			serviceIntent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio122211_track_files);
			serviceIntent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio122211_track_titles);
			serviceIntent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio122211_track_descriptions);
			serviceIntent
					.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio122211_track_types);
			serviceIntent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.FILENAME",
					"Radio122211_playlist.json");
			serviceIntent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);

			// Start the Sherlock "refresh progress" action.
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// After a failed expansion, the adapter is updated with the current playlist so the
			// list does not stay empty.
			updateListAdapter(getListView());
		}
	}

	/**
	 * Get the mode used to generate a sequence of tracks.
	 *
	 * @return The track selection mode.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * This method stores the list position and the playlist state in the activity preferences.
	 */
	private void saveListPosition() {
		// The first visible position and its child's pixel offset are the pair that
		// setSelectionFromTop restores in updateListAdapter. With no child, the offset is 0.
		int index = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor bundle = prefs.edit();
			if (bundle != null) {
				bundle.putInt("listIndex", index);
				bundle.putInt("listTop", top);

				if (playlist != null) {
					bundle.putString("playerState", playlist.getPlayerState().name());
					bundle.putInt("currentTrack", playlist.getCurrentIndex());
				}

				bundle.commit();
			}
		}
	}

	/**
	 * @return True if the audio service exists and plays the playlist which backs the ListView.
	 */
	final boolean isPlaylistPlaying() {
		// "Playing" here means the service holds a playlist with the same tracks, not the same
		// object and not necessarily in the playing state.
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/** Returns true if the device has telephony, or if it cannot be determined. */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available. Only a device reporting PHONE_TYPE_NONE
		// disables the ringtone option.
		boolean canSetRingtone =
				(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return canSetRingtone;
	}

	/**
	 * Builds the share intent describing the track that is playing or selected.
	 */
	private Intent createShareIntent() {
		String trackInfo = "";
		if (audioService != null && audioService.hasTrack()) {
			String track = audioService.getNowPlayingText();
			// The service text is used unless it is empty or equals the "no track" string. A
			// service without a track falls back to the playlist's current item, and if the text
			// is still empty, to the station name.
			if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
				trackInfo = getString(R.string.listening_to, track);
			}

			AudioItem ai = audioService.getCurrentItem();
			if (ai != null) {
				if (ai.showsUri()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += ai.getUri();
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackInfo = getNowPlayingText(playlist.getCurrentItem());
		}

		if (trackInfo.length() == 0) {
			trackInfo =
					getString(R.string.listening_to,
							ShareHelper.getStationName(this, selectedIndex));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackInfo);

		return intent;
	}

	/**
	 * This method adds the progress ActionView to the refresh item, or if the menu wasn't yet
	 * created, it sets a flag so it can be shown when the menu is created.
	 */
	private void showRefreshProgress() {
		// Before the options menu exists there is no item to attach the progress view to. The flag
		// makes onCreateOptionsMenu call this again, and it is also kept across instance state.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		// onCreateOptionsMenu will show the indicator after the item is created
		else {
			refreshInProgress = true;
		}
	}

	/** Resets the seek bar and the time display. */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * This method removes the progress ActionView from the refresh item.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		// The flag is cleared even without a menu item, so a later menu creation does not show a
		// stale progress view.
		refreshInProgress = false;
	}

	final void refreshPlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is rewritten only after the cached view was dropped (by onStop or
				// playTrack). A title already on screen, such as an error message, is kept.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// In case the current track position message was missed, display it now.
				int trackPosition = audioService.getPosition();
				// The service reports -1 when it has no position, which shows as 0:00.
				if (trackPosition != -1) {
					setTimeText(TimeFormatter.format(trackPosition));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() == true) {
					if (timeCurrentView != null) {
						// The position display is updated again one second (1000 ms) later, and
						// only while the service is actually playing.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}

			// Enable or disable the play and pause buttons,
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/** This method asks the playlist manager to save the playlist. */
	final void savePlaylist() {
		Intent serviceIntent =
				new Intent("com.brivitro.usahits.Radio122211.PlaylistManager.action.SAVE",
						null, this, Radio122211_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.FILENAME",
				"Radio122211_playlist.json");

		Radio122211_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	static RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	static void clearCacheState(Radio122211 activity) {
		activity.audioCacheService = null;
	}

	static void clearTrackInfoTask(Radio122211 activity) {
		activity.trackInfoTask = null;
	}

	static void clearPendingTrackItem(Radio122211 activity) {
		activity.gettingTrackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio122211 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** Stops the ticker and shows the time display again. */
	private void stopTicker() {
		if (progressTicker != null && timeCurrentView != null) {
			progressTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/** Starts the ticker. */
	void startTicker() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * Gives the loaded playlist to the audio service, keeping the service's current track selected
	 * when the service plays a playlist with the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldList = audioService.getPlaylist();
			// With no playlist in the service yet, the new playlist is handed over directly and
			// keeps its own current index.
			if (oldList != null) {
				Playlist.verify();
				// If the service holds a different Playlist object, the service's current track is
				// carried over. That happens only when the new list has the same tracks, and
				// otherwise the method returns without replacing the service's playlist.
				if (!oldList.sameAs(playlist)) {
					if (!oldList.isSameAs(newPlaylist)) {
						return;
					}
					int newIndex = oldList.getCurrentIndex();
					// The old list's current index is trusted only if its item still matches the
					// service's current item. Otherwise the item is looked up in the new list,
					// first by equality and then by URI. If neither lookup finds it, the index
					// becomes -1 and the new list's index is left unchanged.
					if (newIndex == -1 || !AudioItem.isSame(oldList.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Copies the service's playback state so the list rows show the right state for
				// the current track.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper runs before the superclass finishes the activity.
		ActivityLifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Handles the player control buttons by sending commands to the audio service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					i.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					i.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
					startService(i);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// If the service plays this playlist, let it handle the command
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				// Otherwise, just select the previous item in the playlist.
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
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

	/**
	 * This method handles context menu clicks to perform special actions on individual ListView rows.
	 *
	 * @param item The MenuItem that the user selected for the current context menu
	 * @return True if the context menu click was handled
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

		int id = item.getItemId();
		// Items without an id (-1) are not row actions from this activity's context menu, so they
		// go to the superclass unchanged.
		if (id != -1) {
			// The item id is the list position; add the offset to get the playlist index
			int index = listOffset + id;
			int menuCode = item.getGroupId();
			switch (menuCode) {
				case 1: {
					if (ringtoneEnabled) {
						setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case 4: {
					Intent shareIntent = null;
					if (shareEnabled) {
						// Generate the description for the selected ListView item.
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String shareText =
										getNowPlayingText(selectedItem);

								if (shareText.length() == 0) {
									shareText =
											getString(R.string.listening_to,
													ShareHelper.getStationName(
															this, selectedIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);

								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Actually, don't start the activity unless an intent was generated.
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {
					// The item must be set before the dialog is shown
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							ai.getType().isLiveStream();
							// The progress dialog reads gettingTrackInfoItem in onPrepareDialog(3)
							// to start the fetch. The item has to be stored before showDialog(3)
							// runs.
							gettingTrackInfoItem = ai;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null
								&& ai.isCacheable() && !ai.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(ai.getUri(), false, true);
								// With a bound cache service, the download is started directly and
								// this break leaves the switch. The DOWNLOAD intent is used only
								// without a bound service.
								break;
							}
							Intent downloadIntent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", ai.getUri());
							downloadIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null
								&& ai.isCacheable() && !ai.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(ai.getUri(), false, false);
								break;
							}
							Intent downloadIntent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", ai.getUri());
							downloadIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							audioCacheService.cancelDownload(ai.getUri());
						}
					}
					break;
				}
				case 14: {
					playTrack(index);
					break;
				}
				case 15: {
					playTrack(index);
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							// Pause and stop apply only when the row is the current track of the
							// service's playlist. Other rows are ignored.
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						boolean resetProgress;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							// For the current track, playback is released before its download is
							// removed.
							audioService.release();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUriAt(index), 0);
							}
							resetProgress = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUriAt(index), 0);
							resetProgress = true;
						}
						else {
							resetProgress = false;
						}

						// Rows are redrawn only when a download was actually removed.
						if (resetProgress == true) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(ai.getUri());
								break;
							}
							Intent deleteIntent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", ai.getUri());
							startService(deleteIntent);
						}
					}
					break;
				}
				default:
					handled = super.onContextItemSelected(item);
					return handled;
			}
			// Every group matched above counts as handled, even when its enable flag or a null
			// playlist made it do nothing. Only unknown groups fall through to the superclass.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub controlConfirmationContainer = (ViewStub) findViewById(R.id.music_controls);
		if (controlConfirmationContainer != null) {
			controlConfirmationContainer.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
			controlConfirmationContainer.setInflatedId(-1);
			View controlsConfirmationView = controlConfirmationContainer.inflate();
			// there was an error
			if (controlsConfirmationView == null) {
				controlConfirmationContainer.setVisibility(View.GONE);
			}
			else {
				// Find the inflated track_title text view and update its color.
				TextView trackTitle = (TextView) controlsConfirmationView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// If the color cannot be parsed, the title keeps its default color.
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException iae) {
					}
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

		if (selectedIndex == -1) {
			selectedIndex = ShareHelper.getThemeId((Context) this);
		}
		ActionBar bar = this.getSupportActionBar();
		if (bar != null) {
			ShareHelper.setupActionBar(bar, false, actionBarStyler.getTitle(this,
					"list"));
			ShareHelper.applyActionBarStyle(this, bar, selectedIndex);
		}
		ListView list = this.getListView();
		registerForContextMenu(list);
		View backgroundView = findViewById(R.id.background_frosting);
		if (backgroundView != null) {
			// Semi-transparent dark gray
			backgroundView.setBackgroundColor(0x7F333333);
		}

		boolean savedState;
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String tag = "got mLastBad7Html: " + this.lastBadHtml;
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// savedState is true when a track info fetch or the track info dialog was active. In
			// that case the saved playlist is loaded without the one-day age limit.
			savedState = (gettingTrackInfoItem != null ? true : wasShowingTrackInfo);
			// These are saved while the track info dialog is up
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			savedState = false;
		}

		// Only a fresh start, with no saved state, asks updateListAdapter to sync with the service
		// and possibly auto-play. A recreated activity keeps whatever the service is doing.
		needsInitialSync = (savedInstanceState == null);

		// If the playlist manager is already loading or expanding, no second request is started
		// here. The result arrives through PlaylistManagerReceiver once it is registered in
		// onStart.
		if (!Radio122211_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio122211_track_types,
							R.array.Radio122211_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Only accept a saved list up to a day old unless track info is being restored
				loadPlaylist((!showingTrackInfo && !savedState ? 86400000L : 0));
			}
			else {
				playlist =
						new PlaylistExpander(this)
								.setFolder("Radio122211/radio_playlist_502729_504518_122211")
								.setTracks(this, R.array.Radio122211_track_files,
										R.array.Radio122211_track_titles,
										R.array.Radio122211_track_descriptions,
										R.array.Radio122211_track_types)
								.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
								.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
				updateListAdapter(list);
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio122211_track_types,
								R.array.Radio122211_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			// Indicate that the playlist is expanding as soon as possible in the activity lifecycle.
			if (Radio122211_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));

		UiHelper.apply(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the context menu for a row of the list.
	 *
	 * @param menu The ContextMenu being modified
	 * @param v The View for which a ContextMenu is displayed (ignored)
	 * @param menuInfo Information about the selected list row
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row position is offset into the playlist. Menu items still get the bare position as
		// their id, and onContextItemSelected adds the offset again.
		int index = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony as well as the flag. Notification and alarm
			// entries need only their flags.
			if (ringtoneEnabled && isTelephonyAvailable()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the dialogs of this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;

			// The track info dialog
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										new ClearFlagClickListener(this))
								.setOnCancelListener(
										new DismissFlagCancelListener(this)).create();
				break;

			// Progress dialog shown while the track info is fetched.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelTaskCancelListener(this));
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Attach the share intent to the share action provider
		if (shareMenuVisible) {
			// The share provider gets the intent built when the menu is created. It is not rebuilt
			// when the track changes.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider =
						(ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The default menu is inflated after the share item is handled, so removeItem above
		// affects only the list menu's share item.
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			// refreshMenuItem is kept only when the refresh action is wanted. Otherwise it is set
			// to null, so showRefreshProgress falls back to the flag.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();

		AudioService objectRef = audioService;
		// A track info fetch still running is cancelled with interruption, and its reference is
		// dropped along with the item being fetched.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		if (frostingImage != null) {
			// Drawables are detached from the image view when the activity is destroyed.
			frostingImage.setImageDrawable(null);
			frostingImage.setBackgroundDrawable(null);
			frostingImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex = listOffset + position;
		// Negative indexes, possible with a negative listOffset, are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(l, v, position, id);
	}

	/** This method handles clicks to the ActionBar */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so the rebuilt list can be restored
				// to the same scroll position.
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
				// The mode changes but the item is reported unhandled, so ShareHelper and the
				// superclass still see it.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService activeService = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || ShareHelper.onOptionsItemSelected(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);

		super.onPause();

		// The list position and player state are saved on every pause.
		saveListPosition();
		// configChanging is set by onRetainNonConfigurationInstance and cleared here.
		configChanging = false;
	}

	/**
	 * Fills the track info dialog with the current track info, or starts fetching the track info
	 * when the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Fills the dialog only while showingTrackInfo is set and the content view exists (it
			// is created in onCreateDialog(2)). Each section below is hidden when its text is null
			// or empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText =
						(TextView) trackInfoView
								.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText =
						(TextView) trackInfoView
								.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText =
						(TextView) trackInfoView
								.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				// Shoutcast stream information
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
						(TextView) trackInfoView
								.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				// Track description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText =
						(TextView) trackInfoView
								.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView trackInfoScroller =
								(ScrollView) trackInfoView
										.findViewById(R.id.scrollview);
						if (trackInfoScroller != null) {
							// Posted to the scroller so it runs after the dialog's views have been
							// laid out. A scroll applied before layout would have nothing to
							// scroll.
							trackInfoScroller.post(new ScrollToPositionRunnable4(
									this, trackInfoScroller));
						}
					}
				}
			}
		}
		else if (id == 3) {
			AudioItem ai = gettingTrackInfoItem;
			if (ai != null) {
				if (ai.getType().isLiveStream()) {
					// Fetch the stream metadata in the background unless it is the last bad one
					if (isNewMetadata(ai.getUri())) {
						this.gettingTrackInfoItem = ai;
						AudioItemListener listener =
								new AudioItemListener(this, ai);
						MetadataFetchTask hmtt =
								new MetadataFetchTask(listener);
						trackInfoTask = hmtt;
						hmtt.execute(ai.getUri());
					}
					else {
						showTrackInfo(ai, StreamMetadata.empty());
					}
				}
				else {
					this.gettingTrackInfoItem = ai;
					TrackInfoCallback9 callback =
							new TrackInfoCallback9(this, ai);

					if (ai.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						this.trackInfoTask = task;
						try {
							String fileName = ai.getUri();
							// Asset tracks live under the playlist folder when one is set. For
							// example, folder "F" and URI "a.mp3" open the asset "F/a.mp3".
							String playlistDirectory = playlist.getFolder();
							if (playlistDirectory != null && !"".equals(playlistDirectory)) {
								fileName = playlistDirectory + "/" + fileName;
							}

							task.execute(getAssets().openFd(fileName));
						}
						catch (IOException ioe) {
							ioe.printStackTrace();

							// When the asset cannot be opened, the fetch state is cleared as if
							// the task had finished. The item's info is then posted without file
							// metadata.
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new TrackInfoRunnable4(this, ai));
							}
						}
					}
					else {
						HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(ai.getUri());
					}
				}
			}
			else {
				if (handler != null) {
					// If no item was stored before the progress dialog appeared, an error is
					// posted instead of starting a fetch.
					handler.post(new TrackInfoErrorRunnable5(this));

				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand the playlist depending on the stored status.
		if (playlistExpandable) {
			// On restart, the playlist is re-expanded or reloaded (with the one-day age limit)
			// according to the status the manager stored. Any other status leaves the playlist as
			// it is.
			ActivityLifecycleHelper.onRestart();

			PlaylistStatus status = Radio122211_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is applied later in onResume and then cleared, so it is restored only
		// once.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore the list state saved in the instance state, if any.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list scroll position.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		// Save track info state, if available.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while the dialog is showing. Otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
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

	/** Binds to the audio service and registers the broadcast receivers. */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		ShareHelper.updateActionBar(getSupportActionBar(),
				selectedIndex);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Two flags guard against a second bind while one is pending or active. Both are cleared
		// only in onStop after unbinding.
		if (!serviceBoundFlag && !serviceBindPending) {
			serviceBindPending = true;

			Intent startAudioIntent =
					new Intent("com.brivitro.usahits.audio.action.START", null, this,
							AudioService.class);
			startAudioIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE",
					3);
			bindService(startAudioIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Create a receiver that handles broadcast messages from AudioService.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"com.brivitro.usahits.broadcast.STATE_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create a receiver that handles broadcast messages from SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Create a receiver that handles broadcast messages from the Playlist Manager which loads,
		// expands, and saves playlists in the background.
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"com.brivitro.usahits.Radio122211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122211.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brivitro.usahits.Radio122211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brivitro.usahits.Radio122211.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date with a service that may have changed while the activity
		// was stopped.
		refreshPlaybackUi();
	}

	/**
	 * Saves the playlist if needed, unbinds from the audio service and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so two writes of the
		// playlist file never overlap.
		boolean canSave =
				(playlistExpandable && !Radio122211_PlaylistManager.isSavingOrExpanding(this));
		if (canSave) {
			savePlaylist();
		}

		if (trackInfoLoadTask != null) {
			trackInfoLoadTask.cancel(true);
			trackInfoLoadTask = null;
		}

		if (serviceBoundFlag) {
			unbindService(audioServiceConnection);
			serviceBoundFlag = false;
			serviceBindPending = false;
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

		// The views are looked up again when they are needed.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService activeService = audioService;
	}

	/**
	 * Receiver for AudioCacheService broadcasts; it performs no action.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		/** This is the host activity. */
		Radio122211 owner;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * This BroadcastReceiver handles messages from the AudioService and updates the host activity.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * This is the host activity that performs any changes this receiver triggers.
		 */
		final Radio122211 owner;

		public AudioServiceReceiver(Radio122211 owner) {
			this.owner = owner;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the broadcast message contents.
			String action = intent.getAction();
			boolean synced = owner.isPlaylistPlaying();

			// Only react when the service plays this activity's playlist
			if (synced) {
				if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
					int playMode = intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);

					// The STATE extra has to hold the exact name of a PlaybackState constant.
					// valueOf throws NullPointerException for null and IllegalArgumentException
					// for an unknown name.
					PlaybackState newState = PlaybackState.valueOf(stateName);
					switch (newState) {
					case Preparing:
						if (owner.audioService != null) {
							owner.setTrackTitle(owner.audioService.getNowPlayingText());
						}

						// Enable or disable the play and pause buttons,
						owner.updatePlayPauseButtons(true);

						owner.stopTicker();

						if (owner.seekBar != null) {
							owner.seekBar.setProgress(0);
						}
						owner.setTimeText("0:00");
						break;

					case Stopped:
						owner.resetProgress();

						// Enable or disable the play and pause buttons,
						owner.updatePlayPauseButtons(false);

						owner.stopTicker();

						// Clear the status text unless it already says "no track"
						if (owner.statusText != null
								&& !owner.statusText.equals(owner
										.getString(R.string.no_track))) {
							owner.setTrackTitle("");
						}
						break;

					case Playing:
						owner.refreshPlaybackUi();

						// Enable or disable the play and pause buttons,
						owner.updatePlayPauseButtons(true);

						owner.stopTicker();
						break;

					case Paused:
						// Enable or disable the play and pause buttons,
						owner.updatePlayPauseButtons(false);

						// The ticker runs only while paused. Every other state stops it, and
						// stopTicker also makes the time view visible again.
						owner.startTicker();
						break;

					default:
						break;
					}

					// Redraw the list rows for the new state
					BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
					if (owner.seekBar != null) {
						// The same position value feeds both the seek bar progress and
						// TimeFormatter, so the two have to use the same unit.
						int position =
								intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
						owner.seekBar.setProgress(position);

						owner.setTimeText(TimeFormatter.format(position));
					}
					else {
						int position =
								intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

						owner.setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText =
							intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");

					// Null or empty text is shown as the "no track" string, never as a blank
					// title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = owner.getString(R.string.no_track);
					}
					else {
						// Keep the text cleared while the service is stopped
						boolean isStopped =
								(owner.audioService != null && owner.audioService.getState() == PlaybackState.Stopped);
						// While the service is stopped, new text blanks the title instead of
						// showing it. If the title already shows the "no track" text, it is
						// replaced normally.
						if (isStopped && (owner.statusText != null
								&& (!owner.statusText.equals(owner
										.getString(R.string.no_track))))) {
							nowPlayingText = "";
						}
					}
					owner.setTrackTitle(nowPlayingText);
				}
				// Nothing to do when the track changes.
				else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {

				}
				else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
					if (message != null) {
						owner.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * This BroadcastReceiver handles messages from the Radio122211_PlaylistManager. When a playlist
	 * has been loaded or expanded, it replaces the shown playlist and hands it to the audio service.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		/** This is the host activity that performs any changes this receiver triggers. */
		final Radio122211 owner;

		public PlaylistManagerReceiver(Radio122211 owner) {
			this.owner = owner;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean needReplaceCurrent = true;
			String action = intent.getAction();

			if ("com.brivitro.usahits.Radio122211.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// && binds tighter than ||. The service's playlist is left alone when there is no
				// service, or when the service holds a playlist with other tracks. A service with
				// no playlist at all still gets the new one.
				if (owner.audioService == null || owner.audioService.getPlaylist() != null
						&& !owner.audioService.getPlaylist().isSameAs(owner.playlist)) {
					needReplaceCurrent = false;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode currentOrder = owner.getPlaylistMode();

				Playlist newPlaylist =
						Radio122211_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					owner.playlist = newPlaylist;
					owner.playlist.setRepeatMode(repeatMode);
					owner.playlist.setPlaylistMode(currentOrder);

					// Syncing happens before the adapter update, so the list is drawn with the
					// service's current index and state already copied in.
					owner.syncServicePlaylist(owner.playlist);
					owner.updateListAdapter(owner.getListView());

					// A freshly loaded playlist is saved again right away, which records the
					// repeat and playlist modes just applied.
					owner.savePlaylist();

					// If the service played the old playlist, give it the new one
					if (needReplaceCurrent) {
						// needReplaceCurrent is true only when audioService was non-null at the
						// check above.
						owner.audioService.setPlaylist(owner.playlist);
						owner.audioService.refreshPlaylist();
					}

					owner.refreshPlaybackUi();
					if (owner.audioService != null
							&& owner.isPlaylistPlaying()
							&& owner.audioService.getState() == PlaybackState.Paused) {
						owner.startTicker();
					}
				}
			}
			else if ("com.brivitro.usahits.Radio122211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to building the playlist by expansion.
				owner.expandPlaylist();
			}
			else if ("com.brivitro.usahits.Radio122211.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (owner.audioService == null || owner.audioService.getPlaylist() != null
						&& !owner.audioService.getPlaylist().isSameAs(owner.playlist)) {
					needReplaceCurrent = false;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode currentOrder = owner.getPlaylistMode();

				Playlist newPlaylist =
						Radio122211_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					owner.playlist = newPlaylist;
					owner.playlist.setRepeatMode(repeatMode);
					owner.playlist.setPlaylistMode(currentOrder);

					owner.syncServicePlaylist(owner.playlist);
					owner.updateListAdapter(owner.getListView());

					// If the service played the old playlist, give it the new one
					if (needReplaceCurrent) {
						owner.audioService.setPlaylist(owner.playlist);
						owner.audioService.refreshPlaylist();
					}
				}

				// The refresh progress is hidden even when no expanded playlist was available.
				owner.hideRefreshProgress();
			}
			else if ("com.brivitro.usahits.Radio122211.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing needs to be done when the playlist was saved
			}
			else if ("com.brivitro.usahits.Radio122211.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName =
						intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra has to hold the exact name of a PlaylistStatus constant,
					// because valueOf throws IllegalArgumentException for any other text.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							owner.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * This class receives the messages from the SetRingtoneService; they need no handling here.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		/** This is the host activity. */
		final Radio122211 owner;

		public SetRingtoneReceiver(Radio122211 owner) {
			this.owner = owner;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action)) {}
		}
	}
}
