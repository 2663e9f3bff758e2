/*
 * Drives a list screen that shows a playlist of tracks, plays them through a bound AudioService
 * and offers per-track context actions for ringtones, sharing, track info and cache work. On
 * create it either asks Radio122214_PlaylistManager to load a saved JSON playlist, when the track
 * resources are expandable, or builds the playlist directly with PlaylistExpander. The manager
 * answers with broadcasts that PlaylistManagerReceiver turns into a new playlist, a sync with the
 * service and a list refresh. onStart binds the service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them; AudioServiceReceiver mirrors service
 * broadcasts into the title, time, seek bar and play/pause buttons. Track info is fetched
 * asynchronously into the trackInfo* fields, which survive recreation through the instance state
 * Bundle and are drawn by onPrepareDialog.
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
 * Extends the ActionBarSherlock list activity so the playlist is the screen's ListView, and
 * handles the transport button clicks itself through onClick.
 */
public class Radio122214 extends SherlockListActivity implements android.view.View.OnClickListener
{
   /**
    * Looked up lazily in onCreate and updatePlayPauseButtons; it is visible only while this
    * screen's playlist is playing, the opposite of playButton.
    */
   private ImageButton pauseButton;

   private PlayerType playerType = PlayerType.STREAM;

   private static boolean showDebug = true;

   /**
    * Static, so every instance shares one styler; onCreate asks it for the action bar title.
    */
   private static ActionBarStyler actionBarStyler =  new ActionBarStyler();

   /**
    * Dialog ids for showDialog: DIALOG_FETCHING_TRACK_INFO shows a spinner whose onPrepareDialog
    * starts the fetch, and DIALOG_TRACK_INFO draws the trackInfo* strings; id 0 is handled
    * separately in onCreateDialog by DialogFactory.
    */
   private static final int DIALOG_TRACK_INFO = 2;

   private static final int DIALOG_FETCHING_TRACK_INFO = 3;

   /**
    * The running track info fetch, held as its common type; onPrepareDialog fills it with a
    * MetadataFetchTask, AssetTrackInfoTask or HttpTrackInfoTask by item kind, onTrackInfoResult
    * and clearTrackInfoTask drop it, and onDestroy cancels it.
    */
   TrackInfoTask trackInfoTask;

   /**
    * Vertical scroll of the track info dialog, captured in onSaveInstanceState only while that
    * dialog is showing and restored in onCreate with a default of 0; prepareTrackInfoDialog resets
    * it to 0 for new results.
    */
   int trackInfoScrollY;

   /**
    * Item whose info is being fetched. It is saved as a Parcelable, and a non-null value after
    * recreation sets needLoad in onCreate, which makes the playlist load use a maximum age of 0
    * instead of a day.
    */
   AudioItem trackInfoItem;

   /**
    * The trackInfo* strings are written by applyTrackInfo and read by onPrepareDialog; an empty or
    * null value hides that section's heading, line and text, except the title, which falls back to
    * the track_has_no_title string. All six survive recreation through the instance state Bundle.
    */
   String trackInfoTitle;

   String trackInfoAlbum;

   String trackInfoArtist;

   String trackInfoYear;

   String trackInfoShoutcast;

   String trackInfoDescription;

   /**
    * Saved and restored across recreation; onPrepareDialog fills the track info view only when it
    * is true, and onSaveInstanceState reads the dialog's scroll only then. A restored true value
    * also makes onCreate load the playlist with age 0.
    */
   boolean showingTrackInfo;

   /**
    * -1 means not yet resolved; onCreate replaces it with ShareHelper.getThemeId, and the same
    * value recolours the action bar in onStart and picks the station name for share text.
    */
   int actionBarColor = -1;

   /**
    * Refresh action item, non-null only when onCreateOptionsMenu kept the refresh entry;
    * showProgress and hideProgress swap its action view between a spinner layout and none.
    */
   private MenuItem refreshItem;

   /**
    * Set when showProgress runs before the options menu exists, so onCreateOptionsMenu can start
    * the spinner once refreshItem is found; it is saved across recreation so a running expansion
    * still shows progress.
    */
   private boolean startProgressWhenReady;

   /**
    * One reused Toast, so repeated shuffle or repeat taps replace the shown text instead of
    * queueing several toasts.
    */
   private Toast toast = null;

   /**
    * alarmEnabled, ringtoneEnabled, notificationEnabled and shareEnabled each gate both the
    * context menu entry and the matching action in onContextItemSelected, so a hidden entry is
    * also ignored if its group id arrives.
    */
   private boolean alarmEnabled = false;

   /**
    * The screen's playlist. With expandable resources it stays null until PlaylistManagerReceiver
    * installs the loaded or expanded one; otherwise onCreate builds it directly. Most actions test
    * it for null and show error_no_playlist when it is missing.
    */
   Playlist playlist;

   PendingTask pendingTask;

   /**
    * The three receivers are registered in onStart only while their field is null and are
    * unregistered and nulled in onStop, so each start registers at most one of each.
    */
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Cancelled with interruption and cleared in onStop.
    */
   private Radio122214CacheSyncTask cacheSyncTask;

   /**
    * Added to each ListView position to form a playlist index in clicks and context menus;
    * onCreateContextMenu stores the raw position as the item id, so onContextItemSelected adds the
    * offset there.
    */
   private int listOffset;

   /**
    * Result of Playlist.isExpandable for the track type and file arrays; when true the playlist
    * goes through Radio122214_PlaylistManager (load, expand, save) in onCreate, onRestart and
    * onStop, otherwise it is built in place and not saved.
    */
   private boolean playlistExpandable;

   /**
    * Keeps the refresh entry in the options menu; set together with playlistExpandable and carried
    * across recreation.
    */
   private boolean needRefreshAction;

   /**
    * ListView state carried from the instance state Bundle to onResume, where it is applied once
    * and cleared.
    */
   private Parcelable listState;

   /**
    * serviceConnected and serviceBindRequested together keep onStart from binding twice: a bind is
    * issued only when both are false, and onStop clears both after unbinding.
    */
   boolean serviceConnected = false;

   private boolean serviceBindRequested = false;

   private boolean ringtoneEnabled = false;

   private boolean notificationEnabled = false;

   private boolean shareEnabled = true;

   private boolean showShare = false;

   private SetRingtoneReceiver setRingtoneReceiver;

   private boolean retainingConfig;

   /**
    * Bound playback service; this class only clears it, in onDestroy, so every use checks it for
    * null.
    */
   AudioService audioService;

   boolean cacheServiceBound;

   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Cache service; while it is null the download and delete actions fall back to starting
    * AudioCacheService with an intent carrying the URI, and releaseCache sets it back to null.
    */
   AudioCacheService audioCacheService;

   /**
    * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
    * across recreation and compared with the no_track string to decide whether a stopped player
    * blanks the title.
    */
   String statusText;

   private int rotation = -1;

   /**
    * Cached title view; onStop and playTrack null it so setTrackTitle looks it up again, and
    * updatePlaybackUi takes null as a cue to reload the now-playing text.
    */
   private TextView trackTitleView;

   private ImageView frostingView;

   private ImageButton playButton;

   private ImageButton stopButton;

   /**
    * Ticker started when playback pauses and stopped for the Preparing, Playing and Stopped
    * states; its blink task receives this activity.
    */
   ProgressTicker progressTicker = new ProgressTicker(new Radio122214BlinkTask(this));

   /**
    * Posted on timeCurrent one second ahead by updatePlaybackUi while the service is playing.
    */
   Runnable progressRunnable = new Radio122214ProgressTask(this);

   boolean blinkVisible = false;

   /**
    * True only when onCreate ran without saved state; refreshList uses it once to decide whether
    * to start track 0.
    */
   boolean firstStart;

   /**
    * Created with the activity on the main thread, so work posted from fetch callbacks runs on
    * that thread.
    */
   private final Handler handler = new Handler();

   /**
    * URL compared by isNewHtml: a live stream whose URI equals it skips the metadata fetch and
    * gets StreamMetadata.none() at once. It is saved and restored with the instance state.
    */
   volatile String lastBad7Html;

   /**
    * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and reused by every onPrepareDialog and
    * by onSaveInstanceState to read the scroll view.
    */
   private View trackInfoView;

   /**
    * Looked up lazily on a Stopped broadcast and nulled in onStop; position broadcasts move it
    * only when it is present.
    */
   SeekBar seekBar;

   TextView timeCurrent;


   /**
    * Builds share text from the title, then album, artist and year in parentheses joined by
    * commas, then the URI when the item allows sharing it. For title "Song", album "A", no artist
    * and year "Y" the inner text is "Song (A, Y)"; without a title only the URI is used. The
    * result is wrapped in the listening_to format, even for a null item.
    */
   private String getTrackDescription(AudioItem item)
   {
      String what = "";

      if (item != null)
      {
         what = item.getTitle();
         if (what != null && what.length() > 0)
         {
            // OK, we have at least a title

            String chart = item.getAlbum();
            String rank = item.getArtist();
            String club = item.getYear();

            // first, put together the chart, rank, and club if we have any

            boolean haveChart = (chart != null && chart.length() > 0);
            boolean haveRank = (rank != null && rank.length() > 0);
            boolean haveClub = (club != null && club.length() > 0);

            // Each present part after the first is preceded by a comma, so artist only gives
            // "Title (Artist)" and album plus artist gives "Title (Album, Artist)".
            if (haveChart || haveRank || haveClub)
            {
               what += " (";
               if (haveChart)
               {
                  what += chart;
                  if (haveRank)
                  {
                     what += (", " + rank);
                  }
                  if (haveClub)
                  {
                     what += (", " + club);
                  }
               }
               else if (haveRank)
               {
                  what += rank;
                  if (haveClub)
                  {
                     what += (", " + club);
                  }
               }
               else if (haveClub)
               {
                  what += club;
               }

               what += ")";
            }

            // append the URI if the item asks for it

            if (item.isUriShareable())
            {
               if (what.length() > 0)
               {
                  what += " ";
               }
               what += item.getUri();
            }
         }
         else
         {
            // No title: fall back to the URI, turning a null or empty URI into an empty string so
            // the format call does not receive null.
            what = item.getUri();

            if (what == null || what.length() <= 0)
            {
               what = "";
            }
            else
            {
               what = item.getUri();
            }
         }
      }

      return getString(R.string.listening_to, what);
   }

   /**
    * Asks SetRingtoneService to install a playlist item as ringtone, notification or alarm sound.
    * It refuses with a toast naming the sound type when external storage is not mounted or the
    * item is a live stream, and refuses ringtones when isNotGsmPhone is false; ringtoneType must
    * be one of the three RingtoneManager types or getRingtoneTypeName throws.
    */
   private void setAudioAs(int position, int ringtoneType)
   {
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state))
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null)
      {
         AudioItem item = null;

         if (playlist.isValidIndex(position))
         {
            item = playlist.getItem(position);
         }

         if (item != null)
         {
            // check for live stream source type

            if (item.getMediaType().isLiveStream())
            {
               Toast.makeText(
                     this,
                     getString(R.string.unable_to_set_live_stream,
                           getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                     .show();
            }
            else if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
            }
            else
            {
               // The service gets the item, the playlist folder and the type; SetRingtoneReceiver
               // listens for its RINGTONE_SET and ERROR broadcasts but takes no action on either.
               Intent intent = new Intent(this, SetRingtoneService.class);

               intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER",
                     playlist.getFolder());
               intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE",
                     ringtoneType);

               startService(intent);
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Asks the playlist manager to load the saved JSON playlist if it is younger than maxAge
    * milliseconds. The answer comes back as PLAYLIST_LOADED, which installs it, or
    * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources instead.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent serviceIntent =
            new Intent(
                  "com.brivitro.usahits.Radio122214.PlaylistManager.action.LOAD",
                  null, this, Radio122214_PlaylistManager.class);

      serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
            "Radio122214_playlist.json");
      serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);

      startService(serviceIntent);
   }

   /**
    * Binds the current playlist to the list, creating the adapter on first use and swapping its
    * playlist afterwards, then restores the scroll position saved by savePosition. On a fresh
    * start it may also start playback once service and playlist are both present.
    */
   void refreshList(ListView listView)
   {
      if (listView != null)
      {
         if (getListAdapter() == null)
         {
            setListAdapter(new PlaylistAdapter(this, playlist,
                  R.layout.audio_list_row_radio122214));
         }
         else
         {
            PlaylistAdapter a =

            (PlaylistAdapter)getListAdapter();

            if (a != null)
            {
               a.setPlaylist(playlist);
            }
         }

         // listIndex and listTop come from savePosition; with no saved values the list goes to row
         // 0 at offset 0.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null)
         {
            // Restore state of list: current menu item position and scroll offset

            int index = prefs.getInt("listIndex", 0);

            int offset = prefs.getInt("listTop", 0);

            ListView lv = getListView();

            lv.setSelectionFromTop(index, offset);
         }

         // If the service is not bound yet or the playlist is missing, firstStart stays true so a
         // later refresh repeats this check.
         if (firstStart && playlist != null && audioService != null)
         {
            // now we can check to see if we must start right away if the playlist
            // has changed the currently playing song

            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Track 0 starts when the service is idle, or when it is stopped on a different
            // playlist; a stopped service already holding this playlist, or a busy one, is left
            // alone.
            if (audioService.isIdle()
                  || (audioService.isStopped() && !samePlaylist))
            {
               playTrack(0);
            }
            firstStart = false;
         }
      }
   }

   /**
    * statusText is set even when the view cannot be found, so the title still survives recreation
    * through the saved state.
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
    * Rebuilds the playlist from the track resource arrays through the playlist manager. The
    * builder output carries folder, source, mode and owner without the track resources onCreate's
    * builder sets; it is handed over through the static setCurrentPlaylist, while the four array
    * ids travel in the intent. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING later hides the
    * spinner started here.
    */
   final void expandPlaylist()
   {
      Intent serviceIntent =
            new Intent(
                  "com.brivitro.usahits.Radio122214.PlaylistManager.action.EXPAND",
                  null, this.getApplicationContext(), Radio122214_PlaylistManager.class);

      Playlist pl = new PlaylistExpander(this)
            .setFolder("Radio122214/radio_playlist_502729_504518_122214")
            .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

      // When the builder returns null nothing is sent, and the list is redrawn with whatever
      // playlist is already set.
      if (pl != null)
      {
         Radio122214_PlaylistManager.setCurrentPlaylist(pl);

         serviceIntent
               .putExtra(
                     "com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
                     R.array.Radio122214_track_files);

         serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
               R.array.Radio122214_track_titles);

         serviceIntent.putExtra(
               "com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
               R.array.Radio122214_track_descriptions);

         serviceIntent.putExtra(
               "com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
               R.array.Radio122214_track_types);

         serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
               "Radio122214_playlist.json");

         serviceIntent.putExtra(
               "com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

         startService(serviceIntent);

         // We could be waiting here for awhile

         showProgress();
      }
      else
      {
         Toast.makeText(this, R.string.unable_to_expand_playlist,
               Toast.LENGTH_LONG).show();

         refreshList(getListView());
      }
   }

   /**
    * The screen's playlist takes precedence, then the service's, and SEQUENTIAL is the default
    * when neither exists.
    */
   final PlaylistMode getPlaylistMode()
   {
      PlaylistMode mode = null;

      if (mode == null)
      {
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

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The lifecycle helper sees the back press before the default handling finishes the activity.
    */
   @Override
   public void onBackPressed()
   {
      ActivityLifecycleHelper.onBackPressed(this);

      super.onBackPressed();
   }

   /**
    * Stores the first visible row and its pixel offset in the activity's private preferences for
    * refreshList to restore. For example, row 5 scrolled 30 pixels under the top edge saves
    * listIndex 5 and listTop -30, and setSelectionFromTop(5, -30) later shows it the same way. The
    * player state and current index are stored too when a playlist exists.
    */
   private void savePosition()
   {
      // Save the position of the list

      int index = getListView().getFirstVisiblePosition();

      // This is the offset in pixels from the top of the currently
      // visible item to the top of the list. This is important in the
      // case where the first item is scrolled partially off-screen.

      int top;

      View v = getListView().getChildAt(0);

      // An empty list has no child, so the offset falls back to 0.
      if (v == null)
      {
         top = 0;
      }
      else
      {
         top = v.getTop();
      }

      // Save index and top position

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();

         if (edit != null)
         {
            edit.putInt("listIndex", index);

            edit.putInt("listTop", top);

            if (playlist != null)
            {
               edit.putString("playerState", playlist.getPlayerState().name());
               edit.putInt("currentTrack", playlist.getCurrentIndex());
            }

            // commit writes synchronously, so the values are stored before onPause returns.
            edit.commit();
         }
      }
   }

   /**
    * Also clears startProgressWhenReady so a menu built later does not start a spinner that is no
    * longer wanted.
    */
   final void hideProgress()
   {
      // No indeterminate progress needed

      if (refreshItem != null)
      {
         refreshItem.setActionView(null);
      }

      startProgressWhenReady = false;
   }

   /**
    * True only when the bound service holds the same playlist as this screen; AudioServiceReceiver
    * and the prev and next buttons use it to tell this screen's playback from another's.
    */
   final boolean isPlayingPlaylist()
   {
      return (audioService != null && playlist != null && playlist
            .isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * Refreshes title, elapsed time and play/pause buttons from the service, but only when it holds
    * this screen's playlist. While playing it schedules progressRunnable for one second later;
    * when the service is not active the time shows 0:00.
    */
   final void updatePlaybackUi()

   {

      // update play, pause, and stop buttons

      if (audioService != null && isPlayingPlaylist())

      {

         if (audioService.isActive())

         {

            // Update track title view

            if (trackTitleView == null)

            {

               setTrackTitle(audioService.getNowPlayingText());

            }

            // Update time

            int position = audioService.getCurrentPosition();

            if (position != -1)

            {

               setTimeText(TimeFormatter.format(position));

            }

            else

            {

               // 0s means we can't get the value right now

               setTimeText("0:00");

            }

            if (audioService.isPlaying())

            {

               // Kick off handler to update time a second from now

               if (timeCurrent != null)

               {

                  // If timeCurrent was never found no update is scheduled.
                  timeCurrent.postDelayed(progressRunnable, 1000);

               }

            }

         }

         else

         {

            // 0s means we can't get the value right now

            setTimeText("0:00");

         }

         updatePlayPauseButtons(audioService.isPlaying());

      }

   }

   /**
    * Play and pause are mutually exclusive: pause shows only when playing is true and the service
    * holds this screen's playlist, play shows otherwise. A service playing another playlist
    * therefore still leaves play visible here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean isPlayer = (playing && isPlayingPlaylist());

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (isPlayer)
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
           pauseButton.setVisibility(isPlayer ? View.VISIBLE: View.GONE);
          
      }
   }

   /**
    * Looks the time view up lazily and drops the text when the layout lacks it.
    */
   void setTimeText(String text)
   {
      if (timeCurrent == null)
      {
         timeCurrent = (TextView)findViewById(R.id.time_current);
      }

      if (timeCurrent != null)
      {
         timeCurrent.setText(text);
      }
   }

   /**
    * Hands the current playlist to the manager through the static setCurrentPlaylist and asks it
    * to write the JSON file; the PLAYLIST_SAVED reply is ignored by the receiver.
    */
   final void savePlaylist()
   {
      Intent serviceIntent =
            new Intent(
                  "com.brivitro.usahits.Radio122214.PlaylistManager.action.SAVE",
                  null, this, Radio122214_PlaylistManager.class);

      serviceIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
            "Radio122214_playlist.json");
      Radio122214_PlaylistManager.setCurrentPlaylist(playlist);
      startService(serviceIntent);
   }

   /**
    * Saving the scroll position on every pause lets refreshList put the list back after a later
    * load or expansion.
    */
   @Override
   protected void onPause()
   {
      ActivityLifecycleHelper.onPause(this);
      super.onPause();

      savePosition();

      retainingConfig = false;
   }

   /**
    * For an expandable playlist the manager's persisted status decides what a restart does:
    * EXPANDED expands again from resources, SAVED loads the file if younger than a day, and any
    * other status leaves the current playlist in place.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Check to see update music playlist because music list
      // may have changed.
      if (playlistExpandable)
      {
         ActivityLifecycleHelper.onRestart();

         PlaylistStatus playlistStatus =
               Radio122214_PlaylistManager.readStatus(this);

         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            // accept a saved playlist up to one day old
            loadPlaylist(86400000L);
         }
      }
   }

   /**
    * The list state is only held here; onResume applies it.
    */
   @Override
   protected void onRestoreInstanceState(Bundle in)
   {
      super.onRestoreInstanceState(in);

      listState = in.getParcelable("listState");
   }

   /**
    * listState is cleared after one use so later resumes without a saved state keep the current
    * scroll.
    */
   @Override
   protected void onResume()
   {
      super.onResume();

      if (listState != null)
      {
         ListView lv = getListView();

         // Restore state of list: current menu item position and scroll offset
         lv.onRestoreInstanceState(listState);
         listState = null;
      }

      ActivityLifecycleHelper.onResume(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance()
   {
      retainingConfig = true;

      return super.onRetainNonConfigurationInstance();
   }

   /**
    * Writes each key that onCreate and onRestoreInstanceState read back: list state, pending item,
    * lastBad7Html, the track info strings and flags, and statusText. The scroll offset is taken
    * from the dialog only while track info is showing; otherwise TrackInfoScrollY is left out and
    * restores as 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outstate)
   {
      super.onSaveInstanceState(outstate);

      ListView lv = getListView();

      listState = lv.onSaveInstanceState();

      // Save the ListView state (= includes scroll position) as a Bundle
      outstate.putParcelable("listState", listState);

      if (trackInfoItem != null)
      {
         outstate.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      outstate.putString("LastBad7Html", lastBad7Html);

      outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         View v = trackInfoView.findViewById(R.id.scrollview);

         if (v != null)
         {
            trackInfoScrollY = v.getScrollY();

            outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outstate.putString("TrackInfoTitle", trackInfoTitle);

      outstate.putString("TrackInfoAlbum", trackInfoAlbum);

      outstate.putString("TrackInfoArtist", trackInfoArtist);

      outstate.putString("TrackInfoYear", trackInfoYear);

      outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);

      outstate.putString("TrackInfoDescription", trackInfoDescription);

      outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

      outstate.putBoolean("NeedRefreshAction", needRefreshAction);

      outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outstate.putString("StatusText", statusText);

   }

   /**
    * Binds the playback service unless a bind is already pending or live, registers the three
    * receivers and refreshes the playback controls; updatePlaybackUi does nothing while
    * audioService is null.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      ActivityLifecycleHelper.onStart(this);

      ShareHelper.restoreActionBarColor(getSupportActionBar(), actionBarColor);

      playerType = PodcastPreferences.getDefaultPlayMode(this);

      if (!serviceConnected && !serviceBindRequested)
      {
         // Bind to the audio service

         serviceBindRequested = true;

         Intent intent =
            new Intent("com.brivitro.usahits.audio.action.START", null, this,
                  AudioService.class);

         intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);

         // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
         // type reach it with the bind intent.
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // AudioServiceReceiver acts on state, text, position and error broadcasts and does nothing
      // for TRACK_CHANGED.
      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter =
               new IntentFilter(
                     "com.brivitro.usahits.broadcast.STATE_CHANGED");

         intentFilter
               .addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");

         intentFilter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");

         intentFilter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");

         intentFilter.addAction("com.brivitro.usahits.broadcast.ERROR");

         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter intentFilter =
               new IntentFilter(
                     "com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");

         intentFilter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");

         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
         {
            registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      // Receives the load, save, expand and error results of requests sent by loadPlaylist,
      // savePlaylist and expandPlaylist.
      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter =
               new IntentFilter(
                     "com.brivitro.usahits.Radio122214.PlaylistManager.broadcast.PLAYLIST_LOADED");

         intentFilter
               .addAction("com.brivitro.usahits.Radio122214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

         intentFilter
               .addAction("com.brivitro.usahits.Radio122214.PlaylistManager.broadcast.PLAYLIST_SAVED");

         intentFilter
               .addAction("com.brivitro.usahits.Radio122214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

         intentFilter.addAction("com.brivitro.usahits.Radio122214.PlaylistManager.broadcast.ERROR");

         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
         {
            registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      updatePlaybackUi();
   }

   /**
    * Saves the playlist unless the manager is busy, cancels cache sync, unbinds and unregisters
    * what onStart set up, and drops cached views. Clearing both bind flags lets the next onStart
    * bind again.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         // No save is queued while the manager is still saving or expanding.
         if (!Radio122214_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceConnected)
      {
         // Detach our existing connection.

         unbindService(audioConnection);

         serviceConnected = false;

         serviceBindRequested = false;
      }

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitleView = null;

      seekBar = null;

      hideProgress();

      ActivityLifecycleHelper.onStop(this);

   }

   /**
    * The connection callbacks live in AudioServiceConnectionB, which receives this activity.
    */
   private ServiceConnection audioConnection = new AudioServiceConnectionB(this);

   private ServiceConnection cacheConnection =
         new Radio122214CacheConnection(this);

   /**
    * Plays the tapped row; an index that is negative after adding listOffset is ignored.
    */
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      int playPosition = listOffset + position;

      if (playPosition >= 0)
      {
         playTrack(playPosition);
      }

      super.onListItemClick(l, v, position, id);
   }

   /**
    * Inflates the list layout and control strip, wires the transport buttons, styles the action
    * bar and restores saved state. It then starts the playlist in one of three ways: load through
    * the manager when the track resources are expandable, build it directly otherwise, or, when
    * the manager is already loading or expanding, wait for its broadcast.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.audio_list);

      // The stub inflates radio_controls; setInflatedId(-1) passes View.NO_ID, so the inflated
      // root keeps the id from its own layout.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);

         stub.setInflatedId(-1);

         View inflated = stub.inflate();

         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
         else
         {
            TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
            if (trackTitle != null)
            {
               try
               {
                  // parseColor throws IllegalArgumentException for a string it cannot parse; the
                  // title then keeps its layout colour.
                  trackTitle.setTextColor(Color.parseColor("#bebebe"));
               }
               catch (IllegalArgumentException e)
               {
                  // ignore, no change
               }
            }
         }
      }
      // Each button is looked up once and routed to onClick; a layout without that button simply
      // skips it.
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
      
      if (actionBarColor == -1)
      {
         actionBarColor = ShareHelper.getThemeId(this);
      }

      ActionBar ab = getSupportActionBar();

      if (ab != null)
      {
         ShareHelper.setupActionBar(ab, false, actionBarStyler.getTitle(this, "list"));

         ShareHelper.applyActionBarColor(this, ab, actionBarColor);
      }

      ListView listView = getListView();

      // Long-presses on rows open the menu built by onCreateContextMenu.
      registerForContextMenu(listView);

      View backgroundFrostOverlay =  findViewById(R.id.background_frosting);
      if (backgroundFrostOverlay != null)
      {
         backgroundFrostOverlay.setBackgroundColor(2134061875);
      }
      
      // needLoad becomes true when a track info fetch was pending at save time.
      boolean needLoad = false;

      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBad7Html = savedInstanceState.getString("LastBad7Html");

         if (showDebug)
         {
            String text = ("got mLastBad7Html: " + lastBad7Html);
         }

         // A saved pending item means a fetch was interrupted; needLoad then makes the load below
         // use age 0.
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null)
         {
            needLoad = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

         trackInfoYear = savedInstanceState.getString("TrackInfoYear");

         trackInfoShoutcast =
               savedInstanceState.getString("TrackInfoShoutcast");

         trackInfoDescription =
               savedInstanceState.getString("TrackInfoDescription");

         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The restored title is applied through setTrackTitle so it shows at once.
         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         startProgressWhenReady =
               savedInstanceState
               .getBoolean("StartProgressWhenActionReady");

         needRefreshAction =
               savedInstanceState
               .getBoolean("NeedRefreshAction");

         playlistExpandable =
               savedInstanceState
               .getBoolean("PlaylistIsExpandable");
      }

      // Only a start without saved state may auto-play track 0 in refreshList.
      firstStart = (savedInstanceState == null);

      // When the manager is idle this screen starts the load itself; otherwise the running load or
      // expansion will broadcast its result.
      if (!Radio122214_PlaylistManager.isLoadingOrExpanding(this))
      {
         // The assignment stores the isExpandable result in playlistExpandable and tests it in one
         // step.
         if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio122214_track_types,
               R.array.Radio122214_track_files))
         {
            needRefreshAction = true;

            // Load a saved playlist no more than 24 hours old
            long age = (!showingTrackInfo && !needLoad)
                  ? 86400000L : 0;
                  // A pending track info item or a showing dialog gives age 0 instead of the
                  // one-day limit.
                  loadPlaylist(age);
         }
         else
         {
            // Non-expandable resources: the playlist is built in place from the four track arrays
            // and shown at once, with no manager round trip.
            playlist = new PlaylistExpander(this)
                  .setFolder("Radio122214/radio_playlist_502729_504518_122214")
                  .setTrackResources(this, R.array.Radio122214_track_files,
                        R.array.Radio122214_track_titles,
                        R.array.Radio122214_track_descriptions,
                        R.array.Radio122214_track_types)
                  .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                  .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

            refreshList(listView);
         }
      }
      else
      {
         // A recreated activity already restored these flags; a fresh one recomputes them while
         // the manager works.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable =
                  Playlist.isExpandable(this, R.array.Radio122214_track_types,
                        R.array.Radio122214_track_files);
         }

         // Only an expansion shows the spinner; a plain load does not.
         if (Radio122214_PlaylistManager.isExpanding(this))
         {
            showProgress();
         }
      }

      // Volume keys on this screen adjust the music stream even when nothing plays.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      ActivityLifecycleHelper.onCreate(this,
            (LinearLayout)findViewById(R.id.contentLayout));

      UiHelper.setup(this);

      // The display rotation at creation is kept in rotation.
      WindowManager wm =
            (WindowManager)(getSystemService(Context.WINDOW_SERVICE));

      Display display = wm.getDefaultDisplay();

      if (display != null)
      {
         rotation = display.getRotation();
      }
   }

   /**
    * The menu item's id carries the row position and its group id the action: 1 ringtone, 2
    * notification, 3 alarm, 4 share, 6 track info, 11 and 12 download with and without autoplay,
    * 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 remove cache entry, 19 delete. An
    * unknown group, or an item id of -1, goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item)
   {
      int itemId = item.getItemId();

      boolean handled;

      if (itemId != -1)
      {
         int index = listOffset + itemId;

         switch (item.getGroupId())
         {
         case 1:
            if (ringtoneEnabled)
            {
               setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (notificationEnabled)
            {
               setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (alarmEnabled)
            {
               setAudioAs(index, RingtoneManager.TYPE_ALARM);
            }
            break;
         case 4:
            if (shareEnabled)
            {
               Intent shareIntent;

               if (playlist != null)
               {
                  AudioItem selected = playlist.getItem(index);

                  if (selected != null)
                  {
                     String text = getTrackDescription(selected);

                     // Falls back to the station name when the description comes out empty.
                     if (text.length() == 0)
                     {
                        text = getString(R.string.listening_to,
                              ShareHelper.getStationName(this, actionBarColor));
                     }

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();

                     shareIntent = null;
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                  shareIntent = null;
               }

               if (shareIntent != null)
               {
                  startActivity(shareIntent);
               }
            }
            break;
         // Track info stores the item and opens the fetching dialog; its onPrepareDialog starts
         // the actual fetch.
         case 6:
            if (playlist != null)
            {
               AudioItem selected = playlist.getItem(index);

               if (selected != null)
               {
                  selected.getMediaType().isLiveStream();

                  trackInfoItem = selected;

                  showDialog(DIALOG_FETCHING_TRACK_INFO);
               }
            }
            break;
         case 11:
            if (playlist != null)
            {
               AudioItem selected = playlist.getItem(index);

               // Only cacheable items that are not live streams are downloaded; with a bound cache
               // service the call is direct, otherwise the service is started with the URI and
               // AUTOPLAY true.
               if (selected != null && selected.isCacheable()
                     && !selected.getMediaType().isLiveStream())
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(selected.getUri(), false, true);
                  }
                  else
                  {
                     Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.brivitro.usahits.extra.FROM_URI", selected.getUri());
                     intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);

                     startService(intent);
                  }
               }
            }
            break;
         case 12:
            if (playlist != null)
            {
               AudioItem selected = playlist.getItem(index);

               // Same as group 11 but with AUTOPLAY false, and the direct call's last argument
               // false as well.
               if (selected != null && selected.isCacheable()
                     && !selected.getMediaType().isLiveStream())
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(selected.getUri(), false, false);
                  }
                  else
                  {
                     Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.brivitro.usahits.extra.FROM_URI", selected.getUri());
                     intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);

                     startService(intent);
                  }
               }
            }
            break;
         case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null)
            {
               AudioItem selected = playlist.getItem(index);

               if (selected != null)
               {
                  audioCacheService.cancelDownload(selected.getUri());
               }
            }
            break;
         case 14:
            playTrack(index);
            break;
         case 15:
            playTrack(index);
            break;
         case 16:
            // Pause acts only on the row that is the current track of the playlist the service
            // holds; refreshPlaylist and autoplay off are applied before the pause action is sent.
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
            {
               audioService.refreshPlaylist();
               audioService.setAutoPlay(false);

               startService(new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass()));
            }
            break;
         case 17:
            // Stop uses the same check and preparation as pause.
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
            {
               audioService.refreshPlaylist();
               audioService.setAutoPlay(false);

               startService(new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass()));
            }
            break;
         case 18:
            if (audioService != null && playlist != null)
            {
               boolean changed;

               // For the current track the service first clears it, then the cache entry is
               // removed if the cache service is bound; for any other row only the cache entry is
               // removed, and only with the cache service bound. Either path redraws the list.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
               {
                  audioService.refreshPlaylist();
                  audioService.setAutoPlay(false);
                  audioService.clearCurrentTrack();

                  if (audioCacheService != null)
                  {
                     audioCacheService.removeEntry(playlist.getEntry(index), 0);
                  }

                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.removeEntry(playlist.getEntry(index), 0);

                  changed = true;
               }
               else
               {
                  changed = false;
               }

               if (changed)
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
               AudioItem selected = playlist.getItem(index);

               if (selected != null)
               {
                  // Deletion goes through the bound cache service if present, else through a
                  // DELETE intent with the URI.
                  if (audioCacheService != null)
                  {
                     audioCacheService.delete(selected.getUri());
                  }
                  else
                  {
                     Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.brivitro.usahits.extra.FROM_URI", selected.getUri());

                     startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         handled = true;
      }
      else
      {
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v,
         ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      // ListView long-presses supply AdapterContextMenuInfo, which this cast depends on.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

      int index = info.position + listOffset;

      // Entries are added only for a valid playlist index; each stores the raw list position as
      // its item id for onContextItemSelected.
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            menu.setHeaderTitle(item.getTitle());

            menu.add(6, info.position,
                  0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && isNotGsmPhone())
         {
            menu.add(1, info.position, 0,
                  R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(2, info.position, 0,
                  R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(3, info.position, 0,
                  R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(4, info.position, 0,
                  R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Returns true when no TelephonyManager is available or the phone type is anything other than
    * PHONE_TYPE_NONE, such as GSM or CDMA; a device without a phone radio returns false.
    */
   private boolean isNotGsmPhone()
   {
      TelephonyManager tManager =
            (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

      return (tManager == null)
            || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * The platform calls this once per id for showDialog and keeps the dialog, so later shows go
    * only through onPrepareDialog; that is why the fetch starts there rather than here.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
      case 0:
         dialog = DialogFactory.create(this);
         break;
      case DIALOG_FETCHING_TRACK_INFO:
         final ProgressDialog progress = new ProgressDialog(this);

         dialog = progress;

         String message = getString(R.string.getting_track_info);

         progress.setMessage(message);

         progress.setIndeterminate(true);

         // Cancelling the spinner hands control to Radio122214TaskCancelListener with this
         // activity.
         progress
         .setOnCancelListener(new Radio122214TaskCancelListener(this));

         break;
      case DIALOG_TRACK_INFO:
         // Kept in trackInfoView so onPrepareDialog can refill it and onSaveInstanceState can read
         // its scroll.
         trackInfoView = LayoutInflater.from(this)
         .inflate(R.layout.audio_track_info, null);

         dialog = new AlertDialog.Builder(this)
         .setTitle(R.string.track_info_dialog_title)
         .setView(trackInfoView)
         .setPositiveButton(android.R.string.ok,

               new Radio122214OkListener(this))

               .setOnCancelListener(new Radio122214DismissListener(this))

               .create();

         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   /**
    * Runs on every show. For DIALOG_TRACK_INFO it copies the trackInfo* strings into the view,
    * hiding each section whose value is empty; for DIALOG_FETCHING_TRACK_INFO it starts a fetch
    * for trackInfoItem chosen by item kind, so every show of the spinner starts a new fetch.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      AudioItem item;

      if (id == DIALOG_TRACK_INFO)
      {
         // Nothing is filled unless showingTrackInfo is set and the view exists.
         if (showingTrackInfo && trackInfoView != null)
         {
            {
               TextView text =
                     (TextView)trackInfoView.findViewById(R.id.title_text);
               if (text != null)
               {
                  // An empty title shows the track_has_no_title text instead of hiding the field.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  {
                     text.setText(trackInfoTitle);
                  }
                  else
                  {
                     text.setText(getString(R.string.track_has_no_title));
                  }
               }
            }

            // show artist if
            // there is one
            {
               // Artist, album, year, shoutcast and description follow one pattern: heading,
               // divider and text are shown together for a non-empty value and all hidden
               // otherwise. applyTrackInfo sets artist, album and year to empty strings, so those
               // three stay hidden for its results.
               View heading =
                     trackInfoView.findViewById(R.id.artist_heading);

               View line = trackInfoView.findViewById(R.id.artist_line);

               TextView text =
                     (TextView)trackInfoView.findViewById(R.id.artist_text);

               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (text != null)
                  {
                     text.setText(trackInfoArtist);

                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
            }

            // show album if
            // there is one
            {
               View heading = trackInfoView.findViewById(R.id.album_heading);

               View line = trackInfoView.findViewById(R.id.album_line);

               TextView text =
                     (TextView)trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (text != null)
                  {
                     text.setText(trackInfoAlbum);

                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
            }

            // show year if
            // there is one
            {
               View heading = trackInfoView.findViewById(R.id.year_heading);

               View line = trackInfoView.findViewById(R.id.year_line);

               TextView text =
                     (TextView)trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (text != null)
                  {
                     text.setText(trackInfoYear);

                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
            }

            // show shoutcast info if
            // there is one
            {
               View heading =
                     trackInfoView.findViewById(R.id.shoutcast_heading);

               View line = trackInfoView.findViewById(R.id.shoutcast_line);

               TextView text =
                     (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null
                     && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (text != null)
                  {
                     text.setText(trackInfoShoutcast);

                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
            }

            // show description
            // if there is one
            {
               View heading =
                     trackInfoView.findViewById(R.id.description_heading);

               View line = trackInfoView.findViewById(R.id.description_line);

               TextView text =
                     (TextView)trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null
                     && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (text != null)
                  {
                     text.setText(trackInfoDescription);

                     text.setVisibility(View.VISIBLE);

                     final ScrollView scrollView =
                           (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                     // The scroll position is restored by a posted task, so it runs after this
                     // prepare step has set the new text.
                     if (scrollView != null)
                     {
                        scrollView.post(

                              new Radio122214ScrollTask(this, scrollView));
                     }
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (text != null)
                  {
                     text.setVisibility(View.GONE);
                  }
               }
            }
         }
      }
      else if (id == DIALOG_FETCHING_TRACK_INFO)
      {
         item = trackInfoItem;
         if (item != null)
         {
            // Live streams fetch stream metadata from the item's URI; a URI equal to lastBad7Html,
            // or a null URI, skips the fetch and reports StreamMetadata.none() at once.
            if (item.getMediaType().isLiveStream())
            {
               // fetch the stream metadata unless the URL matches lastBad7Html
               String html = item.getUri();

               boolean newHtml = isNewHtml(html);
               if (newHtml)
               {
                  trackInfoItem = item;

                  trackInfoTask =

                        new MetadataFetchTask(
                              new Radio122214ItemLoadCallback(this,
                                    item));

                  ((MetadataFetchTask)trackInfoTask).execute(item.getUri());
               }
               else
               {
                  onTrackInfoResult(item, StreamMetadata.none());
               }
            }
            else
            {
               trackInfoItem = item;

               Radio122214DialogResultCallback listener = new Radio122214DialogResultCallback(this, item);

               // Asset items are opened through AssetManager.openFd, with the playlist folder
               // prefixed when it is non-empty: folder "music" and URI "a.mp3" open "music/a.mp3".
               if (item.isAsset())
               {
                  // use asset gatherer

                  trackInfoTask =
                        new AssetTrackInfoTask(listener);

                  try
                  {
                     String file = item.getUri();

                     String folder = playlist != null ? playlist.getFolder() : null;

                     if (folder != null && (!"".equals(folder)))
                     {
                        file = folder + "/" + file;
                     }

                     ((AssetTrackInfoTask)trackInfoTask)
                     .execute(getAssets().openFd(file));
                  } catch (IOException e)
                  {
                     // openFd failed: the task and item are cleared and Radio122214TrackLoadedTask
                     // is posted with the item instead of running a fetch.
                     e.printStackTrace();

                     trackInfoTask = null;

                     trackInfoItem = null;

                     if (handler != null)
                     {

                        handler.post(new Radio122214TrackLoadedTask(this,
                              item));
                     }
                  }
               }
               else
               {
                  // Any other item is fetched over HTTP from its URI.
                  trackInfoTask =
                        new HttpTrackInfoTask(listener);

                  ((HttpTrackInfoTask)trackInfoTask).execute(item.getUri());
               }
            }
         }
         else if (handler != null)
         {
            // No pending item: an error toast task is posted instead.
            handler.post(new Radio122214ToastErrorTask(this));
         }
      }
   }

   /**
    * Null never counts as new, so a live stream without a URI takes the no-fetch path.
    */
   boolean isNewHtml(String html)
   {
      return (html != null && !(html.equals(lastBad7Html)));
   }

   /**
    * True only with a bound cache service, a non-empty URI and an existing file at the service's
    * cache path for that URI.
    */
   boolean isCached(String uri)
   {
      return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getCachePath(uri)).exists();
   }

   /**
    * Cancels any running fetch with interruption and drops the pending item and the service
    * reference.
    */
   @Override
   protected void onDestroy()
   {
      ActivityLifecycleHelper.onDestroy(this);

      super.onDestroy();

      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;

      this.audioService = null;

      if (frostingView != null)
      {
         frostingView.setImageDrawable(null);

         frostingView.setBackgroundDrawable(null);
         frostingView = null;
      }
   }

   /**
    * Stop, refresh, share and goto_current_track are always consumed, repeat items only when a
    * playlist exists. The shuffle items change the mode but leave handled false, so
    * ShareHelper.handleOptionsItem and then the superclass still see them, as does anything else
    * left unconsumed.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
      case R.id.stop:
         if (audioService != null)
         {
            startService(

                  new Intent(

                        (audioService.getStopAction()),
                        null,
                        this,
                        audioService.getClass()));
         }
         handled = true;
         break;

      case R.id.refresh:
         // Saving the position first lets refreshList restore it when the expansion's broadcast
         // arrives.
         savePosition();

         expandPlaylist();

         handled = true;
         break;

      case R.id.share:
         startActivity(createShareIntent());

         handled = true;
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
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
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
            handled = true;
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
            handled = true;
         }
         else
         {
            handled = false;
         }
         break;

      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

         handled = true;
         break;

      default:
         handled = false;
         break;

      }

      if (!handled)
      {
         handled =
               handled || ShareHelper.handleOptionsItem(this, item);
      }

      if (!handled)
      {
         handled = handled || super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Inflates the list menu and then the default menu. The share action provider is set up only
    * when showShare is set, otherwise the share item is removed; the refresh item is kept only
    * when needRefreshAction is set, and a spinner requested earlier through startProgressWhenReady
    * starts now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getSupportMenuInflater();

      ShareActionProvider shareActionProvider;

      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (showShare)
      {
         MenuItem item =

         menu.findItem(R.id.share);

         if (item != null)
         {
            shareActionProvider =

            (ShareActionProvider)item.getActionProvider();

            if (shareActionProvider != null)
            {
               shareActionProvider.setShareHistoryFileName(
                     "share_history.xml");

               Intent shareIntent = createShareIntent();

               shareActionProvider.setShareIntent(shareIntent);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      inflater.inflate(R.menu.default_options_menu, menu);

      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady)
         {
            showProgress();
         }
      }
      else
      {
         refreshItem = null;

         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Share text prefers the service: when it is active, a now-playing text other than no_track
    * becomes the listening_to text and a shareable current item's URI is appended after a space.
    * Otherwise the playlist's current item is described by getTrackDescription. If all of that
    * gives an empty string, the station name is used.
    */
   private Intent createShareIntent()
   {
      String text = "";

      // First check if the service has a track
      if (audioService != null && audioService.isActive())
      {
         String title = audioService.getNowPlayingText();
         if (title != null && title.length() > 0
               && !title.equals(getString(R.string.no_track)))
         {
            text = getString(R.string.listening_to, title);
         }

         AudioItem item = audioService.getCurrentItem();
         if (item != null && item.isUriShareable())
         {
            if (text.length() > 0)
            {
               text += " ";
            }
            text += item.getUri();
         }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
         // A current index of -1 means no current track, so this branch is skipped for it.
         text = getTrackDescription(playlist.getCurrentItem());
      }

      if (text.length() == 0)
      {
         text = getString(R.string.listening_to,
               ShareHelper.getStationName(this, actionBarColor));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");

      intent.putExtra(Intent.EXTRA_TEXT, text);

      return intent;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Marks index as current, hands this playlist to the service with autoplay off and sends the
    * play action with TRACK_INDEX. The item comes from the list adapter; with no item or no
    * service nothing is sent. If the service is not connected yet, the same play intent is also
    * used to bind.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      AudioItem Item = (AudioItem)getListAdapter().getItem(index);

      if (Item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.refreshPlaylist();
         audioService.setAutoPlay(false);

         Intent intent =
               new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

         intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);

         startService(intent);

         // Makes setTrackTitle and updatePlaybackUi look the title view up again and reload the
         // text.
         trackTitleView = null;

         // Bind to the service if not yet connected, otherwise refresh the UI
         if (!serviceConnected)
         {
            serviceBindRequested = true;

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   /**
    * Without the refresh item yet, the request is remembered and onCreateOptionsMenu starts the
    * spinner once the item exists.
    */
   private void showProgress()
   {
      if (refreshItem != null)
      {
         refreshItem
               .setActionView(R.layout.actionbar_indeterminate_progress);

         startProgressWhenReady = false;
      }
      else
      {
         // waiting for option menu to be built
         startProgressWhenReady = true;
      }
   }

   /**
    * Receives a fetch result; the task and item are cleared first so a new fetch can begin, and
    * the result is posted to handler as a TrackLoadedRunnableB so it runs on the main thread.
    */
   void onTrackInfoResult(AudioItem item, StreamMetadata metadata)
   {
      // at this point we're done with the track info task
      trackInfoTask = null;

      trackInfoItem = null;

      if (handler != null)
      {
         handler.post(new TrackLoadedRunnableB(this, item, metadata));
      }
   }

   /**
    * Shows the play or pause button that matches the service's playback state.
    */
   void syncPlaybackState()
   {
      if (audioService != null)
      {
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * The repeat mode the connections hand to the service on bind.
    */
   RepeatMode defaultRepeatMode()
   {
      return RepeatMode.OFF;
   }

   void releaseCache()
   {
      audioCacheService = null;
   }

   /** The track info fetch has ended or was cancelled. */
   void clearTrackInfoTask()
   {
      trackInfoTask = null;
   }

   void clearPendingTrackItem()
   {
      trackInfoItem = null;
   }

   /** New track info opens the dialog at its top. */
   void prepareTrackInfoDialog()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Turns a fetch result into dialog text. With real metadata the title gains two line separators
    * and the stream's song title when it has one, and the shoutcast text lists online status (any
    * nonzero status counts as online), current and unique listeners, peak, maximum and bitrate,
    * one per line. With null or StreamMetadata.none() the title is the item's own and the
    * shoutcast text is empty.
    */
   void applyTrackInfo(AudioItem item, StreamMetadata metadata)
   {
      if (metadata != null && metadata != StreamMetadata.none())
      {
         String newline = System.getProperty("line.separator");

         if (metadata.getSongTitle().length() > 0)
         {
            trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
         }
         else
         {
            trackInfoTitle = item.getTitle();
         }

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
      else
      {
         trackInfoTitle = item.getTitle();

         trackInfoShoutcast = "";
      }

      trackInfoArtist = "";

      trackInfoAlbum = "";

      trackInfoYear = "";

      trackInfoDescription = item.getDescription();
   }

   /**
    * Reconciles the service with a newly loaded or expanded playlist. A service playlist that is
    * not the same playlist makes it return without touching the service. Otherwise the new
    * playlist takes the service's current track and playback state before the service receives it;
    * a service with no playlist simply receives it.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // If the service is playing, check to see if either the
      // whole playlist or the current track need to be restored
      // to the service.

      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            // prepareComparison is called before each contentEquals check.
            Playlist.prepareComparison();

            // if it is not equal to, go through the more detailed check
            if (!servicePlaylist.contentEquals(playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // The service's own index is kept when it still points at the item it is playing;
               // otherwise that item is searched in the new playlist, first as the same object,
               // then by URI. An item at index 3 of the old list and 5 of the new one moves the
               // new current index to 5; found by neither search, the index is -1 and the new
               // playlist keeps its own.
               int trackIndex = servicePlaylist.getCurrentIndex();

               if (trackIndex == -1
                     || !AudioItem.same(servicePlaylist.getItem(trackIndex),
                           audioService.getCurrentItem()))
               {
                  AudioItem currentStreamItem = audioService.getCurrentItem();

                  if (currentStreamItem != null)
                  {
                     // try to find same object inside new playlist
                     trackIndex = newPlaylist.indexOf(currentStreamItem);

                     if (trackIndex == -1)
                     {
                        // try to find same URI inside playlist
                        trackIndex = newPlaylist.indexOfUri(currentStreamItem.getUri());
                     }
                  }
                  else
                  {
                     trackIndex = -1;
                  }
               }

               // finally, see if we should change the new playlist's current index
               if (newPlaylist.isValidIndex(trackIndex))
               {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }

            // The playback state is copied even when the contents matched.
            newPlaylist.setPlaybackState(audioService.getPlaybackState());
         }

         audioService.setPlaylist(newPlaylist);
         audioService.refreshPlaylist();
      }
   }

   /**
    * Applies the mode to this screen's playlist and the service's, persists its name under
    * PLAYLIST_MODE in the shared preferences file, and shows the toast text when given; the
    * options menu passes null, so only the shuffle button shows a toast.
    */
   private void setPlaylistMode(PlaylistMode mode, String toast)
   {
      if (playlist != null)
      {
         playlist.setPlaylistMode(mode);
      }

      Playlist servicePlaylist = null;

      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.setPlaylistMode(mode);
      }

      // Persist the selection

      SharedPreferences prefs =
            getSharedPreferences(
                  "com.brivitro.usahits.AudioActivity",
                  Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();

         if (ed != null)
         {
            ed.putString("PLAYLIST_MODE", mode.name());

            ed.commit();
         }
      }

      if (toast != null && toast.length() > 0)
      {
         showToast(toast);
      }
   }

   /**
    * Same pattern for repeat mode: service first, then this playlist, then REPEAT_MODE in the same
    * preferences file. The repeat button passes toast text, the options menu passes null.
    */
   private void setRepeatMode(RepeatMode mode, String toast)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.setRepeatMode(mode);
      }

      // Persist the selection

      SharedPreferences prefs = getSharedPreferences(
            "com.brivitro.usahits.AudioActivity",
            Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();

         if (ed != null)
         {
            ed.putString("REPEAT_MODE", mode.name());

            ed.commit();
         }
      }

      if (toast != null && toast.length() > 0)
      {
         showToast(toast);
      }
   }

   /**
    * Reuses one Toast, created with empty text on first use; empty or null messages are dropped.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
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
    * Maps the three RingtoneManager types to display names; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      String name = "";

      switch (ringtoneType)
      {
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
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
   }

   /**
    * Play hands this playlist to the service and plays its current index, or 0 with no playlist;
    * pause and stop just send the service's action. Prev and next go through the service only when
    * it plays this screen's playlist; otherwise they move this playlist's cursor and redraw the
    * list without starting playback.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         
         if (id==R.id.play){
            if (audioService != null)
            {
                  audioService.setPlaylist(playlist);

                  audioService.refreshPlaylist();

               Intent intent =
                     new Intent((audioService.getPlayAction()), null, this,
                           audioService.getClass());

               int position = playlist != null ? playlist.getCurrentIndex() : 0;

               intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", position);

               intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);

               startService(intent);
            }
            }
         else if (id==R.id.pause){
            if (audioService != null)
            {
               Intent intent =
                        new Intent((audioService.getPauseAction()), null, this,
                              audioService.getClass());

               startService(intent);
            }
         }
         else if (id==R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent =  new Intent((audioService.getStopAction()), null, this, audioService.getClass());

               startService(intent);
            }
         }
        
         else if (id == R.id.prev)
         {
            if (isPlayingPlaylist())
            {
               startService(

                     new Intent(
                           (audioService.getPreviousAction()),
                           null,
                           this,
                           audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.moveToPrevious();

               BaseAdapter adapter = (BaseAdapter)getListAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               startService(

                     new Intent(
                           (audioService.getNextAction()),
                           null,
                           this,
                           audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.moveToNext(AdvanceReason.MANUAL);

               BaseAdapter adapter = (BaseAdapter)getListAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();

               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
         }
         
         
         else if (id == R.id.indicator_shuffle_box)
         {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
            {
               setPlaylistMode(PlaylistMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setPlaylistMode(PlaylistMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat_box)
         {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist.
            RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

            switch (mode)
            {
            case OFF:
               setRepeatMode(RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               setRepeatMode(RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
               break;

            case ALL_TRACKS:
               setRepeatMode(RepeatMode.OFF,
                     getString(R.string.repeat_is_off));
               break;

            default:
               break;
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {

      }
   }

   /**
    * Installs the manager's results. For LOADED and EXPANDED, updateService is decided before the
    * field is replaced, so it is true when the service has no playlist or holds the old one. The
    * playlist mode is also read before replacement and carried over, while repeat is reset to OFF.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.brivitro.usahits.Radio122214.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action))
         {
            boolean updateService =
                  audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));

            RepeatMode repeatMode = RepeatMode.OFF;

            PlaylistMode playlistMode = getPlaylistMode();

            Playlist loaded = Radio122214_PlaylistManager.getCurrentPlaylist();

            if (loaded != null)
            {
               playlist = loaded;

               playlist.setRepeatMode(repeatMode);

               playlist.setPlaylistMode(playlistMode);

               syncServicePlaylist(playlist);

               refreshList(getListView());

               savePlaylist();

               if (updateService)
               {
                  audioService.setPlaylist(playlist);

                  audioService.refreshPlaylist();
               }

               // After the refresh, a service paused on this playlist restarts the ticker, as a
               // Paused broadcast would.
               updatePlaybackUi();

               // if the playlist is in place and paused, kick off the ticker

               if (audioService != null && isPlayingPlaylist()
                     && audioService.getPlaybackState() == PlaybackState.Paused)
               {
                  if (progressTicker != null)
                  {
                     progressTicker.start();
                  }
               }
            }
         }
         else if ("com.brivitro.usahits.Radio122214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action))
         {
            // The playlist was not saved or had expired, so expand now

            expandPlaylist();
         }
         else if ("com.brivitro.usahits.Radio122214.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action))
         {
            boolean updateService =
                  audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));

            RepeatMode repeatMode = RepeatMode.OFF;

            PlaylistMode playlistMode = getPlaylistMode();

            Playlist expanded = Radio122214_PlaylistManager.getCurrentPlaylist();

            if (expanded != null)
            {
               playlist = expanded;

               playlist.setRepeatMode(repeatMode);

               playlist.setPlaylistMode(playlistMode);

               syncServicePlaylist(playlist);

               refreshList(getListView());

               if (updateService)
               {
                  audioService.setPlaylist(playlist);

                  audioService.refreshPlaylist();
               }
            }

            // The spinner from expandPlaylist is hidden even when no expanded playlist was
            // available.
            hideProgress();
         }
         else if ("com.brivitro.usahits.Radio122214.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action))
         {
            // do nothing
         }
         else if ("com.brivitro.usahits.Radio122214.PlaylistManager.broadcast.ERROR"
               .equals(action))
         {
            // STATUS must name a PlaylistStatus constant, since valueOf throws
            // IllegalArgumentException for any other string; only ERROR_EXPANDING has an effect,
            // hiding the spinner.
            String status =
                  intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");

            if (status != null)
            {

               PlaylistStatus playlistStatus =
                     PlaylistStatus.valueOf(status);

               switch (playlistStatus)
               {
               case ERROR_EXPANDING:
                  hideProgress();
                  break;


               default:
                  break;

               }
            }
         }
      }

   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action))
         {
         }
      }

   }

   /**
    * Mirrors service broadcasts into the controls, ignoring all of them unless the service holds
    * this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlayingPlaylist())
         {
            if ("com.brivitro.usahits.broadcast.STATE_CHANGED"
                  .equals(action))
            {
               String state =
                     intent.getStringExtra("com.brivitro.usahits.extra.STATE");

               int playerType =
                     intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);

               // STATE must name a PlaybackState constant; valueOf throws for any other string.
               PlaybackState audioState = PlaybackState.valueOf(state);

               switch (audioState)
               {

               // Preparing shows pause, stops the ticker, makes the time visible and resets seek
               // bar and time to zero.
               case Preparing:
            
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
            
                  updatePlayPauseButtons(true);
            
                  if (progressTicker != null && timeCurrent != null)

                  {

                     progressTicker.stop();

                     timeCurrent.setVisibility(View.VISIBLE);

                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
            
                  setTimeText("0:00");
            
                  break;

               // Stopped resets the seek bar, looking it up if needed, shows play, and blanks the
               // title unless it already shows the no_track text.
               case Stopped:
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setTimeText("0:00");

                  updatePlayPauseButtons(false);

                  if (progressTicker != null && timeCurrent != null)

                  {

                     progressTicker.stop();

                     timeCurrent.setVisibility(View.VISIBLE);

                  }

                  if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }

                  break;

               // Playing reloads the controls through updatePlaybackUi, which also schedules the
               // next time update.
               case Playing:
                  updatePlaybackUi();

                  updatePlayPauseButtons(true);

                  if (progressTicker != null && timeCurrent != null)

                  {

                     progressTicker.stop();

                     timeCurrent.setVisibility(View.VISIBLE);

                  }

                  break;

               // Paused shows play and starts the ticker; the other states stop it.
               case Paused:
                  updatePlayPauseButtons(false);

                  if (progressTicker != null)
                  {
                     progressTicker.start();
                  }

                  break;

               default:
                  break;
               }
               // Each state change redraws the list rows for the new state.
               BaseAdapter adapter = (BaseAdapter)getListAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();

               }
            }
            else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED"
                  .equals(action))
            {
               // The position goes to the seek bar only when it exists; the time text is updated
               // either way. A missing extra counts as 0.
               if (seekBar != null)
               {
                  int httpPosition =
                        intent.getIntExtra(

                              "com.brivitro.usahits.extra.SEEK_POSITION",
                              0);

                  seekBar.setProgress(httpPosition);

                  setTimeText(TimeFormatter.format(httpPosition));
               }
               else
               {
                  int httpPosition =
                        intent.getIntExtra(

                              "com.brivitro.usahits.extra.SEEK_POSITION",
                              0);

                  setTimeText(TimeFormatter.format(httpPosition));
               }
            }
            else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED"
                  .equals(action))
            {
               String text =
                     intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");

               // An empty text becomes no_track. While the service is stopped and the title shows
               // something other than no_track, the new text is replaced by an empty string: a
               // stopped service showing "Song A" that announces "Song B" blanks the title
               // instead.
               if (text == null || text.length() == 0)
               {
                  text = getString(R.string.no_track);
               }
               else if (audioService != null
                     && audioService.getPlaybackState() == PlaybackState.Stopped)
               {
                  // only retain "Not playing..." if in the Stopped state

                  if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                  {
                     text = "";
                  }
               }

               setTrackTitle(text);
            }
            else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED"
                  .equals(action))
            {

            }
            else if ("com.brivitro.usahits.broadcast.ERROR".equals(action))
            {

               // Any error message replaces the title; a broadcast without one leaves it
               // unchanged.
               String errorMessage =
                     intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");

               if (errorMessage != null)
               {

                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

}
