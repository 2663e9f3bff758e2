/*
 * Plays one station's track list through a bound playback service and keeps the screen in step
 * with it. onCreate either builds the list at once from resource arrays, or, for an expandable
 * list, asks Radio122184_PlaylistManager to LOAD the saved file. The playlist receiver then
 * installs what the manager delivers, calling syncPlaylist, refreshList and savePlaylist here. The
 * audio receiver updates buttons, time and title through the helpers below, which look views up
 * again after onStop dropped them. Track info takes two dialogs: preparing
 * DIALOG_GETTING_TRACK_INFO starts a fetch, and the results fill the fields that DIALOG_TRACK_INFO
 * shows.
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
 * Lists the station's tracks, drives the bound AudioService, and reacts to broadcasts from the
 * audio, ringtone and playlist services. Every listener and binding set up in onStart is released
 * in onStop. When the playlist is expandable it arrives asynchronously from
 * Radio122184_PlaylistManager. Otherwise it is built directly from resources in onCreate.
 */
public class Radio122184
        extends SherlockListActivity
        implements View.OnClickListener {

    /**
     * Static, so one styler serves every instance; here it only supplies the action bar title in
     * onCreate.
     */
    private static ActionBarStyler themeHelper = new ActionBarStyler();
    private static boolean ringtoneEnabledFlag = true;

    private PlayerType playerType = PlayerType.STREAM;

    private Radio122184$PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask2 trackInfoTask;

    /**
     * Set when the system asks for a non-configuration instance and cleared again on every
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    private Toast toast = null;

    /**
     * Null whenever no service is attached and after onDestroy, so nearly every use is guarded by
     * a null check; the receivers read it too.
     */
    AudioService audioService;
    /**
     * When null, downloads and deletes fall back to intents sent to AudioCacheService, and
     * cancelling a download is skipped; releaseCache clears it.
     */
    AudioCacheService cacheService;
    /**
     * Tested in onStart and playTrack before binding, and in onStop before unbinding.
     */
    boolean bound = false;
    /**
     * Set as soon as bindService is called, so onStart does not issue a second bind while one is
     * outstanding. onStop clears it together with bound after unbinding.
     */
    private boolean bindPending = false;

    /**
     * Built in onCreate for a fixed list, or replaced by the playlist receiver for an expandable
     * one; until then it is null, which most handlers check.
     */
    Playlist playlist;

    /**
     * Added to list-view positions to turn them into playlist indices in the click and
     * context-menu handlers.
     */
    private int playlistOffset;

    /**
     * Each flag gates both the matching context-menu entry and its handler, so an entry that was
     * never added is also refused if its id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * Written in onSaveInstanceState and onRestoreInstanceState, then applied and cleared in
     * onResume.
     */
    private Parcelable listState;
    /**
     * True only when the activity starts without saved state. refreshList consumes it once and
     * then clears it.
     */
    boolean initialSync;

    /**
     * Kept even when the title view is missing; the receivers compare it with the no_track text,
     * and it is saved and restored across recreation.
     */
    String statusText; // Text of status display

    private ImageView albumArtView;
    SeekBar seekBar;
    /**
     * Shared with the receivers; it is the view that blinks while paused and that carries the
     * delayed progress runnable.
     */
    TextView timeView;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private View trackInfoView; // Track Info modal dialog view
    /**
     * Saved across recreation, so a reopened track info dialog scrolls back to where the user left
     * it.
     */
    int trackInfoScrollY; // Current scroll position
    /**
     * The track info fields are filled by setTrackInfo or the fetch callbacks and read by
     * onPrepareDialog, where a null or empty value hides its section. All six are saved in
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoUrl;
    /**
     * -1 means not yet resolved; onCreate fills it in from ShareHelper before styling the action
     * bar.
     */
    int themeColor = -1;

    private Radio122184$AudioServiceReceiver audioReceiver;
    private Radio122184$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Null until onCreateOptionsMenu runs, and set to null there when the list is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Gates the save in onStop and the status check in onRestart. It is saved so that a recreation
     * during a manager job keeps the value.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh item stays in the options menu. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * A spinner can be requested before the options menu exists. This flag lets
     * onCreateOptionsMenu show it once the refresh item is available.
     */
    private boolean progressPending; // Flag for need to show progress indicator
    boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Persisted across recreation. The track info dialog only fills its fields while this is set.
     */
    boolean showingTrackInfo; // Flag to show the track info dialog
    boolean cacheServiceBound;

    PendingTask pendingLoad;
    /**
     * URI for which stream metadata is not fetched again; a matching request posts empty metadata
     * instead. Declared volatile so that a write from another thread is visible on the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It must be set before DIALOG_GETTING_TRACK_INFO is shown,
     * because onPrepareDialog reads it. If it survives a recreation, the dialog is shown again.
     */
    AudioItem trackInfoItem;
    /**
     * Assigned just before execute in onPrepareDialog so onDestroy can cancel it; postTrackInfo
     * and the asset failure path clear it.
     */
    TrackInfoTask fetchTask;

    private ServiceConnection audioConnection = new PlaybackServiceConnection( this );
    private ServiceConnection cacheConnection = new CacheServiceConnection2( this );

    /**
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts a fetch;
     * DIALOG_TRACK_INFO shows the result.
     */
    private final static int DIALOG_WAIT = 0,
            DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Same value as RingtoneManager.TYPE_ALARM, so it can be passed wherever a ringtone type is
     * expected.
     */
    private final static int ALARM_SOUND = 4;
    /**
     * Started while playback is paused and stopped on every other state change, after which the
     * time view is made visible again.
     */
    ProgressTicker visibilityController = new ProgressTicker( new BlinkRunnable( this ) );

    Runnable progressRunnable = new ProgressUpdateRunnable( this );

    /**
     * Friendly string summary of the track, suitable for sending to a friend.
     *
     * @param  item  A track in this playlist.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        String title;

        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                // Null and empty count alike: a part is present only when it has at least one
                // character.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                description = title;
                // Example: title "Song", album "Hits", no artist, year "1999" gives "Song (Hits,
                // 1999)". Only the parts that are present are joined by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    // Example: only artist "Band" gives "Song (Band)", and album "Hits", artist
                    // "Band" and year "1999" give "Song (Hits, Band, 1999)".
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }
                // Items with extra text also get their URI appended after a space.
                if (item.isUriShareable()) {
                    // In this branch the title already makes the description non-empty, so a
                    // single space always separates it from the URI.
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            }
            else {
                // Without a title the URI is the only content, and the extra-text check is
                // skipped.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    description = item.getUri();
                }
            }
        }

        // The result always goes through the listening_to format, even when the description stayed
        // empty, for example when the item is null.
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks SetRingtoneService to make a playlist item the ringtone, notification sound or alarm
     * sound. Checks run in order, and the first failure shows a toast and returns without starting
     * the service. The service receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        AudioItem item;
        String state;

        state = Environment.getExternalStorageState();
        // Refuses unless external storage is mounted for reading and writing.
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            // ringtoneTypeName is evaluated for the message, so a type other than the three
            // supported ones throws here instead of showing a toast.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        item = null;
        // An out-of-range index leaves the item null and ends in the "could not get selected item"
        // toast.
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to use as a sound.
        if (item.getTrackType().isStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone radio. Notification and alarm sounds are allowed on
        // devices without telephony.
        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent;
        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
        // Returns right after startService; the work itself happens in SetRingtoneService.
        startService(intent);
    }

    /**
     *
     * @param maxAge  Latest acceptable age of a saved playlist, in ms.
     */
    private void loadPlaylist(long maxAge) {
        // The request names the same file that savePlaylist and expandPlaylist use. The reply
        // arrives as a broadcast: PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED makes
        // the receiver expand a fresh one.
        Intent intent;
        intent = new Intent("com.brivitro.usahits.Radio122184.PlaylistManager.action.LOAD", null, this,
                Radio122184_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122184_playlist.json");
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the current playlist and restores the saved scroll position. The adapter is created on
     * the first call; later calls only swap in the playlist.
     */
    void refreshList(ListView listView) {
        if (listView == null)
            return;

        // The first call creates the adapter with this station's row layout, passing the playlist
        // even if it is still null.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_radio122184));
        }
        else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex and listTop are written by savePlaybackState: the first visible row and its
        // pixel offset.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The position is reapplied on every call, so a list replaced by a reload or an expansion
        // keeps the user's place. Example: listIndex 7 and listTop -20 put row 7 at the top,
        // scrolled up by 20 pixels.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }
        // Runs once, on a fresh start. It starts track 0 when the service is stopped, or when it
        // is paused on a list this one does not contain.
        if (initialSync && playlist != null && audioService != null) {
            // initialSync is cleared only inside this block, so a call made before the list or the
            // service exists leaves the check for a later call.
            boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylist)) {
                playTrack(0);
            }
            initialSync = false;
        }
    }

    /**
     * Post a runnable on the main thread passing it metadata.
     *
     */
    void postTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Both are cleared first, so a state save after this point no longer records a pending
        // fetch under GettingTrackInfo.
        fetchTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new ShowTrackDialogRunnable( this, item, metadata ));
        }
    }

    /**
     * Fill the track info fields from an item and its stream metadata.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Null metadata, or the object StreamMetadata.empty() returns (compared by identity),
        // takes the else branch: station title only and no stream section.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // The station title, a blank line, then the current song title.
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // A non-zero stream status is shown as online. The remaining lines list current and
            // unique listeners, the peak, the maximum and the bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate()))).toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so their sections stay hidden; the item's URL
        // is shown in the section onPrepareDialog heads as description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoUrl = item.getUrl();
    }

    /**
     * Save preferences for playlist mode
     * @param message  A toast message to confirm the mode set, or null for none.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        SharedPreferences prefs;

        // The shown list and the service's list both get the mode; when the service plays another
        // station, that station's list changes too.
        if (playlist != null) {
            playlist.setMode(playlistMode);
        }
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setMode(playlistMode);
        }

        // Stored in a named preferences file, so any part of the app that opens that name reads
        // the same PLAYLIST_MODE value.
        prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes before it returns, on the calling thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * Save preferences for repeat mode
     * @param message  A toast message to confirm the mode set, or null for none.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        SharedPreferences prefs;

        // Unlike setPlaylistMode, this goes through the service's own setter instead of changing
        // the service's playlist object.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);

        prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows exactly one of play and pause. Playing only counts when the service is playing this
     * activity's list; otherwise play is shown. The buttons are looked up lazily because the
     * references may not be set yet.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // Example: a call with true while the service plays another station's list still shows
        // play, because isPlayingPlaylist is false.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * @return  True if the item's uri is cached as a file.
     */
    boolean isCached(String uri) {
        // The cache's own flags are not consulted: a file removed from disk reads as not cached.
        // No service, or a null or empty URI, gives false without touching the disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * @param newHtml  Possibly null new HTML to compare to the last known bad.
     * @return  If we have a new HTML value that differs from the last bad,
     * then return true. Otherwise return false.
     */
    boolean differsFromLastHtml(String newHtml) {
        // Example: with lastBadHtml null, "u" gives true; a value equal to lastBadHtml, or null,
        // gives false.
        if (newHtml != null) {
            if (newHtml.equals(lastBadHtml) == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses a single Toast, so quick successive messages replace each other instead of queueing.
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Start playback of the file at the given index, ensuring
     * the playback service is running and sending information
     * back to the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is moved even when the item or the service then turns out to be
            // missing.
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, which refreshList points at this same playlist.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item == null || audioService == null)
            return;

        // The service is given this list before the start intent, so the TRACK_INDEX extra refers
        // to it; autoplay is switched off before starting.
        audioService.setPlaylist(playlist);
        audioService.refreshPlaylist();
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getStartAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
        startService(intent);

        // Force a change so we reset the header
        trackTitleView = null;

        // Without a binding, the same start intent is used to bind, and bindPending keeps onStart
        // from binding a second time in the meantime.
        if (bound == false) {
            bindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // updateNowPlaying rewrites the title here only because trackTitleView was just
            // cleared.
            updateNowPlaying();
        }
    }

    /**
     * Ensure that playlist is ready for use, starting from
     * the old settings and syncing its indices to the new.
     */
    void syncPlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing changes, and the service keeps whatever list it
        // had.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                AudioItem currentItem;
                int matchIndex = -1;

                Playlist.checkState();

                // When the service is already on the list shown until now, index matching is
                // skipped and only the state is copied.
                if (!oldPlaylist.isSameAs(playlist)) {
                    // A service playing a list that matches neither the shown list nor the new one
                    // is left alone: the method returns before setPlaylist. The receivers assign
                    // the new list to the field first, so for them both tests compare against the
                    // same list.
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;

                    // First choice is the old current index, but only if it still names the
                    // playing item. It is reused as is in the new list, for example index 3 stays
                    // 3.
                    int current = oldPlaylist.getCurrentIndex();
                    if (current != -1 && AudioItem.isSameItem(
                            oldPlaylist.getItem(current),
                            audioService.getCurrentItem()))
                        matchIndex = current;

                    // Otherwise the playing item is searched for in the new list, first as an item
                    // and then by its URI. An invalid result leaves the current index untouched.
                    if (matchIndex == -1) {
                        // Try matching item, then uri
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchIndex = newPlaylist
                                    .indexOf(currentItem);
                            if (matchIndex == -1) {
                                // Example: the service plays an item with URI u that the new list
                                // holds as a different object at position 5. The item search
                                // fails, the URI search returns 5, and 5 becomes the current
                                // index.
                                matchIndex = newPlaylist
                                        .indexOfUri(currentItem
                                                .getUri());
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(matchIndex)) {
                        newPlaylist.setCurrentIndex(matchIndex);
                    }
                }

                // The new list takes the service's playback state, for example Paused, so both
                // report the same state.
                newPlaylist.setState(audioService.getState());
            }

            // Also reached when the service had no list, in which case the new one is installed as
            // it is.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Label used in the ringtone toasts. Any type other than the three handled here throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case ALARM_SOUND:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Set the text of the top status line in the player.
     * @param text  The status or description, like "now playing".
     */
    final void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the receivers' placeholder
        // checks and the saved state see the latest text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the bundled track resources through the playlist manager. The
     * built playlist is passed through the static setter; the intent carries only the resource
     * ids, the file name and the request to save after expanding. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    final void expandPlaylist() {
        Intent intent;
        Playlist favorites;
        PlaylistExpander expander;
        Context context;

        context = getApplicationContext();
        // Unlike the fixed list in onCreate, this expander gets no resource arrays; it carries
        // only the settings, and the array ids travel in the intent.
        expander = new PlaylistExpander(this)
                .setPath("Radio122184/radio_playlist_502729_504518_122184")
                .setSource(PlaylistSource.AUTOMATIC)
                .setMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwnerClassName(getClass().getName());

        intent = new Intent("com.brivitro.usahits.Radio122184.PlaylistManager.action.EXPAND", null,
                context, Radio122184_PlaylistManager.class);

        // build runs before anything is sent; a null result sends no request and shows no spinner.
        favorites = expander.build();
        if (favorites != null) {
            // Placed in the static slot before startService, so it is there when the EXPAND
            // request is handled.
            Radio122184_PlaylistManager.setCurrentPlaylist(favorites);

            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio122184_track_files);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio122184_track_titles);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio122184_track_descriptions);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio122184_track_types);

            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                    "Radio122184_playlist.json");
            // This save-after-expanding request is why onStop skips its own save while an
            // expansion runs.
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showRefreshProgress();
        }
        else {
            // If the build fails, the user sees a toast and the current list is redrawn as it is.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Current shuffle mode.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;

        if (playlistMode == null) {
            // Order: the shown list, then the service, then SEQUENTIAL. Example: before any list
            // or service exists, the shuffle button reads SEQUENTIAL and switches to SHUFFLE.
            if (playlist != null)
                playlistMode = playlist.getMode();
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Save list position and playback state.
     */
    private void savePlaybackState() {
        // Example: with row 12 first on screen and its top 20 pixels above the list edge, 12 and
        // -20 are saved, and refreshList passes them to setSelectionFromTop.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // Without a list, only the scroll position is written.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * @return  True if we have a running and active playback service, and it is
     * currently set up to play the list displayed by this activity.
     */
    final boolean isPlayingPlaylist() {
        Playlist servicePlaylist;

        // False when either side is missing, including a service with no list; isSameAs decides
        // whether the lists match.
        if (audioService != null && playlist != null) {
            servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist))
                return true;
        }

        return false;
    }

    /**
     * A missing telephony service counts as having a radio. Only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager == null || telManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * Picks the share text in order. First comes the service's track title, skipped when it is the
     * no_track placeholder, plus the URI for items with extra text. Next is the playlist's current
     * item. Last is the station name.
     */
    private Intent buildShareIntent() {
        String message;

        message = "";

        // Example: service title "Song" on a URI-shareable item gives the listening_to text for
        // "Song", a space, then the URI.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getTrackTitle();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, title);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isUriShareable()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += currentItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = describeItem(playlist.getCurrentItem());
        }
        // Reached when neither the service nor the list has a current track, or when the service's
        // title was the placeholder and its item is not URI-shareable.
        if (message.length() == 0) {
            message = getString(R.string.listening_to,
                    ShareHelper.getStationName(this, themeColor));
        }

        Intent intent;
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    /**
     * The refresh item exists only after the options menu is built. Until then the request is
     * remembered in progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // progressPending is cleared even without a menu, which also cancels a spinner that was
        // only pending.
        progressPending = false;
    }

    /**
     * Reset the now-playing interface with data from the service playlist.
     */
    final void updateNowPlaying() {
        int position;

        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only filled in when the view reference was cleared, for example by
                // playTrack or onStop.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getTrackTitle());
                position = audioService.getPosition();
                // -1 means the service has no position yet, so 0:00 is shown.
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                // The progress runnable is scheduled, one second out, only while the service
                // reports itself active.
                if (audioService.isActive()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            // Buttons follow isActive, and updatePlayPauseButtons additionally requires the
            // service to be on this list.
            updatePlayPauseButtons( audioService.isActive() );
        }
    }

    /**
     * Save the playlist to a file.
     */
    final void savePlaylist() {
        Intent intent;

        intent = new Intent("com.brivitro.usahits.Radio122184.PlaylistManager.action.SAVE", null, this,
                Radio122184_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122184_playlist.json");
        // The static slot now holds the shown list, replacing whatever an earlier load or
        // expansion put there.
        Radio122184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a service found paused on this playlist as paused: pause button hidden, time blinking.
     */
    final void restorePausedState() {
        updatePlayPauseButtons(false);
        visibilityController.start();
    }

    static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    static void clearPendingTrackInfo(Radio122184 radio) {
        radio.trackInfoItem = null;
    }

    static void clearTrackInfoTask(Radio122184 radio) {
        radio.fetchTask = null;
    }

    /**
     * New track info opens the dialog at its top.
     */
    static void resetTrackInfoScroll(Radio122184 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * The cache service is gone: its reference is dropped.
     */
    static void releaseCache(Radio122184 radio) {
        radio.cacheService = null;
    }

    /**
     * Called by the connection and progress helpers before they read the service; there is
     * nothing to do at this point.
     */
    static void access$3800() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // The helper runs before super, while the activity is still fully alive.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null)
            return;

        int id = view.getId();

        // Play hands this playlist to the service, resets it and starts the playlist's current
        // index; without a playlist it starts index 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                intent = new Intent(audioService.getStartAction(),
                        null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    // Example: a list whose current index is 4 starts track 4; a list with no
                    // current index sends its -1 unchanged.
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop are sent whatever list the service is playing.
            if (audioService != null) {
                intent = new Intent( audioService.getPauseAction(),
                        null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if (id == R.id.prev) {
            // When the service is on another list, only this list's cursor moves and the rows
            // redraw; nothing plays.
            if (isPlayingPlaylist()) {
                intent = new Intent( audioService.getPreviousAction(),
                        null, this, audioService.getClass() );
                startService( intent );
            }
            else if (playlist != null) {
                playlist.previous();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // As with prev: when the service is elsewhere, advance with MANUAL moves this list's
            // cursor without playing.
            if (isPlayingPlaylist()) {
                intent = new Intent( audioService.getNextAction(),
                        null, this, audioService.getClass() );
                startService( intent );
            }
            else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle_box) {
            // The toggle reads the mode through getPlaylistMode, so the service's mode counts when
            // no list is shown.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat_box) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a list the cycle
            // starts from OFF, and only the service receives ONE_TRACK.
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

    /**
     * Menu item ids are list positions; adding playlistOffset turns them into playlist indices.
     * Group ids pick the action. Handled groups return true even when their feature flag blocked
     * the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        // Example: long-pressing row 3 with playlistOffset 0 acts on playlist index 3.
        int index = item.getItemId() + playlistOffset;

        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            case 2: // Notification
                if (notificationEnabled) {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    setRingtone(index, ALARM_SOUND);
                }
            break;
            case 4: // Share
                Intent intent = null;
                if (shareContextEnabled) {
                    if (playlist != null) {
                        // The share text describes the chosen row, not the playing track that
                        // buildShareIntent uses.
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String message = describeItem(shareItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ShareHelper.getStationName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            break;
            // trackInfoItem must be set before showDialog, because onPrepareDialog starts the
            // fetch from it.
            case 6: // Show Track Info...
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.getTrackType().isStream();

                        // We'll show a progress dialog, then get or transfer the metadata
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Only cacheable, non-stream items are downloaded. The bound cache service is called
            // directly; without it, a DOWNLOAD intent with AUTOPLAY true is sent instead.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);

                    if (playItem != null) {
                        // Streams and items that are not cacheable are ignored without any
                        // message.
                        if (playItem.isCacheable() && !playItem.getTrackType().isStream()) {
                            if (cacheService != null) {
                                cacheService.download(playItem.getUri(), false, true);
                            }
                            else {
                                // Start playing when download is complete
                                Intent downloadIntent =
                                        new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brivitro.usahits.extra.FROM_URI",
                                        playItem.getUri());
                                downloadIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
            break;
            // Same as "download and play" but with autoplay off.
            case 12: // Download
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);

                    if (playItem != null) {
                        if (playItem.isCacheable() && !playItem.getTrackType().isStream()) {
                            if (cacheService != null) {
                                cacheService.download(playItem.getUri(), false, false);
                            }
                            else {
                                Intent downloadIntent =
                                        new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brivitro.usahits.extra.FROM_URI",
                                        playItem.getUri());
                                downloadIntent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; unlike download and delete, it has no
                // intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem playItem = playlist.getItem(index);

                    if (playItem != null) {
                        cacheService.cancelDownload(playItem.getUri());
                    }
                }
                break;
            case 14: // Play track
                // Groups 14 and 15 both start the row through playTrack.
                playTrack(index);
            break;
            case 15: // Play music
                playTrack(index);
            break;
            // Pause and stop only act when the service is playing this list and the chosen row is
            // its current track.
            case 16: // Pause track
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrent(index)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            intent = new Intent( audioService.getPauseAction(),
                                    null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                }
            break;
            case 17: // Stop track
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrent(index)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            intent = new Intent( audioService.getStopAction(),
                                    null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                }
            break;
            // Sets the stored progress for the row's URI to 0. If the row is the track being
            // played, the service's position is reset as well. The list is redrawn only if
            // something was reset.
            case 18: // Clear progress
                if (audioService != null && playlist != null) {
                    boolean catchup = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.clearCurrentTrack();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        catchup = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        catchup = true;
                    }
                    if (catchup) {
                        BaseAdapter adapter =
                                (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19: // Delete downloaded copy...
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);

                    if (playItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(playItem.getUri());
                        }
                        else {
                            // Fall back to the intent service interface
                            Intent deleteIntent =
                                    new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brivitro.usahits.extra.FROM_URI", playItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before the stub and the buttons are looked up below.
        setContentView(R.layout.audio_list);

        // Inflate layout-type specific views
        ViewStub musicControlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(-1);

            // inflate replaces the stub in the view hierarchy, so it can happen only once per
            // layout.
            View musicControlsRoot = musicControlsStub.inflate();
            if (musicControlsRoot == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
            else {
                TextView title = (TextView) musicControlsRoot.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        // An unparsable colour leaves the default text colour.
                        title.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // Don't change the color if there's a problem
                    }
                }
            }
        }

        // Stop also gets a click listener, although updatePlayPauseButtons never changes its
        // visibility.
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

        // Set from saved state when the info dialog or a pending fetch is being restored; it only
        // chooses the max age for the load below.
        boolean showTrackInfoDialog = false;
        if (themeColor == -1) {
            themeColor = ShareHelper.getThemeId(this);
        }
        // Style the header
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false, themeHelper.getTitle(this, "list"));
            ShareHelper.setActionBarColor(this, actionBar, themeColor);
        }

        ListView list = getListView();
        // Long-pressing a row calls onCreateContextMenu.
        registerForContextMenu(list); // Set the context menu

        View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor( 0x7f333333 );
        }

        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Check for track info dialog box
            showTrackInfoDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoUrl = savedInstanceState.getString("TrackInfoUrl");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown again before any broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Lets refreshList auto-play only on a fresh start, never after recreation.
        initialSync = (savedInstanceState == null);

        // When the manager is idle, the list is requested now. When it is still loading or
        // expanding, its broadcast will deliver the list, so nothing new is requested.
        if (Radio122184_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122184_track_types,
                    R.array.Radio122184_track_files );
            if (playlistExpandable) {
                needRefresh = true;
                if (showingTrackInfo || showTrackInfoDialog) {
                    // A max age of 0 is passed while a track info dialog is being restored.
                    loadPlaylist(0L);
                }
                else {
                    // A saved list up to a day old is used as is.
                    loadPlaylist(24 * 3600000L);
                }
            }
            else {
                // A fixed list is built at once from the four resource arrays and shown, with no
                // manager job or saved file. getPlaylistMode falls back to the service or
                // SEQUENTIAL here because playlist is still null.
                playlist = new PlaylistExpander(this)
                        .setPath("Radio122184/radio_playlist_502729_504518_122184")
                        .setResources(this, R.array.Radio122184_track_files,
                                R.array.Radio122184_track_titles,
                                R.array.Radio122184_track_descriptions,
                                R.array.Radio122184_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwnerClassName(getClass().getName())
                        .build();

                refreshList(list);
            }
        }
        else {
            // After recreation the expandable and refresh flags come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122184_track_types,
                        R.array.Radio122184_track_files );
                needRefresh = playlistExpandable;
            }
            // A running expansion gets its spinner back, which the EXPANDED or ERROR_EXPANDING
            // broadcast will hide.
            if (Radio122184_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.attach(this, (LinearLayout) findViewById(R.id.contentLayout) );
        UiHelper.setup(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View view,
                                     ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterInfo;
        // The cast relies on the menu coming from the list view registered in onCreate.
        adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AudioItem item;
        int index = adapterInfo.position + playlistOffset;

        // A row outside the playlist gets no entries and no header.
        if (playlist == null || playlist.isValidIndex(index) == false)
            return;

        item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.getTitle());

            // The item id is the raw list position; onContextItemSelected adds playlistOffset
            // again to get the index.
            menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio, matching the check in setRingtone.
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_WAIT:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children; it is inflated only when the dialog is first created.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle( R.string.track_info_dialog_title )
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogClickListener( this ))
                        .setOnCancelListener(
                                new PlaybackCancelListener( this ))
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Only created here; the fetch it waits for starts in onPrepareDialog, which runs
                // on every showDialog.
                dialog = new ProgressDialog( this );
                ((ProgressDialog)dialog).setMessage( getString(R.string.getting_track_info) );
                ((ProgressDialog)dialog).setIndeterminate( true );
                ((ProgressDialog)dialog).setOnCancelListener( new DownloadCancelListener( this ));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider gets its intent when the menu is built, so its text reflects the track at
     * that moment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        // The station menu is inflated before the default menu, so its items come first.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            // Hide the action
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable playlists. Any spinner requested before the
        // menu existed is shown now.
        if (needRefresh) {
            // Looked up after both menus are inflated, so the refresh item can come from either.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService audioService = this.audioService;

        // Any running fetch is cancelled and its pending item cleared.
        if (fetchTask != null) {
            fetchTask.cancel( true );
            fetchTask = null;
        }
        trackInfoItem = null;

        // The reference is dropped without unbinding; unbinding is done in onStop.
        this.audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A negative index is ignored; the click still reaches super.
        int index = position + playlistOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved first so refreshList can restore it after the expansion
            // finishes.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items leave handled false, so after the mode is set they are still
                // offered to ShareHelper and super.
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a list exists; otherwise they fall
                // through to ShareHelper and super.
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
                    AudioService audioService = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        // Items not marked handled are offered to ShareHelper, then to super.
        return handled || ShareHelper.handleItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();

        // Saved on every pause, so a later refreshList restores the same scroll position.
        savePlaybackState();
        // Cleared on every pause; only onRetainNonConfigurationInstance sets it.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        View header;
        TextView content;
        View headerBorder;
        ScrollView scrollView;

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fields are applied only while showingTrackInfo is set and the view exists; otherwise
            // the dialog is left as inflated.
            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                header = trackInfoView.findViewById(R.id.artist_heading);
                headerBorder = trackInfoView.findViewById(R.id.artist_line);
                content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year and stream sections follow one pattern: heading, divider
                // and text are shown together for a non-empty value and all hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (headerBorder != null)
                        headerBorder.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (headerBorder != null)
                        headerBorder.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                headerBorder = trackInfoView.findViewById(R.id.album_line);
                content = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (headerBorder != null)
                        headerBorder.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (headerBorder != null)
                        headerBorder.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                headerBorder = trackInfoView.findViewById(R.id.year_line);
                content = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (headerBorder != null)
                        headerBorder.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (headerBorder != null)
                        headerBorder.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                headerBorder = trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (headerBorder != null)
                        headerBorder.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (headerBorder != null)
                        headerBorder.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                headerBorder = trackInfoView.findViewById(R.id.description_line);
                content = (TextView) trackInfoView.findViewById(R.id.description_text);
                // This section sits under the description heading but shows trackInfoUrl. The
                // saved scroll is restored only when this section is visible.
                if (trackInfoUrl != null && trackInfoUrl.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (headerBorder != null)
                        headerBorder.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(trackInfoUrl);
                        content.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after the dialog has been laid
                            // out.
                            scrollView.post(new ScrollRunnable2( this, scrollView));
                        }
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (headerBorder != null)
                        headerBorder.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                TrackType trackType = item.getTrackType();
                // Streams go to the metadata fetch; other items go to an asset or HTTP track info
                // task.
                if (trackType.isStream()) {
                    // A null URI also fails this test and takes the empty-metadata path.
                    if (differsFromLastHtml(item.getUri())) {
                        // Reassigned so the item stays recorded for onSaveInstanceState until
                        // postTrackInfo clears it.
                        trackInfoItem = item;
                        PlaybackListener loadCallback = new PlaybackListener(this, item);
                        MetadataFetchTask saxTask = new MetadataFetchTask(loadCallback);
                        // Set before execute so onDestroy can cancel the task.
                        fetchTask = saxTask;
                        saxTask.execute(new String[]{item.getUri()});
                    }
                    else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback2 trackInfoCallback =
                            new TrackInfoCallback2( this, item );
                    // Assets are opened here and the descriptor handed to the task; other URIs are
                    // fetched by HttpTrackInfoTask from the URI string.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask( trackInfoCallback );
                        fetchTask = assetTask;
                        try {
                            String assetPath = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;

                            // Example: folder "music" and URI "track.mp3" open "music/track.mp3".
                            // An empty or null folder leaves the URI as it is.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException both for a missing asset and for one
                            // stored compressed in the package, and both cases reach the catch
                            // below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // Both are cleared before the error runnable is posted, as
                            // postTrackInfo does on success.
                            fetchTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoRunnable( this, item ));
                            }
                        }
                    }
                    else {
                        HttpTrackInfoTask httpTask = new HttpTrackInfoTask( trackInfoCallback );
                        fetchTask = httpTask;
                        httpTask.execute(new String[]{item.getUri()});
                    }
                }
            }
            else if (mainHandler != null) {
                // With no item to fetch, an error is posted to the main thread.
                mainHandler.post(new TrackInfoErrorRunnable( this ));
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

        // Picks up work the manager finished while the activity was stopped. An EXPANDED status
        // triggers a new expansion; a SAVED status reloads lists up to one day old (24 × 3,600,000
        // ms = 86,400,000 ms).
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Radio122184_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        // Kept until onResume so it is applied after the adapter has been set.
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            // Applied once and then cleared, so later resumes keep the user's current scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only the flag is recorded; super's value is returned unchanged.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track info scroll position is saved only while that dialog is showing.
        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        // Recorded only while a fetch is pending; postTrackInfo and the asset failure path clear
        // it beforehand.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Example: with the dialog closed the key is not written, and onCreate falls back
                // to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoUrl", trackInfoUrl);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        ShareHelper.applyTheme(getSupportActionBar(), themeColor);

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service, creating it if needed.
        if (bound == false && bindPending == false) {
            bindPending = true;
            // bindService does not deliver this intent to onStartCommand, so nothing starts
            // playing from it; BIND_AUTO_CREATE keeps the service alive while the binding lasts.
            Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when none exists, and onStop unregisters and nulls them,
        // so a start and stop pair never registers one twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brivitro.usahits.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio122184$AudioServiceReceiver( this );
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio122184$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brivitro.usahits.Radio122184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brivitro.usahits.Radio122184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brivitro.usahits.Radio122184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brivitro.usahits.Radio122184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brivitro.usahits.Radio122184.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio122184$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // Runs last, after binding and receiver registration.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved only when the manager is not already saving or expanding, since an expansion saves
        // its own result.
        if (playlistExpandable) {
            if (Radio122184_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (bound == true) {
            unbindService(audioConnection);
            bound = false;
            bindPending = false;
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

        // Views are looked up again when needed.
        trackTitleView = null;

        // The Stopped broadcast looks the seek bar up again, and POSITION_CHANGED just skips it
        // while it is null.
        seekBar = null;

        // Also clears progressPending, so a pending spinner is not replayed later.
        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
}
