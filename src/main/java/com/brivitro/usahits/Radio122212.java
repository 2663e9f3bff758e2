/*
 * Shows a radio playlist in a list screen and controls playback through a bound AudioService,
 * sending it play, pause, stop, next and previous requests as start-service intents. The playlist
 * is either built directly from resource arrays or loaded and expanded by
 * Radio122212_PlaylistManager, which passes it back through a static slot and announces the result
 * to the playlist receiver. onStart binds the player and registers the three broadcast receivers
 * that keep title, time, seek bar and buttons in step with the service; onStop undoes this and
 * saves an expandable playlist. Track info flows from the context menu through a progress dialog
 * and a background task to an info dialog, with its fields kept across recreation in the instance
 * state bundle.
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

public class Radio122212 extends SherlockListActivity
    implements View.OnClickListener {

  /**
   * Theme id from ShareHelper.getThemeId, fetched in onCreate while still -1; it is also passed to
   * ShareHelper to name the station in share text.
   */
  int pendingIndex = -1;
  private Radio122212$PlaylistManagerReceiver playlistManagerReceiver;

  private View trackInfoView;

  private Radio122212$SetRingtoneReceiver ringtoneReceiver;

  private static boolean enabled = true;
  /**
   * Shared by all instances; supplies the action bar title in onCreate.
   */
  private static ActionBarStyler frostingHelper = new ActionBarStyler();

  /**
   * Feature switches: ringtone, notification and alarm menu entries are added only when their flag
   * is true, and the share action provider is used only when shareProviderEnabled is true,
   * otherwise the share item is removed.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareProviderEnabled = false;

  boolean blinkVisible = false;

  private final Handler handler = new Handler();

  /**
   * Display rotation captured at the end of onCreate; stays -1 if no display is returned.
   */
  private int rotation = -1;

  boolean cacheServiceBound;

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask5 infoTask;

  /**
   * List scroll state saved in onSaveInstanceState, read back in onRestoreInstanceState and
   * applied once in onResume, which then clears it.
   */
  private Parcelable listState;

  /**
   * True when refresh progress was requested before the refresh menu item existed;
   * onCreateOptionsMenu shows the progress then.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps the refresh item; set when the playlist is expandable.
   */
  private boolean refreshPending;
  private boolean playlistExpandable;
  /**
   * True only when the activity starts without saved state; refreshList may then start track 0
   * once and clears it.
   */
  boolean refreshOnStart;
  /**
   * Set while the system retains state for a configuration change and cleared again in onPause.
   */
  private boolean retainingConfig;

  /**
   * Track info dialog contents, filled by applyTrackInfo, shown by onPrepareDialog for dialog 2
   * and carried across recreation in the instance state bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  boolean showingTrackInfo;

  /**
   * Item whose info is being fetched; saved under GettingTrackInfo so a recreated activity reopens
   * the flow.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Compared with a live stream URI in differsFromLastHtml; when equal, track info is shown with
   * empty metadata instead of being fetched. Being volatile, a write on any thread is seen by the
   * thread that reads it.
   */
  volatile String lastBad7Html;

  private MenuItem refreshMenuItem;

  Playlist playlist;
  PendingTask loader;
  /**
   * Package-visible so the broadcast receivers can update them; both are looked up lazily, and
   * seekBar is cleared in onStop.
   */
  SeekBar seekBar;
  TextView timeView;
  private TextView titleView;
  private ImageView artView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; the receivers
   * compare it with the no-track string.
   */
  String statusText;

  AudioService audioService;
  AudioCacheService audioCacheService;
  private Radio122212$AudioServiceReceiver audioServiceReceiver;

  /**
   * Added to list positions to get playlist indexes; nothing in this class assigns it, so it stays
   * 0.
   */
  private int listOffset;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;

  /**
   * A single toast reused by showToast, so a new message replaces the old text instead of queuing
   * another toast.
   */
  private Toast toast = null;

  /**
   * serviceConnected and serviceBinding together keep onStart and playTrack from binding twice;
   * onStop resets both when it unbinds.
   */
  boolean serviceConnected = false;
  private boolean serviceBinding = false;

  private ServiceConnection playerConnection = new PlayerServiceConnectionB(this);
  private ServiceConnection cacheConnection = new CacheServiceConnectionB(this);

  /**
   * The receivers stop this timer in the Preparing, Playing and Stopped states and start it in
   * Paused.
   */
  ProgressTicker positionTimer = new ProgressTicker(new CursorBlinkRunnableB(this));
  /**
   * Posted on timeView one second after updateNowPlayingUi runs while the service is playing.
   */
  Runnable positionUpdater = new ProgressUpdateRunnableB(this);

  /**
   * Builds share text from the title, then any non-empty artist, album and year in parentheses,
   * then the URI when the item shows it. An item with no title yields its URI or an empty string.
   * The result is always wrapped in the listening_to string, and a null item wraps an empty
   * string.
   */
  private String describeItem(AudioItem item) {
    String msg = "";

    if (item != null) {
      String shortname = item.getTitle();

      if (shortname != null && shortname.length() > 0) {
        String audioType = item.getArtist();
        String audioGenre = item.getAlbum();
        String content = item.getYear();

        boolean hasType = audioType != null && audioType.length() > 0;
        boolean hasGenre = audioGenre != null && audioGenre.length() > 0;
        boolean hasContent = content != null && content.length() > 0;

        msg = shortname;

        // Example: title A, empty artist, album B and year 1999 give A (B, 1999); with no artist,
        // album or year the parentheses are left out.
        if (hasType || hasGenre || hasContent) {
          msg += " (";

          if (hasType) {
            msg += audioType;

            if (hasGenre) {
              msg += ", ";
              msg += audioGenre;
            }

            if (hasContent) {
              msg += ", ";
              msg += content;
            }
          }
          else if (hasGenre) {
            msg += audioGenre;

            if (hasContent) {
              msg += ", ";
              msg += content;
            }
          }
          else if (hasContent) {
            msg += content;
          }

          msg += ")";
        }

        if (item.showsUri()) {
          if (msg.length() > 0) {
            msg += " ";
          }

          msg += item.getUri();
        }
      }
      else {
        msg = item.getUri();

        if (msg == null || msg.length() <= 0) {
          msg = "";
        }
      }
    }

    msg = getString(R.string.listening_to, msg);

    return msg;
  }

  /**
   * Checks the request and hands the item, its playlist folder and the type to SetRingtoneService;
   * each failed check shows a long toast instead. type must be one of the three RingtoneManager
   * types, since getRingtoneTypeName throws on anything else.
   */
  private void setAsRingtone(int position, int type) {
    final String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      Playlist l = playlist;

      if (l != null) {
        AudioItem item = null;

        if (l.isValidIndex(position)) {
          item = l.getItem(position);
        }

        if (item != null) {
          // Live streams are refused for every type. A plain ringtone is also refused on a device
          // with no phone radio, while notification and alarm sounds skip that check.
          if (item.getTrackType().isLiveStream()) {
            Toast.makeText(
              this,
              getString(
                R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)),
              Toast.LENGTH_LONG) .show();
          } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
              this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(
              "com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM",
              item);
            intent.putExtra(
              "com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER",
              l.getFolder());
            intent.putExtra(
              "com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE",
              type);
            startService(intent);
          }
        } else {
          Toast.makeText(
            this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(
          this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(type)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMsecs on unchanged;
   * callers use 86400000 (24 hours) or 0. The playlist receiver handles the manager's reply.
   */
  private void requestPlaylistLoad(long maxAgeMsecs) {
    final Intent intent = new Intent(
      "com.brivitro.usahits.Radio122212.PlaylistManager.action.LOAD",
      null,
      this,
      Radio122212_PlaylistManager.class
    );

    intent.putExtra(
      "com.brivitro.usahits.PlaylistManager.extra.FILENAME",
      "Radio122212_playlist.json");
    intent.putExtra(
      "com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMsecs);

    startService(intent);
  }

  /**
   * Binds playlist to the list, creating the adapter on first use and otherwise swapping its
   * playlist, then restores the scroll saved by savePlaybackPosition. The argument is only
   * null-checked; scrolling goes through getListView().
   */
  void refreshList(ListView listView) {
    if (listView != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122212));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        int p = preferences.getInt("listIndex", 0);
        int y = preferences.getInt("listTop", 0);

        getListView().setSelectionFromTop(p, y);
      }

      // On a fresh start, once both playlist and service exist, starts track 0 if the service is
      // stopped or paused on another playlist. The flag is cleared only here, so the check repeats
      // on later calls until both are available.
      if (refreshOnStart &&
          playlist != null &&
          audioService != null) {
        Playlist l = audioService.getPlaylist();
        boolean isSameList = playlist.isSameAs(l);

        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSameList)) {
          playTrack(0);
        }

        refreshOnStart = false;
      }
    }
  }

  /**
   * Called when a track-info fetch finishes: clears the pending task and item, then posts
   * TrackReadyRunnableB so display work goes through the activity's handler.
   */
  void showTrackInfo(AudioItem item, StreamMetadata streamMetadata) {
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new TrackReadyRunnableB(this, item, streamMetadata));
    }
  }

  // Fills the track info fields from the item and, when available, the stream's metadata.
  void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
    // Compared by identity with the shared empty instance, which the dialog code passes when no
    // metadata was fetched.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String newline = System.getProperty("line.separator");

      // Example: title Station and current song Song give Station, two line separators, then Song.
      if (metadata.getCurrentSong().length() > 0) {
        trackInfoTitle = item.getTitle() + newline + newline + metadata.getCurrentSong();
      }
      else {
        trackInfoTitle = item.getTitle();
      }

      // Status 0 reads as offline and any other value as online, followed by listener counts,
      // peak, maximum and bitrate, one per line.
      trackInfoShoutcast = new StringBuilder()
        .append(metadata.getStatus() != 0
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline)).append(newline)
        .append(getString(R.string.metadata_current_listeners,
          metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
        .append(getString(R.string.metadata_peak_listeners,
          metadata.getPeakListeners())).append(newline)
        .append(getString(R.string.metadata_max_listeners,
          metadata.getMaxListeners())).append(newline)
        .append(getString(R.string.metadata_bitrate,
          metadata.getBitrate())).toString();
    }
    else {
      trackInfoTitle = item.getTitle();
      trackInfoShoutcast = "";
    }

    // Artist, album and year are always cleared, so onPrepareDialog hides those rows.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.getDescription();
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, which may be a
   * different object. It then persists the mode under PLAYLIST_MODE in the shared preferences file
   * and shows message as a toast when it is non-empty.
   */
  private void setPlaylistMode(PlaylistMode mode, String message) {
    Playlist p = playlist;

    if (p != null) {
      p.setPlaylistMode(mode);
    }

    AudioService s = audioService;
    p = s != null ? s.getPlaylist() : null;

    if (p != null) {
      p.setPlaylistMode(mode);
    }

    SharedPreferences preferences = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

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
   * Same pattern as setPlaylistMode, except the repeat mode is set on the service itself rather
   * than on its playlist, and it is stored under REPEAT_MODE.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
	    AudioService s = audioService;

	    if (s != null) {
	      s.setRepeatMode(mode);
	    }
	    
	    Playlist p = playlist;

	    if (p != null) {
	      p.setRepeatMode(mode);
	    }

	    SharedPreferences preferences = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);

	    if (preferences != null) {
	      SharedPreferences.Editor editor = preferences.edit();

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
   * When both buttons exist, exactly one ends up visible: pause only when playing is true and the
   * service is on this playlist, play in every other case.
   */
  void updatePlayPauseButtons(boolean playing) {
    boolean serviceMatchesList = playing && isServiceOnPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (serviceMatchesList) {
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
      if (serviceMatchesList) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when a cache service is connected, the URI is non-empty and a file exists at the
   * path the cache service maps it to. The checks run in that order, so getCachedPath never sees a
   * null or empty URI.
   */
  boolean isCached(String uri) {
    return audioCacheService != null &&
      uri != null && uri.length() > 0 &&
      new File(audioCacheService.getCachedPath(uri)).exists();
  }

  /**
   * A null html counts as not different; otherwise any mismatch with lastBad7Html, including a
   * null lastBad7Html, counts as different.
   */
  boolean differsFromLastHtml(String html) {
    boolean differs = false;

    if (html != null) {
      differs = !html.equals(lastBad7Html);
    }

    return differs;
  }

  /**
   * Moves the service to newPlaylist, carrying over the service's current position and playback
   * state. Does nothing unless both the service and newPlaylist exist.
   */
  void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();

      if (current != null) {
        Playlist.prepare();

        // When the service's list is not the activity's own object, its position has to be
        // transferred; if it is not even the same list as newPlaylist, the method returns and the
        // service keeps its list.
        if (!current.isIdenticalTo(playlist)) {
          if (!current.isSameAs(newPlaylist)) {
            return;
          }

          int index = current.getCurrentIndex();

          // The service's index is trusted only when it points at the item the service is actually
          // on; otherwise that item is looked up in newPlaylist, first as an item and then by URI.
          // Example: if index 3 holds something else and the current item sits at 5 in
          // newPlaylist, index 5 is used.
          if (index == -1 ||
              !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentAudioItem = audioService.getCurrentItem();

            if (currentAudioItem != null) {
              index = newPlaylist.indexOf(currentAudioItem);

              if (index == -1) {
                index = newPlaylist.indexOfUri(currentAudioItem.getUri());
              }
            }
            else {
              index = -1;
            }
          }

          // An index of -1 or one out of range leaves newPlaylist's own current index untouched.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The playback state is copied whether or not a position was transferred.
        newPlaylist.setPlaybackState(audioService.getState());
      }

      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }

  private void showToast(String message) {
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

  /**
   * Selects position in the playlist, pushes the playlist to the service and sends the play action
   * with that index, binding with the same intent if not yet connected. The item is read from the
   * list adapter, so the adapter must already be set, as refreshList does.
   */
  void playTrack(int position) {

    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioItem item = (AudioItem) getListAdapter().getItem(position);

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.refresh();
      audioService.setAutoPlay(false);

      Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      msg.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", position);

      startService(msg);

      // Clearing titleView makes the next updateNowPlayingUi look the view up again and rewrite
      // the title from the service.
      titleView = null;

      if (!serviceConnected) {
        serviceBinding = true;

        bindService(
          msg,
          playerConnection,
          BIND_AUTO_CREATE);
      }
      else {
        updateNowPlayingUi();
      }
    }
  }

  static RepeatMode defaultRepeatMode() {
    return RepeatMode.OFF;
  }

  /**
   * With audioCacheService null, the download and delete menu actions fall back to sending intents
   * to AudioCacheService.
   */
  static void clearCacheState(Radio122212 activity) {
    activity.audioCacheService = null;
  }

  static void restorePausedState(Radio122212 activity) {
    if (activity.positionTimer != null) {
      activity.positionTimer.start();
    }
  }

  void clearTrackInfoTask() {
    pendingTask = null;
  }

  void clearPendingTrackInfo() {
    pendingItem = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  void setTimeText(String timeText) {

    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
    }

    if (timeView != null) {
      timeView.setText(timeText);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String typeName = "";

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }

  /**
   * Refreshes title, time and buttons from the service, and does nothing unless the service is on
   * this playlist.
   */
  final void updateNowPlayingUi() {
    AudioService s = audioService;

    if (s != null &&
        isServiceOnPlaylist()) {
      if (s.hasCurrentTrack()) {
        // The title is rewritten only while titleView is null, that is before the first lookup or
        // after playTrack or onStop cleared it.
        if (titleView == null) {
          String title = s.getNowPlayingText();
          setTrackTitle(title);
        }

        int position = s.getPosition();
        // A position of -1 is shown as 0:00.
        String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";

        setTimeText(timeText);

        if (s.isPlaying() && timeView != null) {
          // Each call made while playing schedules positionUpdater one second later on the time
          // view.
          timeView.postDelayed(positionUpdater, 1000L);
        }
      }
      else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(s.isPlaying());
    }
  }

  final void setTrackTitle(String title) {
    statusText = title;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Builds a playlist from the asset path without track arrays and publishes it as the manager's
   * current playlist. It then asks the manager to expand it from the four resource arrays and save
   * it to the JSON file; progress stays on until the expanded or error broadcast arrives. If the
   * builder returns null, a toast is shown and the list is redrawn with the existing playlist.
   */
  final void expandPlaylist() {
    final Intent msg = new Intent(
      "com.brivitro.usahits.Radio122212.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Radio122212_PlaylistManager.class
    );

    PlaylistExpander x = new PlaylistExpander(this);

    Playlist list = x

    .setPath("Radio122212/radio_playlist_502729_504518_122212")

    .setSource(PlaylistSource.AUTOMATIC)

    .setPlaylistMode(getPlaylistMode())
    .setRepeatMode(RepeatMode.OFF)

    .setOwnerClass(getClass().getName())
    .build();

    if (list != null) {
      // The intent carries only resource ids and the file name; the playlist itself goes through
      // this static slot.
      Radio122212_PlaylistManager.setCurrentPlaylist(list);

      msg.putExtra(
        "com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio122212_track_files);
      msg.putExtra(
        "com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio122212_track_titles);
      msg.putExtra(
        "com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio122212_track_descriptions);
      msg.putExtra(
        "com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio122212_track_types);
      
      msg.putExtra(
        "com.brivitro.usahits.PlaylistManager.extra.FILENAME",
        "Radio122212_playlist.json");
      msg.putExtra(
        "com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

      startService(msg);

      showRefreshProgress();
    }
    else {

      Toast.makeText(
        this,
        R.string.unable_to_expand_playlist,
        Toast.LENGTH_LONG) .show();

      refreshList(getListView());
    }
  }

  /**
   * Prefers the activity's playlist, then the service, then SEQUENTIAL; mode starts null, so the
   * outer check always passes.
   */
  final PlaylistMode getPlaylistMode() {
    Playlist p = playlist;
    AudioService s = audioService;

    PlaylistMode mode = null;

    if (mode == null) {
      if (p != null) {
        mode = p.getPlaylistMode();
      }
      else if (s != null) {
        mode = s.getPlaylistMode();
      }
      else {
        mode = PlaylistMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Records the first visible row and its top offset (0 if no row is laid out) in the activity's
   * private preferences, which refreshList reads back, plus the playlist's player state and
   * current index.
   */
  private void savePlaybackPosition() {
    int p = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    int y = (v == null) ? 0 : v.getTop();

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putInt("listIndex", p);
        editor.putInt("listTop", y);

        Playlist playlist = this.playlist;

        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * False when either the service or the activity's playlist is missing; otherwise
   * Playlist.isSameAs decides, and the service's playlist may be null.
   */
  final boolean isServiceOnPlaylist() {
    AudioService s = audioService;
    Playlist p = playlist;

    boolean is = false;

    if (s != null &&
        p != null) {
      Playlist l = s.getPlaylist();
      is = p.isSameAs(l);
    }

    return is;
  }

  /**
   * A missing telephony manager counts as having a phone, so only PHONE_TYPE_NONE blocks the
   * ringtone item.
   */
  private boolean hasCellularPhone() {
    TelephonyManager manager =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Builds a plain-text ACTION_SEND intent. With a current service track it uses the now-playing
   * text, unless that is the no-track string, plus the URI when the item shows it. Otherwise it
   * describes the playlist's current item. If that still leaves nothing, it names the station from
   * pendingIndex.
   */
  private Intent createShareIntent() {
    Intent msg = null;

    AudioService s = audioService;
    String info = "";

    if (s != null &&
        s.hasCurrentTrack()) {
      String title = s.getNowPlayingText();

      if (title != null && title.length() > 0 &&
          !title.equals(getString(R.string.no_track))) {
        info = getString(R.string.listening_to, title);
      }

      AudioItem currentAudioItem = s.getCurrentItem();

      if (currentAudioItem != null) {
        if (currentAudioItem.showsUri()) {
          if (info.length() > 0) {
            info += " ";
          }

          info += currentAudioItem.getUri();
        }
      }
    }
    else {
      Playlist l = playlist;

      if (l != null) {
        int index = l.getCurrentIndex();

        if (index != -1) {
          info = describeItem(l.getCurrentItem());
        }
      }
    }

    if (info.length() == 0) {
      info = getString(R.string.listening_to, ShareHelper.getStationName(this, pendingIndex));
    }

    msg = new Intent(Intent.ACTION_SEND);
    msg.setType("text/plain");
    msg.putExtra(Intent.EXTRA_TEXT, info);

    return msg;
  }

  /**
   * Shows the progress view on the refresh item, or records the request in progressPending until
   * onCreateOptionsMenu finds the item.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  final void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }

    progressPending = false;
  }

  /**
   * The intent names only the file; the playlist itself is handed over by first setting the
   * manager's static current playlist.
   */
  final void savePlaylist() {
    final Intent msg = new Intent(
      "com.brivitro.usahits.Radio122212.PlaylistManager.action.SAVE",
      null,
      this,
      Radio122212_PlaylistManager.class
    );

    msg.putExtra(
      "com.brivitro.usahits.PlaylistManager.extra.FILENAME",
      "Radio122212_playlist.json");

    Radio122212_PlaylistManager.setCurrentPlaylist(playlist);

    startService(msg);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed() {

    ActivityLifecycleHelper.onActivityBackPressed(this);

    super.onBackPressed();
  }

  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      // Play always pushes the activity's playlist to the service first, then starts the play
      // action at the current index, or at 0 without a playlist.
      if (id == R.id.play) {
        AudioService s = audioService;

        if (s != null) {

          s.setPlaylist(playlist);
          s.refresh();

          Intent msg = new Intent(
            s.getPlayAction(),
            null,
            this,
            s.getClass()
          );
          msg.putExtra(
            "com.brivitro.usahits.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0
          );
          msg.putExtra(
            "com.brivitro.usahits.extra.PLAYER_TYPE",
            3
          );

          startService(msg);
        }
      }
      else if (id == R.id.pause) {
        AudioService s = audioService;

        if (s != null) {
          Intent msg = new Intent(
            s.getPauseAction(),
            null,
            this,
            s.getClass()
          );

          startService(msg);
        }
      }
      else if (id == R.id.stop) {
        AudioService s = audioService;

        if (s != null) {
          Intent msg = new Intent(
            s.getStopAction(),
            null,
            this,
            s.getClass()
          );

          startService(msg);
        }
      }
      else if (id == R.id.prev) {

        // Prev and next go to the service only when it is playing this playlist; otherwise only
        // the local playlist's current index moves and the list is redrawn.
        if (isServiceOnPlaylist()) {
          Intent msg = new Intent(
            audioService.getPrevAction(),
            null,
            this,
            audioService.getClass()
          );

          startService(msg);
        }
        else {
          Playlist l = playlist;

          if (l != null) {
            l.moveToPrevious();
            BaseAdapter a = (BaseAdapter) getListAdapter();

            if (a != null) {
              a.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {

        if (isServiceOnPlaylist()) {
          Intent msg = new Intent(
            audioService.getNextAction(),
            null,
            this,
            audioService.getClass()
          );

          startService(msg);
        }
        else {
          Playlist l = playlist;

          if (l != null) {
            l.moveToNext(AdvanceReason.MANUAL);
            BaseAdapter a = (BaseAdapter) getListAdapter();

            if (a != null) {
              a.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle_box) {

        // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
        // off.
        PlaylistMode mode = getPlaylistMode();

        if (mode == PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(
            PlaylistMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));

        } else {
          setPlaylistMode(
            PlaylistMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));

        }
      }
      else if (id == R.id.indicator_repeat_box) {

          // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the current mode
          // is taken as OFF, so ONE_TRACK is set.
          RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
          
          switch (mode) {
			case OFF:
				setRepeatMode(
				          RepeatMode.ONE_TRACK,
				          getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
				          RepeatMode.ALL_TRACKS,
				          getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
				          RepeatMode.OFF,
				          getString(R.string.repeat_is_off));
				break;
			default:
				break;
          }
        }
    }
  }

  /**
   * The item id carries the list position and the group id selects the action, matching how
   * onCreateContextMenu adds items. An id of -1 and unknown groups go to the superclass, and every
   * handled group returns true even when its checks fail.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean result = false;
    final int index = item.getItemId();

    if (index == -1) {
      result = super.onContextItemSelected(item);
    }
    else {
      int dbIndex = index;

      // Playlist index is listOffset plus the list position.
      dbIndex = listOffset + dbIndex;

      switch (item.getGroupId()) {
        // Groups 1 to 3 set the item as ringtone, notification or alarm sound, each only when its
        // feature flag is on.
        case 1:
          if (ringtoneEnabled) {
            setAsRingtone(dbIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case 2:
          if (notificationEnabled) {
            setAsRingtone(dbIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case 3:
          if (alarmEnabled) {
            setAsRingtone(dbIndex, RingtoneManager.TYPE_ALARM);
          }
          break;
        // Shares the chosen item's description; on a missing item or playlist only a toast is
        // shown and no activity is started.
        case 4:
          if (shareEnabled) {
            Intent msg = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(dbIndex);
              
              if (audioItem != null) {
                String subject = describeItem(audioItem);

                if (subject.length() == 0) {
                  subject = getString(R.string.listening_to, ShareHelper.getStationName(this, pendingIndex));
                }

                msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, subject);
              }
              else {
                Toast.makeText(
                  this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }

            if (msg != null) {
              startActivity(msg);
            }
          }

          break;
        // Starts the track info flow: the item is remembered and progress dialog 3 is shown, and
        // its onPrepareDialog begins the fetch.
        case 6:
          {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(dbIndex);

              if (audioItem != null) {
                audioItem.getTrackType().isLiveStream();
                pendingItem = audioItem;

                showDialog(3);
              }
            }
          }

          break;

        // Groups 11 and 12 download a downloadable, non-live item, 11 with autoplay and 12
        // without. The cache service is called directly when it is bound; otherwise the same
        // request is sent as an intent.
        case 11:
          if (playlist != null) {

            AudioItem audioItem = playlist.getItem(dbIndex);

            if (audioItem != null &&
                audioItem.isDownloadable() &&
                !audioItem.getTrackType().isLiveStream()) {

              if (audioCacheService != null) {
                audioCacheService.download(audioItem.getUri(), false, true);
              }
              else {
                Intent msg = new Intent(
                  "com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class
                );

                msg.putExtra(
                  "com.brivitro.usahits.extra.FROM_URI",
                  audioItem.getUri()
                );
                msg.putExtra(
                  "com.brivitro.usahits.extra.AUTOPLAY",
                  true
                );

                startService(msg);
              }
            }
          }

          break;

        case 12:
          if (playlist != null) {

            AudioItem audioItem = playlist.getItem(dbIndex);

            if (audioItem != null &&
                audioItem.isDownloadable() &&
                !audioItem.getTrackType().isLiveStream()) {

              if (audioCacheService != null) {
                audioCacheService.download(audioItem.getUri(), false, false);
              }
              else {
                Intent msg = new Intent(
                  "com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class
                );

                msg.putExtra(
                  "com.brivitro.usahits.extra.FROM_URI",
                  audioItem.getUri()
                );
                msg.putExtra(
                  "com.brivitro.usahits.extra.AUTOPLAY",
                  false
                );

                startService(msg);
              }
            }
          }

          break;

        // Cancelling needs a bound cache service; unlike download and delete, no intent is sent
        // when it is missing.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(dbIndex);

            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.getUri());
            }
          }

          break;

        // Groups 14 and 15 both play the item.
        case 14:
          playTrack(dbIndex);

          break;

        case 15:
          playTrack(dbIndex);
          break;

        // Groups 16 and 17 pause or stop the service, but only when the service is on this
        // playlist and the chosen row is its current track.
        case 16:
          {
            AudioService s = audioService;

            if (s != null && playlist != null) {
              Playlist l = playlist;
              Playlist audioServiceList = s.getPlaylist();
              boolean isSameList = l.isSameAs(audioServiceList);

              if (isSameList) {
                boolean isSameItem = l.isCurrentIndex(dbIndex);

                if (isSameItem) {
                  s.refresh();
                  s.setAutoPlay(false);

                  Intent msg = new Intent(
                    s.getPauseAction(),
                    null,
                    this,
                    s.getClass()
                  );

                  startService(msg);
                }
              }
            }
          }

          break;

        case 17:
          {
            AudioService s = audioService;

            if (s != null && playlist != null) {
              Playlist l = playlist;
              Playlist audioServiceList = s.getPlaylist();
              boolean isSameList = l.isSameAs(audioServiceList);

              if (isSameList) {
                boolean isSameItem = l.isCurrentIndex(dbIndex);

                if (isSameItem) {
                  s.refresh();
                  s.setAutoPlay(false);

                  Intent msg = new Intent(
                    s.getStopAction(),
                    null,
                    this,
                    s.getClass()
                  );

                  startService(msg);
                }
              }

            }
          }

          break;

        // Group 18 resets the item's saved progress to 0; when it is the service's current track,
        // the service first drops that track.
        case 18:
          {
            AudioService s = audioService;

            if (s != null && playlist != null) {
              Playlist l = playlist;
              Playlist audioServiceList = s.getPlaylist();
              boolean isSameList = l.isSameAs(audioServiceList);

              boolean progressSaved = false;

              if (isSameList) {
                boolean isSameItem = l.isCurrentIndex(dbIndex);

                if (isSameItem) {
                  s.refresh();
                  s.setAutoPlay(false);
                  s.clearCurrentTrack();

                  if (audioCacheService != null) {
                    String uri = l.getUriAt(dbIndex);
                    audioCacheService.setProgress(uri, 0);
                  }

                  progressSaved = true;
                }
              }

              // Reached after the current-track case or whenever a cache service exists; in the
              // second case a non-current item's progress is zeroed now, and the list is redrawn
              // either way.
              if (progressSaved || audioCacheService != null) {
                if (!progressSaved) {
                  String uri = l.getUriAt(dbIndex);
                  audioCacheService.setProgress(uri, 0);
                }

                BaseAdapter a = (BaseAdapter) getListAdapter();

                if (a != null) {
                  a.notifyDataSetChanged();
                }
              }
            }
          }

          break;

        // Group 19 deletes the cached copy, directly or by intent as for downloads.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(dbIndex);

            if (audioItem != null) {
              String uri = audioItem.getUri();

              if (audioCacheService != null) {
                audioCacheService.deleteCached(uri);
              }
              else {
                Intent msg = new Intent(
                  "com.brivitro.usahits.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class
                );

                msg.putExtra(
                  "com.brivitro.usahits.extra.FROM_URI",
                  uri
                );

                startService(msg);
              }
            }
          }

          break;

        // Unknown groups return the superclass result directly, skipping result = true.
        default:
          return super.onContextItemSelected(item);
      }

      result = true;
    }

    return result;
  }

  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    // Inflates the radio controls into the stub; -1 is View.NO_ID, so the inflated view keeps the
    // id its layout gives it.
    ViewStub stub = (ViewStub)
      findViewById(R.id.music_controls);

    if (stub != null) {

      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);

      View view = stub.inflate();

      if (view == null) {
        stub.setVisibility(View.GONE);
      }
      else {

        TextView titleView = (TextView) view.findViewById(R.id.track_title);

        if (titleView != null) {
          try {
            // parseColor throws IllegalArgumentException on a bad string; the catch then leaves
            // the layout's text color.
            int fgColor = Color.parseColor("#bebebe");

            titleView.setTextColor(fgColor);
          } catch (IllegalArgumentException e) {
            ;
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

    if (pendingIndex == -1) {
      pendingIndex = ShareHelper.getThemeId(this);
    }

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      ShareHelper.setupActionBar(actionBar, false, frostingHelper.getTitle(this, "list"));
      ShareHelper.styleActionBar(this, actionBar, pendingIndex);
    }

    final ListView listView = getListView();

    registerForContextMenu(listView);

    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      // The 0x7F alpha makes the dark gray backdrop about half transparent.
      frosting.setBackgroundColor(0x7F333333);
    }

    boolean shouldRestoreTrackInfo = false;

    // Restores the fields written in onSaveInstanceState; the track info flow is due to resume if
    // the dialog was showing or a fetch was pending.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBad7Html = savedInstanceState.getString("LastBad7Html");

      String s = "got mLastBad7Html: " + lastBad7Html;

      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      shouldRestoreTrackInfo = showingTrackInfo || pendingItem != null;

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
      refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    refreshOnStart = (savedInstanceState == null);

    // While the manager is still loading or expanding, no new request is sent. On a fresh start
    // the refresh flags are computed here, and progress is shown if it is expanding.
    if (Radio122212_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio122212_track_types, R.array.Radio122212_track_files);
      }

      if (Radio122212_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio122212_track_types, R.array.Radio122212_track_files);

      if (playlistExpandable) {
        refreshPending = true;

        // Loads the saved playlist and accepts one up to 86400000 ms (24 hours) old, or passes a
        // maximum age of 0 when track info is being restored.
        requestPlaylistLoad(!showingTrackInfo && !shouldRestoreTrackInfo ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built directly from the four resource arrays and shown at
        // once, with no manager round trip.
        playlist = new PlaylistExpander(this)
        .setPath("Radio122212/radio_playlist_502729_504518_122212")
        .setTrackArrays(this, R.array.Radio122212_track_files, R.array.Radio122212_track_titles, R.array.Radio122212_track_descriptions, R.array.Radio122212_track_types)
        
        .setSource(PlaylistSource.AUTOMATIC)

        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(RepeatMode.OFF)

        .setOwnerClass(getClass().getName())
        .build();
        
        refreshList(listView);
      }
    }

    // Hardware volume keys then adjust music volume while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityLifecycleHelper.onActivityCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
    UiHelper.init(this);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      rotation = display.getRotation();
    }

  }

  /**
   * Adds the track info item and any enabled sound or share items for the pressed row, using the
   * group as the action and the raw list position as the item id. onContextItemSelected adds
   * listOffset again. Nothing beyond the header is added for an invalid index.
   */
  public void onCreateContextMenu(ContextMenu menu,
                                  View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {

    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int position = info.position;

    position = listOffset + position;

    if (playlist != null && playlist.isValidIndex(position)) {

      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
        menu.add(
          6,
          info.position,
          0,
          R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone item also requires a phone radio.
      if (ringtoneEnabled && hasCellularPhone()) {
        menu.add(
          1,
          info.position,
          0,
          R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(
          2,
          info.position,
          0,
          R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(
          3,
          info.position,
          0,
          R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(
          4,
          info.position,
          0,
          R.string.audio_context_menu_share);
      }

    }
  }

  /**
   * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog to fill. Dialog 3
   * is the indeterminate progress shown while info is fetched, and cancelling it runs
   * CancelTaskListener.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 0:
        dialog = DialogFactory.create(this);
        break;
      case 2:
        final LayoutInflater factory = LayoutInflater.from(this);

        trackInfoView = factory.inflate(
            R.layout.audio_track_info,
            null
        );

        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new ClickFlagListener2(this))
          .setOnCancelListener(new CancelFlagListener(this)).create();
        break;

      case 3:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage( getString(R.string.getting_track_info) );
          progressDialog.setIndeterminate(true);

          progressDialog.setOnCancelListener(new CancelTaskListener(this));
        }

        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // With the provider disabled, the share item is removed from the radio menu.
    if (shareProviderEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);

      if (shareMenuItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider)
          shareMenuItem.getActionProvider();

        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName("share_history.xml");

          Intent shareIntent = createShareIntent();
          shareActionProvider.setShareIntent(shareIntent);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    // The refresh item stays only while refreshPending is set; a progress request made before this
    // point is applied now.
    boolean showRefreshItem = refreshPending;

    if (showRefreshItem) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending) {
        showRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Cancels any running track info task and drops references to the service, the pending item and
   * the art view's drawables.
   */
  protected void onDestroy() {

    ActivityLifecycleHelper.onActivityDestroy(this);

    super.onDestroy();

    AudioService s = audioService;

    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;

    audioService = null;

    if (artView != null) {
      artView.setImageDrawable(null);
      artView.setBackgroundDrawable(null);

      artView = null;
    }

  }

  /**
   * Plays the row's playlist index; negative indexes are ignored.
   */
  protected void onListItemClick(ListView listView, View v, int position, long id) {

    int dbIndex = position;

    dbIndex = listOffset + dbIndex;

    if (dbIndex >= 0) {
      playTrack(dbIndex);
    }

    super.onListItemClick(listView, v, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean result = false;

    int id = item.getItemId();

    switch (id) {
      // Shuffle items leave result false, so the item still passes through ShareHelper and the
      // superclass.
      case R.id.shuffle_mode_on:
        setPlaylistMode(
          PlaylistMode.SHUFFLE,
          null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(
          PlaylistMode.SEQUENTIAL,
          null);
        break;
      // Repeat items act only when a playlist exists; otherwise they fall through to the other
      // handlers.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(
            RepeatMode.OFF,
            null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(
            RepeatMode.ONE_TRACK,
            null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(
            RepeatMode.ALL_TRACKS,
            null);
          result = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent msg = new Intent(
            audioService.getStopAction(),
            null,
            this,
            audioService.getClass()
          );
          startService(msg);
        }

        result = true;
        break;
      // Scroll position is saved before expanding, so refreshList can restore it afterwards.
      case R.id.refresh:
        savePlaybackPosition();
        expandPlaylist();
        result = true;
        break;
      case R.id.share:
        Intent msg = createShareIntent();
        startActivity(msg);
        result = true;
        break;
      // Always shows the no-current-track toast and consumes the item.
      case R.id.goto_current_track:
        if (playlist != null) {
          AudioService s = audioService;
        }

        Toast.makeText(
          this,
          R.string.no_current_track,
          Toast.LENGTH_LONG).show();

        result = true;
        break;
    }

    // Short-circuits, so ShareHelper and then the superclass see only items not handled above.
    return result || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
  }

  /**
   * Saves scroll and playback position on every pause and clears the configuration-retention flag.
   */
  protected void onPause() {

    ActivityLifecycleHelper.onActivityPause(this);

    super.onPause();

    savePlaybackPosition();

    retainingConfig = false;
  }

  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Fills the track info dialog: each section's heading, separator and text are shown only when
    // its field is non-empty, and an empty title shows the no-title string instead.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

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
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
        else {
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

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
        else {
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

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
        else {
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

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
        else {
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

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

              // Scrolling is posted to run after the current layout pass rather than immediately.
              scrollView.post(
                new ScrollToPositionRunnable5(
                  this,
                  scrollView
                )
              );
            }
          }
        }
        else {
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
      }
    }
    else if (id == 3) {
      final AudioItem item = pendingItem;

      if (item != null) {
        if (item.getTrackType().isLiveStream()) {
          if (differsFromLastHtml(item.getUri())) {
            pendingItem = item;

            TrackLoadListener3 trackLoadListener = new TrackLoadListener3(this, item);
            MetadataFetchTask task = new MetadataFetchTask(trackLoadListener);
            pendingTask = task;

            task.execute(new String[] { item.getUri() });
          }
          else {
            showTrackInfo(
              item,
              StreamMetadata.empty()
            );
          }
        }
        else {
          pendingItem = item;

          TrackInfoCallback10 tagLoadListener = new TrackInfoCallback10(this, item);

          if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(tagLoadListener);
            pendingTask = task;

            try {
              String uri = item.getUri();
              String folder = playlist != null ? playlist.getFolder() : null;
              // Assets are opened under the playlist folder when it is non-empty; for example,
              // folder radio and uri a.mp3 give radio/a.mp3.
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch (IOException e) {
              e.printStackTrace();

              // If the asset cannot be opened, the pending state is cleared and ShowTrackRunnable2
              // is posted with the item.
              pendingTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new ShowTrackRunnable2(this, item));
              }
            }
          }
          else {
            HttpTrackInfoTask task = new HttpTrackInfoTask(tagLoadListener);
            pendingTask = task;

            task.execute(new String[] { item.getUri() });
          }
        }
      }
      else if (handler != null) {
        // With no pending item, TrackInfoErrorRunnable6 is posted instead.
        handler.post(new TrackInfoErrorRunnable6(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Acts only for expandable playlists: re-expands when the stored manager status is EXPANDED,
   * reloads the saved file up to 24 hours old when it is SAVED, and does nothing for other
   * statuses.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      ActivityLifecycleHelper.onActivityRestart();

      PlaylistStatus status = Radio122212_PlaylistManager.readStoredStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    listState = savedInstanceState.getParcelable("listState");
  }

  protected void onResume() {
    super.onResume();

    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }

    ActivityLifecycleHelper.onActivityResume(this);
  }

  public Object onRetainNonConfigurationInstance() {
    retainingConfig = true;

    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The keys written here are the ones onCreate and onRestoreInstanceState read back.
    super.onSaveInstanceState(savedInstanceState);

    ListView listView = getListView();
    listState = listView.onSaveInstanceState();
    savedInstanceState.putParcelable("listState", listState);

    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBad7Html);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The dialog's scroll offset is written only while it is showing; otherwise no offset is
    // stored, and onCreate defaults it to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);

  }

  protected void onStart() {

    super.onStart();

    ActivityLifecycleHelper.onActivityStart(this);

    ShareHelper.updateActionBar(
      getSupportActionBar(),
      pendingIndex);

    streamMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binds only when neither connected nor already binding.
    if (!(serviceConnected || serviceBinding)) {
      serviceBinding = true;

      Intent msg = new Intent(
        "com.brivitro.usahits.audio.action.START",
        null,
        this,
        AudioService.class
      );
      msg.putExtra(
        "com.brivitro.usahits.extra.PLAYER_TYPE",
        3
      );

      bindService(
        msg,
        playerConnection,
        BIND_AUTO_CREATE
      );

    }

    // Each receiver is registered only while null; onStop unregisters and clears it, which pairs
    // registration with each start and stop.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
      filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
      filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
      filter.addAction("com.brivitro.usahits.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Radio122212$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new Radio122212$SetRingtoneReceiver(this);
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.brivitro.usahits.Radio122212.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new Radio122212$PlaylistManagerReceiver(this);

      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings the display in line with the service at once, without waiting for a broadcast.
    updateNowPlayingUi();
  }

  protected void onStop() {

    super.onStop();

    // Saves an expandable playlist unless the manager is already saving or expanding it.
    if (playlistExpandable &&
        !Radio122212_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    // Unbinding and the flag reset happen only after the connection was established.
    if (serviceConnected) {
      unbindService(playerConnection);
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

    // Cached title and seek bar views are dropped so they are looked up again after a restart, and
    // the title is rewritten on the next updateNowPlayingUi.
    titleView = null;

    seekBar = null;

    hideRefreshProgress();

    ActivityLifecycleHelper.onActivityStop(this);

  }

  protected void onUserLeaveHint() {
    AudioService s = audioService;
  }
}
