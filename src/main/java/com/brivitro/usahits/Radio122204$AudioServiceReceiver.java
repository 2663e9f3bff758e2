/*
 * Mirrors AudioService broadcasts onto the activity's controls. Each intent is matched by action:
 * state changes switch the play/pause buttons, time blinking, seek bar and title. Position updates
 * move the seek bar and time text, now-playing text updates the title, and errors show their
 * message as the title. Broadcasts are ignored unless the service is playing this activity's own
 * playlist.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio122204$AudioServiceReceiver
   extends BroadcastReceiver
{
   final Radio122204 radio;

   public Radio122204$AudioServiceReceiver(Radio122204 radio)
   {
      this.radio = radio;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      // isPlayerActive is true only when the service holds a playlist that isSameAs the
      // activity's, so events from another playlist never touch this screen.
      if (!radio.isPlayerActive()) {
		return;
      } else if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action)) {
         String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
	     intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE",0);
         // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
         PlaybackState state = PlaybackState.valueOf(stateName);
		 switch (state) {
			case Playing:
				Radio122204.isAutoAdvanceBlocked();
				Radio122204.isAutoAdvanceAllowed();
				radio.updateNowPlaying();
				radio.updatePlayPauseButtons(true);
				Radio122204.stopTimeBlink(radio);
				break;

			case Preparing:
				// A new track is starting, so the title comes from the service and the seek bar
				// and time start again at zero before any POSITION_CHANGED arrives.
				if (radio.audioService != null)
					radio.setTrackTitle(radio.audioService.getNowPlayingText());
				radio.updatePlayPauseButtons(true);
				Radio122204.stopTimeBlink(radio);
				if (radio.seekBar != null) radio.seekBar.setProgress(0);
				radio.setTimeText("0:00");
				break;

			case Paused:
				radio.updatePlayPauseButtons(false);
				Radio122204.startTimeBlink(radio);
				break;

			case Stopped:
				Radio122204.resetSeekBar(radio);
				radio.updatePlayPauseButtons(false);
				Radio122204.stopTimeBlink(radio);
				// The title is cleared only when it does not already show the no_track text, so
				// that placeholder survives a stop.
				if (radio.statusText != null &&
						!radio.statusText.equals(radio.getString(R.string.no_track))) 
				  radio.setTrackTitle("");
				
				break;

			default:
				break;
		}
        // Rows draw their own playback state from the playlist, so every state change redraws the
        // list.
        BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action)) {
        if (radio.seekBar != null) {
           int pos = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION",0);
           radio.seekBar.setProgress(pos);
           radio.setTimeText(Radio122204.formatTime(pos));
        } else {
			Radio122204.isAutoAdvanceAllowed();
			int pos = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION",0);
			radio.setTimeText(Radio122204.formatTime(pos));
        }
      } else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		Radio122204.isNowPlayingUpdate();
	    String nowPlayingText = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
		String title = nowPlayingText;
		// An empty or missing text shows no_track. While the service is stopped, a real title is
		// blanked unless the title already shows no_track.
		if (nowPlayingText == null || nowPlayingText.length() == 0)
		  title = radio.getString(R.string.no_track);
		else if (radio.audioService != null) {
		    PlaybackState state = radio.audioService.getState();
			if (state == PlaybackState.Stopped && 
				radio.statusText != null && 
				!radio.statusText.equals(radio.getString(R.string.no_track))) 
			  title = "";
		}
		radio.setTrackTitle(title);
      } else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)) {
		// nothing to do for track changes
	  } else if ("com.brivitro.usahits.broadcast.ERROR".equals(action)) {
	    String msg = intent.getStringExtra(
			"com.brivitro.usahits.extra.ERROR_MESSAGE");
		if (msg != null) radio.setTrackTitle(msg);
	}
   }
}
