/*
 * Shows a fixed radio playlist as a list and drives playback through a bound AudioService, with
 * per-track context actions for sound settings, sharing, downloads and track info. On create the
 * playlist is either built at once from resource arrays or, when those arrays mark it as
 * expandable, requested from Radio122210_PlaylistManager; the answer arrives through the receiver
 * registered in onStart. bindListAdapter then attaches the playlist to the list, restores the
 * scroll position and may start track 0 once. onStart binds the service and registers three
 * broadcast receivers; onStop undoes both and saves an expandable playlist. Track info dialogs are
 * filled by background tasks whose results return through handler and the trackInfo fields, which
 * also survive instance-state saves.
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

public class Radio122210 extends SherlockListActivity implements View.OnClickListener {
    private static boolean enabled;
    /**
     * Shared by every instance and created once in the static initializer; onCreate asks it for
     * the action bar title with the key "list".
     */
    private static ActionBarStyler actionBarStyler;
    /**
     * Registered in onStart for the playlist manager's broadcasts and unregistered and nulled in
     * onStop. The null check in onStart keeps it from being registered twice.
     */
    private Radio122210$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Playlist shown in the list; stays null until it is built in onCreate or delivered after a
     * load, so nearly every method checks it first.
     */
    Playlist playlist;
    /**
     * Service used for all playback commands; null until the connection supplies it and cleared
     * again in onDestroy, so every command path guards against null.
     */
    AudioService audioService;
    /**
     * When present, downloads, deletes and progress resets call it directly; when null, the same
     * requests go out as AudioCacheService intents, except clearing progress and cached-file
     * checks, which need it.
     */
    AudioCacheService cacheService;
    boolean cacheBound;
    private Radio122210$AudioServiceReceiver audioServiceReceiver;
    private Radio122210$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop so it does not outlive the visible activity.
     */
    private PlaylistCacheUpdateTask cacheUpdateTask;
    /**
     * Found lazily by setTrackTitle. Nulling it, as playTrack and onStop do, also makes
     * updateNowPlaying write the service's now-playing text again, because it only does so while
     * this is null.
     */
    private TextView trackTitle;
    private View infoView;
    /**
     * Together with the next three flags, decides which context-menu entries are added and whether
     * their handlers act; the constructor turns on sharing only.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean showShareAction;
    private Toast toast;
    /**
     * Added to every adapter position to get a playlist index; the constructor sets it to 0 and
     * nothing else in this class changes it.
     */
    private int listOffset;
    /**
     * Scroll offset of the info dialog's text, saved in onSaveInstanceState and used when the
     * dialog is shown again.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the info dialog's contents: applyTrackInfo fills them,
     * onPrepareDialog shows or hides a row per value, and they are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the resource arrays say the playlist must be expanded and saved by the manager
     * service instead of built directly; decides the onRestart reload and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * True while connected to the audio service. This class only ever clears it (in onStop);
     * nothing here sets it true.
     */
    boolean bound;
    /**
     * Stops a second bindService call while a bind is pending; onStart and playTrack both set it
     * before binding, and onStop clears it only when it actually unbinds.
     */
    private boolean bindRequested;
    boolean pendingLoad;
    /**
     * Item whose info is being fetched for the asset info dialog; saved under "GettingTrackInfo"
     * so that a restored activity treats the dialog as still in use.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * List scroll state taken from the restored bundle; onResume applies it once and then clears
     * it.
     */
    private Parcelable listState;
    /**
     * Starts at -1 and is set from the display rotation at the end of onCreate.
     */
    private int lastRotation;
    /**
     * The refresh menu item, kept only when the refresh action is needed; showRefreshProgress
     * swaps its view for a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was asked for before the menu existed; onCreateOptionsMenu then shows it,
     * and it is kept across instance-state saves.
     */
    private boolean progressPending;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * Lets bindListAdapter auto-start track 0 at most once; onCreate sets it true only when there
     * is no saved state.
     */
    boolean firstLoad;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried
     * across saves.
     */
    private boolean needRefreshAction;
    /**
     * Whether the stream info dialog is up; read by onPrepareDialog and saved with the instance
     * state.
     */
    boolean showingTrackInfo;
    /**
     * Last value that isNewHtml rejects. Being volatile, a write from any thread becomes visible
     * to the thread that reads it.
     */
    volatile String lastBadHtml;
    private ImageView albumArt;
    /**
     * Starts as STREAM and is replaced in onStart by the default play mode from
     * PodcastPreferences.
     */
    private PlayerType playerType;
    /**
     * Last text given to setTrackTitle, saved as "StatusText" so the title can be put back after
     * recreation.
     */
    String statusText;
    SeekBar seekBar;
    TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; loadTrackInfo and the info-dialog error paths use it to run work later.
     */
    private final Handler handler;
    ProgressTicker progressTicker;
    
    PendingTask pendingTask;
    
    /**
     * Posted to timeCurrent one second ahead by updateNowPlaying while the service is playing.
     */
    Runnable tickRunnable;
    /** Blink phase of the time view while paused. */
    boolean showBlinkView;
    /**
     * Stays -1 until onCreate asks ShareHelper for the theme; onStart and share text use it.
     */
    int themeId;

    /**
     * Name of the file in which the share action provider keeps its history.
     */
    private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";
    /**
     * Preferences file holding the chosen shuffle and repeat modes; list scroll position and
     * player state go to the activity's own preferences instead.
     */
    private static final String PREFS_NAME = "com.brivitro.usahits.AudioActivity";
    /**
     * File name sent to the playlist manager for every load, expand and save request.
     */
    private static final String PLAYLIST_FILENAME = "Radio122210_playlist.json";

    // Context menu groups
    private static final int SET_RINGTONE_GROUP = 1;
    /**
     * onContextItemSelected dispatches on these group ids, while each item's id carries the list
     * position it was made for.
     */
    private static final int SET_NOTIFICATION_SOUND_GROUP = 2;
    private static final int SET_ALARM_SOUND_GROUP = 3;
    private static final int SHARE_SELECTED_GROUP = 4;
    private static final int SHOW_TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CLEAR_PROGRESS_GROUP = 13;
    private static final int PLAY_TRACK_GROUP = 14;
    private static final int RESUME_PLAY_TRACK_GROUP = 15;
    private static final int PAUSE_TRACK_GROUP = 16;
    private static final int STOP_TRACK_GROUP = 17;
    private static final int CLEAR_POSITION_GROUP = 18;
    private static final int DELETE_CACHED_GROUP = 19;

    /**
     * Both connections get a reference to this activity when the constructor builds them; the
     * first is used for every bind and unbind of the audio service.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    
    /**
     * Sets every field to its starting value before onCreate. The helper runnables and connections
     * built here hold this activity, so they can reach its package-private fields later.
     */
    public Radio122210(){
        handler=new Handler();
        progressTicker = new ProgressTicker(new ControlsBlinkTask2(this));
        lastRotation=-1;
        listOffset=0;
        trackInfoTitle=null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoScrollY=0;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription=null;
        toast=null;
        bound=false;
        firstLoad=true;
        pendingLoad=false;
        bindRequested=false;
        ringtoneEnabled=false;
        notificationEnabled=false;
        alarmEnabled=false;
        shareEnabled=true;
        showShareAction=false;
        showingTrackInfo=false;
        playlistIsExpandable=false;
        themeId=-1;
        audioServiceConnection=new ServiceConnectionPlayer(this);
        cacheServiceConnection=new CacheServiceConnection23(this);
        playerType=PlayerType.STREAM;
        tickRunnable= new ProgressTicker22(this);
    }

    static {
        // Runs once when the class loads; the styler is shared by every instance.
        enabled = true;
        
        actionBarStyler = new ActionBarStyler();
    }
   
    /**
     * Builds the "listening to" text for one item. With a title, artist, album and year are
     * appended in brackets, leaving out empty parts, then the URI when the item allows sharing it.
     * Without a title the bare URI is used. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a null item formats an empty string into the template.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        
        if (item != null) {
            nowPlaying = item.getTitle();
            
            // An item without a title falls back to its URI and gets neither the bracketed details
            // nor the shared URI.
            if ((nowPlaying == null) || (nowPlaying.length() <= 0)) {
                String name = item.getUri();
                
                if ((name != null) && (name.length() > 0)) {
                    nowPlaying = item.getUri();
                } else {
                    nowPlaying = "";
                }
            } else {
                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String year = item.getYear();
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                
                // The bracket is opened only when at least one of the three fields has text, so
                // "()" never appears.
                if (hasArtist || hasAlbum || hasYear) {
                    String stuff = " (";
                    
                    if (hasArtist) {
                        stuff += artist;
                        
                        if (hasAlbum) {
                            stuff += ", " + album;
                        }

                        if (hasYear) {
                            stuff += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            stuff += album;
                            
                            if (hasYear) {
                                stuff += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                stuff += year;
                            }
                        } 
                    }
                    
                    stuff += ")";
                    
                    nowPlaying += stuff;
                }
                
                // A space separates the shared URI from the text before it; here nowPlaying always
                // holds the title, so the check is true.
                if (item.isUriShareable()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    
                    nowPlaying += item.getUri();
                }
            }
        }

        // The text is always wrapped in the listening_to resource, so the result contains the
        // template text even when the item gives nothing.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks SetRingtoneService to install the playlist item at index as a ringtone, notification or
     * alarm sound. In order, it requires mounted external storage, a playlist, a valid item and a
     * non-stream item, and shows a matching toast for whichever check fails.
     */
    private void setAsSound(int index, int type) {
        final String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.hasIndex(index)) ? playlist.getItem(index) : null;
    
                if (item != null) {
                    if (item.getMediaType().isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds go through at once; a ringtone also needs
                        // isPhoneIdle to return true.
                        if (isPhoneIdle() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            
                            // The service gets the item, the playlist's folder and the sound type,
                            // which must be one that getTypeLabel accepts.
                            ringtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            ringtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
                            
                            startService(ringtoneIntent);
                        } else {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is passed in
     * milliseconds; onCreate and onRestart send one day (86400000), and onCreate sends 0 while the
     * info dialog is in use.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.brivitro.usahits.Radio122210.PlaylistManager.action.LOAD", null, this,
                Radio122210_PlaylistManager.class);
        
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Attaches the current playlist to the list, creating the adapter the first time and swapping
     * the playlist into it afterwards. It then restores the scroll position that savePosition
     * stored. On the first load, it starts track 0 when the service is stopped, or is paused on
     * another playlist.
     */
    void bindListAdapter(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122210));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
               
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                int off = prefs.getInt("listTop", 0);
                
                // "listIndex" and "listTop" are the first visible row and its pixel top written by
                // savePosition; both default to 0, the top of the list.
                getListView().setSelectionFromTop(pos, off);
            }
            
            if (firstLoad && (playlist != null) && (audioService != null)) {
                boolean isPlaylistActive = (playlist.isSamePlaylist(audioService.getPlaylist()));
                
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!isPlaylistActive))) {
                    playTrack(0);
                }
                
                // Cleared only after the service was available, so an early call without a service
                // leaves the autoplay chance for a later call.
                firstLoad = false;
            }
        }
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int ABOUT_DIALOG = 0;
    private static final int STREAM_INFO_DIALOG = 2;
    private static final int ASSET_INFO_DIALOG = 3;

    /**
     * Marks the fetch as finished by clearing the task and item, then posts a PlaylistLoadTask2
     * with the result to the handler, so the dialog update runs on the handler's thread after this
     * call returns.
     */
    void loadTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler != null) {
            handler.post(new PlaylistLoadTask2(this, item, metadata));
        }
    }

    // Fills the track info fields from the item and, when available, the stream's metadata.
    void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The comparison is by reference, so only null or the exact object returned by empty()
        // takes the plain-title branch.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Radio X" and song title "Song" give "Radio X", a blank
                // line, then "Song".
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            
            // Five lines: online or offline status (any nonzero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStreamStatus() != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(metadata.getCurrentListeners()),
                        Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(metadata.getPeakListeners()))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                        Integer.valueOf(metadata.getMaxListeners()))).append(newline)
                .append(getString(R.string.metadata_bitrate,
                        Integer.valueOf(metadata.getBitrate()))).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        
        // Artist, album and year are blanked for every item, so onPrepareDialog hides those rows;
        // only title, stream details and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    // Whether the cache service holds a downloaded copy of the given URI.
    boolean isCached(String uri) {
        // Checks the cache service, a non-empty URI and the file on disk in that order, so a
        // missing service or empty URI returns false without touching the file system.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getCachedFilePath(uri)).exists();
    }

    /**
     * Gives the service this activity's copy of the playlist while keeping the service's current
     * track. When the service holds a different copy of the same playlist, the local cursor is
     * moved to the service's track: its own index if it still names the playing item, otherwise
     * the item's position in the local list, searched by object and then by URI. A different
     * playlist altogether returns early, leaving the service untouched.
     */
    void syncPlaylist(Playlist local) {
        if ((audioService != null) && (local != null)) {
            Playlist global = audioService.getPlaylist();
            
            if (global != null) {
                Playlist.checkState();
                
                // When the service already holds this very playlist, the index matching is skipped
                // and only the state is copied.
                if (!global.isSameAs(playlist)) {
                    if (global.isSamePlaylist(local)) {
                    	int globalIndex = global.getCurrentIndex();
                        boolean indexesMatch = false;
                        
                        if (globalIndex != -1) {
                            AudioItem globalItem = global.getItem(globalIndex);
                            AudioItem serviceItem = audioService.getCurrentItem();
                        
                            if (AudioItem.isSameTrack(globalItem, serviceItem)) {
                                indexesMatch = true;
                            }
                        }
                        
                        if (!indexesMatch) {
                            AudioItem item = audioService.getCurrentItem();
                        
                            if (item != null) {
                                int localIndex = local.indexOf(item);
                                
                                // Falls back to the URI when the item object is not found; if that
                                // also fails the index stays -1 and hasIndex keeps the cursor
                                // where it was.
                                if (localIndex == -1) {
                                    localIndex = local.indexOfUri(item.getUri());
                                }
                                
                                globalIndex = localIndex;
                            } else {
                                globalIndex = -1;
                            }
                        }
                        
                        if (local.hasIndex(globalIndex)) {
                            local.setCurrentIndex(globalIndex);
                        }
                    } else {
                        return;
                    }
                }
                
                // The local copy takes the service's play state before it replaces the service's
                // playlist.
                local.setState(audioService.getState());
            }
            
            // Reached also when the service has no playlist yet, which installs the local one
            // directly.
            audioService.setPlaylist(local);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Always OFF; the repeat toggles in this class read the playlist's own mode instead.
     */
    static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Static accessors that let helper objects holding this activity reset its state; this one
     * restarts the progress ticker.
     */
    static void restorePausedState(Radio122210 radio) {
        if (radio.progressTicker != null) {
            radio.progressTicker.start();
        }
    }

    static void releaseCache(Radio122210 radio) {
        radio.cacheService = null;
    }

    static void resetLoading(Radio122210 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackItem(Radio122210 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio122210 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Reuses one Toast so a quick series of messages replaces the shown text instead of queuing
     * toasts. Null or empty text is ignored.
     */
    private void showMessage(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null value that differs from lastBadHtml, including when lastBadHtml is
     * still null; a null value is never new.
     */
    boolean isNewHtml(String html) {
        boolean isNew = false;
        
        if (html != null) {
            if ((!html.equals(lastBadHtml))) {
                isNew = true;
            }
        }
        
        return isNew;
    }
    
    /**
     * Plays the track at index: moves the playlist cursor, gives the service this playlist with
     * auto-play off, then sends the start action with the index. If already bound it refreshes the
     * now-playing display; otherwise it binds with the same intent and lets the connection take
     * over.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        // The item is read from the list adapter, so the adapter must be set before this is
        // called.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
            
            intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes updateNowPlaying write the new track's text.
            trackTitle = null;
            
            if (bound) {
                updateNowPlaying();
            } else {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
 
    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers must pass one of the three types.
     */
    private String getTypeLabel(int type) {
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
     * Looks the time view up only when first needed; does nothing when the layout has no such
     * view.
     */
    void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Always records the text in statusText, even when the view is missing, so it can be saved and
     * shown again later.
     */
    final void setTrackTitle(String text) {
        statusText = text;

        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
     * playlist built here carries only path, mode and owner; it is handed over through the static
     * setter and the resource ids go in the intent. If building fails, the existing playlist is
     * attached to the list again and a toast is shown.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122210.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Radio122210_PlaylistManager.class);
        Playlist expanded = new PlaylistExpander(this)
            .setPath("Radio122210/radio_playlist_502729_504518_122210")
            .setSource(PlaylistSource.AUTOMATIC)
            .setMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        
        if (expanded != null) {
            Radio122210_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122210_track_files);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122210_track_titles);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122210_track_descriptions);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122210_track_types);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until hideRefreshProgress runs; onStop always calls it.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Picks the mode from this activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists. The local starts as null, so the outer check always passes.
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
     * Stores the first visible row and its pixel offset so bindListAdapter can scroll back, plus
     * the player state name and current index when a playlist exists. Called from onPause and
     * before a refresh.
     */
    private void savePosition() {
        int firstVisible = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        int top = (firstView == null) ? 0 : firstView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                editor.putInt("listTop", top);
                
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }

    /**
     * True only when both objects exist and the service holds the same playlist as this activity.
     */
    final boolean isPlaylistActive() {
        boolean isActive = false;
        
        if ((audioService != null) && (playlist != null)) {
            isActive = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        
        return isActive; 
    }
    
    /**
     * Returns true when no TelephonyManager is available, or when the reported phone type is
     * anything other than PHONE_TYPE_NONE.
     */
    private boolean isPhoneIdle() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Builds a plain-text send intent. The service's current item wins, then this playlist's
     * current item through formatNowPlaying, and with neither, the theme's default title. The
     * service's now-playing text is used unless it is empty or equals the no_track placeholder,
     * and a shareable URI is appended after a space.
     */
    private Intent createShareIntent() {
        String nowPlaying = "";

        if ((audioService != null) && audioService.hasCurrentItem()) {
            String audioPlaying = audioService.getNowPlaying();
            
            if ((audioPlaying != null) && (audioPlaying.length() > 0) && (!audioPlaying.equals(getString(R.string.no_track)))) {
                nowPlaying = getString(R.string.listening_to, audioPlaying);
            }
            
            AudioItem item = audioService.getCurrentItem();
            
            if ((item != null) && (item.isUriShareable())) {
                if (nowPlaying.length() > 0)
                    nowPlaying += " ";
                
                nowPlaying += item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            nowPlaying = formatNowPlaying(playlist.getCurrentItem());
        }
        
        // Any path that leaves the text empty falls back to the default title, so the shared text
        // is never empty.
        if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to,
                                   ShareHelper.getDefaultTitle(this, themeId));
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    
        return shareIntent;
    }
    
    /**
     * Shows the spinner when the refresh item exists; otherwise remembers the request so
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu, so a later menu build will not show a
     * spinner.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        
        progressPending = false;
    }

    /**
     * Refreshes title, elapsed time and play/pause buttons, but only while the service is playing
     * this playlist. The title is written only when the view reference is null. A position of -1
     * shows "0:00". While playing, tickRunnable is posted one second ahead.
     */
    final void updateNowPlaying() {
        if ((audioService != null) && (isPlaylistActive())) {
            if (audioService.hasCurrentItem()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlaying());
                }
                
                int position = audioService.getPosition();
                
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                
                if ((audioService.isPlaying()) && (timeCurrent != null)) {
                    timeCurrent.postDelayed(tickRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
        
            updatePlayPause(audioService.isPlaying());
        }    
    }
    
    /**
     * Asks the manager to save the playlist. Only the file name goes in the intent, so the
     * playlist itself is handed over through the static setter first.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122210.PlaylistManager.action.SAVE", null, this,
                Radio122210_PlaylistManager.class);

        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio122210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the service this playlist and starts at the playlist's
     * current index, or 0 without a playlist. Previous and next go to the service when its
     * playlist is this one; otherwise they only move the local cursor and redraw the list, without
     * starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                    int pos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    
                    intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", pos);
                    // The player type extra is sent as the fixed value 3, the same value onStart
                    // uses when binding.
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
                if (isPlaylistActive()) {
                    // isPlaylistActive is true only when audioService is set, so using it here is
                    // guarded.
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        playlist.previous();
                        
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                    	playlist.advance(AdvanceReason.MANUAL);
                        
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    applyPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                    // starts from OFF, so the first tap selects ONE_TRACK.
                    RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                    
                    switch (mode) {
                        case OFF:
                            applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                            
                        case ONE_TRACK:
                            applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                            
                        case ALL_TRACKS:
                            applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));  
                            break;
                            
                        default:
                            break;
                    }
             }
        }
    }

    /**
     * Handles a chosen context-menu entry. The item id holds the list position (offset by
     * listOffset to get the playlist index) and the group id picks the action. Each known group
     * returns true even when its checks stop the action; unknown groups, and an id of -1, go to
     * the superclass.
     */
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        
        if (index != -1) {
            index += listOffset;
            
            int group = item.getGroupId();
            
            switch (group) {
                case SET_RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    
                    break;
                    
                case SET_NOTIFICATION_SOUND_GROUP:
                    if (notificationEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                
                    break;
                    
                case SET_ALARM_SOUND_GROUP:
                    if (alarmEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    
                    break;
                    
                case SHARE_SELECTED_GROUP:
                    // Shares the chosen track with the same formatting as the now-playing text; a
                    // missing playlist or item gives a toast and no intent.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(index);
                            
                            if (audio != null) {
                                String nowPlaying = formatNowPlaying(audio);
                            
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                                           ShareHelper.getDefaultTitle(this, themeId));
                                }
                                
                            
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    
                case SHOW_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);

                        if (audio != null) {
                            audio.getMediaType().isStream();
                            
                            // Remembering the item before showDialog matters: onPrepareDialog
                            // reads trackInfoItem to start the matching fetch.
                            trackInfoItem = audio;
                            showDialog(ASSET_INFO_DIALOG);
                        }
                    }
                    
                    break;
                
                case CLEAR_PROGRESS_GROUP:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audio = playlist.getItem(index);
                        
                        if (audio != null) {
                            // Needs the cache service; without it the request is dropped.
                            cacheService.cancelDownload(audio.getUri());
                        }
                    }
                    
                    break;
                    
                // Resets the saved playback progress of a track to 0. When that track is the one
                // the service is playing from this playlist, the service's current track is
                // cleared first with auto-play off. The list is redrawn whenever a progress reset
                // was made.
                case CLEAR_POSITION_GROUP: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean redraw = false;
                            boolean used = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                          (playlist.isPlayingIndex(index));
                            
                            if (used) {
                                // Both branches reset the cached progress; only the playing track
                                // also clears the service's current track.
                                audioService.refreshPlaylist();
                                audioService.setAutoPlay(false);
                                audioService.clearCurrentTrack();
                                
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                                
                                redraw = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                redraw = true;
                            }
                        
                            if (redraw) {
                                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                                
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    
                    break;

                case PLAY_TRACK_GROUP:
                    playTrack(index);
                    break;
                    
                case RESUME_PLAY_TRACK_GROUP:
                    playTrack(index);
                    break;
                    
                case PAUSE_TRACK_GROUP:
                    // Pause and stop act only when the chosen row is the track the service is
                    // playing from this playlist; otherwise nothing is sent.
                    if (audioService != null) {
                        if ((playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isPlayingIndex(index))) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    
                    break;
                    
                case STOP_TRACK_GROUP:
                    if (audioService != null) {
                        if ((playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isPlayingIndex(index))) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    
                    break;
                    
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        
                        // Only downloadable, non-stream items are fetched; the last argument, like
                        // the AUTOPLAY extra, decides whether playback starts after the download.
                        if ((audio != null) && (audio.isDownloadable()) && (!audio.getMediaType().isStream())) {
                            if (cacheService != null) {
                                cacheService.download(audio.getUri(), false, false);
                            } else {
                               Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, 
                                       getApplicationContext(), AudioCacheService.class);
                                   
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audio.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                    
                case DOWNLOAD_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        
                        if ((audio != null) && (audio.isDownloadable()) && (!audio.getMediaType().isStream())) {
                            if (cacheService != null) {
                                cacheService.download(audio.getUri(), false, true);
                            } else {
                               Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, 
                                       getApplicationContext(), AudioCacheService.class);
                                   
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audio.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                    
                // Deletes the cached copy directly or, without the service, through a DELETE
                // intent to AudioCacheService.
                case DELETE_CACHED_GROUP:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        
                        if (audio != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audio.getUri());
                            } else {
                               Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, 
                                       getApplicationContext(), AudioCacheService.class);
                                   
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audio.getUri());
                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                    
                default:
                    return super.onContextItemSelected(item);
            }
  
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        
       return handled;
    }

    /**
     * Builds the screen: inflates the list layout and the radio controls, wires the buttons,
     * styles the action bar and restores the saved dialog and title state. It then builds the
     * playlist directly, asks the manager to load it, or, when the manager is already busy, just
     * shows its progress. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub vstub = (ViewStub)findViewById(R.id.music_controls);
        
        if (vstub != null) {
            // The stub is filled with the radio control bar; NO_ID keeps the inflated view's own
            // id.
            vstub.setLayoutResource(R.layout.radio_controls);
            vstub.setInflatedId(View.NO_ID);
            View inflated = vstub.inflate();
            
            if (inflated == null) {
                vstub.setVisibility(View.GONE);
            } else {
                TextView track_title = (TextView)inflated.findViewById(R.id.track_title);
                
                if (track_title != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a string it cannot read;
                        // the catch keeps the default color in that case.
                        track_title.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // ignore
                    }
                }
            }
        }
        
        // The three buttons get this activity as their click handler; any of them missing from the
        // layout is skipped.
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
		
        if (themeId == -1) {
            themeId = ShareHelper.getThemeId(this);
        }
        
        ActionBar bar = getSupportActionBar();
        
        if (bar != null) {
            ShareHelper.configureActionBar(bar, false,
                                           actionBarStyler.getTitle(this, "list"));
            ShareHelper.applyActionBarTheme(this, bar, themeId);
        }
        
        ListView lv = getListView();
        
        // Long-pressing a row calls onCreateContextMenu.
        registerForContextMenu(lv);
        View frost = findViewById(R.id.background_frosting);
        
        if (frost != null) {
        	// The frosting view gets a fixed translucent color when present.
        	frost.setBackgroundColor(0x7f333333);
        }
        boolean isShowingTrackInfo = false;
        
        // Restoring the bundle brings back the info dialog, its texts and scroll, the title text
        // and the refresh flags. A saved pending item counts as a showing dialog, which later
        // makes the load below ignore the cached copy's age.
        if (savedInstanceState != null) {
            isShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String status = "got mLastBad7Html: " + lastBadHtml;
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
          
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
       
        // Only a fresh start may auto-play track 0.
        firstLoad = (savedInstanceState == null);
        
        // When the manager is idle, an expandable playlist is loaded from the saved file, with
        // progress expected from the receiver; a plain one is built from the resource arrays at
        // once and attached.
        if (!Radio122210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Radio122210_track_types, R.array.Radio122210_track_files);
            
            if (playlistIsExpandable) {
	            needRefreshAction = true;
	            // Allows a saved copy up to one day old, or 0 when the info dialog is showing or
	            // being fetched.
	            requestPlaylistLoad((!showingTrackInfo && !isShowingTrackInfo) ? 86400000L : 0L);
            } else {
            	playlist = new PlaylistExpander(this)
	            	.setPath("Radio122210/radio_playlist_502729_504518_122210")
	            	.setResources(this,
	            		R.array.Radio122210_track_files, 
	            		R.array.Radio122210_track_titles,
	            		R.array.Radio122210_track_descriptions, 
	            		R.array.Radio122210_track_types)
	                .setSource(PlaylistSource.AUTOMATIC)
	                .setMode(getPlaylistMode())
	                .setRepeatMode(RepeatMode.OFF)
	                .setOwner(getClass().getName())
	                .build();
                
                bindListAdapter(lv);
            }
        } else {
            // While the manager is busy, a fresh start works out from the arrays whether the
            // playlist is expandable, but a restored instance keeps the saved flags. A running
            // expansion shows the refresh spinner.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio122210_track_types, R.array.Radio122210_track_files);
                needRefreshAction = playlistIsExpandable;
            }
           
            if (Radio122210_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Lets the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        UiHelper.initialize(this);
 
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
            // Records the rotation at creation; it stays -1 when no display is available.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a row whose index exists in the playlist. Each entry keeps
     * the adapter position as its id, so onContextItemSelected adds listOffset again. The title
     * comes from the item; track info is offered only for a real item, the other entries depend on
     * their enable flags, and the ringtone entry also needs isPhoneIdle.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo ainfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = ainfo.position + listOffset;
        
        if (playlist != null) {
            if (playlist.hasIndex(position)) {
                AudioItem selected = playlist.getItem(position);
                
                if (selected != null) {
                    menu.setHeaderTitle(selected.getTitle());
                    menu.add(SHOW_TRACK_INFO_GROUP, ainfo.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
    
               if (ringtoneEnabled && isPhoneIdle()) {
                    menu.add(SET_RINGTONE_GROUP, ainfo.position, 0, R.string.audio_context_menu_ringtone);
                }
                   
                if (notificationEnabled) {
                    menu.add(SET_NOTIFICATION_SOUND_GROUP, ainfo.position, 0, R.string.audio_context_menu_notification_sound);
                }
                
                if (alarmEnabled) {
                    menu.add(SET_ALARM_SOUND_GROUP, ainfo.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                
                if (shareEnabled) {
                    menu.add(SHARE_SELECTED_GROUP, ainfo.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    /**
     * Creates a dialog the first time its id is shown; the contents are filled in later by
     * onPrepareDialog each time the dialog opens.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case ABOUT_DIALOG:
                dialog = DialogFactory.create(this);
                break;
                
            case STREAM_INFO_DIALOG: {
                    // The inflated view is kept in infoView because onPrepareDialog and
                    // onSaveInstanceState look up its rows and scroll view.
                    infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, 
                        null);
                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener22(this))
                        .setOnCancelListener(new DialogCancelListener22(this))
                        .create();
                }
                break;
                
            case ASSET_INFO_DIALOG: {
                    // An indeterminate progress dialog shown while onPrepareDialog's fetch runs;
                    // cancelling it goes through LoadCancelListener2.
                    ProgressDialog pdialog = new ProgressDialog(this);
                    
                    dialog = pdialog;
                    pdialog.setMessage(getString(R.string.getting_track_info));
                    pdialog.setIndeterminate(true);
                    pdialog.setOnCancelListener(new LoadCancelListener2(this));
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    /**
     * Inflates the radio menu, then the default menu. The share action is set up with the history
     * file and a fresh share intent only when showShareAction is set; the refresh item is kept
     * only when needRefreshAction is set, and a spinner request made before the menu existed is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
 
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
                
                if (provider != null) {
                    provider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);
        
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info fetch and drops references to the service, the pending item and the
     * album art drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService audio = audioService;
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
       
        trackInfoItem = null;
        audioService = null;
        if (albumArt != null) {
            albumArt.setImageDrawable(null);
            albumArt.setBackgroundDrawable(null);
            albumArt = null;
        }
    }

    /**
     * Plays the tapped row; negative indexes are ignored.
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
     * Handles the options menu. Items that are not handled here are offered to ShareHelper and
     * then to the superclass. The two shuffle entries leave handled false, so after the mode
     * change they are also passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                    
                handled = true;
                break;
                
            case R.id.refresh:
                // Position is saved before expanding so the list can scroll back after it reloads.
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                applyPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act, and count as handled, only when a playlist exists.
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    handled = true;    
                }  
                
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;    
                }
                
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;    
                }   
                
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
               break;
        }
        
        if (!handled) {
            if (ShareHelper.handleMenuItem(this, item)) {
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        
        return handled;
    }
    
    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        savePosition();
        retaining = false;
    }

    /**
     * Fills a dialog before each display. The stream info dialog shows each row only when its text
     * is non-empty and restores the description scroll. The asset info dialog starts fetching for
     * trackInfoItem: stream metadata for streams, tag data from an asset file descriptor for
     * packaged assets, or over HTTP for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == STREAM_INFO_DIALOG) {
            if ((showingTrackInfo) && (infoView != null)) {
                TextView title = (TextView)infoView.findViewById(R.id.title_text);
    
                if (title != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistTitle = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
    
                // Artist, album, year, stream details and description rows all follow the same
                // rule: heading, divider and text are visible when the text is non-empty,
                // otherwise all three are GONE.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
    
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
    
                View albumTitle = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
    
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
    
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearTitle = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
    
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
    
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
    
                View shoutcastTitle = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
    
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
    
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
    
                View descriptionTitle = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
    
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
    
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollview = (ScrollView)infoView.findViewById(R.id.scrollview);
                        
                        if (scrollview != null) {
                            // Scrolling is posted so it runs after layout, when the scroll view
                            // has its content height.
                            scrollview.post(new ScrollToPositionTask22(this, scrollview));
                        }
                    }
                } else {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ASSET_INFO_DIALOG) {
            AudioItem item = trackInfoItem;
            
            if (item != null) {
                if (item.getMediaType().isStream()) {
                    String metadataUrl = item.getUri();
                    
                    // The URI equal to lastBadHtml skips the network fetch and shows the dialog
                    // with empty metadata; any other non-null URI starts a MetadataFetchTask.
                    if (isNewHtml(metadataUrl)) {
                        trackInfoItem = item;
                        TrackLoadCallback22 callback = new TrackLoadCallback22(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    } else {
                        loadTrackInfo(item, StreamMetadata.empty());
                    }
                    
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback22 callback = new TrackInfoCallback22(this, item);
                    
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        
                        trackInfoTask = task;
                        
                        try {
                            String fileName = item.getUri();
                            String folderName = (playlist != null) ? playlist.getFolder() : null;
                            String pathName = fileName;
                            
                            // Example: folder "Radio" and file "a.mp3" open "Radio/a.mp3"; a null
                            // or empty folder opens the file name alone.
                            if ((folderName != null) && (!"".equals(folderName))) {
                                pathName = folderName + "/" + fileName;
                            }
                            
                            AssetFileDescriptor asset = getAssets().openFd(pathName);
                            
                            task.execute(asset);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            
                            if (handler != null) {
                                handler.post(new TrackInfoUpdater22(this, item));
                            }
                        }
                    } else {
                        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                        
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else if (handler != null) {
                // Without an item the dialog has nothing to fetch and a TrackInfoErrorToast2 is
                // posted.
                handler.post(new TrackInfoErrorToast2(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status: an expanded one is expanded again and a saved one is reloaded, up to
     * one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistIsExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Radio122210_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        
        // Kept until onResume, which applies it once the list is ready.
        listState = inState.getParcelable("listState");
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retaining = true;
        
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves list scroll, the pending info item, the dialog flag and texts, its scroll offset while
     * shown, the title text and the refresh flags; onCreate and onRestoreInstanceState read back
     * the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo) {
            if (infoView != null) {
                View view = infoView.findViewById(R.id.scrollview);
                
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reapplies the theme and play mode, binds the audio service unless bound or already binding,
     * registers receivers for service state, ringtone results and playlist manager events, then
     * refreshes the now-playing display.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        
        ShareHelper.setActionBarTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getDefaultPlayMode(this);
       
        if (!bound && !bindRequested) {
            bindRequested = true;
            
            // Binding uses the START action and the fixed player type, with BIND_AUTO_CREATE so
            // the service is created when needed.
            Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
            
            intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio122210$AudioServiceReceiver(this);
  
            // Each receiver is created and registered only when its field is null, and onStop
            // nulls it after unregistering, so registrations stay paired.
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio122210$SetRingtoneReceiver(this);
            
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.Radio122210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivitro.usahits.Radio122210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivitro.usahits.Radio122210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio122210$PlaylistManagerReceiver(this);
            
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service and unregisters all three receivers. View references are
     * dropped and the refresh spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && (!Radio122210_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        
        // Binding flags are reset only after an actual unbind, so onStart binds again next time.
        if (bound) {
            unbindService(audioServiceConnection);
            bound = false;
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
        trackTitle = null;
        seekBar = null;
        hideRefreshProgress();
       ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audio = audioService;
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which may be a
     * different object, then stores the mode name under "PLAYLIST_MODE" and shows the optional
     * message.
     */
    private void applyPlaylistMode(PlaylistMode mode, String message) {
    	if (playlist != null) {
            playlist.setMode(mode);
        }
        
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        
        if (audioPlaylist != null) {
            audioPlaylist.setMode(mode);
        }
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, stores its name under
     * "REPEAT_MODE" and shows the optional message.
     */
    private void applyRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }

    }
    
    /**
     * Shows pause and hides play only when the service is playing this playlist. Example: playing
     * true while the service holds another playlist still shows play. The stop button is left as
     * it is.
     */
    void updatePlayPause(boolean isPlaying) {
        boolean isPlayingNow = (isPlaying && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingNow) {
                playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (this.pauseButton == null) {
	    	this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        
        if (pauseButton != null) {
            if (isPlayingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

}
