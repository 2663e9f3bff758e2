/*
 * Shows a radio station's playlist as a list and binds to AudioService to play it. Buttons, list
 * taps, context-menu and options-menu actions are turned into intents for the audio service, the
 * cache service, the ringtone service and the playlist manager. The playlist is built straight
 * from resource arrays, or, when it has expandable tracks, obtained from the playlist manager,
 * whose replies arrive through PlaylistManagerReceiver. Receivers registered in onStart and
 * dropped in onStop feed player state back into the buttons, seek bar, time text and title. Track
 * info is fetched in the background when dialog 3 is prepared and shown in dialog 2, and its
 * fields survive recreation through the saved state.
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
import android.content.res.AssetManager;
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

public class Radio122204 extends SherlockListActivity implements View.OnClickListener {
	private static boolean autoStartEnabled = true;
	private CacheRefreshTask204 pendingTask;
	/**
	 * True when the resource playlist has expandable tracks. In that case the playlist comes from
	 * the manager, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private ServiceConnection audioConnection = new Radio122204AudioServiceConnection(this);
	AudioService audioService;

	private ServiceConnection audioCacheConnection = new Radio122204CacheServiceConnection(this);
	private Radio122204$AudioServiceReceiver audioServiceReceiver;
	private Radio122204$SetRingtoneReceiver ringtoneReceiver;
	private Radio122204$PlaylistManagerReceiver playlistManagerReceiver;
	private Parcelable listState;
	/**
	 * True only on a fresh creation (no saved state); refreshList uses it once to start track 0
	 * and then clears it.
	 */
	boolean needsRefresh;
	boolean cacheServiceBound;
	boolean blinkVisible;
	PendingTask expandTask;
	/**
	 * -1 means no station chosen yet; onCreate fills it from ShareHelper.getThemeId.
	 */
	int stationId = -1;
	/**
	 * The last text passed to setTrackTitle, even when no title view exists. It is kept in the
	 * saved state and compared against no_track by the receivers.
	 */
	String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	boolean isBound = false;
	/**
	 * Stops onStart from binding a second time while a bind is still pending; onStop resets it
	 * with isBound.
	 */
	private boolean bindRequested = false;
	Playlist playlist;
	AudioCacheService audioCacheService;
	private ImageButton playButton, pauseButton, stopButton;
	private boolean ringtoneEnabled = false, notificationEnabled = false,
			alarmEnabled = false, shareEnabled = true, shareActionVisible = false;
	boolean cacheEnabled = false;
	private MenuItem refreshItem;
	/**
	 * refreshSpinning records a spinner requested before the refresh menu item existed.
	 * refreshNeeded decides whether that menu item is kept at all.
	 */
	private boolean refreshSpinning, refreshNeeded;
	private ImageView backgroundFrosting;
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();
	/**
	 * Added to list positions to turn them into playlist indices.
	 */
	private int listOffset;
	TextView currentTimeView;
	SeekBar seekBar;
	/**
	 * Drives the blinking of the time text while playback is paused.
	 */
	ProgressTicker progressTicker = new ProgressTicker(
			new Radio122204ToggleVisibilityRunnable(this));
	private final Handler handler = new Handler();

	Runnable progressUpdater = new ProgressTicker204(this);
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text for the track info dialog, filled after a fetch and
	 * restored from the saved state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as GettingTrackInfo so that a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * The last URL compared by isNewTrack for live stream metadata; it is kept in the saved state.
	 */
	volatile String lastTrackUrl;
	boolean showingTrackInfo;

	/**
	 * Gives user_playlist to the service while keeping its place. If the service plays another
	 * playlist instance that isSameAs user_playlist, the service's current track is located in
	 * user_playlist and made current, and the service's playback state is copied over. Example:
	 * the service is on an equal list at index 4 whose item matches its current track, so
	 * user_playlist.setCurrentIndex(4).
	 */
	static void adoptPlaylist(Radio122204 radio, Playlist user_playlist) {
		if (radio.audioService == null || user_playlist == null) return;
		final Playlist activel = radio.audioService.getPlaylist();
		if (activel != null) {
			Playlist.selfCheck();
			if (!activel.isSameAs(radio.playlist)) {
				// The service holds an unrelated playlist, so it is left alone and nothing is
				// handed over.
				if (!activel.isSameAs(user_playlist)) return;
				int idx = activel.getCurrentIndex();
				// When the service's index is -1 or no longer points at the track it plays, the
				// track is looked up by item and then by URI. idx stays -1 if neither lookup finds
				// it.
				if (idx == -1 || !AudioItem.isSame(activel.getItem(idx), radio.audioService.getCurrentTrack())) {
					AudioItem activei = radio.audioService.getCurrentTrack();
					idx = -1;
					if (activei != null) {
						idx = user_playlist.indexOfItem(activei);
						if (idx == -1) 
						  idx = user_playlist.indexOfPath(activei.getUri());
					}
				}
				// hasIndex rejects -1 and out-of-range values, so an unknown track leaves the
				// current index unchanged.
				if (user_playlist.hasIndex(idx)) user_playlist.setCurrentIndex(idx);
			}
			user_playlist.setPlaybackState(radio.audioService.getState());
		}
		radio.audioService.setPlaylist(user_playlist);
		radio.audioService.syncPlaylist();
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, then adds the URI for items
	 * with a public URL. Example: title Song, no album, artist X, year 1999 gives "Song (X,
	 * 1999)". Without a title, the URI alone is used.
	 */
	private String buildTrackLabel(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				desc = title;
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					desc += " (";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) desc += ", " + artist;
						if (hasYear) desc += ", " + year;
					} else if (hasArtist) {
						desc += artist;
						if (hasYear) desc += ", " + year;
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				}
				if (item.hasPublicUrl()) {
					if (desc.length() > 0) desc += " ";
					desc += item.getUri();
				}
			} else {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) desc = item.getUri();
			}
		}
		// The result is always the listening_to resource formatted with desc, even for a null
		// item, where desc is empty.
		desc = getString(R.string.listening_to, desc);
		return desc;
	}

	/**
	 * Fills the track info fields for a live stream. A non-empty song title goes under the item
	 * title after two line separators. The stream block lists, one per line, online or offline
	 * (status non-zero means online), current and unique listeners, peak, max and bitrate.
	 */
	static void applyTrackMetadata(Radio122204 radio, AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				radio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			radio.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? radio.getString(R.string.metadata_status_online)
							: radio.getString(R.string.metadata_status_offline)).append(newline)
					.append(radio.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
					.append(radio.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(newline)
					.append(radio.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(newline)
					.append(radio.getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		// Clearing these makes onPrepareDialog hide the artist, album and year sections for
		// streams.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the cache
	 * path that the service gives for it.
	 */
	static boolean isCached(Radio122204 radio, String path) {
		return radio.audioCacheService != null && path != null && path.length() > 0
				&& new File(radio.audioCacheService.getCachedFilePath(path)).exists();
	}

	static String formatTime(int position) {
		return TimeFormatter.format(position);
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
	 * Play hands this playlist to the service first, then starts the play action with the
	 * playlist's current index (0 without a playlist) and player type 3. Pause and stop just send
	 * the service's own actions, and all three do nothing until the service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null) return;
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			Intent aint = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			int idx = 0;
			if (playlist != null) idx = playlist.getCurrentIndex();
			aint.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", idx);
			aint.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
			startService(aint);
		} else if (id == R.id.pause) {
			if (audioService == null) return;
			Intent nint = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
			startService(nint);
		} else if (id == R.id.stop) {
			if (audioService == null) return;
			Intent sint = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(sint);
		} else if (id == R.id.prev) {
			// When the service is on this playlist, it moves the track. Otherwise only the local
			// cursor moves and the list is redrawn, with nothing starting to play.
			if (isPlayerActive()) {
				Intent pint = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(pint);
			} else {
				if (playlist == null) {
					Toast
							.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
					return;
				}
				playlist.movePrevious();
				final BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.next) {
			if (isPlayerActive()) {
				Intent nint = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(nint);
			} else {
				if (playlist == null) {
					Toast
							.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
					return;
				}
				playlist.moveNext(AdvanceReason.MANUAL);
				final BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			PlaylistMode pmode = getPlaybackMode();
			if (pmode == PlaylistMode.SEQUENTIAL) 
			  setPlaylistMode(PlaylistMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			else setPlaylistMode(PlaylistMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat_box) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist it counts as OFF,
			// so a first tap asks for ONE_TRACK.
			final RepeatMode rmode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
			switch (rmode) {
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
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

	/**
	 * The menu item id holds the list position set in onCreateContextMenu, and the group id picks
	 * the action. A -1 id is not a row item and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem aitem) {
		boolean handled = true;
		int posn = aitem.getItemId();
		if (posn == -1) return super.onContextItemSelected(aitem);
		posn += listOffset;
		switch (aitem.getGroupId()) {
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = this.playlist.getItem(posn);
					if (item != null) audioCacheService.cancelDownload(item.getUri());
				}
				break;

			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing. Auto play is turned off first so the service stays put.
				if (audioService != null && playlist != null) if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(posn)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					Intent iin = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(iin);
				}
				break;

			case 17:
				if (audioService != null && playlist != null) if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(posn)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					Intent iin = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(iin);
				}
				break;

			case 18:
				// For the playing row the service releases its player before the cache progress is
				// reset to 0. Other rows only reset progress, and the list is redrawn only if
				// something changed.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(posn)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.release();
						if (audioCacheService != null) audioCacheService.setProgress(playlist.getCacheEntry(posn), 0);
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getCacheEntry(posn), 0);
						refresh = true;
					}
					if (refresh) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(posn);
					// The else belongs to the inner check: with no bound cache service, the delete
					// goes out as a DELETE intent with the item's URI instead.
					if (item != null) if (audioCacheService != null) audioCacheService
							.delete(item.getUri());
					else {
						final Intent deletedIntent;
						deletedIntent = new Intent(
								"com.brivitro.usahits.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deletedIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", item
									.getUri());
						startService(deletedIntent);
					}
				}
				break;

			case 12:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(posn);
					// Only cacheable, non-live items are downloaded, directly through a bound
					// service or else by a DOWNLOAD intent. This case passes false for autoplay;
					// case 11 below passes true.
					if (item != null && item.isCacheable() && !item.getType().isLiveStream()) 
					  if (audioCacheService != null) {
						audioCacheService.download(item.getUri(), false, false);
					} else {
						final Intent mediaRequestIntent;
						mediaRequestIntent = new Intent(
								"com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						mediaRequestIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", item.getUri());
						mediaRequestIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY",false);
						startService(mediaRequestIntent);
					}
				}
				break;

			case 6: // show track info
				if (playlist != null) {
					final AudioItem item = playlist.getItem(posn);
					if (item == null) break;
					// Both branches store the item and open the progress dialog; onPrepareDialog
					// then picks the fetch by item type.
					if (item.getType().isLiveStream()) {
						pendingItem = item;
						showDialog(3);
					} else {
						pendingItem = item;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(posn);
					if (item != null && item.isCacheable() && !item.getType().isLiveStream()) 
					  if (audioCacheService != null) {
						audioCacheService.download(item.getUri(), false, true);
					} else {
						final Intent mediaRequestIntent;
						mediaRequestIntent = new Intent(
								"com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						mediaRequestIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", item.getUri());
						mediaRequestIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY",true);
						startService(mediaRequestIntent);
					}
				}
				break;

			case 14:
				playTrack(posn);
				break;

			case 15:
				playTrack(posn);
				break;

			case 1:
				if (ringtoneEnabled) setAsRingtone(posn,RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (notificationEnabled) 
				  setAsRingtone(posn,RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (alarmEnabled) 
				  setAsRingtone(posn,RingtoneManager.TYPE_ALARM);
				break;

			case 4: // share
				// The share text is the item's label, or the station name in listening_to when the
				// label is empty. A missing playlist or item shows a toast and starts no activity.
				if (shareEnabled) {
					Intent intent = null;
					if (this.playlist == null) {
						final Toast toast;
						toast = Toast
							  .makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG);
						toast.show();
					} else {
						final AudioItem item = this.playlist.getItem(posn);
						if (item != null) {
							  String text = buildTrackLabel(item);
							  if (text.length() == 0) text = getString(
											R.string.listening_to, ShareHelper.getStationName(this, stationId));
							  intent = new Intent(Intent.ACTION_SEND);
							  intent
									  .setType("text/plain");
							  intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
							final Toast toast = Toast
									.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG);
							toast.show();
						}
					}
					if (intent != null) this.startActivity(intent);
				}
				break;

			default:
				return super.onContextItemSelected(aitem);
		  }
		return handled;
	}

	/**
	 * Builds the layout and controls, then decides where the playlist comes from. If the manager
	 * is busy, its broadcast will deliver the playlist. Otherwise expandable tracks trigger a
	 * manager load, and plain resource tracks are built into a playlist here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// 0xffffffff is -1, View.NO_ID, so the inflated controls keep the id given in their
			// layout.
			stub.setInflatedId(0xffffffff);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView view = (TextView) v.findViewById(R.id.track_title);
				if (view != null) try {
					// parseColor throws IllegalArgumentException on a bad color string, and the
					// title then keeps its layout color.
					view.setTextColor(Color.parseColor("#bebebe"));
				} catch (IllegalArgumentException earg) {
					// silently ignored
				}
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		int _stationId = stationId;
		if (_stationId == -1) stationId = ShareHelper.getThemeId(this);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ShareHelper.setupActionBar(bar, false,
					actionBarStyler.getTitle(this, "list"));
			ShareHelper.applyTheme(this, bar, stationId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		View view = findViewById(R.id.background_frosting);
		if (view != null) view.setBackgroundColor(0x7F333333);
      boolean taskPending = false;
		// Restores the track info text and flags written by onSaveInstanceState, and the title
		// shown before recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackUrl = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastTrackUrl;
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track info fetch was running; taskPending then makes the
			// load below ask for max age 0.
			if (pendingItem != null) taskPending= true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsRefresh = savedInstanceState == null;
		// Skipped while the manager is loading or expanding, so two requests are not issued.
		if (!Radio122204_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this,
					R.array.Radio122204_track_types, R.array.Radio122204_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Expandable tracks found: have the playlist manager load the saved playlist.
				loadPlaylist(showingTrackInfo || taskPending ? 
						0 : ONE_DAY);
			} else {
				// Without expandable tracks, the playlist is built directly from the four resource
				// arrays with the stored play mode and repeat off, and shown at once.
				playlist = new PlaylistExpander(this).withId(
						"Radio122204" + "/radio_playlist_502729_504518_122204").withResources(this, 
					R.array.Radio122204_track_files,
					R.array.Radio122204_track_titles,
					R.array.Radio122204_track_descriptions,
					R.array.Radio122204_track_types
				).withSource(PlaylistSource.AUTOMATIC).withMode(getPlaybackMode())
						.withRepeatMode(RepeatMode.OFF)
						.withOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// On a fresh creation the flags are recomputed, because the manager's reply will need
			// them; the spinner shows only while expanding.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.hasExpandableTracks(this,
						R.array.Radio122204_track_types, R.array.Radio122204_track_files);
			if (Radio122204_PlaylistManager.isExpanding(this)) showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		View vv = findViewById(R.id.contentLayout);
		ActivityLifecycleHelper.onCreate(this, (LinearLayout) vv);
		UiHelper.setup(this);
		final WindowManager wm =  (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		final Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) this.rotation = defaultDisplay.getRotation();
	}

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long ONE_DAY = 86400000;
	/**
	 * Asks the manager to load the saved JSON playlist with the given max age in milliseconds. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxage) {
		final Intent intent = new Intent("com.brivitro.usahits.Radio122204.PlaylistManager.action.LOAD", null, this,
				Radio122204_PlaylistManager.class);
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
				"Radio122204_playlist.json");
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use, otherwise gives it the current playlist. The scroll
	 * position stored by savePreferences is then restored.
	 */
	void refreshList(ListView view) {
		if (view == null) return;
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122204));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) adapter.changePlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			int top = preferences.getInt("listTop", 0);
			getListView().setSelectionFromTop(index, top);
		}
		// on a fresh start, begin playing the first track unless the service is busy with this playlist
		if (needsRefresh && playlist != null && audioService != null) {
			boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||, so this plays track 0 when the service is uninitialized,
			// or stopped while holding another playlist.
			if (audioService.isUninitialized() || audioService.isStopped() && !sameSource) playTrack(0);
			needsRefresh = false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		// Menu items get info.position as their id, not posn, because onContextItemSelected adds
		// listOffset itself.
		int posn = info.position + listOffset;
		if (playlist != null && playlist.hasIndex(posn)) {
			AudioItem item = playlist.getItem(posn);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The group numbers given here select the matching cases in onContextItemSelected. The
			// ringtone entry appears only on devices with a phone.
			if (ringtoneEnabled && hasPhone()) menu.add(1, info.position, 0,
					R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, info.position, 0,
					R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, info.position, 0,
					R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, info.position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;

			// The inflated view is kept in trackInfoView so that onPrepareDialog and
			// onSaveInstanceState can reach its fields.
			case 2: { // track info
					LayoutInflater factory = LayoutInflater.from(this);
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);
					dialog = new AlertDialog.Builder(this).setTitle(
							R.string.track_info_dialog_title).setView(
							trackInfoView).setPositiveButton(android.R.string.ok,
									new DialogOkListener204(this)).setOnCancelListener(
					new CancelDismissListener204(this)).create();
			} break;

			// Dialog 3 is only an indeterminate spinner. Its fetch starts in onPrepareDialog and
			// cancelling goes to CancelLoadListener204.
			case 3: {
					ProgressDialog pd = new ProgressDialog(this);
					dialog = pd;
					pd.setMessage(getString(R.string.getting_track_info));
					pd.setIndeterminate(true);
					pd.setOnCancelListener(new CancelLoadListener204(this));
				}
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
		// The share item is removed unless shareActionVisible. When kept, its provider gets a
		// fresh share intent.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider sap =
						(ShareActionProvider) shareItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(buildShareIntent());
				}
			}
		} else menu.removeItem(R.id.share);
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when refreshNeeded. A spinner requested before the menu
		// existed is applied now that refreshItem is set.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
      return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When the service is active, the message uses its now-playing text (skipping no_track) plus
	 * the track's public URL. Otherwise the current playlist item's label is used, and with
	 * nothing else the station name.
	 */
	private Intent buildShareIntent() {
		String listeningTo = "";
		if (this.audioService != null && this.audioService.isActive()) {
			final String trackTitle = this.audioService.getNowPlayingText();
			if (trackTitle != null &&
					trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				listeningTo = getString(R.string.listening_to, trackTitle);
			final AudioItem item = this.audioService.getCurrentTrack();
			if (item != null &&  item.hasPublicUrl()) {
				if (listeningTo.length() > 0) listeningTo += " ";
				listeningTo += item.getUri();
			}
		} else if (this.playlist != null) {
			final int idx = this.playlist.getCurrentIndex();
			if (idx != -1) {
				final AudioItem item = this.playlist.getCurrentItem();
				final String trackdesc = buildTrackLabel(item);
				listeningTo = trackdesc;
			}
		}
		String defmessage = listeningTo;
		if (defmessage.length() == 0)
			defmessage = getString(
				R.string.listening_to, ShareHelper.getStationName(this, this.stationId));
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT,defmessage);
		return intent;
	}

	@Override
	protected void onDestroy() {
      ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		// The info task is cancelled so that its callback does not arrive for a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (backgroundFrosting != null) {
			backgroundFrosting.setImageDrawable(null);
			backgroundFrosting.setBackgroundDrawable(null);
			backgroundFrosting = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listview, View listItem,
			int position, long id) {
		// A negative track, possible only with a negative offset, is ignored.
		int track = position + listOffset;
		if (track >= 0) playTrack(track);
		super.onListItemClick(listview, listItem, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// goto_current_track always shows the no_current_track toast. The shuffle items leave
		// handled false, so ShareHelper and the superclass also see them.
		switch (itemId) {
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track,Toast.LENGTH_LONG).show();
				handled = true;
		  break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE,null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL,null);
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF,null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK,null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS,null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The list position is stored first, so refreshList restores it after the expanded
				// playlist arrives.
				savePreferences();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				final Intent intent = buildShareIntent();
				this.startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (this.audioService != null) {
					final Intent intent2 = new Intent(this.audioService.getStopAction(),null, this,
							this.audioService.getClass());
					this.startService(intent2);
				}
				handled = true;
				break;
		}
		if (!handled) {
			   handled = ShareHelper.handleOptionsItem(this,item) ||
					super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// Stores list scroll, playback state and current index each time the activity leaves the
		// foreground.
		savePreferences();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// For each section (artist, album, year, stream, description), the heading, divider
			// and text are shown when the value is non-empty and hidden otherwise. The title alone
			// falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View viewItem, viewItem2;
				String value;
				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
					else textView.setText(getString(R.string.track_has_no_title));
				}
				viewItem = trackInfoView
						.findViewById(R.id.artist_heading);
				viewItem2 = trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				value = trackInfoArtist;
				if (value != null && value.length() > 0) {
					if (viewItem != null) viewItem.setVisibility(View.VISIBLE);
					if (viewItem2 != null) viewItem2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(value);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewItem != null) viewItem.setVisibility(View.GONE);
					if (viewItem2 != null) viewItem2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				viewItem = trackInfoView
						.findViewById(R.id.album_heading);
				viewItem2 = trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				value = trackInfoAlbum;
				if (value != null && value.length() > 0) {
					if (viewItem != null) viewItem.setVisibility(View.VISIBLE);
					if (viewItem2 != null) viewItem2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(value);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewItem != null) viewItem.setVisibility(View.GONE);
					if (viewItem2 != null) viewItem2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				viewItem = trackInfoView
						.findViewById(R.id.year_heading);
				viewItem2 = trackInfoView
						.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				value = trackInfoYear;
				if (value != null && value.length() > 0) {
					if (viewItem != null) viewItem.setVisibility(View.VISIBLE);
					if (viewItem2 != null) viewItem2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(value);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewItem != null) viewItem.setVisibility(View.GONE);
					if (viewItem2 != null) viewItem2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				viewItem = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				viewItem2 = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				value = trackInfoShoutcast;
				if (value != null && value.length() > 0) {
					if (viewItem != null) viewItem.setVisibility(View.VISIBLE);
					if (viewItem2 != null) viewItem2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(value);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewItem != null) viewItem.setVisibility(View.GONE);
					if (viewItem2 != null) viewItem2.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				viewItem = trackInfoView
						.findViewById(R.id.description_heading);
				viewItem2 = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				value = trackInfoDescription;
				if (value != null && value.length() > 0) {
					if (viewItem != null) viewItem.setVisibility(View.VISIBLE);
					if (viewItem2 != null) viewItem2.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(value);
						textView.setVisibility(View.VISIBLE);
						final View scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog has been laid out,
						// restoring trackInfoScrollY.
						if (scrollView != null)
							scrollView.post(new ScrollToPositionTask204(
									this, (ScrollView) scrollView));
					}
				} else {
					if (viewItem != null)
						viewItem.setVisibility(View.GONE);
					if (viewItem2 != null)
						viewItem2.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					String url = item.getUri();
					// Stream metadata is fetched only for a URL different from lastTrackUrl;
					// otherwise the dialog opens at once with empty metadata.
					if (isNewTrack(url)) {
						pendingItem = item;
						final TrackLoadListener204 listener = new TrackLoadListener204(this,
							item);
						final MetadataFetchTask infoTask = new MetadataFetchTask(listener);
						this.infoTask = infoTask;
						infoTask.execute(url);
					} else {
						final StreamMetadata metadata = StreamMetadata.empty();
						this.showTrackInfo(item, metadata);
					}
				} else {
					pendingItem = item;
					final TrackInfoCallback204 callback = new TrackInfoCallback204(this,
							item);
					if (item.isAsset()) {
						final AssetTrackInfoTask infoTask = new AssetTrackInfoTask(callback);
						this.infoTask = infoTask;
						String path;
						try {// prefix the playlist folder inside the assets
							final String filename = item.getUri();
							final String folder = playlist != null ? playlist.getFolder() : null;
							// Asset paths get the playlist folder prefixed. Example: folder music
							// and file a.mp3 give music/a.mp3, and an empty or null folder leaves
							// the file name alone.
							if (folder != null && !"".equals(folder)) 
							  path = folder + "/" + filename;
							else path = filename;
							final AssetManager assetManager = getAssets();
							final AssetFileDescriptor afd = assetManager.openFd(path);
							infoTask.execute(afd);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							this.infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new TrackResetTask204(
									this, item));
						}
					} else {
						final HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
						this.infoTask = httpTask;
						httpTask.execute(item.getUri());
					}
				}
			} else if (handler != null)
				handler.post(new TrackInfoErrorToast204(this));
		}
	}

	@Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, the manager's stored status decides the next step: EXPANDED
		// re-expands, and SAVED reloads with a one-day max age.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Radio122204_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(
							24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which applies it to the list and then clears it.
		listState = savedInstanceState.getParcelable("listState");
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
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html",lastTrackUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only when the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView =
				  trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ShareHelper.updateActionBar(getSupportActionBar(), stationId);
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds only once per start; the connection callback and onStop manage isBound and
		// bindRequested.
		if (!isBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if null, and onStop unregisters and nulls it, so one
		// registration exists per start.
		if (audioServiceReceiver == null) {
			IntentFilter commands = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
			commands.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			commands.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			commands.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			commands.addAction("com.brivitro.usahits.broadcast.ERROR");
			commands.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio122204$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, commands);
		}
		if (ringtoneReceiver == null) {
			IntentFilter commands = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			commands.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			commands.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio122204$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, commands);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter thefilter = new IntentFilter(
					"com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_LOADED");
			thefilter.addAction("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			thefilter.addAction("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_SAVED");
			thefilter.addAction("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			thefilter.addAction("com.brivitro.usahits.Radio122204.PlaylistManager.broadcast.ERROR");
			thefilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio122204$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, thefilter);
		}
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !
				Radio122204_PlaylistManager.isSavingOrExpanding(this))
		  savePlaylist();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		if (isBound) {
			unbindService(audioConnection);
			isBound = false;
			bindRequested = false;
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
		// Cached views are dropped so that setTrackTitle and resetSeekBar look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
      AudioService service = audioService;
	}

	/**
	 * Stores the first visible row and its top offset for refreshList, plus the playlist's
	 * playback state and current index.
	 */
	private void savePreferences() {
		final int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		final int listTop = view == null ? 0 : view.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop",listTop);
				if (playlist != null) {
					editor.putString("playerState",playlist.getPlaybackState().name());
					editor.putInt("currentTrack",playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	/**
	 * True when the service is bound and plays a playlist that isSameAs this one. Most UI updates
	 * are gated on it.
	 */
	final boolean isPlayerActive() {
		return audioService != null && playlist != null &&
			  playlist.isSameAs(audioService.getPlaylist());
	}

	static void stopTimeBlink(Radio122204 activity) {
		// The time stops blinking and shows once the time view has been looked up.
		if (activity.progressTicker != null && activity.currentTimeView != null) {
			activity.progressTicker.stop();
			// Made visible after stopping, so the text cannot stay hidden from the middle of a
			// blink.
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	static void startTimeBlink(Radio122204 activity) {
		if (activity.progressTicker != null) activity.progressTicker.start();
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
	 * a phone for the ringtone type. Each failure shows a toast; otherwise SetRingtoneService gets
	 * the item, folder and type.
	 */
	private void setAsRingtone(int posn, int type) {
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String operation = ringtoneTypeName(type);
		  final Toast toast = Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,operation), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (playlist == null) {
			final Toast toast = Toast
					.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		AudioItem item = null;
		if (playlist.hasIndex(posn)) item = playlist.getItem(posn);
		if (item == null) {
			final Toast toast = Toast
					.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (item.getType().isLiveStream()) {
			String operation = ringtoneTypeName(type);
			String message = getString(
					R.string.unable_to_set_live_stream, operation);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast
					.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG)
					.show();
			return;
		}
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER",playlist.getFolder());
		intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
		this.startService(intent);
	}

	boolean isNewTrack(String url) {
		// A null URL is never new, so no fetch starts for it.
		if (url != null && !url.equals(lastTrackUrl)) return true;
		return false;
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist and stores its name
	 * under PLAYLIST_MODE. The toast shows only for a non-empty message.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) playlist.setMode(mode);
		Playlist active = audioService != null ? audioService.getPlaylist() : null;
		if (active != null) active.setMode(mode);
		SharedPreferences preferences = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Same pattern for repeat: applied to the service and the local playlist, and stored under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) audioService.applyRepeatMode(mode);
		if (playlist != null) playlist.setRepeat(mode);
		SharedPreferences preferences = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused and only its text replaced, so repeated taps update the same
			// toast.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets an empty shell playlist as the manager's current playlist and sends the resource array
	 * ids for it to expand, asking it to save afterwards. The reply comes as PLAYLIST_EXPANDED or
	 * an ERROR broadcast.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent("com.brivitro.usahits.Radio122204.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio122204_PlaylistManager.class);
		Playlist expanded = new PlaylistExpander(this).withId("Radio122204/radio_playlist_502729_504518_122204")
				.withSource(PlaylistSource.AUTOMATIC).withMode(getPlaybackMode())
				.withRepeatMode(RepeatMode.OFF).withOwner(getClass().getName()).build();
		if (expanded != null) {
			Radio122204_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio122204_track_files);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio122204_track_titles);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio122204_track_descriptions);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio122204_track_types);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
					"Radio122204_playlist.json");
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final PlaylistMode getPlaybackMode() {
		// sequential only when neither the playlist nor the service gives a mode
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) mode = playlist.getPlaylistMode();
			else if (audioService != null) mode = audioService.getPlayMode();
			else mode = PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	final void savePlaylist() {
		  final Intent intent = new Intent("com.brivitro.usahits.Radio122204.PlaylistManager.action.SAVE", null,
				this, Radio122204_PlaylistManager.class); 
		  intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
			  "Radio122204_playlist.json");
		  // The manager reads the static current playlist, so it must be set before the SAVE
		  // intent starts.
		  Radio122204_PlaylistManager.setCurrentPlaylist(playlist);
		  startService(intent);
	 }

	final void setTrackTitle(String text) {
		// statusText is updated even when there is no title view, so the saved state and the
		// receivers still see the latest text.
		statusText = text;
		if (trackTitleView == null) 
		  trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	void setTimeText(String text) {
		if (currentTimeView == null)
		  currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Without the menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else refreshSpinning = true;
	}

	static void resetSeekBar(Radio122204 activity) {
		if (activity.seekBar == null) 
		  activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		if (activity.seekBar != null) activity.seekBar.setProgress(0);
		activity.setTimeText("0:00");
	}
 
	final void hideRefreshProgress() {
		if (refreshItem != null) refreshItem.setActionView(null);
		refreshSpinning = false;
	}

	static final boolean isNowPlayingUpdate() {
		return true;
	}

	/**
	 * Runs only while the service plays this playlist. The title is refreshed only when
	 * trackTitleView was cleared, as playTrack does. A position of -1 shows 0:00, and while
	 * playing the progress updater is scheduled after 1000 ms.
	 */
	final void updateNowPlaying() {
		if (audioService == null) return;
		if (!isPlayerActive()) return;
		if (audioService.isActive()) {
			if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			if (position != -1) setTimeText(TimeFormatter.format(position));
			else setTimeText("0:00");
			if (audioService.isPlaying() && currentTimeView != null) 
			  currentTimeView.postDelayed(progressUpdater,1000);
		} else setTimeText("0:00");
		updatePlayPauseButtons(audioService.isPlaying());
	}

	void updatePlayPauseButtons(boolean playing) {
		// A playing state from another playlist counts as not playing. Play and pause swap
		// visibility so exactly one shows.
		playing = playing && isPlayerActive();
		if (playButton == null) 
		  playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) 
		  if (playing) playButton.setVisibility(View.GONE);
		  else playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null) 
		  pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) 
		  if (playing) pauseButton.setVisibility(View.VISIBLE);
		  else pauseButton.setVisibility(View.GONE);
	}

	/**
	 * getListAdapter must not be null here. The current index is set before the service gets the
	 * playlist, so the service syncs to the chosen track. Auto play is turned off, and
	 * trackTitleView is cleared so updateNowPlaying reads the new title.
	 */
	void playTrack(int posn) {
		final ListAdapter adapter = getListAdapter();
		if (playlist != null) playlist.setCurrentIndex(posn);
		AudioItem item = (AudioItem) adapter.getItem(posn);
		if (item != null && audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				AudioService service = audioService;
				Intent nint = new Intent(service.getPlayAction(), null, this,
						service.getClass());
				nint.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", posn);
				startService(nint);
				trackTitleView = null;
				// If not yet bound, the same play intent is used to bind; otherwise the UI updates
				// at once.
				if (!isBound) {
					bindRequested = true;
					bindService(nint, audioConnection, Context.BIND_AUTO_CREATE);
				} else updateNowPlaying();
		}
	}

	private String ringtoneTypeName(int type) {
		String name = "";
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
				// Only the three RingtoneManager types are accepted; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	static final boolean isAutoAdvanceAllowed() {
		return true;
	}

	private boolean hasPhone() {
		final TelephonyManager tm = (TelephonyManager)
			  getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone.
		return tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

   static final boolean isAutoAdvanceBlocked() {
		return false;
	}

   static final boolean isPlaylistUpdateBlocked() {
		return false;
	}

   /**
    * The repeat mode PlaylistManagerReceiver sets on each playlist it takes from the manager.
    */
   static final RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	void showTrackInfo(AudioItem item,StreamMetadata metadata) {
		// Fetch state is cleared before the result runnable is posted, so a later save does not
		// record a pending fetch.
		this.infoTask = null;
		pendingItem = null;
		if (handler != null) 
		  handler.post(new Radio122204PlayTrackRunnable(this,item,metadata));
	}

	/**
	 * Shows a service found paused on this playlist as paused, as the Paused broadcast does.
	 */
	final void restorePausedState() {
		updatePlayPauseButtons(false);
		startTimeBlink(this);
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
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the built track info dialog, so the next showDialog builds it with the new fields.
	 */
	static void removeTrackInfoDialog(Radio122204 radio) {
		radio.removeDialog(2);
	}
}
