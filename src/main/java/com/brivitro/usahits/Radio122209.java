/*
 * List screen for one radio station: it shows a playlist, drives a bound AudioService through
 * start-service intents and mirrors the service's state in the controls. The playlist is built
 * directly from resource arrays, or, when it is expandable, loaded and expanded by
 * Radio122209_PlaylistManager, whose broadcasts reach the receivers registered in onStart. onStart
 * binds the service and registers three receivers. onStop saves the playlist, unbinds the service
 * and unregisters the receivers, so all of that exists only while the activity is started. The
 * static helpers give the receivers access to private members.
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

public class Radio122209 extends SherlockListActivity implements View.OnClickListener {
    private static boolean enableFeature = true;
    private static ActionBarStyler actionBarStyler = new ActionBarStyler();
    /**
     * Theme id; -1 means not read yet, and onCreate fills it from ShareHelper.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null before binding and after onDestroy; isPlayingPlaylist checks it before the prev and
     * next branches of onClick use it.
     */
    AudioService audioService;
    /**
     * Playlist shown in the list. It may be a different object from the service's playlist; the
     * two are compared with isSameAs.
     */
    Playlist playlist;
    /**
     * Cached title view. playTrackAt and onStop set it to null, and updateNowPlaying takes null as
     * the signal to rewrite the title.
     */
    private TextView trackTitle;
    TextView timeCurrent;
    SeekBar seekBar;
    private ImageView albumArt;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    boolean serviceBound = false;
    /**
     * Stops onStart and playTrackAt from binding a second time while a bind is pending; onStop
     * clears it when it unbinds.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for menu entries. With these values, of the sound and share entries, only
     * the share context item is offered, and onCreateOptionsMenu removes the share menu item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * Set only on a fresh start with no saved bundle; the first complete adapter refresh may then
     * start track 0 and clears the flag.
     */
    boolean initialRefresh;
    private Radio122209$AudioServiceReceiver audioServiceReceiver;
    private Radio122209$SetRingtoneReceiver setRingtoneReceiver;
    private Radio122209$PlaylistManagerReceiver playlistManagerReceiver;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Added to every list position before the playlist is indexed; it stays 0 here, so positions
     * map directly to playlist indexes.
     */
    private int listOffset = 0;
    private MenuItem refreshMenuItem;
    private ServiceConnection playbackConnection = new PlaybackServiceConnection4(this);
    private PlaylistCacheTask playlistCacheTask;
    /**
     * True when the playlist comes through the manager (load or expand) rather than being built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Spinner requested before the refresh menu item existed; onCreateOptionsMenu shows it once
     * the item is there.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    AudioCacheService audioCacheService;
    boolean audioCacheServiceBound;
    /** Blink phase of the time view while paused. */
    boolean showBlinkView;
    private ServiceConnection cacheConnection = new CacheServiceConnection10(this);
    /**
     * Ticker around the blink task: startBlinking starts it on pause and stopBlinking stops it on
     * the other states.
     */
    ProgressTicker progressTicker = new ProgressTicker(new ControlsBlinkTask(this));
    /**
     * Posted by updateNowPlaying to run 1000 ms later while the service is playing.
     */
    Runnable progressRunnable = new Radio122209ProgressUpdater(this);
    /**
     * List scroll state saved in onSaveInstanceState and applied once in onResume.
     */
    private Parcelable listState;
    private boolean retainingConfiguration;
    PendingTask pendingTask;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the receivers compare
     * it with no_track.
     */
    String statusText;
    /**
     * URI that isNewHtml compares against; stream metadata is fetched only for a different URI. It
     * is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. It is saved in the bundle while non-null, and
     * postTrackInfo clears it when the fetch ends.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Scroll offset of the track info dialog, saved and restored with the activity.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Texts of the track info dialog, filled by applyTrackInfo and read by onPrepareDialog; a null
     * or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean serviceStarted;

    /**
     * Builds "title (album, artist, year)" from the non-empty parts only, appends the URI when the
     * item asks for it, and wraps the result in the listening_to string. Example: title "Song", no
     * album, artist "Band", year "1999" give "Song (Band, 1999)". With no title, the URI alone is
     * used; with a null item, or no title and no URI, the argument passed to listening_to is
     * empty.
     */
    private String buildNowPlayingText(AudioItem it) {
        StringBuilder stringbuilder = new StringBuilder();

        if (it != null) {
            String title = it.getTitle();
            if (title != null && title.length() > 0) {
                String album = it.getAlbum();
                String artist = it.getArtist();
                String year = it.getYear();
                boolean validAlbum = album != null && album.length() > 0;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validYear = year != null && year.length() > 0;

                // Start with the title
                stringbuilder = new StringBuilder(title);

                // If we have album, artist, or year, add them in parentheses
                if (validAlbum || validArtist || validYear) {
                    stringbuilder.append(" (");
                    if (validAlbum) {
                        stringbuilder.append(album);
                        if (validArtist) {
                            stringbuilder.append(", ").append(artist);
                        }
                        if (validYear) {
                            stringbuilder.append(", ").append(year);
                        }
                    } else if (validArtist) {
                        stringbuilder.append(artist);
                        if (validYear) {
                            stringbuilder.append(", ").append(year);
                        }
                    } else if (validYear) {
                        stringbuilder.append(year);
                    }
                    stringbuilder.append(")");
                }

                // Append the item's URI if the item asks for it
                if (it.isUriVisible()) {
                    String uri = it.getUri();
                    // A title is present on this path, so the builder is never empty here and the
                    // space always separates the URI from the text before it.
                    if (stringbuilder.length() > 0) {
                        stringbuilder.append(" ");
                    }
                    stringbuilder.append(uri);
                }
            } else {
                // If no title, use the URI if available
                String uri = it.getUri();
                if (uri != null && uri.length() > 0) {
                    stringbuilder = new StringBuilder(it.getUri());
                }
            }
        }

        return getString(R.string.listening_to, stringbuilder.toString());
    }

    /**
     * Asks SetRingtoneService to install item i as sound type j: 1, 2 or 4, the values
     * getSoundTypeName accepts. It refuses with a toast when storage is not mounted, there is no
     * playlist or item, the item is a live stream, or j is 1 on a device without telephony. Any
     * other j makes getSoundTypeName throw, but only on the two toast paths that call it.
     */
    private void setAsSound(int i, int j) {
        String s = Environment.getExternalStorageState();
        // Only the exact state "mounted" passes; read-only or removed storage is refused.
        if ("mounted".equals(s)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioitem = null;
                // An out-of-range index leaves the item null, which gives the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(i)) {
                    audioitem = playlist.getItem(i);
                }

                if (audioitem != null) {
                    if (audioitem.getTrackType().isStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(j)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && j == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the type;
                        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(j)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks the playlist manager to load the saved JSON playlist, passing l as the
     * MAX_AGE_MILLISECS extra. onCreate passes one day or 0, and onRestart passes one day. The
     * receiver handles the resulting PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long l) {
        Intent intent = new Intent("com.brivitro.usahits.Radio122209.PlaylistManager.action.LOAD", null, this, Radio122209_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122209_playlist.json");
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, then
     * restores the list position stored by saveListPosition. On a fresh start it may also start
     * track 0. While the playlist or the service is still null, initialRefresh stays set, so a
     * later refresh can still start playback; it is cleared once that check has run.
     */
    private void refreshListAdapter(ListView listview) {
        if (listview != null) {
            PlaylistAdapter playlistadapter = null;
            if (getListAdapter() == null) {
                playlistadapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122209);
                setListAdapter(playlistadapter);
            } else {

                playlistadapter = (PlaylistAdapter) getListAdapter();
                if (playlistadapter != null) {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                int i = sharedpreferences.getInt("listIndex", 0);
                int j = sharedpreferences.getInt("listTop", 0);
                // Index and pixel offset default to 0, so with nothing saved the list opens at its
                // top.
                getListView().setSelectionFromTop(i, j);
            }
            if (initialRefresh && playlist != null && audioService != null) {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so an idle service is enough on its own, while a
                // stopped service also needs a different playlist.
                if (audioService.isIdle() || audioService.isStopped() && !flag) {
                    playTrackAt(0);
                }
                initialRefresh = false;
            }
        }
    }

    private void postTrackInfo(AudioItem audioitem, StreamMetadata streammetadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new PlaybackPlayTask(this, audioitem, streammetadata));
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * separate objects. It stores the mode's name under PLAYLIST_MODE in the AudioActivity
     * preferences and shows s as a toast when it is non-empty.
     */
    private void setPlaylistMode(PlaylistMode playlistmode, String s) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistmode);
        }
        // This local shadows the field; from here on, playlist means the service's copy.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.setPlaylistMode(playlistmode);
        }
        SharedPreferences sharedpreferences = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, stores its name under
     * REPEAT_MODE, and shows s as a toast when it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatmode);
        }
        SharedPreferences sharedpreferences = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Shows one of the play and pause buttons: pause only when flag is true and this playlist is
     * the one the service plays, so a service playing another playlist still shows play here. The
     * views are looked up lazily because they come from the ViewStub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1 = flag && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag1) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag1) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI counts as not new, and
     * onPrepareDialog then posts empty metadata instead of fetching.
     */
    private boolean isNewHtml(String s) {
        boolean flag = false;
        if (s != null && !s.equals(lastBadHtml)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Starts track i: marks it current, hands the playlist to the service and sends the service's
     * play action with the index. If the service is not bound yet, the same intent is used to bind
     * it; otherwise the now-playing display is refreshed at once. While audioService is null
     * nothing is sent, but the playlist's current index still moves.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioItem audioitem = (AudioItem) getListAdapter().getItem(i);
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncState();
            audioService.setResumable(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", i);
            startService(intent);
            // Nulling the title view makes updateNowPlaying write the new track's text instead of
            // keeping the old title.
            trackTitle = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    static String formatTime(int i) {
        return TimeFormatter.format(i);
    }

    /**
     * This and the static methods below let the receivers and helper classes reach private members
     * or reset fields; the resetting helpers return the value they assign.
     */
    static void refreshList(Radio122209 radioactivity, ListView listview) {
        radioactivity.refreshListAdapter(listview);
    }

    // Fills the track info dialog fields from the item and, if present, the stream metadata.
    static void applyTrackInfo(Radio122209 radioactivity, AudioItem audioitem, StreamMetadata streammetadata) {
        // The comparison is by reference with the object StreamMetadata.empty() returns.
        if (streammetadata != null && streammetadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (streammetadata.getSongTitle().length() > 0) {
                // The song title follows the item title after an empty line; for example, item
                // "Jazz FM" and song "Tune" give "Jazz FM", a blank line, then "Tune".
                radioactivity.trackInfoTitle = audioitem.getTitle() + property + property + streammetadata.getSongTitle();
            } else {
                radioactivity.trackInfoTitle = audioitem.getTitle();
            }
            // Five lines: online or offline, where any non-zero status counts as online; current
            // and unique listeners; peak listeners; maximum listeners; and bitrate.
            radioactivity.trackInfoShoutcast = new StringBuilder()
                    .append(streammetadata.getStatus() != 0
                            ? radioactivity.getString(R.string.metadata_status_online)
                            : radioactivity.getString(R.string.metadata_status_offline)).append(property)
                    .append(radioactivity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streammetadata.getCurrentListeners()),
                            Integer.valueOf(streammetadata.getUniqueListeners()))).append(property)
                    .append(radioactivity.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streammetadata.getPeakListeners()))).append(property)
                    .append(radioactivity.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streammetadata.getMaxListeners()))).append(property)
                    .append(radioactivity.getString(R.string.metadata_bitrate,
                            Integer.valueOf(streammetadata.getBitrate()))).toString();
        } else {
            radioactivity.trackInfoTitle = audioitem.getTitle();
            radioactivity.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so those dialog sections stay hidden and only
        // title, Shoutcast and description can show.
        radioactivity.trackInfoArtist = "";
        radioactivity.trackInfoAlbum = "";
        radioactivity.trackInfoYear = "";
        radioactivity.trackInfoDescription = audioitem.getDescription();
    }

    static boolean usesVideo() {
        return false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the cache file for that
     * URI exists.
     */
    static boolean isCached(Radio122209 radioactivity, String s) {
        return radioactivity.audioCacheService != null && s != null && s.length() > 0
                && new File(radioactivity.audioCacheService.getCacheFilePath(s)).exists();
    }

    static void dispatchTrackInfo(Radio122209 radioactivity, AudioItem audioitem, StreamMetadata streammetadata) {
        radioactivity.postTrackInfo(audioitem, streammetadata);
    }

    // Hands the playlist to the service, keeping the service's current track selected.
    static void attachPlaylist(Radio122209 radioactivity, Playlist playlist1) {
        if (radioactivity.audioService == null || playlist1 == null) {
            return;
        }
        Playlist playlist = radioactivity.audioService.getPlaylist();
        if (playlist != null) {
            Playlist.prepare();
            // When the service's playlist matches the activity's current playlist, no index is
            // moved. Otherwise only a service playlist that isSameAs the new one is followed; any
            // other playlist returns without attaching the new one.
            if (!playlist.matches(radioactivity.playlist)) {
                if (!playlist.isSameAs(playlist1)) {
                    return;
                }
                // Starts from the service playlist's current index. If that is -1 or no longer
                // holds the service's current item, the item is looked up in the new playlist with
                // indexOf and then by URI, and a null current item leaves -1.
                int j = playlist.getCurrentIndex();
                if (j == -1 || !AudioItem.sameItem(playlist.getItem(j), radioactivity.audioService.getCurrentItem())) {
                    AudioItem audioitem = radioactivity.audioService.getCurrentItem();
                    if (audioitem != null) {
                        j = playlist1.indexOf(audioitem);
                        if (j == -1) {
                            j = playlist1.indexOfUri(audioitem.getUri());
                        }
                    } else {
                        j = -1;
                    }
                }
                // An index still at -1 or out of range leaves the new playlist's current index as
                // it was.
                if (playlist1.isValidIndex(j)) {
                    playlist1.setCurrentIndex(j);
                }
            }
            // The playback state is copied whenever the service had a playlist, including the
            // matches branch.
            playlist1.setState(radioactivity.audioService.getState());
        }
        // With no service playlist, the new playlist is attached directly, without copying an
        // index or state.
        radioactivity.audioService.setPlaylist(playlist1);
        radioactivity.audioService.syncState();
    }

    static void showPlaying(Radio122209 radioactivity, boolean flag) {
        radioactivity.updatePlayPauseButtons(flag);
    }

    static boolean usesProgressTime() {
        return true;
    }

    static boolean checkNewHtml(Radio122209 radioactivity, String s) {
        return radioactivity.isNewHtml(s);
    }

    static boolean usesNowPlayingText() {
        return true;
    }

    static int resetTrackInfoScroll(Radio122209 radioactivity) {
        radioactivity.trackInfoScrollY = 0;
        return 0;
    }

    static boolean usesAudioCache() {
        return false;
    }

    static AudioItem clearPendingItem(Radio122209 radioactivity) {
        radioactivity.pendingItem = null;
        return null;
    }

    static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    static TrackInfoTask clearInfoTask(Radio122209 radioactivity) {
        radioactivity.infoTask = null;
        return null;
    }

    /**
     * Stops the ticker and forces the time view visible so it is not left hidden mid-blink. It
     * does nothing until the time view has been looked up.
     */
    static void stopBlinking(Radio122209 radioactivity) {
        if (radioactivity.progressTicker != null && radioactivity.timeCurrent != null) {
            radioactivity.progressTicker.stop();
            radioactivity.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    static void showTime(Radio122209 radioactivity, String s) {
        radioactivity.setTimeText(s);
    }

    /**
     * Looks the seek bar up if needed, then zeroes the seek bar and the time text.
     */
    static void resetProgress(Radio122209 radioactivity) {
        if (radioactivity.seekBar == null) {
            radioactivity.seekBar = (SeekBar) radioactivity.findViewById(R.id.seekbar);
        }
        if (radioactivity.seekBar != null) {
            radioactivity.seekBar.setProgress(0);
        }
        radioactivity.setTimeText("0:00");
    }

    static void startBlinking(Radio122209 radioactivity) {
        if (radioactivity.progressTicker != null) {
            radioactivity.progressTicker.start();
        }
    }

    static void playFirstTrack(Radio122209 radioactivity) {
        radioactivity.playTrackAt(0);
    }

    static boolean clearInitialRefresh(Radio122209 radioactivity) {
        radioactivity.initialRefresh = false;
        return false;
    }

    static PendingTask clearPendingTask(Radio122209 radioactivity) {
        radioactivity.pendingTask = null;
        return null;
    }

    static void releaseCache(Radio122209 radioactivity) {
        radioactivity.audioCacheService = null;
    }

    /**
     * Reuses one Toast, created on first use, and only changes its text; null or empty text shows
     * nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names. 3 and any other value throw
     * IllegalArgumentException; for example, 3 gives "Invalid type: 3".
     */
    private String getSoundTypeName(int i) {
        Object obj = null;
        switch (i) {
            case 1:
                obj = getString(R.string.ringtone);
                break;

            case 2:
                obj = getString(R.string.notification_sound);
                break;

            case 4:
                obj = getString(R.string.alarm_sound);
                break;

            case 3:
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
        }

        return ((String) (obj));
    }

    private void setTimeText(String s) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(s);
        }
    }

    /**
     * Records the text in statusText even when the view is not found, so it is saved and restored
     * with the activity.
     */
    final void setTrackTitle(String s) {
        statusText = s;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(s);
        }
    }

    /**
     * Builds a playlist for the station folder without adding tracks, with the current mode and
     * repeat OFF, and publishes it as the manager's current playlist. It then asks the manager to
     * fill it from the four resource arrays and save it. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives. When no playlist can be built, a toast is shown and
     * the list is refreshed with the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122209_PlaylistManager.class);
        PlaylistExpander playlistexpander = new PlaylistExpander(this);
        Playlist playlist1 = playlistexpander.setFolder("Radio122209/radio_playlist_502729_504518_122209").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        if (playlist1 != null) {
            Radio122209_PlaylistManager.setCurrentPlaylist(playlist1);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122209_track_files);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122209_track_titles);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122209_track_descriptions);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122209_track_types);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122209_playlist.json");
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Takes the mode from the activity playlist, then from the service, and falls back to
     * SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistmode = null;
        if (playlistmode == null) {
            if (playlist != null) {
                playlistmode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistmode = audioService.getPlaylistMode();
            } else {
                playlistmode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistmode;
    }

    /**
     * Stores the first visible row and its pixel top so refreshListAdapter can restore the scroll
     * position, plus the playlist's state and current index. It is called from onPause and before
     * a refresh.
     */
    private void saveListPosition() {
        int i = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int j = 0;
        if (view != null) {
            j = view.getTop();
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                editor.putInt("listTop", j);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service plays that same
     * playlist.
     */
    final boolean isPlayingPlaylist() {
        boolean flag = false;
        if (audioService != null && playlist != null) {
            flag = playlist.isSameAs(audioService.getPlaylist());
        }
        return flag;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a reported phone type of 0,
     * TelephonyManager.PHONE_TYPE_NONE, returns false.
     */
    private boolean hasTelephony() {
        boolean flag = true;
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonymanager != null && telephonymanager.getPhoneType() == 0) {
            flag = false;
        }
        return flag;
    }

    /**
     * Prefers the service's current track: listening_to with its now-playing text unless that text
     * is no_track, then the URI when it is visible. For example, text "X" and visible URI "u" give
     * listening_to("X") followed by " u". Without a service track it uses the playlist's current
     * item through buildNowPlayingText. If the text is still empty, the station name is shared.
     */
    private Intent buildShareIntent() {
        String s = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String s1 = audioService.getNowPlayingText();
            if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
                s = getString(R.string.listening_to, s1);
            }
            AudioItem audioitem = audioService.getCurrentItem();
            if (audioitem != null && audioitem.isUriVisible()) {
                if (s.length() > 0) {
                    s = (new StringBuilder()).append(s).append(" ").toString();
                }
                s = (new StringBuilder()).append(s).append(audioitem.getUri()).toString();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioitem1 = playlist.getCurrentItem();
            s = buildNowPlayingText(audioitem1);
        }
        if (s.length() == 0) {
            s = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", s);
        return intent;
    }

    /**
     * If the menu item does not exist yet, the request is kept in refreshPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears refreshPending, so a spinner stopped before the menu existed is not shown later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Acts only for the playlist the service is playing. It sets the title when the view is unset
     * and shows the position, or 0:00 when the position is -1 or there is no track. While the
     * service plays, it posts progressRunnable to run 1000 ms later.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int i = audioService.getPosition();
                if (i != -1) {
                    setTimeText(TimeFormatter.format(i));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist as the manager's current one before starting the SAVE action,
     * since the intent carries only the file name.
     */
    final void requestPlaylistSave() {
        Intent intent = new Intent("com.brivitro.usahits.Radio122209.PlaylistManager.action.SAVE", null, this, Radio122209_PlaylistManager.class);
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122209_playlist.json");
        Radio122209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    protected void onActivityResult(int i, int j, Intent intent) {
        super.onActivityResult(i, j, intent);
    }

    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            Intent intent = null;
            if (i == R.id.play) {

                // Play attaches the playlist to the service again and starts the current index
                // with player type 3; the index is 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncState();
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j = 0;
                    if (playlist != null) {
                        j = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", j);
                    intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                // When the service plays another playlist, prev only moves this playlist's current
                // index and redraws the rows; nothing is sent to the service.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter baseadapter = (BaseAdapter) getListAdapter();
                        if (baseadapter != null) {
                            baseadapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.next) {
                // Like prev: next goes to the service only for its own playlist, and otherwise
                // advances this playlist with AdvanceReason.MANUAL.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter baseadapter = (BaseAdapter) getListAdapter();
                        if (baseadapter != null) {
                            baseadapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so the next press turns
                // shuffle off.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // cycle starts from OFF, and setRepeatMode then updates only the service.
                RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }

    }

    /**
     * Item ids are raw list positions, set in onCreateContextMenu, shifted here by listOffset. The
     * group id picks the action: 1 to 3 set sounds, 4 shares, 6 opens the track info progress
     * dialog, and 11 to 19 handle downloads and playback. Group 10, unknown groups and id -1 go to
     * the superclass. Every handled group returns true, even when a feature flag blocked the
     * action.
     */
    public boolean onContextItemSelected(android.view.MenuItem menuitem) {
        int i = menuitem.getItemId();
        if (i != -1) {
            AudioItem audioitem;
            i += listOffset;
            int j = menuitem.getGroupId();
            switch (j) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(i, 1);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        setAsSound(i, 2);
                    }
                    break;

                // Group 3 maps to sound type 4, since getSoundTypeName rejects 3.
                case 3:
                    if (alarmEnabled) {
                        setAsSound(i, 4);
                    }
                    break;

                case 4:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioitem = playlist.getItem(i);
                            if (audioitem != null) {
                                String text = buildNowPlayingText(audioitem);
                                String s = text;
                                if (text.length() == 0) {
                                    s = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", s);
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

                case 6:
                    if (playlist != null) {
                        audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            audioitem.getTrackType().isStream();
                            pendingItem = audioitem;
                            // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch
                            // for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 10:
                default:
                    return super.onContextItemSelected(menuitem);

                case 11:
                    if (playlist != null) {
                        audioitem = playlist.getItem(i);
                        // Only downloadable, non-stream items are fetched: directly through a
                        // bound cache service, or else with a DOWNLOAD intent. Groups 11 and 12
                        // differ only in the autoplay flag, which is true for 11.
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioitem.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        audioitem = playlist.getItem(i);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.getUri(), false, false);
                            } else {
                                Intent intent1 = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.brivitro.usahits.extra.FROM_URI", audioitem.getUri());
                                intent1.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                                startService(intent1);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            audioCacheService.cancelDownload(audioitem.getUri());
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track.
                case 14:
                    playTrackAt(i);
                    break;

                case 15:
                    playTrackAt(i);
                    break;

                case 16:
                    // Pause (16) and stop (17) act only when this playlist is the one playing and
                    // i is its current track.
                    if (audioService != null && playlist != null) {
                        boolean flag = playlist.isSameAs(audioService.getPlaylist());
                        boolean flag1 = false;
                        if (flag) {
                            flag1 = playlist.isCurrent(i);
                        }
                        if (flag1) {
                            audioService.syncState();
                            audioService.setResumable(false);
                            Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent2);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean flag2 = playlist.isSameAs(audioService.getPlaylist());
                        boolean flag3 = false;
                        if (flag2) {
                            flag3 = playlist.isCurrent(i);
                        }
                        if (flag3) {
                            audioService.syncState();
                            audioService.setResumable(false);
                            Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent3);
                        }
                    }
                    break;

                // Resets the item's cache progress to 0. If it is the current track of the playing
                // playlist, the service's track is cleared first. Rows are redrawn only when
                // something changed.
                case 18:
                    boolean flag4 = false;
                    if (audioService != null && playlist != null) {
                        boolean flag5 = playlist.isSameAs(audioService.getPlaylist());
                        boolean flag6 = false;
                        if (flag5) {
                            flag6 = playlist.isCurrent(i);
                        }
                        if (flag6) {
                            audioService.syncState();
                            audioService.setResumable(false);
                            audioService.clearCurrentTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(i), 0);
                            }
                            flag4 = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(i), 0);
                            flag4 = true;
                        }
                        if (flag4) {
                            BaseAdapter listadapter = (BaseAdapter) getListAdapter();
                            if (listadapter != null) {
                                listadapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            // Deletes the cached file through the bound service, or else with a
                            // DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioitem.getUri());
                            } else {
                                Intent intent4 = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.brivitro.usahits.extra.FROM_URI", audioitem.getUri());
                                startService(intent4);
                            }
                        }
                    }
                    break;
            }
        } else {
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and the action bar, and restores the saved dialog
     * and title state. It then starts loading an expandable playlist, or builds a fixed playlist
     * from resources and shows it. When a manager load or expansion is already running, it only
     * restores flags and the spinner and waits for the broadcasts.
     */
    public void onCreate(Bundle bundle) {
        View view;
        super.onCreate(bundle);

        setContentView(R.layout.audio_list);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            viewstub.setInflatedId(-1);
            View stubview = viewstub.inflate();
            if (stubview == null) {
                viewstub.setVisibility(View.GONE);
            } else {
                TextView title = (TextView) stubview.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        title.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // non-fatal color issue
                    }
                }
            }
        }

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
            ShareHelper.setupActionBar(actionBar, false, actionBarStyler.getTitle(this, "list"));
            ShareHelper.styleActionBar(this, actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7f333333);
        }

        boolean hasShownInfo = false;

        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            String debugMsg = "got mLastBad7Html: " + this.lastBadHtml;

            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing info.
            hasShownInfo = this.pendingItem != null ? true : this.showingTrackInfo;

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(this.statusText);
            }

            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may start playback automatically in refreshListAdapter.
        initialRefresh = (bundle == null);

        // --- Handle playlist loading and expansion ---
        if (!Radio122209_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122209_track_types, R.array.Radio122209_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; when track info was showing or being fetched before
                // recreation, the age is 0.
                long maxAge = (!this.showingTrackInfo && !hasShownInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays and
                // shown without the manager.
                this.playlist = new PlaylistExpander(this)
                        .setFolder("Radio122209/radio_playlist_502729_504518_122209")
                        .addTracks(this, R.array.Radio122209_track_files,
                                R.array.Radio122209_track_titles,
                                R.array.Radio122209_track_descriptions,
                                R.array.Radio122209_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                refreshListAdapter (listView);
            }
        } else {
            // After recreation the bundle has already restored these flags; a fresh start
            // recomputes them.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122209_track_types, R.array.Radio122209_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio122209_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(3);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        UiHelper.init(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Menu item ids carry the raw list position, and onContextItemSelected adds listOffset.
     * Groups: 6 track info (only for a real item), 1 ringtone (needs telephony), 2 notification, 3
     * alarm, 4 share. An invalid position or no playlist adds nothing beyond the superclass
     * entries.
     */
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo) contextmenuinfo;
        int i = adaptercontextmenuinfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.getTitle());
                contextmenu.add(6, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_track_info);
            } else {

                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextmenu.add(1, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                contextmenu.add(4, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory. Dialog 2 is the track info alert, whose fields
     * onPrepareDialog fills. Dialog 3 is the indeterminate progress dialog shown while info loads.
     * Other ids go to the superclass.
     */
    protected Dialog onCreateDialog(int i) {
        Dialog dialog = null;
        switch (i) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 1:
            default:
                dialog = super.onCreateDialog(i);
                break;

            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its texts
                // and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogClickListener3(this)).setOnCancelListener(new DialogCancelListener3(this));
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new LoadCancelListener(this));
                break;
        }
        return dialog;
    }

    /**
     * Inflates the station menu and then the default menu; share is removed unless
     * shareMenuEnabled is set. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested earlier is started now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider shareprovider = (ShareActionProvider) share.getActionProvider();
                if (shareprovider != null) {
                    shareprovider.setShareHistoryFileName("share_history.xml");
                    shareprovider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        menuinflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {

                showRefreshProgress();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track info task and drops the references to the service, the pending item
     * and the album art drawables.
     */
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (albumArt != null) {
            albumArt.setImageDrawable(null);
            albumArt.setBackgroundDrawable(null);
            albumArt = null;
        }
    }

    /**
     * Negative adjusted positions are ignored; any other position starts playback.
     */
    protected void onListItemClick(ListView listview, View view, int i, long l) {
        int j = i + listOffset;
        if (j >= 0) {
            playTrackAt(j);
        }
        super.onListItemClick(listview, view, i, l);
    }

    /**
     * flag marks items handled here. The shuffle items, and the repeat items when there is no
     * playlist, leave it false, so they are also passed to ShareHelper and possibly to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag = false;
        switch (menuitem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                flag = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                flag = true;
                break;

            case R.id.share:
                Intent sendIntent = buildShareIntent();
                startActivity(sendIntent);
                flag = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {

                    setRepeatMode(RepeatMode.OFF, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {

                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {

                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    flag = true;
                }
                break;

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;
        }
        if (flag || ShareHelper.handleMenuItem(this, menuitem)) {
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(menuitem);
        }
        return flag;
    }

    /**
     * Saves the list position and the playback index every time the activity leaves the
     * foreground.
     */
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfiguration = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, Shoutcast, description) shows only when its
     * text is non-empty, and the title falls back to track_has_no_title. For dialog 3 it starts
     * the fetch: streams use MetadataFetchTask unless the URI equals lastBadHtml; assets are read
     * through an AssetFileDescriptor under the playlist folder; other items use HttpTrackInfoTask.
     */
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                        textview.setText(trackInfoTitle);
                    } else {
                        textview.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview1 != null) {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview1 != null) {
                        textview1.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view1 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview2 != null) {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview2 != null) {
                        textview2.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview3 != null) {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview3 != null) {
                        textview3.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview4 != null) {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview4 != null) {
                        textview4.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                view1 = trackInfoView.findViewById(R.id.description_line);
                TextView textview5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview5 != null) {
                        textview5.setText(trackInfoDescription);
                        textview5.setVisibility(View.VISIBLE);
                        ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the scroll task runs after the view has been laid out.
                            scrollview.post(new ScrollToPositionTask4(this, scrollview));
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview5 != null) {
                        textview5.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (i == 3) {

                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.getTrackType().isStream()) {
                        // A URI equal to lastBadHtml skips the fetch and shows the item with empty
                        // metadata.
                        if (isNewHtml(item.getUri())) {
                            pendingItem = item;
                            TrackLoadCallback3 cb1 = new TrackLoadCallback3(this, item);
                            MetadataFetchTask task1 = new MetadataFetchTask(cb1);
                            infoTask = task1;
                            task1.execute(new String[] {item.getUri()});
                        } else {
                            postTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback8 cb2 = new TrackInfoCallback8(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task2 = new AssetTrackInfoTask(cb2);
                            infoTask = task2;
                            try
                            {
                                String s = item.getUri();
                                String s1 = playlist.getFolder();
                                // The asset path is folder/uri; for example, folder "a" and uri
                                // "b.mp3" give "a/b.mp3". A null or empty folder leaves the uri
                                // alone.
                                if (s1 != null && !"".equals(s1)) {
                                    s = (new StringBuilder()).append(s1).append("/").append(s).toString();
                                }
                                task2.execute(new AssetFileDescriptor[] {getAssets().openFd(s)});
                            } catch (IOException ie) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // TrackInfoUpdater3 is posted instead.
                                ie.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    TrackInfoUpdater3 up = new TrackInfoUpdater3(this, item);
                                    handler.post(up);
                                }
                            }
                        } else {
                            HttpTrackInfoTask task3 = new HttpTrackInfoTask(cb2);
                            infoTask = task3;
                            task3.execute(new String[] {
                                    item.getUri()
                            });
                        }
                    }
                } else if (handler != null) {

                    // With no pending item, an error toast task is posted.
                    TrackInfoErrorToast et = new TrackInfoErrorToast(this);
                    handler.post(et);
                }
            }

        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, it reads the manager's saved status: after EXPANDED it expands
     * again, after SAVED it reloads with a one-day maximum age, and other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Radio122209_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list state is applied once and then cleared, so a later resume does not jump back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    public Object onRetainNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, the pending info item, the dialog texts and scroll, the refresh flags
     * and the title so onCreate can rebuild the same screen; the keys must match the ones onCreate
     * reads.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        if (pendingItem != null) {

            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with player type 3 unless it is bound or a bind is pending. It registers
     * each of the three receivers once, since a null field means not registered, and refreshes the
     * now-playing display.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);

        ShareHelper.applyTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            Intent bindintent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);

            bindintent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            bindService(bindintent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter intentfilter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.brivitro.usahits.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio122209$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {

                registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio122209$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {

                registerReceiver(setRingtoneReceiver, intentfilter1);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.brivitro.usahits.Radio122209.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio122209$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentfilter2);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache task. It then unbinds the service and unregisters the receivers that onStart set
     * up, and drops cached views so they are looked up again on the next start.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio122209_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (playlistCacheTask != null) {

            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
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
        // A null title view also makes the next updateNowPlaying write the title again.
        trackTitle = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

}
