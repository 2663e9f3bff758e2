/*
 * Runs the radio playlist screen: a list of audio items, a player bar with play, pause, stop,
 * previous and next, a title and time readout, and a context menu of per-item actions. Playback
 * runs in AudioService, bound through playerConnection in onStart and unbound in onStop. Three
 * receivers, registered in onStart, feed service state, playlist-manager results and ringtone
 * results back into this activity's package-visible fields and helpers. The playlist is either
 * built straight from resource arrays or, when expandable, loaded and expanded by
 * Radio122217_PlaylistManager, whose static playlist slot carries lists both ways. Instance state
 * keeps the info dialog, status text and refresh spinner across recreation.
 */
package com.brivitro.usahits;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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

public class Radio122217 extends SherlockListActivity implements View.OnClickListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; supplies the action bar title in onCreate.
     */
    private static ActionBarStyler styler = new ActionBarStyler();

    private Radio122217$PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private TrackInfoTask infoTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset. Null until then.
     */
    private View infoView;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and read back in onCreate
     * with a default of 0.
     */
    int infoScrollY;
    /**
     * The info-dialog strings are filled by applyTrackInfo and saved across recreation;
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown and cleared by
     * showTrackInfo or on an I/O failure. It is also saved, so a recreated activity knows a fetch
     * was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; onDestroy cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI by isNewTrack; volatile, so a write on one thread is seen by
     * reads on others.
     */
    volatile String lastBad7Html;
    /**
     * Set when the resource arrays describe an expandable playlist. It decides whether the manager
     * loads, saves and expands the list.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation; updateListView uses it once to autostart track 0 and then
     * clears it.
     */
    boolean initialLaunch;
    private boolean retainingConfig;
    /**
     * List scroll state held between onRestoreInstanceState and onResume.
     */
    private Parcelable listState;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh menu item is kept; saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list row positions to get playlist indexes in the click and context-menu handlers.
     */
    private int playlistOffset;
    /**
     * The activity's own playlist. It may be a different object from the service's, so matches is
     * used to tell whether both describe the same list.
     */
    Playlist playlist;
    PendingTask pendingRequest;
    SeekBar seekBar;
    TextView timeView;
    private TextView titleView;
    private ImageView artView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle, kept even with no title view so it can be saved and
     * compared with the no-track placeholder.
     */
    String statusText;
    AudioService audioService;
    private Radio122217$AudioServiceReceiver audioReceiver;
    boolean cacheConnected;
    /**
     * When null, the cache actions in the context menu start AudioCacheService with an intent
     * instead of calling it directly.
     */
    AudioCacheService cacheService;
    private Radio122217$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 until onCreate resolves the theme through ShareHelper.
     */
    int themeId;
    private PlayMode streamType;
    private Toast toast = null;
    boolean connected;
    /**
     * Stops onStart from binding a second time while a bind is pending; onStop clears it together
     * with connected after unbinding.
     */
    private boolean bindRequested;
    /**
     * These flags are set only in the constructor and gate both the context-menu entries and their
     * handlers.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    boolean blinkVisible;
    /**
     * Bound to the thread that constructs the activity, which Android does on the main thread, so
     * posted runnables run there.
     */
    private final Handler handler;
    /**
     * Display rotation read at the end of onCreate; -1 before that.
     */
    private int rotation;
    private ServiceConnection playerConnection;
    private ServiceConnection audioCacheConnection;
    ProgressTicker indicator;
    /**
     * Posted on the time view one second after refreshPlaybackState finds the service playing.
     */
    Runnable positionUpdater;

    /**
     * Sets defaults before onCreate runs; the connections, the ticker callback and the position
     * updater all hold this activity.
     */
    public Radio122217() {
        themeId = -1;
        streamType = PlayMode.STREAM;
        connected = false;
        bindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = false;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        playerConnection = new Radio122217PlayerConnection(this);
        audioCacheConnection = new Radio122217AudioCacheConnection(this);
        indicator = new ProgressTicker(new Radio122217IndicatorCallback(this));
        positionUpdater = new Radio122217PositionUpdater(this);
    }

    /**
     * Builds the share label for an item: its title, then the non-empty artist, album and year in
     * parentheses, then the URI if the item asks for it to be shared. With no title the URI alone
     * is used, and a null item gives an empty label. For example title Song, artist A, no album
     * and year 1999 gives Song (A, 1999). The result is always wrapped in the listening_to string.
     */
    private String getTrackLabel(AudioItem item) {
        String result;
        if(item != null) {
            result = item.getTitle();
            if(result != null && result.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }

                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }

                if(year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }

                // Separators are added only between parts that are present, so a missing field
                // never leaves a stray comma.
                if(hasArtist || hasAlbum || hasYear) {
                    result = result + " (";
                    if(hasArtist) {
                        result = result + artist;
                        if(hasAlbum) {
                            result = result + ", " + album;
                        }

                        if(hasYear) {
                            result = result + ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        result = result + album;
                        if(hasYear) {
                            result = result + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        result = result + year;
                    }

                    result = result + ")";
                }

                // The space is added only when the label so far is not empty.
                if(item.shouldShareUri()) {
                    if(result.length() > 0) {
                        result = result + " ";
                    }

                    result = result + item.getUri();
                }
            }
            else {
                // Without a title the URI is used as is, whatever shouldShareUri says.
                String uri = item.getUri();
                if(uri != null && uri.length() > 0) {
                    result = item.getUri();
                }
                else {
                    result = "";
                }
            }
        }
        else {
            result = "";
        }

        return this.getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * Starts SetRingtoneService for the item at position after checking, in order, that external
     * storage is mounted, a playlist exists, the index is valid, the item is not a live stream
     * and, for type 1 only, the device has a phone. Each failed check shows a toast instead. type
     * must be 1, 2 or 4, the values getRingtoneTypeName names. Any other value throws on the paths
     * whose message names the type.
     */
    private void setRingtone(int position, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem selection;
                if(this.playlist.isValidIndex(position)) {
                    selection = this.playlist.getItem(position);
                }
                else {
                    selection = null;
                }

                if(selection != null) {
                    if(selection.getTrackType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), 1).show();
                    }
                    else if(!this.hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();  //does not allow ringtone on tablets
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", selection);
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), 1).show();
        }
    }

    /**
     * Starts the playlist manager's LOAD action for the JSON playlist file with maxAgeMillis as
     * the allowed age. The outcome comes back through the broadcasts PlaylistManagerReceiver
     * handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brivitro.usahits.Radio122217.PlaylistManager.action.LOAD", null, this, Radio122217_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122217_playlist.json");
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the current playlist. It creates the adapter on first use or hands the new playlist to
     * the existing one. It then restores the scroll position saved by savePlaybackState. On the
     * first fill after a fresh launch it starts track 0 if the service is idle, or if it is paused
     * on a different playlist. initialLaunch is cleared only when both the playlist and the
     * service are present, so an earlier call still leaves the autostart to a later one.
     */
    void updateListView(ListView listView) {
        if(listView != null) {
            if(this.getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio122217));
            }
            else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)this.getListAdapter();
                if(listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = getPreferences(0);
            if(preferences != null) {
                // Defaults of 0 and 0 put the list at its top when nothing was saved.
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }
          
            if(this.initialLaunch && this.playlist != null && this.audioService != null) {
                boolean sameAsCurrent = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isIdle()) {
                    this.playTrack(0);
                }
                else if(this.audioService.isPaused() && !sameAsCurrent) {
                    this.playTrack(0);
                }
                this.initialLaunch = false;
            }
        }
    }

    /**
     * Clears the pending-fetch fields and posts a Radio122217TrackInfoUpdater for the item and
     * metadata to the handler, so the work runs on the handler's thread even when a background
     * task calls this.
     */
    void showTrackInfo(AudioItem item, StreamMetadata meta) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Radio122217TrackInfoUpdater(this, item, meta));
        }
    }

    /**
     * Fills the info-dialog strings from an item and optional stream metadata. Real metadata adds
     * a blank line and the current song to the title, and builds a stream section with one line
     * each for status, current and unique listeners, peak listeners, max listeners and bitrate.
     * Null metadata, or the shared empty instance (compared by reference), leaves just the item
     * title and an empty stream section, which onPrepareDialog hides. Artist, album and year are
     * always cleared here.
     */
    void applyTrackInfo(AudioItem item, StreamMetadata meta) {
        if(meta != null && meta != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if(meta.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + newline + newline + meta.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.getTitle();
            }

            // A stream status of 0 reads as offline and any other value as online.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(meta.getStreamStatus() != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(meta.getCurrentListeners()), Integer.valueOf(meta.getUniqueListeners()))).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(meta.getPeakListeners()))).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(meta.getMaxListeners()))).append(newline)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(meta.getBitrate()))).toString();
        }
        else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * Applies the order to both the activity's playlist and the service's, since these may be
     * separate objects. It then stores the order under PLAYLIST_MODE in the shared AudioActivity
     * preferences and shows the toast if there is one. Menu callers pass null to skip the toast.
     */
    private void setPlaybackOrder(PlaylistMode pMode, String toastText) {
        Playlist clientPlaylist;
        if(this.playlist != null) {
            this.playlist.setPlaylistMode(pMode);
        }

        if(this.audioService != null) {
            clientPlaylist = this.audioService.getPlaylist();
        }
        else {
            clientPlaylist = null;
        }

        if(clientPlaylist != null) {
            clientPlaylist.setPlaylistMode(pMode);
        }

        SharedPreferences preferences = this.getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", pMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Sends the mode through the service's own setter and sets it on the activity's playlist. It
     * stores the mode under REPEAT_MODE in the same preferences and shows any non-empty toast
     * text.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences preferences = this.getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Shows exactly one of play or pause. Pause is shown only when playing is true and this
     * activity's playlist is the service's. Both buttons are looked up lazily and skipped if the
     * layout lacks them.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if(playing && this.isPlayingPlaylist()) {
            showPause = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a cache service exists and a file exists at the path it gives for the URI;
     * null or empty URIs are never cached.
     */
    boolean isCached(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getCachePath(uri)).exists();
    }

    /**
     * True for any non-null string that differs from lastBad7Html; while lastBad7Html is null,
     * every non-null input counts as new.
     */
    boolean isNewTrack(String badHtml) {
        return badHtml != null && !badHtml.equals(this.lastBad7Html);
    }

    /**
     * Marks index as current, pushes the playlist into the service, turns resume off and starts
     * the service's play action with the index. The item is read through the list adapter. With a
     * null item or no service nothing plays, but the playlist's current index has already moved.
     * If the activity is not yet bound, it binds with the same intent; otherwise it refreshes the
     * player bar at once.
     */
    void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.syncPlaylist();
            this.audioService.setResumeEnabled(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes refreshPlaybackState take the title from the service, and
            // makes the next setTrackTitle look the view up again.
            this.titleView = null;
            if(!this.connected) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            }
            else {
                this.refreshPlaybackState();
            }
        }
    }

    // Adopts the new playlist in the service, keeping the service's current track selected.
    void syncPlaylistWithService(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                // Only when the service holds a different object. If that object does not match
                // the new list, the method returns and neither the index nor the service's
                // playlist changes.
                if(!servicePlaylist.identicalTo(this.playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the playing item is looked up in the new list with indexOf
                    // and then by URI. For example, service index 3 with the playing item now at 5
                    // in the new list makes 5 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied even when both playlists are the same object.
                newPlaylist.setPlaybackState(this.audioService.getState());
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.syncPlaylist();
        }
    }

    /**
     * Reuses a single Toast and only changes its text, so repeated messages do not each create a
     * new toast; null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int idx) {
        String result;
        switch(idx) {
            case 1: {
                result = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                result = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                result = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + idx);
            }
        }

        return result;
    }

    /**
     * Looks the time view up lazily; while the layout has no such view the text is dropped.
     */
    void setTimeText(String text) {
        if(this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * statusText is stored even when there is no title view, so it is still saved and compared by
     * the receivers.
     */
    final void setTrackTitle(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Builds a bare playlist for the fixed asset folder with automatic source, the current order
     * and repeat OFF, and puts it in the manager's static slot. It then starts EXPAND with the
     * resource array IDs and the JSON file name, asks for a save afterwards and shows the refresh
     * spinner. If the builder returns null, a toast is shown and the list is redrawn with the
     * current playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122217.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio122217_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist expanded = expander.setFolder("Radio122217/radio_playlist_502729_504518_122217").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaybackOrder()).setRepeatMode(RepeatMode.OFF).setActivityClassName(this.getClass().getName()).build();
        if(expanded != null) {
            Radio122217_PlaylistManager.setPlaylist(expanded);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122217_track_files);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122217_track_titles);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122217_track_descriptions);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122217_track_types);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122217_playlist.json");
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
            this.updateListView(this.getListView());
        }
    }

    /**
     * Prefers the activity's playlist, then the service, and falls back to SEQUENTIAL when neither
     * exists.
     */
    final PlaylistMode getPlaybackOrder() {
        PlaylistMode result = null;
        if(result == null) {
            if(this.playlist != null) {
                result = this.playlist.getPlaylistMode();
            }
            else if(this.audioService != null) {
                result = this.audioService.getPlaylistMode();
            }
            else {
                result = PlaylistMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first visible row and its pixel offset (0 when no rows are shown) for
     * updateListView's setSelectionFromTop. When a playlist exists it also stores the playlist's
     * player state name and current index.
     */
    private void savePlaybackState() {
        int index = this.getListView().getFirstVisiblePosition();
        View view = this.getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if(this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True when the service exists and its playlist matches the activity's; most UI updates are
     * gated on this.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Does nothing until the time view has been looked up; stopping also forces the time text
     * visible.
     */
    void stopTicker() {
        if(this.indicator != null && this.timeView != null) {
            this.indicator.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    void startTicker() {
        if(this.indicator != null) {
            this.indicator.start();
        }
    }

    /**
     * Looks the seek bar up lazily, then sets both the bar and the time back to the start.
     */
    void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than 0
     * does.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Builds the plain-text share. With an active service track it uses the now-playing text,
     * unless that is the no-track placeholder, plus the current item's URI if it is shareable.
     * Otherwise it uses the label of the playlist's current item. If that still leaves nothing, it
     * falls back to listening_to with the station name for the theme.
     */
    private Intent buildShareIntent() {
        String s = "";
        if(this.audioService != null && this.audioService.hasActiveTrack()) {
            String item = this.audioService.getNowPlayingText();
            if(item != null && item.length() > 0 && !item.equals(this.getString(R.string.no_track))) {
                s = this.getString(R.string.listening_to, item);
            }

            AudioItem item1 = this.audioService.getCurrentItem();
            if(item1 != null && item1.shouldShareUri()) {
                if(s.length() > 0) {
                    s = s + " ";
                }

                s = s + item1.getUri();
            }
        }
        else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            s = this.getTrackLabel(this.playlist.getCurrentItem());
        }

        if(s.length() == 0) {
            s = this.getString(R.string.listening_to, ShareHelper.getStationName(this, this.themeId));
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", s);
        return intent;
    }

    /**
     * Swaps the refresh action for an indeterminate progress view. If the menu is not built yet,
     * the request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if(this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshPending = false;
        }
        else {
            this.refreshPending = true;
        }
    }

    /**
     * Clears both the spinner and any request still waiting.
     */
    final void hideRefreshProgress() {
        if(this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }

        this.refreshPending = false;
    }

    /**
     * Brings the title, time and buttons back in line with the service, but only when the service
     * holds this activity's playlist. The title is taken from the service only while titleView is
     * null, which playTrack and onStop arrange. A position of -1 shows 0:00. While playing,
     * positionUpdater is posted one second later on the time view, and only if that view has been
     * looked up.
     */
    final void refreshPlaybackState() {
        if(this.audioService == null || !this.isPlayingPlaylist()) {
            return;
        }

        if(this.audioService.hasActiveTrack()) {
            if(this.titleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getPosition();
            if(position != -1) {
                this.setTimeText(TimeFormatter.formatTime(position));
            }
            else {
                this.setTimeText("0:00");
            }

            if(this.audioService.isPlaying()) {
                if(this.timeView != null) {
                    this.timeView.postDelayed(this.positionUpdater, 1000L);
                }
            }
        }
        else {
            this.setTimeText("0:00");
        }

        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * The playlist goes into the manager's static slot before SAVE starts, because the intent
     * carries only the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122217.PlaylistManager.action.SAVE", null, this, Radio122217_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122217_playlist.json");
        Radio122217_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play sends the activity's playlist to the service again and starts at its current index, or
     * 0 without a playlist. Pause and stop only fire the service's actions. Previous and next go
     * through the service only when it holds this activity's playlist. Otherwise they move the
     * local current index and redraw the list, and the next play starts from there.
     */
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.syncPlaylist();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            }
            else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if(id == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if(this.playlist != null) {
                    this.playlist.moveToPrevious();
                    BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                    if(listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if(this.playlist != null) {
                    this.playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                    if(listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if(id == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL switches to SEQUENTIAL, so the box always
                // toggles between the two.
                if(this.getPlaybackOrder() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaybackOrder(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaybackOrder(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
                // starts from OFF.
                switch(this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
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
     * The item ID holds the list row and the group ID holds the action, and the row plus
     * playlistOffset gives the playlist index. Groups 1 to 3 set ringtone, notification and alarm
     * (types 1, 2 and 4) when enabled. Group 4 shares, 6 fetches info, 11 and 12 download with and
     * without autoplay, and 13 cancels a download. Groups 14 and 15 play, 16 and 17 pause or stop
     * the current track, 18 resets cached progress and 19 deletes the cached copy. Other groups
     * and ID -1 go to the superclass.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if(index != -1) {
            int position = index + this.playlistOffset;
            switch(item.getGroupId()) {
                case 1: {
                    if(this.ringtoneEnabled) {
                        this.setRingtone(position, 1);
                    }
                    break;
                }
                case 2: {
                    if(this.notificationEnabled) {
                        this.setRingtone(position, 2);
                    }
                    break;
                }
                case 3: {
                    if(this.alarmEnabled) {
                        this.setRingtone(position, 4);
                    }
                    break;
                }
                case 4: {
                    if(this.shareEnabled) {
                        Intent intent = null;
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if(audioItem != null) {
                                String trackLabel = this.getTrackLabel(audioItem);
                                if(trackLabel.length() == 0) {
                                    trackLabel = this.getString(R.string.listening_to, ShareHelper.getStationName(this, this.themeId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", trackLabel);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // fetch for pendingItem.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Only cacheable items that are not live streams are downloaded. The cache
                        // service is called directly when present; otherwise an intent starts it
                        // with the same URI and autoplay choice.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrack(position);
                    break;
                }
                case 15: {
                    this.playTrack(position);
                    break;
                }
                case 16: {
                    if(this.audioService != null) {
                        boolean currentPlaylist = false;
                        if(this.playlist != null) {
                            if(this.playlist.matches(this.audioService.getPlaylist())) {
                                currentPlaylist = true;
                            }

                            // Acts only on the row that is the current track of this activity's
                            // playlist while the service holds it; any other row is ignored.
                            if(currentPlaylist && this.playlist.isCurrentIndex(position)) {
                                this.audioService.syncPlaylist();
                                this.audioService.setResumeEnabled(false);
                                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if(this.audioService != null) {
                        boolean currentPlaylist = false;
                        if(this.playlist != null) {
                            if(this.playlist.matches(this.audioService.getPlaylist())) {
                                currentPlaylist = true;
                            }

                            if(currentPlaylist && this.playlist.isCurrentIndex(position)) {
                                this.audioService.syncPlaylist();
                                this.audioService.setResumeEnabled(false);
                                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    if(this.audioService != null && this.playlist != null) {
                        boolean cacheUpdated = false;
                        boolean currentPlaylist = false;
                        if(this.playlist.matches(this.audioService.getPlaylist())) {
                            currentPlaylist = true;
                        }

                        // For the current track the service resyncs and refreshes its playlist
                        // before the cached progress for the item's key is set to 0. For any other
                        // row only the progress is reset, which needs the cache service. The list
                        // is redrawn only when one of these ran.
                        if(currentPlaylist && this.playlist.isCurrentIndex(position)) {
                            cacheUpdated = true;
                            this.audioService.syncPlaylist();
                            this.audioService.setResumeEnabled(false);
                            this.audioService.refreshPlaylist();
                            if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemKey(position), 0);
                            }
                        }
                        else if(this.cacheService != null) {
                            cacheUpdated = true;
                            this.cacheService.setProgress(this.playlist.getItemKey(position), 0);
                        }

                        if(cacheUpdated) {
                            BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                            if(listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteCached(audioItem.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        
        // Puts the radio player bar into the stub. setInflatedId(-1) lets the inflated layout keep
        // its own ID, so the player bar views can be found by ID.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if(view == null) {
                stub.setVisibility(View.GONE);  //when player bar is missing
            }
            else {
                TextView textView = (TextView)view.findViewById(R.id.track_title);
                if(textView != null) {
                    try {
                        textView.setTextColor(Color.parseColor("#bebebe"));
                    } catch(IllegalArgumentException e) {
                      // keep the default color
                    }
                }
            }
        }
      
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
      
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
      
        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
      
        // Set when a saved info fetch is being restored; it makes the playlist load below use an
        // age of 0.
        boolean startedDownload = false;
        if(this.themeId == -1) {
            this.themeId = ShareHelper.getThemeId(this);
        }
        
        ActionBar bar = this.getSupportActionBar();
        if(bar != null) {
            ShareHelper.setupActionBar(bar, false, styler.getTitle(this, "list"));
            ShareHelper.applyTheme(this, bar, this.themeId);
        }
        
        ListView listView = this.getListView();
        this.registerForContextMenu(listView);
        View frosting = this.findViewById(R.id.background_frosting);
        if(frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }

        // Restores the dialog, title and refresh state written by onSaveInstanceState, and shows
        // the saved title again at once.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                startedDownload = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // updateListView autostarts only on a fresh launch, not after a recreation.
        this.initialLaunch = savedInstanceState == null;
        // If the manager is not already loading, an expandable playlist is loaded with a one-day
        // max age (86,400,000 ms = 24 h), or 0 when the info dialog or a fetch is being restored.
        // A non-expandable playlist is built straight from the resource arrays and shown at once.
        // While a load is running, only the refresh flags are set on a fresh launch, and the
        // spinner is shown if an expansion is under way.
        if(!Radio122217_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio122217_track_types, R.array.Radio122217_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !startedDownload ? 86400000L : 0L);
            }
            else {
                PlaylistExpander expander = new PlaylistExpander(this);
                this.playlist = expander.setFolder("Radio122217/radio_playlist_502729_504518_122217").setTracks(this, R.array.Radio122217_track_files, R.array.Radio122217_track_titles, R.array.Radio122217_track_descriptions, R.array.Radio122217_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaybackOrder()).setRepeatMode(RepeatMode.OFF).setActivityClassName(this.getClass().getName()).build();
                this.updateListView(listView);
            }
        }
        else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio122217_track_types, R.array.Radio122217_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio122217_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        this.setVolumeControlStream(3);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        UiHelper.apply(this);
        WindowManager window = (WindowManager)this.getSystemService("window");
        Display display = window.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Each entry uses the list row as its item ID and the action as its group, which
     * onContextItemSelected reads back. The info entry appears only when the row has an item, and
     * the ringtone entry also needs a phone. An invalid index gives an empty menu with no header.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + this.playlistOffset;
        AudioItem trackName = null;
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            trackName = this.playlist.getItem(position);
            if(trackName != null) {
                menu.setHeaderTitle(trackName.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory. Dialog 2 is the info dialog built around a newly inflated
     * infoView. Dialog 3 is an indeterminate progress dialog with its own cancel listener. Android
     * calls onPrepareDialog each time one is shown, and that is where 2 and 3 get their content.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 0: {
                dialog = DialogFactory.create(this);
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.infoView).setPositiveButton(17039370, new Radio122217OkClickListener(this)).setOnCancelListener(new Radio122217InfoCancelListener(this)).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Radio122217ProgressCancelListener(this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * The share item is kept only when shareMenuEnabled, with its provider preloaded with the
     * current share text. The refresh item is kept only when needRefreshAction, and a spinner
     * requested before the menu existed is shown now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
                if(provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(this.buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any info fetch and drops the pending item, the service reference and the artwork so
     * none outlives the activity.
     */
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        if(this.artView != null) {
            this.artView.setImageDrawable(null);
            this.artView.setBackgroundDrawable(null);
            this.artView = null;
        }
    }

    /**
     * Negative track indexes are ignored; otherwise tapping a row plays it.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int trackIndex = position + this.playlistOffset;
        if(trackIndex >= 0) {
            this.playTrack(trackIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Refresh saves the scroll state first, so updateListView can restore it when the expanded
     * list arrives. The shuffle items leave handled false, so they also reach ShareHelper and
     * possibly the superclass. The repeat items count as handled only when a playlist exists.
     * Whatever neither this switch nor ShareHelper handles goes to the superclass, and a
     * ShareHelper hit returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.stop: {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.buildShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaybackOrder(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaybackOrder(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
        }

        if(!handled && !ShareHelper.handleOptionsItem(this, item)) {
            handled = super.onOptionsItemSelected(item);
        }
        else {
            handled = true;
        }

        return handled;
    }

    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, so updateListView can restore it later.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2 each section shows its heading, separator and text only when its string is
     * non-empty, and hides all three otherwise. A missing title shows a placeholder instead. A
     * present description also posts Radio122217ScrollToBottom on the scroll view.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.infoView != null) {
                TextView titleText = (TextView)this.infoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.infoView.findViewById(R.id.artist_heading);
                View line = this.infoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.infoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.infoView.findViewById(R.id.album_heading);
                line = this.infoView.findViewById(R.id.album_line);
                text = (TextView)this.infoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.infoView.findViewById(R.id.year_heading);
                line = this.infoView.findViewById(R.id.year_line);
                text = (TextView)this.infoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.infoView.findViewById(R.id.shoutcast_heading);
                line = this.infoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.infoView.findViewById(R.id.description_heading);
                line = this.infoView.findViewById(R.id.description_line);
                text = (TextView)this.infoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Radio122217ScrollToBottom(this, scrollView));
                        }
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3) {
            // For dialog 3 the fetch for pendingItem starts here. A live stream fetches metadata
            // only when isNewTrack reports its URI as new; otherwise empty metadata is shown at
            // once. An asset track reads the asset file, and any other track is fetched over HTTP.
            // Without a pending item a notifier is posted instead.
            AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.getTrackType().isLiveStream()) {
                    if(this.isNewTrack(item.getUri())) {
                        this.pendingItem = item;
                        Radio122217StreamInfoCallback streamCallback = new Radio122217StreamInfoCallback(this, item);
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{item.getUri()});
                    }
                    else {
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    Radio122217ProbeCallback callback = new Radio122217ProbeCallback(this, item);
                    if(item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.pendingTask = assetTask;

                        try {
                            String path = item.getUri();
                            String folder = this.playlist.getFolder();
                            // Example: folder Radio122217/x with URI a.mp3 opens
                            // Radio122217/x/a.mp3; a null or empty folder uses the URI alone.
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch(IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Radio122217IoErrorNotifier(this, item));
                            }
                        }
                    }
                    else {
                        HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
                        this.pendingTask = httpTask;
                        httpTask.execute(new String[]{item.getUri()});
                    }
                }
            }
            else if(this.handler != null) {
                this.handler.post(new Radio122217NoTrackNotifier(this));
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to the activity, a manager status of EXPANDED runs the expansion again and SAVED
     * reloads with the one-day age; other statuses leave the list alone.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Radio122217_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Kept until onResume, which applies it to the list once the list exists and then clears
        // it.
        this.listState = inState.getParcelable("listState");
    }

    protected void onResume() {
        super.onResume();
        if(this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, the pending fetch item, the dialog strings, the refresh flags and the
     * status text under the keys onCreate reads back. The dialog scroll offset is saved only while
     * the info dialog is showing and its view exists.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ShareHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested stops a second bind while the first is pending; onStop resets it only
        // after an actual unbind.
        if(!this.connected && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playerConnection, 1);
        }

        IntentFilter filter;
        // Each receiver is registered only when not already set, and onStop unregisters and nulls
        // it so the next start registers a new one.
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivitro.usahits.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Radio122217$AudioServiceReceiver(this);
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio122217$SetRingtoneReceiver(this);
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivitro.usahits.Radio122217.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio122217$PlaylistManagerReceiver(this);
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Returns early while audioService is still null or holds another playlist.
        this.refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels infoTask and
     * unbinds if connected. It unregisters the three receivers so the next onStart registers them
     * again. titleView and seekBar are cleared so they are looked up again, and any spinner or
     * waiting spinner request is dropped.
     */
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable) {
            if(!Radio122217_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        if(this.connected) {
            this.unbindService(this.playerConnection);
            this.connected = false;
            this.bindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    protected void onUserLeaveHint() {
    }
}
