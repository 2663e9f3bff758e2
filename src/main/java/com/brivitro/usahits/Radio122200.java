/*
 * Shows a radio playlist as a list and controls playback through a bound AudioService. onCreate
 * builds the controls and restores saved fields. If the track resources are expandable, it asks
 * Radio122200_PlaylistManager to load a saved JSON playlist; otherwise it builds the playlist
 * directly from resource arrays. onStart binds the service and registers three receivers, whose
 * broadcasts feed back into package-visible fields and methods such as updatePlaybackUi,
 * setTrackTitle and updatePlayButtons; onStop saves, unbinds and unregisters them. Button clicks,
 * row taps and context menu items send action intents to AudioService, AudioCacheService or
 * SetRingtoneService. Track info dialogs run background tasks whose results return through helper
 * callbacks. Play mode and repeat mode are set on both the activity's and the service's playlist
 * and persisted in shared preferences.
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
import android.content.SharedPreferences.Editor;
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
import android.view.ContextMenu.ContextMenuInfo;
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
 * Acts as the click listener for its own controls: onCreate registers it on play, pause and stop,
 * and onClick also dispatches prev, next, shuffle and repeat ids.
 */
public class Radio122200
        extends SherlockListActivity
        implements
        View.OnClickListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; supplies the action bar title in onCreate.
     */
    private static ActionBarStyler styler = new ActionBarStyler();
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private Radio122200CacheSyncTask loadTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved in onSaveInstanceState while the dialog shows,
     * restored in onCreate, and reset to 0 by resetTrackInfoScroll.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by applyTrackInfo and written into dialog 2 by
     * onPrepareDialog. They go through instance state so a recreated activity can show the same
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, or null. A non-null value is saved in
     * onSaveInstanceState, and on restore it makes onCreate load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running track info task; onDestroy cancels it, and postTrackInfo and clearTrackInfo
     * clear it when a fetch ends.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live item's URI by hasNewHtml; volatile so a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastHtml;
    /**
     * True if the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state; refreshList then auto-plays track 0 once and
     * clears it.
     */
    boolean freshStart;
    /**
     * -1 until onCreate asks ShareHelper for the theme id; also used for share fallback text.
     */
    int themeId = -1;
    /**
     * The activity's playlist, null until built or loaded. Its id is what isPlayingThisPlaylist
     * compares with the service's playlist; the playlist manager receiver replaces it.
     */
    Playlist playlist;
    PlaylistLoader playlistLoader;
    /**
     * The refresh action, set in onCreateOptionsMenu only when needRefreshAction is true;
     * showProgress and hideProgress swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when showProgress ran before refreshItem existed; onCreateOptionsMenu then shows the
     * progress. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every message.
     */
    private Toast toast = null;
    private Radio122200$AudioServiceReceiver audioReceiver;
    private Radio122200$SetRingtoneReceiver ringtoneReceiver;
    private Radio122200$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Added to list positions to get playlist indices; nothing in this class assigns it, so it
     * stays 0 and list and playlist indices match.
     */
    private int listOffset;
    /**
     * Cleared in onStop after unbinding. bindRequested keeps onStart and playTrack from binding
     * again while a bind is pending.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature flags for the context menu: ringtone, notification and alarm start false and share
     * starts true, and this class never changes them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAvailable = false;
    /**
     * Built during construction on the UI thread, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set while the track info dialog is showing; onPrepareDialog fills dialog 2 only when it is
     * true.
     */
    boolean showingTrackInfo;
    boolean blinkVisible = false;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int displayRotationValue = -1;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Package-visible so the receivers can update it; looked up lazily and dropped in onStop.
     */
    SeekBar seekBar;
    TextView timeView;
    /**
     * The last text passed to setTrackTitle. The receivers compare it with the no_track string to
     * decide whether a stop or new text blanks the title.
     */
    String statusText;
    /**
     * Null until the service connection supplies it and again after onDestroy; nearly every
     * control path checks it first.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    private ImageView frostingView;
    /**
     * Both connections are handed this activity so they can fill audioService, cacheService and
     * the bound flags.
     */
    private ServiceConnection audioConnection = new Radio122200AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Radio122200CacheServiceConnection(this);

    /**
     * Ticker running Radio122200BlinkRunnable; the audio receiver starts it on Preparing and
     * Playing and stops it on Paused and Stopped.
     */
    ProgressTicker progressIndicator =
            new ProgressTicker(new Radio122200BlinkRunnable(this));
    /**
     * Posted with a 1000 ms delay by updatePlaybackUi while the service reports it is playing.
     */
    Runnable timeUpdater =
            new Radio122200ProgressUpdater(this);
    boolean cacheServiceBound;

    /**
     * Formats the "listening to" text for the specified item: its title,
     * followed by artist, album and year in parentheses, or its file name if
     * it has no title. A null item gives an empty track name.
     *
     * @param item the AudioItem whose title is formatted
     * @return A formatted string containing the item's name and metadata
     */
    private String formatTrackTitle(AudioItem item) {
        String title;

        if (item == null) {
            title = "";
        } else {
            title = item.getTitle();
            // With no title, the URI is used as is, with no metadata or extra shared URI added.
            if ((title == null) || (title.length() <= 0)) {
                String fileName = item.getUri();
                if ((fileName != null) && (fileName.length() > 0)) {
                    title = item.getUri();
                } else {
                    title = "";
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }

                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }

                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }

                // Only present parts are joined with ", ". Example: title "Song", artist "A", no
                // album, year "1999" gives "Song (A, 1999)"; an album alone gives "Song (Album)";
                // no parts adds no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // A shareable URI is appended after a space, so "Song (A)" becomes "Song (A)",
                // then a space, then the URI.
                if (item.isUriShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            }
        }

        // Every path, including a null item, is wrapped in the listening_to format string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets the ringtone of the specified type to be the specified item in the
     * playlist.
     *
     * @param position the item's position in the playlist
     * @param type     the type of ringtone (ringtone, notification sound,
     *                 alarm)
     */
    private void setRingtone(int position, int type) {
        // Checks run in this order: external storage mounted, playlist present, a valid index
        // giving an item, item not live, then telephony for the ringtone type. Each failure shows
        // a long toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live stream items can't become a ringtone; the message names the requested
                    // kind through getTypeName.
                    if (item.getMediaType().isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds go
                        // ahead on devices without a phone.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type. Its RINGTONE_SET or ERROR broadcast goes to
                            // Radio122200$SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeName throws IllegalArgumentException for any type other than alarm,
            // notification or ringtone, even on this error path.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load the local playlist.
     *
     * @param maxIndfo the time in milliseconds a playlist may be before it must be expanded again
     */
    private void loadPlaylist(long maxIndfo) {
        // The reply comes asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // Radio122200$PlaylistManagerReceiver. The same file name is used by expandPlaylist and
        // savePlaylist. onCreate passes 0 when track info was showing or pending, otherwise
        // 1000*60*60*24 = 86,400,000 ms.
        Intent intent = new Intent("com.brivitro.usahits.Radio122200.PlaylistManager.action.LOAD", null, this, Radio122200_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122200_playlist.json");
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxIndfo);
        startService(intent);
    }

    /**
     * Updates the song list.
     *
     * @param listView the ListView to update
     */
    void refreshList(ListView listView) {
        // A null list view skips everything, including the fresh-start autoplay.
        if (listView != null) {
            // The first call creates the PlaylistAdapter and later calls swap its playlist, so the
            // list adapter must stay a PlaylistAdapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122200));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the index and top offset savePosition wrote; the defaults 0 and 0 put
                // the first row at the top.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(index, top);
            }

            // Autoplay on a fresh launch: track 0 starts if the service is idle, or if it is
            // stopped on a playlist with another id. A stopped service already on this playlist is
            // left alone. freshStart stays true while the playlist or service is missing, so the
            // check waits for a later call, and it is cleared once both exist.
            if (freshStart && (playlist != null) && (audioService != null)) {
                boolean isCurrent = false;
                isCurrent = playlist.hasSameId(audioService.getPlaylist());

                if ((audioService.isIdle()) ||
                        (audioService.isStopped() && !isCurrent)) {
                    playTrack(0);
                }

                freshStart = false;
            }
        }
    }

    /**
     * Ends a live stream metadata fetch: the pending task and item are cleared, so nothing is left
     * to cancel or save, and a Radio122200PlayRunnable with the item and metadata is posted to the
     * UI thread.
     */
    void postTrackInfo(AudioItem item, StreamMetadata data) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Radio122200PlayRunnable(this, item, data));
        }
    }

    /**
     * Fills the track info fields from the specified item and, if there is
     * any, the stream's metadata.
     *
     * @param item     the item the track info is about
     * @param metadata the stream's metadata, or null
     */
    void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Compared by reference, so only null or the object StreamMetadata.empty() returns skips
        // the metadata text; item must be non-null on both paths.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // The stream's song title goes below the item title after two line separators,
                // which leaves a blank line between them.
                trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Builds five lines joined by the line separator: online or offline depending on
            // whether getStreamStatus is non-zero, current and unique listeners, peak, max, then
            // bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append((metadata.getStreamStatus() != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those rows; only
        // title, stream details and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Set the playlist's shuffle mode.
     *
     * @param mode    the new mode
     * @param message a message to display/show as a toast, or null to
     *                suppress the message
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        // The mode is set on both the activity's playlist and the service's playlist, which may be
        // different objects, so it takes effect whichever one is playing.
        if (playlist != null) {
            playlist.setMode(mode);
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.setMode(mode);
        }

        // Stored by enum name under PLAYLIST_MODE in the shared AudioActivity preferences; commit
        // writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast, which is how the options menu sets the mode
        // silently.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same order as setPlaylistMode for repeat: the service, then the activity's playlist, then
     * REPEAT_MODE in the preferences, then an optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Update the state of the play buttons so that the user is not shown two
     * similar controls.
     *
     * @param playing true if audio is playing
     */
    void updatePlayButtons(boolean playing) {
        // Pause replaces play only when playing is true and the service holds this playlist. Any
        // other case shows play, even while another playlist is playing.
        boolean forThisPlaylist = ((playing) && (isPlayingThisPlaylist()));

        // Show/hide the "play" button
        if (playButton == null) {
            // Looked up lazily; a layout without the button leaves it null and its visibility
            // untouched.
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (forThisPlaylist) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }

        // Show/hide the "pause" button
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (forThisPlaylist) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * Returns true if the cache service has a cached file for the specified
     * file name.
     *
     * @param fileName the item's file name
     * @return true if the cached file exists
     */
    boolean isCachedFile(String fileName) {
        // False with no cache service or a null or empty name; otherwise checks for a file at the
        // path the cache service gives for that name.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns true if the specified HTML is different from the last retrieved
     * HTML
     *
     * @param html the newly retrieved HTML
     * @return true if the HTML differs from the previously retrieved HTML
     */
    boolean hasNewHtml(String html) {
        // A null html is never new; while lastHtml is null any non-null html is new.
        // onPrepareDialog passes a live item's URI here.
        return ((html != null) && (!html.equals(lastHtml)));
    }

    /**
     * Play the specified track in this playlist. If another playlist is already
     * playing, it will be replaced with this one.
     *
     * @param index the index in the playlist to play (0 for first item in
     *              playlist)
     */
    void playTrack(int index) {
        // The playlist position moves even if nothing is played afterwards.
        if (playlist != null) {
            playlist.setPosition(index);
        }

        // Needs a list adapter, which refreshList creates, since getListAdapter() is dereferenced,
        // and an index that is valid for that adapter.
        if (((AudioItem) getListAdapter().getItem(index) != null) && (audioService != null)) {
            // The service is switched to this playlist, replacing any other, and autoplay is
            // turned off before the play intent is sent.
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoplay(false);
            // The action string comes from the service instance and the intent targets its class,
            // so startService hands TRACK_INDEX to the running service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackUi call setTrackTitle
            // with the service's title.
            titleView = null;

            // When not bound yet, the same play intent is used to bind; otherwise the controls are
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Gives the specified playlist to the audio service. Unless the service
     * already has this activity's playlist, the new playlist is positioned at
     * the service's current track; a service playing another playlist is left
     * alone.
     *
     * @param newPlaylist the playlist to hand over
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison is with the activity's playlist field, not newPlaylist. When the
                // service already holds that object, no repositioning happens and only the state
                // is copied.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service on a playlist with another id keeps it: the method returns before
                    // setPlaylist, so newPlaylist isn't handed over.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service playlist's position is kept when it still points at the
                    // service's current item. Otherwise the current item is searched in
                    // newPlaylist, first as an item and then by URI. Example: position -1, and the
                    // current item's URI is found at index 4 by file name, gives setPosition(4).
                    // Not found gives -1, which isValidIndex rejects, so the position stays.
                    int index = servicePlaylist.getPosition();
                    if ((index == -1) ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfFileName(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setPosition(index);
                    }
                }
                // The service's playback state is copied onto the new playlist before it is
                // installed.
                newPlaylist.setState(audioService.getState());
            }
            // Also reached when the service has no playlist, so the new one is installed without
            // repositioning.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is created on first use and reused; each message replaces its text before
            // show.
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
     * Returns the name of the specified RingtoneManager type.
     *
     * @param type a valid RingtoneManager type (see the
     *             RingtoneManager.TYPE_ constants
     * @return the type's name
     */
    private String getTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Set the current time (in the MM:SS format)
     *
     * @param text the time text
     */
    void setTimeText(String text) {
        // Looked up lazily; a layout without time_current makes this a no-op.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Shows the specified text as the current track title and stores it as
     * the status text.
     *
     * @param title the new text
     */
    final void setTrackTitle(String title) {
        // statusText is stored even without a title view, so onSaveInstanceState keeps it and the
        // receivers can compare it with no_track.
        this.statusText = title;
        // playTrack and onStop clear titleView, which forces a fresh lookup here.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track
     * resources.
     */
    final void expandPlaylist() {
        // Built on the application context and sent to the playlist manager with the EXPAND
        // action.
        Intent intent = new Intent("com.brivitro.usahits.Radio122200.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio122200_PlaylistManager.class);

        Playlist newPlaylist = null;
        // The playlist uses the same fixed id as the one onCreate builds, the current mode and
        // repeat OFF. It is registered as the manager's current playlist before the EXPAND request
        // is sent.
        newPlaylist = (new PlaylistExpander(this))
                .setId("Radio122200/radio_playlist_502729_504518_122200")
                .setSource(PlaylistSource.AUTOMATIC)
                .setMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (newPlaylist != null) {
            Radio122200_PlaylistManager.setCurrentPlaylist(newPlaylist);

            // The manager receives the same four resource arrays onCreate uses for a
            // non-expandable playlist, the JSON file name shared with loadPlaylist and
            // savePlaylist, and a request to save after expanding.
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio122200_track_files);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio122200_track_titles);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio122200_track_descriptions);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio122200_track_types);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                    "Radio122200_playlist.json");
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);

            // Progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
            // receiver, or until onStop hides it.
            showProgress();
        } else {
            // When no playlist can be built, the existing playlist is shown again.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();

            refreshList(getListView());
        }
    }

    /**
     * Returns the current playlist's play mode.
     *
     * @return current playlist's mode.
     */
    final PlaylistMode getPlaylistMode() {
        // Precedence: the activity's playlist, then the service's playlist mode, then SEQUENTIAL
        // when neither exists.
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
     * Saves the list's scroll position and the playlist's state to the
     * preferences.
     */
    private void savePosition() {
        // refreshList restores this index and top with setSelectionFromTop. top is the pixel
        // offset of the first visible row, or 0 when the list has no rows.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = ((view == null) ? 0 : view.getTop());
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    // The repeat mode name is stored under the key playerState and the playlist
                    // position under currentTrack.
                    editor.putString("playerState", playlist.getRepeatMode().name());
                    editor.putInt("currentTrack", playlist.getPosition());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityLifecycleHelper is told before the superclass handles the back press.
        ActivityLifecycleHelper.backPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always puts this activity's playlist into the service, replacing any
                    // other, and starts at the playlist's current position, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX",
                            (playlist != null)
                                    ? playlist.getPosition()
                                    : 0);
                    // PLAYER_TYPE 3 is the same value onStart puts in its bind intent.
                    intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to whatever the service is playing, even another playlist,
                // since there is no isPlayingThisPlaylist check.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next are sent to it. Otherwise
                // only the local playlist position moves and the list is redrawn; nothing plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    BaseAdapter adapter = null;
                    playlist.previous();
                    adapter = ((BaseAdapter) getListAdapter());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    BaseAdapter adapter = null;
                    playlist.advance(AdvanceReason.MANUAL);
                    adapter = ((BaseAdapter) getListAdapter());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes to SEQUENTIAL, each
                // with its own toast.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Without a playlist the cycle
                // starts from OFF, so the first tap selects ONE_TRACK.
                RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the list position that onCreateContextMenu used, and the group id picks
        // the action; listOffset turns the position into a playlist index.
        boolean handled = true;
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            itemIndex += listOffset;

            // Group ids are the ones used in onCreateContextMenu
            switch (item.getGroupId()) {
                // The alarm, notification and ringtone groups act only when their flag is set;
                // setRingtone does the rest of the checks.
                case 3:
                    if (alarmEnabled) {
                        setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Groups 11 and 12 download a cacheable, non-live item, either through the bound
                // cache service or, when it isn't bound, through a DOWNLOAD intent. Group 11
                // passes true as the third download argument and AUTOPLAY true; group 12 passes
                // false for both.
                case 11: {
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) &&
                                (audioItem.isCacheable()) &&
                                (!audioItem.getMediaType().isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case 12: {
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) &&
                                (audioItem.isCacheable()) &&
                                (!audioItem.getMediaType().isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one, nothing happens.
            case 13: {
                    AudioItem audioItem = null;

                    if ((playlist != null) && (cacheService != null)) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                }
                break;

            // Deletion falls back to a DELETE intent when the cache service isn't bound.
            case 19: {
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case 2:
                    if (notificationEnabled) {
                        setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                // Groups 14 and 15 both play the chosen track through playTrack.
                case 14:
                    playTrack(itemIndex);
                    break;

                case 15:
                    playTrack(itemIndex);
                    break;

                case 1:
                    if (ringtoneEnabled) {
                        setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                // Pause (16) and stop (17) act only when the service holds this playlist and
                // itemIndex is its current index. Otherwise the selection is ignored.
                case 16:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.hasSameId(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemIndex))) {
                        audioService.refreshPlaylist();
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case 17:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.hasSameId(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemIndex))) {
                        audioService.refreshPlaylist();
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                // Group 18 stops playback when the item is current in the service, and resets the
                // item's cache progress to 0 whenever the cache service is bound. The list is
                // redrawn if either happened.
                case 18:
                    if ((audioService != null) &&
                            (playlist != null)) {
                        boolean handledToo = false;

                        if ((playlist.hasSameId(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemIndex))) {
                            audioService.refreshPlaylist();
                            audioService.setAutoplay(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemId(itemIndex), 0);
                            }
                            handledToo = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemId(itemIndex), 0);
                            handledToo = true;
                        }

                        if (handledToo) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Share sends plain-text ACTION_SEND with formatTrackTitle's text. An empty text
                // falls back to listening_to with the theme title from ShareHelper. A missing
                // playlist or item shows a toast and sends nothing.
                case 4:
                    if (shareEnabled) {
                        String trackName = "";
                        String defaultTrackName = trackName;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemIndex);
                            if (item2 != null) {
                                defaultTrackName = trackName = formatTrackTitle(item2);
                                if (defaultTrackName.length() == 0) {
                                    String themeName = ShareHelper.getTitle(this,
                                            themeId);
                                    defaultTrackName = getString(R.string.listening_to,
                                            themeName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, defaultTrackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Remembers the item and shows progress dialog 3; onPrepareDialog(3) then starts
                // the fetch for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            boolean usePost = trackItem.getMediaType().isLive();

                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    // Unknown groups, and an item id of -1, go to the superclass.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean receivedPlay = false;

        // The radio_controls layout is inflated into the music_controls stub; setInflatedId(-1)
        // gives the inflated view no id.
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView title =
                        (TextView) inflated.findViewById(R.id.track_title);
                if (title != null) {
                    int color;
                    try {
                        // The title gets a fixed grey; parseColor's IllegalArgumentException would
                        // leave the default color.
                        color = Color.parseColor("#bebebe");
                        title.setTextColor(color);
                    } catch (IllegalArgumentException exception) {

                    }
                }
            }
        }

        // Play, pause and stop are looked up once and routed to onClick.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ShareHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false,
                    styler.getTitle(this, "list"));
            ShareHelper.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lv);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

        // Restores the keys onSaveInstanceState wrote. receivedPlay is true when a track info
        // fetch was pending, otherwise it follows showingTrackInfo; either one forces a playlist
        // load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastHtml;
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            receivedPlay = (trackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is written back to the title view.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a launch without saved state counts as fresh, which allows one autoplay in
        // refreshList.
        freshStart = (savedInstanceState == null);

        // When the manager isn't already loading or expanding: an expandable set of track
        // resources is loaded from the saved JSON and arrives through the receiver. Otherwise the
        // playlist is built synchronously from the four resource arrays and shown at once.
        if (!Radio122200_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio122200_track_types,
                            R.array.Radio122200_track_files);

            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu.
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || receivedPlay)
                        ? 0
                        : (1000 * 60 * 60 * 24));
            } else {
                playlist = (new PlaylistExpander(this))
                        .setId("Radio122200/radio_playlist_502729_504518_122200")
                        .setResources(this,
                                R.array.Radio122200_track_files,
                                R.array.Radio122200_track_titles,
                                R.array.Radio122200_track_descriptions,
                                R.array.Radio122200_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshList(lv);
            }
        } else {
            // A load or expansion already in progress isn't restarted; its result comes through
            // the receiver registered in onStart. On a first launch only the expandable flag is
            // computed, and a recreated activity keeps the restored one.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio122200_track_types,
                                R.array.Radio122200_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the menu doesn't exist yet, showProgress leaves the progress pending.
            if (Radio122200_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.initialize(this, (LinearLayout) findViewById(R.id.contentLayout));
        UiHelper.apply(this);

        // The default display's rotation is recorded when it can be obtained.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // menuInfo must be an AdapterContextMenuInfo, which the list registered in onCreate
        // supplies.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Validity is checked on the playlist index, but items are added with the plain list
        // position as their id; onContextItemSelected adds listOffset again.
        int position = info.position + listOffset;

        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Group numbers must match the switch in onContextItemSelected: 6 for track info,
                // 1 ringtone, 2 notification, 3 alarm and 4 share. Track info is offered only when
                // the item exists.
                menu.add(6,
                        info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same rule setRingtone applies.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3,
                        info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog ids: 0 comes from DialogFactory, 2 shows track info results, 3 is the
        // indeterminate progress while fetching. Each listener receives this activity.
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new Radio122200DialogClickListener(this))
                        .setOnCancelListener(new Radio122200DialogCancelListener(this))
                        .create();
            }
            break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Radio122200TaskCancelListener(this));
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

        // Without shareAvailable the share item is removed. With it, a ShareActionProvider gets a
        // history file and the intent from buildShareIntent.
        if (shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");

                    Intent intent = buildShareIntent();
                    provider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshItem is captured here, and a progress request made before the menu existed is
        // applied now. Without needRefreshAction the item is removed and refreshItem cleared.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.destroy(this);
        super.onDestroy();
        AudioService svc = audioService;

        // A running track info task is cancelled with interruption and the pending item cleared;
        // audioService is set to null after the receivers were already unregistered in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Adding listOffset gives the playlist index; negative indices are ignored, but the
        // superclass is still called.
        int index = position + listOffset;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // goto_current_track shows the no_current_track toast whether or not a playlist
            // exists.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService svc = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position first, so refreshList can restore it after the
                // expansion.
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            // Shuffle items set the mode without a toast and leave handled false, so ShareHelper
            // and the superclass also see the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            // Repeat items need a playlist; without one they fall through to ShareHelper and the
            // superclass.
            case R.id.repeat_mode_off:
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

            default:
                break;
        }

        // Short-circuit: ShareHelper runs only for unhandled items, and the superclass only when
        // ShareHelper returns false.
        return handled ||
                (ShareHelper.handleMenuItem(this, item)) ||
                (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.pause(this);
        super.onPause();
        // The scroll position, repeat mode and track position are written on every pause.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is refilled from the track info fields each time it is shown, not only when
        // built, and only while showingTrackInfo is set.
        if (dialogId == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    View view = null;
                    ScrollView scrollView = null;

                    if (textView != null) {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // An empty or null title shows the track_has_no_title text instead.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section (artist, album, year, stream details, description) shows its
                    // heading, line and text together when its field is non-empty, and hides all
                    // three otherwise.
                    view = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View view2 = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(TextView.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(TextView.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(TextView.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(TextView.VISIBLE);

                            scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView2 = scrollView;
                                // Posted rather than run now, so Radio122200ScrollRunnable gets
                                // the scroll view on a later pass of the UI thread's queue, after
                                // this prepare returns.
                                scrollView.post(new Radio122200ScrollRunnable(this, scrollView2));
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(TextView.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // Dialog 3 starts the fetch for trackInfoItem. Live items use MetadataFetchTask when
            // hasNewHtml reports a different URI, and otherwise post empty metadata at once.
            // Assets use AssetTrackInfoTask, and other items use HttpTrackInfoTask. infoTask holds
            // the running task so onDestroy can cancel it.
            AudioItem item = null;
            item = trackInfoItem;

            if (item != null) {
                boolean usePost = item.getMediaType().isLive();

                if (usePost) {
                    boolean needStat = hasNewHtml(item.getUri());

                    if (needStat) {
                        trackInfoItem = item;
                        Radio122200ItemListener listener =
                                new Radio122200ItemListener(this, item);
                        MetadataFetchTask webTask = (new MetadataFetchTask(listener));
                        infoTask = webTask;
                        webTask.execute(new String[]{item.getUri()});
                    } else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Radio122200TrackInfoCallback callback = new Radio122200TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fileName = item.getUri();
                            String root = (playlist != null) ? playlist.getFolder() : null;
                            // Example: folder "radio" and URI "a.mp3" open the asset
                            // "radio/a.mp3"; a null or empty folder uses the URI as is.
                            if ((root != null) && (!"".equals(root))) {
                                fileName = root + "/" + fileName;
                            }
                            AssetFileDescriptor audioFile = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{audioFile});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio122200TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HttpTrackInfoTask streamTask = new HttpTrackInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no pending item, an error toast runnable is posted.
                if (handler != null) {
                    handler.post(new Radio122200ErrorToastRunnable(this));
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

        // Only expandable playlists are refreshed: status EXPANDED starts a new expansion, SAVED
        // loads with a one-day max age of 86,400,000 ms, and any other status does nothing.
        if (playlistExpandable) {
            ActivityLifecycleHelper.restart();

            PlaylistStatus status = Radio122200_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Kept until onResume, which applies it to the list and then drops it.
        savedListState = state.getParcelable("listState");
    }

    private Parcelable savedListState;

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the list's saved scroll state.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        ActivityLifecycleHelper.resume(this);
    }

    private boolean retaining = false;

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retaining = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Also kept in savedListState, so if the activity keeps running, onResume applies this
        // same state.
        savedListState = getListView().onSaveInstanceState();
        state.putParcelable("listState", savedListState);

        // The pending item is saved only when non-null; on restore its presence forces a playlist
        // load with max age 0.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while track info is showing and its view exists.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.start(this);
        ShareHelper.updateActionBar(getSupportActionBar(), themeId);

        sourceType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds once: bindRequested blocks a second bind while the first is pending, and onStop
        // resets it together with serviceBound.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when missing. onStop unregisters all three
        // and nulls them, so each start/stop pair stays balanced.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio122200$AudioServiceReceiver(this);

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio122200$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.brivitro.usahits.Radio122200.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio122200$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter3);
            }
        }

        // Refreshes the controls at once; with no bound service yet this does nothing.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio122200_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds only when bound, and resets bindRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so they are looked up again after a
        // restart.
        titleView = null;
        seekBar = null;

        // Any refresh progress is cleared, including a pending request.
        hideProgress();
        ActivityLifecycleHelper.stop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }

    /**
     * Builds an intent to share what is being listened to.
     *
     * @return the share intent
     */
    private Intent buildShareIntent() {
        Intent intent = null;
        String title = "";

        // With a current track in the service, the text is its title (the no_track text counts as
        // empty), plus the item's URI when shareable, even if the service is on another playlist.
        // Otherwise the playlist's current item goes through formatTrackTitle. An empty result
        // falls back to listening_to with the theme title.
        if ((audioService != null) && (audioService.hasCurrentTrack())) {
            title = audioService.getTrackTitle();
            if ((title == null) || (title.length() <= 0) || (title.equals(getString(R.string.no_track)))) {
                title = "";
            } else {
                title = getString(R.string.listening_to, title);
            }

            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && (item.isUriShareable())) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.getUri();
            }
        } else if ((playlist != null) && (playlist.getPosition() != -1)) {
            title = formatTrackTitle(playlist.getCurrentItem());
        }

        if (title.length() == 0) {
            title = getString(R.string.listening_to, ShareHelper.getTitle(this, themeId));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        return intent;
    }

    /**
     * Set the refresh menu item's state to "in progress", or remember to do
     * so once the options menu has been created.
     */
    private void showProgress() {
        // Uses the actionbar_indeterminate_progress layout as the refresh item's action view.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Set the specified refresh menu item's state to "not refreshing."
     */
    final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Always cleared, so a later onCreateOptionsMenu doesn't show stale progress.
        progressPending = false;
    }

    /**
     * Update the state of the music controls.
     */
    final void updatePlaybackUi() {
        // Does nothing unless the service is bound and holds this playlist.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    int position = 0;

                    // The title is rewritten only when no title view is cached, which playTrack
                    // and onStop force by clearing it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    position = audioService.getPosition();
                    // A position of -1 shows 0:00; any other value goes through TimeFormatter.
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if ((audioService.isPlaying()) && (timeView != null)) {
                        // Each call while playing posts timeUpdater with a 1000 ms delay; any
                        // repetition is up to Radio122200ProgressUpdater.
                        timeView.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                // Sets the buttons from the service's current playing state.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Returns true if the audio service is using this activity's playlist.
     *
     * @return true if the audio service is using this activity's playlist
     */
    final boolean isPlayingThisPlaylist() {
        // Ids are compared, not objects, so a reloaded playlist with the same id still counts as
        // playing.
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * Save the current playlist's contents.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122200.PlaylistManager.action.SAVE",
                null,
                this,
                Radio122200_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122200_playlist.json");

        // The playlist reaches the manager through its static current playlist, not the intent, so
        // it is set before startService.
        Radio122200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns true if the device has telephony, or if that can't be
     * determined.
     *
     * @return true if the device has telephony
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
        // phone.
        boolean hasTelephony = ((mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

        return hasTelephony;
    }

    /**
     * Shows a service found paused on this playlist as paused, as the Paused broadcast does.
     */
    final void restorePausedState() {
        updatePlayButtons(false);
        if (progressIndicator != null) {
            progressIndicator.stop();
        }
    }

    static RepeatMode currentRepeatMode() {
        // Always OFF.
        return RepeatMode.OFF;
    }

    /**
     * The track info fetch is over: nothing is left to cancel or to save as pending.
     */
    static void clearTrackInfo(Radio122200 radio) {
        radio.infoTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * A new or cancelled lookup opens the track info dialog at its top.
     */
    static void resetTrackInfoScroll(Radio122200 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Drops the built track info dialog, so the next showDialog builds it with the new fields.
     */
    static void removeTrackInfoDialog(Radio122200 radio) {
        // Id 2 is the track info dialog built in onCreateDialog.
        radio.removeDialog(2);
    }
}
