/*
 * Runs the radio list screen: the playlist built from the track resource arrays fills the list,
 * and the controls, list clicks and context menu drive playback by sending intents whose actions
 * come from the bound AudioService. An expandable playlist is loaded, expanded and saved by
 * Radio122193_PlaylistManager, which passes playlists through its static current playlist and
 * reports back by broadcast. onStart binds the service and registers the three receivers; onStop
 * saves, unbinds and unregisters them. Track details go through a progress dialog whose
 * preparation starts a background fetch, and its callback opens the track info dialog.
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
import android.text.format.DateUtils;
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
 * Lists the tracks of the radio playlist and controls playback through the audio service.
 */
public class Radio122193 extends SherlockListActivity implements View.OnClickListener {
    private static boolean firstRunPending = true;

    /**
     * Shared by all instances; onCreate asks it for the action bar title under the key list.
     */
    private static ActionBarStyler themeHelper = new ActionBarStyler();

    //
    // Context menu group ids
    //

    private static final int CONTEXT_MENU_ID_ASSIGN_RINGTONE = 1;
    private static final int CONTEXT_MENU_ID_ASSIGN_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ID_ASSIGN_ALARM = 3;
    private static final int CONTEXT_MENU_ID_SHARE = 4;
    private static final int CONTEXT_MENU_ID_SHOW_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_ID_START_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ID_START_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ID_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_ID_PLAY = 15;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_MARK_AS_NOT_PLAYED = 18;
    private static final int CONTEXT_MENU_ID_DELETE_DOWNLOAD = 19;

    /**
     * Dialog ids for showDialog; they do not share a space with the context menu group ids, so the
     * equal value 2 does not clash. Id 0 is built by DialogFactory.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * True once TrackInfoCallback has filled the fields and opened the info dialog;
     * onPrepareDialog fills the dialog only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Last stream URL whose status page could not be used, set by MetadataCallback.onError; a
     * later info request for the same URL shows empty metadata without fetching. Volatile, so a
     * write made on any thread is visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched, or null when none is; set before the progress dialog is
     * shown and saved in instance state so onPrepareDialog can start the fetch again after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so onDestroy can cancel it; cleared when a result is posted or
     * when opening an asset fails.
     */
    TrackInfoTask pendingMetadataTask;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved only while the dialog is
     * showing and restored with 0 as default.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings are filled by setTrackInfo or TrackInfoCallback and read by
     * onPrepareDialog; a null or empty value hides that row, and an empty title shows the no-title
     * string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The info dialog's content view, inflated in onCreateDialog and searched in onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * -1 means not yet computed; onCreate fills it from ShareHelper and passes it to the action
     * bar and share text helpers.
     */
    int themeColor = -1;

    private boolean shareMenuVisible = false;
    boolean cacheServiceBound = false;

    /**
     * Reloaded in onStart from the default play mode preference.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private ImageView backgroundView;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio122193CacheSyncTask backgroundTask;

    //
    // Playlist info
    //

    Playlist playlist;

    //
    // General info
    //

    boolean initialLoad;
    /**
     * The display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    //
    // Context menu options
    //

    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both adding the assign and share menu items and acting on them, so a stale
     * menu item does nothing while its flag is off.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Held from onRestoreInstanceState until onResume applies it to the list view once, then
     * dropped.
     */
    private Parcelable savedListState;

    //
    // Audio service
    //

    private Radio122193$AudioServiceReceiver audioServiceReceiver;

    /**
     * onDestroy drops this reference but onStop does not, so after onStop it can be non-null while
     * serviceBound is false; playTrack binds again in that case.
     */
    AudioService audioService;
    /**
     * onStart binds only when both flags are false, so a bind already asked for is not repeated;
     * onStop unbinds only when serviceBound is set and then clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * When non-null, download, cancel, progress and delete calls go straight to it; otherwise
     * downloads and deletes are sent as intents that start AudioCacheService.
     */
    AudioCacheService audioCacheService;

    PendingTask playlistLoadTask;

    boolean blinkVisible;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so each is registered once per start.
     */
    private Radio122193$SetRingtoneReceiver ringtoneReceiver;
    private Radio122193$PlaylistManagerReceiver playlistManagerReceiver;

    //
    // Player
    //

    private ImageButton playButton;
    /**
     * Buttons are looked up lazily in onCreate and updatePlayPauseButtons; play and pause are
     * shown one at a time.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Read by the receivers as well; setTimeText looks this view up on first use.
     */
    TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Nulled in onStop; only the Stopped handler of the audio receiver looks it up again, so until
     * then position updates move no bar.
     */
    SeekBar seekBar;
    /**
     * The text last passed to setTrackTitle, kept even when no title view exists; saved and
     * restored with instance state and compared with the no-track string by the receivers.
     */
    String statusText;

    /**
     * Created on the main thread along with the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler();

    //
    // Progress spinner for refreshing the playlist.
    //

    private boolean refreshInProgress;
    /**
     * Present only while the options menu keeps its refresh item; refreshInProgress remembers a
     * spinner asked for before the item existed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the playlist is expanded by the manager rather than built directly; saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;

    //
    // Miscellaneous fields
    //

    private boolean retainingConfig;

    /**
     * A single toast reused by showToast, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;

    //
    // Other constants
    //

    private static final String PLAYLIST_FILENAME = "Radio122193_playlist.json";
    /**
     * Path given to every PlaylistExpander this activity builds.
     */
    private static final String PLAYLIST_PATH = "Radio122193/radio_playlist_502729_504518_122193";

    /**
     * Added to an adapter position to get the playlist index; with the default 0 the two are the
     * same.
     */
    private int listOffset;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets ActivityLifecycleHelper see the back press before the default handling finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the player controls. Play hands the activity's playlist to the service first, so the
     * service plays this list from the chosen index; prev and next go to the service only while it
     * holds this playlist, and otherwise just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The track to start is the playlist's current index, or 0 when there is no
                    // playlist.
                    int selectedTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", selectedTrack);
                    intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);

                    startService(intent);
                }
            }
            else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (view.getId() == R.id.prev) {
                // isPlayingPlaylist also guarantees that audioService is non-null for the action
                // lookup below.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Without service playback the cursor moves locally and the list is redrawn so
                    // the selected row follows it.
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Next moves the local cursor with AdvanceReason.MANUAL, the same way prev
                    // does with previous.
                    playlist.next(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL, SHUFFLE included, switches back to SEQUENTIAL.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (view.getId() == R.id.indicator_repeat_box) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the mode counts as OFF, so the first tap selects ONE_TRACK.
                RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id is the adapter position and the group id is the action, as set in
     * onCreateContextMenu; adding listOffset gives the playlist index. Handled groups return true
     * and the others go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;
            int type = item.getGroupId();
            switch (type) {
                case CONTEXT_MENU_ID_ASSIGN_RINGTONE: {
                    if (ringtoneEnabled) {
                        assignSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case CONTEXT_MENU_ID_ASSIGN_NOTIFICATION: {
                    if (notificationEnabled) {
                        assignSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case CONTEXT_MENU_ID_ASSIGN_ALARM: {
                    if (alarmEnabled) {
                        assignSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case CONTEXT_MENU_ID_SHARE: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                // When buildTrackLabel returns an empty string, the station name
                                // is shared instead.
                                String s = buildTrackLabel(item2);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, ShareHelper.getStationName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                case CONTEXT_MENU_ID_SHOW_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.getType().isLiveStream();
                            pendingItem = item2;
                            // Only records the item; onPrepareDialog for the progress dialog
                            // starts the fetch.
                            showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_ID_START_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // Only downloadable items that are not live streams are fetched; the two
                        // download cases differ only in the last download argument and the
                        // AUTOPLAY extra.
                        if (item2 != null && item2.isDownloadable()) {
                            if (!item2.getType().isLiveStream()) {
                                // A bound cache service is called directly; otherwise the request
                                // is sent as an intent that starts AudioCacheService with the
                                // item's uri.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brivitro.usahits.extra.FROM_URI", item2.getUri());
                                    intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_ID_START_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable()) {
                            if (!item2.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brivitro.usahits.extra.FROM_URI", item2.getUri());
                                    intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent path, so
                    // nothing happens while it is unbound.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.getUri());
                        }
                    }
                    break;
                case CONTEXT_MENU_ID_PLAY_TRACK:
                    playTrack(index);
                    break;
                case CONTEXT_MENU_ID_PLAY:
                    playTrack(index);
                    break;
                case CONTEXT_MENU_ID_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track, so the command is ignored when it comes from
                    // another row.
                    if ((audioService != null) &&  (playlist != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_ID_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_ID_MARK_AS_NOT_PLAYED: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        // For the track the service is on, the service also forgets it as current;
                        // either way the cached progress for the uri is set to 0. For another row
                        // with no cache service nothing changes and the list is not redrawn.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.clearCurrentTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ID_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Deleting uses the bound cache service when there is one and
                            // otherwise starts AudioCacheService with the DELETE action.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item2.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", item2.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the player controls, wires up the buttons and theme, restores track info and
     * spinner state from a previous instance, and then either asks the playlist manager for the
     * playlist or builds it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        /*
         * Inflate the controls and store references to them so we can access them directly
         * later.
         */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio controls layout; an inflated id of -1 leaves the
            // inflated root with the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView view = (TextView) controlsView.findViewById(R.id.track_title);
                if (view != null) {
                    try {
                        // Color.parseColor throws IllegalArgumentException for a malformed string;
                        // it is caught so the default title color stays.
                        int themeTextColor = Color.parseColor("#bebebe");
                        view.setTextColor(themeTextColor);
                    }
                    catch (IllegalArgumentException e) {
                        // Ignore
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // The activity's onClick handles all three buttons by view id.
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

        //
        // Calculate the theme color.
        //

        if (themeColor == -1) {
            // Computed only once per instance, while themeColor still holds -1.
            themeColor = ShareHelper.getThemeId(this);
        }

        //
        // Fancy up the Action Bar.
        //

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar gets its title from themeHelper and is then coloured with themeColor.
            ShareHelper.setupActionBar(actionBar, false, themeHelper.getTitle(this, "list"));
        }

        if (actionBar != null) {
            ShareHelper.applyThemeColor(this, actionBar, themeColor);
        }

        //
        // Wire up the list view.
        //

        ListView listView = getListView();
        // A long press on the list opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7f333333);
        }

        boolean showTrackInfo;

        if (savedInstanceState != null) {
            // Restores the track info state saved in onSaveInstanceState, under the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String s = "got mLastBad7Html: " + lastBadHtml;

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as showing when a fetch was pending or the dialog was open; either case
            // makes the playlist load below use a maximum age of 0.
            showTrackInfo = pendingItem != null || showingTrackInfo;

            // Restore track info details.

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore track title details

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A saved title is shown again at once; without one the title view is left as laid
                // out.
                setTrackTitle(statusText);
            }

            // Restore progress indicator state.

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The spinner request, refresh item flag and expandable flag come back from the
            // bundle, so a restored instance keeps them even when the manager is busy below.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // Only a fresh start may auto play; refreshListAdapter reads and clears this.
        initialLoad = savedInstanceState == null;

        // When the manager is neither loading nor expanding, the activity starts the work itself;
        // otherwise it only mirrors the manager's state.
        if (!Radio122193_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability comes from the track type and file arrays; an expandable playlist is
            // produced by the manager and arrives through PLAYLIST_LOADED or, after
            // PLAYLIST_NOT_LOADED, through PLAYLIST_EXPANDED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122193_track_types, R.array.Radio122193_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                //
                // Load the saved playlist; it may be at most a day old unless
                // track info is being shown.
                //

                long maxAgeMillis = (!showingTrackInfo && !showTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillis);
            } else {

                //
                // The playlist does not need expanding, so build it directly
                // from the resources.
                //

                playlist = new PlaylistExpander(this).setPath(PLAYLIST_PATH).setResources(
                        this, R.array.Radio122193_track_files, R.array.Radio122193_track_titles,
                        R.array.Radio122193_track_descriptions, R.array.Radio122193_track_types
                ).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

                // The playlist just built from the four resource arrays, with repeat off and
                // getPlaylistMode's mode (SEQUENTIAL while neither a playlist nor a service exists
                // yet), is shown right away.
                refreshListAdapter(listView);
            }
        } else {

            //
            // The playlist manager is already busy with the playlist.
            //

            if (savedInstanceState == null) {
                // A fresh instance recomputes the flags; a restored one keeps those read from the
                // bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122193_track_types, R.array.Radio122193_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio122193_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, in which case showRefreshSpinner only sets the flag
                // that onCreateOptionsMenu acts on.
                showRefreshSpinner();
            }
        }

        //
        // Make sure that there is volume control when pressing up/down buttons.
        //

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityLifecycleHelper.attach(this, layout);

        UiHelper.init(this);
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /*
     * Create a context menu for the list.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Assumes the menu comes from the registered list view, whose menu info is an
        // AdapterContextMenuInfo; the cast fails otherwise.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Menu item ids carry the adapter position, not this index, so onContextItemSelected adds
        // listOffset again.
        int index = adapterMenuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                // Track info is offered only for a row with an item; otherwise the header falls
                // back to the generic title.
                int id = CONTEXT_MENU_ID_SHOW_TRACK_INFO;
                menu.add(id, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs isNotGsmPhone to report true.
            if (ringtoneEnabled && isNotGsmPhone()) {
                menu.add(CONTEXT_MENU_ID_ASSIGN_RINGTONE, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_ID_ASSIGN_NOTIFICATION, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ID_ASSIGN_ALARM, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_ID_SHARE, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Runs once per id until the dialog is removed; onPrepareDialog runs on every show, so the
        // content is filled there.
        switch (id) {
            case 0:
                // Id 0 is left to DialogFactory; ids this switch does not know go to the
                // superclass, which returns null for them.
                dialog = DialogFactory.create(this);
                break;

            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can find the
                // fields inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Radio122193TrackInfoOkListener(this))
                        .setOnCancelListener(new Radio122193TrackInfoCancelListener(this))
                        .create();
                break;
            }

            case GETTING_TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling this dialog is handled by Radio122193ProgressCancelListener; the info
                // dialog uses its own OK and cancel listeners.
                progressDialog.setOnCancelListener(new Radio122193ProgressCancelListener(this));
                break;
            }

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

        // The share action provider is set up only when shareMenuVisible is set; otherwise the
        // share item is removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The default menu items are appended after the radio items.
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Called on every showDialog; for the info dialog it copies the trackInfo strings into the
        // view, and for the progress dialog it starts the fetch for pendingItem.
        if (id == TRACK_INFO_DIALOG) {
            /*
             * Fill in the track information if it is being shown.
             */

            if (showingTrackInfo && trackInfoView != null) {
                TextView view;

                //
                // Fill in title text.
                //

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String s;
                    // A null or empty title shows the track-has-no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        s = trackInfoTitle;
                    }
                    else {
                        s = getString(R.string.track_has_no_title);
                    }

                    view.setText(s);
                }

                //
                // Fill in artist text and show the artist field only when
                // there is artist text.
                //

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field follows the same rule: text present shows the heading,
                // divider line and text; absent hides all three. setTrackInfo sets artist, album
                // and year to empty strings, so info filled by it shows none of those three.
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

                //
                // Fill in album text and show the album field only when
                // there is album text.
                //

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

                //
                // Fill in year text and show the year field only when
                // there is year text.
                //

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

                //
                // Fill in shoutcast text and show the shoutcast field only when
                // there is shoutcast text.
                //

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

                //
                // Fill in description text and show the description field only when
                // there is description text.
                //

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

                        // The scroll runnable is posted so it runs after this call returns and the
                        // new text is in place, rather than during preparation.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Radio122193ScrollToEndRunnable(this, scrollView));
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
        else if (id == GETTING_TRACK_INFO_PROGRESS_DIALOG) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch their status page unless this uri is the last one that
                // failed; then empty metadata is posted right away.
                if (item.getType().isLiveStream()) {
                    // differsFromLastHtml is false for a null uri, so such an item also gets empty
                    // metadata.
                    if (differsFromLastHtml(item.getUri())) {
                        pendingItem = item;
                        MetadataCallback callback = new MetadataCallback(this, item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        pendingMetadataTask = metadataFetchTask;
                        metadataFetchTask.execute(item.getUri());
                    }
                    else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    // Files and assets are read for their tags; an asset is opened from the app's
                    // assets under the playlist's folder.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                        pendingMetadataTask = assetTrackInfoTask;
                        try {
                            String path = item.getUri();
                            String baseFolder = playlist.getFolder();

                            // Example: folder tracks and uri a.mp3 give tracks/a.mp3; a null or
                            // empty folder leaves the uri as the path.
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                path = baseFolder + "/" + path;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTrackInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingMetadataTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio122193IoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other non-stream item has its tags fetched from its uri by
                        // HttpTrackInfoTask.
                        HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(callback);
                        pendingMetadataTask = httpTrackInfoTask;
                        httpTrackInfoTask.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, and the no-track runnable is
                // posted instead.
                if (mainHandler != null) {
                    mainHandler.post(new Radio122193NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the pending fetch state first, so a save or destroy after this point sees no fetch,
     * then posts the item and metadata to the main handler in a Radio122193PlayRunnable.
     */
    void postTrackInfo(AudioItem item, StreamMetadata metadata) {
        pendingMetadataTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            Radio122193PlayRunnable playRunnable = new Radio122193PlayRunnable(this, item, metadata);
            mainHandler.post(playRunnable);
        }
    }

    /**
     * Fills the track info fields from the item and, when available, its
     * stream metadata.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Compared by identity with the object StreamMetadata.empty() returns.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title Hits and song title Song give Hits, a blank line, then Song; an
            // empty song title leaves just Hits.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }

            // Five lines: online when getStatus() is non-zero and offline when it is 0, current
            // and unique listeners, peak listeners, maximum listeners and bitrate, joined by the
            // platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.getBitrate())).toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        // Cleared to empty on both paths, so the dialog hides those three rows; the description
        // comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Tells whether the given item has been downloaded to the audio cache.
     */
    boolean isCached(String uri) {
        // False without a cache service or for a null or empty uri; otherwise it checks that a
        // file exists at the cache path the service gives for the uri.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when it is still in the playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. A service with no playlist just
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist does not match the activity's and is also not the
                // same as the new one, the method returns and the service keeps its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // The index starts as the service playlist's current index and is kept when it
                    // points at the service's current item; otherwise the current item is looked
                    // up in the new playlist by item, then by uri, giving -1 if absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index not valid for the new playlist, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before being handed
                // over.
                newPlaylist.setState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Tells whether the given text differs from the last bad HTML received.
     *
     * @param html The HTML or string we received.
     * @return True, if the string is not the last bad HTML, false otherwise.
     */
    boolean differsFromLastHtml(String html) {
        // A null input counts as the last bad HTML, so the result is false.
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    private String buildTrackLabel(AudioItem item) {
        /*
         * The label is the item title followed by its date, duration and
         * extra text in parentheses, where present. Items that show their
         * uri get it appended. Without a title, the uri is used.
         */

        String label = "";

        if (item != null) {
            label = item.getTitle();

            if (label == null || label.length() <= 0) {
                String itemTitle = item.getUri();

                if (itemTitle != null && itemTitle.length() > 0) {
                    label = item.getUri();
                }
                else {
                    label = "";
                }
            }
            else {
                // Values come from getArtist, getYear and getAlbum in that order. Example: title
                // Song, artist A, no year, album B gives Song (A, B); with none of the three the
                // title stays bare.
                String date = item.getArtist();
                String duration = item.getYear();
                String tail = item.getAlbum();

                boolean hasDate = date != null && date.length() > 0;
                boolean hasDuration = duration != null && duration.length() > 0;
                boolean hasEpisodeTail = tail != null && tail.length() > 0;

                if (hasDate || hasDuration || hasEpisodeTail) {
                    StringBuilder builder = new StringBuilder(label);
                    builder.append(" (");

                    if (hasDate) {
                        builder.append(date);

                        if (hasDuration) {
                            builder.append(", ");
                            builder.append(duration);
                        }
                        if (hasEpisodeTail) {
                            builder.append(", ");
                            builder.append(tail);
                        }
                    }
                    else if (hasDuration) {
                        builder.append(duration);
                        if (hasEpisodeTail) {
                            builder.append(", ");
                            builder.append(tail);
                        }
                    }
                    else if (hasEpisodeTail) {
                        builder.append(tail);
                    }

                    builder.append(")");
                    label = builder.toString();
                }

                // The uri is appended only to a titled label; an untitled item already shows its
                // uri.
                if (item.showsUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += item.getUri();
                }
            }
        }

        // Even an empty label is formatted into the listening-to string.
        return getString(R.string.listening_to, label);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService service = audioService;

        // A fetch still running is cancelled, with interruption allowed, and the pending item is
        // dropped.
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }

        pendingItem = null;

        // Only the reference is dropped here; unbinding happens in onStop.
        this.audioService = null;

        // Drawables are detached from the background view so the view no longer holds them.
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A click plays the row's track; a negative index is ignored.
        int index = position + listOffset;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the manager rebuilds the playlist, so
                // refreshListAdapter can restore it afterwards.
                savePlaybackPrefs();
                // expandPlaylist shows the spinner and asks the manager to rebuild from the
                // resources.
                expandPlaylist();
                handled = true;
                break;
            case R.id.share: {
                Intent shareIntent = createShareIntent();
                // The share intent built from the current track is started directly, without a
                // chooser.
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items act only with a playlist; otherwise they stay unhandled and fall
            // through below.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
        }

        // Items not handled above go to ShareHelper first, then to the superclass.
        if (!handled) {
            if (ShareHelper.handleOptionsItem(this, item)) {
                handled = true;
            }
            else {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads or re-expands an expandable playlist depending on the state the
     * playlist manager left it in.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();

            // EXPANDED expands again and SAVED reloads with a one-day age limit; any other status
            // does nothing.
            PlaylistStatus status = Radio122193_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // The list position and player state are saved every time the activity leaves the
        // foreground.
        savePlaybackPrefs();
        // retainingConfig is set in onRetainNonConfigurationInstance and cleared here.
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it after the rest of the start-up.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (savedListState != null) {
            // Applied once and dropped, so a later resume without new saved state keeps the
            // current scroll.
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        // Only sets the retainingConfig mark; nothing is retained beyond what the superclass
        // returns.
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        /*
         * Keep the track info state so it can be restored in onCreate().
         */
        if (pendingItem != null) {
            // Saved only while a fetch is pending; onCreate treats its presence as track info
            // still in progress.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise no value is
        // written.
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

        // Spinner, refresh item and expandable flags, read back in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        // The theme color worked out in onCreate recolours the action bar on each start.
        ShareHelper.updateActionBarColor(actionBar, themeColor);

        // Reread on each start, so a changed default play mode preference applies after returning.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        /*
         * Bind to the audio service unless a binding exists or is pending.
         */
        if (!serviceBound && !bindRequested) {
            // Marked before binding so a second start before the connection arrives does not bind
            // again.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 is the same value the play button sends.
            serviceIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The filter covers each of the five actions Radio122193$AudioServiceReceiver checks.
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio122193$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio122193$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivitro.usahits.Radio122193.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio122193$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the screen in line with the service; this does nothing until the service
        // reference exists and holds this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written back on every stop, except while the manager is saving
        // or expanding.
        if (playlistExpandable && !Radio122193_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Unbinding clears bindRequested too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Cached views are dropped so the next setters look them up again; updatePlaybackUi sets
        // the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Called here so a spinner request does not carry over into the next start.
        hideRefreshSpinner();

        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Brings the track title, elapsed time and play/pause buttons in line
     * with the audio service when it is playing this playlist.
     */
    final void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasActiveTrack()) {
                // The title is taken from the service only while no title view is cached, such as
                // on first use and after onStop or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setTimeText("0:00");
                }

                // While playing, progressUpdater is scheduled on the time view one second later;
                // each call schedules it again.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            // Without an active track the time shows 0:00, but the buttons still follow the
            // service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Drives the paused display: the Paused broadcast, restorePausedState and a loaded playlist
     * found paused start it; Playing, Preparing and Stopped broadcasts stop it.
     */
    ProgressTicker progressTicker = new ProgressTicker(new Radio122193BlinkRunnable(this));

    /**
     * playerConnection is the connection that onStart and playTrack bind with and that onStop
     * unbinds.
     */
    private ServiceConnection playerConnection = new Radio122193AudioServiceConnection(this);
    private ServiceConnection playlistConnection = new Radio122193CacheServiceConnection(this);

    //
    // Progress updater
    //

    Runnable progressUpdater = new Radio122193ProgressRunnable(this);

    /**
     * Prefers the activity's playlist, then the service's mode, then SEQUENTIAL.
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
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
     * shared AudioActivity preferences, and shows the message only when it is non-empty; menu
     * callers pass null and get no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", Context.MODE_PRIVATE);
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

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which can be a
     * different object, and stores its name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Looks the view up only while it is not cached; a missing view makes the call a no-op.
     */
    void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so it holds the text even when no title view
     * exists.
     */
    final void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows the pause button while this playlist is playing and the play
     * button otherwise.
     */
    void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the caller says playing and the service holds this playlist; for
        // example, playing=true while another playlist plays shows the play button.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds this playlist, whatever its playback state; paused or stopped
     * counts too.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis; the result
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the manager receiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brivitro.usahits.Radio122193.PlaylistManager.action.LOAD", null, this,
                Radio122193_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current playlist, which must be set before
     * the service is started.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122193.PlaylistManager.action.SAVE", null, this,
                Radio122193_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio122193_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources
     * and save it afterwards.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122193.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio122193_PlaylistManager.class);
        // Built without setResources, unlike the direct build in onCreate; the four resource array
        // ids travel as extras and the manager expands from them.
        Playlist expanded = new PlaylistExpander(this).setPath(PLAYLIST_PATH).setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

        if (expanded != null) {
            // setCurrentPlaylist must come before startService, as in savePlaylist.
            Radio122193_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio122193_track_files);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio122193_track_titles);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio122193_track_descriptions);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio122193_track_types);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to
            // PLAYLIST_FILENAME, which is why the expanded handler sends no save.
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner runs until the manager receiver sees PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            showRefreshSpinner();
        }
        else {
            // If no playlist could be built, the list is redrawn from the playlist already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Stores the list position as the first visible row and its top pixel offset in the activity's
     * own preferences. Example: row 5 first, scrolled 12 px up, gives listIndex 5 and listTop -12.
     */
    private void savePlaybackPrefs() {
        ListView listView = getListView();
        int listIndex = listView.getFirstVisiblePosition();

        View v = listView.getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                /*
                 * If the playlist is available, save the player state and
                 * the current track position.
                 */
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Shows the activity's playlist in the list, restores the saved list position, and on the
     * first load may start track 0.
     */
    final void refreshListAdapter(ListView v) {
        if (v != null) {
            //
            // Create the list adapter, or hand the current playlist to the
            // existing one.
            //

            if (getListAdapter() == null) {
                // The adapter is given the playlist here, so a replaced playlist has to be passed
                // to it with setPlaylist.
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122193));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // Without saved values the list goes to row 0 at offset 0.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            /*
             * On the first load, start the first track if the audio service
             * asks for it.
             */
            if (initialLoad && playlist != null && audioService != null) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                // Starts track 0 when the service is idle, or stopped on some other playlist.
                // initialLoad is cleared only when this check runs, so if the service is not
                // connected yet, a later call can still auto play.
                if (audioService.isIdle() || (audioService.isStopped() && !same)) {
                    playTrack(0);
                }

                initialLoad = false;
            }
        }
    }

    /**
     * Selects the index, then, when an item exists at that adapter position and a service
     * reference is held, hands the playlist to the service and starts it on that index.
     * getListAdapter() must be set before this is called.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem currentItem = (AudioItem) getListAdapter().getItem(index);
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoPlay(false);

                /*
                 * Start the audio service, binding to it if not yet bound.
                 */
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes updatePlaybackUi take the title from the
                // service.
                trackTitleView = null;

                // After onStop the service reference can remain while unbound; binding again with
                // the same intent restores the connection, and otherwise the screen is updated at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Sends the item, the playlist folder and the sound type to SetRingtoneService, whose
     * broadcasts reach Radio122193$SetRingtoneReceiver. External storage has to be mounted, the
     * index valid and the item not a live stream, and each failure is shown as a long toast.
     */
    private void assignSound(int index, final int type) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String soundType = getSoundTypeName(type);
                        String s = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    }
                    else {
                        /*
                         * Ringtones can only be set on devices with a phone radio.
                         */
                        boolean isEnabled = isNotGsmPhone() || (type != RingtoneManager.TYPE_RINGTONE);
                        // Notification and alarm sounds pass whatever the phone type; a ringtone
                        // needs isNotGsmPhone to be true.
                        if (isEnabled) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(type);
            String s = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager also counts
        // as true.
        boolean isEnabled = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isEnabled;
    }

    private Intent createShareIntent() {
        String status = "";

        // The text comes from the service's now-playing text plus the item uri when the item shows
        // it; otherwise from the playlist's current item label; otherwise from the station name.
        if (audioService != null && audioService.hasActiveTrack()) {
            String s = audioService.getNowPlayingText();
            // The no-track string is not shared as a title.
            if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                status = getString(R.string.listening_to, s);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.showsUri()) {
                if (status.length() > 0) {
                    status += " ";
                }
                status += currentItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // buildTrackLabel wraps the current item's label in the listening-to string.
            status = buildTrackLabel(playlist.getCurrentItem());
        }

        if (status.length() == 0) {
            // Falls back to the station name for the theme color whenever no other text was found.
            String s = ShareHelper.getStationName(this, themeColor);
            status = getString(R.string.listening_to, s);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, status);
        return shareIntent;
    }

    /**
     * Show an indeterminate progress spinner in the place of the refresh
     * button. If the button is not yet available, set a flag that will
     * cause the spinner to be started once the menu is available.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Stop the refreshing progress spinner and clear the flag that would
     * start it once the menu is available.
     */
    final void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Shows a service found paused on this playlist as paused, as the Paused broadcast does.
     */
    void restorePausedState() {
        updatePlayPauseButtons(false);
        progressTicker.start();
    }

    /**
     * The repeat mode the service connection hands to the service.
     */
    static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Takes a live stream's status page values to the track info dialog. A missing or unparseable
     * status page (codes -1 and -3) is remembered in lastBadHtml, so later requests for that stream
     * show empty metadata without a fetch.
     */
    static final class MetadataCallback implements TrackLoadCallback {
        final Radio122193 radio;
        final AudioItem item;

        MetadataCallback(Radio122193 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onLoaded(StreamMetadata metadata) {
            // The fetched metadata goes through postTrackInfo, which clears the pending fetch and
            // posts to the main handler.
            radio.postTrackInfo(item, metadata);
        }

        @Override
        public void onError(String url, int code) {
            // Other error codes leave lastBadHtml as it was, so the next request for this uri
            // fetches again.
            if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE || code == MetadataFetchTask.ERROR_UNPARSEABLE) {
                radio.lastBadHtml = url;
            }
        }
    }

    /**
     * Shows the tags read from a file or asset in the track info dialog.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Radio122193 radio;
        final AudioItem item;

        TrackInfoCallback(Radio122193 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // removeDialog dismisses the progress dialog and drops it, unlike dismissDialog, which
            // keeps it for reuse.
            radio.removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
            radio.pendingMetadataTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.getTitle();
            // A null info gives empty artist, album and year, which the dialog hides.
            radio.trackInfoArtist = info != null ? info.getArtist() : "";
            radio.trackInfoAlbum = info != null ? info.getAlbum() : "";
            radio.trackInfoYear = info != null ? info.getYear() : "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.getDescription();
            // Set before showDialog so onPrepareDialog fills the info view.
            radio.showingTrackInfo = true;
            radio.showDialog(TRACK_INFO_DIALOG);
        }
    }
}
