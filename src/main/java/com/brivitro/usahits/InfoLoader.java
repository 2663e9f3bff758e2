/*
 * Reads the activity's playlist and both services once, then walks the items on a background
 * thread and changes cache entries directly. The list adapter is touched only in onPostExecute on
 * the main thread.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Radio122189's background pass that brings each playlist item's cache flag and status in line
 * with the audio service. A true result makes the list redraw.
 */
final class InfoLoader extends AsyncTask<Void, Void, Boolean>
{
	final Radio122189 radio;

	InfoLoader(Radio122189 radio)
	{
		this.radio = radio;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		Playlist playlist = radio.playlist;
		AudioCacheService cache = radio.cacheService;
		AudioService service = radio.audioService;
		if (playlist == null || cache == null)
		{
			return false;
		}
		boolean wifi = NetworkState.isWifiOnly();
		boolean auto = NetworkState.isAutoDownload();
		// When the service plays another list, current is the empty item, so no row counts as
		// active.
		boolean match = service != null && playlist.matches(service.getPlaylist());
		AudioItem current = match ? service.getCurrentItem() : AudioItem.empty();
		boolean changed = false;
		// A cancel stops the walk between items.
		for (int i = 0; i < playlist.size() && !isCancelled(); i++)
		{
			AudioItem item = playlist.getItem(i);
			if (item == null)
			{
				continue;
			}
			String id = item.getId();
			boolean active = item.isSameAs(current);
			if (cache.contains(id))
			{
				CacheItem entry = cache.getItem(id);
				// The cached flag stays set only when wifi-only is on and the item is cached.
				if (entry.isCached() && (!wifi || !radio.isCached(id)))
				{
					cache.setCached(id, false);
					changed = true;
				}
				CacheState state = entry.getStatus();
				// Example: with auto-download on and an entry QUEUED, a cacheable item that is not
				// a live stream starts its download, while a live stream stays QUEUED.
				if (service != null && auto && state == CacheState.QUEUED)
				{
					if (item.isCacheable() && !item.getMediaType().isLiveStream())
					{
						cache.download(id, false, false);
					}
				}
				else if (service != null && (state == CacheState.PLAYING || state == CacheState.STREAMING) && !active)
				{
					cache.setStatus(id, CacheState.STOPPED);
					changed = true;
				}
			}
			// The current item follows the player: STREAMING or PLAYING while it plays, PAUSED when paused.
			if (active && service.isPlaying())
			{
				cache.setStatus(id, service.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
				changed = true;
			}
			else if (active && service.isPaused())
			{
				cache.setStatus(id, CacheState.PAUSED);
				changed = true;
			}
		}
		// True when any entry was changed; starting a download alone does not count.
		return changed;
	}

	@Override
	protected void onPostExecute(Boolean changed)
	{
		BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
		if (!isCancelled() && changed && adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
}
