/*
 * List activity that shows a station's playlist with play, pause, stop, previous and next controls
 * and drives a bound AudioService through startService intents. The playlist is either built
 * directly from the track resource arrays or, when those describe an expandable playlist, loaded
 * and expanded by Radio122216_PlaylistManager, whose broadcasts the playlist manager receiver
 * applies; syncServicePlaylist and setPlaylist keep the service on the same list. onStart binds
 * the service and registers three receivers, and onStop unbinds and unregisters them, so service
 * broadcasts update the screen only while it is started. Track info is fetched by background tasks
 * whose results are posted through the handler and shown in managed dialogs. List position, play
 * mode and repeat mode are kept in shared preferences.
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

public class Radio122216 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final    int         DIALOG_ABOUT                = 0;
    private static final    int         DIALOG_TRACK_INFO           = 2;
    private static final    int         DIALOG_FETCHING_TRACK_INFO  = 3;

    private static          boolean     debugEnabled = true;
    private static          ActionBarStyler themeHelper = new ActionBarStyler();

    private Radio122216$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private PendingTask                 playlistLoadTask;

    // Track info dialog
    private                 View        trackInfoView;
    /**
     * Scroll offset of the track info text, written to the bundle while the dialog is visible and
     * read back in onCreate.
     */
    int                     trackInfoScrollY;
    /**
     * Section texts for the track info dialog; setTrackInfo fills them, onPrepareDialog hides any
     * section whose text is empty, and all survive recreation through the instance state bundle.
     */
    String                  trackInfoTitle;
    String                  trackInfoAlbum;
    String                  trackInfoArtist;
    String                  trackInfoYear;
    String                  trackInfoShoutcast;
    String                  trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, which
     * onSaveInstanceState records and onCreate uses to skip the playlist network check.
     */
    AudioItem               trackInfoItem;
    /**
     * Running fetch task, cleared when its result is posted and cancelled in onDestroy.
     */
    TrackInfoTask           trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewHtml to decide whether metadata must be fetched
     * again; saved and restored with the instance state.
     */
    volatile String         lastHtmlText;

    /**
     * True when the track resource arrays describe a playlist the manager must expand; gates
     * saving in onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean                     playlistExpandable;
          /**
           * True only when the activity was created without saved state; refreshList consumes it
           * to auto-play track 0.
           */
          boolean                       freshStart;
    /**
     * Set by onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean                     retainingConfig;
    private Parcelable                  listState;
    private MenuItem                    refreshItem;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu shows the progress once the item is created.
     */
    private boolean                     refreshPending;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable.
     */
    private boolean                     needRefresh;
          boolean                       showingTrackInfo;
    /**
     * Added to adapter positions to turn them into playlist indices in the context menu and list
     * click handlers.
     */
    private int                         listOffset;
    /**
     * Playlist shown by the list adapter; the playlist manager receiver replaces it, and the
     * service is kept on it through syncServicePlaylist or setPlaylist.
     */
    Playlist                            playlist;
    PendingTask                         infoTask;
    /**
     * Looked up lazily; onStop clears seekBar so the next use finds the view again.
     */
    SeekBar                             seekBar;
    TextView                            timeCurrentView;
    private                 TextView    trackTitleView;
    private                 ImageView   albumArtView;
    private ImageButton                 playButton;
    private ImageButton                 pauseButton;
    private ImageButton                 stopButton;
    /**
     * Last text passed to setTrackTitle; receivers compare it with the no_track string before
     * blanking the title.
     */
    String                              statusText;
    /**
     * Bound service instance; null until assigned and again after onDestroy, so each use here
     * checks it first.
     */
    AudioService                        audioService;
    private Radio122216$AudioServiceReceiver audioServiceReceiver;
    boolean                             audioReady;
    AudioCacheService                   audioCacheService;
    private Radio122216$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means the theme is not yet resolved; onCreate asks ShareHelper only in that case.
     */
    int                                 themeId = -1;
    private                 PlayerType  playerType = PlayerType.STREAM;
    private                 Toast       toast = null;
    /**
     * serviceBound is cleared in onStop after unbinding; bindRequested blocks a second bindService
     * while one is outstanding and is reset together with it.
     */
    boolean                             serviceBound = false;
    private boolean                     bindRequested = false;
    /**
     * Decide which context menu entries appear; onContextItemSelected checks the same flags before
     * acting.
     */
    private boolean                     ringtoneAllowed = false;
    private boolean                     notificationAllowed = false;
    private boolean                     alarmAllowed = false;
    private boolean                     shareAllowed = true;
    private boolean                     shareEnabled = false;
          boolean                       trackInfoLoaded = false;
    private final Handler               handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int                         lastRotation = -1;

    private ServiceConnection audioConnection = new Radio122216AudioServiceConnection(this);
    private ServiceConnection altAudioConnection = new Radio122216CacheServiceConnection(this);

    /**
     * Drives the blinking of the time display; blinkTime starts it and showTimeSteady stops it.
     */
    ProgressTicker          progressTimer = new ProgressTicker(new Radio122216ProgressTickerCallback(this));
    /**
     * Posted one second ahead by updateNowPlaying while the service is playing.
     */
    Runnable                progressUpdater = new Radio122216ProgressUpdater(this);

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Builds the "listening to" text for the given item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Without a title the URI alone is used, or nothing, and the album, artist, year and
        // URI-shown rules are skipped; the result is always wrapped in the listening_to format.
        String nowPlayingText;

        if (item != null) {
            nowPlayingText = item.getTitle();
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                String url = item.getUri();
                nowPlayingText = ((url != null && url.length() > 0) ? item.getUri() : "");
            } else {
                String albumTitle = item.getAlbumTitle();
                String albumArtist = item.getArtist();
                String albumTrack = item.getYear();
                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                boolean hasAlbumTrack = albumTrack != null && albumTrack.length() > 0;
                // Non-empty album, artist and year are joined in that order inside parentheses,
                // e.g. title Song, album Hits, empty artist and year 1999 give Song (Hits, 1999).
                if (hasAlbumTitle || hasAlbumArtist || hasAlbumTrack) {
                    nowPlayingText += " (";
                    if (hasAlbumTitle) {
                        nowPlayingText += albumTitle;
                        if (hasAlbumArtist) {
                            nowPlayingText += ", " + albumArtist;
                        }
                        if (hasAlbumTrack) {
                            nowPlayingText += ", " + albumTrack;
                        }
                    } else if (hasAlbumArtist) {
                        nowPlayingText += albumArtist;
                        if (hasAlbumTrack) {
                            nowPlayingText += ", " + albumTrack;
                        }
                    } else if (hasAlbumTrack) {
                        nowPlayingText += albumTrack;
                    }
                    nowPlayingText += ")";
                }
                // When the item shows its URI, it is appended after a space.
                if (item.isUriShown()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUri();
                }
            }
        } else {
            nowPlayingText = "";
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets the track at the given position as ringtone, notification sound or alarm sound.
     * @param position              Position of the track in the playlist.
     * @param ringtoneType          Type of ringtone to set: {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_ALARM},
     * or {@link RingtoneManager#TYPE_NOTIFICATION}.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, a
        // non-live track and, for ringtones, a phone radio; each failure shows a toast and stops.
        // Only when all pass is SetRingtoneService started with the item, the playlist folder and
        // the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itemToSet = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (itemToSet != null) {
                    if (itemToSet.getTrackType().isLiveStream()) {
                        Toast.makeText(Radio122216.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed without telephony; only
                        // the ringtone type is refused.
                        if (!hasPhoneRadio()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(Radio122216.this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        Intent setRingtoneIntent = new Intent(Radio122216.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        setRingtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        setRingtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Radio122216.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio122216.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio122216.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brivitro.usahits.Radio122216.PlaylistManager.action.LOAD", null,
                this, Radio122216_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122216_playlist.json");
        // Callers pass 86400000 (24 × 60 × 60 × 1000, one day in milliseconds), or 0 when onCreate
        // skips the network check.
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Refresh the list after changes have been made to the playlist.
     * @param listView      List to refresh.
     */
    void refreshList(ListView listView) {
        // Does nothing without a list view.
        if (listView != null) {
            // The first call creates the adapter around the current playlist; later calls hand the
            // existing adapter the playlist, which may have been replaced.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122216));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first visible row and its pixel offset stored by saveListPosition,
            // defaulting to the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // On a fresh start, play the first track
            if (freshStart && playlist != null && audioService != null) {
                // Track 0 is played only if the service is idle, or stopped on a different
                // playlist, so a service already playing or paused keeps going. freshStart is
                // cleared only once both playlist and service exist, so a call before the service
                // connects leaves the decision to a later call.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistMatches = playlist.matches(servicePlaylist);
                if (audioService.isIdle()
                        || (audioService.isStopped() && !servicePlaylistMatches)) {
                    playTrackAt(0);
                }
                freshStart = false;
            }
        }
    }

    /**
     * Asks handler to show the result of getting track info (if handler != null)
     */
    void postTrackInfo(AudioItem item, StreamMetadata md) {
        // Clearing the pending item and task first means a later onSaveInstanceState no longer
        // records a fetch in progress; the dialog result is then shown on the main thread through
        // the handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new PostDialogRunnable(this, item, md));
        }
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    void setTrackInfo(AudioItem item, StreamMetadata md) {
        // StreamMetadata.empty() is compared by identity, so only that instance counts as no
        // metadata. With a song title, the dialog title becomes the item title, two line
        // separators, then the song, e.g. Station and Tune give Station, a blank line and Tune.
        if (md != null && md != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (md.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + md.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(md.getStreamStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            md.getCurrentListeners(), md.getUniqueListeners())).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            md.getPeakListeners())).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            md.getMaxListeners())).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            md.getBitrate())).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections for
        // every fetched item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Sets shuffle mode and show a toast.
     */
    private void setPlayMode(PlaylistMode playMode, String toastString) {
        // The mode goes to both the activity's playlist and the service's, which may be different
        // objects, and is stored as PLAYLIST_MODE in the AudioActivity preferences. The toast is
        // skipped for null or empty text, as the menu callers pass null.
        if (playlist != null) {
            playlist.setPlaylistMode(playMode);
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Sets repeat mode and show a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastString) {
        // Repeat mode goes to the service and the activity playlist, then is stored as
        // REPEAT_MODE; the playlist manager receiver still sets RepeatMode.OFF on each newly
        // loaded or expanded playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    final void hideRefreshProgress() {
        // Removes the spinner and drops any deferred request, so a later onCreateOptionsMenu will
        // not show it again.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }

    private void showRefreshProgress() {
        // With the menu item present the spinner shows now; otherwise the request waits in
        // refreshPending for onCreateOptionsMenu.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    final boolean isServiceOnPlaylist() {
        // True only when the service is connected, the activity has a playlist and the two
        // playlists match; receivers and controls use it to ignore a service playing another list.
        boolean onPlaylist = this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
        return onPlaylist;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager teleman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so only a device reporting
        // PHONE_TYPE_NONE is treated as lacking one.
        boolean phoneRadio = teleman == null || teleman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneRadio;
    }

    final void updateNowPlaying() {
        // Does nothing unless the service is on this playlist.
        if (audioService != null && isServiceOnPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only while the title view reference is null,
                // which playTrackAt and onStop arrange, so a title set by a broadcast is not
                // overwritten on every call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means none and shows 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                // The progress updater is posted one second later only while playing, and only
                // once the time view has been found.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons follow the service's playing state even when it has no current track.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Sets the time for the current track.
     * @param timeString        Time to set as a string.
     */
    void setTimeText(String timeString) {
        // Finds the view on first use and caches it; while the controls are missing the text is
        // dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Resets the seek bar and the time display.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Stops blinking the time display and shows it.
     */
    void showTimeSteady() {
        // Acts only once the time view has been found, making it visible again after blinking
        // stops.
        if (progressTimer != null && timeCurrentView != null) {
            progressTimer.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the time display.
     */
    void blinkTime() {
        if (progressTimer != null) {
            progressTimer.startBlinking();
        }
    }

    /**
     * Plays the track at the specified position in the list.
     * Starts the playback service and binds to it if not already bound.
     * @param position          Index in list of track to play.
     */
    void playTrackAt(int position) {
        // The playlist's index is set first, so it changes even when no service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, so the adapter must already be set; a null item or
        // missing service means nothing is started.
        AudioItem pendingItem = (AudioItem) getListAdapter().getItem(position);
        if (pendingItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                // Auto-play is turned off and TRACK_INDEX tells the service which track to start.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view lets the next updateNowPlaying take the new title
                // from the service.
                trackTitleView = null;
                // When not bound, the play intent is also used to bind; when bound, the display is
                // refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Passes a new playlist to the audio service, carrying over the service's current track.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Skipped without a service or a new playlist; if the service has no playlist, the new one
        // is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before the isSameAs and matches calls below.
                Playlist.prepareComparison();
                // Compares the service playlist with the playlist field, which the receivers set
                // to newPlaylist before calling; when they are the same, the index carry-over is
                // skipped and only the state is copied.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service playlist that does not match the new one is left alone: the method
                    // returns without handing over the new list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is found in the new list with indexOf, then by
                    // URI, e.g. a track that sat at 3 and now sits at 5 gives 5.
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.isSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            current = newPlaylist.indexOf(item);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // A missing item leaves -1, which fails this check, so the new list's index is
                    // left unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The service's playback state is copied so the new list reports the same state.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service is playing this playlist and play shows otherwise, so
        // once both are found exactly one is visible.
        boolean audioPlaying = isPlaying && isServiceOnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the cached file for the given URI exists.
     */
    boolean isCached(String uri) {
        // False without a bound cache service or with an empty URI; otherwise checks for the file
        // at the cache service's path for this URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCacheFilePath(uri)).exists();
    }

    boolean isNewHtml(String html) {
        // Null is never new; any other value that differs from the stored text is, including when
        // nothing is stored yet.
        boolean newHtml = (html != null && !html.equals(lastHtmlText));
        return newHtml;
    }

    /**
     * Gets the play mode for the playlist.
     */
    final PlaylistMode getPlayMode() {
        PlaylistMode playMode;

        playMode = null;
        if (playMode == null) {
            // The activity playlist's mode wins, then the service's, then SEQUENTIAL when neither
            // exists.
            if (playlist != null) {
                playMode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    playMode = audioService.getPlaylistMode();
                } else {
                    playMode = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return playMode;
    }

    final void expandPlaylist() {
        // The intent targets the manager service through the application context.
        Intent intent = new Intent("com.brivitro.usahits.Radio122216.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio122216_PlaylistManager.class);

        // A playlist with this station's id, automatic source, current play mode and repeat OFF is
        // built and stored as the manager's current playlist; the intent then carries the four
        // track resource array ids.
        Playlist expansionResult =
                new PlaylistExpander(this)
                .setId("Radio122216/radio_playlist_502729_504518_122216")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlayMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwnerClassName(getClass().getName())
                .build();

        if (expansionResult != null) {
            Radio122216_PlaylistManager.setCurrentPlaylist(expansionResult);

            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122216_track_files);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122216_track_titles);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122216_track_descriptions);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122216_track_types);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122216_playlist.json");
            // Asks the manager to save the result under the same file name that loadPlaylist
            // reads.
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            // The spinner stays until the expanded broadcast or an ERROR_EXPANDING error hides it.
            showRefreshProgress();
        } else {
            Toast.makeText(Radio122216.this,
                    R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // When the build returns null the user is told and the existing playlist is shown
            // again.
            refreshList(getListView());
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122216.PlaylistManager.action.SAVE", null,
                this, Radio122216_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122216_playlist.json");
        // The manager reads the playlist from its static current playlist, so it is set before the
        // service starts.
        Radio122216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListPosition() {
        // Stores the first visible row and the top child's pixel offset, 0 when the list has no
        // children, for refreshList, plus the playback state and current index when a playlist
        // exists.
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int listTop = view == null ? 0 : view.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Sets the text in the track title view in the media footer.
     * @param trackTitle        Title to set.
     */
    final void setTrackTitle(String trackTitle) {
        // statusText is updated even if the view is not found, so receivers and the saved instance
        // state see the latest title.
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String type;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            // Only the three RingtoneManager types have names; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return type;
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity playlist to the service and starts it at the playlist's
            // current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it is on this playlist;
                // otherwise the playlist's own index moves and the list redraws without playing.
                if (isServiceOnPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE from the current getPlayMode result, with
                // a toast for the new state.
                if (getPlayMode() == PlaylistMode.SEQUENTIAL) {
                    setPlayMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the mode
                // reads as OFF, so a tap sets ONE_TRACK.
                RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Bundle containing data most recently supplied in
     *                           onSaveInstanceState(Bundle), or null if none was supplied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub controlStub;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The control bar is inflated from the stub; if inflation yields null the stub is hidden
        // instead.
        controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            controlStub.setInflatedId(View.NO_ID);
            View inflatedView = controlStub.inflate();
            if (inflatedView == null) {
                controlStub.setVisibility(View.GONE);
            } else {
                TextView header = (TextView) inflatedView.findViewById(R.id.track_title);
                if (header != null) {
                    try {
                        // parseColor throws IllegalArgumentException for an unparsable string,
                        // which is caught so the layout's color stays.
                        header.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        //  Keep the standard color if the custom color is not valid.
                    }
                }
            }
        }

        // Play button
        if (playButton == null) {
            // Each control button is looked up and wired to this activity's onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ShareHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false, themeHelper.getTitle(this, "list"));
            ShareHelper.applyTheme(this, actionBar, themeId);
        }

        final ListView listView = getListView();

        registerForContextMenu(listView);

        View v = findViewById(R.id.background_frosting);
        if (v != null) {
            // ARGB 0x7F333333 is a dark gray at about half opacity.
            v.setBackgroundColor(0x7F333333);
        }

        // Records that a track info fetch was pending when the state was saved; it suppresses the
        // network check below.
        boolean downloading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtmlText = savedInstanceState.getString("LastBad7Html");
            String t = "got mLastBad7Html: " + lastHtmlText;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                downloading = true;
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
            // Restored so a deferred spinner, the refresh item and the expandable flag survive
            // recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state counts as fresh, so refreshList auto-plays track 0 at
        // most once per launch.
        freshStart = savedInstanceState == null;     // Start playing from default track
        // When the manager is idle, an expandable playlist is loaded from file with a one-day max
        // age, or 0 while track info is showing or being fetched, and a plain playlist is built
        // from the resource arrays and shown. When the manager is busy, only the flags are set,
        // from the resources on a first launch, with a spinner if it is expanding, and the
        // playlist is left for the manager's broadcast.
        if (!Radio122216_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122216_track_types, R.array.Radio122216_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean doNetCheck = !showingTrackInfo && !downloading;
                loadPlaylist(doNetCheck ? 86400000L : 0L);
            } else {
                playlist = new PlaylistExpander(this)
                        .setId("Radio122216/radio_playlist_502729_504518_122216")
                        .setTrackResources(this, R.array.Radio122216_track_files,
                                R.array.Radio122216_track_titles,
                                R.array.Radio122216_track_descriptions,
                                R.array.Radio122216_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlayMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwnerClassName(getClass().getName())
                        .build();
                refreshList(listView);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122216_track_types, R.array.Radio122216_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio122216_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        UiHelper.init(this);

        // Records the rotation at creation time.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        ProgressDialog progressDialog;

        // The managed-dialog framework creates each dialog once per id; onPrepareDialog runs on
        // every showing.
        switch (dialogId) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.createAboutDialog(this);
                break;
            case DIALOG_FETCHING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Radio122216ProgressCancelListener(this));
                break;
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text
                // and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,  new Radio122216TrackInfoOkListener(this))
                    .setOnCancelListener(new Radio122216TrackInfoCancelListener(this))
                    .create();
                dialog = trackInfoDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_FETCHING_TRACK_INFO:
                // Each showing of the fetching dialog starts a new fetch for trackInfoItem.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        // A live stream is queried only when its URI differs from lastHtmlText;
                        // otherwise empty metadata is posted at once.
                        if (isNewHtml(item.getUri())) {
                            trackInfoItem = item;
                            Radio122216TrackInfoTaskCallback callback = new Radio122216TrackInfoTaskCallback(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.getUri());
                        } else {
                            // Use the last response
                            postTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        //  Get info for playlist item
                        trackInfoItem = item;
                        Radio122216TrackInfoCallback callback = new Radio122216TrackInfoCallback(this, item);
                        // Asset tracks are opened from the app's assets, prefixed by the playlist
                        // folder when one is set, e.g. folder music and file a.mp3 give
                        // music/a.mp3; other tracks are fetched over HTTP from their URI.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.getUri();
                                String folder = playlist != null ? playlist.getFolder() : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed open clears the pending task and item, as a finished
                                // fetch would, and posts an error through the handler.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio122216TrackInfoErrorPoster(this, item));
                                }
                            }
                        } else {
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
                            trackInfoTask = httpTask;
                            httpTask.execute(item.getUri());
                        }
                    }
                } else {
                    // No valid item, can't get track info
                    if (handler != null) {
                        // Without an item a no-item result is posted instead.
                        handler.post(new Radio122216NoItemPoster(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists; each of the
                // artist, album, year, Shoutcast and description sections shows its heading,
                // divider and text only when the text is non-empty, and is hidden completely
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textText != null) {
                            textText.setText(trackInfoArtist);
                            textText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textText != null) textText.setVisibility(View.GONE);
                    }
                    View heading2 = trackInfoView.findViewById(R.id.album_heading);
                    View line2 = trackInfoView.findViewById(R.id.album_line);
                    TextView textText2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading2 != null) heading2.setVisibility(View.VISIBLE);
                        if (line2 != null) line2.setVisibility(View.VISIBLE);
                        if (textText2 != null) {
                            textText2.setText(trackInfoAlbum);
                            textText2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading2 != null) heading2.setVisibility(View.GONE);
                        if (line2 != null) line2.setVisibility(View.GONE);
                        if (textText2 != null) textText2.setVisibility(View.GONE);
                    }
                    View heading3 = trackInfoView.findViewById(R.id.year_heading);
                    View line3 = trackInfoView.findViewById(R.id.year_line);
                    TextView textText3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading3 != null) heading3.setVisibility(View.VISIBLE);
                        if (line3 != null) line3.setVisibility(View.VISIBLE);
                        if (textText3 != null) {
                            textText3.setText(trackInfoYear);
                            textText3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading3 != null) heading3.setVisibility(View.GONE);
                        if (line3 != null) line3.setVisibility(View.GONE);
                        if (textText3 != null) textText3.setVisibility(View.GONE);
                    }
                    View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textText4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading4 != null) heading4.setVisibility(View.VISIBLE);
                        if (line4 != null) line4.setVisibility(View.VISIBLE);
                        if (textText4 != null) {
                            textText4.setText(trackInfoShoutcast);
                            textText4.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading4 != null) heading4.setVisibility(View.GONE);
                        if (line4 != null) line4.setVisibility(View.GONE);
                        if (textText4 != null) textText4.setVisibility(View.GONE);
                    }
                    View heading5 = trackInfoView.findViewById(R.id.description_heading);
                    View line5 = trackInfoView.findViewById(R.id.description_line);
                    TextView textText5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading5 != null) heading5.setVisibility(View.VISIBLE);
                        if (line5 != null) line5.setVisibility(View.VISIBLE);
                        if (textText5 != null) {
                            textText5.setText(trackInfoDescription);
                            textText5.setVisibility(View.VISIBLE);
                            ScrollView sa = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sa != null) {
                                // Scrolling is posted so it runs after the dialog has laid out the
                                // new text.
                                sa.post(new Radio122216ScrollToBottomRunnable(this, sa));
                            }
                        }
                    } else {
                        if (heading5 != null) heading5.setVisibility(View.GONE);
                        if (line5 != null) line5.setVisibility(View.GONE);
                        if (textText5 != null) textText5.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share uses an action provider with its own history file only when sharing is enabled;
        // otherwise the item is removed.
        if (shareEnabled) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {

                ShareActionProvider shareProvider = (ShareActionProvider) share_item.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item stays only when needRefresh is set; a spinner deferred by
        // showRefreshProgress is applied now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            // refreshItem is nulled so later spinner requests are deferred instead of touching a
            // removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the Activity becomes visible to the user.
     * Followed by onResume() if the activity comes to the foreground,
     * or onStop() if activity is hidden behind a new opaque window.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        ShareHelper.updateActionBar(getSupportActionBar(), themeId);

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action unless bound or a bind is pending; the flag is set first so
        // playTrackAt will not bind a second time.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, so starts never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio122216$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio122216$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivitro.usahits.Radio122216.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio122216$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the display in case the service is already connected and on this playlist.
        updateNowPlaying();
    }

    /**
     * Called when the Activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Radio122216_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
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

        // Cached view references are dropped so they are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed and a deferred request discarded.
        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        // A running track info fetch is cancelled, the service reference dropped, and the album
        // art view's drawables released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // List position and playback state are stored on every pause.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list state captured in onRestoreInstanceState is applied once, then dropped.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    /*
     * Called after the activity has been stopped and is about to be started again.
     * Next lifecycle callback is always onStart().
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists: EXPANDED triggers a new expansion and SAVED a reload with
        // a one-day max age; any other status leaves the playlist alone.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Radio122216_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Called when an item in the options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed.
     *         true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = false;

        // used marks items handled here; unhandled items go to ShareHelper, then to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                used = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                used = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                used = true;
                break;
            // Shuffle items change the mode without a toast and leave used false, so they also
            // pass on to ShareHelper and the superclass.
            case R.id.shuffle_mode_on:
                setPlayMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist; without one they pass on to the other
                // handlers.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;
            default:
                break;
        }

        if (used) {
            return used;
        } else if (ShareHelper.handleOptionsItem(this, item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Called when the context menu for this view is being built.
     *
     * @param menu         The context menu that is being built
     * @param view         The view for which the context menu is being built
     * @param menuInfo     Extra information about the item for which the context
     *                     menu should be shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The item id is the adapter position and the group id selects the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // listOffset turns the adapter position into a playlist index for the validity check.
        final int position = info.position + listOffset;
        final Playlist lst = playlist;

        if (lst != null && lst.isValidIndex(position)) {
            AudioItem item = lst.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as setRingtone refuses ringtones
            // without one.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when an item in the context menu is selected.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     *         proceed.
     *         true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean used = true;
        int id = item.getItemId();
        // An id of -1 carries no list position and goes to the superclass.
        if (id != -1) {
            // listOffset is added back, as in onCreateContextMenu, to reach the playlist index.
            id += listOffset;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 recheck the same flag used when the menu was built before
                    // setting the sound.
                    if (ringtoneAllowed) {
                        setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        setRingtone(id, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(id);
                            if (itemToShare != null) {
                                // The share text is the listening_to text for that item; if it
                                // comes out empty the station name is used instead.
                                String nowPlayingText = buildNowPlayingText(itemToShare);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ShareHelper.getStationName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Radio122216.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio122216.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Stores the item for onPrepareDialog, which starts the fetch when the dialog
                    // appears.
                    AudioItem aitem = playlist != null ? playlist.getItem(id) : null;
                    if (aitem != null) {
                        aitem.getTrackType().isLiveStream();
                        trackInfoItem = aitem;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                    break;
                case 11:    // Download track and play it
                case 12:    // Download track
                    Playlist pl = playlist;
                    // Groups 11 and 12 download non-live, downloadable tracks, and 11 also asks
                    // for playback after download; a bound cache service is called directly,
                    // otherwise an intent starts it.
                    aitem = pl != null ? pl.getItem(id) : null;
                    if (aitem != null) {
                        if (aitem.isDownloadable()) {
                            if (!aitem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(aitem.getUri(),
                                            false, item.getGroupId() == 11);
                                } else {
                                    Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brivitro.usahits.extra.FROM_URI", aitem.getUri());
                                    intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", item.getGroupId() == 11);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        aitem = playlist.getItem(id);
                        if (aitem != null) {
                            audioCacheService.cancelDownload(aitem.getUri());
                        }
                    }
                    break;
                case 14:    // Play track
                    playTrackAt(id);
                    break;
                case 15:    // Play track
                    playTrackAt(id);
                    break;
                case 16:    // Pause current track
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:    // Stop current track
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:    // Release player and reset download progress
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        // For the current track the service's track is also cleared; in both
                        // branches the cache progress for the row's key resets to 0 and the list
                        // redraws. Without a cache service and on another row, nothing changes.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.clearCurrentTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getCacheKey(id), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(id), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:    // Delete cached track
                    Playlist dl = playlist;
                    aitem = dl != null ? dl.getItem(id) : null;
                    if (aitem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(aitem.getUri());
                        } else {
                            Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brivitro.usahits.extra.FROM_URI", aitem.getUri());
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups are left to the superclass.
                default:
                    used = super.onContextItemSelected(item);
                    break;
            }
        } else {
            used = super.onContextItemSelected(item);
        }
        return used;
    }

    /**
     * Called when a user has clicked an item in the list.
     *
     * @param l        ListView containing the clicked item
     * @param v        View of the clicked item
     * @param position Index (starting at 0) of the clicked item
     * @param id       Row ID of the clicked item.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Negative playlist indices are ignored; otherwise the row is played, and the default
        // handling still runs.
        if (position + listOffset >= 0) {
            playTrackAt(position + listOffset);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The list state goes into the bundle and also stays in listState, which onResume applies.
        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);

        // The pending item is saved only while a fetch is running; onCreate reads its presence as
        // a download in progress.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastHtmlText);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is written only while the dialog is showing; otherwise onCreate
        // reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Keeps the saved list state so that it can be applied in onResume.
     *
     * @param savedInstanceState Bundle object containing data from a successful
     * call to {@link #onSaveInstanceState}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        this.listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Builds the share intent for the current track.
     * @return Share intent.
     */
    private Intent createShareIntent() {
        String nowPlayingText = "";

        // With a current track, the service's text is used unless it is the no_track placeholder,
        // and the item's URI is appended when the item allows.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String titleText = audioService.getNowPlayingText();
            if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, titleText);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUriShown()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without a service track, the playlist's current item goes through
            // buildNowPlayingText.
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        // With nothing else, the text names the station.
        if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to,
                    ShareHelper.getStationName(this, this.themeId));
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

        return share;
    }

    /**
     * Displays a toast with the given text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and reused, so successive mode changes update the same
            // toast's text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
