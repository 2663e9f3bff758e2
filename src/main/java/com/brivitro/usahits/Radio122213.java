/*
 * Lists the tracks of a radio playlist and drives the AudioService with play, pause, stop, next
 * and previous intents. The playlist comes from Radio122213_PlaylistManager, which is asked to
 * load, expand and save the playlist file and answers by broadcast, or is built straight from
 * resource arrays when not expandable. onStart binds the service and registers three receivers
 * that route broadcasts back into the package methods here; onStop undoes each step. Track info is
 * fetched by a task started from onPrepareDialog and posted back through the handler. Scroll
 * position and modes persist in shared preferences, other screen state in the instance bundle.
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

public class Radio122213 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids switched on in onCreateDialog and onPrepareDialog; the context menu's track-info
     * entry shows PROGRESS_DIALOG_TRACK_INFO, which starts the fetch.
     */
    private static final int SHOW_DIALOG_HELP = 0;
    private static final int SHOW_DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_DIALOG_TRACK_INFO = 3;
    /**
     * Delay of one second before the progressUpdater posted by updateNowPlaying runs.
     */
    private static final int PROGRESS_UPDATE_MILLISECS = 1000;
    /**
     * These two keys live in the shared preferences named ACTIVITY_NAME, while the list and player
     * keys below go into this activity's getPreferences file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name given to the playlist manager for every load, expand and save request.
     */
    private static final String PLAYLIST_FILENAME = "Radio122213_playlist.json";
    /**
     * Written together by savePosition; updateList reads back only the list index and the top
     * offset.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_LIST_TOP = "listTop";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Joined with a slash into the asset path handed to PlaylistExpander in onCreate and
     * expandPlaylist.
     */
    private static final String PLAYLIST_FOLDER = "Radio122213";
    private static final String PLAYLIST_INPUT_NAME = "radio_playlist_502729_504518_122213";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String ACTIVITY_NAME = "com.brivitro.usahits.AudioActivity";
    private static boolean enabled = true;
    /**
     * Static, so one styler serves every instance; onCreate asks it for the action-bar title.
     */
    private static ActionBarStyler themeStyler = new ActionBarStyler();
    private Radio122213$PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTaskB2 metadataTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, captured on save while the dialog shows and carried in
     * the bundle; resetTrackInfoScroll zeroes it for new info.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog contents: filled by fillTrackInfo, read by onPrepareDialog and carried
     * across recreation in the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value at save time makes onCreate treat the
     * info dialog as active.
     */
    AudioItem pendingItem;
    /**
     * Running track-info fetch; onDestroy cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared in isNewHtml against a live stream's URI to skip a repeat fetch; volatile makes a
     * write from another thread visible here.
     */
    volatile String lastHtml;
    /**
     * Whether the playlist goes through the manager; gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only after a fresh launch; updateList may start track 0 once and then clears it.
     */
    boolean needsInit;
    private boolean configChanging;
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * A refresh spinner requested before the options menu exists; onCreateOptionsMenu applies it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indices; no method here assigns it, so it stays 0
     * and the two match.
     */
    private int listOffset;
    Playlist playlist;
    PendingTask pendingTask;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it survives
     * recreation and the receivers can compare it with the no-track string.
     */
    String statusText;
    AudioService audioService;
    private Radio122213$AudioServiceReceiver audioReceiver;
    boolean cacheServiceBound;
    /**
     * When null, download and delete requests go to AudioCacheService as intents instead of direct
     * calls.
     */
    AudioCacheService cacheService;
    private Radio122213$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means not yet looked up; onCreate resolves it once through ShareHelper.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Together these keep onStart and playTrack from binding twice; onStop clears both after
     * unbinding a connected service.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share menu entries; nothing here changes them, so
     * of those only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Stays false here, so onCreateOptionsMenu removes the share item.
     */
    private boolean shareAvailable = false;
    boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection audioConnection = new AudioServiceConnection5(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection12(this);
    /**
     * progressTicker drives the clock blinking through startTimeBlink and stopTimeBlink;
     * progressUpdater is posted by updateNowPlaying while playing.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable9(this));
    Runnable progressUpdater = new ProgressUpdateRunnable9(this);

    /**
     * Builds share text for an item: the title, then the non-empty album, artist and year in
     * parentheses and, when the URI is shareable, a space and the URI, all passed into the
     * listening_to string. A null item passes an empty string. Example: title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)".
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";

        String trackName = "";
        if (item != null) {
            trackName = item.getTitle();
            // An untitled item uses its URI alone, without the parenthesis or the shareable
            // suffix; with no URI either it becomes empty.
            if (trackName == null || trackName.length() <= 0) {
                trackName = item.getUri();
                if (trackName != null && trackName.length() > 0) {
                    trackName = item.getUri();
                } else {
                    trackName = "";
                }
            } else {
                String albumName = item.getAlbum();
                String artistName = item.getArtist();
                String yearName = item.getYear();

                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = yearName != null && yearName.length() > 0;
                // Only present parts are joined with ", ", so there is never an empty slot or a
                // trailing comma.
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += albumName;
                        if (hasArtist) {
                            trackName += ", " + artistName;
                        }
                        if (hasYear) {
                            trackName += ", " + yearName;
                        }
                    } else if (hasArtist) {
                        trackName += artistName;
                        if (hasYear) {
                            trackName += ", " + yearName;
                        }
                    } else if (hasYear) {
                        trackName += yearName;
                    }
                    trackName += ")";
                }

                // A shareable URI is appended after a space so the shared text carries the stream
                // address.
                boolean hasShoutcast = item.isUriShareable();
                if (hasShoutcast) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.getUri();
                }
            }
            trackText = trackName;
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Starts SetRingtoneService for the item at position after checking, in order, that external
     * storage is mounted, a playlist and item exist, the item is not a live stream and, for a
     * ringtone, that the device has telephony. Each failed check shows a long toast instead. The
     * receiver registered in onStart listens for the service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist selectedPlaylist = playlist;
            if (selectedPlaylist != null) {
                AudioItem currentItem = null;
                if (selectedPlaylist.isValidIndex(position)) {
                    currentItem = selectedPlaylist.getItem(position);
                }
                if (currentItem != null) {
                    if (currentItem.getType().isLiveStream()) {
                        // ringtoneTypeName throws IllegalArgumentException for any type other than
                        // the three RingtoneManager constants, so callers must pass one of them.
                        String attemptToSetRingtone = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, attemptToSetRingtone, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM",
                                currentItem);
                        setRingtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER",
                                selectedPlaylist.getFolder());
                        setRingtoneIntent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String attemptToSetRingtone = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, attemptToSetRingtone, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMilliseconds with
     * it; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent(
                "com.brivitro.usahits.Radio122213.PlaylistManager.action.LOAD", null,
                this, Radio122213_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and otherwise
     * handing the new playlist to the existing one. It then restores the scroll saved by
     * savePosition, and on the first call after a fresh launch may start playback.
     */
    final void updateList(ListView listView) {
        ListView selectedListView = listView;
        if (selectedListView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122213));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // These are the activity's own getPreferences file, separate from the ACTIVITY_NAME
            // file that holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Missing keys give 0, so a first run scrolls to the top; a saved index 5 with top
                // -30 puts row 5 thirty pixels above the list's top edge.
                int currentPosition = prefs.getInt(PREF_LIST_INDEX, 0);
                int currentOffset = prefs.getInt(PREF_LIST_TOP, 0);
                getListView().setSelectionFromTop(currentPosition, currentOffset);
            }
            // needsInit is cleared only when both playlist and service exist, so the auto-start
            // waits for a later call if there is no service yet.
            if (needsInit && playlist != null && audioService != null) {
                boolean playingPlaylistTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays from track 0 when the service is idle, or stopped while holding a
                // different playlist; a stopped service on this same playlist is left alone.
                boolean playOnStart = audioService.isIdle()
                        || audioService.isStopped() && !playingPlaylistTracks;
                if (playOnStart) {
                    playTrack(0);
                }
                needsInit = false;
            }
        }
    }

    /**
     * Called when a track-info fetch ends: clears the task and pending item first, so a later save
     * does not restore the fetch, then posts TrackLoadedRunnable2 to the handler so it runs on the
     * main thread.
     */
    final void postTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new TrackLoadedRunnable2(this, audioItem, streamMetadata));
        }
    }

    /**
     * Fills the track-info fields for audioItem. Metadata other than the StreamMetadata.empty()
     * instance, compared by reference, adds the stream's song title under the item title and a
     * block of status, listener counts and bitrate, one per line. Artist, album and year are
     * always blanked, so onPrepareDialog hides those rows.
     */
    final void fillTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                // Two line separators leave one blank line between the item title and the song
                // title.
                trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator
                        + streamMetadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.getTitle();
            }
            // A non-zero status reads as online, zero as offline.
            trackInfoShoutcast = new StringBuilder()
                    .append(streamMetadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, streamMetadata.getBitrate())).toString();
        } else {
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's playlist, which may
     * be different objects, stores its name under PREF_PLAYLIST_MODE and shows toastText only when
     * non-empty. The options-menu callers pass null, so they change the mode silently.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String toastText) {
        PlaylistMode selectedMode = playlistMode;
        Playlist selectedPlaylist = playlist;
        if (selectedPlaylist != null) {
            selectedPlaylist.setMode(selectedMode);
        }
        selectedPlaylist = null;
        if (audioService != null) {
            selectedPlaylist = audioService.getPlaylist();
        }
        if (selectedPlaylist != null) {
            selectedPlaylist.setMode(selectedMode);
        }
        // Stored in the ACTIVITY_NAME prefs file with commit, which writes synchronously.
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, selectedMode.name());
                editor.commit();
            }
        }
        String selectedToastText = toastText;
        if (selectedToastText != null && selectedToastText.length() > 0) {
            showToast(selectedToastText);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told directly, the activity's playlist is
     * updated and the name is stored under PREF_REPEAT_MODE; a null or empty toastText shows
     * nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        RepeatMode selectedMode = repeatMode;
        if (audioService != null) {
            audioService.setRepeatMode(selectedMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(selectedMode);
        }
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, selectedMode.name());
                editor.commit();
            }
        }
        String selectedToastText = toastText;
        if (selectedToastText != null && selectedToastText.length() > 0) {
            showToast(selectedToastText);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when isPlaying and this
     * activity's playlist is the one the service plays. Both are looked up lazily and skipped if
     * the layout lacks them.
     */
    final void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldPause = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a cache service is known, the URI is non-empty and a file exists at the path
     * the cache service maps it to.
     */
    final boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCachedPath(uri)).exists();
    }

    /**
     * True when html is non-null and differs from lastHtml; a null argument gives false, so
     * onPrepareDialog then posts empty metadata instead of fetching.
     */
    final boolean isNewHtml(String html) {
        boolean z = false;
        if (html != null) {
            String selectedHtml = html;
            z = !selectedHtml.equals(lastHtml);
        }
        return z;
    }

    /**
     * Plays list row track: marks it current in the playlist, gives the playlist to the service
     * with auto-resume off, and starts the service's play action with TRACK_INDEX. The item is
     * read from the list adapter, so updateList must have set one first; with a null item or
     * service nothing starts, though the index is still set.
     */
    final void playTrack(int track) {
        Playlist selectedPlaylist = playlist;
        Intent serviceIntent;

        if (selectedPlaylist != null) {
            selectedPlaylist.setCurrentIndex(track);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(track);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);
            // The same intent is reused for the bind below.
            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", track);
            startService(serviceIntent);

            // Dropping the cached title view makes the next updateNowPlaying call setTrackTitle
            // with the service's now-playing text.
            trackTitleView = null;
            // Without a connection the service is bound here instead of updating the display.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one instead of queueing
     * another.
     */
    private void showToast(String message) {
        String toastMessage = message;
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Looks up the time view once and then keeps it; if the layout has no such view the call does
     * nothing.
     */
    final void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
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

    /* package */
    final void setTrackTitle(String trackTitle) {
        // statusText is recorded before the view check so the text is kept even when the view is
        // missing.
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /* package */
    final void expandPlaylist() {
        // Re-creates the playlist from its source: builds a shell for the asset path with
        // PlaylistExpander, publishes it as the manager's current playlist, then starts EXPAND
        // with the resource arrays and a save-after-expanding flag and shows the refresh spinner.
        // PlaylistManagerReceiver reads the result from the same current-playlist slot on
        // PLAYLIST_EXPANDED and hides the spinner. If the builder returns null the user gets a
        // toast and the list is redrawn with the existing playlist.
        Intent expandIntent = new Intent(
                "com.brivitro.usahits.Radio122213.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio122213_PlaylistManager.class);
        Playlist radioPlaylist = new PlaylistExpander(this)
                .setPath(PLAYLIST_FOLDER + '/' + PLAYLIST_INPUT_NAME)
                .setSource(PlaylistSource.AUTOMATIC)
                .setMode(currentPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (radioPlaylist != null) {
            Radio122213_PlaylistManager.setCurrentPlaylist(radioPlaylist);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio122213_track_files);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio122213_track_titles);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio122213_track_descriptions);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio122213_track_types);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(expandIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /* package */
    final PlaylistMode currentPlaylistMode() {
        // Picks the shuffle mode from the activity's playlist, then from the service, and falls
        // back to SEQUENTIAL; the stored PREF_PLAYLIST_MODE is not consulted here.
        PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first visible row and its top offset in pixels for updateList, plus the
     * playlist's state name and current index when a playlist exists. Example: with row 5 scrolled
     * 30 pixels past the top, index 5 and top -30 are saved.
     */
    private void savePosition() {
        int currentPosition = getListView().getFirstVisiblePosition();

        int currentOffset = 0;
        View firstChild = getListView().getChildAt(0);
        if (firstChild != null) {
            currentOffset = firstChild.getTop();
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, currentPosition);
                editor.putInt(PREF_LIST_TOP, currentOffset);
                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.getState().name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /* package */
    final boolean isPlaybackActive() {
        // True only when a service reference exists, a playlist exists and the service's playlist
        // counts as the same one by isSamePlaylist; the audio receiver ignores service broadcasts
        // otherwise.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /* package */
    final void stopTimeBlink() {
        // Does nothing until the time view has been looked up; once it has, the ticker stops and
        // the clock is made visible again.
        if (progressTicker != null && currentTimeView != null) {
            progressTicker.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; PHONE_TYPE_NONE means no phone
     * radio, which blocks setting a ringtone and hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        boolean deviceHasTelephony = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            deviceHasTelephony = (TelephonyManager.PHONE_TYPE_NONE != telMgr.getPhoneType());
        }
        return deviceHasTelephony;
    }

    /**
     * Builds the text/plain share intent. It prefers the service's current track, using its
     * now-playing text unless that is the no-track string and adding a shareable URI; without a
     * current track it uses the playlist's current item through buildTrackText. An empty result
     * falls back to listening to the station name.
     */
    private Intent createShareIntent() {
        String trackText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track))) {
                trackText = getString(R.string.listening_to, trackName);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.isUriShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackText = buildTrackText(playlist.getCurrentItem());
        }
        if (trackText.length() == 0) {
            String themeName = ShareHelper.getStationName(this, themeId);
            trackText = getString(R.string.listening_to, themeName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

        return shareIntent;
    }

    /**
     * Swaps the refresh item for a spinner, or remembers the request in progressPending when the
     * menu has not been built; onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /* package */
    final void resetProgress() {
        // Looked up again when needed because onStop clears the seek bar reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /* package */
    final void hideRefreshProgress() {
        // Clears progressPending even without a menu item, so a menu created later does not show a
        // spinner for work that has ended.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /* package */
    final void updateNowPlaying() {
        // Refreshes the clock, title and buttons from the service, but only when this activity's
        // playlist is the one playing. The title is set only when the cached title view is null,
        // which playTrack and onStop arrange.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 from getPosition means no position is known, and it shows as "0:00".
                if (position != -1) {
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                } else {
                    setTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && currentTimeView != null) {
                    // While playing, progressUpdater is posted on the time view to run after one
                    // second; this method does not post it when paused or stopped.
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /* package */
    final void savePlaylist() {
        // Publishes this playlist as the manager's current playlist and asks the manager to save
        // it under PLAYLIST_FILENAME; the call returns without waiting for the PLAYLIST_SAVED
        // broadcast.
        Intent saveIntent = new Intent("com.brivitro.usahits.Radio122213.PlaylistManager.action.SAVE",
                null, this, Radio122213_PlaylistManager.class);
        saveIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio122213_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /* package */
    final void startTimeBlink() {
        if (progressTicker != null) {
            progressTicker.startBlinking();
        }
    }

    /**
     * Shows the play or pause button that matches the service's playback state.
     */
    final void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The repeat mode the connections hand to the service on bind.
     */
    final RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Drops the cache-service reference, so downloads and deletes go through startService intents;
     * cacheServiceBound is left as it was.
     */
    final void resetCacheState() {
        cacheService = null;
    }

    /** The track info fetch has ended or was cancelled. */
    final void clearTrackInfoTask() {
        currentTask = null;
    }

    /**
     * Clearing it keeps onSaveInstanceState from writing the item, so a recreated activity does
     * not treat the fetch as still running.
     */
    final void clearPendingTrackInfo() {
        pendingItem = null;
    }

    /** New track info opens the dialog at its top. */
    final void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /* package */
    final void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's place in it. If the
        // service's playlist is a different object from the activity's but the same list by
        // isSamePlaylist, the current track's index is carried over; the playback state is copied
        // either way. A service playlist that is a different list makes the method return with the
        // service untouched, and a service with no playlist simply receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // Compares with the activity's playlist field; the playlist receiver sets that
                // field to newPlaylist before calling, so a service already holding that object
                // skips the index search.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is playing. Example: index 3 whose item equals the current item keeps 3;
                    // otherwise the current item is searched in newPlaylist by indexOf, then by
                    // URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // -1 from both searches, or an index past the end, fails isValidIndex and
                    // leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ActivityLifecycleHelper.onBackPressed runs before the default handling, which may finish the
     * activity.
     */
    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only while this playlist is playing, and otherwise just move the
     * playlist's current index and redraw the list. The shuffle box toggles shuffle, and the
     * repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int clickedViewId = clickedView.getId();

            if (clickedViewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist track 0 is requested.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                }
            } else if (clickedViewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (clickedViewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (clickedViewId == R.id.prev) {
                Intent previousIntent;
                if (isPlaybackActive()) {
                    previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedViewId == R.id.next) {
                Intent nextIntent;
                if (isPlaybackActive()) {
                    nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedViewId == R.id.indicator_shuffle_box) {

                if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (clickedViewId == R.id.indicator_repeat_box) {
                // With no playlist the mode counts as OFF, so the first click turns on ONE_TRACK.
                RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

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
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item's id carries the list position and its group id the action, as set in
     * onCreateContextMenu; listOffset turns the position into a playlist index. The menu built
     * there adds only groups 6, 1, 2, 3 and 4. Every matched group returns true even when its
     * guard skips the action; an unknown group or id -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            trackIndex += listOffset;
            int ringtoneType = -1;
            Intent startIntent = null;
            switch (item.getGroupId()) {
                case 14:
                    playTrack(trackIndex);
                    break;

                case 15:
                    playTrack(trackIndex);
                    break;

                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Each ringtone type is offered only when its flag allows it; setRingtone does the
                // remaining checks.
                case 1:
                    if (ringtoneAllowed) {
                        ringtoneType = RingtoneManager.TYPE_RINGTONE;
                        setRingtone(trackIndex, ringtoneType);
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                        setRingtone(trackIndex, ringtoneType);
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        ringtoneType = RingtoneManager.TYPE_ALARM;
                        setRingtone(trackIndex, ringtoneType);
                    }
                    break;

                // Shares the selected row rather than the playing track, using buildTrackText and
                // falling back to the station name for empty text.
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackText = buildTrackText(audioItem);
                                if (trackText.length() == 0) {
                                    String themeName = ShareHelper.getStationName(this, themeId);
                                    trackText = getString(R.string.listening_to, themeName);
                                }
                                startIntent = new Intent(Intent.ACTION_SEND);
                                startIntent.setType("text/plain");
                                startIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        // A missing item or playlist leaves startIntent null, so only the toast
                        // appears.
                        if (startIntent != null) {
                            startActivity(startIntent);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live item, through the cache service when known or
                // otherwise by a DOWNLOAD intent. Group 11 passes true as the last download
                // argument and AUTOPLAY true in the intent; group 12 passes false to both.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.getType().isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.getUri(), false, true);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.brivitro.usahits.extra.FROM_URI",
                                                audioItem.getUri());
                                        downloadIntent.putExtra(
                                                "com.brivitro.usahits.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.getType().isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.getUri(), false, false);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.brivitro.usahits.extra.FROM_URI",
                                                audioItem.getUri());
                                        downloadIntent.putExtra(
                                                "com.brivitro.usahits.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a known cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // Deletes the cached copy directly when the cache service is known, otherwise
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.brivitro.usahits.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brivitro.usahits.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // For the current track of the playing playlist the service first drops that
                // track, with auto-resume off, before the cache entry is updated. The list is
                // redrawn when the row was the service's current track or the cache service was
                // updated.
                case 18:
                    boolean isCurrent = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            isCurrent = true;
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.clearCurrentTrack();
                            if (cacheService != null) {
                                cacheService.update(playlist.getEntry(trackIndex), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.update(playlist.getEntry(trackIndex), 0);
                            isCurrent = true;
                        }
                    }
                    if (isCurrent) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();

                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            boolean activityCreated = true;
            return activityCreated;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // Builds the screen and decides how the playlist is obtained. After restoring dialog and
        // status state from the bundle, it either asks the manager to load the saved file, builds
        // the playlist from resources at once, or, when the manager is already busy, leaves the
        // result to PlaylistManagerReceiver.
        super.onCreate(bundle);

        setContentView(R.layout.audio_list);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the radio controls layout; setInflatedId(-1), the value of
            // View.NO_ID, lets the inflated view keep its own id.
            viewStub.setLayoutResource(R.layout.radio_controls);

            viewStub.setInflatedId(-1);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) controlsView.findViewById(R.id.track_title);

                if (titleView != null) {
                    try {
                        int titleColor = Color.parseColor("#bebebe");
                        titleView.setTextColor(titleColor);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Only play, pause and stop get this activity as click listener here.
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

        // -1 marks an unresolved theme, so it is looked up once.
        if (themeId == -1) {
            themeId = ShareHelper.getThemeId((Context) this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false, themeStyler.getTitle(this, "list"));
            ShareHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        boolean showShoutcastInfo = false;

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB value with alpha 0x7f, a dark grey at about half opacity.
            int frostingColor = 0x7f333333;

            frostingView.setBackgroundColor(frostingColor);
        }

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastHtml = bundle.getString(STATE_LAST_BAD7_HTML);
            String which = "got mLastBad7Html: " + lastHtml;
            // A restored pending item means a fetch was under way, so the info dialog counts as
            // showing even if showingTrackInfo was false.
            pendingItem = (AudioItem) bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showShoutcastInfo = true;
            } else {
                showShoutcastInfo = showingTrackInfo;
            }
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The restored status text goes back into the title view right away.
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean(STATE_START_PROGRESS_ON_ACTION_READY);
            needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh launch, with no bundle, lets updateList auto-start playback.
        needsInit = (bundle == null);
        // When the manager is not busy, an expandable playlist is loaded from its saved file and
        // any other is built straight from resource arrays.
        if (!Radio122213_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio122213_track_types,
                    R.array.Radio122213_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 24 * 3600 * 1000 = 86,400,000 ms, one day, is passed; while track
                // info is being shown or fetched it is 0.
                boolean expireLocalPlaylist = !showingTrackInfo && !showShoutcastInfo;
                long oneDayPlus = expireLocalPlaylist ? 24 * 3600 * 1000L : 0L;
                loadPlaylist(oneDayPlus);
            } else {
                Playlist audioPlaylist = new PlaylistExpander(this)
                        .setPath(PLAYLIST_FOLDER + '/' + PLAYLIST_INPUT_NAME)
                        .fromResources(this,
                                R.array.Radio122213_track_files,
                                R.array.Radio122213_track_titles,
                                R.array.Radio122213_track_descriptions,
                                R.array.Radio122213_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setMode(currentPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                playlist = audioPlaylist;
                // A non-expandable playlist appears at once, with no round trip through the
                // manager.
                updateList(listView);
            }
        } else {
            // The manager is already loading or expanding: a fresh launch recomputes whether the
            // playlist is expandable, a restore keeps its bundle values, and the spinner shows if
            // expansion is running.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio122213_track_types,
                        R.array.Radio122213_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio122213_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityLifecycleHelper.onCreate(this, container);

        UiHelper.init(this);

        // Records the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the per-row menu. Every entry uses the raw list position as item id and the action as
     * group id, which onContextItemSelected decodes. Rows that are not a valid playlist index get
     * no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        int orderId = Menu.NONE;
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        // listOffset turns the row into a playlist index for the lookup only; the item id keeps
        // the raw position because onContextItemSelected adds the offset itself.
        int listIndex = info.position;
        listIndex += listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                AudioItem audioItem = playlist.getItem(listIndex);

                int groupId;
                int itemId = info.position;
                if (audioItem != null) {
                    groupId = 6;
                    contextMenu.setHeaderTitle(audioItem.getTitle());
                    contextMenu.add(groupId, itemId, orderId, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, matching the check in setRingtone.
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        groupId = 1;
                        contextMenu.add(groupId, itemId, orderId, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    groupId = 2;
                    contextMenu.add(groupId, itemId, orderId, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    groupId = 3;
                    contextMenu.add(groupId, itemId, orderId, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    groupId = 4;
                    contextMenu.add(groupId, itemId, orderId, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Creates each dialog once per id. The track-info dialog's inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState to fill and read; the progress
     * dialog is indeterminate and has a cancel listener.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case SHOW_DIALOG_HELP:
                dialog = DialogFactory.create(this);
                break;

            case SHOW_DIALOG_TRACK_INFO:
                int layoutId = R.layout.audio_track_info;
                trackInfoView = LayoutInflater.from(this).inflate(layoutId, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new ClickFlagListenerB(this))
                        .setOnCancelListener(
                                new CancelFlagListenerB(this))
                        .create();
                break;

            case PROGRESS_DIALOG_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListenerB(this));
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The share item stays only when shareAvailable; the refresh item stays only when
     * needRefreshAction, and a spinner requested earlier is shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean hasMenu = true;
        Intent shareIntent;
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider
                        = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareIntent = createShareIntent();
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        menuInflater.inflate(R.menu.default_options_menu, menu);
        // Reset first so a refresh item from an earlier menu is not used when this menu drops it.
        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        return hasMenu && super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the track-info task and drops the service and album-art references; receivers and
     * the service binding are released in onStop.
     */
    @Override
    protected void onDestroy() {

        ActivityLifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService service = audioService;

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * listOffset turns the row into a playlist index; a negative result starts nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }

        super.onListItemClick(l, v, position, id);
    }


    /**
     * Returns true when handled here; otherwise ShareHelper and then the superclass get the item.
     * The shuffle items leave handled false, so they are also offered to ShareHelper, and the
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;

        switch (item.getItemId()) {

            // Shows the no-current-track toast in every case.
            case R.id.goto_current_track:
                handled = true;
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Saves the scroll position before reloading so updateList can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                handled = true;

                savePosition();

                expandPlaylist();
                break;

            case R.id.share:
                handled = true;

                shareIntent = createShareIntent();
                startActivity(shareIntent);
                break;

            default:
                break;
        }

        return handled || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground and clears the flag
     * that onRetainNonConfigurationInstance set.
     */
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Fills the track-info dialog or starts the fetch behind the progress dialog; Android calls
     * this on every showDialog, so each request starts a new fetch. In the info dialog each of
     * artist, album, year, stream info and description shows its heading, line and text only when
     * its value is non-empty.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == SHOW_DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        // An empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoTitleView.setText(trackInfoTitle);
                        } else {
                            String noTitle = getString(R.string.track_has_no_title);
                            trackInfoTitleView.setText(noTitle);
                        }
                    }

                    TextView trackInfoTextView;

                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDottedLineView = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistDottedLineView != null) {
                            artistDottedLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoArtist);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistDottedLineView != null) {
                            artistDottedLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumDottedLineView = trackInfoView.findViewById(R.id.album_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumDottedLineView != null) {
                            albumDottedLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoAlbum);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumDottedLineView != null) {
                            albumDottedLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearDottedLineView = trackInfoView.findViewById(R.id.year_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearDottedLineView != null) {
                            yearDottedLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoYear);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearDottedLineView != null) {
                            yearDottedLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDottedLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDottedLineView != null) {
                            shoutcastDottedLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoShoutcast);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }
                        if (shoutcastDottedLineView != null) {
                            shoutcastDottedLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDottedLineView = trackInfoView.findViewById(R.id.description_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDottedLineView != null) {
                            descriptionDottedLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoDescription);
                            trackInfoTextView.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted to the scroll view rather than run now, so the scroll
                                // happens after the current pass over the dialog.
                                scrollView.post(new ScrollToPositionRunnableB(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.GONE);
                        }
                        if (descriptionDottedLineView != null) {
                            descriptionDottedLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                }

            }
        } else if (dialogId == PROGRESS_DIALOG_TRACK_INFO) {
            // Live streams fetch stream metadata unless the URI equals lastHtml, in which case
            // empty metadata is posted at once. Other items are read through an asset file
            // descriptor or over HTTP, and each task reports through a callback holding the item.
            // A null pending item posts the error runnable.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    if (isNewHtml(audioItem.getUri())) {
                        pendingItem = audioItem;
                        TrackLoadListenerB trackLoadListener
                                = new TrackLoadListenerB(this, audioItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(trackLoadListener);
                        currentTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.getUri()});
                    } else {
                        StreamMetadata emptyMetadata = StreamMetadata.empty();
                        postTrackInfo(audioItem, emptyMetadata);
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoCallbackB trackInfoCallback
                            = new TrackInfoCallbackB(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask
                                = new AssetTrackInfoTask(trackInfoCallback);
                        currentTask = assetTask;
                        try {
                            String filename = audioItem.getUri();
                            // Asset items are opened relative to the playlist's folder when it has
                            // one; this needs playlist to be non-null.
                            String assetPath = playlist.getFolder();
                            if (assetPath != null && !"".equals(assetPath)) {
                                filename = assetPath + '/' + filename;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnableB(this, audioItem));
                            }
                        }
                    } else {
                        HttpTrackInfoTask trackInfoTask
                                = new HttpTrackInfoTask(trackInfoCallback);
                        currentTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnableB(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for an expandable playlist, notifies ActivityLifecycleHelper and reads the manager's
     * saved status: EXPANDED re-runs the expansion and SAVED reloads the file with a one-day max
     * age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Radio122213_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Keeps the list's saved scroll state until onResume applies it once and clears it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        listState = savedState.getParcelable("listState");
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        Object retainedState = super.onRetainNonConfigurationInstance();
        return retainedState;
    }

    /**
     * Writes everything onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while track info is showing; otherwise the bundle has no offset and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Saved only while a fetch is running, so onCreate can tell that state apart.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_ON_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service at most once per start cycle, registers each of the three receivers
     * when absent, and refreshes the now-playing display. The player type is read from
     * PodcastPreferences on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBar actionBar = getSupportActionBar();
        ShareHelper.updateTheme(actionBar, themeId);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested blocks a second bind while one is pending; onStop clears it only after
        // unbinding a connected service.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio122213$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter
                    = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio122213$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.brivitro.usahits.Radio122213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.brivitro.usahits.Radio122213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.brivitro.usahits.Radio122213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.brivitro.usahits.Radio122213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.brivitro.usahits.Radio122213.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio122213$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Catches up with playback that changed while no receiver was registered.
        updateNowPlaying();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, unbinds the service, unregisters every receiver and drops cached views so they
     * are looked up again after a restart.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio122213_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView also makes the next updateNowPlaying set the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
