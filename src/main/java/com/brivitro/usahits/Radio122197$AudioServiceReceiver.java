/*
 * Keeps the list activity's player display in step with broadcasts from the audio service. The
 * activity creates it in onStart with itself as target, registers it for the state, position,
 * now-playing text, track and error actions, and unregisters it in onStop. Every broadcast is
 * ignored unless the service holds the activity's playlist, so a service busy with another
 * playlist never drives this screen. Each branch writes through the activity's fields and helpers
 * (setTrackTitle, setTimeText, updateControls), which look views up lazily and skip views that are
 * missing.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio122197$AudioServiceReceiver extends BroadcastReceiver {
    final Radio122197 radio;

    public Radio122197$AudioServiceReceiver(Radio122197 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlaylistPlaying compares playlists, not play state, so a paused or stopped service
        // still passes when it holds this activity's playlist.
        if(this.radio.isPlaylistPlaying()) {
            if("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no PlaybackState constant, so
                // the service must send the enum constant's exact name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch(state) {
                    // A new track is being prepared: show its title and the pause button, and
                    // reset the visible time view to 0:00 before any position update arrives.
                    case Preparing:
                        if(this.radio.audioService != null) {
                            this.radio.setTrackTitle(this.radio.audioService.getNowPlayingText());
                        }

                        this.radio.updateControls(true);
                        if(this.radio.controller != null && this.radio.currentTimeView != null) {
                            this.radio.controller.stopBlinking();
                            this.radio.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(this.radio.seekBar != null) {
                            this.radio.seekBar.setProgress(0);
                        }

                        this.radio.setTimeText("0:00");
                        break;
                    case Playing:
                        this.radio.updateNowPlaying();
                        this.radio.updateControls(true);
                        if(this.radio.controller != null && this.radio.currentTimeView != null) {
                            this.radio.controller.stopBlinking();
                            this.radio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused leaves the seek bar and time where they are and only makes the time
                    // view blink.
                    case Paused:
                        this.radio.updateControls(false);
                        if(this.radio.controller != null) {
                            this.radio.controller.startBlinking();
                        }
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again before being
                        // reset.
                        if(this.radio.seekBar == null) {
                            this.radio.seekBar = (SeekBar)this.radio.findViewById(R.id.seekbar);
                        }

                        if(this.radio.seekBar != null) {
                            this.radio.seekBar.setProgress(0);
                        }

                        this.radio.setTimeText("0:00");
                        this.radio.updateControls(false);
                        if(this.radio.controller != null && this.radio.currentTimeView != null) {
                            this.radio.controller.stopBlinking();
                            this.radio.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no-track text;
                        // setTrackTitle also stores the blank in statusText, which the now-playing
                        // branch checks below.
                        if(this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
                            this.radio.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are rebound after every state change so that they reflect the new playback
                // state.
                BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int position;
                if("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
                    if(this.radio.seekBar != null) {
                        // The position extra defaults to 0 and is formatted for the time text
                        // whether or not a seek bar exists.
                        position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                        this.radio.seekBar.setProgress(position);
                        this.radio.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                        this.radio.setTimeText(TimeFormatter.format(position));
                    }
                } else if("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text falls back to the no-track string. Non-empty text is
                    // blanked while the service is stopped and the title is not that string, so a
                    // stopped player keeps the blank title set by the Stopped branch.
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(this.radio.audioService != null && this.radio.audioService.getState() == PlaybackState.Stopped && this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = this.radio.getString(R.string.no_track);
                    }

                    this.radio.setTrackTitle(nowPlayingText);
                } else if(!"com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
                    if("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
                        if(errorMessage != null) {
                            this.radio.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }

    }
}
