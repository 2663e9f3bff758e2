/*
 * Turns the audio service's broadcasts into changes on the Radio122210 activity's controls.
 * onReceive matches the intent action string and acts only while the activity reports that its
 * playlist is active. State changes drive the play/pause button, the progress ticker, the seek
 * bar, the time text and the track title. Position changes update the seek bar and time, while
 * now-playing text and errors set the title. The receiver keeps no state of its own beyond the
 * activity, whose fields it reads and writes directly.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the activity's controls from audio service broadcasts. It is registered in onStart and
 * unregistered in onStop.
 */
public class Radio122210$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Fixed at construction; every handler reaches the views, the service and the playlist through
     * this reference.
     */
    final Radio122210 radio;

    public Radio122210$AudioServiceReceiver(Radio122210 activity) {
        super();
        radio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        
        // Every broadcast is ignored unless the service is bound and playing this activity's
        // playlist.
        if (radio.isPlaylistActive()) {
            // Actions are compared as literal strings, so a broadcast with any other action falls
            // through every branch and changes nothing.
            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                PlaybackState ps = PlaybackState.valueOf(state);
                
                // Playing and Preparing start the ticker and mark the play/pause button as
                // playing. Paused and Stopped stop the ticker. Any other constant reaches default,
                // which leaves the controls alone but still refreshes the adapter below.
                switch (ps) {
                    case Playing:
                        radio.updateNowPlaying();
                        radio.updatePlayPause(true);
                        
                        // The ticker is started only when both it and timeCurrent exist. Without
                        // them, positions still arrive through POSITION_CHANGED.
                        if ((radio.progressTicker != null) &&
                            (radio.timeCurrent != null)) {
                            radio.progressTicker.start();
                            radio.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        
                        break;
                        
                    case Paused:
                        radio.updatePlayPause(false);
                        
                        if (radio.progressTicker != null) {
                            radio.progressTicker.stop();
                        }
                        
                        break;
                   
                    case Stopped:
                        // The seek bar is looked up lazily and cached back on the activity, so
                        // later broadcasts reuse it. It stays null if the layout has no
                        // R.id.seekbar, and then only the time text is reset.
                        if (radio.seekBar == null) {
                            radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                        }
                        
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        
                        radio.setTimeText("0:00");
                        
                        radio.updatePlayPause(false);
                        
                        if ((radio.progressTicker != null) &&
                            (radio.timeCurrent != null)) {
                            radio.progressTicker.stop();
                            radio.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        
                        // The title is blanked on stop, unless it already shows the no_track
                        // placeholder.
                        if ((radio.statusText != null) &&
                            (!radio.statusText.equals(radio.getString(R.string.no_track)))) {
                            radio.setTrackTitle("");
                        }
                        
                        break;
                        
                    // The now-playing text is shown while preparing, and the position is reset to
                    // zero.
                    case Preparing:
                        // With the service unbound, the previous title stays as it is.
                        if (radio.audioService != null) {
                            radio.setTrackTitle(radio.audioService.getNowPlaying());
                        }
                        
                        radio.updatePlayPause(true);
                        
                        if ((radio.progressTicker != null) &&
                            (radio.timeCurrent != null)) {
                            radio.progressTicker.start();
                             radio.timeCurrent.setVisibility(View.VISIBLE);
                        }

                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        
                        radio.setTimeText("0:00");
                        break;
                        
                    default:
                        break;
                }
            
                // Redrawn after every state change so that the row indicators follow playback.
                BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is optional, but the time text always updates.
                if (radio.seekBar != null) {
                    // A missing extra reads as 0, so the bar and text fall back to the start
                    // position.
                    int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
            
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    
                    radio.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String displayText = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                
               // Empty text shows no_track. While stopped, any real title is replaced by an empty
               // string so that a finished track's name does not linger.
               if ((displayText == null) || (displayText.length() == 0)) {
                    displayText = radio.getString(R.string.no_track);
                } else if ((radio.audioService != null) &&
                    (radio.audioService.getState() == PlaybackState.Stopped)) {
                    
                    if ((radio.statusText != null) &&
                        (!radio.statusText.equals(radio.getString(R.string.no_track)))) {
                        displayText = "";
                    }
                }
               
                radio.setTrackTitle(displayText);
            } else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");

                // A null message leaves the current title unchanged.
                if (errorMessage != null) {
                    radio.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
