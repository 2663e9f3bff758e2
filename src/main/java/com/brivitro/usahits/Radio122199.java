/*
 * Shows a radio playlist in a list with play, pause and stop controls, binds to AudioService, and
 * keeps the views in step with the service's broadcasts. The playlist comes one of two ways. It is
 * either built directly from string-array resources, or obtained through
 * Radio122199_PlaylistManager, which loads, expands or saves a JSON file and reports back by
 * broadcast. PlaylistManagerReceiver then installs the result as playlist, hands it to the service
 * and refreshes the adapter. Clicks and menu choices become intents to AudioService, and
 * AudioServiceReceiver turns its state, position and text broadcasts into view updates. Binding
 * and receiver registration happen in onStart and are undone in onStop, so broadcasts are acted on
 * only between the two.
 */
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
import android.widget.ListAdapter;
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
 * Implements View.OnClickListener so the play, pause and stop buttons found in onCreate can all
 * send their clicks to the one onClick dispatcher.
 */
public class Radio122199 extends SherlockListActivity implements
		View.OnClickListener {

	private static boolean verbose = true;
	/**
	 * Shared by every instance; onCreate asks it for the action bar title under the key "list".
	 */
	private final static ActionBarStyler actionBarStyler = new ActionBarStyler();

	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it once from ShareHelper, and
	 * onStart and the share fallback text reuse it.
	 */
	int themeId = -1;

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio122199 radio;

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Cache broadcasts need no handling in this activity.
		}
	}

	/**
	 * Turns audio service broadcasts into view updates on the activity it was built with; it holds
	 * that activity for its whole life, and onStop unregisters it.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Radio122199 radio;

		public AudioServiceReceiver(final Radio122199 radio) {
			super();
			this.radio = radio;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so a station playing another list never moves this screen's buttons, seek bar or
			// title.
			if (radio.isPlayingCurrentList()) {
				if ("com.brivitro.usahits.broadcast.STATE_CHANGED"
						.equals(action)) {
					final String playbackStateName = intent
							.getStringExtra("com.brivitro.usahits.extra.STATE");
					final int playerType = intent.getIntExtra(
							"com.brivitro.usahits.extra.PLAYER_TYPE", 0);

					// valueOf needs the exact enum name: an unknown name throws
					// IllegalArgumentException and a missing extra throws NullPointerException
					// before any case runs.
					switch (PlaybackState.valueOf(playbackStateName)) {
					// A new track is starting: take its title from the service, show the pause
					// button, and reset the seek bar and time to zero.
					case Preparing:
						if (radio.audioService != null) {
							final String trackTitle = radio.audioService
									.getNowPlayingText();
							radio.setTrackTitle(trackTitle);
						}
						radio.updatePlayPauseButtons(true);

						// Any blinking left over from a pause is stopped and the time view is
						// forced visible, so it is not left hidden when the ticker stops.
						if (radio.progressTicker != null
								&& radio.timeCurrentView != null) {
							radio.progressTicker.stopBlinking();
							radio.timeCurrentView
									.setVisibility(View.VISIBLE);
						}

						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}
						radio.setTimeText("0:00");
						break;

					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset.
						if (radio.seekBar == null) {
							radio.seekBar = (SeekBar) radio
									.findViewById(R.id.seekbar);
						}
						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}
						radio.setTimeText("0:00");
						radio.updatePlayPauseButtons(false);

						if (radio.progressTicker != null
								&& radio.timeCurrentView != null) {
							radio.progressTicker.stopBlinking();
							radio.timeCurrentView
									.setVisibility(View.VISIBLE);
						}

						// A title left over from the last track is cleared, but the no_track
						// message is kept; statusText is compared as text against the current
						// no_track string.
						if (radio.statusText != null
								&& !radio.statusText.equals(radio
										.getString(R.string.no_track))) {
							radio.setTrackTitle("");
						}
						break;

					case Playing:
						radio.updatePlayerUi();
						radio.updatePlayPauseButtons(true);
						if (radio.progressTicker != null
								&& radio.timeCurrentView != null) {
							radio.progressTicker.stopBlinking();
							radio.timeCurrentView
									.setVisibility(View.VISIBLE);
						}
						break;

					// A blinking time display marks the paused state; the Preparing, Stopped and
					// Playing cases stop it again.
					case Paused:
						radio.updatePlayPauseButtons(false);
						if (radio.progressTicker != null) {
							radio.progressTicker.startBlinking();
						}
						break;

					default:
						break;
					}
					// Runs after every state change, whatever the case, so the list rows are
					// redrawn against the new state.
					final BaseAdapter listAdapter = (BaseAdapter) radio
							.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}

				} else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (radio.seekBar != null) {
						// A missing SEEK_POSITION extra reads as 0, which shows "0:00".
						final int position = intent
								.getIntExtra(
										"com.brivitro.usahits.extra.SEEK_POSITION",
										0);

						radio.seekBar.setProgress(position);
						radio.setTimeText(TimeFormatter.format(position));
					} else {
						// Without a seek bar, only the time text is updated.
						final int position = intent
								.getIntExtra(
										"com.brivitro.usahits.extra.SEEK_POSITION",
										0);
						radio.setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. Non-empty text is blanked while the service is
					// stopped, unless the title already shows no_track. Example: stopped, title
					// "Song A", new text "Song B" gives an empty title; stopped with title
					// no_track shows "Song B".
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = radio
								.getString(R.string.no_track);
					} else {
						if (radio.audioService != null
								&& radio.audioService.getPlaybackState() == PlaybackState.Stopped
								&& radio.statusText != null
								&& !radio.statusText.equals(radio
										.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					radio.setTrackTitle(nowPlayingText);
				} else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// Track changes are reflected through the state and text broadcasts.
				} else if ("com.brivitro.usahits.broadcast.ERROR"
						.equals(action)) {
					// The service's error text replaces the track title; a broadcast with no
					// message leaves the title as it is.
					final String errorMessage = intent
							.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						radio.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Asks SetRingtoneService to install the track at a playlist position as a ringtone,
	 * notification or alarm sound. The request goes only when storage is mounted, a playlist
	 * exists, the position holds an item, the item is not a stream, and, for ringtones, the device
	 * has telephony. Each failed check shows its own toast instead. type must be one of the three
	 * RingtoneManager types, or typeName throws.
	 */
	private void setSound(final int position, final int type) {
		boolean createNewSound = true;
		final String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range position leaves item null, which leads to the "could not get
				// selected item" toast below.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.getTrackType().isStream()) {
						final String errorText = getString(
								R.string.unable_to_set_live_stream,
								typeName(type));
						final Toast toast = Toast.makeText(this, errorText,
								Toast.LENGTH_LONG);
						toast.show();

						createNewSound = false;
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						final Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();

						createNewSound = false;
					}
				} else {
					final Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();

					createNewSound = false;
				}

				// item is non-null here, because the null branch above always clears
				// createNewSound.
				if (createNewSound) {
					final Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
					intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				}
			} else {
				final Toast toast = Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			final String errorText = getString(
					R.string.unable_to_set_no_external_storage,
					typeName(type));
			final Toast toast = Toast.makeText(this, errorText,
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio122199 radio;

		public SetRingtoneReceiver(final Radio122199 radio) {
			super();
			this.radio = radio;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Neither result needs any further handling here.
			if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brivitro.usahits.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Reacts to playlist manager results: it installs loaded or expanded playlists, falls back to
	 * expanding when loading fails, and stops the refresh spinner when expansion ends or fails.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio122199 radio;

		public PlaylistManagerReceiver(final Radio122199 radio) {
			super();
			this.radio = radio;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.brivitro.usahits.Radio122199.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean replaceCurrentPlaylist = false;

				// Replace the service's playlist only if it has none or it
				// matches ours.
				if (radio.audioService != null
						&& (radio.audioService.getPlaylist() == null
						|| radio.audioService.getPlaylist()
								.isSameAs(radio.playlist))) {
					replaceCurrentPlaylist = true;
				}

				// Repeat is always reset to OFF for a loaded list. The playlist mode is read
				// through getPlaylistMode while radio.playlist still refers to the old list, so
				// shuffle carries over.
				final RepeatMode repeatMode = RepeatMode.OFF;
				final PlaylistMode playlistMode = radio.getPlaylistMode();
				// The manager passes the playlist object through its static current-playlist slot,
				// not through the broadcast intent.
				final Playlist playlist = Radio122199_PlaylistManager
						.getCurrentPlaylist();
				
				if (playlist != null) {
					radio.playlist = playlist;
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(playlistMode);

					radio.syncServicePlaylist(radio.playlist);
					radio.updateListAdapter(radio.getListView());
					// Saving right after a load sets the manager's current playlist to this list
					// and sends it a SAVE request.
					radio.savePlaylistFile();

					// replaceCurrentPlaylist can be true only when audioService was non-null at
					// the check above.
					if (replaceCurrentPlaylist) {
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.refreshPlaylist();
					}

					radio.updatePlayerUi();

					// After the reload, a paused service playing this list gets its blinking time
					// display back.
					if (radio.audioService != null
							&& radio.isPlayingCurrentList()) {
						if (radio.audioService.getPlaybackState() == PlaybackState.Paused) {
							if (radio.progressTicker != null) {
								radio.progressTicker.startBlinking();
							}
						}
					}
				}
			} else if ("com.brivitro.usahits.Radio122199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The playlist could not be loaded
				radio.expandPlaylist();
			} else if ("com.brivitro.usahits.Radio122199.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same as the loaded case, except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean replaceCurrentPlaylist = false;

				if (radio.audioService != null
						&& (radio.audioService.getPlaylist() == null
						|| radio.audioService.getPlaylist()
								.isSameAs(radio.playlist))) {
					replaceCurrentPlaylist = true;
				}

				final RepeatMode repeatMode = RepeatMode.OFF;
				final PlaylistMode playlistMode = radio.getPlaylistMode();
				final Playlist playlist = Radio122199_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					radio.playlist = playlist;
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(playlistMode);

					radio.syncServicePlaylist(radio.playlist);
					radio.updateListAdapter(radio.getListView());
					if (replaceCurrentPlaylist) {
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.refreshPlaylist();
					}
				}

				// The spinner is hidden even when the manager returned no playlist, so a failed
				// expansion does not leave it spinning.
				radio.hideRefreshProgress();
			} else if ("com.brivitro.usahits.Radio122199.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// The playlist was saved
			} else if ("com.brivitro.usahits.Radio122199.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// An error occurred
				final String playlistStatusName = intent
						.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING is acted on; a status name that is not a PlaylistStatus
				// constant makes valueOf throw.
				if (playlistStatusName != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(playlistStatusName);

					switch (playlistStatus) {
					case ERROR_EXPANDING:
						// The playlist could not be expanded.
						radio.hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Each receiver field is non-null exactly while its receiver is registered; onStart creates
	 * and registers it, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the resource arrays describe a list the manager must expand. It decides whether a
	 * JSON file is loaded, reloaded on restart and saved on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh creation; updateListAdapter uses it once to start track 0
	 * automatically, then clears it.
	 */
	boolean firstCreate;

	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * isNewHtml compares a stream URI with this value, and it is carried across recreation under
	 * "LastBad7Html".
	 */
	volatile String lastHtml;
	/**
	 * Null until the service connection supplies it, and again after onDestroy; nearly every
	 * action checks it and does nothing without it.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	boolean serviceConnected = false;
	/**
	 * Set when bindService is called, so that onStart does not bind a second time before the
	 * connection arrives; onStop clears it together with serviceConnected.
	 */
	private boolean bindRequested = false;
	Playlist playlist;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu; shareEnabled
	 * separately gates the Share entry in the context menu.
	 */
	private boolean shareActionEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Added to list-view positions in context menu handling and item clicks to turn them into
	 * playlist indices.
	 */
	private int positionOffset;
	/**
	 * Scroll state of the list, held from onRestoreInstanceState until onResume applies it and
	 * clears it.
	 */
	private Parcelable listState;

	private Radio122199CacheSyncTask cacheSyncTask;
	PendingTask radioTask;

	private ServiceConnection audioServiceConnection = new Radio122199ServiceConnection(
			this);
	private ServiceConnection audioCacheConnection = new Radio122199CacheConnection(
			this);

	/**
	 * A single toast is reused by showToast, so quick successive messages replace each other
	 * instead of queueing.
	 */
	private Toast toast = null;

	/**
	 * The trackInfo fields hold what the track info dialog displays; setTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null while a track info lookup is pending; it is saved so that a recreated activity asks
	 * for a fresh playlist load.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;

	TextView timeCurrentView;

	/**
	 * Drives the blinking time display shown while playback is paused.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new Radio122199BlinkTask(this));
	/**
	 * Posted one second ahead by updatePlayerUi while the service is playing.
	 */
	Runnable progressUpdater = new Radio122199ProgressUpdater(this);
	SeekBar seekBar;
	private TextView trackTitleView;
	private ImageView backgroundView;

	String statusText;
	boolean showingTrackInfo;
	/**
	 * These three flags decide both whether the matching context menu entry is added and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so the runnables posted by the track info
	 * paths run on that thread.
	 */
	final private Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; it stays -1 if no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Refreshed from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Builds the action bar menu from two menu resources. The share item is kept only when
	 * shareActionEnabled is set, and the refresh item only when needRefreshAction is set. A
	 * spinner requested before the menu existed is applied here, because refreshItem is found only
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();

		// Set up the right/top menu items for the player screen
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share menu item
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareActionProvider != null) {
					// The share provider keeps its history of chosen targets in this file.
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		boolean showRefresh = needRefreshAction;
		if (showRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps action bar choices to service intents, playlist refresh, sharing and playlist or repeat
	 * modes. handled stays true unless a case clears it. A false result lets ShareHelper and then
	 * the superclass see the item. The shuffle cases clear it even after changing the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				final Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case R.id.refresh:
			// The scroll position goes to preferences before expanding, so updateListAdapter can
			// bring the list back to the same spot after the rebuild.
			saveScrollState();
			expandPlaylist();
			break;

		case R.id.share:
			// Call startActivity() to launch an app capable of handling
			// ACTION_SEND
			startActivity(createShareIntent());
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
			// The repeat choices apply only when a playlist exists; otherwise the item is passed
			// on.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				final AudioService sharedService = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		default:
			handled = false;
			break;
		}

		return handled || ShareHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, when the list view applies it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// If we're getting track info, save the track info.
		if (trackInfoItem != null) {
			// A pending lookup is saved so that onCreate asks for a fresh playlist load instead of
			// a cached one.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is recorded only while the dialog is showing, since
		// trackInfoView holds its views.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saved under this key so that a spinner request made before the menu existed survives
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Inflates the player controls into the stub and wires up the buttons, theme and action bar,
	 * then restores saved state. It then chooses how the playlist is obtained: load a saved file,
	 * build from resources, or wait for a manager that is still busy.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, which lets the inflated controls keep the id given in their own
			// layout.
			stub.setInflatedId(-1);
			final View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				final TextView text = (TextView) view
						.findViewById(R.id.track_title);
				if (text != null) {
					// parseColor throws IllegalArgumentException on text it cannot parse; the
					// title then keeps its layout color.
					try {
						text.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException iae) {
					}
				}
			}
		}

		// Each button may be missing if the stub did not inflate, so every lookup and listener is
		// guarded.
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

		if (themeId == -1) {
			themeId = ShareHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ShareHelper.configureActionBar(actionBar, false, actionBarStyler.getTitle(this,
					"list"));
			ShareHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView listView = getListView();
		// Long presses on list rows open the menu built by onCreateContextMenu.
		this.registerForContextMenu(listView);

		final View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}

		// True when a lookup was pending or the dialog was open; it makes the playlist load below
		// ignore any cached file.
		boolean launchTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				launchTrackInfo = true;
			} else {
				launchTrackInfo = showingTrackInfo;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is pushed into the view, not only into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		firstCreate = (savedInstanceState == null);

		// With the manager idle, an expandable list is loaded from its JSON file. Example: the
		// maximum age is 0 after an open info dialog, otherwise 1000*60*60*24 = 86,400,000 ms, one
		// day. A list that is not expandable is built straight from the resource arrays and shown
		// at once.
		if (!Radio122199_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio122199_track_types,
					R.array.Radio122199_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(launchTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			} else {
				playlist = new PlaylistExpander(this).setRoot(
						"Radio122199/radio_playlist_502729_504518_122199").setTrackResources(
						this, R.array.Radio122199_track_files,
						R.array.Radio122199_track_titles,
						R.array.Radio122199_track_descriptions,
						R.array.Radio122199_track_types)
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF).setActivityName(getClass().getName()).build();

				updateListAdapter(listView);
			}
		} else {
			// While the manager is busy its broadcast supplies the list later; a fresh creation
			// still recomputes the flags that the saved state would otherwise provide.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio122199_track_types,
						R.array.Radio122199_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio122199_PlaylistManager.isExpanding(this)) {
				// This may only set refreshPending, because the menu does not exist yet during
				// onCreate.
				showRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));

		UiHelper.init(this);
		
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Asks the manager to load the saved playlist file. ageLimit is passed as the maximum age in
	 * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageLimit) {
		final Intent intent = new Intent(
				"com.brivitro.usahits.Radio122199.PlaylistManager.action.LOAD",
				null, this, Radio122199_PlaylistManager.class);
		intent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.FILENAME",
				"Radio122199_playlist.json");
		intent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageLimit);
		startService(intent);
	}

	/**
	 * Shows the current playlist. The adapter is created on the first call and only has its
	 * playlist swapped afterwards, so the adapter set on this list must always be a
	 * PlaylistAdapter. The scroll position that saveScrollState wrote to preferences is then
	 * restored. On a fresh creation the service may be told to start this list.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null) {
				listAdapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio122199);
				setListAdapter(listAdapter);
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				// The position is restored on getListView() itself, whatever view was passed in.
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// firstCreate is cleared only once both the playlist and the service are available, so
			// a later call, for example after a load broadcast, can still start playback.
			if (firstCreate && playlist != null && audioService != null) {
				final boolean isSamePlaylist = playlist.isSameAs(audioService
						.getPlaylist());

				// Example: a service stopped on another station's list has isSamePlaylist false,
				// so track 0 starts. A service stopped on this list, or one that is playing, is
				// left alone.
				if (audioService.isIdle() || (audioService.isStopped() && !isSamePlaylist)) {
					playTrack(0);
				}

				firstCreate = false;
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's
	// current track selected when it is in the new list.
	private void syncServicePlaylist(final Playlist playlist) {
		if (audioService != null && playlist != null) {
			final Playlist currPlaylist = audioService.getPlaylist();

			if (currPlaylist != null) {
				Playlist.checkState();
				if (!currPlaylist.isEqualTo(this.playlist)) {
					// A service list that is neither equal to this.playlist nor the same list as
					// the new one is left untouched, and the new list is not handed over.
					if (!currPlaylist.isSameAs(playlist)) {
						return;
					}

					// Example: the service's index is -1, or its item there differs from the
					// service's current item X. X is then searched in the new list, first as an
					// object and then by URI. Finding it at 5 makes 5 the new current index; not
					// finding it leaves the index unchanged.
					int index = currPlaylist.getCurrentIndex();
					// See if this list has the now-playing
					// item. If it does, select it.
					if (index == -1
							|| !AudioItem.areSame(currPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state, so rows and buttons match
				// what is actually playing.
				playlist.setPlaybackState(audioService.getPlaybackState());
			}

			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Binds to AudioService once per start, registers the three receivers, and refreshes the
	 * controls from whatever the service is already doing.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		ShareHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// bindRequested prevents a second bind while the first connection is still pending; onStop
		// resets both flags after unbinding.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;

			Intent serviceIntent = new Intent("com.brivitro.usahits.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);

			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Registration is skipped when the field is already set, so each onStart/onStop pair
		// registers every receiver exactly once.
		if (audioServiceReceiver == null) {
			final IntentFilter i = new IntentFilter(
					"com.brivitro.usahits.broadcast.STATE_CHANGED");
			i.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			i.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			i.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			i.addAction("com.brivitro.usahits.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, i);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter i = new IntentFilter(
					"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			i.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, i);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter i = new IntentFilter(
					"com.brivitro.usahits.Radio122199.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addAction("com.brivitro.usahits.Radio122199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addAction("com.brivitro.usahits.Radio122199.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addAction("com.brivitro.usahits.Radio122199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addAction("com.brivitro.usahits.Radio122199.PlaylistManager.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, i);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Coming back to an expandable list, the manager's saved status decides what to do. EXPANDED
	 * runs expansion again, and SAVED reloads the file with a one-day maximum age. Any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			final PlaylistStatus playlistStatus = Radio122199_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be a
	 * different object, then saves its name under PLAYLIST_MODE in the shared preferences file
	 * "com.brivitro.usahits.AudioActivity". A toast is shown only for non-empty text.
	 */
	private void setPlaylistMode(final PlaylistMode playlistMode, final String toastText) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		final Playlist playlistObj = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlistObj != null) {
			playlistObj.setPlaylistMode(playlistMode);
		}

		final SharedPreferences prefs = getSharedPreferences(
				"com.brivitro.usahits.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				final String playlistModeName = playlistMode.name();
				editor.putString("PLAYLIST_MODE", playlistModeName);
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistMode: service, local playlist, then the REPEAT_MODE preference,
	 * with a toast only for non-empty text.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		final SharedPreferences prefs = getSharedPreferences(
				"com.brivitro.usahits.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				final String repeatModeName = repeatMode.name();
				editor.putString("REPEAT_MODE", repeatModeName);
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Keeps exactly one of play and pause visible. Pause shows only when canAccess is true and the
	 * service is playing this list. Example: canAccess true while the service plays another
	 * station's list still shows play.
	 */
	private void updatePlayPauseButtons(final boolean canAccess) {
		final boolean playingCurrentList = canAccess
				&& isPlayingCurrentList();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the audio cache service holds a cached file for this URI.
	boolean isCached(final String uri) {
		// A null or empty URI gives false without touching the file system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachePath(uri)).exists();
	}

	private boolean isNewHtml(final String html) {
		// Null is never new; otherwise true whenever the value differs from lastHtml.
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Starts the track at a playlist position through the service. The adapter must already be
	 * set, because the item is read from it. The service gets this playlist with autoplay off,
	 * then a play intent carrying the index. Clearing trackTitleView makes updatePlayerUi look the
	 * title view up again and refresh the title. If the service is not yet connected, the same
	 * intent is used to bind.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			// Set the service's playlist to our own list, since we're
			// playing an item from it.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);

			final Intent i = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			i.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", position);
			startService(i);

			trackTitleView = null;
			if (serviceConnected == false) {
				bindRequested = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void showToast(final String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeName(final int type) {
		String value;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			value = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			value = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			value = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return value;
	}

	/**
	 * The view is looked up lazily and the call does nothing if the layout has no time view.
	 */
	void setTimeText(final String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(value);
		}
	}

	/**
	 * Dispatches control clicks by view id. Play, pause and stop go to the service as intents.
	 * Prev and next go to the service only while it plays this list; otherwise they move the local
	 * index and redraw the rows. isPlayingCurrentList being true also guarantees audioService is
	 * non-null.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// First set the playlist and changeTracks() so
					// the UI is ready when it receives tracks changed
					// notification, and, eventually, state changed.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					final Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());

					// With no playlist, play asks for index 0.
					final int trackIndex = (playlist != null) ? playlist
							.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX",
							trackIndex);

					serviceIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE",
							3);
					this.startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					this.startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					this.startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentList()) {
					final Intent serviceIntent = new Intent(
							audioService.getPrevAction(), null, this,
							audioService.getClass());

					this.startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						// Update the list UI
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentList()) {
					final Intent serviceIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					this.startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						// Update the list UI
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between sequential and shuffle, reading the current mode from the local
				// list, then the service, then a SEQUENTIAL default.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist counts
				// as OFF, so the first tap always gives ONE_TRACK.
				RepeatMode newRepeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (newRepeatMode) {
				case OFF:
					newRepeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
					break;
				
				case ONE_TRACK:
					newRepeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					newRepeatMode = RepeatMode.OFF;
					setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}

			}
		}
	}

	/**
	 * Builds the row menu for a valid playlist index. The header is the track title, and entries
	 * are added according to the enabled flags, with ringtone also needing telephony. Each entry's
	 * item id carries the raw list position; onContextItemSelected adds positionOffset again.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Assumes menuInfo is the AdapterContextMenuInfo of the registered list view.
		int position = info.position + positionOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());

					menu.add(GROUP_SHOW_TRACK_INFO, info.position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add(GROUP_RINGTONE, info.position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(GROUP_NOTIFICATION, info.position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(GROUP_ALARM, info.position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(GROUP_SHARE, info.position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	// ringtones
	private static final int GROUP_RINGTONE = 1;
	/**
	 * The group id tells onContextItemSelected which action the chosen entry stands for; all the
	 * group values are distinct.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;

	// info
	private static final int GROUP_SHOW_TRACK_INFO = 6;

	// caching and playback
	private static final int GROUP_CACHING_PLAY = 11;
	private static final int GROUP_CACHING_DOWNLOAD = 12;
	private static final int GROUP_CACHING_DELETE_CACHED = 13;
	private static final int GROUP_CACHING_PLAY_TRACK = 14;
	private static final int GROUP_CACHING_PLAY_CHOOSE_PLAY_MODE = 15;
	private static final int GROUP_CACHING_PAUSE = 16;
	private static final int GROUP_CACHING_STOP = 17;
	private static final int GROUP_CACHING_REMOVE_FROM_CACHE = 18;
	private static final int GROUP_CACHING_DELETE = 19;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GLOBAL_PROGRESS = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_INFO_PROGRESS = 3;

	/**
	 * Treats the device as having telephony when no TelephonyManager is returned; otherwise any
	 * phone type other than NONE counts.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephony;
	}

	/**
	 * Runs the context menu action named by the group id on the row whose position is carried in
	 * the item id. An INVALID_POSITION id or an unknown group falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean handled = false;
		int position;

		final int groupId = item.getGroupId();
		position = item.getItemId();
		if (position != AdapterView.INVALID_POSITION) {
			position += positionOffset;
			handled = true;
			switch (groupId) {
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					setSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case GROUP_ALARM:
				if (alarmEnabled) {
					setSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			case GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					// Shares a description of the row's track as plain text; a missing item or
					// playlist shows a toast instead.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String itemText = describeItem(audioItem);
							if (itemText.length() == 0) {
								itemText = getString(R.string.listening_to,
										ShareHelper.getStationName(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
						} else {
							Toast toast = Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// info
			case GROUP_SHOW_TRACK_INFO:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getTrackType().isStream();
						// Recording the item and opening the progress dialog is enough, because
						// onPrepareDialog starts the lookup for trackInfoItem.
						trackInfoItem = audioItem;
						showDialog(DIALOG_INFO_PROGRESS);
					}
				}
				break;

			case GROUP_CACHING_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable, non-stream items are downloaded. A bound cache service is
					// called directly, and otherwise a DOWNLOAD intent starts it. Here AUTOPLAY is
					// true; the download case below sends false.
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getTrackType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent i = new Intent(
									"com.brivitro.usahits.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.brivitro.usahits.extra.FROM_URI",
									audioItem.getUri());
							i.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
							startService(i);
						}
					}
				}
				break;

			case GROUP_CACHING_DOWNLOAD:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getTrackType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent i = new Intent(
									"com.brivitro.usahits.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.brivitro.usahits.extra.FROM_URI",
									audioItem.getUri());
							i.putExtra("com.brivitro.usahits.extra.AUTOPLAY",
									false);
							startService(i);
						}
					}
				}
				break;

			case GROUP_CACHING_DELETE_CACHED:
				if (playlist != null) {
					// Deleting only the cached copy needs the bound cache service; unlike the full
					// delete there is no intent fallback.
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						}
					}
				}
				break;

			case GROUP_CACHING_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.getUri());
						} else {
							Intent i = new Intent(
									"com.brivitro.usahits.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.brivitro.usahits.extra.FROM_URI",
									audioItem.getUri());
							startService(i);
						}
					}
				}
				break;

			case GROUP_CACHING_REMOVE_FROM_CACHE:
				if (audioService != null && playlist != null) {
					boolean updateList;

					// When the row is the service's current track, the service's current track is
					// cleared before the file leaves the cache. The rows are redrawn only if a
					// removal was actually requested.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.clearCurrentTrack();
						if (audioCacheService != null) {
							audioCacheService.removeFromCache(playlist.getEntry(position), 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.removeFromCache(playlist.getEntry(position), 0);
						updateList = true;
					} else {
						updateList = false;
					}

					if (updateList) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case GROUP_CACHING_PLAY_TRACK:
				playTrack(position);
				break;

			case GROUP_CACHING_PLAY_CHOOSE_PLAY_MODE:
				playTrack(position);
				break;

			case GROUP_CACHING_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the row that is the service's current track in
					// this same list; any other row is ignored.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);

						final Intent i = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(i);
					}
				}
				break;

			case GROUP_CACHING_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);

						final Intent i = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(i);
					}
				}
				break;

			default:
				handled = false;
				break;
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Each pause writes the scroll position and playback position to preferences, where
	 * updateListAdapter reads them back.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);

		super.onPause();

		saveScrollState();
		retainingInstance = false;
	}

	/**
	 * Saves the first visible row and its top offset in pixels. Example: row 12 scrolled 30 px up
	 * stores listIndex 12 and listTop -30, and setSelectionFromTop(12, -30) restores it. It also
	 * saves the playlist's playback state name and current index.
	 */
	private void saveScrollState() {
		final int position = this.getListView().getFirstVisiblePosition();
		final View view = getListView().getChildAt(0);
		final int offset = (view == null) ? 0 : view.getTop();

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", offset);
				if (playlist != null) {
					final PlaybackState playbackState = playlist.getPlaybackState();
					editor.putString("playerState", playbackState.name());

					final int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}
				editor.commit();
			}
		}
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and the receivers'
	 * no_track comparisons see the latest text.
	 */
	void setTrackTitle(final String value) {
		this.statusText = value;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * True only when the service exists, this activity has a playlist, and it isSameAs the
	 * service's playlist. The receivers and controls use this as their gate.
	 */
	boolean isPlayingCurrentList() {
		boolean playing = false;

		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			playing = true;
		}

		return playing;
	}

	/**
	 * Builds the share text. With a current track it is the listening_to text around the
	 * now-playing title, followed by the URI when it is shareable. Without one it describes the
	 * playlist's current item. If all that is empty, the station name is used.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			final String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null
					&& trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackTitle);
			}

			final AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasShareableUri()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += audioItem.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeItem(playlist.getCurrentItem());
			}
		}

		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to,
					ShareHelper.getStationName(this, themeId));
		}

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	/**
	 * Before the menu exists refreshItem is null, so the request is only remembered and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache sync task, unbinds, and unregisters the receivers. View references are dropped so
	 * that the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio122199_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceConnected) {
			this.unbindService(audioServiceConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);

	}

	/**
	 * The playlist is handed over through the manager's static slot; the intent carries only the
	 * file name.
	 */
	void savePlaylistFile() {
		final Intent intent = new Intent(
				"com.brivitro.usahits.Radio122199.PlaylistManager.action.SAVE",
				null, this, Radio122199_PlaylistManager.class);
		intent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.FILENAME",
				"Radio122199_playlist.json");

		Radio122199_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a fresh playlist that has only its root and modes, and places it in the manager's
	 * slot. The manager is sent the resource array ids to expand it from, with
	 * save-after-expanding set. The result comes back as PLAYLIST_EXPANDED. If nothing can be
	 * built, a toast appears and the current list is shown as it is.
	 */
	void expandPlaylist() {
		final Intent intent = new Intent(
				"com.brivitro.usahits.Radio122199.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio122199_PlaylistManager.class);
		final Playlist thisPlaylist = new PlaylistExpander(this)
				.setRoot("Radio122199/radio_playlist_502729_504518_122199").setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setActivityName(this.getClass().getName()).build();
		if (thisPlaylist != null) {
			Radio122199_PlaylistManager.setCurrentPlaylist(thisPlaylist);

			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio122199_track_files);
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio122199_track_titles);
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio122199_track_descriptions);
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio122199_track_types);
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.FILENAME",
					"Radio122199_playlist.json");
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);
			showRefreshProgress();
		} else {
			Toast toast = Toast.makeText(this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG);
			toast.show();

			updateListAdapter(getListView());
		}
	}

	/**
	 * The mode comes from the local playlist, then from the service, and is SEQUENTIAL when
	 * neither exists.
	 */
	PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The saved list state is applied once and then cleared, so later resumes keep the live
		// scroll position.
		if (listState != null) {
			final ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Cancels any track info lookup and clears the references to the service and the background
	 * image.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();

		final AudioService thisService = audioService;

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService thisService = audioService;
	}

	/**
	 * Builds the text "title (artist, album, year)" with missing parts left out, then appends the
	 * URI when it is shareable. Example: title "T", artist "A", no album, year "Y" gives "T (A,
	 * Y)". Without a title, the URI alone is used, with no extras. The result is always wrapped in
	 * the listening_to string.
	 */
	private String describeItem(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			text = audioItem.getTitle();
			if (text == null || text.length() == 0) {
				final String titleName = audioItem.getUri();
				if (titleName != null && titleName.length() > 0) {
					text = audioItem.getUri();
				} else {
					text = "";
				}
			} else {
				final boolean hasArtist, hasAlbum, hasYear;
				final String artist = audioItem.getArtist();
				final String album = audioItem.getAlbum();
				final String year = audioItem.getYear();
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_GLOBAL_PROGRESS:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio122199ClickListener(this))
					.setOnCancelListener(new Radio122199DismissListener(this))
					.create();
			break;

		case DIALOG_INFO_PROGRESS:
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new Radio122199CancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Fills the track info dialog from the trackInfo fields, hiding each section's heading,
	 * divider and text when its field is empty. For the progress dialog, it starts the lookup for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_GLOBAL_PROGRESS:
			break;

		case DIALOG_TRACK_INFO:
			// When showingTrackInfo is false, the dialog keeps whatever it showed last.
			if (showingTrackInfo) {
				TextView titleView;
				if (trackInfoView != null) {
					titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted to the scroll view's queue, so it runs after the
								// description text has been set and laid out.
								scrollView.post(new Radio122199ScrollRunnable(this, scrollView));
							}

						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_INFO_PROGRESS:
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				final MetadataFetchTask metadataTask;
				// For a stream, metadata is fetched only when the URI differs from lastHtml;
				// otherwise empty metadata is posted at once through postTrackInfo.
				if (audioItem.getTrackType().isStream()) {
					if (isNewHtml(audioItem.getUri())) {
						trackInfoItem = audioItem;
						final Radio122199TrackListener trackListener = new Radio122199TrackListener(
								this, audioItem);
						metadataTask = new MetadataFetchTask(trackListener);
						infoTask = metadataTask;
						metadataTask.execute(audioItem.getUri());
					} else {
						postTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = audioItem;
					final Radio122199InfoCallback infoCallback = new Radio122199InfoCallback(
							this, audioItem);

					if (audioItem.isAsset()) {
						final AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(
								infoCallback);
						this.infoTask = assetInfoTask;
						try {
							String audioFilePath = audioItem.getUri();
							String root = playlist.getFolder();
							// Example: folder "f" and uri "a.mp3" open the asset "f/a.mp3"; a null
							// or empty folder opens the uri as it stands.
							if (root != null && !"".equals(root)) {
								audioFilePath = root + "/" + audioFilePath;
							}
							assetInfoTask.execute(getAssets().openFd(audioFilePath));
						} catch (final IOException ex) {
							ex.printStackTrace();
							this.infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio122199ShowTrackRunnable(this,
										audioItem));
							}
						}
					} else {
						final HttpTrackInfoTask httpInfoTask = new HttpTrackInfoTask(
								infoCallback);
						this.infoTask = httpInfoTask;
						httpInfoTask.execute(audioItem.getUri());
					}
				}
			} else {
				// With no item to look up, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Radio122199TrackInfoError(this));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Marks the lookup as finished before posting, so trackInfoItem no longer counts as pending
	 * when the result is shown.
	 */
	void postTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Radio122199PlaybackRunnable(this, audioItem, metadata));
		}
	}

	/**
	 * The track info lookup has ended or was cancelled: nothing is in flight any more.
	 */
	void clearTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Drops the built track info dialog, so the next showDialog(2) builds it with the new fields.
	 */
	void prepareInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Shows the play or pause button that matches the service's playback state.
	 */
	void syncPlaybackState() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Returns OFF, the repeat mode the connections hand to the service on bind.
	 */
	static RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	// Fills the track info dialog fields from the item and, for streams,
	// the server metadata.
	void setTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by identity, so only that exact object counts as no
		// metadata. Example: title "Station" with current song "S" gives "Station", a blank line,
		// then "S". A status of 0 reads as offline, any other value as online. Artist, album and
		// year are always blanked, and the description comes from the item.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if (metadata.getCurrentSong().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator
						+ metadata.getCurrentSong();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.getBitrate())).toString();
		} else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position,
			final long id) {
		// A negative position after the offset is ignored, and the click then reaches the
		// superclass without starting playback.
		int absPosition = position + positionOffset;
		if (absPosition >= 0) {
			playTrack(absPosition);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Refreshes the controls only while the service plays this list. The title is taken from the
	 * service only when trackTitleView is null, which playTrack and onStop arrange. A position of
	 * -1 shows "0:00". While playing, progressUpdater is scheduled one second later on the time
	 * view.
	 */
	void updatePlayerUi() {
		if (audioService != null && isPlayingCurrentList()) {
			// - Show Play Time
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}
}
