/*
 * Shows one station's playlist as a list, drives the bound AudioService through start intents, and
 * offers per-track actions for ringtones, sharing, caching and track info. onCreate either builds
 * the playlist straight from resource arrays or asks Radio122196_PlaylistManager to load or expand
 * it; the manager's broadcasts later hand the result back through getCurrentPlaylist, where it is
 * synced with the service and bound to the list adapter. onStart binds the service and registers
 * three receivers, and onStop undoes both, so the two must stay paired. Track info is fetched by a
 * background task behind progress dialog 3 and shown in dialog 2 from the info* fields, which
 * outlive rotation through the saved instance state.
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
import android.view.View.OnClickListener;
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
 * Many fields and methods have package access because the static nested receivers below reach into
 * the activity directly; AudioServiceReceiver, for example, reads seekBar, statusText and
 * audioService and calls updatePlayPauseButtons, refreshPlayback and setTrackTitle.
 */
public class Radio122196 extends SherlockListActivity implements OnClickListener {
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until the service connection fills it, and set back to null in onDestroy. Uses below
     * check it first; the prev and next branches of onClick rely on isPlayingPlaylist, which
     * returns false whenever it is null.
     */
    AudioService audioService;
    boolean serviceBound = false;
    /**
     * -1 means the style has not been loaded yet; onCreate then reads it once through
     * ShareHelper.loadStyleId and keeps it for styling the action bar and for the station name in
     * share texts.
     */
    int styleId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private static boolean defaultState = true;
    boolean blinkVisible = false;
    /**
     * Set before every bindService call and cleared with serviceBound in onStop, so onStart does
     * not start a second bind while one is still pending.
     */
    private boolean bindingService = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;
    private final Handler handler = new Handler();
    private static ActionBarStyler styler = new ActionBarStyler();
    private int rotation = -1;
    Playlist playlist;
    /**
     * Added to adapter positions to turn them into playlist indexes in onListItemClick,
     * onCreateContextMenu and onContextItemSelected; while it is 0 a list position and a playlist
     * index are the same number.
     */
    private int listOffset;
    private MenuItem refreshItem;
    /**
     * Holds a request to show the refresh spinner that arrived before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found. It is written to the saved
     * instance state so a rotation during expansion keeps the spinner.
     */
    private boolean startProgressWhenActionReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether; onCreate sets it only
     * for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True only when the activity was created without saved state; updateListAdapter uses it once
     * to start playback at index 0 and then clears it.
     */
    boolean firstStart;
    boolean showingTrackInfo;
    private boolean playlistIsExpandable;
    private boolean retainingInstance;
    TextView timeText;
    private ImageView imageView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView notifText;
    SeekBar seekBar;
    private View trackInfoView;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoStation;
    String infoDescription;
    AudioItem infoItem;
    /**
     * Compared in differsFromLast with a live stream URL: when they are equal, preparing dialog 3
     * skips the network fetch and posts empty metadata. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String partialLastBadHtml;
    int partialScrollY;
    private ServiceConnection audioServiceConnection = new PlaybackServiceConnectionAlt(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnectionAlt2(this);
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    private Parcelable savedListState;
    PendingTask statsTask;
    TrackInfoTask trackInfoTask;
    private TrackInfoLoader networkStateTask;

    /**
     * The ticker is started by startTicker when playback pauses and stopped by showTimeCurrent;
     * progressRunnable is posted on timeText one second after refreshPlayback sees the service
     * playing.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnableAlt2(this));
    Runnable progressRunnable = new ProgressUpdateRunnableAlt(this);

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls layout is inflated into the stub here; setInflatedId(NO_ID) leaves the
        // inflated root with its own id instead of giving it a new one. The button lookups below
        // run after this inflation, so they can find views that it adds.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView tv1 = (TextView) inflated.findViewById(R.id.track_title);
                if (tv1 != null) {
                    // A color string that fails to parse is ignored and the title keeps its layout
                    // color.
                    try {
                        tv1.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ignored) { }
                }
            }
        }
        // The buttons are cached in fields, and the null check lets a later call such as
        // updatePlayPauseButtons repeat the lookup without finding them twice.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        if (this.styleId == -1) {
            this.styleId = ShareHelper.loadStyleId((Context) this);
        }
        // The action bar may be absent, in which case the title and style steps are skipped.
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            ShareHelper.setupActionBar(aBar, false, styler.getTitle(this, "list"));
            ShareHelper.styleActionBar(this, aBar, this.styleId);
        }
        ListView lv = getListView();
        // Registering the list makes a long press call onCreateContextMenu, whose item ids
        // onContextItemSelected later decodes.
        registerForContextMenu(lv);
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }
        // Becomes true when the saved state holds a track info lookup that was still pending;
        // onSaveInstanceState stores "GettingTrackInfo" only while infoItem is non-null, so its
        // presence alone marks a pending lookup.
        boolean lookupInfoExists = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.partialLastBadHtml = savedInstanceState.getString("LastBad7Html");
            lookupInfoExists = (infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoStation = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            partialScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the status text straight away keeps the last title visible until the
                // service reports new text.
                setTrackTitle(statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.firstStart = savedInstanceState == null;
        // When the manager is neither loading nor expanding, this activity decides how to get the
        // playlist itself. An expandable playlist is loaded from the saved JSON file with a
        // maximum age of 86400000 ms, which is 24 hours, or 0 when track info was showing or being
        // fetched. Any other playlist is built at once from the four resource arrays and bound to
        // the list without waiting for a broadcast.
        if (!Radio122196_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio122196_track_types, R.array.Radio122196_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !lookupInfoExists ? 86400000 : 0);
            } else {
                playlist = new PlaylistExpander(this).setPath("Radio122196/radio_playlist_502729_504518_122196").setTracks(this, R.array.Radio122196_track_files, R.array.Radio122196_track_titles, R.array.Radio122196_track_descriptions, R.array.Radio122196_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
                updateListAdapter(lv);
            }
        } else {
            // The manager is busy, so no playlist is built here; it will arrive through
            // PlaylistManagerReceiver. Only a fresh start recomputes whether it is expandable,
            // because after rotation the saved flags are already restored above.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio122196_track_types, R.array.Radio122196_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            // An expansion still running from before keeps its spinner visible; if the menu is not
            // built yet, showActionProgress only sets the pending flag.
            if (Radio122196_PlaylistManager.isExpanding(this)) {
                showActionProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.setup(this, (LinearLayout) findViewById(R.id.contentLayout));
        UiHelper.init(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Play hands this activity's playlist to the service before starting it, so the service plays
     * what the list shows. Pause and stop only send the matching action. Previous and next move
     * the service when it is already playing this playlist; otherwise they move only the local
     * selection and redraw the list without starting playback. Shuffle toggles between the two
     * modes and repeat cycles through three, each with a toast.
     */
    public void onClick(View view) {
        AudioService service = this.audioService;
        Intent startIntent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(this.playlist);
                    service.refresh();
                    startIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // Without a playlist the service is told to start at index 0; with one it gets
                    // the current index, for example 4 after the user moved the selection there.
                    startIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist is true only when audioService is non-null, so the service
                // calls in this branch cannot meet a null service.
                if (isPlayingPlaylist()) {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // A missing playlist counts as OFF, so the cycle runs OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with one step per tap.
                RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the list position that onCreateContextMenu stored, and adding listOffset
     * turns it back into a playlist index. The group id chooses the action. Every known group
     * reports the item as handled, even when a guard below skips the work; unknown groups and an
     * item id of -1 go to the superclass.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            index += this.listOffset;
            int which;
            switch (item.getGroupId()) {
                case 1:
                    // The enabled flags are checked again here with the same conditions used to
                    // build the menu, so a menu built under other settings does nothing.
                    if (this.ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                        return handled;
                    }
                    return handled;
                case 2:
                    if (this.notificationEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                        return handled;
                    }
                    return handled;
                case 3:
                    if (this.alarmEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                        return handled;
                    }
                    return handled;
                case 4:
                    // The text comes from buildListeningText, and an empty result falls back to
                    // the station name. A missing playlist or item shows an error toast and no
                    // chooser is started.
                    if (this.shareEnabled) {
                        Intent send = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ShareHelper.getStationName(this, this.styleId));
                                }
                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (send != null) {
                            startActivity(send);
                            return handled;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            item2.getTrackType().isLiveStream();
                            this.infoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 both download a cacheable, non-live track and differ only in
                // autoplay: true for 11 and false for 12. A bound cache service is called
                // directly, and the third download argument follows the same choice; otherwise a
                // DOWNLOAD intent starts the service with the URI and the AUTOPLAY extra.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null && item2.isCacheable() && !item2.getTrackType().isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item2.getUri(), false, true);
                                break;
                            }
                            Intent ci = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            ci.putExtra("com.brivitro.usahits.extra.FROM_URI", item2.getUri());
                            ci.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                            startService(ci);
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null && item2.isCacheable() && !item2.getTrackType().isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item2.getUri(), false, false);
                                break;
                            }
                            Intent ci = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            ci.putExtra("com.brivitro.usahits.extra.FROM_URI", item2.getUri());
                            ci.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                            startService(ci);
                            break;
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the choice is silently
                // ignored.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            this.cacheService.cancelDownload(item2.getUri());
                        }
                    }
                    break;
                case 14:
                    playIndex(index);
                    break;
                case 15:
                    playIndex(index);
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen
                // index is its current track. Autoplay is switched off before the action is sent.
                case 16:
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index))) {
                        this.audioService.refresh();
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index))) {
                        this.audioService.refresh();
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the current track of the playlist the service is playing, playback is
                // released first and then the cache entry is reset to state 0. For any other track
                // only the cache entry is reset. which records whether anything changed, so the
                // list is redrawn only then; with no cache service and another track, nothing
                // happens.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.refresh();
                            this.audioService.setAutoPlay(false);
                            this.audioService.releaseTrack();
                            if (this.cacheService != null) {
                                this.cacheService.setEntryState(this.playlist.getEntry(index), 0);
                            }
                            which = 1;
                        } else if (this.cacheService != null) {
                            this.cacheService.setEntryState(this.playlist.getEntry(index), 0);
                            which = 1;
                        } else {
                            which = 0;
                        }
                        if (which != 0) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                // Deletion goes straight to a bound cache service, or else through a DELETE intent
                // that starts it.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.delete(item2.getUri());
                                break;
                            } else {
                                Intent ci = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                ci.putExtra("com.brivitro.usahits.extra.FROM_URI", item2.getUri());
                                startService(ci);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Cancels any running track info task and drops the references to the service and the image
     * drawables. Unbinding and unregistering are left to onStop.
     */
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService service = this.audioService;
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.infoItem = null;
        this.audioService = null;
        if (this.imageView != null) {
            this.imageView.setImageDrawable(null);
            this.imageView.setBackgroundDrawable(null);
            this.imageView = null;
        }
    }

    /**
     * A negative playlist index is ignored, and the click is still passed to the superclass.
     */
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        int index = this.listOffset + position;
        if (index >= 0) {
            playIndex(index);
        }
        super.onListItemClick(lv, v, position, id);
    }

    /**
     * Shuffle items change the mode silently and leave handled false, so the item is also offered
     * to ShareHelper.handleMenuItem and then to the superclass. Repeat items count as handled only
     * when a playlist exists. goto_current_track always shows the no-current-track toast. The
     * final expression stops at the first handler that returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateListAdapter can restore
                // it when the new playlist arrives.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.goto_current_track:
                AudioService service = this.audioService;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return (handled || ShareHelper.handleMenuItem(this, item)) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback details each time the screen leaves the foreground, and
     * clears the flag that onRetainNonConfigurationInstance sets.
     */
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog, not only the first, so dialog 2 is refilled from the current info*
     * fields each time and opening dialog 3 starts a fresh lookup. Dialog 2 shows the title, or a
     * placeholder when it is empty, and hides each other field's heading, divider and text when
     * that value is null or empty. Dialog 3 picks a task by track kind: stream metadata for live
     * streams, an asset descriptor for bundled files and HTTP otherwise.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleStr;
        TextView artistStr;
        TextView albumStr;
        TextView yearStr;
        TextView shoutcastStr;
        TextView descStr;
        if (id == 2) {
            // trackInfoView exists only after onCreateDialog(2) has inflated it; without it
            // nothing is filled.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View heading;
                View line;
                titleStr = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleStr != null) {
                    if (infoTitle == null || infoTitle.length() <= 0) {
                        titleStr.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleStr.setText(infoTitle);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                artistStr = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist == null || infoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistStr != null) {
                        artistStr.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistStr != null) {
                        artistStr.setText(infoArtist);
                        artistStr.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                albumStr = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum == null || infoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumStr != null) {
                        albumStr.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumStr != null) {
                        albumStr.setText(infoAlbum);
                        albumStr.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                yearStr = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (infoYear == null || infoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearStr != null) {
                        yearStr.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearStr != null) {
                        yearStr.setText(infoYear);
                        yearStr.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastStr = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoStation == null || infoStation.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastStr != null) {
                        shoutcastStr.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastStr != null) {
                        shoutcastStr.setText(infoStation);
                        shoutcastStr.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                descStr = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (infoDescription == null || infoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descStr != null) {
                        descStr.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descStr != null) {
                    descStr.setText(infoDescription);
                    descStr.setVisibility(View.VISIBLE);
                    // The scroll work is posted so it runs later on the UI thread, not inside this
                    // prepare call.
                    final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new ScrollToBottomRunnable122196(this, sv));
                        return;
                    }
                    return;
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.infoItem;
            if (audioItem != null) {
                // Live streams go to the metadata fetch unless their URL equals
                // partialLastBadHtml; in that case empty metadata is posted at once, so the dialog
                // shows only the item's own title and description.
                if (audioItem.getTrackType().isLiveStream()) {
                    String url = audioItem.getUri();
                    if (differsFromLast(url)) {
                        this.infoItem = audioItem;
                        TrackLoadCallback122196 metadataCallback = new TrackLoadCallback122196(this, audioItem);
                        MetadataFetchTask mft = new MetadataFetchTask(metadataCallback);
                        // The task is kept in trackInfoTask so onDestroy can cancel it.
                        this.trackInfoTask = mft;
                        mft.execute(new String[]{url});
                    } else {
                        postTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.infoItem = audioItem;
                    String filename = audioItem.getUri();
                    InfoCallback122196 metadataCallbackHandler = new InfoCallback122196(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataCallbackHandler);
                        this.trackInfoTask = assetTask;
                        try {
                            String mp3Uri = filename;
                            // The playlist folder is put in front of the file name: folder "music"
                            // and file "a.mp3" open "music/a.mp3", while a null or empty folder
                            // opens "a.mp3" as it is.
                            String path = this.playlist != null ? this.playlist.getFolder() : null;
                            if (!(path == null || "".equals(path))) {
                                mp3Uri = path + "/" + mp3Uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(mp3Uri)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.infoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable122196(this, audioItem));
                                return;
                            }
                            return;
                        }
                    }
                    HttpTrackInfoTask httpTask = new HttpTrackInfoTask(metadataCallbackHandler);
                    this.trackInfoTask = httpTask;
                    httpTask.execute(new String[]{filename});
                }
            } else if (this.handler != null) {
                // No item was chosen, so a runnable is posted instead of starting a lookup.
                this.handler.post(new UnableToGetInfoRunnable122196(this));
            }
        }
    }

    /**
     * Builds the argument for the listening_to string from a track. A title with extra fields gets
     * them in brackets in the order artist, album, year: title "Song" with artist "A" and year
     * "1999" but no album gives "Song (A, 1999)". When showsUri is set, the URI follows after a
     * space. A track with an empty title uses its URI instead, or "" when that is empty too, and a
     * null track also formats "".
     */
    private String buildListeningText(AudioItem audioItem) {
        CharSequence audioType = "";
        if (audioItem != null) {
            audioType = audioItem.getTitle();
            if (audioType != null && audioType.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    CharSequence sb = audioType + " (";
                    if (hasArtist) {
                        sb = sb + artist;
                        if (hasAlbum) {
                            sb = sb + ", " + album;
                        }
                        if (hasYear) {
                            sb = sb + ", " + year;
                        }
                    } else if (hasAlbum) {
                        sb = sb + album;
                        if (hasYear) {
                            sb = sb + ", " + year;
                        }
                    } else if (hasYear) {
                        sb = sb + year;
                    }
                    audioType = sb + ")";
                }
                if (audioItem.showsUri()) {
                    if (audioType.length() > 0) {
                        audioType = audioType + " ";
                    }
                    audioType = audioType + audioItem.getUri();
                }
            } else {
                audioType = audioItem.getUri();
                if (audioType == null || audioType.length() <= 0) {
                    audioType = "";
                } else {
                    audioType = audioItem.getUri();
                }
            }
        }
        return getString(R.string.listening_to, audioType);
    }

    /**
     * Needs external storage in the "mounted" state, a playlist and a valid index. Live streams
     * are refused with a toast that names the sound type. A ringtone also needs a device with a
     * phone, while notification and alarm sounds do not. The item, its folder and the type go to
     * SetRingtoneService, which answers by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int requestIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(requestIndex)) {
                    audioItem = this.playlist.getItem(requestIndex);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (audioItem.getTrackType().isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                    setRingtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
     * value throws. setRingtone calls this only while building its error toasts.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeStr;
        switch (ringtoneType) {
            case 1:
                typeStr = getString(R.string.ringtone);
                break;
            case 2:
                typeStr = getString(R.string.notification_sound);
                break;
            case 4:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeStr;
    }

    /**
     * Stores the first visible row and the pixel top of the first child, which updateListAdapter
     * later hands to setSelectionFromTop to restore the exact scroll. Player state and current
     * index are added only when a playlist exists. These are the activity's private preferences
     * and not the shared file used for the modes; commit writes them synchronously.
     */
    private void savePreferences() {
        int index = getListView().getFirstVisiblePosition();
        View v1 = getListView().getChildAt(0);
        int top = v1 == null ? 0 : v1.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Asks the manager service to read the playlist JSON no older than maxAgeMillis. The answer
     * comes back as PLAYLIST_LOADED, which adopts the playlist, or as PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.brivitro.usahits.Radio122196.PlaylistManager.action.LOAD", null, this, Radio122196_PlaylistManager.class);
        loadIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122196_playlist.json");
        loadIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The adapter is created once and later only given the new playlist, and the scroll saved by
     * savePreferences is then restored. On a first start, with both a playlist and a bound
     * service, playback starts at index 0 when the service reports idle. firstStart stays set
     * until both exist, so a later call after the service binds can still start it.
     */
    void updateListAdapter(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio122196));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                getListView().setSelectionFromTop(listIndex, prefs.getInt("listTop", 0));
            }
            if (this.firstStart && this.playlist != null && this.audioService != null) {
                boolean alreadyActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isIdle() && !alreadyActive)) {
                    playIndex(0);
                }
                this.firstStart = false;
            }
        }
    }

    /**
     * Builds a playlist that has the path, source and modes but no track arrays, and parks it with
     * the manager through setCurrentPlaylist. The resource ids let the manager fill in the tracks
     * and save the result. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it. If nothing is built, a toast appears and the list is rebound to the current
     * playlist.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.brivitro.usahits.Radio122196.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122196_PlaylistManager.class);
        Playlist playlist = new PlaylistExpander(this).setPath("Radio122196/radio_playlist_502729_504518_122196").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        if (playlist != null) {
            Radio122196_PlaylistManager.setCurrentPlaylist(playlist);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122196_track_files);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122196_track_titles);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122196_track_descriptions);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122196_track_types);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122196_playlist.json");
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showActionProgress();
            return;
        }
        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        updateListAdapter(getListView());
    }

    /**
     * Prefers the mode of the activity's playlist, then the service's mode, and falls back to
     * SEQUENTIAL when neither exists.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode pm = null;
        if (pm == null) {
            if (this.playlist != null) {
                return this.playlist.getPlaylistMode();
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            pm = PlaylistMode.SEQUENTIAL;
        }
        return pm;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, and stores its enum name under PLAYLIST_MODE in the shared AudioActivity
     * preferences. A null or empty text shows no toast, which is how the menu items change the
     * mode silently.
     */
    private void setPlaylistMode(PlaylistMode mode, String notifText) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
        }
        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }
        if (p != null) {
            p.setPlaylistMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (notifText != null && notifText.length() > 0) {
            showToast(notifText);
        }
    }

    /**
     * The service gets the repeat mode directly and the activity's playlist gets it too; the name
     * is stored under REPEAT_MODE in the same shared preferences file as the playlist mode.
     */
    private void setRepeatMode(RepeatMode rm2, String notifText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(rm2);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(rm2);
        }
        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm2.name());
                editor.commit();
            }
        }
        if (notifText != null && notifText.length() > 0) {
            showToast(notifText);
        }
    }

    String statusText;

    /**
     * statusText is stored even when the view is not found, because the receivers compare it with
     * the no_track string and onSaveInstanceState writes it out.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (this.notifText == null) {
            this.notifText = (TextView) findViewById(R.id.track_title);
        }
        if (this.notifText != null) {
            this.notifText.setText(statusText);
        }
    }

    /**
     * Finds the time view lazily, so after onStop nulls views the next call finds it again.
     */
    void setTimeText(String s) {
        if (this.timeText == null) {
            this.timeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(s);
        }
    }

    /**
     * Acts only when both the ticker and the time view exist: it stops the ticker and leaves the
     * time text visible.
     */
    private void showTimeCurrent() {
        if (this.progressTicker != null && this.timeText != null) {
            this.progressTicker.stop();
            this.timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar to 0 and the time to "0:00"; a missing seek bar only skips the first
     * step.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only when a service is bound, this activity has a playlist, and isSamePlaylist says the
     * service holds it. Every service-driven update on this screen goes through this test.
     */
    final boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * A service with a track supplies its now-playing text, unless that text is the no_track
     * string, and the URI follows when the item shows it. Without a track, the playlist's current
     * item is described instead, provided the current index is not -1. Any empty result becomes
     * the listening_to text with the station name.
     */
    private Intent createShareIntent() {
        String listeningTo = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
            String title = this.audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                listeningTo = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null && audioItem.showsUri()) {
                if (listeningTo.length() > 0) {
                    listeningTo = listeningTo + " ";
                }
                listeningTo = listeningTo + audioItem.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            listeningTo = buildListeningText(this.playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0) {
            listeningTo = getString(R.string.listening_to, ShareHelper.getStationName(this, this.styleId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        return shareIntent;
    }

    /**
     * The playlist's current index is set first, so the list shows the choice even when no service
     * is bound. The item is read from the adapter, which must already be set. notifText is cleared
     * so that refreshPlayback, which sets the title only when that field is null, takes the
     * service's new now-playing text. When the service is not bound yet, the same start intent is
     * used to bind it.
     */
    private void playIndex(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (!(item == null || this.audioService == null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoPlay(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
            startService(startIntent);
            this.notifText = null;
            if (this.serviceBound) {
                refreshPlayback();
            } else {
                this.bindingService = true;
                bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A null URL never counts as different, so such a stream takes the empty metadata path in
     * onPrepareDialog.
     */
    private boolean differsFromLast(String url) {
        return url != null && !url.equals(this.partialLastBadHtml);
    }

    /**
     * Hands a newly adopted playlist to the service without losing its place. When the service's
     * playlist matches this.playlist, only the playback state is copied. When it is a different
     * playlist, the method returns and the service is left alone. Otherwise the service's current
     * track is located in the new list: the live index is kept when its item is the service's
     * current item, or else the item is searched for by identity and then by URI. A live index 3
     * that holds another track, with that track's URI at 5, makes 5 current.
     */
    private void syncPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist livePlaylist = this.audioService.getPlaylist();
            if (livePlaylist != null) {
                Playlist.checkConsistency();
                if (!livePlaylist.matches(this.playlist)) {
                    if (!livePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int livePlaylistIndex = livePlaylist.getCurrentIndex();
                    if (livePlaylistIndex == -1 || !AudioItem.isSameItem(livePlaylist.getItem(livePlaylistIndex), this.audioService.getCurrentItem())) {
                        livePlaylistIndex = -1;
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            livePlaylistIndex = playlist.indexOf(currentItem);
                            if (livePlaylistIndex == -1) {
                                livePlaylistIndex = playlist.indexOfUri(currentItem.getUri());
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(livePlaylistIndex)) {
                        playlist.setCurrentIndex(livePlaylistIndex);
                    }
                }
                playlist.setPlaybackState(this.audioService.getState());
            }
            // Reached whenever the service holds no playlist or the index step finished; the
            // service then takes this playlist and refreshes.
            this.audioService.setPlaylist(playlist);
            this.audioService.refresh();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when the caller asks for it and
     * the service is playing this playlist, and play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean show = false;
        if (showPause) {
            if (isPlayingPlaylist()) {
                show = true;
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a refresh item the request is stored and onCreateOptionsMenu replays it once the
     * menu is built.
     */
    private void showActionProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView((int) R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenActionReady = false;
            return;
        }
        this.startProgressWhenActionReady = true;
    }

    /**
     * Clears the pending flag as well, so a spinner requested earlier is not shown later by
     * onCreateOptionsMenu.
     */
    final void hideActionProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Updates the controls only while the service plays this playlist. A position of -1 shows
     * "0:00". While playing, progressRunnable is posted on the time view one second later. The
     * play and pause buttons then follow the service's playing state.
     */
    final void refreshPlayback() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.notifText == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int duration = this.audioService.getPosition();
                if (duration != -1) {
                    setTimeText(TimeFormatter.format(duration));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is parked with the manager before the SAVE intent starts, because the intent
     * names only the file.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.brivitro.usahits.Radio122196.PlaylistManager.action.SAVE", null, this, Radio122196_PlaylistManager.class);
        saveIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122196_playlist.json");
        Radio122196_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Restarts the ticker when a pause is reported, either by a state broadcast or after a
     * playlist is loaded.
     */
    void startTicker() {
        if (this.progressTicker != null) {
            this.progressTicker.start();
        }
    }

    /**
     * The lookup is marked finished before the result is posted, so onSaveInstanceState does not
     * store it as still pending.
     */
    void postTrackInfo(AudioItem item, StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.infoItem = null;
        if (this.handler != null) {
            this.handler.post(new TrackLoadedRunnableAlt(this, item, metadata));
        }
    }

    // Fills the track info dialog fields from the item and, for live streams, the server metadata.
    void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The empty case is recognised by identity with StreamMetadata.empty(), which is what
        // onPrepareDialog passes for a repeated stream URL. With a song title the result is the
        // item title, two line breaks and the song: "Station", then an empty line, then "Song".
        // The station text lists status, listeners, peak, maximum and bitrate on separate lines,
        // and a status of 0 reads as offline.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.infoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.infoTitle = item.getTitle();
            }
            this.infoStation = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate()))).toString();
        } else {
            this.infoTitle = item.getTitle();
            this.infoStation = "";
        }
        // Blank values make onPrepareDialog hide the artist, album and year rows.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.getDescription();
    }

    /**
     * Needs a bound cache service and a non-empty URI, and then checks whether a file exists at
     * the cache path for that URI.
     */
    boolean isCached(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getCachePath(uri)).exists();
    }

    /**
     * One Toast is reused, so fast taps on shuffle or repeat replace the shown text instead of
     * queueing new toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }

    /**
     * Returns OFF, the repeat mode the connections hand to the service on bind.
     */
    static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Shows the play or pause button that matches the service's playback state.
     */
    final void refreshState() {
        if (this.audioService != null) {
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Drops the built track info dialog, so the next showDialog(2) builds it with the new fields.
     */
    final void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * The track info lookup has ended or was cancelled: nothing is in flight any more.
     */
    final void resetTrackInfo() {
        this.trackInfoTask = null;
        this.infoItem = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate. The list state goes under "listState", which
        // onRestoreInstanceState reads and onResume applies. The scroll offset is read from the
        // dialog only while it is showing; otherwise the last partialScrollY is kept.
        super.onSaveInstanceState(outState);
        this.savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.savedListState);
        // Stored only while a lookup is pending, so onCreate can tell from its presence that one
        // was interrupted.
        if (this.infoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.infoItem);
        }
        outState.putString("LastBad7Html", this.partialLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.partialScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.partialScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoStation);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Runs after onStart; the list state is held until onResume applies it once and clears it.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.savedListState != null) {
            getListView().onRestoreInstanceState(this.savedListState);
            this.savedListState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    /**
     * The flag stays true until the next onPause clears it.
     */
    public Object onRetainNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * A missing telephony manager counts as a phone; otherwise any type other than
     * PHONE_TYPE_NONE, which is 0, does.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Called once per id until the dialog is removed. Dialog 2 inflates trackInfoView, which
     * onPrepareDialog and onSaveInstanceState read, and removeTrackInfoDialog discards it so the
     * next show builds it again. Dialog 3 is an indeterminate progress dialog, and its cancel
     * listener is given the activity. Dialog 0 comes from DialogFactory and any other id goes to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new InfoDialogOkListener122196(this))
                        .setOnCancelListener(new InfoDialogCancelListener122196(this)).create();
                break;
            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog = dialog2;
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new InfoDialogCancelTaskListener122196(this));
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

        // With the share provider off, the share item is removed and sharing from the menu does
        // not go through the provider.
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept so the spinner can be put on it; a spinner asked for before the
        // menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                showActionProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each entry stores the list position as its item id, and onContextItemSelected adds
     * listOffset back. The header names the track, and the track info entry appears only when the
     * item exists. Ringtone, notification, alarm and share entries follow their flags, and the
     * ringtone entry also needs a phone. An index outside the playlist gives an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only an expandable playlist is rechecked on return: a manager status of EXPANDED starts a
     * new expansion, and SAVED reloads the file with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            ActivityLifecycleHelper.restart();
            PlaylistStatus status = Radio122196_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the service unless already bound or binding, and registers each receiver only when its
     * field is null, so the work is not doubled if onStart runs again before onStop. The final
     * refreshPlayback brings the controls up to date when the service is already bound.
     */
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ShareHelper.applyStyle(getSupportActionBar(), this.styleId);
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.bindingService) {
            this.bindingService = true;
            Intent startIntent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.Radio122196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivitro.usahits.Radio122196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivitro.usahits.Radio122196.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        refreshPlayback();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * network task, unbinds only when bound, and unregisters and nulls each receiver so onStart
     * can register it again. The cached views are dropped so they are found again next time, and
     * the spinner and its pending flag are cleared.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Radio122196_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.networkStateTask != null) {
            this.networkStateTask.cancel(true);
            this.networkStateTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingService = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.notifText = null;
        this.seekBar = null;
        hideActionProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio122196 radio;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache events need no handling on this screen.
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so events
     * for another playlist leave the screen alone.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Radio122196 radio;

        public AudioServiceReceiver(Radio122196 activity) {
            this.radio = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (this.radio.isPlayingPlaylist()) {
                if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                    int playerTypeInt = intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws on null or on
                    // an unknown name.
                    switch (PlaybackState.valueOf(stateString)) {
                        // Paused shows the play button and starts the ticker; after every state
                        // change the list is redrawn so rows can show the new state.
                        case Paused: {
                            this.radio.updatePlayPauseButtons(false);
                            radio.startTicker();
                            break;
                        }
                        // Stopped clears the title unless it already shows the no_track text.
                        case Stopped:
                            radio.resetProgress();
                            radio.updatePlayPauseButtons(false);
                            radio.showTimeCurrent();
                            if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                                radio.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            radio.refreshPlayback();
                            radio.updatePlayPauseButtons(true);
                            radio.showTimeCurrent();
                            break;
                        // Preparing shows the pause button at once and resets the progress, so the
                        // previous track's time is not shown while loading.
                        case Preparing:
                            if (radio.audioService != null) {
                                radio.setTrackTitle(radio.audioService.getNowPlayingText());
                            }
                            radio.updatePlayPauseButtons(true);
                            radio.showTimeCurrent();
                            if (radio.seekBar != null) {
                                radio.seekBar.setProgress(0);
                            }
                            radio.setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
                    if (radio.seekBar != null) {
                        int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                        radio.seekBar.setProgress(position);
                        radio.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                        radio.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. While the service is stopped, any
                    // other text is blanked unless the title already shows no_track.
                    String title = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = this.radio.getString(R.string.no_track);
                    } else if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped && this.radio.statusText != null && !radio.statusText.equals(this.radio.getString(R.string.no_track))) {
                        title = "";
                    }
                    this.radio.setTrackTitle(title);
                } else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        this.radio.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, set repeat to OFF, keep the
     * shuffle mode, sync it with the service and rebind the list. LOADED also saves the playlist
     * and restarts the ticker when paused, while EXPANDED hides the spinner. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio122196 radio;

        public PlaylistManagerReceiver(Radio122196 activity) {
            this.radio = activity;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivitro.usahits.Radio122196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service gets the new playlist
                // again when it had none or held the old one.
                boolean mustResetPlayback = this.radio.audioService != null && (this.radio.audioService.getPlaylist() == null || this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                // Read before radio.playlist is replaced, so the mode comes from the old playlist,
                // then the service, then SEQUENTIAL.
                PlaylistMode playlistMode = this.radio.getPlaylistMode();
                Playlist currentPlaylist = Radio122196_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    this.radio.playlist = currentPlaylist;
                    this.radio.playlist.setRepeatMode(repeatMode);
                    this.radio.playlist.setPlaylistMode(playlistMode);
                    this.radio.syncPlaylist(this.radio.playlist);
                    this.radio.updateListAdapter(this.radio.getListView());
                    this.radio.savePlaylist();
                    if (mustResetPlayback) {
                        this.radio.audioService.setPlaylist(this.radio.playlist);
                        this.radio.audioService.refresh();
                    }
                    this.radio.refreshPlayback();
                    if (!(this.radio.audioService == null || !this.radio.isPlayingPlaylist() || this.radio.audioService.getState() != PlaybackState.Paused)) {
                        this.radio.startTicker();
                    }
                }
            } else if ("com.brivitro.usahits.Radio122196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                this.radio.expandPlaylist();
            } else if ("com.brivitro.usahits.Radio122196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mustResetPlayback = this.radio.audioService != null && (this.radio.audioService.getPlaylist() == null || this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playlistMode = this.radio.getPlaylistMode();
                Playlist currentPlaylist = Radio122196_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    this.radio.playlist = currentPlaylist;
                    this.radio.playlist.setRepeatMode(repeatMode);
                    this.radio.playlist.setPlaylistMode(playlistMode);
                    this.radio.syncPlaylist(this.radio.playlist);
                    this.radio.updateListAdapter(this.radio.getListView());
                    if (mustResetPlayback) {
                        this.radio.audioService.setPlaylist(this.radio.playlist);
                        this.radio.audioService.refresh();
                    }
                }
                this.radio.hideActionProgress();
            } else if ("com.brivitro.usahits.Radio122196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.brivitro.usahits.Radio122196.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must hold a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            this.radio.hideActionProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Radio122196 radio;

        public SetRingtoneReceiver(Radio122196 activity) {
            this.radio = activity;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are recognised, but nothing is shown for either.
            if (!"com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brivitro.usahits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
