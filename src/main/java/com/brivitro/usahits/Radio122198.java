/*
 * Runs a radio station's list screen: it shows a playlist, sends play, pause, stop, previous and
 * next intents to the bound AudioService, and mirrors the service's broadcasts into a title, a
 * time label and play/pause buttons. The playlist is either built at once from the Radio122198
 * track arrays or loaded and expanded by Radio122198_PlaylistManager, which returns it through its
 * static current playlist and a broadcast that PlaylistManagerReceiver installs. Playback
 * broadcasts apply only while isPlayingPlaylist holds. Track info flows from the context menu to
 * progress dialog 3, which starts a lookup, and then to dialog 2. Binding and receivers live
 * between onStart and onStop.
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
 * Extends the Sherlock list activity for its action bar and ListView, and handles clicks on its
 * own control buttons.
 */
public class Radio122198 extends SherlockListActivity
    implements View.OnClickListener {

    /**
     * Looked up lazily from R.id.play and cached; updatePlayPauseButtons toggles it against
     * pauseButton so that only one of the two shows.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Cached title view; playTrackAt and onStop set it back to null, so the next setTrackTitle
     * looks it up again and updateNowPlayingUi knows it must rewrite the title.
     */
    private TextView trackTitleView;

    /**
     * Package-private so the receivers and posted runnables can reach it; looked up lazily by
     * setTimeText and used as the view that progressUpdater is posted on.
     */
    TextView timeCurrentView;

    /**
     * Only looked up by AudioServiceReceiver when a Stopped state arrives and set to null in
     * onStop, so position updates reach the bar only after a stop has been seen since the last
     * onStart.
     */
    SeekBar seekBar;

    /**
     * The playlist the list shows; PlaylistManagerReceiver replaces it whole when a loaded or
     * expanded playlist arrives, and isPlayingPlaylist compares it with the service's playlist.
     */
    Playlist playlist;

    private ImageView frostingView;

    /**
     * Cancelled and cleared in onStop.
     */
    private Radio122198CacheSyncTask refreshTask;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;

    AudioService audioService;

    /**
     * List view state read in onRestoreInstanceState and applied once in onResume, then cleared so
     * later resumes keep the user's current scroll.
     */
    private Parcelable savedListState;

    /**
     * The refresh action item, or null while the menu is not built yet or when needRefreshAction
     * removed it; showRefreshProgress falls back to progressPending in that case.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu then
     * shows it, and the flag survives recreation under StartProgressWhenActionReady.
     */
    private boolean progressPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * When true the playlist is loaded, expanded and saved through the playlist manager instead of
     * being built directly in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * True only for a launch without saved state; populateList uses it once to start the first
     * track, so recreation after rotation does not restart playback.
     */
    boolean needsInitialLoad;

    /**
     * Whether the track info dialog is up; onPrepareDialog fills dialog 2 only when set, and
     * onSaveInstanceState records the dialog's scroll only then.
     */
    boolean showingTrackInfo;

    /**
     * The item whose track info lookup is running; saved as GettingTrackInfo so a recreated
     * activity knows a lookup was under way, and cleared when a result or failure arrives.
     */
    AudioItem pendingTrackItem;

    /**
     * The six trackInfo strings hold what dialog 2 shows; setTrackInfo fills them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoTitle;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState, read back in
     * onCreate and zeroed by resetTrackInfoScroll.
     */
    int trackInfoScrollY;

    PendingTask pendingLoader;

    /**
     * Added to a list position to get the playlist index in onCreateContextMenu,
     * onContextItemSelected and onListItemClick.
     */
    private int listOffset;

    /**
     * -1 means not yet resolved; onCreate asks ShareHelper for the theme only then, and the value
     * is reused for action bar styling and for the station name in share text.
     */
    int themeId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so repeated messages change the text of the same toast
     * instead of creating a new one each time.
     */
    private Toast statusToast = null;

    /**
     * The running lookup started from onPrepareDialog; cancelled in onDestroy and cleared whenever
     * a result or failure is handled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared by hasNewHtml against a live stream's URI before a metadata fetch starts; volatile
     * so a write from another thread is seen here. Saved under the LastBad7Html key.
     */
    volatile String lastTrackInfoHtml;

    /**
     * Cleared together with bindRequested when onStop unbinds; while it is false, playTrackAt
     * binds using its play intent.
     */
    boolean serviceConnected = false;

    boolean cacheServiceConnected = false;

    /**
     * Prevents a second bindService call while one is already requested; reset only when onStop
     * unbinds.
     */
    private boolean bindRequested = false;

    /**
     * The three sound flags gate both the context menu entries and their handlers in
     * onContextItemSelected; all start false.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    /**
     * Gates the per-track share entry of the context menu.
     */
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring a
     * ShareActionProvider to it.
     */
    private boolean shareAvailable = false;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * shown again after recreation; the receiver compares it with no_track.
     */
    String statusText;

    /**
     * The bound cache service, or null; download and delete use it when set and otherwise fall
     * back to startService intents, while progress reset and cancel need it to be set.
     */
    AudioCacheService audioCacheService;

    boolean pendingRefresh;

    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, which keeps registration and unregistration paired.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so work posted by showTrackInfo and
     * onPrepareDialog runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The same connection object serves the bind calls in onStart and playTrackAt and the unbind
     * in onStop.
     */
    private ServiceConnection audioConnection =
            new AudioServiceConnection122198(this);

    private ServiceConnection audioCacheConnection =
            new Radio122198CacheConnection(this);

    /**
     * Started when a Paused state arrives and stopped on Stopped, Preparing and Playing; it drives
     * the blink task.
     */
    ProgressTicker progressTimer =
            new ProgressTicker(new Radio122198BlinkTask(this));

    /**
     * Posted on timeCurrentView one second ahead by updateNowPlayingUi while the service is
     * playing.
     */
    Runnable progressUpdater = new Radio122198ProgressUpdater(this);

    /**
     * Static, so one styler is shared by every instance; here it only supplies the action bar
     * title.
     */
    private static ActionBarStyler sThemeHelper = new ActionBarStyler();

    private static boolean sEnabled = true;

    /**
     * Builds the share text for one item: the title with any of artist, album and year in
     * parentheses, the URI appended when the item allows it, or the bare URI when there is no
     * title, all passed into the listening_to format string. A null item gives that format with an
     * empty value.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.getTitle();

            if (title != null && title.length() > 0) {
                // Check if we have any details to add. If so, place them inside
                // a parenthetical block after the title.
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    // Present details are comma-joined in artist, album, year order; for example
                    // title Song, no artist, album Live and year 1999 give Song (Live, 1999).
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    desc = details + ")";

                } else {
                    desc = title;
                }

                // The URI joins after a single space, following the title or the parenthesised
                // details.
                if (item.includeUriInShare()) {
                    if (desc.length() > 0) desc += " ";
                    desc += item.getUri();
                }
            } else {
                // Without a title the URI stands alone, and the includeUriInShare rule above does
                // not apply.
                title = item.getUri();
                if (title != null && title.length() > 0) {
                    desc = item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Asks SetRingtoneService to make the track at position a ringtone, notification or alarm
     * sound. The type must be one of those three RingtoneManager constants, because typeLabel
     * throws for anything else; the service replies by broadcast to SetRingtoneReceiver.
     */
    private void setSoundFromItem(int position, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted before anything is attempted; the message names the
        // requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused for every type.
                    if (item.getSourceType().isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                                typeLabel(type));
                        Toast.makeText(this, msg,
                                       Toast.LENGTH_LONG).show();
                    } else if (hasNoTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, its playlist folder and the type travel to the service as
                        // extras.
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.getFolder());
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                        	R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                                    typeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds. The answer comes back asynchronously as PLAYLIST_LOADED, which installs it, or
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brivitro.usahits.Radio122198.PlaylistManager.action.LOAD", null, this, Radio122198_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122198_playlist.json");
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call and swapping
     * its playlist on later ones, then restores the scroll saved by savePlayerState. A null view
     * does nothing.
     */
    void populateList(ListView view) {
        if (view != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        					       R.layout.audio_list_row_radio122198));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore position within list
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // On a fresh start, begin playing the first track when the
            // service asks for it
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean playlistIsDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isIdle() ||
                     (audioService.isActive() && playlistIsDifferent)) {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Ends the lookup state, then posts TrackInfoUpdater122198 to the UI thread with the result;
     * the metadata may be StreamMetadata.empty().
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new TrackInfoUpdater122198(this, item, metadata));
        }
    }

    // Fills the track info fields from the item and its stream metadata
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The reference check treats the shared empty() instance like null. With metadata, a
        // non-empty song title goes under the item title after two line separators, and a
        // five-line status, listeners, peak, maximum and bitrate block fills trackInfoShoutcast.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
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
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections; item must not be null, since its title and description are read on every path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist, which may be a
     * different object, then persists it by enum name under PLAYLIST_MODE in the shared
     * AudioActivity preferences. A null or empty message shows no toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist curPlaylist =
                audioService != null ?
                audioService.getPlaylist() : null;

        if (curPlaylist != null) {
            curPlaylist.setPlaylistMode(mode);
        }

        SharedPreferences prefs =
                getSharedPreferences("com.brivitro.usahits.AudioActivity",
                                     MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                                 mode.name());
                // commit writes synchronously before the toast shows.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Works like setPlaylistMode, but hands the mode to the service itself rather than to its
     * playlist, and stores it under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs =
                getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }


    /**
     * Shows pause only while playing is true and the service holds this activity's playlist; in
     * every other case play shows, so exactly one of the two is visible when both views are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingStatus = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingStatus) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingStatus) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cached copy of the given URI exists on disk
    boolean isCached(String uri) {
        // Needs the cache service bound; a null or empty URI is never reported as cached.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * False for null; otherwise true when the string differs from lastTrackInfoHtml.
     * onPrepareDialog passes a live stream's URI here to decide whether to fetch metadata.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastTrackInfoHtml);
    }

    /**
     * Starts playback of index pos: the playlist's current index moves first, then the service
     * gets the playlist with auto-play off and a play intent carrying TRACK_INDEX. The adapter
     * must already be set by populateList, since the item is read from it.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = (AudioItem)getListAdapter().getItem(pos);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", pos);
            startService(intent);

            // Dropping the cached title view makes updateNowPlayingUi write the new track's title,
            // since it only sets the title when this is null.
            trackTitleView = null;

            // Without a connection the play intent doubles as the bind intent, and bindRequested
            // stops onStart from binding again.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    // Keeps the audio service in step with a newly loaded playlist
    private void updateAudioService(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist; a service without a playlist
        // simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist differs in content from this activity's, the new
                // playlist replaces it only if it is the same playlist; otherwise the method
                // returns and the service keeps its own.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is found in the new playlist with indexOf,
                    // then indexOfUri, or -1. For example, an item that moved from 4 to 6 gives
                    // index 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state over to the new playlist before the service
                // takes it.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Null or empty text shows nothing; the toast is created on first use with short duration and
     * afterwards only has its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for messages; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String typeLabel(int type) {
        String label;
        switch(type) {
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
     * Looks the view up on first use; if the layout lacks it, the text is dropped.
     */
    void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    final void setTrackTitle(String title) {
        // statusText is set first, so the title survives for saving even when the view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the Radio122198 resource arrays. The
     * builder gives a playlist with id, source, the current shuffle mode and repeat OFF but,
     * unlike onCreate, without setTracks; the manager gets it through its static current playlist
     * and the array ids through extras, and replies with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122198_PlaylistManager.class);

        Playlist fragment = 
            new PlaylistExpander(this)
                .setId("Radio122198/radio_playlist_502729_504518_122198")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (fragment != null) {
            // The playlist itself is passed through the manager's static, not through the intent,
            // so it is set before the service is started.
            Radio122198_PlaylistManager.setCurrentPlaylist(fragment);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122198_track_files);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122198_track_titles);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122198_track_descriptions);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122198_track_types);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122198_playlist.json");
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(intent);
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
            // hideRefreshProgress.
            showRefreshProgress();
        } else {
            // If the builder returns null, the user is told and the list is redrawn with whatever
            // playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }

    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        if (mode == null) {
            // Prefers this activity's playlist, then the service's mode, then SEQUENTIAL when
            // neither exists.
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


    /**
     * Saves the first visible row and its pixel offset for populateList and, when a playlist
     * exists, its playback state name and current index. getPreferences is private to this
     * activity, separate from the AudioActivity file the modes use.
     */
    private void savePlayerState() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = v == null ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", 
                        playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", 
                                       playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }


    final boolean isPlayingPlaylist() {
        // True only when the service is bound, a playlist is loaded and the service's playlist
        // counts as the same playlist; the receiver and the prev and next handlers rely on it.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasNoTelephony() {
        TelephonyManager phone =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Returns true when the TelephonyManager is missing or reports any phone type other than
        // PHONE_TYPE_NONE; setSoundFromItem and the ringtone menu entry both require true.
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the plain-text share intent from, in order: the service's now-playing text when it
     * has a track, ignoring empty text or no_track, plus the item URI when allowed; else
     * describeItem on the playlist's current item; else listening_to with the station name.
     */
    private Intent buildShareIntent() {
        AudioItem item;
        String desc = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();

            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                desc = getString(R.string.listening_to, title);
            }

            item = audioService.getCurrentItem();
            if (item != null && item.includeUriInShare()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.getUri();
            }

        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Used only when the service has no current track and the playlist has a current
            // index.
            desc = describeItem(playlist.getCurrentItem());
        }

        if (desc.length() == 0) {
            desc = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, desc);

        return intent;
    }


    /**
     * When the menu is not built yet, the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        // Clears the pending request too, so a menu built later does not show a stale spinner.
        progressPending = false;
    }


    final void updateNowPlayingUi() {
        // Refreshes title, time and buttons from the service, but only while it plays this
        // playlist; otherwise nothing changes.
        if (audioService != null && isPlayingPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 shows 0:00; other values are formatted by TimeFormatter.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // The updater is posted one second ahead only while playing and only once the time
                // view exists.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    final void savePlaylist() {
        
        // Hands the current playlist to the manager through its static and asks it to write
        // Radio122198_playlist.json; the PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("com.brivitro.usahits.Radio122198.PlaylistManager.action.SAVE", null, this, Radio122198_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122198_playlist.json");
        Radio122198_PlaylistManager.setCurrentPlaylist(playlist);

    	startService(intent);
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

    @Override
    public void onClick(View view) {
        // Handles the control buttons and the shuffle and repeat boxes; a null view is ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist first, so the index sent in TRACK_INDEX
                    // refers to it; with no playlist it sends 0.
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
                // When the service plays this list, prev and next go to it; otherwise only the
                // playlist's current index moves and the rows redraw, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // becomes SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist.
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

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        // The item id holds the list position; add the list offset to get
        // the track index.
        int index = item.getItemId();
        // An id of -1 goes straight to the superclass. Otherwise the group id chooses the action,
        // each handled group returns true, and unknown groups go to the superclass.
        if (index != -1) {
            index += listOffset;

            switch (item.getGroupId()) {
                case Menu.FIRST + 0:
                    // The enabled flags are checked again here, and setSoundFromItem repeats its
                    // own storage, live stream and telephony checks.
                    if (ringtoneEnabled) {
                        setSoundFromItem(index,
                                         RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case Menu.FIRST + 1:
                    if (notificationSoundEnabled) {
                        setSoundFromItem(index,
                                         RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case Menu.FIRST + 2:
                    if (alarmSoundEnabled) {
                        setSoundFromItem(index,
                                         RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case Menu.FIRST + 3:
                    // Shares the chosen row's item rather than the playing track; describeItem
                    // supplies the text and the station name is the fallback.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String desc = describeItem(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);

                            } else {
                                Toast.makeText(this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // lookup for pendingTrackItem.
                case Menu.FIRST + 5:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getSourceType().isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a downloadable, non-live item with auto-play requested, through the
                // bound cache service or, when it is not bound, with a DOWNLOAD intent carrying
                // AUTOPLAY true.
                case Menu.FIRST + 10:
                    if (playlist != null) {
                        AudioItem audioOption = playlist.getItem(index);
                        if (audioOption != null && audioOption.isDownloadable() &&
                                !audioOption.getSourceType().isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioOption.getUri(), false, true);

                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioOption.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);

    	                        startService(intent);
                            }
                        }
                    }
                    break;

                // Same as the entry above, with auto-play off.
                case Menu.FIRST + 11:
                    if (playlist != null) {
                        AudioItem audioOption = playlist.getItem(index);
                        if (audioOption != null && audioOption.isDownloadable() &&
                                !audioOption.getSourceType().isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioOption.getUri(), false, false);

                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioOption.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case Menu.FIRST + 12:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioOption = playlist.getItem(index);
                        if (audioOption != null) {
                            audioCacheService.cancelDownload(audioOption.getUri());
                        }
                    }
                    break;

                // Both play entries start the chosen track the same way, through playTrackAt.
                case Menu.FIRST + 13:
                    playTrackAt(index);
                    break;

                case Menu.FIRST + 14:
                    playTrackAt(index);
                    break;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                case Menu.FIRST + 15:
                    if (audioService != null && playlist != null && isPlayingPlaylist()) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case Menu.FIRST + 16:
                    if (audioService != null && playlist != null && isPlayingPlaylist()) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets the saved playback progress of the row's URI to 0; for the current
                // playing track the service also resets the track. The rows redraw only when
                // something changed.
                case Menu.FIRST + 17:
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist = false;

                        if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetTrack();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getItemUri(index), 0);
                            }
                            updatePlaylist = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUri(index), 0);
                            updatePlaylist = true;
                        }

                        if (updatePlaylist) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // it is not bound.
                case Menu.FIRST + 18:
                    if (playlist != null) {
                        AudioItem audioOption = playlist.getItem(index);
                        if (audioOption != null) {

                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioOption.getUri());

                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioOption.getUri());

    	                        startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and action bar, restores saved fields, then obtains the playlist: left to
        // the manager when it is already loading or expanding, loaded from the saved file when
        // expandable, or built directly from the track arrays and shown at once.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        boolean gettingTrackInfo = false;

        // The control layout is inflated into the music_controls stub; if inflation returns
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView tv = (TextView) inflatedView.findViewById(
                                R.id.track_title);
                if (tv != null) {
                    // parseColor throws IllegalArgumentException on a bad string, in which case
                    // the default color stays.
                    try {
                        tv.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default color
                    }
                }
            }
        }

        // Get references to the main player controls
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

        // The theme is only looked up while themeId is still -1.
        if (this.themeId == -1) {
            this.themeId = ShareHelper.getThemeId((Context) this);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ShareHelper.setupActionBar(ab, false, 
                    sThemeHelper.getTitle(this, "list"));
            ShareHelper.applyTheme(this, ab, themeId);
        }


        ListView list = getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(list);

        View frost = findViewById(R.id.background_frosting);
        if (frost != null) {
            frost.setBackgroundColor(0x7f333333);
        }

        // Keys here mirror those written in onSaveInstanceState; a saved pendingTrackItem marks
        // that a lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            String str = "got mLastBad7Html: " + lastTrackInfoHtml;

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown again before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialLoad = savedInstanceState == null;

        // Only when the manager is idle does this activity start a load or build the playlist
        // itself; a busy manager will report through PlaylistManagerReceiver once it finishes.
        if (!Radio122198_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122198_track_types,
                                                  R.array.Radio122198_track_files);

            boolean gotSavedState = 
                    showingTrackInfo ||
                    gettingTrackInfo;

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; with saved track info state the age limit passed is 0
                // instead.
                long staleMillis = !gotSavedState ?
                                   86400000L :
                                   0;
                loadPlaylist(staleMillis);

            } else {

                // The playlist isn't expandable, so 
                // build it from the track arrays now.
                Playlist curPlaylist = 
                        new PlaylistExpander(this)
                            .setId("Radio122198/radio_playlist_502729_504518_122198")
                            .setTracks(this, R.array.Radio122198_track_files,
                                                         R.array.Radio122198_track_titles,
                                                         R.array.Radio122198_track_descriptions,
                                                         R.array.Radio122198_track_types)
                            .setSource(PlaylistSource.AUTOMATIC)
                            .setPlaylistMode(getPlaylistMode())
                            .setRepeatMode(RepeatMode.OFF)
                            .setOwner(getClass().getName())
                            .build();

                // A direct build needs no manager round trip, so the list is populated
                // immediately.
                this.playlist = curPlaylist;

                populateList(list);

            }

        } else {
            // On a fresh start expandability is computed here too so the refresh action appears; a
            // restore keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122198_track_types,
                                                      R.array.Radio122198_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way gets its spinner back, deferred until the menu
            // exists.
            if (Radio122198_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Put the volume wheels in control of the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout =
                (LinearLayout) findViewById(R.id.contentLayout);
        ActivityLifecycleHelper.onCreate(this, layout);

        UiHelper.init(this);

        Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The display rotation at creation is kept in lastRotation.
            lastRotation = display.getRotation();

        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for a row. Each entry's item id is the raw list position and
        // its group id the action, which onContextItemSelected decodes; rows outside the playlist
        // get no entries and no header, and the track info entry needs a non-null item.
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Add the list offset to the position to get the track index
        int index = info.position + listOffset;
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());

            menu.add(Menu.FIRST + 5, info.position, 0,
                     R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs hasNoTelephony to return true, matching the check in
        // setSoundFromItem.
        if (ringtoneEnabled && hasNoTelephony()) {
            menu.add(Menu.FIRST, info.position, 0, 
                     R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(Menu.FIRST + 1, info.position, 0, 
                     R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(Menu.FIRST + 2, info.position, 0, 
                     R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, info.position, 0, 
                     R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removed. Id 2 is the track info
        // dialog, whose content view is kept in trackInfoView for onPrepareDialog; id 3 is an
        // indeterminate progress dialog shown while a lookup runs; id 0 comes from DialogFactory.
        Dialog dialog = null;

        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                    new Radio122198ClickListener(this))
                        .setOnCancelListener(
                            new Radio122198DismissListener(this))
                        .create();

                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new Radio122198CancelListener(this));
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the station menu and then the default one. The share provider gets its intent
        // now, so it reflects the track at menu creation; the refresh item is kept only when
        // needRefreshAction holds, and a spinner requested earlier is applied to it.
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;
        if (shareAvailable) {

            item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider actionProvider =
                        (ShareActionProvider) item.getActionProvider();

                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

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


    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the service reference and the frosting image, after
        // the helper and the superclass have run.
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService binder = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Adds listOffset to the tapped position; a negative result plays nothing.
        int index = position + listOffset;

        if (index >= 0) {
            playTrackAt(index);
        }


        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles action bar items; anything not handled here goes on to ShareHelper and then the
        // superclass.
        boolean itemHandled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, since populateList restores the rebuilt list
                // from it.
                savePlayerState();
                expandPlaylist();
                itemHandled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                itemHandled = true;
                break;
                
            // The shuffle items leave itemHandled false, so they also pass on to ShareHelper and
            // the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
                
            case R.id.repeat_mode_off:
                // Repeat items only count as handled when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService svc = audioService;
                }

                if (!itemHandled) {
                    Toast.makeText(this, R.string.no_current_track,
                                    Toast.LENGTH_LONG).show();
                    itemHandled = true;
                }

                break;
        }

        if (!itemHandled) {
            itemHandled = ShareHelper.handleOptionsItem(this, item);
        }

        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // Saves the list position and player state every time the activity leaves the foreground.
        savePlayerState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, fills each section from the trackInfo fields; for dialog 3, starts the
        // lookup for pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        String tmpStr;
        TextView tmpView;
        View tmpHdr;
        View tmpLine;
        ScrollView tmpScroller;

        if (id == 2) {
            // Fields are only pushed into the view while showingTrackInfo holds and the content
            // view has been built.
            if (showingTrackInfo && trackInfoView != null) {

                tmpView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tmpView != null) {
                    // A null or empty title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tmpStr = trackInfoTitle;
                    } else {
                        tmpStr = getString(R.string.track_has_no_title);
                    }

                    tmpView.setText(tmpStr);
                }


                tmpHdr = trackInfoView.findViewById(R.id.artist_heading);
                tmpLine = trackInfoView.findViewById(R.id.artist_line);
                tmpView = (TextView) trackInfoView.findViewById(R.id.artist_text);


                // The artist, album, year, shoutcast and description sections all follow one rule:
                // heading, divider and text show together when the value is non-empty and hide
                // together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (tmpHdr != null) {
                        tmpHdr.setVisibility(View.VISIBLE);
                    }

                    if (tmpLine != null) {
                        tmpLine.setVisibility(View.VISIBLE);
                    }

                    if (tmpView != null) {
                        tmpView.setText(trackInfoArtist);
                        tmpView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpHdr != null) {
                        tmpHdr.setVisibility(View.GONE);
                    }

                    if (tmpLine != null) {
                        tmpLine.setVisibility(View.GONE);
                    }

                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                }


                tmpHdr = trackInfoView.findViewById(R.id.album_heading);
                tmpLine = trackInfoView.findViewById(R.id.album_line);
                tmpView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (tmpHdr != null) {
                        tmpHdr.setVisibility(View.VISIBLE);
                    }

                    if (tmpLine != null) {
                        tmpLine.setVisibility(View.VISIBLE);
                    }

                    if (tmpView != null) {
                        tmpView.setText(trackInfoAlbum);
                        tmpView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpHdr != null) {
                        tmpHdr.setVisibility(View.GONE);
                    }

                    if (tmpLine != null) {
                        tmpLine.setVisibility(View.GONE);
                    }

                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                }


                tmpHdr = trackInfoView.findViewById(R.id.year_heading);
                tmpLine = trackInfoView.findViewById(R.id.year_line);
                tmpView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (tmpHdr != null) {
                        tmpHdr.setVisibility(View.VISIBLE);
                    }

                    if (tmpLine != null) {
                        tmpLine.setVisibility(View.VISIBLE);
                    }

                    if (tmpView != null) {
                        tmpView.setText(trackInfoYear);
                        tmpView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpHdr != null) {
                        tmpHdr.setVisibility(View.GONE);
                    }

                    if (tmpLine != null) {
                        tmpLine.setVisibility(View.GONE);
                    }

                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                }


                tmpHdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                tmpLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tmpView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (tmpHdr != null) {
                        tmpHdr.setVisibility(View.VISIBLE);
                    }

                    if (tmpLine != null) {
                        tmpLine.setVisibility(View.VISIBLE);
                    }

                    if (tmpView != null) {
                        tmpView.setText(trackInfoShoutcast);
                        tmpView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpHdr != null) {
                        tmpHdr.setVisibility(View.GONE);
                    }

                    if (tmpLine != null) {
                        tmpLine.setVisibility(View.GONE);
                    }

                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                }


                tmpHdr = trackInfoView.findViewById(R.id.description_heading);
                tmpLine = trackInfoView.findViewById(R.id.description_line);
                tmpView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (tmpHdr != null) {
                        tmpHdr.setVisibility(View.VISIBLE);
                    }

                    if (tmpLine != null) {
                        tmpLine.setVisibility(View.VISIBLE);
                    }

                    if (tmpView != null) {
                        tmpView.setText(trackInfoDescription);
                        tmpView.setVisibility(View.VISIBLE);

                        tmpScroller =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (tmpScroller != null) {
                            // The scroll is applied from a posted runnable, after the text has
                            // been laid out.
                            tmpScroller.post(new Radio122198ScrollRunnable(this, tmpScroller));
                        }
                    }
                } else {
                    if (tmpHdr != null) {
                        tmpHdr.setVisibility(View.GONE);
                    }

                    if (tmpLine != null) {
                        tmpLine.setVisibility(View.GONE);
                    }

                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks a lookup by item kind: live streams use MetadataFetchTask, assets
            // AssetTrackInfoTask on a file descriptor from the app's assets, and anything else
            // HttpTrackInfoTask on the URI. Each task reports to a listener or callback that holds
            // this activity and the item.
            AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.getSourceType().isLiveStream()) {
                    // The metadata fetch only starts when the URI differs from lastTrackInfoHtml;
                    // otherwise, including for a null URI, the info is shown at once with empty
                    // metadata.
                    if (hasNewHtml(item.getUri())) {
                        pendingTrackItem = item;

                        Radio122198TrackListener listener = new Radio122198TrackListener(this, item);

                        MetadataFetchTask newTask = new MetadataFetchTask(listener);
                        trackInfoTask = newTask;
                        newTask.execute(item.getUri());

                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }

                } else {

                    pendingTrackItem = item;
                    Radio122198InfoCallback callback = new Radio122198InfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask newTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = newTask;

                        AssetFileDescriptor assetFD = null;

                        try {
                            String assetName = item.getUri();

                            // A playlist folder prefixes the asset name; for example folder tracks
                            // and URI a.mp3 open tracks/a.mp3.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            assetFD = getAssets().openFd(assetName);
                            newTask.execute(assetFD);

                        } catch (IOException e) {
                            // On a failed open the lookup state is cleared and the item is shown
                            // through a posted runnable instead.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio122198ShowTrackRunnable(this, item));
                            }
                        }

                    } else {
                        HttpTrackInfoTask newTask = new HttpTrackInfoTask(callback);
                        trackInfoTask = newTask;
                        newTask.execute(item.getUri());
                    }

                }

            } else {
                // Without a pending item, an error runnable is posted to the UI thread.
                if (uiHandler != null) {
                    uiHandler.post(new Radio122198TrackInfoError(this));
                }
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

        // For expandable playlists, re-reads the manager's status: EXPANDED expands again, SAVED
        // reloads the file with a 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            // Check to see if we need to refresh the playlist

            ActivityLifecycleHelper.onRestart();

            PlaylistStatus status = Radio122198_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000); // maximum age of the saved playlist: 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept until onResume applies it to the list view.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back, plus the list view state that
        // onRestoreInstanceState picks up.
        super.onSaveInstanceState(outState);

        // Save the list's selection and scroll position
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The track info scroll is only captured while the dialog is up; otherwise no scroll is
        // saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Styles the action bar, reloads the play mode preference, binds the audio service once,
        // registers the three receivers and refreshes the now-playing views.
        super.onStart();

        ActivityLifecycleHelper.onStart(this);
        ShareHelper.styleActionBar(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags must be false: a live connection or a pending bind from playTrackAt prevents
        // a second bind.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
            // The START bind intent carries the same PLAYER_TYPE value that the play button sends.
            intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track and error go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.brivitro.usahits.broadcast.STATE_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // All five playlist manager outcomes go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.brivitro.usahits.Radio122198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivitro.usahits.Radio122198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivitro.usahits.Radio122198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persists an expandable playlist unless the manager is already saving or expanding, then
        // undoes what onStart set up: unbinding, unregistering the receivers, dropping cached
        // views and hiding the spinner.
        if (playlistExpandable &&
            !Radio122198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }


        // Unbinds only when connected; both flags reset so the next onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = this.audioService;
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
    final void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The track info lookup has ended or was cancelled: nothing is in flight any more.
     */
    final void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info opens the dialog at its top.
     */
    final void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the built track info dialog, so the next showDialog(2) builds it with the new fields.
     */
    final void prepareInfoDialog() {
        removeDialog(2);
    }

    /**
     * Mirrors AudioService broadcasts into the activity's views; every broadcast is dropped unless
     * the service is playing this activity's playlist.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        final Radio122198 activity;

        public AudioServiceReceiver(Radio122198 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!this.activity.isPlayingPlaylist()) {
                // Ignore these if we aren't playing the list
                return;

            } else if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is missing or names no PlaybackState.
                PlaybackState state1 = PlaybackState.valueOf(state);

                switch (state1) {

                    // Stopped resets seek bar and time, shows play, stops the timer and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }

                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setTimeText("0:00");
                        this.activity.updatePlayPauseButtons(false);

                        if (this.activity.progressTimer != null && this.activity.timeCurrentView != null) {
                            this.activity.progressTimer.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (this.activity.statusText != null &&
                            !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button while
                    // the time restarts at 0:00.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);

                        if (this.activity.progressTimer != null && this.activity.timeCurrentView != null) {
                            this.activity.progressTimer.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setTimeText("0:00");
                        break;

                    // Playing refreshes title, time and progress through updateNowPlayingUi and
                    // stops the timer.
                    case Playing:
                        this.activity.updateNowPlayingUi();
                        this.activity.updatePlayPauseButtons(true);

                        if (this.activity.progressTimer != null && this.activity.timeCurrentView != null) {
                            this.activity.progressTimer.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused is the one state that starts the progress timer.
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);

                        if (this.activity.progressTimer != null) {
                            this.activity.progressTimer.start();
                        }

                        break;
                        
                    default:
                        break;
                }

                // Every state change redraws the rows.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position drives both the bar and the time label; the bar only updates
                // once a Stopped state has looked it up.
                if (this.activity.seekBar != null) {
                    int completed =
                        intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

                    this.activity.seekBar.setProgress(completed);
                    this.activity.setTimeText(TimeFormatter.format(completed));

                } else {

                    int completed =
                            intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

                    this.activity.setTimeText(TimeFormatter.format(completed));
                }

            } else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, non-empty text gives
                // an empty title unless the current title is null or no_track.
                if (text == null || text.length() == 0) {
                    text = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null &&
                        this.activity.audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (this.activity.statusText != null &&
                        !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }

                this.activity.setTrackTitle(text);

            } else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here

            } else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {

                String errMsg =
                        intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
                // Error messages replace the title; a broadcast without a message changes nothing.
                if (errMsg != null) {
                    this.activity.setTrackTitle(errMsg);
                }
            }

        }
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio122198 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts are not acted upon
        }
    }


    /**
     * Listens for the two outcomes of a SetRingtoneService request made by setSoundFromItem; both
     * are received without any effect.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Radio122198 activity;

        public SetRingtoneReceiver(Radio122198 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is reported to the user

            } else if ("com.brivitro.usahits.SetRingtoneService.ERROR".equals(action)) {
                // Nothing is reported to the user
            }
        }
    }

    /**
     * Installs the playlists the manager returns and reacts to its failures.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio122198 activity;

        public PlaylistManagerReceiver(Radio122198 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivitro.usahits.Radio122198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as playing this
                // list when it has no playlist or holds the same playlist as the old one.
                boolean isPlayingPlaylist =
                        this.activity.audioService != null &&
                        (this.activity.audioService.getPlaylist() == null ||
                            this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                // Read before the swap, so the old playlist's shuffle mode carries over while
                // repeat is reset to OFF.
                PlaylistMode playlistMode = this.activity.getPlaylistMode();

                Playlist curPlaylist =
                        Radio122198_PlaylistManager.getCurrentPlaylist();

                if (curPlaylist != null) {
                    this.activity.playlist = curPlaylist;
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setPlaylistMode(playlistMode);

                    // The service is reconciled first, then the list redrawn, then the loaded
                    // playlist saved back through the manager.
                    this.activity.updateAudioService(this.activity.playlist);
                    this.activity.populateList(this.activity.getListView());
                    this.activity.savePlaylist();

                    if (isPlayingPlaylist) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refreshPlaylist();
                    }

                    this.activity.updateNowPlayingUi();

                    // A service paused on this list restarts the progress timer.
                    if (this.activity.audioService != null &&
                        this.activity.isPlayingPlaylist() &&
                        this.activity.audioService.getPlaybackState() ==
                                PlaybackState.Paused) {
                        if (this.activity.progressTimer != null) {
                            this.activity.progressTimer.start();
                        }
                    }
                }

            } else if ("com.brivitro.usahits.Radio122198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file leads to a full expansion.
                this.activity.expandPlaylist();

            } else if ("com.brivitro.usahits.Radio122198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled as for a load, but without saving here, and the spinner is hidden even
                // when no playlist came back.
                boolean isPlayingPlaylist =
                        this.activity.audioService != null &&
                        (this.activity.audioService.getPlaylist() == null ||
                            this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playlistMode = this.activity.getPlaylistMode();

                Playlist curPlaylist =
                        Radio122198_PlaylistManager.getCurrentPlaylist();

                if (curPlaylist != null) {
                    this.activity.playlist = curPlaylist;
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setPlaylistMode(playlistMode);     

                    this.activity.updateAudioService(this.activity.playlist);       
                    this.activity.populateList(this.activity.getListView());

                    if (isPlayingPlaylist) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refreshPlaylist();
                    }
                }

                this.activity.hideRefreshProgress();

            } else if ("com.brivitro.usahits.Radio122198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here

            } else if ("com.brivitro.usahits.Radio122198.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
                // valueOf throws for a status that names no PlaylistStatus; only ERROR_EXPANDING
                // hides the spinner.
                if (status != null) {
                    PlaylistStatus status1 = PlaylistStatus.valueOf(status);
                    switch (status1) {
                        case ERROR_EXPANDING:
                            this.activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
