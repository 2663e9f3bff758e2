/*
 * Shows a radio playlist as a list, binds to AudioService to play it, and keeps the now-playing
 * controls in step through three receivers registered in onStart and unregistered in onStop. The
 * playlist is built straight from resource arrays or, when expandable, loaded, expanded and saved
 * by Radio122207_PlaylistManager, which reports back by broadcast while the list itself passes
 * through the manager's static current playlist. Rows, buttons and menus turn into intents for
 * AudioService, AudioCacheService, SetRingtoneService or the manager. Track info uses dialog 3 as
 * progress while a task fetches, then dialog 2 built from the trackInfo fields.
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

public class Radio122207 extends SherlockListActivity
    implements View.OnClickListener
{
    private static boolean logEnabled = true;
    /**
     * Shared by all instances; supplies the action bar title in onCreate.
     */
    private static ActionBarStyler actionBarStyler = new ActionBarStyler();

    /**
     * Registered in onStart, unregistered and set to null in onStop; null means not registered.
     */
    private Radio122207$PlaylistManagerReceiver playlistReceiver;

    /**
     * The list shown and given to the service. It stays null until a load, an expansion or the
     * resource build supplies one, so most methods check it; PlaylistManagerReceiver replaces it.
     */
    Playlist playlist;
    /**
     * True only for an activity created without saved state; refreshList clears it after its one
     * auto-play check, once both playlist and service exist.
     */
    boolean isFirstLaunch;
    /**
     * Saved and restored under the LastBad7Html key; a live stream whose URI equals it is shown
     * without a fetch, see hasChangedHtml.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being looked up; saved as GettingTrackInfo so a recreated activity
     * loads the playlist with no age limit. showTrackInfo and resetLoadingState clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled in onDestroy and cleared when its result is shown.
     */
    TrackInfoTask loadingTask;
    /**
     * With these start values the share context entry is offered while the ringtone, notification
     * and alarm entries are not added; showShareAction chooses between the share action provider
     * and removing the share item.
     */
    private boolean showShareAction = false;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private View trackInfoView;
    /**
     * Set when refresh progress is asked for before refreshItem exists; onCreateOptionsMenu shows
     * the progress then. Saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes through the manager; onRestart and onStop act on the manager only
     * when true.
     */
    private boolean playlistIsExpandable;

    /**
     * -1 means not read yet; onCreate reads it once from ShareHelper.
     */
    int themeId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showingTrackInfo and the texts below feed dialog 2; setTrackInfo fills the texts, and they
     * are saved across recreation together with the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; the receivers
     * compare it with the no_track text.
     */
    String statusText;

    /**
     * onStart binds only when neither flag is set, so a pending bind is not repeated; onStop
     * clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The bound service; null until connected and after onDestroy, so most uses check it first.
     */
    AudioService audioService;
    AudioCacheService cacheService;

    private Radio122207$AudioServiceReceiver audioReceiver;
    private Radio122207$SetRingtoneReceiver ringtoneReceiver;

    boolean cacheServiceBound;
    boolean blinkVisible = false;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Package-visible so the receivers can update them; both are looked up lazily, and onStop sets
     * seekBar to null.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView artView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null until the options menu keeps its refresh item; showRefreshProgress falls back to
     * progressPending while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Created with the activity, so the runnables posted to it run on the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Blinks the time while paused; the receivers and restorePausedState start it and the
     * receivers stop it.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnableAlt3(this));

    /**
     * Scroll state from onSaveInstanceState or onRestoreInstanceState, applied once in onResume.
     */
    private Parcelable listState;
    /**
     * Added to a row position to get the playlist index; at 0 the two are equal.
     */
    private int listOffset;

    /**
     * Reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    private ServiceConnection audioConnection = new PlayerServiceConnectionAlt2(this);

    private ServiceConnection cacheConnection = new CacheServiceConnectionAlt3(this);

    /**
     * Posted one second ahead by updateNowPlayingUi while the service plays.
     */
    Runnable progressUpdater = new ProgressUpdateRunnableAlt2(this);

    /**
     * Builds the "listening to" text for an item. Title "Song" with album "A" and year "C"
     * gives "Song (A, C)"; if showsUri() is true, a space and the URI follow. With no title, the
     * URI alone is used, with no parentheses. A null item formats an empty title.
     */
    private String getDisplayTitle(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            title = item.getTitle();

            // With no title the URI stands alone, so it gets no parentheses and is not appended a
            // second time.
            if (title == null || title.length() <= 0)
            {
                title = item.getUri();

                if (title == null || title.length() <= 0)
                {
                    title = "";
                }
            }
            else
            {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of album, artist and year is
                // non-empty, so no "()" is ever added.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    // For example album A and artist B with no year give "Song (A, B)", artist B
                    // with year C gives "Song (B, C)", and year C alone gives "Song (C)".
                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.showsUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.getUri();
                }
            }
        }

        // The built title is the format argument of listening_to, also for a null item.
        String text = getString(R.string.listening_to, title);

        return text;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set first, as every findViewById below searches it.
        setContentView(R.layout.audio_list);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            // The stub takes the radio controls layout; an inflated id of -1 lets the inflated
            // view keep the id from that layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);

            View controls = viewStub.inflate();

            if (controls == null)
            {
                viewStub.setVisibility(View.GONE);
            }
            else
            {
                // This local shadows the field, which stays null here and is found later by
                // setTrackTitle.
                TextView trackTitleView = (TextView) controls.findViewById(R.id.track_title);

                if (trackTitleView != null)
                { 
                    try 
                    {
                        trackTitleView.setTextColor(Color.parseColor("#bebebe"));
                    } 
                    catch (IllegalArgumentException e)
                    {
                        // Keep the default text color
                    }
                }
            }
        }

        // Each button is found at most once and this activity handles its clicks in onClick; a
        // button missing from the layout is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        if (themeId == -1)
        {
            themeId = ShareHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            ShareHelper.setupActionBar(actionBar, false, actionBarStyler.getTitle(this, "list"));
            ShareHelper.applyTheme(this, actionBar, themeId);
        }

        // Long presses on rows open the menu built in onCreateContextMenu.
        ListView listView = getListView();
        
        registerForContextMenu(listView);

        View background = findViewById(R.id.background_frosting);

        if (background != null)
        {
            background.setBackgroundColor(0x7f333333);
        }

        boolean trackInfoPending;

        // The keys read here are the ones onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            String message = "got mLastBad7Html: " + lastBadHtml;

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a lookup was running or its dialog was shown; the playlist is then loaded
            // with a max age of 0.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved text goes back through setTrackTitle, so statusText is set too.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        isFirstLaunch = savedInstanceState == null;

        // Three paths: the manager idle with an expandable list loads it through the manager; the
        // manager idle with a plain list builds it here from resource arrays; the manager already
        // busy leaves playlist null until its broadcast arrives.
        if (!Radio122207_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio122207_track_types, R.array.Radio122207_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                // One day, unless track info is being shown
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

                // The list arrives later through PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which
                // starts an expansion; until then playlist stays null.
                loadPlaylist(maxAge);
            }
            else
            {
                // Built in one go from the track resource arrays, with repeat off and the mode
                // from getPlaylistMode.
                playlist = new PlaylistExpander(this).
                        setFolder("Radio122207/radio_playlist_502729_504518_122207").
                        fromResources(
                                this,
                                R.array.Radio122207_track_files,
                                R.array.Radio122207_track_titles,
                                R.array.Radio122207_track_descriptions,
                                R.array.Radio122207_track_types).
                        setSource(PlaylistSource.AUTOMATIC).
                        setPlaylistMode(getPlaylistMode()).
                        setRepeatMode(RepeatMode.OFF).
                        setOwnerClass(getClass().getName()).
                        build();

                // The first refreshList also runs the auto-play check, which acts only once the
                // service is bound.
                refreshList(listView);
            }
        }
        else
        {
            // On recreation these flags come from the saved state read above.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio122207_track_types, R.array.Radio122207_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            // An expansion already running shows progress; PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status ends it.
            if (Radio122207_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        UiHelper.setup(this);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);
        ShareHelper.updateActionBar(getSupportActionBar(), themeId);

        // Read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested)
        {
            // Set before binding, so a second onStart before the connection does not bind again.
            bindRequested = true;

            Intent intent = new Intent("com.brivitro.usahits.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null; onStop unregisters and nulls it, so each
        // start registers it once.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brivitro.usahits.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio122207$AudioServiceReceiver(this);

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio122207$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio122207$PlaylistManagerReceiver(this);

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls up to date; does nothing until the service is bound and plays this
        // list.
        updateNowPlayingUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }

    @Override
    public void onBackPressed()
    {
        ActivityLifecycleHelper.onBackPressed(this);

        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();

        // Saves the scroll position to preferences on each pause, for refreshList to restore.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Cleared after use, so a later resume does not move the list back.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list has a manager status to act on.
        if (playlistIsExpandable)
        {
            ActivityLifecycleHelper.onRestart();

            // EXPANDED starts a new expansion, SAVED reloads with a limit of 86400000 ms (one
            // day), and any other status does nothing.
            PlaylistStatus status = Radio122207_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved here unless the manager is already saving or expanding it.
        if (playlistIsExpandable && !Radio122207_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A pending cache refresh is cancelled and dropped.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Unbinds only when bound; clearing bindRequested lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views found lazily are dropped; the next setTrackTitle or receiver call looks them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // Clears both the refresh action view and progressPending.
        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService service = audioService;

        // A running info lookup is cancelled and the pending item dropped.
        if (loadingTask != null)
        {
            loadingTask.cancel(true);
            loadingTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // Drawables are detached from the art view before it is dropped.
        if (artView != null)
        {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    private void saveListState()
    {
        // Saves the first visible row and the pixel offset of its top, so refreshList can restore
        // the scroll with setSelectionFromTop; for example row 12 scrolled 30 px above the top is
        // saved as index 12, top -30.
        int index = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // An empty list has no child, so top is 0.
        int top = firstView == null ? 0 : firstView.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // Without a playlist only the scroll is written.
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously before returning.
                editor.commit();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Kept in the field as well as the bundle, so onResume can apply it.
        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        // Only a pending lookup writes GettingTrackInfo; without it the key restores as null.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while dialog 2 is shown and built; otherwise
        // TrackInfoScrollY restores as 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();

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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Applied in onResume, which runs after this.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	// Row position plus listOffset gives the playlist index; a negative result is ignored.
    	int offsetPosition = position + listOffset;
    	   	
    	if (offsetPosition >= 0)
        {
    		playTrack(offsetPosition);
        }
    	
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Without a bound service the press does nothing.
                if (audioService != null)
                {
                    // The service is given this list first, so it plays the shown one and not a
                    // list it held before.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the list's current index, or from 0 without a list.
                    playIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);

                    startService(playIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list it moves itself; otherwise only the list's
                // current index moves and the rows are redrawn, with nothing played.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                // playlist the mode counts as OFF, so the press gives ONE_TRACK.
                RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

                switch (repeatMode)
                {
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

    final boolean isPlayingPlaylist()
    {
        // True only when the service is bound, a playlist exists and the service holds the same
        // list; the audio receiver gates every broadcast on it.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    final void updateNowPlayingUi()
    {
        // Does nothing unless the service plays this list.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is read only while trackTitleView is null; playTrack clears it so the
                // next call here shows the new track, and after that broadcasts keep the title.
                if (trackTitleView == null)
                {
                    String name = audioService.getNowPlayingText();

                    setTrackTitle(name);
                }

                int position = audioService.getPosition();

                // A position of -1 shows "0:00".
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // The updater is posted on the time view, so it needs that view; it runs one
                    // second later.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when playing and the service plays this list; for example a service
        // playing another list passes true here but still shows play. Exactly one of the two
        // buttons is visible when both are found.
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    final void setTrackTitle(String text)
    {
        // Stored before the view lookup, so the text is saved and compared even when the view is
        // missing.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    void setTimeText(String text)
    {
        // Found once; onStop does not clear this view.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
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
                // Only the three RingtoneManager types used by the context menu have names; any
                // other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    boolean hasChangedHtml(String html)
    {
        // Null gives false; otherwise true when the value differs from lastBadHtml. For example
        // with lastBadHtml "u", "u" gives false and "v" gives true.
        boolean isChanged = html != null && !html.equals(lastBadHtml);

        return isChanged;
    }

    boolean isCached(String uri)
    {
        // False when the cache service is not bound or the URI is empty; otherwise true only if
        // the cache file exists.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCachedFilePath(uri)).exists();
    }

    private void showToast(String message)
    {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Created once with empty text; later calls only change its text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    final void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.brivitro.usahits.Radio122207.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio122207_PlaylistManager.class);

        // The shell list goes into the manager's static slot, while the resource array ids, the
        // file name and the save-after-expanding flag travel in the intent.
        Playlist createdPlaylist = new PlaylistExpander(this).
                setFolder("Radio122207/radio_playlist_502729_504518_122207").
                setSource(PlaylistSource.AUTOMATIC).
                setPlaylistMode(getPlaylistMode()).
                setRepeatMode(RepeatMode.OFF).
                setOwnerClass(getClass().getName()).
                build();

        if (createdPlaylist != null)
        {
            Radio122207_PlaylistManager.setCurrentPlaylist(createdPlaylist);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio122207_track_files);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio122207_track_titles);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio122207_track_descriptions);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio122207_track_types);
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                    "Radio122207_playlist.json");
            intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            // Progress lasts until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            showRefreshProgress();
        }
        else
        {
            // Without a built list the current one is shown again.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final PlaylistMode getPlaylistMode()
    {
        // Falls back to sequential when neither the playlist nor the service gives a mode
        PlaylistMode mode = null;

        if (mode == null)
        {
            // The activity's list is asked first, then the service.
            if (playlist != null)
            {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    final void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.brivitro.usahits.Radio122207.PlaylistManager.action.SAVE",
                null, this, Radio122207_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME",
                "Radio122207_playlist.json");

        // The manager takes the list from its static slot, so it is set before the intent starts;
        // playlist may be null here.
        Radio122207_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
                "com.brivitro.usahits.Radio122207.PlaylistManager.action.LOAD", null,
                this, Radio122207_PlaylistManager.class);

        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122207_playlist.json");
        // maxAge is in milliseconds, for example 86400000 for one day, or 0 from onCreate when
        // track info was pending.
        intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private Intent createShareIntent()
    {
        String text = "";

        // Text comes from the first of: the service's now-playing text, the playlist's current
        // item through getDisplayTitle, and the station name.
        if (audioService != null && audioService.hasCurrentTrack())
        {
            String title = audioService.getNowPlayingText();

            // The no_track placeholder is never shared.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            {
                text = getString(R.string.listening_to, title);
            }

            AudioItem audioItem = audioService.getCurrentItem();

            // The URI follows after a space, or stands alone when there was no usable title.
            if (audioItem != null && audioItem.showsUri())
            {
                if (text.length() > 0)
                {
                    text += " ";
                }

                text += audioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            text = getDisplayTitle(playlist.getCurrentItem());
        }

        // Any source left empty falls back to the station name.
        if (text.length() == 0)
        {
            text = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        return shareIntent;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean isSelected = false;
        // Item ids are row positions from onCreateContextMenu; the group id picks the action.
        int index = item.getItemId();

        if (index != -1)
        {
            // Row position plus listOffset gives the playlist index, as in onListItemClick.
            final int actualIndex = listOffset + index;

            switch (item.getGroupId())
            {
                // Set as ringtone
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        setSoundFromItem(actualIndex, RingtoneManager.TYPE_RINGTONE);
                    }

                    // The selection counts as handled even when the entry is disabled.
                    isSelected = true;
                    break;

                // Set as notification sound
                case 2:
                    if (notificationMenuEnabled)
                    {
                        setSoundFromItem(actualIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    isSelected = true;
                    break;

                // Set as alarm sound
                case 3:
                    if (alarmMenuEnabled)
                    {
                        setSoundFromItem(actualIndex, RingtoneManager.TYPE_ALARM);
                    }

                    isSelected = true;
                    break;

                // Share
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(actualIndex);

                            if (audioItem != null)
                            {
                                String text = getDisplayTitle(audioItem);

                                // Empty text falls back to the station name.
                                if (text.length() == 0)
                                {
                                    text = getString(
                                            R.string.listening_to,
                                            ShareHelper.getStationName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    isSelected = true;
                    break;

                // Track info
                case 6:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(actualIndex);

                        if (track != null)
                        {
                            track.getType().isLiveStream();

                            trackInfoItem = track;
                            // showDialog(3) shows the progress dialog; onPrepareDialog for id 3
                            // starts the lookup for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    isSelected = true;
                    break;

                // Cache and play
                case 11:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(actualIndex);

                        // Only cacheable items that are not live streams are downloaded; the bound
                        // cache service is called directly, otherwise an intent starts it with
                        // AUTOPLAY true.
                        if (track != null && track.isCacheable() && !track.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }
                    isSelected = true;
                    break;

                // Cache
                case 12:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(actualIndex);

                        if (track != null && track.isCacheable() && !track.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // Same as case 11 but with autoplay off.
                                cacheService.download(track.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    isSelected = true;
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(actualIndex);

                        if (track != null)
                        {
                            cacheService.cancelDownload(track.getUri());
                        }
                    }
                    isSelected = true;
                    break;

                // Play
                case 14:
                    playTrack(actualIndex);
                    isSelected = true;
                    break;

                case 15:
                    playTrack(actualIndex);
                    isSelected = true;
                    break;

                // Pause
                case 16:
                    if (audioService != null)
                    {
                        // Pauses only when the service plays this list and the chosen row is its
                        // current track.
                        boolean equal = isPlayingPlaylist();

                        if (playlist != null)
                        {
                            equal = equal && playlist.isCurrentIndex(actualIndex);
                        }

                        if (equal)
                        {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }

                    isSelected = true;
                    break;

                // Stop
                case 17:
                    if (audioService != null)
                    {
                        boolean equal = isPlayingPlaylist();

                        if (playlist != null)
                        {
                            equal = equal && playlist.isCurrentIndex(actualIndex);
                        }

                        if (equal)
                        {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    isSelected = true;
                    break;

                // Remove from the cache, stopping the track first if it is playing
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;

                        // The playing track is released first; the cached progress is then reset
                        // to 0 when the cache service is bound, and the rows are redrawn.
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(actualIndex))
                        {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.release();

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(actualIndex), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(actualIndex), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    isSelected = true;
                    break;

                // Delete the cached file
                case 19:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(actualIndex);

                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                // Deletes through the bound cache service, or through a DELETE
                                // intent when it is not bound.
                                cacheService.deleteFile(track.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivitro.usahits.extra.FROM_URI", track.getUri());
                                startService(intent);
                            }
                        }
                    }
                    isSelected = true;
                    break;

                default:
                    // Groups this method does not know go to the superclass.
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            // An item id of -1 is left to the superclass.
            isSelected = super.onContextItemSelected(item);
        }

        return isSelected;
    }

    private void setSoundFromItem(int index, int type)
    {
        // Checks run in order: storage mounted, a playlist, a valid index with an item, not a live
        // stream, and telephony for a ringtone; the first that fails shows its toast and skips the
        // rest.
        boolean readyForNextStep = true;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                // An invalid index leaves item null, which shows the could-not-get-item toast.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        String locale =
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

                        Toast.makeText(this, locale, Toast.LENGTH_LONG).show();
                        readyForNextStep = false;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    readyForNextStep = false;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                readyForNextStep = false;
            }

            if (readyForNextStep)
            {
                // If there's no telephony, we can set the notification and alarm sounds but
                // not the ringtone 
                readyForNextStep = hasTelephony() || type != RingtoneManager.TYPE_RINGTONE;

                if (!readyForNextStep)
                {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    readyForNextStep = false;
                }
            }

            if (readyForNextStep)
            {
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", item);
                // playlist is non-null here, since a null list cleared readyForNextStep.
                intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
        }
        else
        {
            String locale =
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(this, locale, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is registered on the list view in onCreate, whose menuInfo is an
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;

        // Rows outside the playlist get no entries.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                // Entries carry the row position, not the playlist index; onContextItemSelected
                // adds listOffset again.
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setSoundFromItem.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false.
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    void refreshList(ListView listView)
    {

        // A null list view does nothing, not even the auto-play check.
        if (listView != null)
        {
            // The adapter is created once; later calls only hand it the current playlist.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122207));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                // Restores the scroll saved by saveListState, row 0 at offset 0 when nothing was
                // saved.
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);

                getListView().setSelectionFromTop(index, top);
            }

            if (isFirstLaunch)
            {
                if (playlist != null && audioService != null)
                {
                    boolean isSameTrack = playlist.isSameList(audioService.getPlaylist());

                    // Plays track 0 when the service is idle, or stopped on another list; a
                    // service stopped on this list is left alone. isFirstLaunch is cleared only
                    // once both playlist and service exist, so an earlier call leaves the check
                    // for a later one.
                    if (audioService.isIdle() || (audioService.isStopped() && !isSameTrack))
                    {
                        playTrack(0);
                    }

                    isFirstLaunch = false;
                }
            }
        }
    }

    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // Cleared first, so a later onSaveInstanceState no longer records a pending lookup.
        loadingTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new ShowTrackRunnableAlt(this, item, metadata));
        }
    }

    void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // StreamMetadata.empty() is compared by identity; any other metadata builds the title and
        // stream texts.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                // The song title follows after a blank line: item "Radio" with song "Tune" gives
                // "Radio", two line separators, then "Tune".
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.getTitle();
            }

            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0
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
        }
        else
        {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        // Artist, album and year are set empty here, so dialog 2 hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    void playTrack(int index)
    {
        if (playlist != null)
        {
            // The current index is set before the adapter lookup; getListAdapter must not be null,
            // which refreshList ensures once it has run with a list view.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(index);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Dropping the cached title view makes updateNowPlayingUi read the new track's
                // title.
                trackTitleView = null;

                // When not bound yet, the same play intent is used to bind.
                if (!serviceBound)
                {
                    bindRequested = true;

                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields each time it is shown; each section with
        // empty text is hidden together with its heading and line.
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title notice.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            String notice = getString(R.string.track_has_no_title);

                            textView.setText(notice);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {

                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll task is posted to the view, so it runs after the
                                // texts set above have been applied.
                                scrollView.post(new ScrollToPositionTask3(this, scrollView));
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup for trackInfoItem; its result arrives through the
            // listener.
            AudioItem item = trackInfoItem;

            if (item != null)
            {
                if (item.getType().isLiveStream())
                {
                    // Only query the stream again if its last answer was not rejected
                    if (hasChangedHtml(item.getUri()))
                    {
                        trackInfoItem = item;

                        RadioLoadListener listener = new RadioLoadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);

                        loadingTask = task;
                        task.execute(item.getUri());
                    }
                    else
                    {
                        // A stream whose URI matches lastBadHtml is shown with empty metadata and
                        // no fetch.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;

                    RadioLoadCallback listener = new RadioLoadCallback(this, item);

                    // Asset tracks are read from the app's assets; other tracks are fetched by
                    // their URI.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        loadingTask = task;

                        try
                        {
                            String fileName = item.getUri();
                            String folder = playlist.getFolder();
                            // The path joins the playlist folder and file name: folder "F" with
                            // "a.mp3" gives "F/a.mp3"; a null or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // A file that cannot be opened clears the pending state and posts
                            // RadioPlayRunnable for the item.
                            loadingTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new RadioPlayRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        HttpTrackInfoTask task = new HttpTrackInfoTask(listener);

                        loadingTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else if (uiHandler != null)
            {
                // With no item the error task is posted instead.
                uiHandler.post(new RadioTrackErrorTask(this));
            }
        }
    }

    private void showRefreshProgress()
    {
        // Without the menu item yet, the request is kept in progressPending for
        // onCreateOptionsMenu.
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    final void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        // Cleared even without a menu item, so a pending request is dropped too.
        progressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action provider gets its intent once, when the menu is built.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                ShareActionProvider provider =
                    (ShareActionProvider) item.getActionProvider();

                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshItem is kept only with needRefreshAction; otherwise the item is removed and
        // refreshItem set to null.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // A progress request made before the menu existed is shown now.
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private void setPlaylistMode(PlaylistMode mode, String message)
    {
        // The mode goes to the activity's list, the service's list and the PLAYLIST_MODE
        // preference, so all three agree.
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.setPlaylistMode(mode);
        }

        SharedPreferences preferences = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast, as when called from the options menu.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message)
    {
        // Set on the service, the activity's list and the REPEAT_MODE preference.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences preferences = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll is saved before expanding, so refreshList can restore it when the new
                // list arrives.
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            // Shuffle items leave handled false, so the item is still passed to ShareHelper and
            // the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    AudioService service = audioService;
                }
                // The no_current_track toast is shown with or without a playlist.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to ShareHelper, then to the superclass.
        return handled || ShareHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;

            case 3:
                // Dialog 3 is an indeterminate progress dialog; cancelling it goes to
                // RadioCancelTaskListener.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new RadioCancelTaskListener(this));
                break;

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);

                // Kept in trackInfoView for onPrepareDialog and for saving the scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new RadioClickListener(this)).
                setOnCancelListener(new RadioCancelListener(this)).
                create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * pendingTask is cancelled and cleared in onStop.
     */
    PendingTask pendingLoader;
    private CacheRefreshTask2 pendingTask;

    /**
     * Shows a service found paused on this playlist as paused, as the Paused broadcast does.
     */
    final void restorePausedState()
    {
        updatePlayPauseButtons(false);

        if (progressTicker != null)
        {
            progressTicker.start();
        }
    }

    /**
     * Returns OFF, the repeat mode the receivers and builders here give each playlist.
     */
    static RepeatMode defaultRepeatMode()
    {
        return RepeatMode.OFF;
    }

    /**
     * The track info fetch is over: nothing is left to cancel or to save as pending.
     */
    static void resetLoadingState(Radio122207 radio)
    {
        radio.loadingTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * A new or cancelled lookup opens the track info dialog at its top.
     */
    static void resetTrackInfoScroll(Radio122207 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Drops the built track info dialog, so the next showDialog builds it with the new fields.
     */
    static void removeTrackInfoDialog(Radio122207 radio)
    {
        radio.removeDialog(2);
    }
}
