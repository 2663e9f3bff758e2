/*
 * Turns broadcasts from the audio service into updates of the Radio122209 activity's controls: the
 * title, the play/pause buttons, the seek bar, the time text and the list rows. Every action is
 * ignored unless the activity's playlist is the one the service is playing, so broadcasts about
 * another playlist leave this screen untouched. A state change picks a UI pattern per
 * PlaybackState. A position change moves the seek bar and the time. Text and error broadcasts
 * replace the title. The activity registers the receiver in onStart and unregisters it in onStop.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio122209$AudioServiceReceiver extends BroadcastReceiver {

    final Radio122209 radio;

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist needs audioService and playlist both non-null and the two playlists
        // the same, so until the service is bound nothing below runs.
        if (radio.isPlayingPlaylist()) {
            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the STATE extra is not a
                // PlaybackState name, and NullPointerException when the extra is missing.
                switch (PlaybackState.valueOf(stateStr))
                {
                case Preparing:
                    if (radio.audioService != null) {
                        radio.setTrackTitle(radio.audioService.getNowPlayingText());
                    }
                    // Preparing shows the pause button, stops the pause blink and zeroes the seek
                    // bar and time, so a new track starts at 0:00.
                    Radio122209.showPlaying(radio, true);
                    Radio122209.stopBlinking(radio);
                    if (radio.seekBar != null) {
                        radio.seekBar.setProgress(0);
                    }
                    Radio122209.showTime(radio, "0:00");
                break;

                case Stopped:
                    Radio122209.resetProgress(radio);
                    Radio122209.showPlaying(radio, false);
                    Radio122209.stopBlinking(radio);
                    // The title is blanked only when it is not already the no_track text, so that
                    // placeholder survives a stop.
                    if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                        radio.setTrackTitle("");
                    }
                break;

                case Playing:
                    Radio122209.usesVideo();
                    Radio122209.usesProgressTime();
                    radio.updateNowPlaying();
                    Radio122209.showPlaying(radio, true);
                    Radio122209.stopBlinking(radio);
                break;

                // Paused shows the play button and starts the ticker that blinks the time view.
                case Paused:
                    Radio122209.showPlaying(radio, false);
                    Radio122209.startBlinking(radio);
                break;

                default:
                break;
                }
                // Rows are redrawn after every state broadcast so the list follows the new
                // playback state.
                BaseAdapter listadapter = (BaseAdapter)radio.getListAdapter();
                if (listadapter != null) {
                    listadapter.notifyDataSetChanged();
                }
            } else
                if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (radio.seekBar != null) {
                        int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                        radio.seekBar.setProgress(position);
                        Radio122209.showTime(radio, Radio122209.formatTime(position));
                    } else {
                        Radio122209.usesProgressTime();
                        int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                        Radio122209.showTime(radio, Radio122209.formatTime(position));
                    }
                } else
                if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    Radio122209.usesNowPlayingText();
                    String text = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. A real text is still blanked when
                    // the service is Stopped and the title shows something other than no_track,
                    // which matches the Stopped case above.
                    if (text != null && text.length() != 0) {
                        if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped
                                && radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = radio.getString(R.string.no_track);
                    }
                    radio.setTrackTitle(text);
                } else
                    if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action))
                    {
                    } else
                        if ("com.brivitro.usahits.broadcast.ERROR".equals(action))
                        {
                            // A missing message leaves the current title unchanged.
                            String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                radio.setTrackTitle(errorMessage);
                            }
                        }
        }
    }

    /**
     * Holds the activity whose views and fields every handled broadcast updates.
     */
    public Radio122209$AudioServiceReceiver(Radio122209 radio) {
    	super();
    	this.radio = radio;
    }
}
