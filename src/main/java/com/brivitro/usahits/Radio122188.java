/*
 * Shows one radio playlist in a list and controls playback through a bound AudioService. onCreate
 * either builds the playlist directly from string-array resources or, when it is expandable, asks
 * Radio122188_PlaylistManager to load or expand it. The result comes back by broadcast through
 * that manager's static current-playlist slot. onStart binds the service and registers three
 * receivers that keep titles, times and buttons current; onStop saves the playlist, unbinds and
 * unregisters them. Commands go to the service as startService intents built from the service's
 * own action strings. A long press offers ringtone, share and track-info actions, and the
 * track-info dialog fetches its details with a background task that survives rotation through the
 * instance state.
 */
package com.brivitro.usahits;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class Radio122188 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Shared by every instance of the activity and used only to supply the action bar title in
	 * onCreate.
	 */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();

	static private boolean debugEnabled = true;

	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	/**
	 * -1 means not read yet; onCreate fills it once from ShareHelper, and it then selects the
	 * action bar style and the station name used in shares.
	 */
	int themeStyle = -1;

	/**
	 * Package-visible because PlaylistManagerReceiver replaces it when a playlist is loaded or
	 * expanded. It is null until one is built or loaded, and most handlers check for that.
	 */
	Playlist playlist;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Replaced on every onStart by the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private Toast toast = null;
	private ImageView frostingView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Package-visible so AudioServiceReceiver can show and update it; looked up lazily in
	 * setTimeCurrent.
	 */
	TextView timeCurrent;
	/**
	 * Nulled in onStop and looked up again when needed, so it never refers to a view from an
	 * earlier layout.
	 */
	SeekBar seekBar;

	/**
	 * These two flags keep onStart from binding twice. onStart binds only when both are false, and
	 * onStop clears both, but only when serviceConnected is true.
	 */
	boolean serviceConnected = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both which context menu entries are added and whether a chosen entry is
	 * acted on; as set here only share is enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;

	/**
	 * Holds the refresh action only while needRefreshAction is true; otherwise it is null and
	 * spinner changes just update progressPending.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show it once the refresh item is there. It is kept across rotation in the instance state.
	 */
	private boolean progressPending;
	/**
	 * True when the track list is built by the playlist manager rather than directly from
	 * resources; decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	boolean blinkVisible = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the uri
	 * when the item allows sharing it, and wraps the result in the listening_to string. For
	 * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". An item
	 * without a title falls back to its uri alone, and a null item yields the format applied to an
	 * empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.getTitle();

			if (title != null && title.length() > 0) {

				nowPlayingText = title;

				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parentheses are added only when at least one of artist, album or year is
				// present, and the parts are joined with ", " in that fixed order.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";

					if (hasArtist) {
						nowPlayingText += artist;

						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (hasAlbum) {
							nowPlayingText += album;

							if (hasYear) {
								nowPlayingText += ", " + year;
							}
						} else {
							if (hasYear) {
								nowPlayingText += year;
							}
						}
					}

					nowPlayingText += ")";
				}

				// Only shareable items get their uri appended, separated from the text by a space.
				if (item.isUriShareable()) {

					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.getUri();
				} else {
					nowPlayingText = "";
				}
			}
		}

		// Always formatted through the listening_to resource, including when the text built above
		// is empty.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * Handles the on-screen transport buttons plus the shuffle and repeat indicators. Play, pause
	 * and stop need a bound service and do nothing without one. Prev and next move the service
	 * when it is on this playlist, and otherwise only move the local playlist cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {

					// The service is given this playlist before the play intent, so it starts the
					// current track of this list even if it held another playlist. The intent
					// carries the current index, or 0 without a playlist, and the same player type
					// of 3 that onStart binds with.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					intent.putExtra(
							"com.brivitro.usahits.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.brivitro.usahits.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is not on this playlist, only the local current index moves and
				// the list is redrawn to mark the new row; nothing is played.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two modes. Any mode other than SEQUENTIAL is treated as
				// shuffle and switches back to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				String toastMessage = "";
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
				// the current mode counts as OFF, so the first tap selects ONE_TRACK.
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

				switch (repeatMode) {
				case OFF:
					toastMessage = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, toastMessage);
					break;
				case ONE_TRACK:
					toastMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(RepeatMode.ALL_TRACKS, toastMessage);
					break;
				case ALL_TRACKS:
					toastMessage = getString(R.string.repeat_is_off);
					setRepeatMode(RepeatMode.OFF, toastMessage);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * onCreateContextMenu adds each entry with the list position as item id and the action as
	 * group id. Here the id becomes a playlist index and the group chooses the action. Groups not
	 * listed leave handled false and go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		int index = item.getItemId();
		// An item id of -1 is not treated as a list row and goes straight to the superclass.
		if (index != -1) {
			handled = true;

			// Adds the same offset onCreateContextMenu used, so list position 3 with an offset of
			// 0 selects playlist index 3.
			index += listOffset;

			switch (item.getGroupId()) {

			case RINGTONE:
				// The enabled flags are checked again here, so an entry only acts while its
				// feature is enabled, even if the menu was built earlier.
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case SHARE:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem current = playlist.getItem(index);
						if (current != null) {
							String nowPlayingText = buildNowPlayingText(current);

							// If the built text is empty, the share falls back to "listening to"
							// the station name from ShareHelper.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(
										R.string.listening_to,
										ShareHelper.getStationName(this,
												themeStyle));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case TRACK_INFO:
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);

					if (current != null) {
						current.getType().isStream();

						// The item is stored before showDialog because onPrepareDialog reads
						// gettingTrackInfoItem to decide which fetch to start.
						gettingTrackInfoItem = current;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Offline play and plain download differ only in the autoplay flag, true here and
			// false below. Streams and items that are not downloadable are skipped silently.
			case CACHE_OFFLINE_PLAY:
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					if ((current != null) && current.isDownloadable()
							&& !current.getType().isStream()) {
						// With the cache service bound the download is asked for directly;
						// otherwise an explicit DOWNLOAD intent starts AudioCacheService with the
						// uri and the autoplay flag.
						if (audioCacheService != null) {
							audioCacheService.download(current.getUri(), false,
									true);
						} else {
							Intent intent = new Intent(
									"com.brivitro.usahits.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.brivitro.usahits.extra.FROM_URI",
									current.getUri());
							intent.putExtra(
									"com.brivitro.usahits.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;

			case CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					if ((current != null) && current.isDownloadable()
							&& !current.getType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(current.getUri(), false,
									false);
						} else {
							Intent intent = new Intent(
									"com.brivitro.usahits.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.brivitro.usahits.extra.FROM_URI",
									current.getUri());
							intent.putExtra(
									"com.brivitro.usahits.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			case CACHE_DOWNLOAD_CANCEL:
				// Cancelling needs the bound cache service; unlike download and delete there is no
				// intent fallback, so it does nothing while unbound.
				if (playlist != null && audioCacheService != null) {
					AudioItem current = playlist.getItem(index);
					if (current != null) {
						audioCacheService.cancelDownload(current.getUri());
					}
				}
				break;

			case CACHE_DELETE:
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					if (current != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(current.getUri());
						} else {
							Intent intent = new Intent(
									"com.brivitro.usahits.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.brivitro.usahits.extra.FROM_URI",
									current.getUri());
							startService(intent);
						}
					}
				}
				break;

			// Play and enqueue both start the chosen track at once through playTrack.
			case CONTEXT_PLAY:
				playTrack(index);
				break;

			case CONTEXT_ENQUEUE:
				playTrack(index);
				break;

			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track. Autoplay is turned off before the intent so the service does not
			// move on to another track.
			case CONTEXT_PAUSE: {
				boolean isPlayingThisPlaylist = false;
				if ((audioService != null) && (playlist != null)) {

					// If the playlist we're working on is already playing and
					// this item is playable ...
					isPlayingThisPlaylist = playlist.matches(audioService
							.getPlaylist());
					if (isPlayingThisPlaylist && playlist.isCurrentTrack(index)) {
						// Pause playback.
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
				break;

			case CONTEXT_STOP: {
				boolean isPlayingThisPlaylist = false;
				if ((audioService != null) && (playlist != null)) {

					// If the playlist we're working on is already playing and
					// this item is playable ...
					isPlayingThisPlaylist = playlist.matches(audioService
							.getPlaylist());
					if (isPlayingThisPlaylist && playlist.isCurrentTrack(index)) {
						// Stop playback.
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
				break;

			// Resets the saved listening progress of a track to 0. For the current track of the
			// playing playlist the service also drops its current track.
			case CONTEXT_CLEAR_PROGRESS: {
				if ((audioService != null) && (playlist != null)) {
					// If the playlist we're working on is already playing and
					// this item is playable ...
					boolean playing = playlist.matches(audioService
							.getPlaylist());
					if (playing && playlist.isCurrentTrack(index)) {
						// Stop playback.
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.clearCurrentTrack();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
					} else {
						// For other tracks only the cache progress is reset, and playing is set to
						// true just to force the list redraw below. Without a cache service
						// nothing changes and nothing is redrawn.
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							playing = true;
						}
					}

					if (playing) {
						// Refresh the view.
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;

			default:
				handled = false;
				break;
			}
		}

		// Anything not handled above, including disabled features, is passed to the superclass.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the screen, wires the buttons and action bar, restores track-info and refresh state
	 * from a saved bundle, and gets the playlist. The playlist is built at once from resources,
	 * requested from the playlist manager, or left to a load or expansion already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Display display;

		setContentView(R.layout.audio_list);

		// The controls layout is put in the music_controls stub. If inflation returns nothing the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
			// later findViewById calls rely on.
			stub.setInflatedId(-1);

			View controlsContainer = stub.inflate();

			if (controlsContainer != null) {
				TextView titleText = (TextView) controlsContainer
						.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
						// Color.parseColor throws IllegalArgumentException for a malformed string;
						// it is caught and the title keeps its default color.
						int textColor = Color.parseColor("#bebebe");
						titleText.setTextColor(textColor);
					} catch (IllegalArgumentException e) {
					}
				}
			} else {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and sends clicks to onClick; a layout without a button
		// simply leaves it unwired.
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

		// Read only once, because themeStyle starts at -1.
		if (themeStyle == -1) {
			themeStyle = ShareHelper.getThemeStyle(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ShareHelper.setupActionBar(bar, false,
					actionBarStyler.getTitle(this, "list"));
			ShareHelper.applyActionBarStyle(this, bar, themeStyle);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		boolean listAlreadyCreated = false;

		View view = findViewById(R.id.background_frosting);
		if (view != null) {
			// The int is ARGB: alpha 0x7F, about half opaque, over dark gray 0x333333.
			view.setBackgroundColor(0x7F333333);
		}

		// A saved bundle restores the track-info dialog fields, the title text and the refresh
		// flags. These are the keys onSaveInstanceState writes.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			String text3 = "got mLastBad7Html: " + lastBad7Html;

			gettingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// True when a track-info fetch was under way or its dialog was showing; this forces a
			// fresh playlist load below.
			listAlreadyCreated = (gettingTrackInfoItem != null) || showingTrackInfo;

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
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Only a fresh start counts as a first load. refreshList uses this once to decide whether
		// to start track 0.
		firstLoad = (savedInstanceState == null);

		// When the manager is neither loading nor expanding, the activity decides here how to get
		// the playlist. When the manager is busy, its broadcast will deliver the playlist instead.
		if (!Radio122188_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Radio122188_track_types,
							R.array.Radio122188_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A playlist saved less than 24*60*60*1000 = 86,400,000 ms (one day) ago is
				// accepted. A max age of 0 is used while track info was in progress.
				long maxAge = (showingTrackInfo || listAlreadyCreated) ? 0L
						: (24 * 60 * 60 * 1000);
				requestPlaylistLoad(maxAge);
			} else {
				// A non-expandable playlist is built directly from the four track arrays with the
				// current shuffle mode and repeat OFF, then shown at once.
				playlist = new PlaylistExpander(this)
						.withId("Radio122188/radio_playlist_502729_504518_122188")
						.withTracks(
								this,
								R.array.Radio122188_track_files,
								R.array.Radio122188_track_titles,
								R.array.Radio122188_track_descriptions,
								R.array.Radio122188_track_types)
						.withSource(PlaylistSource.AUTOMATIC)
						.withMode(getPlaylistMode())
						.withRepeat(RepeatMode.OFF)
						.withOwner(getClass().getName()).build();
				refreshList(listView);
			}

		} else {

			// While the manager is busy, the expandable flag is computed only on a fresh start;
			// after rotation it came from the bundle. The spinner is shown if an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Radio122188_track_types,
								R.array.Radio122188_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner is shown only for an expansion, not for a plain load.
			if (Radio122188_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}

		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout container = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityLifecycleHelper.attachContent(this, container);

		UiHelper.applyWindowFlags(this);

		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

	}

	/**
	 * Builds the long-press menu for a valid playlist row. Each entry's item id is the list
	 * position and its group id is the action, which onContextItemSelected decodes. Track info is
	 * added only when the row has an item, and ringtone also needs phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AudioItem currentItem = null;

		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The cast relies on the menu coming from the list view registered in onCreate. The list
		// position plus listOffset gives the playlist index.
		int index = adapterMenuInfo.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			currentItem = playlist.getItem(index);

			if (currentItem != null) {
				String title = currentItem.getTitle();

				menu.setHeaderTitle(title);

				menu.add(TRACK_INFO, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is added only when enabled and the device reports a phone radio.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(RINGTONE, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(NOTIFICATION, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(ALARM, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(SHARE, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, item not a live
	 * stream, and phone service when the type is a ringtone. It then hands the item, the playlist
	 * folder and the type to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED
				.equals(externalStorageState);

		if (hasExternalStorage) {

			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.getType().isStream()) {
						String ringtoneName = getRingtoneLabel(ringtoneType);
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneName), Toast.LENGTH_LONG)
								.show();

					} else if (hasPhoneService()
							|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this,
								SetRingtoneService.class);

						intent.putExtra(
								"com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM",
								(Parcelable) item);
						intent.putExtra(
								"com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

						startService(intent);

					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneName = getRingtoneLabel(ringtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other type.
	 */
	private String getRingtoneLabel(int type) {
		String label;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * Creates the three dialogs this activity uses. The track-info dialog is created blank and
	 * filled in onPrepareDialog. The progress dialog's cancel listener also cancels the running
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this));

			dialog = builder.create();
		}
			break;

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		}
			break;

		case DIALOG_ERROR: {
			dialog = DialogFactory.create(this);
		}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Adds the share item only when the share menu is enabled, giving its provider an intent built
	 * from what is playing now. The refresh item is kept only when needRefreshAction is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent intent = buildShareIntent();
					provider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// Now that the refresh item exists, a spinner requested earlier through progressPending is
		// shown on it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any track-info fetch, forgets the service and releases the frosting image drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroyed(this);

		super.onDestroy();

		AudioService audioService = this.audioService;

		// cancel(true) lets the task be interrupted; the field is cleared so a later callback sees
		// no task.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		this.audioService = null;

		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);

			frostingView = null;
		}
	}

	/**
	 * A tap plays the tapped row. A negative index after the offset is skipped, but the superclass
	 * is still called.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Tries the activity's own items first, then ShareHelper, then the superclass. The shuffle
	 * items leave handled false, so they are also offered to those two.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it from
			// preferences when the new playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			Intent intent = buildShareIntent();
			startActivity(intent);
			handled = true;
			break;

		// Shuffle is set with a null message, so no toast is shown from the menu.
		case R.id.shuffle_mode_on:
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

		// Whatever the state, this item ends by showing the no_current_track toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		if (!handled) {
			handled = ShareHelper.handleMenuItem(this, item);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saves the list's scroll position and current track on every pause.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPaused(this);
		super.onPause();

		saveListPosition();

		// Cleared here and set in onRetainNonConfigurationInstance, so it is true only between a
		// configuration change and the next pause.
		retainingInstance = false;
	}

	/**
	 * The track-info dialog is filled from the trackInfo fields, each section hidden with its
	 * heading and line when empty. The getting-track-info dialog starts the matching background
	 * fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistUnderline = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistUnderline != null) {
						artistUnderline.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistUnderline != null) {
						artistUnderline.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumUnderline = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumUnderline != null) {
						albumUnderline.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumUnderline != null) {
						albumUnderline.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearUnderline = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearUnderline != null) {
						yearUnderline.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearUnderline != null) {
						yearUnderline.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastUnderline != null) {
						shoutcastUnderline.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastUnderline != null) {
						shoutcastUnderline.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionUnderline != null) {
						descriptionUnderline.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted rather than done here, so it runs after the dialog
						// has laid out its text.
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToDescriptionRunnable(
									this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionUnderline != null) {
						descriptionUnderline.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Picks the fetch by item type. A stream uses MetadataFetchTask unless isNewTrack says it
		// was already fetched. An asset uses AssetTrackInfoTask on a file descriptor, and anything
		// else uses HttpTrackInfoTask on the uri. Each task is kept in trackInfoTask so the
		// progress dialog's cancel can stop it.
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = gettingTrackInfoItem;

			if (item != null) {
				if (item.getType().isStream()) {
					String trackId = item.getUri();
					// When isNewTrack is false, track info is shown at once with default metadata
					// and nothing is fetched.
					boolean newTrack = isNewTrack(trackId);
					if (newTrack) {
						gettingTrackInfoItem = item;

						PlaybackCallbackAlt callback = new PlaybackCallbackAlt(
								this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;

						task.execute(new String[] { trackId });
					} else {
						showTrackInfo(item, StreamMetadata.defaultInstance());
					}
				} else {
					gettingTrackInfoItem = item;

					TrackInfoCallbackAlt2 callback2 = new TrackInfoCallbackAlt2(
							this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(
								callback2);
						trackInfoTask = task;

						try {
							AssetFileDescriptor afd;

							// The asset path is prefixed with the playlist folder when one is set,
							// so uri "a.mp3" in folder "music" opens "music/a.mp3".
							String assetPath = item.getUri();

							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}

							afd = getAssets().openFd(assetPath);

							task.execute(new AssetFileDescriptor[] { afd });

						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new IoErrorRunnable(this, item));
							}
						}
					} else {
						HttpTrackInfoTask task = new HttpTrackInfoTask(
								callback2);
						trackInfoTask = task;

						task.execute(new String[] { item.getUri() });
					}
				}

			} else {
				// Without an item, NoItemRunnable removes the progress dialog and shows a toast.
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		boolean prepared = super.onPrepareOptionsMenu(menu);
		return prepared;
	}

	/**
	 * For expandable playlists, the manager's saved status decides what happens on return to this
	 * screen. EXPANDED triggers a new expansion, SAVED triggers a load with a one-day max age, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			ActivityLifecycleHelper.onRestarted();

			PlaylistStatus status = Radio122188_PlaylistManager
					.readStatus(this);
			// Status comes from Radio122188_PlaylistManager.readStatus, not from in-memory state.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = (24 * 60 * 60 * 1000);
				requestPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// The list scroll state is only stored here; onResume applies it.
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and then cleared, so a later resume without a saved state keeps the current
		// scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the list scroll state and the keys onCreate reads back: track-info fields, title text
	 * and refresh flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll offset is saved only while the dialog is showing; otherwise onCreate
		// reads the default of 0.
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

		ActivityLifecycleHelper.onStarted(this);

		ShareHelper.applyTheme(getSupportActionBar(), themeStyle);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding uses the START action with player type 3 and BIND_AUTO_CREATE, so binding
		// creates the service if needed.
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;

			// Binding is skipped when already connected or a bind is pending. Each receiver below
			// is registered only while its field is null, and onStop clears the fields again.
			Intent intent = new Intent(
					"com.brivitro.usahits.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra(
					"com.brivitro.usahits.extra.PLAYER_TYPE",
					3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The filter lists exactly the five actions AudioServiceReceiver handles, plus the DEFAULT
		// category.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brivitro.usahits.broadcast.STATE_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brivitro.usahits.Radio122188.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Releases what onStart set up and saves the playlist first, unless the manager is already
	 * saving or expanding.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Only expandable playlists are saved, because only those are read back through the
		// playlist manager.
		if (playlistExpandable) {
			if (!Radio122188_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbinding happens only when connected, and both binding flags are cleared so the next
		// onStart binds again.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forgetting these views makes the next setTrackTitle and AudioServiceReceiver look them
		// up again; updatePlaybackUi resets the title only when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycleHelper.onStopped(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Returns false only when the TelephonyManager reports PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = false;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			// Without a TelephonyManager, phone service is assumed to be present.
			hasPhoneService = true;
		}

		return hasPhoneService;
	}

	/**
	 * The share text comes first from the service's current track, then from the playlist's
	 * current item, and finally "listening to" the station name. The service text may have the
	 * track's uri appended when sharing it is allowed.
	 */
	private Intent buildShareIntent() {
		String nowPlayingText = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			nowPlayingText = audioService.getNowPlayingText();
			// The "no track" placeholder counts as empty, so it is never shared as a title.
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, nowPlayingText);
			} else {
				nowPlayingText = "";
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isUriShareable()) {

				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}

				nowPlayingText += item.getUri();
			}
		} else if ((playlist != null)
				&& (playlist.getCurrentIndex() != -1)) {
			// Used only when the service has no current track and the playlist has a current index
			// other than -1.
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}

		// Any path that ended with empty text shares the station name instead.
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to,
					ShareHelper.getStationName(this, themeStyle));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}

	private final static int MENU_ID = 0;
	/**
	 * Dialog ids. removeDialog(3) in the listeners below refers to DIALOG_GETTING_TRACK_INFO.
	 */
	private final static int DIALOG_ERROR = MENU_ID + 0;
	private final static int DIALOG_TRACK_INFO = MENU_ID + 2;
	private final static int DIALOG_GETTING_TRACK_INFO = MENU_ID + 3;

	/**
	 * Context menu group ids. They must stay distinct because onContextItemSelected switches on
	 * the group id.
	 */
	private final static int RINGTONE = 1;
	private final static int NOTIFICATION = 2;
	private final static int ALARM = 3;
	private final static int SHARE = 4;
	private final static int TRACK_INFO = 6;
	private final static int CACHE_OFFLINE_PLAY = 11;
	private final static int CACHE_DOWNLOAD = 12;
	private final static int CACHE_DOWNLOAD_CANCEL = 13;
	private final static int CACHE_DELETE = 19;

	private final static int CONTEXT_PLAY = 14;
	private final static int CONTEXT_PAUSE = 16;
	private final static int CONTEXT_STOP = 17;
	private final static int CONTEXT_ENQUEUE = 15;
	private final static int CONTEXT_CLEAR_PROGRESS = 18;

	/**
	 * Set in onCreate; refreshList clears it once both playlist and service are present.
	 */
	boolean firstLoad = false;
	/**
	 * True while the track-info dialog should be showing; saved with the instance state, and
	 * cleared by the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo = false;
	/**
	 * isNewTrack compares stream uris against this value, and it is saved and restored with the
	 * instance state. volatile makes writes from another thread visible here.
	 */
	volatile String lastBad7Html = null;
	private int listOffset;
	private Parcelable listState;
	private boolean retainingInstance;

	String statusText;

	PendingTask pendingTask;
	private RefreshTask refreshTask;
	private View trackInfoView;
	AudioItem gettingTrackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;

	/**
	 * Created with the activity on its thread, so posted runnables run on that thread.
	 */
	private final Handler handler = new Handler();

	// Audio service.
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * Connection objects for the audio and cache services.
	 */
	private ServiceConnection audioConnection = new PlayerServiceConnectionAlt(
			this);
	private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(
			this);
	boolean cacheServiceBound;

	/**
	 * The ticker wraps BlinkRunnableAlt; receivers start and stop it as playback state changes.
	 */
	ProgressTicker progressTicker = new ProgressTicker(
			new BlinkRunnableAlt(this));

	Runnable progressRunnable = new ProgressRunnableAlt(this);

	/**
	 * A null id is never new. Any other id is new unless it equals lastBad7Html.
	 */
	boolean isNewTrack(String trackId) {
		boolean newTrack = false;

		if (trackId != null) {
			if (!trackId.equals(lastBad7Html)) {
				newTrack = true;
			}
		}

		return newTrack;
	}

	// True when the audio cache service holds a local file for the given uri.
	boolean isCached(String uri) {
		// Needs the cache service bound and a non-empty uri, then checks that the service's cache
		// file path exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCacheFilePath(uri)).exists();
	}

	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.brivitro.usahits.Radio122188.PlaylistManager.action.LOAD",
				null, this, Radio122188_PlaylistManager.class);
		intent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.FILENAME",
				"Radio122188_playlist.json");
		intent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * Installs a PlaylistAdapter on first call and afterwards only swaps its playlist. It then
	 * restores the scroll position saved by saveListPosition. On the first load, with the service
	 * bound, it may start track 0.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio122188);
				setListAdapter(adapter);

			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll position comes from the activity's private preferences, defaulting to row 0
			// at offset 0.
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}

			// Track 0 starts when the service is preparing, or active on another playlist.
			// firstLoad stays true until both playlist and service exist, so a later call can
			// still do this.
			if (firstLoad) {
				if ((playlist != null) && (audioService != null)) {
					boolean currentPlaylist = playlist
							.matches(audioService.getPlaylist());

					if (audioService.isPreparing()
							|| (audioService.isActive() && !currentPlaylist)) {
						playTrack(0);
					}

					firstLoad = false;
				}
			}
		}

	}

	/**
	 * The task and item are cleared before the result is posted, so a cancel arriving now finds no
	 * task to stop.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new PlayItemRunnableAlt(this, item, metadata));
		}
	}

	// Fills the track info fields from the item and, if available, the stream metadata.
	void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Default metadata is recognised by identity with the shared default instance. With real
		// metadata the song title goes on its own paragraph, so "Station" and "Tune" give
		// "Station", two line separators, then "Tune".
		if (metadata != null && metadata != StreamMetadata.defaultInstance()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
						+ metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// The stream status line reads online for any non-zero status and offline for 0,
			// followed by listener counts and bitrate on separate lines.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(),
							metadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always emptied here, so onPrepareDialog hides those sections
		// for this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	// Hands the given playlist to the audio service, keeping the current track
	// when the service is already playing a matching playlist.
	void syncServicePlaylist(Playlist playlist) {
		// If the service's playlist is another object that does not match the given one, the
		// method returns without handing anything over. Otherwise the given playlist gets the
		// service's current track and state, then becomes the service's playlist.
		if ((audioService != null) && (playlist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();

				// When the service already holds the activity's own playlist object, index
				// matching is skipped and only the state is copied.
				if (!currentPlaylist.isSameAs(this.playlist)) {
					if (!currentPlaylist.matches(playlist)) {
						return;
					}

					// The service playlist's index is kept if its item is the same track the
					// service is playing. Otherwise the given playlist is searched for that item,
					// then for its uri, and -1 is used when nothing is found.
					int index = currentPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSameTrack(
							currentPlaylist.getItem(index),
							audioService.getCurrentItem())) {

						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOf(item.getUri());
							}
						} else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state onto the given playlist so its rows show
				// playing or paused.
				playlist.setState(audioService.getState());
			}

			// A service with no playlist is handed the given one directly.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, then stores its name
	 * under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.setMode(mode);
		}

		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.setMode(mode);
		}

		// commit writes synchronously; the message is shown only when it is non-empty.
		SharedPreferences prefs = getSharedPreferences(
				"com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}

	/**
	 * Takes the local playlist's mode first, then the service's, then SEQUENTIAL. The
	 * PLAYLIST_MODE preference is not read here.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Sets repeat on the service and on the local playlist, then stores its name under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeat(mode);
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}

	}

	/**
	 * The visible flag means "show as playing". The pause button is shown only when that holds and
	 * the service is on this playlist; otherwise the play button is shown.
	 */
	void setPlayControlsVisible(boolean visible) {
		// For example, visible true while the service plays another playlist still shows play, not
		// pause.
		boolean isPlayingThisPlaylist = visible && this.isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created with empty text once and given each message afterwards.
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
	 * Marks the index as current, then asks the service to play it. Autoplay is turned off and
	 * TRACK_INDEX is carried in the intent. Nothing is sent while the service is unbound.
	 */
	void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		ListAdapter adapter = getListAdapter();
		AudioItem item;

		// Expects the list adapter to be installed, as refreshList does; the row at this index
		// must be an AudioItem.
		item = (AudioItem) adapter.getItem(index);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX",
						index);
				startService(intent);

				// Dropping the view makes updatePlaybackUi set the new track's title, since it
				// writes the title only when trackTitleView is null.
				trackTitleView = null;

				// If not connected yet, the same intent is used to bind, and the UI refreshes
				// later; otherwise it refreshes now.
				if (!serviceConnected) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}

		}
	}

	/**
	 * The view is looked up lazily because onStop does not clear it and controls may be inflated
	 * late.
	 */
	void setTimeCurrent(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
	 * latest title.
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
	 * Builds an empty playlist with this list's id, mode and owner and publishes it in the
	 * manager's static slot. It then asks the manager to fill it from the four track arrays and
	 * save it to the JSON file. The result returns as PLAYLIST_EXPANDED.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.brivitro.usahits.Radio122188.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio122188_PlaylistManager.class);

		// No track arrays are given to the builder here; the manager adds the tracks.
		Playlist newPlaylist = new PlaylistExpander(this).withId("Radio122188/radio_playlist_502729_504518_122188")
				.withSource(PlaylistSource.AUTOMATIC).withMode(getPlaylistMode()).withRepeat(RepeatMode.OFF)
				.withOwner(getClass().getName()).build();

		// If the builder returns null, the user is told and the list is redrawn with the current
		// playlist.
		if (newPlaylist != null) {
			Radio122188_PlaylistManager.setCurrentPlaylist(newPlaylist);

			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio122188_track_files);
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio122188_track_titles);
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio122188_track_descriptions);
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio122188_track_types);

			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.FILENAME",
					"Radio122188_playlist.json");
			intent.putExtra(
					"com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Stores the first visible row and its pixel offset, plus the playlist's state and current
	 * index, for refreshList to restore.
	 */
	private void saveListPosition() {
		int index;
		int top;

		index = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		// An empty list stores offset 0. A first row scrolled 20 px above the top gives index 5
		// and top -20, for example.
		top = (child == null) ? 0 : child.getTop();

		SharedPreferences prefs;
		prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					// Saved only when a playlist exists.
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}

		}
	}

	/**
	 * Publishes the playlist in the manager's static slot before starting SAVE, because the
	 * manager reads it from there.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.brivitro.usahits.Radio122188.PlaylistManager.action.SAVE",
				null, this, Radio122188_PlaylistManager.class);
		intent.putExtra(
				"com.brivitro.usahits.PlaylistManager.extra.FILENAME",
				"Radio122188_playlist.json");

		// This must come before startService so the manager sees this playlist.
		Radio122188_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True when the service's playlist matches this one, whether or not audio is actually playing.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears any pending request, so a later menu build does not show a stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Acts only when the service is on this playlist. It sets the title, the elapsed time and the
	 * buttons, and schedules a progress update one second later while playing.
	 */
	final void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					// The title is written only when the view is not cached, that is after onStop
					// or playTrack cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// A position of -1 means the service has none, shown as "0:00".
					if (position != -1) {
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						setTimeCurrent("0:00");
					}

					// progressRunnable is posted 1000 ms later on the time view, so progress keeps
					// updating only while audio plays.
					if (audioService.isPlaying() && (timeCurrent != null)) {
						timeCurrent.postDelayed(progressRunnable, 1000);
					}
				} else {
					setTimeCurrent("0:00");
				}

				setPlayControlsVisible(audioService.isPlaying());
			}
		}
	}


	/**
	 * Shows a service found paused on this playlist as paused.
	 */
	void restorePausedState() {
		setPlayControlsVisible(false);
		progressTicker.start();
	}

	/**
	 * Repeat always defaults to OFF.
	 */
	static RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	void clearTrackInfo() {
		gettingTrackInfoItem = null;
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * New track info opens the dialog at its top.
	 */
	void prepareDialog() {
		trackInfoScrollY = 0;
	}

	// Listeners of the track info dialogs.

	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		/**
		 * The OK and cancel listeners both clear showingTrackInfo, so the dialog is not restored
		 * after rotation.
		 */
		final Radio122188 radio;

		TrackInfoOkListener(Radio122188 radio) {
			this.radio = radio;
		}

		/**
		 * Only the flag changes; the trackInfo fields keep their values.
		 */
		public void onClick(DialogInterface dialog, int which) {
			radio.showingTrackInfo = false;
		}
	}

	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		final Radio122188 radio;

		TrackInfoCancelListener(Radio122188 radio) {
			this.radio = radio;
		}

		public void onCancel(DialogInterface dialog) {
			radio.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the "getting track info" dialog cancels the running fetch.
	 */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		final Radio122188 radio;

		ProgressCancelListener(Radio122188 radio) {
			this.radio = radio;
		}

		/**
		 * Does nothing when no fetch is running. Otherwise it cancels the task, clears task and
		 * item, and removes the progress dialog so the next showDialog recreates it.
		 */
		public void onCancel(DialogInterface dialog) {
			if (radio.trackInfoTask != null) {
				radio.trackInfoTask.cancel(true);
				radio.clearTrackInfoTask();
				radio.clearTrackInfo();
				// 3 is DIALOG_GETTING_TRACK_INFO.
				radio.removeDialog(3);
			}
		}
	}

	static final class NoItemRunnable implements Runnable {
		final Radio122188 radio;

		NoItemRunnable(Radio122188 radio) {
			this.radio = radio;
		}

		public void run() {
			// Removes the progress dialog before showing the error toast.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

}
