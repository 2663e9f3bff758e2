/*
 * Turns the audio service's broadcasts into changes on the owning activity's player bar. State
 * changes switch the play/pause buttons, the ticker, the seek bar and the time text. Position
 * changes move the seek bar and the time. Now-playing text and error messages go to the track
 * title. Every broadcast is ignored unless the activity's playlist matches the one the service
 * holds, so playback of another playlist never touches this screen. After each state change the
 * list adapter is told to redraw its rows.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio122217$AudioServiceReceiver extends BroadcastReceiver {

   /**
    * The activity whose fields and UI helpers each broadcast updates; fixed at construction and
    * never null-checked here.
    */
   final Radio122217 activity;

   public Radio122217$AudioServiceReceiver(Radio122217 activity) {
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(this.activity.isPlayingPlaylist()) {
         if("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
            intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);

            // valueOf throws for a name that is not a PlaybackState constant, and for a missing
            // STATE extra, so senders must always include a valid state name.
            switch(PlaybackState.valueOf(state)) {
               case Preparing:
                  // The title is taken from the service as soon as a track starts preparing, and
                  // the seek bar and time go back to the start.
                  if(this.activity.audioService != null) {
                     this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                  }
                  this.activity.updatePlayPauseButtons(true);
                  this.activity.stopTicker();

                  if(this.activity.seekBar != null) {
                     this.activity.seekBar.setProgress(0);
                  }

                  this.activity.setTimeText("0:00");
                  break;
               case Stopped:
                  this.activity.resetProgress();
                  this.activity.updatePlayPauseButtons(false);
                  this.activity.stopTicker();

                  // On stop the title is blanked unless it already shows the no-track placeholder,
                  // so the placeholder survives a stop.
                  if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                     this.activity.setTrackTitle("");
                  }
                  break;
               case Playing:
                  this.activity.refreshPlaybackState();
                  this.activity.updatePlayPauseButtons(true);
                  // The ticker runs only in Paused: every other handled state stops it, and
                  // stopTicker also forces the time text visible again.
                  this.activity.stopTicker();
                  break;
               case Paused:
                  this.activity.updatePlayPauseButtons(false);
                  this.activity.startTicker();
                  break;
               default:
                  break;
            }

            // Rows are redrawn after every state broadcast, including a state that falls to the
            // default branch.
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
            int seekPos;
            // The seek bar is moved only if it has already been looked up; the time text is
            // updated either way from the same SEEK_POSITION extra, which defaults to 0.
            if(this.activity.seekBar != null) {
               seekPos = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(seekPos);
               this.activity.setTimeText(TimeFormatter.formatTime(seekPos));
            } else {
               seekPos = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
               this.activity.setTimeText(TimeFormatter.formatTime(seekPos));
            }
         } else if("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String item = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
            // Non-empty text is blanked while the service is stopped and the title is not the
            // placeholder, matching the Stopped case; null or empty text falls back to the
            // no-track string.
            if(item != null && item.length() != 0) {
               if(this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  item = "";
               }
            } else {
               item = this.activity.getString(R.string.no_track);
            }

            this.activity.setTrackTitle(item);
         } else if(!"com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)
               && "com.brivitro.usahits.broadcast.ERROR".equals(action)) {
            String item = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
            if(item != null) {
               this.activity.setTrackTitle(item);
            }
         }
      }
   }
}
