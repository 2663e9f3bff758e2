/*
 * Shows one station's playlist as a list and drives a bound AudioService from it: play, pause,
 * stop, previous, next, shuffle and repeat, plus per-track context actions (sound settings, share,
 * track info, cache download and delete). The playlist is either built at once from resource
 * arrays or, when expandable, obtained through Radio122195_PlaylistManager. In that case
 * loadPlaylist asks for the saved file, and the manager's broadcasts reach
 * Radio122195$PlaylistManagerReceiver, which installs the list or calls expandPlaylist. Playback
 * news returns through Radio122195$AudioServiceReceiver, which calls the package-level helpers
 * here. onStart binds the service and registers the receivers; onStop saves, unbinds and
 * unregisters them. The track info dialog 3 starts a fetch, and its result comes back through
 * updateTrackInfo and is shown by dialog 2.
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

public class Radio122195 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so one instance is shared by every Radio122195; onCreate uses it for the action bar
	 * title.
	 */
	private static ActionBarStyler themeHelper = new ActionBarStyler();
	private static boolean enabled = true;
	
	private Radio122195$PlaylistManagerReceiver playlistManagerReceiver;
	
	private CacheSyncTaskB trackInfoLoader;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and read back in
	 * onCreate so the dialog's position survives recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are filled by fillTrackInfo, shown by onPrepareDialog for dialog 2
	 * and kept in the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and cleared by
	 * updateTrackInfo or by a failed asset open; a non-null value in the saved state tells
	 * onCreate that a fetch was pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewTrackHtml against a live stream's URI, and kept across recreation; volatile
	 * so a write on one thread is seen by reads on another.
	 */
	volatile String lastHtml;
	
	/**
	 * True when the list comes from the playlist manager; it decides whether onStop saves the list
	 * and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True only on a fresh create with no saved state; refreshList uses it once to auto-start the
	 * first track.
	 */
	boolean needsInitialLoad;
	private int lastRotation = -1;
	private boolean configRetained; // will be true if the configuration changes and we retain non-config objects
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the menu existed;
	 * onCreateOptionsMenu applies it once refreshMenuItem is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; it is saved with the instance state.
	 */
	private boolean needRefreshAction;
	
	boolean showingTrackInfo;
	/**
	 * Added to every list position to turn it into a playlist index.
	 */
	private int listOffset;
	/**
	 * The activity's own playlist, which can differ from the one the service plays;
	 * isPlayingPlaylist compares the two.
	 */
	Playlist playlist;
	PendingTask pendingPlaylistTask;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Last text passed to setTrackTitle; the receivers compare it with the no-track string, and it
	 * is saved across recreation.
	 */
	String statusText;
	/**
	 * Null until the service connection delivers the service, and again after onDestroy, so
	 * callers check it or go through isPlayingPlaylist.
	 */
	AudioService audioService;
	private Radio122195$AudioServiceReceiver audioServiceReceiver;
	boolean cacheServiceBound;
	/**
	 * When null, the cache actions fall back to starting AudioCacheService with an intent instead
	 * of calling it directly.
	 */
	AudioCacheService audioCacheService;
	/**
	 * -1 means not yet resolved; onCreate looks it up once through ShareHelper.
	 */
	private int themeId = -1; // unknown
	private Radio122195$SetRingtoneReceiver setRingtoneReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that rapid toggles replace the text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * isServiceBound and bindRequested together keep the activity from binding twice: onStart
	 * binds only when both are false, playTrack binds only when unbound, and onStop resets both.
	 */
	boolean isServiceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context menu entries and their actions; with the values set here
	 * only the share and track info entries can appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean hasShareProvider = false;
	boolean blinkVisible = false;
	/**
	 * Created with the thread constructing the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection3(this);

	private ServiceConnection cacheServiceConnection = new CacheServiceConnection6(this);
	
	/**
	 * Ticker that drives BlinkRunnable5; startBlinking and stopBlinking start and stop it.
	 */
	ProgressTicker positionTimer = new ProgressTicker(new BlinkRunnable5(this));

	/**
	 * Posted by updatePlaybackUi one second after it runs while the service is playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnable4(this);

	/**
	 * Formats the name of the track for display to the user
	 */
	private String formatTrackLabel(AudioItem item) {
		// Stays "" for a null item, so the result is then just the listening_to format with an
		// empty label.
		String label = "";

		if (item != null) {
			label = item.getTitle();

			if (label != null && label.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Details go in parentheses, comma-separated, in the order artist, album, year.
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
				if (haveArtist || haveAlbum || haveYear) {
					label = label + " (";

					if (haveArtist) {
						label = label + artist;

						if (haveAlbum) {
							label = label + ", " + album;
						}

						if (haveYear) {
							label = label + ", " + year;
						}
					} else if (haveAlbum) {
						label = label + album;

						if (haveYear) {
							label = label + ", " + year;
						}
					} else if (haveYear) {
						label = label + year;
					}

					label = label + ")";
				}

				// Items that show their URI get it appended after a space.
				if (item.showsUri()) {
					if (label.length() > 0) {
						label = label + " ";
					}

					label = label + item.getUri();
				}
			} else {
				// With no title the URI is the label, and a null or empty URI becomes "".
				label = item.getUri();

				if (label == null || label.length() == 0) {
					label = "";
				} else {
					label = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	private void setAsSound(int index, int type) {
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and a phone present for ringtones. Each failure shows its own toast; SetRingtoneService
		// does the actual work.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only ringtones need telephony; notification and alarm sounds are allowed
						// on devices without a phone.
						if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in
		// milliseconds and onCreate passes either 0 or one day.
		Intent intent = new Intent("com.brivitro.usahits.Radio122195.PlaylistManager.action.LOAD", null, this, Radio122195_PlaylistManager.class);
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122195_playlist.json");
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Sets the list adapter and scrolls it to the last position it was at. On the first load, may also
	 * start playing from the first track.
	 * 
	 * @param la
	 */
	void refreshList(ListView la) {
		if (la != null) {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			
			// The adapter is created on the first call and later only given the current playlist,
			// so the list keeps its adapter instance.
			if (adapter == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio122195));
			}
			else {
				adapter = (PlaylistAdapter) getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences(0) is this activity's private preference file, where savePreferences
			// wrote the first visible row and its pixel offset.
			SharedPreferences prefs = getPreferences(0); // private
			
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Auto-play is done once: track 0 starts only if the service is idle, or stopped on a
			// different playlist. Reopening while the service is stopped on this same playlist
			// starts nothing. If the service or playlist is still missing, the flag stays set and
			// a later call tries again.
			if (needsInitialLoad && playlist != null && audioService != null) {
				boolean isServicePlaying = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isIdle() || (audioService.isStopped() && !isServicePlaying)) {
					playTrack(0);
				}
				
				// Only done once
				needsInitialLoad = false;
			}
		}
	}
	
	/**
	 * Clears the pending track info request and posts the result to the UI thread.
	 * 
	 * @param item
	 * @param metadata
	 */
	void updateTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Clearing these first means onSaveInstanceState stops recording a pending fetch, and a
		// new request can start. The result is applied by TrackLoadedRunnable on the UI thread.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (uiHandler != null) {
			uiHandler.post(new TrackLoadedRunnable(this, item, metadata));
		}
	}
	
	/**
	 * Fills the track info fields from the item and, if available, the stream metadata
	 * 
	 * @param item
	 * @param metadata
	 */
	void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Uses an identity check against the shared empty instance; item must be non-null because
		// its title and description are always read.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				// The stream's current song title is added below the item title, separated by a
				// blank line.
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			
			// Builds the stream status block line by line: online when the status is non-zero,
			// otherwise offline, followed by listener counts, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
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
		
		// Artist, album and year are always reset to "", so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Changes the playlist mode and updates the indicator
	 * 
	 * @param mode
	 * @param toastMessage
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		// The mode is set on both the activity's and the service's playlist, because they can be
		// different objects.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		
		// Save the last mode, and read the last mode at the start
		SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// The menu paths pass null, so they change the mode without a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the repeat mode
	 * 
	 * @param mode
	 * @param toastMessage
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		// Mirrors setPlaylistMode: the service, the activity's playlist and the REPEAT_MODE
		// preference are all updated.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Save the last mode, and read the last mode at the start
		SharedPreferences prefs = getSharedPreferences("com.brivitro.usahits.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Either shows or hides the play and pause buttons. Shows the pause button only if the playlist is playing.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when playing is true and the
		// service holds this playlist; otherwise play shows.
		boolean showPause = playing && isPlayingPlaylist();

		// Buttons are looked up lazily because the layout may not have been found on an earlier
		// call.
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks if the cache service has a local file for the given URI
	 * 
	 * @param uri
	 * @return
	 */
	boolean isCached(String uri) {
		// False when the cache service is not bound or the URI is empty; otherwise it checks that
		// the service's cache path for the URI exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getCacheFilePath(uri)).exists();
	}

	/**
	 * Checks if the HTML isn't null and is not the same as the last HTML
	 * 
	 * @param html
	 * @return
	 */
	boolean isNewTrackHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Plays from the specified item in the play list.
	 */
	void playTrack(int index) {
		// The index is stored even when no service is bound, so a later play button press resumes
		// from it.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		// Reads the item through the list adapter, so the adapter must already be set by
		// refreshList.
		AudioItem audio = (AudioItem) getListAdapter().getItem(index);
		
		if (audio != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				
				// startService with the track index makes the service play, and keeps it running
				// after the activity unbinds.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached view makes the next updatePlaybackUi take the title from the
				// service, because it only sets the title while trackTitleView is null.
				trackTitleView = null;
	
				// The bind is requested only if none exists yet; otherwise the controls are
				// refreshed at once.
				if (!isServiceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track if it is in the new
	 * playlist.
	 * 
	 * @param newPlaylist
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until the service is bound. When the service has no playlist, the new one
		// is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.checkState();
				
				// If the service already holds this playlist, the index is kept. If it holds an
				// unrelated one, the method returns and the service keeps it.
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					
					// The service's own index is trusted only if it still points at its current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null) {
							index = newPlaylist.indexOf(item);
							
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					// A -1 result leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copies the service's playback state so the rows show whether the track is
				// playing or paused.
				newPlaylist.setState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Shows a toast with the specified message, or keeps an existing one up.
	 * 
	 * @param message
	 */
	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Sets the current time text
	 * 
	 * @param current Formatted time string
	 */
	void setTimeText(String current) {
		// The time view is looked up lazily, and onStop does not drop it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	private String getRingtoneTypeName(int type) {
		String name = null;
		
		// Only the three RingtoneManager types are accepted; setAsSound passes only these, and any
		// other value throws.
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}

	/**
	 * Sets the track title but remembers the status text.
	 * 
	 * @param statusText
	 */
	final void setTrackTitle(String statusText) {
		// The text is remembered even when the view cannot be found, so onSaveInstanceState still
		// saves it.
		this.statusText = statusText;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Starts the playlist manager service to expand the playlist from the track resources.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.brivitro.usahits.Radio122195.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122195_PlaylistManager.class);
		// Builds an empty template playlist with the folder and modes and puts it in the manager's
		// static slot. The manager then fills it from the resource arrays named in the extras,
		// saves it and broadcasts PLAYLIST_EXPANDED.
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist tempPlaylist = expander.setFolder("Radio122195/radio_playlist_502729_504518_122195")
			.setSource(PlaylistSource.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwnerClass(getClass().getName()).build();
		
		if (tempPlaylist != null) {
			Radio122195_PlaylistManager.setCurrentPlaylist(tempPlaylist);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122195_track_files);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122195_track_titles);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122195_track_descriptions);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122195_track_types);
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122195_playlist.json");
			intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// On failure the list is redrawn with whatever playlist the activity already has.
			refreshList(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		
		if (mode == null) {
			// The activity's playlist wins, then the service's mode; SEQUENTIAL applies when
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
	
	void savePreferences() {
		// Stores the first visible row and its pixel offset; refreshList restores them with
		// setSelectionFromTop. An empty list stores offset 0.
		int index = getListView().getFirstVisiblePosition();
		View viewAtZero = getListView().getChildAt(0);
		int top = viewAtZero == null ? 0 : viewAtZero.getTop();
		SharedPreferences prefs = getPreferences(0); // private

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", index);
				prefsEditor.putInt("listTop", top);

				if (playlist != null) {
					// The playback state and current index are saved as well when a playlist
					// exists.
					prefsEditor.putString("playerState", playlist.getState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Tells whether the service is playing the same thing as the playlist. If a service doesn't exist, returns false.
	 * @return
	 */
	final boolean isPlayingPlaylist() {
		boolean playing = false;
		
		// False whenever the service or the playlist is missing; otherwise Playlist.matches
		// decides.
		if (audioService != null && playlist != null) {
			playing = playlist.matches(audioService.getPlaylist());
		}
		
		return playing;
	}
	
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE rules
		// it out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private Intent createShareIntent() {
		String trackLabel = "";
		
		// Share what's currently playing, or the last thing we played
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();

			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				trackLabel = getString(R.string.listening_to, title);
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null && item.showsUri()) {
				if (trackLabel.length() > 0) {
					trackLabel = trackLabel + " ";
				}

				trackLabel = trackLabel + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			trackLabel = formatTrackLabel(item);
		}
		
		if (trackLabel.length() == 0) {
			trackLabel = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
		}
		
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
        return shareIntent;
	}
	
	/**
	 * Shows the progress indicator in place of the refresh button, or remembers to show it once the menu exists.
	 */
	private void showRefreshProgress() {
		// Without a menu item, the request is deferred through progressPending.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false; // we've handled the show
		} else {
			progressPending = true; // show later when we can
		}
	}
	
	/**
	 * Hides the indeterminate progress in the refresh action bar item.
	 */
	final void hideRefreshProgress() {
		// Also drops any deferred request, so the spinner cannot reappear after the work has
		// finished.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	/**
	 * Updates UI controls from the current playback state
	 */
	final void updatePlaybackUi() {
		if (audioService != null) {
			// Does nothing unless the service holds this playlist, so another playlist's playback
			// never changes these controls.
			if (isPlayingPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					
					// A position of -1 shows 0:00.
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					
					// Start updating the seekbar
					if (audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.postDelayed(positionUpdater, 1000); // run in one second
					}
				} else {
					setTimeText("0:00");
				}
	
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	final void savePlaylist() {
		Intent intent = new Intent("com.brivitro.usahits.Radio122195.PlaylistManager.action.SAVE", null, this, Radio122195_PlaylistManager.class);
		intent.putExtra("com.brivitro.usahits.PlaylistManager.extra.FILENAME", "Radio122195_playlist.json");
		// The intent carries only the file name, so the playlist goes through the manager's static
		// slot before the service starts.
		Radio122195_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the position ticker and shows the current time
	 */
	void stopBlinking() {
		// Makes the time visible again so a blink never leaves it hidden.
		if (positionTimer != null && currentTimeView != null) {
			positionTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the seek bar and the current time
	 */
	void resetProgress() {
		// Like setTimeText, the seek bar is found lazily; onStop drops it so it is looked up
		// again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setTimeText("0:00");
	}

	/**
	 * Starts the position ticker
	 */
	void startBlinking() {
		if (positionTimer != null) {
			positionTimer.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// The helper runs before the default back handling finishes the activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Handles the playback control buttons
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				// Play hands the activity's playlist to the service and resumes from its current
				// index, or 0 without a playlist; it passes player type 3, as onStart does.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					
					intent.putExtra("com.brivitro.usahits.extra.TRACK_INDEX", index);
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
				// When the service holds this playlist, the command goes to the service. Otherwise
				// only the activity's cursor moves and the rows redraw; nothing starts playing.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				// Toggles shuffle mode
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles through repeat modes
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF.
				switch (repeatMode) {
					case OFF:
						// Go to single repeat
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						// Go to list repeat
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						// Turns off repeat
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Handles the track context menu actions
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean success = false;
		// onCreateContextMenu stores the list position as the item id and the action as the group
		// id.
		int originalIndex = item.getItemId();
		
		if (originalIndex != -1) {
			// listOffset turns the list position into a playlist index.
			int index = listOffset + originalIndex;
			
			switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2: // notification sound
				if (notificationEnabled) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3: // alarm sound
				if (alarmEnabled) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case 4: // share
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
		
						if (item2 != null) {
							String title = formatTrackLabel(item2);
							
							if (title.length() == 0) {
								title = getString(R.string.listening_to, ShareHelper.getStationName(this, themeId));
							}
		
					        Intent shareIntent = new Intent(Intent.ACTION_SEND);
					        shareIntent.setType("text/plain");
					        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
					        startActivity(shareIntent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the info
						// fetch for trackInfoItem.
						showDialog(3);
					}
				}
				break;
				
			case 11: // download and play
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					
					// Only downloadable, non-live items are fetched. A bound cache service is
					// called directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent.
					if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brivitro.usahits.extra.FROM_URI", item2.getUri());
							intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
				
			case 12: // download only
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					
					if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
						if (audioCacheService != null) {
							// Same as download and play, but with autoplay false.
							audioCacheService.download(item2.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brivitro.usahits.extra.FROM_URI", item2.getUri());
							intent.putExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
				
			case 14:
				playTrack(index);
				break;
				
			case 15:
				playTrack(index);
				break;
				
			case 16: // pause the current track
				if (audioService != null && playlist != null) {
					boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
					
					// Acts only if the service holds this playlist and the chosen row is the
					// current track.
					if (isPlaylistActive && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			case 17: // stop the current track
				if (audioService != null && playlist != null) {
					boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
					
					if (isPlaylistActive && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			case 18: // remove from cache
				if (audioService != null && playlist != null) {
					boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
					boolean canRemove = false;
					
					// When the row is the playing track, that track is cleared first. In both
					// branches the cache progress goes back to 0, and the rows are redrawn only if
					// something changed.
					if (isPlaylistActive && playlist.isCurrentIndex(index)) {
						// Stop the track
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.clearCurrentTrack();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						
						canRemove = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						canRemove = true;
					}
					
					if (canRemove) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
	
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19: // delete
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(item2.getUri());
						} else {
							Intent intent = new Intent("com.brivitro.usahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brivitro.usahits.extra.FROM_URI", item2.getUri());
							startService(intent);
						}
					}
				}
				break;
				
			default:
				// Unknown groups are handed to the superclass and return early, so success is not
				// forced to true.
				return super.onContextItemSelected(item);
			}
			
			success = true;
		} else {
			// An item id of -1 does not come from a track row.
			success = super.onContextItemSelected(item);
		}
		
		return success;
	}
	
	/**
	 * This activity calls the play list service to load a static list first from a raw asset and then from a file. The layout of the views includes the playback
	 * control box directly in the layout.
	 * 
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The control layout is inflated in place of the stub; NO_ID lets the inflated root keep
		// its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		View viewInflated = null;

		if (stub != null) {
			// Change the inflated layout
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			viewInflated = stub.inflate();

			// Set the title color
			if (viewInflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) viewInflated.findViewById(R.id.track_title);

				if (trackTitleView != null) {
					String color = "#bebebe";
					
					try {
						// parseColor throws IllegalArgumentException on a malformed string;
						// catching it leaves the default color.
						trackTitleView.setTextColor(Color.parseColor(color));
					} catch (IllegalArgumentException ignored) {
						;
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
			ShareHelper.setupActionBar(actionBar, false, themeHelper.getTitle(this, "list"));
			ShareHelper.applyActionBarTheme(this, actionBar, themeId);
		}

		// Register the list for context menu callbacks
		ListView lv = getListView();
		registerForContextMenu(lv);
		
		View frostView = findViewById(R.id.background_frosting);
		
		if (frostView != null) {
			frostView.setBackgroundColor(0x7F333333);
		}
		
		boolean startedTrackInfoTask = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			
			String message = "got mLastBad7Html: " + lastHtml;
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a fetch was pending, which also makes the playlist load
			// below use a max age of 0.
			startedTrackInfoTask = trackInfoItem != null;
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
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Auto-play in refreshList happens only on a fresh start, never after recreation.
		needsInitialLoad = savedInstanceState == null;
		
		// When the manager is idle, an expandable list is requested from the saved file; otherwise
		// the list is built at once from the resource arrays.
		if (!Radio122195_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio122195_track_types, R.array.Radio122195_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Ask to load from the file
				// 24 hour ceiling, or load immediately if showing track info
				loadPlaylist(showingTrackInfo || startedTrackInfoTask ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				playlist = new PlaylistExpander(this).setFolder("Radio122195/radio_playlist_502729_504518_122195").setTracks(this, R.array.Radio122195_track_files,
					R.array.Radio122195_track_titles, R.array.Radio122195_track_descriptions, R.array.Radio122195_track_types)
					.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwnerClass(getClass().getName()).build();
				refreshList(lv);
			}
		} else {
			// The manager is already working, so its broadcast reaches the receiver registered in
			// onStart. The flags are recomputed only on a fresh start; saved ones are kept.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Radio122195_track_types, R.array.Radio122195_track_files);
				playlistExpandable = needRefreshAction;
			}
			
			if (Radio122195_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		UiHelper.setup(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			// Records the rotation at creation.
			lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Builds the context menu for a track in the list
	 * 
	 * @param menu
	 * @param v
	 * @param menuInfo
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Entries appear only for a valid playlist index. Track info needs a non-null item, and
		// the ringtone entry also needs a phone.
		int index = listOffset + info.position;
		
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Creates the about, track info and pending dialogs
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 0: // about
			// Dialog ids: 0 about, 2 track info, 3 fetching info.
			dialog = DialogFactory.createAboutDialog(this);
			break;
			
		case 2: // track info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogOkListener(this))
				.setOnCancelListener(new PendingCancelListener(this))
				.create();
			}
			break;
			
		case 3: // getting track info
			{
				ProgressDialog pending = new ProgressDialog(this);
				dialog = pending;
				pending.setMessage(getString(R.string.getting_track_info));
				pending.setIndeterminate(true);
				pending.setOnCancelListener(new CancelLoadListener2(this));
			}
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Inflates the options menu, adding the share and refresh items when they apply.
	 * 
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Without a share provider the share item is removed; the share action in
		// onOptionsItemSelected builds its intent on demand.
		if (hasShareProvider) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
				
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
		// is shown now.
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
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		
		// Stops any running info fetch so its result does not arrive after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		// Drops the album art drawables held by the view.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	/**
	 * Plays the clicked item.
	 * 
	 * @param l
	 * @param v
	 * @param position
	 * @param id Not used
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = listOffset + position;
		
		// Negative indices are ignored.
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles the options menu actions.
	 * 
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		// The scroll position is saved first so the rebuilt list can restore it.
		case R.id.refresh:
			// Tries to update the data
			savePreferences();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		// The shuffle cases leave handled false, so the item is still offered to
		// ShareHelper.handleMenuItem and to the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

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
			
			// This item always ends with the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		// Items not handled here fall through to ShareHelper and then to the superclass.
		if (!handled) {
			handled = ShareHelper.handleMenuItem(this, item);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Records that the configuration is not being retained and saves the list position
	 * 
	 * @see com.actionbarsherlock.app.SherlockListActivity#onPause()
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// The list position is saved on each pause for refreshList to restore.
		savePreferences();
		configRetained = false; // nothing retained by default (remember onPause is called
		// before any non-configuration object is retained)
	}

	/**
	 * Fills the track info dialog, or starts loading the track info for the pending dialog
	 * 
	 * @param id
	 * @param dialog
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 shows the title, or a placeholder when it is empty. The artist, album, year,
		// stream and description sections each show their heading, line and text only when the
		// field is non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content.
							scrollView.post(new ScrollToRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch. A live stream gets a metadata fetch unless its URI equals
			// lastHtml, in which case empty metadata is delivered at once.
			final AudioItem item = trackInfoItem;
			
			if (item != null) {
				if (item.getType().isLiveStream()) {
					if (isNewTrackHtml(item.getUri())) {
						trackInfoItem = item;
						TrackLoadCallback2 callback = new TrackLoadCallback2(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					} else {
						updateTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback7 callback = new TrackInfoCallback7(this, item);
					TrackInfoTask task = null;
					
					// Asset items are opened from the playlist folder joined with "/" and the URI.
					// An IOException clears the pending state and posts TrackInfoRunnable3
					// instead.
					if (item.isAsset()) {
						task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
			
						try {
							String fileName = item.getUri();
							String path = playlist.getFolder();
							
							if (path != null && !"".equals(path)) {
								fileName = path + "/" + fileName;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							((AssetTrackInfoTask) task).execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoRunnable3(this, item));
							}
						}
					} else {
						task = new HttpTrackInfoTask(callback);
						trackInfoTask = task;
				
						((HttpTrackInfoTask) task).execute(item.getUri());
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new TrackInfoErrorRunnable3(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Reloads or expands the playlist depending on the state the playlist manager left it in.
	 * @see com.actionbarsherlock.app.SherlockListActivity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists reload: EXPANDED rebuilds from resources, SAVED loads the file
		// with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Radio122195_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	/**
	 * Just gets the list state to hand it to the list view later
	 * 
	 * @see android.app.ListActivity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// The list state is kept until onResume, when the adapter exists.
		listState = state.getParcelable("listState");
	}
	
	/**
	 * Restores the list state if it is still around
	 * @see com.actionbarsherlock.app.SherlockListActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Applied once, then cleared so later resumes keep the user's scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);
	}
	
	/**
	 * Simply remembers that the configuration is to be retained.
	 * 
	 * @see com.actionbarsherlock.app.SherlockListActivity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// onPause has just reset this flag; it becomes true only when the system retains objects
		// across a configuration change.
		configRetained = true;
		Object object = super.onRetainNonConfigurationInstance();
		return object;
	}
	
	/**
	 * Saves the list state and the track info state
	 * 
	 * @see android.app.ListActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The list state is saved under listState for onRestoreInstanceState to read back.
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		state.putString("LastBad7Html", lastHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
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
	
	/**
	 * Applies the theme, binds to the audio service and registers the broadcast receivers
	 * 
	 * @see com.actionbarsherlock.app.SherlockListActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ShareHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds only once. BIND_AUTO_CREATE creates the service if needed, and the connection
		// fills audioService.
		if (!isServiceBound && !bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("com.brivitro.usahits.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if it is null, which pairs with onStop unregistering
		// and nulling it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.broadcast.STATE_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.POSITION_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.TRACK_CHANGED");
			filter.addAction("com.brivitro.usahits.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio122195$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brivitro.usahits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio122195$SetRingtoneReceiver(this);
			
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brivitro.usahits.Radio122195.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio122195$PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Brings the controls up to date when the service is already bound.
		updatePlaybackUi();
	}
	
	/**
	 * Saves the playlist if needed, unbinds from the service and unregisters the receivers
	 * 
	 * @see com.actionbarsherlock.app.SherlockListActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves the list unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio122195_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		
		// Unregister
		if (isServiceBound) {
			// Unbinds and clears both flags so the next onStart binds again.
			unbindService(audioServiceConnection);
			isServiceBound = false;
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
		
		// Cached views are dropped so they are looked up again after a restart; the spinner is
		// hidden because receivers no longer run.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * The repeat mode the service connection hands to the service.
	 */
	static RepeatMode defaultRepeatMode() {
		// Matches the OFF repeat mode that loaded and expanded playlists are given.
		return RepeatMode.OFF;
	}
}
