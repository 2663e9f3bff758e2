/*
 * Runs when the activity's bind to AudioService completes. It stores the service, marks it bound,
 * refreshes the now-playing display, and then settles which Playlist object the activity and the
 * service share before any fresh-start auto-play runs.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Radio122216 to the bound AudioService. A service without a playlist takes the
 * activity's; a service already holding another copy of this station's list keeps it, and the
 * activity adopts that copy.
 */
final class Radio122216AudioServiceConnection implements ServiceConnection
{
	final Radio122216 radio;

	Radio122216AudioServiceConnection(Radio122216 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The cast works only because the service hands back a ServiceBinder in this process; any
		// other binder would throw ClassCastException here.
		radio.audioService = (AudioService) ((ServiceBinder) service).getService();
		radio.serviceBound = true;
		radio.updateNowPlaying();
		// When the service is on this activity's list and paused, blinkTime starts, so the time
		// display blinks.
		if (radio.isServiceOnPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
			radio.blinkTime();
		if (radio.playlist != null)
		{
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			// A null list and a list with zero items both count as no playlist, so a service left
			// with an empty list is given this one.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refreshPlaylist();
			}
			else if (servicePlaylist != radio.playlist && servicePlaylist.hasSameId(radio.playlist))
			{
				// Adopting the service's object means both sides work on one list; the adapter,
				// when there is one, is repointed so the rows show it.
				radio.playlist = servicePlaylist;
				radio.audioService.refreshPlaylist();
				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
			// The fresh start's auto-play waits for the service, so it runs here once.
			if (radio.freshStart)
				radio.refreshList(radio.getListView());
		}
	}

	/**
	 * Android calls this only when the service is lost, not on unbind.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		radio.serviceBound = false;
	}
}
