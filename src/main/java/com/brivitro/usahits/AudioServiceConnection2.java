/*
 * Connects Radio122186 to the audio playback service and reconciles state once the binder arrives.
 * On connect it stores the service, marks it bound and refreshes the now-playing display. It then
 * restores a paused playing state and, when the activity has a playlist, either adopts the
 * service's non-empty playlist or pushes its own into the service. On disconnect only the bound
 * flag is cleared and the service reference stays set.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2
  implements ServiceConnection
{
  final Radio122186 radio;

  AudioServiceConnection2(Radio122186 paramRadio122186)
  {
    this.radio = paramRadio122186;
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    // The binder must be a ServiceBinder, or this cast throws ClassCastException.
    this.radio.audioService = ((AudioService)((ServiceBinder)paramIBinder).getService());
    this.radio.serviceBound = true;
    this.radio.updateNowPlayingUi();
    // A service reporting Paused while a playlist plays puts the UI into its not-playing state and
    // starts the progress blink.
    if ((this.radio.audioService != null) && (this.radio.isPlayingPlaylist()) && (this.radio.audioService.getState() == PlaybackState.Paused))
    {
      Radio122186.setPlayingState(this.radio, false);
      Radio122186.startProgressBlink(this.radio);
    }
    if ((this.radio.playlist != null) && (this.radio.audioService != null))
    {
      Playlist localPlaylist = this.radio.audioService.getPlaylist();
      // A null or empty service playlist means the service holds nothing, so the else branch hands
      // it the activity's playlist.
      if ((localPlaylist != null) && (localPlaylist.size() != 0))
      {
        // adopt the service's playlist when it differs from the one shown
        if (this.radio.playlist.differsFrom(localPlaylist))
        {
          this.radio.playlist = localPlaylist;
          this.radio.audioService.refreshPlaylist();
          this.radio.audioService.setRepeatMode(Radio122186.getRepeatMode());
          PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.radio.getListAdapter();
          if (localPlaylistAdapter != null)
            localPlaylistAdapter.setPlaylist(localPlaylist);
        }
      }
      else
      {
        this.radio.audioService.setPlaylist(this.radio.playlist);
        this.radio.audioService.refreshPlaylist();
        this.radio.audioService.setRepeatMode(Radio122186.getRepeatMode());
      }
      // Runs after the playlist choice above, so syncing and redrawing use whichever playlist won.
      if (this.radio.needsListRefresh)
      {
        Radio122186.syncServicePlaylist(this.radio, this.radio.playlist);
        Radio122186.refreshList(this.radio, this.radio.getListView());
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    this.radio.serviceBound = false;
  }
}
