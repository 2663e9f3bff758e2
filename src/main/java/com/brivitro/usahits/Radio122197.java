/*
 * Shows a fixed radio playlist in a list screen and steers the audio service from it. onCreate
 * either builds the playlist from resource arrays or, when those arrays are expandable, has
 * Radio122197_PlaylistManager load or expand it, with results returning as broadcasts. onStart
 * binds the audio service and registers the audio, ringtone and playlist receivers, and onStop
 * reverses each step. In between, buttons, menus and the context menu send action intents to the
 * service, while the receivers update the title, time, seek bar and buttons through the helpers
 * here. Shuffle and repeat choices go to shared preferences.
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

public class Radio122197 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Content of dialog 2; it is inflated in onCreateDialog, filled in onPrepareDialog, and null
     * until that dialog is first created.
     */
    private View trackInfoView;
    private Radio122197$PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private BackgroundTask2 loadTask;
    /**
     * Text for the track info dialog. applyTrackInfo writes these fields, onSaveInstanceState
     * saves them and onCreate restores them, so the dialog survives recreation; a null or empty
     * field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view; it is captured at save time only while the dialog
     * is showing.
     */
    int trackInfoScrollY;
    /**
     * True only when onCreate ran without saved state; refreshList uses it once to decide whether
     * to start track 0, then clears it.
     */
    boolean firstLaunch;
    PendingTask expandTask;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and reapplied after recreation.
     */
    String statusText;
    /**
     * List scroll state saved in onSaveInstanceState and applied once in onResume, after the
     * adapter exists.
     */
    private Parcelable listState;
    /**
     * Added to list positions to turn them into playlist indexes in clicks and the context menu;
     * the constructor sets it to 0.
     */
    private int listOffset;
    /**
     * Cached lookup of the title view. Clearing it in playTrack or onStop makes the next
     * updateNowPlaying rewrite the title from the service.
     */
    private TextView trackTitleView;
    SeekBar seekBar;
    TextView currentTimeView;
    private ImageView artView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single reused toast, so quick successive messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Whether the track resource arrays call for expansion by the manager. It decides between
     * loading and building in place, and whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo;
    /**
     * serviceConnected and bindRequested together keep onStart and playTrack from binding twice;
     * onStop clears both after unbinding.
     */
    boolean serviceConnected;
    boolean cacheServiceBound;
    private boolean bindRequested;
    private static ActionBarStyler themeHelper = new ActionBarStyler();
    /**
     * -1 means not yet resolved; onCreate fills it from ShareHelper.
     */
    int themeStyle;
    private int rotation;
    /**
     * Refresh menu item. It is captured in onCreateOptionsMenu only when needRefreshAction is set
     * and is null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu shows
     * the spinner then.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * These flags gate both the matching context menu entries and their handling; the constructor
     * enables only sharing.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    boolean blinkVisible;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * The activity's playlist. It can be a different object from the service's playlist, and
     * isPlaylistPlaying compares the two with isSamePlaylist.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * Item whose track info is being fetched; non-null means a lookup is in flight. It is saved
     * with the instance state so that a recreated activity knows a lookup was running.
     */
    AudioItem gettingItem;
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares an incoming string with this value, and it is saved across recreation.
     */
    volatile String lastHtml;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private final Handler handler;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Radio122197$AudioServiceReceiver audioServiceReceiver;
    private Radio122197$SetRingtoneReceiver ringtoneReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean sDebugEnabled = true;

    /**
     * Makes the time view blink while playback is paused; the receivers and restorePausedState
     * start and stop it.
     */
    ProgressTicker controller;
    /**
     * updateNowPlaying posts this runnable to run one second later while the service plays.
     */
    Runnable progressTicker;

    public Radio122197() {
        super();
        this.listOffset = 0;
        this.serviceConnected = false;
        this.bindRequested = false;
        this.themeStyle = -1;
        this.handler = new Handler();
        this.rotation = -1;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuEnabled = false;
        this.blinkVisible = false;
        // The connections, controller and ticker are built here so that they exist before onStart
        // binds the service.
        this.audioConnection = new Radio122197AudioServiceConnection(this);
        this.cacheConnection = new Radio122197CacheServiceConnection(this);
        this.controller = new ProgressTicker(new ControllerListener(this));
        this.progressTicker = new ProgressTicker2(this);
    }

    /**
     * Puts an indeterminate spinner in the refresh item, or defers it when the options menu has
     * not been created yet.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Restores the refresh item and drops any deferred spinner request, so a later
     * onCreateOptionsMenu does not show the spinner again.
     */
    final void hideRefreshProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView((View)null);
        }

        this.progressPending = false;
    }

    /**
     * Builds share text for one item: the title plus a bracketed list of whichever of artist,
     * album and year are non-empty, then the URI when the item shows it, all inside the
     * listening_to string. For title Song, artist A, year 1999 and no album the label is Song (A,
     * 1999). With no title the label is the URI, or empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        String trackName;
        if(item != null) {
            trackName = item.getTitle();
            if(trackName != null && trackName.length() > 0) {
                String artistText = item.getArtist();
                String albumText = item.getAlbum();
                String yearText = item.getYear();
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                label = trackName;
                if(hasArtist || hasAlbum || hasYear) {
                    label = trackName + " (";
                    if(hasArtist) {
                        label = label + artistText;
                        if(hasAlbum) {
                            label = label + ", " + albumText;
                        }

                        if(hasYear) {
                            label = label + ", " + yearText;
                        }
                    } else if(hasAlbum) {
                        label = label + albumText;
                        if(hasYear) {
                            label = label + ", " + yearText;
                        }
                    } else if(hasYear) {
                        label = label + yearText;
                    }

                    label = label + ")";
                }

                // The URI is appended after a space only when the item opts in.
                if(item.showsUri()) {
                    if(label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + item.getUri();
                }
            } else {
                trackName = item.getUri();
                if(trackName != null && trackName.length() > 0) {
                    label = item.getUri();
                } else {
                    label = "";
                }
            }
        }

        // Even an empty label or a null item goes through the listening_to format.
        trackName = this.getString(R.string.listening_to, new Object[]{label});
        return trackName;
    }

    /**
     * Looks the time view up on first use; a missing view makes the call do nothing.
     */
    void setTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Starts the track at a playlist index. It moves the playlist cursor, hands the playlist to
     * the service and sends a play intent carrying the index. The item is read from the list
     * adapter, so adapter positions must match playlist indexes.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Dropping the cached title view makes the next updateNowPlaying set the title from
            // the service.
            this.trackTitleView = null;
            // Without a connection the service is bound with flag 1 (BIND_AUTO_CREATE); with one,
            // the display is refreshed at once.
            if(!this.serviceConnected) {
                this.bindRequested = true;
                this.bindService(playIntent, this.audioConnection, 1);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * Ignores null or empty messages. The shared toast is created once with LENGTH_SHORT (0), and
     * its text is swapped on each call.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * Play and pause share one slot. Pause shows only when the caller says playing and the service
     * holds this playlist; otherwise play shows. Both buttons are looked up lazily and skipped
     * when absent.
     */
    void updateControls(boolean isPlaying) {
        boolean visible = isPlaying && this.isPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Names a sound type code for messages; 1, 2 and 4 are the only accepted codes, and any other
     * value throws IllegalArgumentException.
     */
    private String describeSoundType(int type) {
        String name;
        switch(type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Asks SetRingtoneService to use a playlist item as the sound of the given type, after checks
     * in this order: external storage mounted, a playlist present, a valid index holding an item,
     * not a live stream, and a phone for type 1. Each failed check shows a long toast (1) and
     * sends nothing.
     */
    private void setAsSound(int index, int type) {
        String message;
        if("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.getTrackType().isLiveStream()) {
                        message = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.describeSoundType(type)});
                        Toast.makeText(this, message, 1).show();
                    } else if(!this.hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.describeSoundType(type)});
            Toast.makeText(this, message, 1).show();
        }

    }

    // Without a telephony service the device is assumed to be a phone.
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        if(tm != null) {
            int type = tm.getPhoneType();
            // Type 0 is PHONE_TYPE_NONE, the only value that counts as no phone.
            if(type == 0) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Chooses the share text in this order: the service's now-playing text (skipped when empty or
     * equal to the no-track string) plus the current item's URI when shown; otherwise, with no
     * service track, the label of the playlist's current item; finally the station name. For
     * example, a service track with no text and a hidden URI leaves the text empty, so the station
     * name is used.
     */
    private Intent buildShareIntent() {
        String text = "";
        if(this.audioService != null && this.audioService.hasTrack()) {
            String title = this.audioService.getNowPlayingText();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, new Object[]{title});
            }

            AudioItem item = this.audioService.getCurrentItem();
            if(item != null && item.showsUri()) {
                if(text.length() > 0) {
                    text = text + " ";
                }

                text = text + item.getUri();
            }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildTrackLabel(this.playlist.getCurrentItem());
        }

        if(text.length() == 0) {
            text = this.getString(R.string.listening_to, new Object[]{ShareHelper.getStationName(this, this.themeStyle)});
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        return intent;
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

    /**
     * Routes button clicks. Transport buttons send intents to the audio service, prev and next
     * move the local cursor when the service holds another playlist, and the shuffle and repeat
     * boxes cycle their mode with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            int trackIndex;
            Intent intent;
            if(id == R.id.play) {
                // Play first syncs the service to this playlist, so playback starts from the
                // activity's current index, or 0 when there is no playlist.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                // While the service holds this playlist it moves the track itself; otherwise only
                // the local cursor moves and the list is redrawn.
                if(this.isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else {
                String text;
                if(id == R.id.indicator_shuffle_box) {
                    // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                    if(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        text = this.getString(R.string.audio_shuffle_is_on);
                        this.setPlaylistMode(PlaylistMode.SHUFFLE, text);
                    } else {
                        text = this.getString(R.string.audio_shuffle_is_off);
                        this.setPlaylistMode(PlaylistMode.SEQUENTIAL, text);
                    }
                } else if(id == R.id.indicator_repeat_box) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist
                    // the cycle starts from OFF, so the next mode is ONE_TRACK.
                    RepeatMode mode = (this.playlist != null) ? this.playlist.getRepeatMode() : RepeatMode.OFF;
                    switch(mode) {
                        case OFF:
                            text = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(RepeatMode.ONE_TRACK, text);
                            break;
                        case ONE_TRACK:
                            text = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(RepeatMode.ALL_TRACKS, text);
                            break;
                        case ALL_TRACKS:
                            text = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(RepeatMode.OFF, text);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Applies a mode to both the activity's playlist and the service's playlist, which can be
     * separate objects, and stores it under PLAYLIST_MODE. commit writes synchronously. A null or
     * empty toast text keeps the change silent, as the menu entries use it.
     */
    private void setPlaylistMode(PlaylistMode mode, String toast) {
        if(this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
        }

        Playlist modePlaylist = null;
        if(this.audioService != null) {
            modePlaylist = this.audioService.getPlaylist();
        }

        if(modePlaylist != null) {
            modePlaylist.setPlaylistMode(mode);
        }

        SharedPreferences prefs = this.getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * Applies repeat the same way: to the service, then the local playlist, then REPEAT_MODE in
     * the same preferences file.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = this.getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * Menu item ids hold list positions, and adding listOffset turns them into playlist indexes,
     * so the offset must not change between building and choosing the menu. The group id picks the
     * action; an item id of -1 or an unknown group goes to the superclass. onCreateContextMenu
     * adds groups 1, 2, 3, 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean selectionHandled = true;
        int index = item.getItemId();
        if(index != -1) {
            index += this.listOffset;
            Intent intent;
            AudioItem audioItem;
            switch(item.getGroupId()) {
                // The permission flags are checked again here, not only when the menu is built.
                case 1:
                    if(this.ringtoneAllowed) {
                        this.setAsSound(index, 1);
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        this.setAsSound(index, 2);
                    }
                    break;
                // Group 3 maps to sound type 4, matching the codes in describeSoundType.
                case 3:
                    if(this.alarmAllowed) {
                        this.setAsSound(index, 4);
                    }
                    break;
                // Share builds a SEND intent for one item from its label, falling back to the
                // station name if the label is empty.
                case 4:
                    if(this.shareAllowed) {
                        intent = null;
                        if(this.playlist != null) {
                            audioItem = this.playlist.getItem(index);
                            if(audioItem != null) {
                                String text = this.buildTrackLabel(audioItem);
                                String shareText = text;
                                if(text.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{ShareHelper.getStationName(this, this.themeStyle)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Shows progress dialog 3, whose onPrepareDialog starts the info lookup for
                // gettingItem.
                case 6:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            this.gettingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live item, either directly through the bound cache
                // service or by starting that service with a DOWNLOAD intent. Group 11 passes true
                // where group 12 passes false, both as download's third argument and as the
                // AUTOPLAY extra.
                case 11:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if(audioItem != null && audioItem.isCacheable()) {
                            boolean isLive = audioItem.getTrackType().isLiveStream();
                            if(!isLive) {
                                if(this.cacheService != null) {
                                    this.cacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            if(audioItem.isCacheable()) {
                                boolean isLive = audioItem.getTrackType().isLiveStream();
                                if(!isLive) {
                                    if(this.cacheService != null) {
                                        this.cacheService.download(audioItem.getUri(), false, false);
                                    } else {
                                        intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
                                        intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                    this.playTrack(index);
                    break;
                case 15:
                    this.playTrack(index);
                    break;
                // Pause and stop apply only when the chosen row is the current track of the
                // service's playlist.
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.refresh();
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.refresh();
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Resets a track. If it is the service's current track, the service also forgets
                // it. Either way, the cached progress for its URI goes to 0 when the cache service
                // is bound, and the list is redrawn only if something changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean needBroadcast = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            needBroadcast = true;
                            this.audioService.refresh();
                            this.audioService.setAutoPlay(false);
                            this.audioService.clearCurrentTrack();
                            if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                        } else if(this.cacheService != null) {
                            needBroadcast = true;
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        }

                        if(needBroadcast) {
                            BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete uses the bound cache service when present, otherwise it starts the
                // service with a DELETE intent.
                case 19:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteCached(audioItem.getUri());
                            } else {
                                intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", audioItem.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    selectionHandled = super.onContextItemSelected(item);
            }
        } else {
            selectionHandled = super.onContextItemSelected(item);
        }

        return selectionHandled;
    }

    /**
     * Builds the screen, restores saved state, then obtains the playlist: built directly from
     * resources, loaded through the manager, or left to a manager job already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        // The stub is inflated with the controls layout, and setInflatedId(-1) (NO_ID) keeps the
        // inflated root's own id. If nothing inflates, the stub is hidden.
        ViewStub view = (ViewStub)this.findViewById(R.id.music_controls);
        if(view != null) {
            view.setLayoutResource(R.layout.radio_controls);
            view.setInflatedId(-1);
            View inflated = view.inflate();
            if(inflated == null) {
                view.setVisibility(View.GONE);
            } else {
                TextView titleText = (TextView)inflated.findViewById(R.id.track_title);
                if(titleText != null) {
                    try {
                        int color = Color.parseColor("#bebebe");
                        titleText.setTextColor(color);
                    } catch (IllegalArgumentException ignored) {
                        ;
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

        if(this.themeStyle == -1) {
            this.themeStyle = ShareHelper.getThemeStyle(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false, themeHelper.getTitle(this, "list"));
            ShareHelper.applyTheme(this, actionBar, this.themeStyle);
        }

        ListView listView = this.getListView();
        this.registerForContextMenu(listView);
        // firstLaunch lets refreshList autostart track 0 only on a fresh start, not after
        // recreation.
        if(savedInstanceState == null) {
            this.firstLaunch = true;
        } else {
            this.firstLaunch = false;
        }

        View frosting = this.findViewById(R.id.background_frosting);
        if(frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }

        boolean wasShowingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            String desc = "got mLastBad7Html: " + this.lastHtml;
            this.gettingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in flight or an open dialog counts as showing track info, which changes the
            // max age requested below.
            wasShowingTrackInfo = this.gettingItem != null || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title; setTrackTitle also stores it back into statusText.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle, expandability is read from the resource arrays. Expandable
        // playlists get the refresh action and are loaded with a max age of 86400000 ms (24
        // hours), or 0 when track info was showing. Other playlists are built in place with repeat
        // OFF and the current playlist mode, then shown at once.
        if(!Radio122197_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio122197_track_types, R.array.Radio122197_track_files);
            long maxAgeMillis;
            if(!this.showingTrackInfo && !wasShowingTrackInfo) {
                maxAgeMillis = 86400000L;
            } else {
                maxAgeMillis = 0L;
            }

            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(maxAgeMillis);
            } else {
                this.playlist = (new PlaylistBuilder(this)).setPath("Radio122197/radio_playlist_502729_504518_122197").fromResources(this, R.array.Radio122197_track_files, R.array.Radio122197_track_titles, R.array.Radio122197_track_descriptions, R.array.Radio122197_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
                this.refreshList(listView);
            }
        } else {
            // A manager job is still running. On a fresh start expandability is recomputed;
            // otherwise the restored flags stand. An expansion in progress shows the spinner,
            // which is deferred if the menu is not ready.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio122197_track_types, R.array.Radio122197_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio122197_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Volume keys control the music stream (3, STREAM_MUSIC) on this screen.
        this.setVolumeControlStream(3);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        UiHelper.init(this);
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Builds a menu only for a valid playlist index. The header is the item's title with a track
     * info entry, or a generic title when no item comes back. Item ids store the raw list
     * position, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + this.listOffset;
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dialog 0 comes from DialogFactory, dialog 2 is the track info view kept in trackInfoView,
     * and dialog 3 is an indeterminate progress dialog shown during a lookup. onPrepareDialog
     * fills dialog 2 and starts the lookup for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch(id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener3(this)).setOnCancelListener(new TrackInfoCancelListener3(this)).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener4(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the radio menu, then the default menu. The share entry stays only when
     * shareMenuEnabled is set, with its provider primed by buildShareIntent. The refresh entry
     * stays only when needRefreshAction is set, and a deferred spinner is shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem action = menu.findItem(R.id.share);
            if(action != null) {
                ShareActionProvider provider = (ShareActionProvider)action.getActionProvider();
                if(provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(this.buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info lookup with interruption, then drops the service reference and the
     * artwork drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.gettingItem = null;
        AudioService service = this.audioService;
        this.audioService = null;
        if(this.artView != null) {
            this.artView.setImageDrawable(null);
            this.artView.setBackgroundDrawable(null);
            this.artView = null;
        }

    }

    /**
     * A tap plays the row's track; negative indexes are ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = position + this.listOffset;
        if(index >= 0) {
            this.playTrack(index);
        }

        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Unhandled items fall to ShareHelper and then to the superclass. The shuffle entries leave
     * itemProcessed false, so they also reach both fallbacks after changing the mode. The repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemProcessed = false;
        Intent intent;
        switch(item.getItemId()) {
            case R.id.stop:
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                itemProcessed = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position before requesting a new expansion, so
                // refreshList can restore it.
                this.savePosition();
                this.expandPlaylist();
                itemProcessed = true;
                break;
            case R.id.share:
                this.startActivity(this.buildShareIntent());
                itemProcessed = true;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(PlaylistMode.SHUFFLE, (String)null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, (String)null);
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, (String)null);
                    itemProcessed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, (String)null);
                    itemProcessed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, (String)null);
                    itemProcessed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                itemProcessed = true;
                break;
        }

        if(!itemProcessed) {
            itemProcessed = ShareHelper.handleOptionsItem(this, item);
        }

        if(!itemProcessed) {
            itemProcessed = super.onOptionsItemSelected(item);
        }

        return itemProcessed;
    }

    /**
     * The scroll position is saved on every pause so refreshList can restore it later.
     */
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown. A missing title gets a
     * placeholder, and any other section with null or empty text has its heading, divider line and
     * text hidden. Dialog 3 starts the lookup for gettingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading1 = this.trackInfoView.findViewById(R.id.artist_heading);
                View line1 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView view8 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading1 != null) {
                        heading1.setVisibility(View.VISIBLE);
                    }

                    if(line1 != null) {
                        line1.setVisibility(View.VISIBLE);
                    }

                    if(view8 != null) {
                        view8.setText(this.trackInfoArtist);
                        view8.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading1 != null) {
                        heading1.setVisibility(View.GONE);
                    }

                    if(line1 != null) {
                        line1.setVisibility(View.GONE);
                    }

                    if(view8 != null) {
                        view8.setVisibility(View.GONE);
                    }
                }

                View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
                View line2 = this.trackInfoView.findViewById(R.id.album_line);
                TextView view9 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }

                    if(line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }

                    if(view9 != null) {
                        view9.setText(this.trackInfoAlbum);
                        view9.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }

                    if(line2 != null) {
                        line2.setVisibility(View.GONE);
                    }

                    if(view9 != null) {
                        view9.setVisibility(View.GONE);
                    }
                }

                View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
                View line3 = this.trackInfoView.findViewById(R.id.year_line);
                TextView view10 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading3 != null) {
                        heading3.setVisibility(View.VISIBLE);
                    }

                    if(line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }

                    if(view10 != null) {
                        view10.setText(this.trackInfoYear);
                        view10.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading3 != null) {
                        heading3.setVisibility(View.GONE);
                    }

                    if(line3 != null) {
                        line3.setVisibility(View.GONE);
                    }

                    if(view10 != null) {
                        view10.setVisibility(View.GONE);
                    }
                }

                View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView view11 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading4 != null) {
                        heading4.setVisibility(View.VISIBLE);
                    }

                    if(line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }

                    if(view11 != null) {
                        view11.setText(this.trackInfoShoutcast);
                        view11.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading4 != null) {
                        heading4.setVisibility(View.GONE);
                    }

                    if(line4 != null) {
                        line4.setVisibility(View.GONE);
                    }

                    if(view11 != null) {
                        view11.setVisibility(View.GONE);
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.description_heading);
                View line = this.trackInfoView.findViewById(R.id.description_line);
                TextView view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(this.trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The ScrollToBottom runnable is posted, so it runs on a later pass of the
                        // message queue, after the new text is set.
                        final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(sv != null) {
                            sv.post(new ScrollToBottom(this, sv));
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams are fetched only when isNewHtml accepts the URI; otherwise they are
            // shown with empty metadata. Other items are read from an asset or over HTTP. infoTask
            // holds the running task so onDestroy can cancel it.
            AudioItem item = this.gettingItem;
            if(item != null) {
                boolean isLive = item.getTrackType().isLiveStream();
                if(isLive) {
                    if(this.isNewHtml(item.getUri())) {
                        this.gettingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        this.infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.getUri()});
                    } else {
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.gettingItem = item;
                    InfoCallback2 callback = new InfoCallback2(this, item);
                    if(item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.infoTask = assetTask;

                        try {
                            String assetPath = item.getUri();
                            String assetFolder = this.playlist.getFolder();
                            // Asset paths get the playlist folder as a prefix when the folder is
                            // non-empty: folder tracks and URI a.mp3 open tracks/a.mp3.
                            if(assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.gettingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new IoErrorPoster2(this, item));
                            }
                        }
                    } else {
                        HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
                        this.infoTask = httpTask;
                        httpTask.execute(new String[]{item.getUri()});
                    }
                }
            } else if(this.handler != null) {
                // Without an item, the no-item message is posted so that it runs after
                // preparation.
                this.handler.post(new NoItemPoster2(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, the manager's stored status decides the refresh. EXPANDED requests
     * another expansion, SAVED reloads with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Radio122197_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Only keeps the list state; onResume applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        this.listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list state is applied once, after onCreate has set the adapter, then cleared.
        if(this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, under the same keys. gettingItem is written only when
     * non-null, and the track info scroll offset is refreshed from the live view only while the
     * dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if(this.gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once (START action, PLAYER_TYPE 3, flag 1) unless a connection or a
     * bind request already exists. It then registers each receiver that onStop cleared and
     * refreshes the display.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ShareHelper.applyStyle(this.getSupportActionBar(), this.themeStyle);
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if(!this.serviceConnected && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }

        // Each receiver is created and registered only while its field is null, matching the
        // unregister-and-null steps in onStop.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio122197$AudioServiceReceiver(this);
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio122197$SetRingtoneReceiver(this);
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brivitro.usahits.Radio122197.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio122197$PlaylistManagerReceiver(this);
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.updateNowPlaying();
    }

    /**
     * Refreshes the player display only while the service holds this playlist. The title is set
     * from the service only when the title view is not cached yet, and a position of -1 shows
     * 0:00. While the service plays, the progress ticker is posted to run one second later.
     */
    final void updateNowPlaying() {
        if(this.audioService != null && this.isPlaylistPlaying()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updateControls(this.audioService.isPlaying());
        }

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the load task, unbinds and resets both bind flags, unregisters the receivers, and
     * drops cached views so that they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio122197_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        if(this.serviceConnected) {
            this.unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // Hiding the spinner also drops any deferred spinner request.
        this.hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }

    /**
     * Asks the manager to load the stored JSON playlist no older than maxAge ms; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.brivitro.usahits.Radio122197.PlaylistManager.action.LOAD", null, this, Radio122197_PlaylistManager.class);
        loadIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122197_playlist.json");
        loadIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist goes through the manager's static
     * slot, which is set before the service starts.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.brivitro.usahits.Radio122197.PlaylistManager.action.SAVE", null, this, Radio122197_PlaylistManager.class);
        saveIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122197_playlist.json");
        Radio122197_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Puts a playlist built without resource entries (path, source, mode, repeat OFF, owner) into
     * the manager's slot and sends the resource array ids to fill it, asking for a save
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives. If the
     * builder returns null, a long toast shows and the list is redrawn with the current playlist.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.brivitro.usahits.Radio122197.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio122197_PlaylistManager.class);
        Playlist playlist = (new PlaylistBuilder(this)).setPath("Radio122197/radio_playlist_502729_504518_122197").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
        if(playlist != null) {
            Radio122197_PlaylistManager.setCurrentPlaylist(playlist);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122197_track_files);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122197_track_titles);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122197_track_descriptions);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122197_track_types);
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122197_playlist.json");
            expandIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(expandIntent);
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
            this.refreshList(this.getListView());
        }

    }

    /**
     * Creates the adapter on the first call and later swaps in the current playlist. It then
     * restores the saved scroll position: index and top offset, each 0 when none is stored.
     */
    void refreshList(ListView listView) {
        if(listView != null) {
            PlaylistAdapter adapter;
            if(this.getListAdapter() == null) {
                adapter = new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio122197);
                this.setListAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)this.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences pref = this.getPreferences(0);
            if(pref != null) {
                int index = pref.getInt("listIndex", 0);
                int top = pref.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }

            // On a fresh launch with both a playlist and a service available, track 0 starts when
            // the service is stopped, or paused on another playlist; a service paused on this
            // playlist stays paused. firstLaunch is cleared only once this check has run, so a
            // call made before the service connects leaves the check for later.
            if(this.firstLaunch && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }

                this.firstLaunch = false;
            }
        }

    }

    /**
     * True when the service holds this activity's playlist, whatever its play state; every
     * receiver branch and each display update depends on it.
     */
    final boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Stores the first visible row and its top offset (0 when no row is laid out), plus the
     * playlist's player state and current index when a playlist exists.
     */
    private void savePosition() {
        int position = this.getListView().getFirstVisiblePosition();
        View view = this.getListView().getChildAt(0);
        int offset = view == null?0:view.getTop();
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", position);
                editor.putInt("listTop", offset);
                if(this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    /**
     * Takes the mode from the activity's playlist, else from the service, else SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.getPlaylistMode();
            } else if(this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Null never counts as new; any other string that differs from lastHtml does.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Records the text in statusText first, so it is saved even when the title view is not found.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Marks the lookup finished, then posts the display update so it runs on the handler's thread
     * after the caller returns.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        this.infoTask = null;
        this.gettingItem = null;
        if(this.handler != null) {
            this.handler.post(new TrackInfoUpdater(this, item, metadata));
        }

    }

    /**
     * Returns OFF, the repeat mode the connections hand to the service on bind.
     */
    static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * The track info lookup has ended or was cancelled: nothing is in flight any more.
     */
    final void resetTrackInfo() {
        this.infoTask = null;
        this.gettingItem = null;
    }

    /**
     * A paused service found on connect gets the paused display: the time view blinks, as on a
     * Paused broadcast.
     */
    final void restorePausedState() {
        if(this.controller != null) {
            this.controller.startBlinking();
        }
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. Only metadata other
     * than the shared empty instance, compared by identity, adds the song title and the status
     * block. Artist, album and year are always cleared, and the description comes from the item.
     */
    void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        if(metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is placed under the item title after a blank line: Station plus Song
            // gives Station, two line separators, then Song.
            if(metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.getTitle();
            }

            // One line each for online status (a status of 0 gives the offline text), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())})).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.getPeakListeners())})).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.getMaxListeners())})).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.getBitrate())})).toString();
        } else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache
     * service's path for that URI.
     */
    boolean isCached(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getCachePath(uri)).exists();
    }

    // Hands a new playlist to the service, carrying over the track the service is currently on.
    void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.ensureInitialized();
                // matches is checked against the activity's field, not the argument. When they
                // match, the index is left alone. When the service holds an unrelated playlist,
                // the method returns without handing anything over.
                if(!current.matches((Object)this.playlist)) {
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    // The service's own index is kept only while its item is still the one
                    // playing; otherwise the playing item is searched for in the new playlist by
                    // identity, then by URI. For example, index 3 holding the playing item stays
                    // 3, and a playing item found at 5 in the new list gives 5. No match or no
                    // item gives -1, which leaves the new cursor unchanged.
                    if(index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state whether or not the
                // index was carried over.
                newPlaylist.setPlayerState(this.audioService.getState());
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refresh();
        }

    }
}
