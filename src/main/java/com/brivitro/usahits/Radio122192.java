/*
 * Shows one radio playlist as a list with play, pause and stop controls. It drives a bound audio
 * service with startService intents and asks a playlist manager service to load, expand and save
 * the playlist as JSON. The playlist is either built from resource arrays in onCreate or supplied
 * later through PlaylistManagerReceiver. The receivers registered in onStart read and change the
 * shared fields playlist, audioService, statusText, seekBar and timeView; onStop unregisters them
 * and unbinds. Track info uses two dialogs: dialog 3 shows progress and starts a fetch, and dialog
 * 2 displays the fields that fetch filled in, which survive recreation through the saved instance
 * state.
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
 * Acts as its own click listener; onCreate attaches it to the play, pause and stop buttons.
 */
public class Radio122192 extends SherlockListActivity implements View.OnClickListener {

	private static boolean autoPlayEnabled = true;

	/** ActionBar style */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();

	/**
	 * Non-null only between onStart and onStop. The null check in onStart keeps it from being
	 * registered twice.
	 */
	private Radio122192$PlaylistManagerReceiver playlistManagerReceiver;

	/** Cache status task */
	private Radio122192CacheStatusTask loadTask;

	/** View we inflate to show the track info dialog */
	private View trackInfoView;

	/** Information about current track, in case we are re-orienting */
	int trackInfoScrollY;
	/**
	 * These strings are filled by setTrackInfo, saved and restored with the instance state, and
	 * read by onPrepareDialog for dialog 2. A null or empty one hides its heading, line and text
	 * views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Item whose track info is being fetched */
	AudioItem trackInfoItem;

	/** Task to get track info */
	TrackInfoTask trackInfoTask;

	/**
	 * Stored under the key LastBad7Html. When a stream item's uri equals it, dialog 3 skips the
	 * metadata fetch and shows empty metadata instead.
	 */
	volatile String lastBadHtml;

	/** True if the playlist can be expanded/refreshed */
	private boolean playlistExpandable;

	/** True if we need to restore a selected song */
	boolean restoreSelection;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/** State of current list */
	private Parcelable listState;

	/** Menu item associated with refresh button, if there is one */
	private MenuItem refreshMenuItem;

	/** True if progress display is requested */
	private boolean progressPending;

	/** True if the Options menu needs a refresh action */
	private boolean needRefreshAction;

	/** True if showing track info */
	boolean showingTrackInfo;

	/**
	 * Added to adapter positions to get playlist indexes in onListItemClick and in both context
	 * menu methods. At its default of 0, a row position and a playlist index are equal.
	 */
	private int listOffset;

	/**
	 * Null until onCreate builds it from resources or the playlist receiver supplies a loaded or
	 * expanded one, so most uses check it first.
	 */
	Playlist playlist;

	PendingTask pendingLoad;

	/** Seek bar */
	SeekBar seekBar;

	/** Currently playing time */
	TextView timeView;

	/** Title of currently playing track */
	private TextView trackTitleView;

	/** Album image view */
	private ImageView albumArtView;

	/** Play button */
	private ImageButton playButton;

	/** Pause button */
	private ImageButton pauseButton;

	/** Stop button */
	private ImageButton stopButton;

	/** Current now playing text */
	String statusText;

	/**
	 * Cleared in onDestroy and checked for null before use, because bindService connects
	 * asynchronously and broadcasts or clicks can arrive first.
	 */
	AudioService audioService;

	private Radio122192$AudioServiceReceiver audioServiceReceiver;

	boolean cacheServiceBound;

	/**
	 * When null, the context menu sends download and delete requests to the cache service as
	 * intents instead of calling it directly, and isTrackCached returns false.
	 */
	AudioCacheService audioCacheService;

	private Radio122192$SetRingtoneReceiver setRingtoneReceiver;

	/** ID of loaded theme */
	int themeId = -1;

	/**
	 * Read from PodcastPreferences in onStart. The play intents here still send player type 3.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/** Toast notification; we keep it around so we can reuse it */
	private Toast toast = null;

	/** True if the audio service is bound to this activity */
	boolean serviceBound = false;

	/** True if we're in the process of binding to the audio service */
	private boolean serviceBindRequested = false;

	/** True if the Set Ringtone option is enabled in the context menu */
	private boolean ringtoneEnabled = false;

	/** True if the Set Notification Sound option is enabled in the context menu */
	private boolean notificationEnabled = false;

	/** True if the Set Alarm Sound option is enabled in the context menu */
	private boolean alarmEnabled = false;

	/** True if the Share option is enabled in the context menu */
	private boolean shareEnabled = true;

	/** True if the Share action is shown in the options menu */
	private boolean shareAvailable = false;

	boolean blinkVisible = false;

	/** Handler */
	private final Handler handler = new Handler();

	/** Rotation of default display when the activity was created */
	private int displayRotation = -1;

	/** AudioService connection */
	private ServiceConnection audioServiceConnection = new Radio122192AudioServiceConnection(this);

	/** Cache service connection */
	private ServiceConnection cacheServiceConnection = new Radio122192CacheServiceConnection(this);

	/** Progress controller */
	ProgressTicker progressController = new ProgressTicker(new Radio122192BlinkRunnable(this));

	/** Runnable to update progress */
	Runnable playUpdater = new Radio122192ProgressRunnable(this);

	/** Return a label for "title (artist, album, year) uri" */
	private String describeTrack(AudioItem item) {
		// Builds the title, then any of artist, album and year in parentheses, then the uri if the
		// item shows it. Example: title Song with artist A and year 1999 gives Song (A, 1999).
		String label;
		if (item != null) {
			label = item.getTitle();
			// With no title, the label is the uri alone, or empty when there is no uri either.
			if (label == null || label.length() <= 0) {
				label = item.getUri();
				if (label != null && label.length() > 0) {
					label = item.getUri();
				} else {
					label = "";
				}
			} else {
				/** Add artist, album and year to label */
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one part is present, and a comma goes
				// only between parts that are present. Example: album B alone gives Song (B).
				if (haveArtist || haveAlbum || haveYear) {
					label += " (";
					if (haveArtist) {
						label += artist;
						if (haveAlbum) {
							label += ", " + album;
						}
						if (haveYear) {
							label += ", " + year;
						}
					} else if (haveAlbum) {
						label += album;
						if (haveYear) {
							label += ", " + year;
						}
					} else {
						if (haveYear) {
							label += year;
						}
					}
					label += ")";
				}
				/** Add uri */
				if (item.isShowingUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.getUri();
				}
			}
		} else {
			label = "";
		}

		// The label is wrapped in the listening_to string, so even a null item yields that string
		// around an empty label.
		return getString(R.string.listening_to, label);
	}

	/** Handle click to set as ringtone */
	private void setRingtone(int offset, int ringtoneType) {
		/** Make sure SD card is available */
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Setting a sound needs mounted external storage; without it the user is told which
			// type could not be set.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		// isValidIndex guards getItem, so an offset outside the playlist ends at the
		// could-not-get-item toast.
		if (playlist.isValidIndex(offset)) {
			item = playlist.getItem(offset);
		}
		if (item != null) {
			// A live stream can't be used as a ringtone
			if (item.getMediaType().isStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			} else if (!isWifiOnlyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				// Reached only for the ringtone type when isWifiOnlyDevice() is false, which
				// happens only when a telephony service exists and reports PHONE_TYPE_NONE.
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				// The service gets the item, the playlist folder and the type. The ringtone
				// receiver registered in onStart listens for its RINGTONE_SET and ERROR actions.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Return the label for a ringtoneType */
	private String ringtoneTypeLabel(int ringtoneType) {
		String label;
		// Only the three RingtoneManager types have labels. Any other value throws
		// IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
		// TYPE_ALARM.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	/** Load playlist */
	private void loadPlaylist(long maxAge) {
		// Sends maxAge in milliseconds with the JSON file name. The reply comes as
		// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
		// expandPlaylist. onCreate passes 86400000 (one day) or 0.
		Intent intent = new Intent("com.brivitro.usahits.Radio122192.PlaylistManager.action.LOAD", null, this, Radio122192_PlaylistManager.class);
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122192_playlist.json");
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Refresh list based on current playlist */
	void refreshList(final ListView list) {
		// The adapter is created on the first call; later calls only swap its playlist, so the
		// list keeps one adapter across reloads.
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122192));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll position from listIndex and listTop, which savePreferences
			// writes in onPause and before a refresh.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Runs only on a fresh start, because onCreate sets restoreSelection only without
			// saved state, and only once playlist and service both exist. It starts track 0 when
			// the service is preparing, or when it is stopped on a different playlist. The flag is
			// then cleared so this happens once.
			if (restoreSelection && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isStopped() && !samePlaylist)) {
					playTrackAt(0);
				}
				restoreSelection = false;
			}
		}
	}

	/** Show track info (common code for streams and files) */
	void showTrackInfo(AudioItem item, StreamMetadata data) {
		// Clearing the task and item marks the fetch as finished, so onSaveInstanceState stops
		// writing GettingTrackInfo and a recreated activity does not fetch again. The display work
		// is posted to the handler rather than run inline.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Radio122192PlayRunnable(this, item, data));
		}
	}

	/** Fill in the track info fields from an item and its stream metadata */
	void setTrackInfo(AudioItem item, StreamMetadata data) {
		// Only metadata other than the instance returned by StreamMetadata.empty() adds detail;
		// the check is by identity. The stream title goes below the item title after a blank line.
		// The status block lists online or offline (a nonzero status means online), current and
		// unique listeners, peak, maximum and bitrate, one per line.
		if (data != null && data != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (data.getStreamTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + data.getStreamTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
				.append(data.getStatus() != 0
						? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
						Integer.valueOf(data.getCurrentListeners()), Integer.valueOf(data.getUniqueListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
						Integer.valueOf(data.getPeakListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
						Integer.valueOf(data.getMaxListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
						Integer.valueOf(data.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/** Set playlist mode */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		// The activity playlist and the service's playlist need not be the same object, so each
		// gets the mode.
		if (playlist != null) {
			playlist.setMode(mode);
		}

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.setMode(mode);
		}
		// The mode name is stored under PLAYLIST_MODE in the AudioActivity preferences; commit
		// writes synchronously.
		SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu actions pass null, which skips the toast; the shuffle indicator passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Set repeat mode */
	private void setRepeatMode(RepeatMode mode, String message) {
		// The service, the playlist and the REPEAT_MODE preference each get the mode. The playlist
		// receiver still sets repeat to OFF on every load or expand.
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

	/** Update Play/Pause button state */
	void updatePlayPauseButtons(boolean playing) {
		/** Only show as playing if this playlist is the one playing */
		playing = playing && isPlayingThisPlaylist();

		/** Play button: hidden when playing */
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		// At most one of play and pause is visible; a button missing from the layout is skipped.
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		/** Pause button: visible when playing */
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** True if the cache service has a cached file for the uri */
	boolean isTrackCached(String uri) {
		// Without the cache service, or with a null or empty uri, this returns false without
		// touching the file system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCacheFilename(uri)).exists();
	}

	/** True if the page uri differs from the last bad one */
	boolean isNewTrackInfo(String pageUri) {
		// Returns false for a null uri or one equal to lastBadHtml; dialog 3 then shows the item
		// without fetching metadata.
		boolean isNew = pageUri != null && !pageUri.equals(lastBadHtml);
		return isNew;
	}

	/** Play track at index */
	void playTrackAt(final int trackIndex) {
		// The index is set on the activity playlist first, so the service gets the new selection
		// with setPlaylist.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Requires a list adapter. If the index has no item or the service is not bound, only the
		// playlist index changes.
		if ((AudioItem)getListAdapter().getItem(trackIndex) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			/* Clear current title */
			trackTitleView = null;
			// If not yet bound, the same play intent is used to bind with BIND_AUTO_CREATE. If
			// bound, the UI refreshes now, and because trackTitleView was just nulled,
			// updateNowPlayingUi reads the title from the service again.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/** Make the audio service use the newly loaded playlist, keeping its current track */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service while keeping the service on its current
		// track.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.checkState();
				// Compares with the activity's playlist field. The receivers assign newPlaylist to
				// that field before calling, so both are the same object. An equal playlist skips
				// the index mapping.
				if (!svcPlaylist.isEqual(playlist)) {
					// A service playlist with a different identity is left alone; the method
					// returns before setPlaylist.
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it points at the service's current item.
					// Otherwise the current item is looked up in the new playlist, first by item
					// and then by uri. The result is -1 if neither matches or there is no current
					// item.
					int newIndex = svcPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newIndex = newPlaylist.indexOf(item);
							if (newIndex == -1) {
								/** If no item match, try URI match */
								newIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							newIndex = -1;
						}
					}
					// An index outside the new playlist leaves its current index as built.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				/** Use current state from service */
				newPlaylist.setState(audioService.getState());
			}
			// Reached when the service has no playlist or holds one with the same identity. In the
			// second case the new playlist also carries the service's playback state.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/** Show a toast message */
	private void showToast(String message) {
		// One Toast is created on first use and reused with new text for each message.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Set time text */
	void setTimeText(String message) {
		// The view is looked up lazily, so calls made before the controls exist do nothing beyond
		// the null check.
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(message);
		}
	}

	/** Set track title */
	final void setTrackTitle(String title) {
		// statusText changes even when the view is missing, so the receivers' no_track checks and
		// the saved state see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Expand playlist */
	final void expandPlaylist() {
		// The playlist is built with the fixed id, the current mode and repeat OFF, but without
		// the resource arrays that onCreate's builder uses. It is placed in the manager's slot,
		// and the service is asked to fill it from the four arrays and save it to the JSON file.
		// PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, hides the spinner again.
		Intent intent = new Intent("com.brivitro.usahits.Radio122192.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122192_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this)
			.setId("Radio122192/radio_playlist_502729_504518_122192")
			.source(PlaylistSource.AUTOMATIC)
			.mode(getPlaylistMode())
			.repeat(RepeatMode.OFF)
			.owner(getClass().getName())
			.build();
		if (playlist != null) {
			Radio122192_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122192_track_files);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122192_track_titles);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122192_track_descriptions);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122192_track_types);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122192_playlist.json");
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder returns null, the user is told and the list is redrawn from the
			// playlist already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/** Return the playlist mode */
	final PlaylistMode getPlaylistMode() {
		// Prefers the activity playlist's mode, then the service's, then SEQUENTIAL.
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getMode();
			} else if (audioService != null) {
				mode = audioService.getMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/** Save list position and player state */
	void savePreferences() {
		// Records the first visible row and its pixel offset so refreshList can restore the exact
		// scroll. The offset is 0 when the list has no rows.
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = view == null ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				// Player state and current track are written only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/** True if the audio service is playing this activity's playlist */
	final boolean isPlayingThisPlaylist() {
		// False whenever either side is missing. isSamePlaylist decides identity rather than
		// object equality, and the service receiver uses this to ignore broadcasts about other
		// playlists.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** True unless the telephony service reports that there is no phone */
	private boolean isWifiOnlyDevice() {
		// A missing telephony service also counts as true, the same as any device whose phone type
		// is not NONE.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean isWifi = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isWifi;
	}

	/** Create Share Intent */
	private Intent createShareIntent() {
		/** Set title from currently playing song */
		String nowPlaying = "";
		// Prefers the service's current title, skipping the no_track placeholder, then appends the
		// current item's uri if it shows one.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getTrackTitle();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isShowingUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Without a service track, the playlist's current item is described through
			// describeTrack.
			nowPlaying = describeTrack(playlist.getCurrentItem());
		}

		/** If no title yet, use default */
		String text = nowPlaying.length() == 0 ? getString(R.string.listening_to, ShareHelper.getDefaultTitle(this, themeId)) : nowPlaying;
		// An empty result is replaced by listening_to with the theme's default title.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	/** Show progress action */
	private void showRefreshProgress() {
		// Without a menu item yet, progressPending defers the spinner. onCreateOptionsMenu applies
		// it later, and it survives recreation as StartProgressWhenActionReady.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/** Reset seek bar and time display */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/** Reset the progress ticker and show the time */
	void resetProgressTicker() {
		// Does nothing until timeView has been looked up. It then resets the ticker and makes the
		// time visible again.
		if (progressController != null && timeView != null) {
			progressController.reset();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/** Let the progress ticker blink the time while playback is paused */
	void startTimeBlink() {
		// Starts the ticker built with Radio122192BlinkRunnable.
		if (progressController != null) {
			progressController.start();
		}
	}

	/** Hide progress action */
	final void hideRefreshProgress() {
		// The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
		// does not show the spinner again.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/** Update the Now Playing display based on the current play state */
	final void updateNowPlayingUi() {
		// Acts only while the service is on this playlist.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is read from the service only when trackTitleView is null, that is
				// before the first lookup or after playTrackAt or onStop cleared it, so titles set
				// by broadcasts are not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				// A position of -1 from the service is shown as 0:00.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				// While playing, playUpdater is posted on timeView one second later so the
				// progress keeps moving.
				if (audioService.isPlaying() && timeView != null) {
					/** Start progress updater */
					timeView.postDelayed(playUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/** Save playlist */
	final void savePlaylist() {
		// The manager's current-playlist slot is set to this playlist before the SAVE request is
		// started.
		Intent intent = new Intent("com.brivitro.usahits.Radio122192.PlaylistManager.action.SAVE", null, this, Radio122192_PlaylistManager.class);
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122192_playlist.json");
		Radio122192_PlaylistManager.setCurrentPlaylist(playlist);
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
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Sends the activity playlist to the service again, then plays from the playlist's
			// current index (0 without a playlist) with player type 3.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				/** Pause */
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				/** Stop */
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist, the service moves to the other track.
				// Otherwise only the activity playlist's cursor moves and the list redraws, with
				// no playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL; SEQUENTIAL switches to
				// SHUFFLE.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					/** Set Shuffle mode */
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					/** Set Sequential mode */
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
				// starts from OFF.
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					/** Set one-track repeat */
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					/** Set all-tracks repeat */
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					/** Turn repeat off */
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		// onCreateContextMenu uses the adapter position as the item id and the action as the group
		// id. An id of -1 goes to the superclass.
		final int oldPosition = item.getItemId();
		if (oldPosition != -1) {
			// Example: adapter position 4 with listOffset 0 gives playlist index 4.
			final int position = listOffset + oldPosition;
			switch (item.getGroupId()) {
			case 1:
				/** Ringtone */
				if (ringtoneEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				/** Notification sound */
				if (notificationEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				/** Alarm sound */
				if (alarmEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				/** Share */
				if (shareEnabled) {
					// Shares a plain-text description of the pressed row's item, not of the
					// playing track.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String songTitle = describeTrack(shareItem);
							if (songTitle.length() == 0) {
								songTitle = getString(R.string.listening_to, ShareHelper.getDefaultTitle(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				/** Track info */
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getMediaType().isStream();
						// Storing the item before showing dialog 3 lets onPrepareDialog start the
						// fetch for it.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				/** Download and play */
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					// Only downloadable non-stream items. With the cache service bound it is
					// called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts it.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getMediaType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							final Intent serviceIntent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
							serviceIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 12:
				/** Download only */
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					// Same checks as download-and-play, with autoplay false in both paths.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getMediaType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							final Intent serviceIntent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
							serviceIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 13:
				/** Cancel download */
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs the bound cache service; there is no intent fallback.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				/** Play */
				playTrackAt(position);
				break;
			case 15:
				/** Play downloaded file */
				playTrackAt(position);
				break;
			case 16:
				/** Pause */
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// Pause and stop apply only when the pressed row is the current track of this
					// playlist on the service.
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				/** Stop */
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				/** Reset position */
				if (audioService != null && playlist != null) {
					boolean changed;
					// For the current track, the service also drops it with clearCurrentTrack
					// before the cached progress for its uri is zeroed. Other rows only get the
					// cache reset, which needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.clearCurrentTrack();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					// The list redraws only when something was reset.
					if (changed) {
						/** Update display */
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				/** Delete */
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.getUri());
						} else {
							final Intent serviceIntent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result at once and skip handled = true.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The radio controls layout is inflated into the stub; a null inflation hides the stub.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			View inflatedView = controls.inflate();
			if (inflatedView == null) {
				controls.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView)inflatedView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// parseColor throws IllegalArgumentException for a bad color string; it is
						// caught, and the title keeps its layout color.
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Only these three buttons get this activity as click listener here.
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

		// -1 means no theme has been loaded yet.
		if (themeId == -1) {
			themeId = ShareHelper.getThemeId(this);
		}
		final ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			/** Change action bar appearance */
			ShareHelper.applyActionBar(supportActionBar, false, actionBarStyler.getTitle(this, "list"));
			ShareHelper.applyTheme(this, supportActionBar, themeId);
		}

		/** Register for context menu */
		ListView list = getListView();
		registerForContextMenu(list);

		View backgroundView = findViewById(R.id.background_frosting);
		if (backgroundView != null) {
			backgroundView.setBackgroundColor(0x7F333333);
		}

		/** True if track info is shown or pending when activity is recreated */
		boolean pendingTrackInfo;
		// Restores what onSaveInstanceState wrote. A saved GettingTrackInfo item means a fetch was
		// pending, so pendingTrackInfo is true even if the dialog was not showing.
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String ss = "got mLastBad7Html: " + lastBadHtml;
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is pushed into the view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			pendingTrackInfo = false;
		}

		/** Restore position */
		restoreSelection = savedInstanceState == null;
		// With the manager idle, an expandable playlist is loaded from the saved JSON. It accepts
		// a copy up to 86400000 ms old, or passes 0 when track info is showing or pending. A
		// playlist that needs no expansion is built from the resource arrays and shown at once.
		if (!Radio122192_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio122192_track_types, R.array.Radio122192_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !pendingTrackInfo ? 86400000L : 0L);
			} else {
				playlist = new PlaylistExpander(this)
					.setId("Radio122192/radio_playlist_502729_504518_122192")
					.fromResources(this, R.array.Radio122192_track_files, R.array.Radio122192_track_titles, R.array.Radio122192_track_descriptions, R.array.Radio122192_track_types)
					.source(PlaylistSource.AUTOMATIC)
					.mode(getPlaylistMode())
					.repeat(RepeatMode.OFF)
					.owner(getClass().getName())
					.build();
				refreshList(list);
			}
		} else {
			// While the manager is busy, its broadcasts supply the playlist. A fresh start only
			// computes the flags, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Radio122192_track_types, R.array.Radio122192_track_files);
			}
			if (Radio122192_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		UiHelper.applyScreenDefaults(this);

		// Records the default display's rotation at creation time.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Each item's id is the adapter position so onContextItemSelected can find the row. The
		// group id picks the action.
		AdapterView.AdapterContextMenuInfo amenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		/** Get current position */
		final int position = amenuInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The track info entry appears only when the row has an item.
				menu.add(6, amenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			/** Add menu items */
			if (ringtoneEnabled && isWifiOnlyDevice()) {
				// The ringtone entry also needs isWifiOnlyDevice(), the same check setRingtone
				// makes.
				menu.add(1, amenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, amenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, amenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, amenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		// Dialog 0 comes from DialogFactory, 2 shows track info and 3 is the progress dialog that
		// starts the fetch.
		case 0:
			return DialogFactory.create(this);
		case 2:
			LayoutInflater li = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Radio122192DialogClickListener(this))
				.setOnCancelListener(new Radio122192DialogCancelListener(this))
				.create();

		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Radio122192CancelListener(this));
			return progressDialog;

		default:
			return super.onCreateDialog(dialogId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/** Add menu items from XML resource */
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item stays only when shareAvailable is true. Its provider gets an intent built
		// now, so it reflects the track at the time the menu is built.
		if (shareAvailable) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			/** Remove menu item */
			menu.removeItem(R.id.share);
		}
		/** Add other menu items */
		inflater.inflate(R.menu.default_options_menu, menu);

		/** Handle refresh action */
		if (needRefreshAction) {
			// The refresh item is kept for the spinner, and a spinner requested before the menu
			// existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			/** Remove it from options menu if we don't need it */
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any track-info task and releases the service and album art references.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indexes are ignored.
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				/** Stop */
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so refreshList restores it when the
			// expanded list arrives.
			savePreferences();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;

		// The shuffle items leave handled false, so the item also goes on to ShareHelper and the
		// superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			/** Turn repeat off */
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			/** Set one-track repeat */
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			/** Set all-tracks repeat */
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			// The toast is shown in every case.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}
		// Unhandled items go to ShareHelper first, then to the superclass.
		return handled || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// The scroll position and player state are saved each time the activity leaves the
		// foreground.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// Dialog 2 fills each field. A null or empty field hides its heading, divider line and
		// text together; the title falls back to track_has_no_title.
		if (dialogId == 2) {
			/** Update dialog to reflect item */
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackText = null;
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				trackText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (trackText != null) {
						trackText.setText(trackInfoArtist);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				trackText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (trackText != null) {
						trackText.setText(trackInfoAlbum);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				trackText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (trackText != null) {
						trackText.setText(trackInfoYear);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackText != null) {
						trackText.setText(trackInfoShoutcast);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				trackText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackText != null) {
						trackText.setText(trackInfoDescription);
						trackText.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the description has been
						// laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Radio122192ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
			}

		} else if (dialogId == 3) {
			/** Track info request is in progress */
			AudioItem item = trackInfoItem;
			// Dialog 3 starts the fetch that fits the item. Streams use MetadataFetchTask, asset
			// files AssetTrackInfoTask and other files HttpTrackInfoTask. Each task is stored in
			// trackInfoTask so onDestroy can cancel it.
			if (item != null) {
				if (item.getMediaType().isStream()) {
					/** Streaming audio */
					if (isNewTrackInfo(item.getUri())) {
						trackInfoItem = item;
						RadioItemListener callback = new RadioItemListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.getUri()});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					/** File audio */
					trackInfoItem = item;
					TrackInfoCallback6 callback = new TrackInfoCallback6(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String fromUri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Example: folder music and uri a.mp3 give music/a.mp3; with a null or
							// empty folder the uri is used as it is.
							String uriOrPathName = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(uriOrPathName)});
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and
							// TrackInfoRunnable2 is posted for the item.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable2(this, item));
							}
						}
					} else {
						HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.getUri()});
					}
				}
			} else {
				// Without an item, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new ToastErrorRunnable(this));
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
		// Only an expandable playlist reacts to the manager's stored status: EXPANDED expands
		// again and SAVED loads with a one-day limit.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Radio122192_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				/** Load the saved playlist if it is at most a day old */
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume applies it to the list and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// onPause clears this flag again.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is also kept in the field.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		AudioItem item = trackInfoItem;
		// GettingTrackInfo is written only while a fetch is pending; onCreate uses it to decide
		// that track info is pending.
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing; otherwise the key is absent
		// and onCreate falls back to 0.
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

	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		ShareHelper.updateTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBindRequested prevents a second bind while the first is pending. onStop clears
		// both flags, so the next onStart binds again.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, which keeps registration one-to-one.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.brivitro.usahits.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio122192$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio122192$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brivitro.usahits.Radio122192.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brivitro.usahits.Radio122192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brivitro.usahits.Radio122192.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brivitro.usahits.Radio122192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brivitro.usahits.Radio122192.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio122192$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Before the service connects, audioService is null and this call does nothing.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio122192_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding and clearing both flags lets onStart bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregistering must match the registration in onStart; the nulled fields let onStart
		// register fresh receivers.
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

		// Cached views are dropped and looked up again next time. A null trackTitleView also makes
		// updateNowPlayingUi reload the title.
		trackTitleView = null;

		seekBar = null;

		// The spinner is removed while the activity is stopped.
		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}

	/** Show a service found paused on this playlist as paused, as the Paused broadcast does */
	void restorePausedState() {
		updatePlayPauseButtons(false);
		startTimeBlink();
	}

	/** Repeat mode the service connection hands to the service */
	static RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
