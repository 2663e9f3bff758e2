/*
 * Runs the radio station screen: a list of tracks that drives a separate AudioService by sending
 * it play, pause, stop, previous and next intents. It follows the service through three receivers
 * registered in onStart and unregistered in onStop. The playlist is either built at once from
 * resource arrays or obtained through the playlist manager service, which loads a cached JSON file
 * or expands the arrays and reports back by broadcast. The Playlist object itself passes through
 * the manager's static current playlist. Track info is fetched by background tasks started from
 * onPrepareDialog and shown through handler posts. Track info, list position and status text
 * survive recreation through the instance bundle and preferences.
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

/**
 * Shows the list of radio tracks. Tapping on an item in the list starts
 * playing that track using the audio service. The buttons at the bottom of
 * the screen provide play/pause/stop.
 */

@SuppressWarnings("deprecation")
public class Radio122187 extends SherlockListActivity implements View.OnClickListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; onCreate asks it for the styled action bar title.
     */
    private static ActionBarStyler actionBarHelper = new ActionBarStyler();
    private Radio122187$PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask2 loadTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the dialog's ScrollView in
     * onSaveInstanceState, restored in onCreate, and set back to 0 by prepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by applyTrackInfo and read by onPrepareDialog for dialog 2.
     * They are carried across recreation in the instance bundle. A null or empty field hides its
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog to start the fetch. It is cleared when results are posted or the asset
     * cannot be opened. It is saved as a Parcelable, so a recreated activity resumes the wait.
     */
    AudioItem pendingItem;
    /**
     * The background fetch started by onPrepareDialog, kept so onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * isDifferentFromLast compares this with a live stream's URI to decide whether to fetch
     * metadata again. It is volatile, so a write from any thread is seen by the UI thread that
     * reads it.
     */
    volatile String lastHtml;
    /**
     * Whether the resource arrays allow expansion. It selects the playlist manager path over
     * building the list directly, and it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only after a creation without saved state. refreshList uses it once to start the first
     * track and then clears it.
     */
    boolean initialLoad;
    private boolean retainingConfig;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, which applies it once and
     * clears it.
     */
    private Parcelable listState;
    /**
     * The action bar refresh item, or null before the menu exists or when refresh was removed. The
     * spinner is shown as its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null, so onCreateOptionsMenu can show
     * the spinner once the item exists. It is saved in the bundle.
     */
    private boolean progressPending;
    /**
     * Read by onCreateOptionsMenu to decide whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track info dialog is open. onPrepareDialog fills dialog 2 only while this is
     * set. While it is set, onCreate loads the cached playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Added to list row positions to turn them into playlist indices. Nothing in this class
     * assigns it, so it keeps its default of 0.
     */
    private int listOffset;
    /**
     * Shared with the receivers, which replace it when the playlist manager reports a loaded or
     * expanded list.
     */
    Playlist playlist;
    PendingTask loadingTask;
    /**
     * Package-visible so the receivers can move it. It is found lazily by resetProgress and
     * cleared in onStop, so it may be null at any time.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setTimeText. stopTimeBlink and the progress post in updateNowPlaying need it
     * to have been found already.
     */
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no view exists yet. This lets it be
     * saved in the bundle and compared against the no_track string.
     */
    String statusText;
    /**
     * May be null. Most methods check it before use, and onDestroy sets it to null.
     */
    AudioService audioService;
    private Radio122187$AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    /**
     * When this is null, downloads and cache deletions fall back to intents sent to
     * AudioCacheService.
     */
    AudioCacheService audioCacheService;

    private Radio122187$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means not yet read. onCreate fills it from ShareHelper, and it is then used for the
     * action bar theme and for the station name in share texts.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the previous toast instead of
     * queueing a second one.
     */
    private Toast toast = null;

    /**
     * serviceBound and serviceBindRequested stop onStart and playTrack from binding twice. onStop
     * clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * With these values, the context menu offers only track info and share. onCreateContextMenu
     * adds the ringtone, notification and alarm entries only when their flags are set, and no
     * private flag here is changed within this class.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * False keeps the share item out of the options menu, so the ShareActionProvider branch in
     * onCreateOptionsMenu is skipped.
     */
    private boolean showShareAction = false;
    boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, so runnables posted to it by showTrackInfo
     * and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotationValue = -1;

    /**
     * Both connections are constructed with this activity. audioConnection is the one bound in
     * onStart and playTrack and unbound in onStop.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection4(this);

    /**
     * progressTicker drives the time blink while paused through the wrapped runnable.
     * updateNowPlaying posts progressRunnable one second ahead while the service plays.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable4(this));
    Runnable progressRunnable = new ProgressRunnable(this);

    /**
     * Returns a description of the track suitable either for display to the
     * user, or for sending to another app using the share intent.
     * 
     * @param item
     *            the item to describe.
     * @return the description.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)", with commas only between the parts that are
        // present and no parentheses when none are. The URI is appended when the item asks for it.
        // A missing or empty title uses the URI alone. The local called duration holds the item's
        // year. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
        // 1999)". The result is always passed through the listening_to string, even for a null
        // item, whose description stays empty.
        String description = "";

        if (item != null) {
            description = item.getTitle();

            // A null title fails this test too, so it takes the URI branch below.
            if (description != null && description.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String duration = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDuration = duration != null && duration.length() > 0;

                // Without album, artist or year, no parentheses are added and the title stands
                // alone.
                if (hasAlbum || hasArtist || hasDuration) {
                    description += " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += ", " + artist;
                        }

                        if (hasDuration) {
                            description += ", " + duration;
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;

                            if (hasDuration) {
                                description += ", " + duration;
                            }
                        } else if (hasDuration) {
                            description += duration;
                        }
                    }

                    description += ")";
                }

                // The URI is added only in this titled branch. When the title is empty, the URI is
                // already the whole description.
                if (item.shouldShowUri()) {
                    // Append the track URI.
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.getUri();
                }
            } else {
                // Use the track URI.
                String uri = item.getUri();

                if (uri != null && uri.length() > 0) {
                    description = item.getUri();
                } else {
                    description = "";
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Copies the sound at the specified list position to the specified type of ringtone.
     * 
     * @param position the position in the playlist of the item to set as the ringtone.
     * @param type the type to which the item should be set; must be one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     * or RingtoneManager.TYPE_ALARM.
     */
    private void setAsRingtone(int position, int type) {
        // The checks run in order: external storage mounted; a playlist present; a valid index
        // with a non-null item; not a live stream; and either an idle phone or a type other than
        // TYPE_RINGTONE. The first failed check shows its own toast and nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range position leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneIdle() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The copy runs in SetRingtoneService, which receives the item, the
                        // playlist's folder and the type. This method does not wait for the
                        // result.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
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
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the cache file Radio122187_playlist.json, passing
     * maxAge as the maximum age in milliseconds. Callers pass 86400000 (24 hours) or 0. The
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches of the playlist manager receiver handle the
     * reply.
     */
    private void loadPlaylist(long maxAge) {

        // Start loading the cached playlist.

        Intent intent = new Intent("com.brivitro.usahits.Radio122187.PlaylistManager.action.LOAD",
                null,
                this,
                Radio122187_PlaylistManager.class);

        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122187_playlist.json");
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Refreshes the list view after the playlist changes.
     */
    void refreshList(ListView list) {
        // With a null list nothing happens, and initialLoad stays set for a later call.
        if (list != null) {
            // The first call creates the adapter around the current playlist. Later calls swap the
            // playlist into the existing adapter, which must be a PlaylistAdapter for the cast to
            // succeed.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                        playlist,
                        R.layout.audio_list_row_radio122187));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first visible row and its pixel offset, which savePosition stored in
            // this activity's own preferences. Both default to 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(index, top);
            }

            // Runs once, on the first refresh after a fresh creation that has both a playlist and
            // a service. If the service is not known yet, a later refresh tries again.
            if (initialLoad
                    && playlist != null
                    && audioService != null) {

                // Try to restore the last state.

                boolean samePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());

                // Starts track 0 whenever the service reports idle, whether or not it holds the
                // same playlist. A busy service keeps its track.
                if (audioService.isIdle()
                        || (audioService.isIdle()
                        && !samePlaylist)) {
                    // Start playing from the first track.
                    playTrack(0);
                }

                initialLoad = false;
            }
        }
    }

    /**
     * Sends a runnable to display track info on the UI thread.
     * 
     * @param item the currently selected item.
     * @param metaData the current track info.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metaData) {
        // Clearing currentTask and pendingItem marks the fetch as finished before the display
        // runs.
        currentTask = null;
        pendingItem = null;

        // Posting through the handler runs PlayItemRunnable2 on the UI thread, whichever thread
        // called this method.
        if (handler != null) {
            handler.post(new PlayItemRunnable2(this, item, metaData));
        }
    }

    /**
     * Fills in the track info fields from the item and its stream metadata.
     * 
     * @param item the item being described.
     * @param metadata the stream metadata, or null if there is none.
     */
    void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Only real metadata takes the first branch. A null value, or the very
        // StreamMetadata.empty() instance compared by identity, takes the plain branch with no
        // Shoutcast section.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Station" and song title "Band - Song" give "Station", two
                // line separators, then "Band - Song".
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }

            // Five parts joined by the system line separator. The first is online when getStatus()
            // is non-zero and offline otherwise. Then come current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so onPrepareDialog hides those three
        // sections. The description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Changes whether the list items will be selected sequentially or randomly.
     * 
     * @param mode the new play mode.
     * @param toastMessage if not empty, shown as a toast message.
     */
    private void setShuffleMode(PlaylistMode mode, String toastMessage) {
        // The mode goes to both the activity's playlist and the service's playlist, which can be
        // different objects, so whichever list plays next uses it.
        if (playlist != null) {
            playlist.setPlayMode(mode);
        }

        Playlist current = audioService != null ? audioService
                .getPlaylist() : null;

        if (current != null) {
            current.setPlayMode(mode);
        }

        /**
         * Save the shuffle mode in the Preferences so it will still apply the
         * next time the app is restarted.
         */
        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);

        // Stored as the enum name under PLAYLIST_MODE in the preferences file that setRepeatMode
        // also writes.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();    // Using commit() because we want it to be
                // immediate.
            }
        }

        // The options menu passes null, so its changes are silent. The shuffle indicator passes a
        // message to show.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode of the AudioService and the Playlist.
     * 
     * @param mode the new repeat mode.
     * @param toastMessage if not empty, shown as a toast message.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // Unlike setShuffleMode, the mode goes to the service itself rather than to its playlist,
        // and then to the activity's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        /**
         * Save the repeat mode in the Preferences so it will still apply the
         * next time the app is restarted.
         */
        SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();    // Using commit() because we want it to be
                // immediate.
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it holds this activity's playlist. If another list is
        // playing, the play button stays visible.
        isPlaying = isPlaying && isPlaylistPlaying();

        // The buttons are looked up on first use. After that, exactly one of play and pause is
        // visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether a cached copy of the given URI exists.
     */
    boolean isCached(String uri) {
        // True only when a cache service is present, the URI is non-empty, and a file exists at
        // the cache path the service gives for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    boolean isDifferentFromLast(String html) {
        // A null argument gives false; any other value that differs from lastHtml gives true.
        // Example: with lastHtml null, any non-null URI counts as different.
        boolean different = html != null && !html.equals(lastHtml);
        return different;
    }

    /**
     * Plays the track at the specified position within the playlist.
     * 
     * @param position the position of the track within the playlist.
     */
    void playTrack(int position) {
        // The index is set before the item lookup, so the playlist's selection moves even when
        // nothing can be played.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, so the position must be a row the adapter holds.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);

        if (item != null && audioService != null) {
            // Handing the playlist over first makes TRACK_INDEX refer to this list. Auto-resume is
            // switched off before the play intent is sent.
            audioService.setPlaylist(playlist);
            audioService.refreshState();
            audioService.setAutoResume(false);

            // Send message to start playback.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updateNowPlaying set the title again, because it only
            // sets the title while trackTitleView is null.
            trackTitleView = null;

            if (serviceBound) {
                updateNowPlaying();
            } else {
                // Without a binding, the same play intent is used to bind. serviceBindRequested
                // then stops onStart from binding a second time.
                serviceBindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the track that is
     * currently playing selected.
     * 
     * @param newPlaylist the playlist that has just been loaded or expanded.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // The playlist manager receiver calls this after it has already replaced activity.playlist
        // with newPlaylist. The isSameAs test below therefore compares the service's list with the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();

                // If the service's list is already the new list, only the playback state is
                // copied. A list of a different playlist makes this method return, leaving the
                // service alone. A list of the same playlist has its current track carried over to
                // the new list.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // When the service's own index points at the service's current item, that
                    // index is applied to the new list unchanged. Otherwise the current item is
                    // searched for in the new list, first as an item and then by URI. Example:
                    // with a service index of -1 and the current item at index 2 of the new list,
                    // indexOf gives 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Can't use the list index so search by comparing the items.
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                // Use the URI to find the track.
                                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A result of -1, or an out-of-range index, leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Runs for every existing service list that passed the check above, so the new
                // list reports the service's playback state.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }

            // With no service playlist, the new list is handed over without carrying any index or
            // state across.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshState();
        }
    }

    /**
     * Displays a toast with the specified text, instantiating the toast if
     * necessary.
     * 
     * @param text the text to display in the toast.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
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
     * Display the current track position in the UI.
     * 
     * @param text the label for the current track position.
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
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value. setAsRingtone is only called with those three.
     */
    private String getTypeLabel(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + type);
        }

        return result;
    }

    /**
     * Updates the track title display.
     * 
     * @param title the name of the current track.
     */
    final void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title can still be saved and
        // restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the local
     * resources. This method needs to be called from the UI thread.
     */
    final void expandPlaylist() {
        // Builds a playlist with the same id as onCreate's but without loading the resources, and
        // publishes it through the manager's static slot. It then starts the EXPAND request with
        // the four resource arrays and the cache file name, asking the manager to save afterwards.
        // The spinner stays up until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // hides it.
        Intent intent = new Intent("com.brivitro.usahits.Radio122187.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio122187_PlaylistManager.class);

        Playlist expanded = new PlaylistExpander(this).setId("Radio122187/radio_playlist_502729_504518_122187")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlayMode(getPlayMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        // If the builder returns null, a toast reports it and the list is refreshed with whatever
        // playlist is already held.
        if (expanded != null) {
            Radio122187_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122187_track_files);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122187_track_titles);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122187_track_descriptions);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122187_track_types);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122187_playlist.json");
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshSpinner();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final PlaylistMode getPlayMode() {
        // Falls back to sequential when neither the playlist nor the service gives a mode.
        PlaylistMode playMode = null;

        // playMode is still null here, so this branch always runs. The playlist's mode takes
        // precedence, then the service's.
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.getPlayMode();
            } else if (audioService != null) {
                playMode = audioService.getPlayMode();
            } else {
                playMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    private void savePosition() {
        // Records the first visible row and the pixel top of its view, or 0 with no rows, for
        // refreshList to restore. It also stores the playlist's player state and current index.
        int listPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = v == null ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", listPosition);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }

                editor.commit();    // Using commit() because we want it to be
                // immediate.
            }
        }
    }

    final boolean isPlaylistPlaying() {
        // True when the service holds the same playlist as this activity, whatever its playback
        // state, so a paused or stopped service still counts.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService
                .getPlaylist());
    }

    /**
     * Stops the blinking of the current time and makes it visible again.
     */
    void stopTimeBlink() {
        // Nothing is stopped until setTimeText has found timeCurrentView, because the view is
        // needed to make the time visible again.
        if (progressTicker != null && timeCurrentView != null) {
            progressTicker.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPhoneIdle() {
        // Returns true when no TelephonyManager is available or the phone type is anything other
        // than PHONE_TYPE_NONE; it does not read the call state. A device reporting
        // PHONE_TYPE_NONE gets false, which blocks setting a ringtone and hides that context menu
        // entry.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isIdle = manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return isIdle;
    }

    private Intent createShareIntent() {
        String current = "";

        // The share text is chosen in this order. First, the service's now-playing text inside
        // listening_to, unless it is the no_track string, plus the item's URI when shouldShowUri
        // is set. Otherwise, the description of the playlist's current item. If the text is still
        // empty, listening_to with the station name.
        if (audioService != null
                && audioService.hasCurrentTrack()) {
            String trackTitle = audioService.getNowPlayingText();

            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                current = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.shouldShowUri()) {
                // Append the track URI.
                if (current.length() > 0) {
                    current += " ";
                }

                current += item.getUri();
            }
        } else if (playlist != null
                && playlist.getCurrentIndex() != -1) {
            current = describeItem(playlist.getCurrentItem());
        }

        if (current.length() == 0) {
            current = getString(R.string.listening_to, ShareHelper
                    .getStationName(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, current);
        return shareIntent;
    }

    private void showRefreshSpinner() {
        // If the menu is not built yet, the request is only remembered. onCreateOptionsMenu calls
        // this again while progressPending is set.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    void resetProgress() {
        // Looks the seek bar up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    final void hideRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        // progressPending is cleared even without a menu item, so a finished refresh does not
        // start a spinner when the menu is built later.
        progressPending = false;
    }

    /**
     * Shows the current track title, position and play/pause state. This
     * method needs to be called on the UI thread.
     */
    final void updateNowPlaying() {
        // Does nothing unless the service holds this activity's playlist.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // Update current track title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                // -1 is treated as no position and shown as 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()
                        && timeCurrentView != null) {
                    // Posted one second ahead, and only while the service is playing and the time
                    // view has already been found.
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    final void savePlaylist() {
        // Start saving the playlist to cache file.

        Intent intent = new Intent("com.brivitro.usahits.Radio122187.PlaylistManager.action.SAVE",
                null,
                this,
                Radio122187_PlaylistManager.class);

        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122187_playlist.json");
        // The intent carries only the file name, so the playlist to save is published through the
        // manager's static slot before the service starts.
        Radio122187_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the current time.
     */
    void startTimeBlink() {
        if (progressTicker != null) {
            progressTicker.startBlinking();
        }
    }

    /**
     * Shows a service found paused on this playlist as paused.
     */
    void restorePausedState() {
        updatePlayPauseButtons(false);
        startTimeBlink();
    }

    static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    void clearTrackInfo() {
        pendingItem = null;
    }

    void clearTrackInfoTask() {
        currentTask = null;
    }

    /**
     * New track info opens the dialog at its top.
     */
    void prepareDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The helper runs before super, which may finish the activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this activity's playlist to the service, then asks it to play the current
            // index, or 0 without a playlist. It sends player type 3, the same value onStart's
            // bind intent carries.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshState();

                    // Send message to resume playback using current playlist.
                    Intent i = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    i.putExtra("com.brivitro.usahits.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(i);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track
                // itself. Otherwise only the local selection moves and the rows are redrawn, with
                // no playback.
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(i);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two modes. getPlayMode supplies SEQUENTIAL when neither a
                // playlist nor a service exists, so the first tap then turns shuffle on.
                if (getPlayMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                // playlist, the cycle starts from OFF, so the first tap gives ONE_TRACK.
                RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        // Repeat just the current track.
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Repeat all tracks in the playlist.
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Clear repeat mode.
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        // The item id carries the list row, because onCreateContextMenu passes info.position as
        // the id. The group id selects the action.
        int position = item.getItemId();

        if (position != -1) {
            // The offset is applied here rather than when the menu is built, so it is added
            // exactly once.
            position += listOffset;

            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone.
                    if (ringtoneEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    // Set as notification sound.
                    if (notificationEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    // Set as alarm sound.
                    if (alarmEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    // Share track information.
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            // The share text comes from describeItem, with the station-name
                            // fallback when it is empty. startActivity runs only when an intent
                            // was built.
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String current = describeItem(audioItem);

                                if (current.length() == 0) {
                                    current = getString(R.string.listening_to,
                                            ShareHelper.getStationName(this,
                                                    themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, current);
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

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Show track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();

                            // Remember the selected item so we can query it
                            // in the background.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Only cacheable items that are not live streams are downloaded.
                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent is sent, whose AUTOPLAY flag matches the last argument used
                            // in the direct call.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(),
                                        false,
                                        true);
                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem
                                        .getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the track without playing it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(),
                                        false,
                                        false);
                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem
                                        .getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // Groups 14 and 15 both start the track at this position.
                case 14:
                    playTrack(position);
                    break;

                case 15:
                    playTrack(position);
                    break;

                case 16:
                    // Pause the track if it is the current one.
                    if (audioService != null && playlist != null) {
                        // Acts only when the service holds this playlist and the row is its
                        // current track. Other rows are ignored.
                        boolean isCurrent = playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (isCurrent) {
                            audioService.refreshState();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // Stop the track if it is the current one.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (isCurrent) {
                            audioService.refreshState();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean changed;

                        // For the current track, the service also drops it. The cache entry state
                        // is reset to 0 whenever a cache service exists. The rows are redrawn only
                        // after a change.
                        if (isCurrent) {
                            audioService.refreshState();
                            audioService.setAutoResume(false);
                            audioService.clearCurrentTrack();

                            if (audioCacheService != null) {
                                audioCacheService.setEntryState(playlist.getEntry(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntryState(playlist.getEntry(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete song from cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deletes through the bound cache service or, without one, through a
                            // DELETE intent carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem
                                        .getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups, and an id of -1 below, go to the superclass.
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
        setContentView(R.layout.audio_list);

        // The player controls are inflated into the stub. An inflated id of -1, View.NO_ID, keeps
        // the id that the layout gives the inflated view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            View view = stub.inflate();

            if (view != null) {
                TextView title = (TextView) view.findViewById(R.id.track_title);

                if (title != null) {
                    try {
                        // Color.parseColor throws IllegalArgumentException for a malformed string,
                        // in which case the text keeps its current color.
                        title.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // Ignore and leave at current color.
                    }
                }
            } else {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get this activity as their click listener here.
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

        if (themeId == -1) {
            themeId = ShareHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ShareHelper.setTitle(actionBar, false, actionBarHelper.getStyledTitle(this,
                    "list"));    // Set the title.
            ShareHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();

        // Attaches the menu built in onCreateContextMenu to the list rows.
        registerForContextMenu(listView);

        View view = findViewById(R.id.background_frosting);

        if (view != null) {
            // An ARGB value with alpha 0x7f, so the frosting is partly transparent.
            view.setBackgroundColor(0x7f333333);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was pending or the dialog was open.
            // That forces a cache maximum age of 0 below.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Reapplied through setTrackTitle so the title view shows it again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only a creation without saved state starts the first track automatically.
        initialLoad = savedInstanceState == null;

        // While the manager is loading or expanding, no new request is made; only the flags and
        // the spinner are set up.
        if (!Radio122187_PlaylistManager.isLoadingOrExpanding(this)) {
            // OK to load playlist.

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122187_track_types,
                    R.array.Radio122187_track_files);

            if (playlistExpandable) {
                // Start loading the cached playlist in the background.
                needRefreshAction = true;

                // Normally accepts a cached playlist up to 86400000 ms (24 hours) old. With track
                // info open or being restored, it passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? 86400000L
                        : 0L);
            } else {
                // Build the playlist from the local resources.

                playlist = new PlaylistExpander(this).setId("Radio122187/radio_playlist_502729_504518_122187")
                        .loadResources(this,
                                R.array.Radio122187_track_files,
                                R.array.Radio122187_track_titles,
                                R.array.Radio122187_track_descriptions,
                                R.array.Radio122187_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlayMode(getPlayMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                refreshList(listView);
            }
        } else {
            // Playlist manager is busy.

            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags. A recreated activity keeps the values
                // restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122187_track_types,
                        R.array.Radio122187_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner only for an expansion in progress, not for a plain load.
            if (Radio122187_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);  // Set audio stream.
        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        UiHelper.init(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            lastRotationValue = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Entries use the raw row as the item id. onContextItemSelected adds listOffset when
        // reading it back.
        int position = info.position + listOffset;

        // With no playlist or an invalid index, no header or entries are added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only for a non-null item. The ringtone entry also requires
                // isPhoneIdle at the moment the menu opens.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        info.position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Id 0 comes from DialogFactory, 2 is the track info dialog, and 3 is the progress
            // dialog shown while info loads. Other ids go to the superclass.
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                // Displays a dialog box for the Track Info view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its ScrollView.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ClickFlagListener(this))
                        .setOnCancelListener(new DismissFlagListener(this))
                        .create();
                break;

            case 3:
                // Displays a progress dialog while the track information is
                // loading.
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog is handled by CancelLoadListener, which is built
                // with this activity.
                progress.setOnCancelListener(new CancelLoadListener(this));
                dialog = progress;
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

        // When share is enabled, the provider gets a fresh share intent each time the menu is
        // built.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider shareAction = (ShareActionProvider) shareItem
                        .getActionProvider();

                if (shareAction != null) {
                    shareAction.setShareHistoryFileName("share_history.xml");
                    shareAction.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated after the radio menu, so its items follow.
        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshItem is cached for the spinner, and a spinner requested earlier is shown now that
        // the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService _service = this.audioService;

        // Cancels the running fetch, allowing interruption, and drops the reference.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        this.audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Sets the selected track as the current track and starts playing that
     * track.
     * 
     * @param l the list view receiving the click.
     * @param v the view which received the click.
     * @param position the position of the row within the list view.
     * @param id the row id of the clicked item.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, int position, long id) {
        // The row plus listOffset gives the playlist index. Negative results are skipped.
        int trackPosition = position + listOffset;

        if (trackPosition >= 0) {
            playTrack(trackPosition);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles menu item selections.
     * 
     * @param item the menu item selected by the user.
     * @return true if the selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(i);
                }
                handled = true;
                break;

            // The list position is saved before expanding so refreshList can restore it once the
            // new list arrives.
            case R.id.refresh:
                // Save the current position in the list.
                savePosition();

                // Expand the playlist.
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            // The shuffle items leave handled false, so the item is then offered to
            // ShareHelper.handleMenuItem and the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists.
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

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }

                // This item always ends with the no_current_track toast.
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Short-circuits: ShareHelper and then the superclass see the item only if nothing above
        // handled it.
        return handled || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // Saving here covers every way of leaving the screen, so refreshList can restore the
        // position later.
        savePosition();
        retainingConfig = false;
    }

    /**
     * Prepare Dialog for displaying.
     * 
     * @param id the system ID for the dialog.
     * @param dialog the dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a dialog is shown. Dialog 2 is filled only while showingTrackInfo is set,
        // and each of its sections is hidden when its field is null or empty.
        if (id == 2) {
            // Shows a simple dialog displaying Track Info.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title text instead.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Position the ScrollView after the track info has been
                        // set.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Tell the ScrollView to scroll to the current
                            // position after it has been updated.

                            scrollView.post(new ScrollRunnable3(this, scrollView));
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. With no pending item, an error runnable
            // is posted instead.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                if (item.getTrackType()
                        .isLiveStream()) {
                    // For a live stream, only fetch the metadata again if it
                    // differs from the last one shown.

                    if (isDifferentFromLast(item.getUri())) {
                        // Remember which track we're getting info about.
                        pendingItem = item;

                        PlaybackCallback callback = new PlaybackCallback(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(callback);

                        // Kept in currentTask so onDestroy can cancel it.
                        currentTask = task;

                        // Start retrieving stream metadata.
                        task.execute(item.getUri());
                    } else {
                        // Use blank metadata to show the current values.

                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Remember which track we're getting info about.
                    pendingItem = item;

                    // Define what to do when track info is retrieved.
                    TrackInfoCallback4 callback = new TrackInfoCallback4(this, item);

                    // Asset items are read locally; any other item is fetched over HTTP.
                    if (item.isAsset()) {
                        // Use local asset loader.

                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);

                        currentTask = task;

                        try {
                            String uriString = item.getUri();
                            // A non-empty playlist folder is prefixed: folder "tracks" and URI
                            // "a.mp3" open the asset "tracks/a.mp3".
                            String folder = playlist.getFolder();

                            if (folder != null
                                    && !"".equals(folder)) {
                                uriString = folder + "/" + uriString;
                            }

                            // AssetManager.openFd throws IOException when the asset is missing or
                            // cannot be opened as a file descriptor.
                            AssetFileDescriptor fd = getAssets().openFd(uriString);

                            // Start loading the local track information.
                            task.execute(fd);
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // The state is cleared before the error runnable is posted, so
                            // onSaveInstanceState does not store the failed item.
                            currentTask = null;
                            pendingItem = null;

                            // Post a callback to show that there was an error.
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Use HTTP loader.

                        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);

                        currentTask = task;

                        // Start retrieving the HTML document.
                        task.execute(item.getUri());
                    }
                }
            } else if (handler != null) {
                // Post a callback to show that there is no track.
                handler.post(new TrackInfoErrorRunnable2(this));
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

        // Only expandable playlists react. An EXPANDED status from the manager expands again, and
        // a SAVED status reloads the cache with a 24-hour maximum age. Any other status does
        // nothing.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();

            PlaylistStatus status = Radio122187_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the cached playlist if it is out of date.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Held until onResume, which applies it to the list and clears it.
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

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Sets retainingConfig, which onPause clears, and returns the superclass's object
        // unchanged.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is both written to the bundle and kept in listState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Omitted when null; onCreate then reads null from the bundle.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the ScrollView only while the dialog is showing.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ShareHelper.updateActionBar(getSupportActionBar(), themeId);

        // Read the player type from the preferences.

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start. onStop clears both flags after unbinding, and playTrack
        // sets serviceBindRequested when it binds.
        if (!serviceBound
                && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.brivitro.usahits.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so each registration pairs with one onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");

            filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio122187$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio122187$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivitro.usahits.Radio122187.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio122187$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the display from the service now. While the service is unknown,
        // updateNowPlaying does nothing.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist to the cache file unless the manager is already saving or expanding.
        if (playlistExpandable
                && !Radio122187_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Both bind flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Nulling the cached views makes them be looked up again. A null trackTitleView also makes
        // the next updateNowPlaying set the title.
        trackTitleView = null;
        seekBar = null;

        // This also clears progressPending, so no spinner request survives the stop.
        hideRefreshSpinner();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService _service = this.audioService;
    }
}
