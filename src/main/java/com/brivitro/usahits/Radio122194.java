/*
 * Shows a radio's track list and drives playback through a bound AudioService, keeping its own
 * Playlist and the service's in step. onCreate builds the playlist from resource arrays, or for an
 * expandable playlist asks Radio122194_PlaylistManager to load or expand it and installs the
 * result when PlaylistManagerReceiver gets the manager's broadcast. onStart binds the service and
 * registers the receivers; onStop undoes both and may save the playlist. Service broadcasts update
 * buttons, time and title only while the service's playlist matches this one. Track details flow
 * from a progress dialog, whose onPrepareDialog starts a fetch, to an info dialog filled from the
 * trackInfo fields.
 */
package com.brivitro.usahits;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.os.IBinder;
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
 * Lists the radio's tracks and controls their playback through {@link AudioService}.
 */
public class Radio122194 extends SherlockListActivity implements View.OnClickListener {
    private static boolean loggingEnabled = true;
    /**
     * A single styler is shared by every instance of the activity; onCreate asks it for the action
     * bar title under the key "list".
     */
    private static ActionBarStyler actionBarStyler = new ActionBarStyler();

    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop. It updates the outer activity's views and fields
     * directly.
     */
    class AudioServiceReceiver extends BroadcastReceiver {
        final Radio122194 activity;

        public AudioServiceReceiver(Radio122194 parent) {
            super();
            activity = parent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only react when the service is playing this activity's playlist.
            String action = intent.getAction();

            // isPlayingCurrentPlaylist is false while the service is unbound or the activity has
            // no playlist, so broadcasts that arrive before binding, or for another station's
            // playlist, are dropped here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                // The extra must hold the exact name of a PlaybackState constant; valueOf throws
                // for any other string, including a missing extra.
                PlaybackState s = PlaybackState.valueOf(state);
                switch (s) {
                    // A new track is starting: the title comes from the service, the pause button
                    // is shown, and seek bar and time restart at zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the ticker and forcing the time view visible ends the blinking
                        // that the Paused case starts; without it the view could stay hidden
                        // halfway through a blink.
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Paused shows the play button and starts the ticker, whose
                    // ProgressTickListener toggles the time view so the frozen time blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                        break;
                    case Playing: {
                        // refreshNowPlaying posts progressRunnable, which keeps the time and seek
                        // bar moving once a second while the service plays.
                        refreshNowPlaying();
                        updatePlayPauseButtons(true);
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Stopped:
                        // onStop nulls seekBar, so the first Stopped broadcast after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Keep the "no track" message if it is being displayed
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws the list, so rows that depend on the playlist's current
                // item and state are refreshed.
                BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra falls back to 0, which TimeFormatter turns into the
                    // same text as the reset state.
                    int newPosition = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    // Without a seek bar in the layout the time text is still updated from the
                    // broadcast.
                    int seekPos = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is replaced by the no_track message instead of leaving
                // the title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // The text is blanked only when the service is stopped and the title is not
                    // already the no_track message; while no_track shows, or when no title has
                    // been set yet, the new text is displayed even when stopped.
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // Ignore the now playing text while stopped.
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title untouched.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio122194 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    class SetRingtoneReceiver extends BroadcastReceiver {
        final Radio122194 activity;

        public SetRingtoneReceiver(Radio122194 parent) {
            super();
            activity = parent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results and errors are not shown.
        }
    }

    /**
     * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE requests this activity
     * sends. PLAYLIST_SAVED is registered in onStart but matches none of the branches in
     * onReceive.
     */
    class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio122194 activity;

        public PlaylistManagerReceiver(Radio122194 parent) {
            super();
            activity = parent;
        }

        /**
         * Returns false while no service is bound, so the callers' sync branch never touches a
         * null service.
         */
        private boolean needSyncService() {
            // The service gets the new playlist when it has none or is on this one.
            if (audioService == null) {
                return false;
            }
            Playlist serPl = audioService.getPlaylist();
            return serPl == null || serPl.matches(playlist);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivitro.usahits.Radio122194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSyncService compares the service's playlist with the current playlist field,
                // so it must run before that field is replaced below.
                boolean syncNeeded = needSyncService();

                // A loaded playlist has its repeat mode reset to OFF, while the shuffle mode is
                // taken over from the playlist or service that was active before the load.
                RepeatMode currentRepeatMode = RepeatMode.OFF;
                PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
                // The manager hands over the loaded playlist through a static slot rather than the
                // intent; when the slot is empty nothing is installed and the list keeps its
                // previous content.
                Playlist newPl = Radio122194_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {
                    playlist = newPl;
                    playlist.setRepeatMode(currentRepeatMode);
                    playlist.setPlaylistMode(currentPlaylistMode);
                    // The service's current index and playback state are copied into the new
                    // playlist before the list is rebuilt, so the highlighted row follows what the
                    // service is playing.
                    syncServicePlaylist(playlist);
                    updateListView(activity.getListView());
                    // The playlist is written back through the manager straight after loading, so
                    // the saved file carries the reset repeat mode and the synced index.
                    savePlaylist();
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                    // refreshNowPlaying returns at once unless the service is on this playlist, so
                    // this only refreshes title and time for the station being played.
                    refreshNowPlaying();
                    // refreshNowPlaying does not start the ticker, so the time starts blinking here
                    // when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState()
                            == PlaybackState.Paused) {
                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                    }
                }
            } else if ("com.brivitro.usahits.Radio122194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the saved file could not be loaded the playlist is rebuilt from the
                // resource arrays; the manager answers that request with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.brivitro.usahits.Radio122194.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation as PLAYLIST_LOADED, without an explicit save here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean syncNeeded = needSyncService();

                RepeatMode currentRepeatMode = RepeatMode.OFF;
                PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
                Playlist newPl = Radio122194_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {
                    playlist = newPl;
                    playlist.setRepeatMode(currentRepeatMode);
                    playlist.setPlaylistMode(currentPlaylistMode);
                    syncServicePlaylist(playlist);
                    updateListView(activity.getListView());
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                }
                // The refresh spinner is hidden even when no expanded playlist was handed over, so
                // a failed expansion does not leave it spinning.
                hideRefreshProgress();
            } else if ("com.brivitro.usahits.Radio122194.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must name a PlaylistStatus constant; of the statuses only
                    // ERROR_EXPANDING changes anything here, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    final static int STATUS_DIALOG = 0;
    final static int TRACK_INFO_DIALOG = 2;
    final static int GET_TRACK_INFO_DIALOG = 3;

    /**
     * -1 means the theme has not been read yet; onCreate fills it from ShareHelper once per
     * instance.
     */
    int themeId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private ImageView backgroundView;

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * One toast is created on first use and reused by showToast, which only replaces its text
     * before showing it again.
     */
    private Toast toast = null;

    /**
     * True while the track info dialog counts as open: set by the runnables and listener that show
     * it, cleared by its OK and cancel listeners, and saved across recreation under
     * ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are what onPrepareDialog shows in the info dialog; a null or empty
     * value hides that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's description, saved in onSaveInstanceState and
     * reapplied by ScrollToTopRunnable.
     */
    int trackInfoScrollY;
    /**
     * The running fetch started by onPrepareDialog; it is cancelled in onDestroy and when the
     * progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status page was missing or unparseable, written by
     * MetadataListener.onError and compared by isNewHtml; it survives recreation under the key
     * LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * Item whose details are being fetched; it is saved as a parcelable so that after recreation
     * onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Set and cleared by CacheServiceConnection together with audioCacheService.
     */
    boolean audioCacheBound;
    /**
     * Mirrors the text last given to setTrackTitle; the receivers compare it with the no_track
     * message and it is saved under StatusText.
     */
    String statusText;
    /**
     * serviceBound is true once the connection callback ran; serviceBinding marks a bindService
     * call already made. onStart binds only when both are false, and onStop resets both after
     * unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private MenuItem refreshMenuItem;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; with these values only sharing is offered, and hasShareAction
     * false removes the share item from the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean hasShareAction = false;

    /**
     * True when the resource arrays describe a playlist that the manager has to expand; it decides
     * whether the playlist is loaded, refreshed and saved through Radio122194_PlaylistManager.
     */
    private boolean playlistExpandable;

    /**
     * List scroll state taken in onRestoreInstanceState and applied, then cleared, in onResume.
     */
    private Parcelable listState;

    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu
     * replays the call once the refresh item is there.
     */
    private boolean progressPending;

    /**
     * Created with the activity, so posts run on the main thread that constructs activities.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The activity's playlist; it can be the same object the service plays, a matching copy, or a
     * different playlist, and most methods check it for null.
     */
    Playlist playlist;

    /**
     * Added to list view positions to turn them into playlist indexes; with the default 0 the two
     * are equal.
     */
    private int positionOffset;

    /**
     * Looked up lazily by the Stopped handler and nulled in onStop; the layout may lack it, so
     * every use checks for null.
     */
    SeekBar seekBar;

    /**
     * Looked up lazily by setTimeText; also the view that progressRunnable is posted on.
     */
    TextView currentTimeView;

    /**
     * Looked up lazily by setTrackTitle and nulled in playTrack and onStop; refreshNowPlaying
     * takes null as the cue to rewrite the title from the service.
     */
    private TextView trackTitleView;

    PendingTask fetchTask;

    /*package*/ AudioService audioService;

    private ServiceConnection serviceConnection = new AudioServiceConnection(this);

    /*package*/ AudioCacheService audioCacheService;

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

    // Loading/expanding playlist.
    private CacheSyncTask4 loadTask;

    /*package*/ boolean dirty = false;
    /**
     * True only for a creation without saved state; updateListView consults it once a service is
     * bound and then clears it.
     */
    boolean initialSelectionPending;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Drives ProgressTickListener, which blinks the time view while playback is paused.
     */
    ProgressTicker progressTimer;
    /**
     * A single instance, posted with a one second delay by refreshNowPlaying and by itself while
     * the service plays.
     */
    Runnable progressRunnable;

    /**
     * Current display rotation, captured at the end of onCreate.
     */
    private int displayRotation = -1;


    public Radio122194() {
        // The helpers are built here because each holds a reference to this activity.
        progressTimer = new ProgressTicker(new ProgressTickListener(this));
        progressRunnable = new ProgressRunnable(this);
    }

    /**
     * Builds share text for an item from its title, the parenthesised artist, album and year that
     * are present, and the URI when it is shareable. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)"; without a title the URI alone is used. The result is
     * placed into the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.getTitle();
            if (result != null && result.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addYear = year != null && year.length() > 0;
                // The separators depend on which parts exist: artist and year give "A, 1999",
                // album alone gives just the album, and nothing at all adds no brackets.
                if (addArtist || addAlbum || addYear) {
                    result += " (";

                    if (addArtist) {
                        result += artist;
                        if (addAlbum) {
                            result += ", " + album;
                        }
                        if (addYear) {
                            result += ", " + year;
                        }
                    } else if (addAlbum) {
                        result += album;
                        if (addYear) {
                            result += ", " + year;
                        }
                    } else if (addYear) {
                        result += year;
                    }
                    result += ")";
                }
                // Add the shoutcast if we're streaming from shoutcast.
                boolean shoutcastEnabled = item.isUriShareable();
                if (shoutcastEnabled) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.getUri();
                }
            } else {
                // Just use the file name as the title.
                String filename = item.getUri();
                if (filename != null && filename.length() > 0) {
                    result = item.getUri();
                } else {
                    result = "";
                }
            }
        }
        // Even a null item or an empty title yields the listening_to string wrapped around an
        // empty result.
        return getString(R.string.listening_to, result);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, item found,
     * not a live stream, device able to take a ringtone; each failure shows a toast and stops.
     * Only the three RingtoneManager types are valid, because getRingtoneTypeLabel throws for any
     * other.
     */
    private void setAsRingtone(int position, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (mounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                        Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone.
                    if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done by SetRingtoneService, which gets the item, the playlist
                    // folder and the ringtone type in the intent.
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                    setIntent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to read the saved playlist file no older than maxAgeMillis; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brivitro.usahits.Radio122194.PlaylistManager.action.LOAD", null,
                this, Radio122194_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122194_playlist.json");
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * scroll position savePlaybackPosition stored, 0 and 0 when none was saved. On a fresh launch
     * with a bound service it starts track 0 when the service is idle, or active on another
     * playlist.
     */
    private void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout
                                .audio_list_row_radio122194));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter)getListAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, top);
            }
            // When the service is not bound yet the flag stays set, and AudioServiceConnection
            // calls this method again once it connects, so the first-track decision waits for the
            // service.
            if (initialSelectionPending && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());

                if (audioService.isIdle() || (audioService.isActive() && !playlistMatches)) {
                    playTrack(0);
                }
                initialSelectionPending = false;
            }
        }
    }

    /**
     * Posting through uiHandler moves the dialog swap to the main thread, whichever thread
     * delivered the metadata.
     */
    private void fetchTrackInfo(AudioItem item, StreamMetadata meta) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new ShowTrackInfoRunnable(this, item, meta));
        }
    }

    /*package*/ void applyTrackInfo(AudioItem item, StreamMetadata meta) {
        // StreamMetadata.empty() is compared by identity; that instance, like null, leaves only
        // the item's title and hides the listener section.
        if (meta != null && meta != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (meta.getSongTitle().length() > 0) {
                // With a song title the dialog title becomes the item title, a blank line, then
                // the song, for example "Station", empty line, "Artist - Song".
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + meta.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // One line each: online or offline (any non-zero stream status counts as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(meta.getStreamStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(meta.getCurrentListeners()),
                            Integer.valueOf(meta.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(meta.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(meta.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(meta.getBitrate()))).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Live streams have no tag data, so these sections are emptied and onPrepareDialog hides
        // them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /*package*/ boolean isCached(String uri) {
        // True only with a bound cache service, a non-empty URI, and an existing file at the path
        // the service maps that URI to.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, stores its name under PLAYLIST_MODE and shows msg as a toast when it is
     * non-empty.
     */
    private void setPlaylistMode(PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist serPlaylist = null;
        if (audioService != null) {
            serPlaylist = audioService.getPlaylist();
        }
        if (serPlaylist != null) {
            serPlaylist.setPlaylistMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Like setPlaylistMode, except that the service is told through setRepeatMode instead of
     * through its playlist; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // Exactly one of the two buttons is visible when both exist: pause only when show is true
        // and the service is on this playlist, play otherwise. A Paused broadcast passes false, so
        // the play button appears.
        boolean isPlayingCurrent = show && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        boolean result = false;
        // Null counts as not new; callers pass a stream URI and learn whether it differs from the
        // last one whose status page failed.
        result = html != null && !html.equals(lastHtml);
        return result;
    }

    private void playTrack(int position) {
        AudioItem item = null;
        if (playlist != null) {
            // The current index is set before the service gets the playlist, so the service sees
            // the chosen track as current.
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so this assumes an adapter is set and position is a
        // valid row.
        item = (AudioItem)getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            // Autoplay is switched off and the explicit play action with TRACK_INDEX chooses the
            // track.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Nulling the cached title view makes the following refreshNowPlaying rewrite the
            // title from the service.
            trackTitleView = null;

            // The play intent doubles as the bind intent when no binding exists yet; once the
            // connection arrives refreshNowPlaying runs from AudioServiceConnection.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshNowPlaying();
            }
        }
    }

    /**
     * Copies the service's current track and state into activityPl and hands it to the service. A
     * service playlist that is another object and does not match ends the call untouched. Example:
     * service index 3 but its current item differs from item 3; the item is then looked up in
     * activityPl, say at 5, and 5 becomes current.
     */
    void syncServicePlaylist(Playlist activityPl) {
        if (audioService != null && activityPl != null) {
            Playlist serPl = audioService.getPlaylist();
            if (serPl != null) {
                Playlist.checkState();
                // When the service already holds the playlist object itself, index and item agree
                // already and only the playback state is copied.
                if (!serPl.isSameAs(playlist)) {
                    if (!serPl.matches(activityPl)) {
                        return;
                    }
                    int index = serPl.getCurrentIndex();
                    // -1 means the service has no current index; then, or when the service's
                    // playlist and current item disagree, the current item decides the index.
                    if (index == -1 || !AudioItem.isSame(serPl.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current item in the activity's playlist
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = activityPl.indexOf(curItem);
                            if (index == -1) {
                                // Compare by URI rather than by item
                                index = activityPl.indexOfUri(curItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A current item found in neither way leaves -1, which isValidIndex rejects,
                    // so activityPl keeps its own index.
                    if (activityPl.isValidIndex(index)) {
                        activityPl.setCurrentIndex(index);
                    }
                }
                activityPl.setPlaybackState(audioService.getState());
            }
            // Without a service playlist, or after a same-object or matching sync, the service
            // ends up holding activityPl.
            audioService.setPlaylist(activityPl);
            audioService.refresh();
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws, so callers must
     * pass one of them.
     */
    private String getRingtoneTypeLabel(int type) {
        String label = null;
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
     * The time view is looked up on first use; when the layout lacks it the call does nothing.
     */
    private void setTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /*package*/ final void setTrackTitle(String newTitle) {
        // statusText is updated even when the view is missing, so saved state and the no_track
        // comparisons see the latest text.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /*package*/ final void expandPlaylist() {
        // The playlist object is built without tracks and parked in the manager's static slot; the
        // intent carries the resource array ids, and the manager fills, saves and announces it
        // with PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.brivitro.usahits.Radio122194.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio122194_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        PlaylistMode mode = getPlaylistMode();
        Playlist result = expander.setFolder("Radio122194/radio_playlist_502729_504518_122194")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(mode)
                .setRepeatMode(RepeatMode.OFF)
                .setOwnerClass(getClass().getName())
                .build();
        // When building fails a toast says so and the list is rebound to whatever playlist the
        // activity already has.
        if (result != null) {
            Radio122194_PlaylistManager.setCurrentPlaylist(result);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio122194_track_files);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio122194_track_titles);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio122194_track_descriptions);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio122194_track_types);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                    "Radio122194_playlist.json");
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(expandIntent);
            // The spinner is shown now and hidden by PLAYLIST_EXPANDED or by the ERROR_EXPANDING
            // status.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /*package*/ final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        // The activity's playlist wins, then the service's mode, then SEQUENTIAL when neither
        // exists.
        if (mode == null) {
            // Just get whatever mode the playlist currently has.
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

    private void savePlaybackPosition() {
        // Remember the list's scroll position.
        int firstItemIndex = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int viewTop = topView == null ? 0 : topView.getTop();
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItemIndex);
                editor.putInt("listTop", viewTop);
                if (playlist != null) {
                    // The state is stored by its enum name and the index as stored by the
                    // playlist, -1 when none is current.
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /*package*/ final boolean isPlayingCurrentPlaylist() {
        // True whenever the service's playlist matches this one, whether it is playing, paused or
        // stopped.
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    private boolean isNonGsmPhone() {
        boolean result = false;
        TelephonyManager teleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no telephony manager is available or the phone type is anything other
        // than PHONE_TYPE_NONE.
        result = teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Text choice: the service's now-playing title and shareable URI when it has a track;
     * otherwise the playlist's current item; and when that leaves nothing, listening_to with the
     * station name.
     */
    private Intent createShareIntent() {
        String infoStr = "";
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                infoStr = getString(R.string.listening_to, title);
            }
            // Append the track info
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUriShareable()) {
                if (infoStr.length() > 0) {
                    infoStr += " ";
                }
                infoStr += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            infoStr = getNowPlayingText(item);
        }
        if (infoStr.length() == 0) {
            infoStr = getString(R.string.listening_to,
                    ShareHelper.getStationName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, infoStr);

        return intent;
    }

    private void showRefreshProgress() {
        // Before the options menu exists there is no item to put the spinner in, so the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            // Show the progress bar as the action view
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /*package*/ final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // The pending flag is cleared too, so a spinner requested before the menu existed is not
        // shown later.
        progressPending = false;
    }

    /*package*/ final void refreshNowPlaying() {
        // Nothing happens until the service is bound and on this playlist; onStart calls this
        // early and AudioServiceConnection calls it again once bound.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is taken from the service only when the cached view reference was reset,
            // as by playTrack and onStop; otherwise broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            // -1 from the service means no known position and shows as "0:00".
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressRunnable, 1000); // keep starting every second
            }
        } else {
            setTimeText("0:00");
        }
        // Passing isPlaying makes a paused or stopped service show the play button.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /*package*/ final void savePlaylist() {
        // The SAVE intent carries only the file name; the playlist travels through the manager's
        // static slot, so setCurrentPlaylist must run before startService.
        Intent intent = new Intent("com.brivitro.usahits.Radio122194.PlaylistManager.action.SAVE", null,
                this, Radio122194_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122194_playlist.json");
        Radio122194_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The helper runs before the default behaviour finishes the activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles clicks on the playback controls below the list.
     */
    @Override
    public void onClick(View view) {
        // Handles the control buttons and the shuffle and repeat indicators. Play hands the
        // activity's playlist to the service before asking it to play the current index, 0 without
        // a playlist; pause and stop only send the action.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        playIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", playlist != null ?
                                playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null){
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist it moves to the previous track itself;
                    // otherwise only the activity's playlist moves and the list is redrawn,
                    // without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Same split as prev: the service advances when on this playlist, otherwise
                    // the local playlist advances with reason MANUAL.
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    PlaylistMode shuffleMode = getPlaylistMode();
                    // SEQUENTIAL turns to SHUFFLE and any other mode turns back to SEQUENTIAL,
                    // each with a toast.
                    if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box:
                    // Without a playlist the cycle starts from OFF; each tap moves OFF to
                    // ONE_TRACK to ALL_TRACKS and back to OFF.
                    RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                    // Change the repeat mode to the next mode.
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
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        // onCreateContextMenu stores the list position as the item id and the action as the group
        // id; the offset is added here to get the playlist index.
        int position = item.getItemId();
        if (position != -1) {
            position += positionOffset;

            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set a ringtone, notification sound or alarm sound, each only while
                // its flag allows it.
                case 1:
                    if (ringtoneAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Share builds the text for the chosen item, not for the track being played, and
                // falls back to the station name when that text is empty.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem activeItem = null;
                            activeItem = playlist.getItem(position);
                            if (activeItem != null) {
                                String infoStr = getNowPlayingText(activeItem);
                                if (infoStr.length() == 0) {
                                    infoStr = getString(R.string.listening_to,
                                            ShareHelper.getStationName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, infoStr);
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
                // The item is remembered before the progress dialog is shown, because
                // onPrepareDialog reads pendingTrackItem to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            pendingTrackItem = trackInfoItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download of a cacheable, non-live item, with autoplay
                // true or false; without a bound cache service the same request goes to
                // AudioCacheService as an intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueue(trackItem.getUri(),
                                        false, true);
                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI",
                                        trackItem.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueue(trackItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI",
                                        trackItem.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.getUri());
                        }
                    }
                    break;
                }
                case 14: {
                    //Play immediately.
                    playTrack(position);
                    break;
                }
                case 15: {
                    //Play immediately.
                    playTrack(position);
                    break;
                }
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service plays.
                case 16: {
                    boolean playing = false;
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        playing = true;
                    }
                    if (playing) {
                        // Pause playing
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }
                case 17: {
                    boolean playing = false;
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        playing = true;
                    }
                    if (playing) {
                        // Stop playing
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // For the track the service plays, its current track is cleared and the cached
                // progress reset to 0; for any other track only the progress is reset, which needs
                // the cache service. The list is redrawn only when something changed.
                case 18: {
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        if (playlist.matches(audioService.getPlaylist())
                          && playlist.isCurrent(position)) {
                            playing = true;
                        }
                        if (playing) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.clearCurrentTrack();
                            updated = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackId(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            updated = true;
                            audioCacheService.setProgress(playlist.getTrackId(position), 0);
                        }
                    }
                    if (updated) {
                        BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deleting a cached file goes to the bound cache service or, without one, to
                // AudioCacheService as a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(trackItem.getUri());
                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI",
                                        trackItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the superclass result directly and skip setting
                    // handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            // An id of -1 does not carry a list position, so the superclass handles the item.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The playback controls are inflated into the layout's stub before any control view is
        // looked up.
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)stubView.findViewById(R.id.track_title);
                if (titleView != null) {
                    // If parsing fails the title keeps its default colour.
                    try {
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        //Fall through.
                    }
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
            // Read once, so a theme kept in a field survives later onCreate calls on the same
            // instance.
            themeId = ShareHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false /* homeUp */,
                    actionBarStyler.getTitle(this, "list"));
            ShareHelper.applyTheme(this, actionBar, themeId);
        }
        final ListView lv = getListView();
        // Must register the list view in order to get context menu to work.
        registerForContextMenu(lv);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

        boolean showTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastHtml;
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // An unfinished fetch counts as showing the info dialog, so the playlist load below
            // accepts an older saved file.
            showTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back on the view at once instead of waiting for the
            // service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // Only a fresh launch may start the first track automatically in updateListView.
        initialSelectionPending = savedInstanceState == null;
        // When the manager is idle the playlist is loaded through it or built here; when it is
        // still loading or expanding from an earlier instance, the answer arrives through the
        // receiver registered in onStart.
        if (!Radio122194_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio122194_track_types,
                            R.array.Radio122194_track_files);
            // An expandable playlist is loaded from the saved file instead of being built here.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist, accepting any age while track info is shown.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                PlaylistExpander expander =
                        new PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the resource arrays,
                // without the manager.
                playlist = expander.setFolder("Radio122194/radio_playlist_502729_504518_122194")
                        .setTracks(this,
                          R.array.Radio122194_track_files,
                          R.array.Radio122194_track_titles,
                          R.array.Radio122194_track_descriptions,
                          R.array.Radio122194_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwnerClass(getClass().getName())
                        .build();
                updateListView(lv);
            }
        } else {
            // After recreation the flags come from the saved state; only a fresh launch recomputes
            // them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio122194_track_types,
                        R.array.Radio122194_track_files);
            }
            // An expansion still running gets its spinner back, or a pending one that
            // onCreateOptionsMenu shows.
            if (Radio122194_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        UiHelper.setup(this);

        Display dpy = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dpy != null) {
            displayRotation = dpy.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The cast relies on the list view being the only view registered for a context menu; the
        // item id keeps the raw position and onContextItemSelected adds the offset again.
        int position = info.position;
        position += positionOffset;
        // Entries are added only for a valid playlist index; otherwise the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The item's title heads the menu and the track info entry uses group 6.
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs the flag and isNonGsmPhone, which setAsRingtone checks
            // again.
            if (ringtoneAllowed && isNonGsmPhone()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, info.position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs are created once per id until removeDialog drops them; the runnables and
        // listeners remove the progress dialog so the next request builds a fresh one.
        switch (id) {
            case STATUS_DIALOG:
                dialog = DialogFactory.create(this);
                break;
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it every time
                // the dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog alertDialog =
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                    .setOnCancelListener(new TrackInfoCancelListener(this))
                    .create();
                dialog = alertDialog;
                break;
            }
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                // Indeterminate because the fetch tasks report no progress here; cancelling stops
                // the task through TrackInfoProgressCancelListener.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new TrackInfoProgressCancelListener(this));
                dialog = progressDialog;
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

        // The share item gets a provider with a preset text; with hasShareAction false it is
        // removed, and sharing remains in the context menu.
        if (hasShareAction) {
            MenuItem shareActionItem = null;
            shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareActionItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu is appended after the station menu, and its refresh item stays only for
        // expandable playlists.
        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item is
            // there.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);

        super.onDestroy();
        AudioService prevService = audioService;
        // A fetch still running is cancelled so its result is not delivered to this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The service reference is dropped; unbinding itself happens in onStop.
        audioService = null;
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Negative playlist indexes after adding the offset are skipped.
        int trackPosition = position + positionOffset;
        if (trackPosition >= 0){
            playTrack(trackPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items that set handled are consumed here; the rest are offered to ShareHelper and then
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateListView can restore it
                // once the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                //Create the intent and start the share activity
                startActivity(createShareIntent());
                handled = true;
                break;
            // The shuffle items change the mode silently and leave handled false, so the call
            // still reaches ShareHelper and the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; otherwise they fall through like
                // unhandled items.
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
            case R.id.goto_current_track: {
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // Saving here stores the scroll position and playback state every time the activity leaves
        // the foreground.
        savePlaybackPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog each of the five sections shows heading, divider and text when its
        // value is non-empty and hides all three otherwise. For the progress dialog the fetch for
        // pendingTrackItem starts here, so each showDialog of that id starts one fetch.
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Nothing is filled unless a listener or runnable marked the dialog as showing.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // A null or empty title shows the track_has_no_title message.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleTextView.setText(trackInfoTitle);
                            } else {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeadingView = (View)trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = (View)trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = (View)trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = (View)trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }


                        View yearHeadingView = (View)trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = (View)trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }


                        View shoutcastHeadingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = (View)trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = (View)trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new description text
                                // is laid out.
                                ScrollView scrollv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollv != null) {
                                    scrollv.post(new ScrollToTopRunnable(this, scrollv));
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Three fetch paths: files packed as assets, other files read through HTTP,
                    // and live streams whose metadata comes from their status page.
                    if (!trackItem.getType().isLiveStream()) {
                        if (trackItem.isAsset()) {
                            pendingTrackItem = trackItem;
                            StreamFetchListener asyncTListener = new StreamFetchListener(this, trackItem);
                            AssetTrackInfoTask ticTask = new AssetTrackInfoTask(asyncTListener);
                            trackInfoTask = ticTask;
                            try {
                                String trackFile = trackItem.getUri();
                                String audioDir = playlist != null ? playlist.getFolder() : null;
                                // The asset path is the playlist folder plus the item URI; folder
                                // "f" and URI "t.mp3" give "f/t.mp3", and without a folder the URI
                                // is used alone.
                                if (audioDir != null && !"".equals(audioDir)) {
                                    trackFile = audioDir + "/" + trackFile;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(trackFile);
                                ticTask.execute(afd);
                            } catch (IOException ex) {
                                // A file that cannot be opened still gets an info dialog, with
                                // only the item's own title and description.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new ShowTrackInfoErrorRunnable(this, trackItem));
                                }
                            }
                        } else {
                            pendingTrackItem = trackItem;
                            StreamFetchListener trackInfoListener = new StreamFetchListener(this, trackItem);
                            HttpTrackInfoTask hcmdTask = new HttpTrackInfoTask(trackInfoListener);
                            trackInfoTask = hcmdTask;
                            hcmdTask.execute(trackItem.getUri());
                        }
                    } else {
                        // A stream whose status page failed before is not fetched again; the info
                        // dialog opens straight away with empty metadata.
                        if (isNewHtml(trackItem.getUri())) {
                            pendingTrackItem = trackItem;
                            MetadataListener metaListener = new MetadataListener(this, trackItem);
                            MetadataFetchTask cmdTask = new MetadataFetchTask(metaListener);
                            trackInfoTask = cmdTask;
                            cmdTask.execute(trackItem.getUri());
                        } else {
                            fetchTrackInfo(trackItem, StreamMetadata.empty()); // empty
                        }
                    }
                } else {
                    // There was no track item, just display a static
                    // "cannot show track's info" message.
                    if (uiHandler != null) {
                        uiHandler.post(new ShowNoTrackItemRunnable(this));
                    }
                }
                break;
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

        // Only expandable playlists are refreshed after a restart: a manager status of EXPANDED
        // expands again and SAVED reloads a file up to a day old, while other statuses change
        // nothing.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Radio122194_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is kept until onResume, because the list may be refilled after this
        // point.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            // Applied once and then cleared, so a later resume keeps the user's scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here must match those read in onCreate and onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog shows and has a scroll view;
        // without the key onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollv = trackInfoView.findViewById(R.id.scrollview);
            if (scrollv != null) {
                trackInfoScrollY = scrollv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether the refresh progress should be started when the action is available
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);
        ShareHelper.updateTheme(getSupportActionBar(), themeId);

        // The default play mode is reread on every start, so preference changes apply when the
        // activity returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding stops a second bind while the first connection is still pending; the
        // START intent carries PLAYER_TYPE 3 as the play button does.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.brivitro.usahits.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are null after onStop, so each start registers fresh ones and each stop
        // unregisters them, keeping registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED reaches AudioServiceReceiver but matches none of its branches.
            filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivitro.usahits.Radio122194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivitro.usahits.Radio122194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivitro.usahits.Radio122194.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this returns at once; AudioServiceConnection repeats it
        // after binding.
        refreshNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio122194_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinding only when bound; both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // View references are dropped so the next use looks the views up again.
        trackTitleView = null;
        seekBar = null;
        // Any spinner is hidden and any pending spinner request is dropped.
        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Takes the bound audio service and reconciles its playlist with this activity's playlist.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        final Radio122194 radio;

        AudioServiceConnection(Radio122194 radio) {
            this.radio = radio;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service must return a ServiceBinder from onBind, otherwise this cast fails.
            radio.audioService = (AudioService) ((ServiceBinder) service).getService();
            radio.serviceBound = true;
            // Refreshing first lets the title, time and buttons reflect the service as soon as it
            // is available.
            radio.refreshNowPlaying();
            // A service found paused on this playlist is shown as paused, as the Paused broadcast
            // does.
            if (radio.isPlayingCurrentPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
                radio.updatePlayPauseButtons(false);
                radio.progressTimer.start();
            }
            if (radio.playlist != null) {
                Playlist servicePlaylist = radio.audioService.getPlaylist();
                // A missing or empty service playlist takes this activity's playlist; another copy
                // of this playlist in the service wins and the list shows it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                } else if (radio.playlist.isDifferentFrom(servicePlaylist)) {
                    radio.playlist = servicePlaylist;
                    radio.audioService.refresh();
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // On a fresh launch the list is filled once the service is there, which may start
                // the first track.
                if (radio.initialSelectionPending) {
                    radio.updateListView(radio.getListView());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing serviceBound makes the next onStop skip unbindService.
            radio.serviceBound = false;
        }
    }

    /**
     * Takes the bound cache service and points it at this activity's cache file.
     */
    static final class CacheServiceConnection implements ServiceConnection {
        final Radio122194 radio;

        CacheServiceConnection(Radio122194 radio) {
            this.radio = radio;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Like the audio connection, this expects a ServiceBinder from the cache service.
            radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            radio.audioCacheBound = true;
            // The cache service is pointed at this station's own cache file as soon as it
            // connects.
            radio.audioCacheService.switchTo("Radio122194_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            radio.audioCacheBound = false;
            // With the reference cleared, the context menu's cache actions go to AudioCacheService
            // through intents.
            radio.audioCacheService = null;
        }
    }

    /**
     * Each run flips the time view between shown and hidden, so the ticker makes it blink.
     */
    static final class ProgressTickListener implements Runnable {
        final Radio122194 radio;

        ProgressTickListener(Radio122194 radio) {
            this.radio = radio;
        }

        @Override
        public void run() {
            // Each tick flips VISIBLE and INVISIBLE, so two ticks make one full blink; INVISIBLE
            // keeps the layout from shifting.
            if (radio.currentTimeView != null) {
                radio.currentTimeView.setVisibility(
                        radio.currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Shows the playback position and posts itself again every second while the service plays.
     */
    static final class ProgressRunnable implements Runnable {
        final Radio122194 radio;

        ProgressRunnable(Radio122194 radio) {
            this.radio = radio;
        }

        @Override
        public void run() {
            // The chain stops without a bound service, so no further run is posted.
            if (radio.audioService == null) {
                return;
            }
            int position = radio.audioService.getPosition();
            if (radio.seekBar != null) {
                radio.seekBar.setProgress(position);
            }
            // -1 means the position is unknown.
            radio.setTimeText(position != -1 ? TimeFormatter.formatTime(position) : "0:00");
            // The repost happens only while playing, so pausing or stopping ends the loop after
            // one last update.
            if (radio.audioService.isPlaying() && radio.currentTimeView != null) {
                radio.currentTimeView.postDelayed(radio.progressRunnable, 1000L);
            }
        }
    }

    /**
     * Replaces the progress dialog with the track info dialog for a live stream's metadata.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Radio122194 radio;
        final AudioItem item;
        final StreamMetadata meta;

        ShowTrackInfoRunnable(Radio122194 radio, AudioItem item, StreamMetadata meta) {
            this.radio = radio;
            this.item = item;
            this.meta = meta;
        }

        @Override
        public void run() {
            // The progress dialog is removed, not just dismissed, so the next request creates it
            // again; the fields are set before showDialog because onPrepareDialog reads them.
            radio.removeDialog(GET_TRACK_INFO_DIALOG);
            radio.applyTrackInfo(item, meta);
            radio.showingTrackInfo = true;
            radio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Shows the track info dialog with only what the item itself holds, for an asset that could
     * not be opened.
     */
    static final class ShowTrackInfoErrorRunnable implements Runnable {
        final Radio122194 radio;
        final AudioItem item;

        ShowTrackInfoErrorRunnable(Radio122194 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void run() {
            radio.removeDialog(GET_TRACK_INFO_DIALOG);
            // Artist, album, year and stream sections are emptied so onPrepareDialog hides them.
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.getDescription();
            radio.showingTrackInfo = true;
            radio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Closes the progress dialog and says in a toast that there is no track info to show.
     */
    static final class ShowNoTrackItemRunnable implements Runnable {
        final Radio122194 radio;

        ShowNoTrackItemRunnable(Radio122194 radio) {
            this.radio = radio;
        }

        @Override
        public void run() {
            radio.removeDialog(GET_TRACK_INFO_DIALOG);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a live stream's status page values to the track info dialog. A missing or unparseable
     * status page (codes -1 and -3) is remembered in lastHtml, so later requests for that stream
     * show empty metadata without a fetch.
     */
    static final class MetadataListener implements TrackLoadCallback {
        final Radio122194 radio;
        final AudioItem item;

        MetadataListener(Radio122194 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onLoaded(StreamMetadata metadata) {
            // Metadata goes through fetchTrackInfo, which clears the task and posts the dialog
            // swap to the main thread.
            radio.fetchTrackInfo(item, metadata);
        }

        @Override
        public void onError(String url, int code) {
            // Only these two failure codes are remembered; other codes change nothing here.
            if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE || code == MetadataFetchTask.ERROR_UNPARSEABLE) {
                radio.lastHtml = url;
            }
        }
    }

    /**
     * Shows the tags read from a remote file or an asset in the track info dialog.
     */
    static final class StreamFetchListener implements TrackInfoListener {
        final Radio122194 radio;
        final AudioItem item;

        StreamFetchListener(Radio122194 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed and the task and pending item cleared before the
            // fields are set and the info dialog shown.
            radio.removeDialog(GET_TRACK_INFO_DIALOG);
            radio.trackInfoTask = null;
            radio.pendingTrackItem = null;
            radio.trackInfoTitle = item.getTitle();
            // A null result empties the tag sections, which the info dialog then hides.
            radio.trackInfoArtist = info != null ? info.getArtist() : "";
            radio.trackInfoAlbum = info != null ? info.getAlbum() : "";
            radio.trackInfoYear = info != null ? info.getYear() : "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.getDescription();
            radio.showingTrackInfo = true;
            radio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * The OK button of the track info dialog: the dialog no longer counts as showing.
     */
    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        final Radio122194 radio;

        TrackInfoOkListener(Radio122194 radio) {
            this.radio = radio;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clearing the flag makes onSaveInstanceState record the dialog as closed and stops
            // onPrepareDialog from refilling it.
            radio.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the track info dialog: the dialog no longer counts as showing.
     */
    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        final Radio122194 radio;

        TrackInfoCancelListener(Radio122194 radio) {
            this.radio = radio;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling has the same effect as OK.
            radio.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the progress dialog stops the running track info task and drops the dialog.
     */
    static final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
        final Radio122194 radio;

        TrackInfoProgressCancelListener(Radio122194 radio) {
            this.radio = radio;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The task onPrepareDialog started is cancelled and the pending item forgotten, so
            // onSaveInstanceState no longer stores it under GettingTrackInfo.
            if (radio.trackInfoTask != null) {
                radio.trackInfoTask.cancel(true);
                radio.trackInfoTask = null;
            }
            radio.pendingTrackItem = null;
            radio.removeDialog(GET_TRACK_INFO_DIALOG);
        }
    }

    /**
     * Scrolls the track info dialog back to its saved vertical offset.
     */
    static final class ScrollToTopRunnable implements Runnable {
        final Radio122194 radio;
        final ScrollView scrollView;

        ScrollToTopRunnable(Radio122194 radio, ScrollView scrollView) {
            this.radio = radio;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            // Restores the offset saved in onSaveInstanceState; 0 when none was saved.
            scrollView.scrollTo(0, radio.trackInfoScrollY);
        }
    }
}
