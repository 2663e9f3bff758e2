/*
 * Runs a background pass over the activity's playlist that brings the cache service's per-track
 * entries in line. Cached entries are uncached unless CacheSettings.isCacheEnabled and
 * radio.isCached(id) both hold. When an audio service exists, queued items start when
 * auto-download is on, and PLAYING or STREAMING statuses of tracks not playing become STOPPED. The
 * track playing from this playlist gets PLAYING, STREAMING or PAUSED. doInBackground returns a
 * Boolean saying whether anything changed, and onPostExecute then refreshes the list adapter
 * unless the task was cancelled.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheRefreshTask extends AsyncTask {
	/**
	 * Must be set before execute; a null playlist or cache service makes the pass return false at
	 * once.
	 */
	Radio122201 radio;

	protected final void onCancelled() {
	}

	protected final Object doInBackground(Object[] params) {
		boolean dirty = false;

		if (radio.playlist == null || radio.cacheService == null) {
			return new Boolean(dirty);
		}

		boolean no60 = CacheSettings.isCacheEnabled();
		boolean caching = CacheSettings.isAutoDownloadEnabled();

		if (radio.audioService != null) {
			boolean playlistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
			boolean songPlaying = false;
			// When the service plays another playlist, the current item is AudioItem.empty(), and
			// the playing-track update below also needs playlistPlaying.
			AudioItem currentItem = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

			int count = radio.playlist.size();
			for (int i = 0; i < count; i++) {
				// Checked for each item so a cancel stops the pass early; the dirty flag gathered
				// so far is still returned.
				if (isCancelled()) {
					break;
				}

				AudioItem item = radio.playlist.getItem(i);
				if (item == null) {
					continue;
				}

				String id = item.getId();
				songPlaying = item.isSameAs(currentItem);

				if (radio.cacheService.contains(id)) {
					// Item is present in cache
					CacheItem cacheItem = radio.cacheService.get(id);

					// Should we remove item from cache?
					boolean remove = false;
					
					// A cached entry is dropped unless caching is enabled and radio.isCached keeps
					// it.
					if (cacheItem.isCached()) {
						// Item is expired
						if (no60 && radio.isCached(id)) {
							// Keep older track cached
						}
						else {
							remove = true;
						}
					}

					if (remove) {
						radio.cacheService.setCached(id, false);
						dirty = true;
					}

					CacheStatus status = cacheItem.getStatus();
					// Queued items start caching only when auto-download is on and the item is
					// cacheable and not local.
					if (caching && status == CacheStatus.QUEUED) {
						if (item.isCacheable()) {
							if (!item.getMediaType().isLocal()) {
								// Start queued item
								radio.cacheService.startCaching(item.getId(), false, false);
							}
						}
					}
					else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!playlistPlaying || !songPlaying)) {
						// Item is no longer being played
						radio.cacheService.setStatus(id, CacheStatus.STOPPED);
						dirty = true;
					}
				}

				// This update runs whether or not the track has a cache entry; if the service is
				// neither playing nor paused, the status is left as it is.
				if (playlistPlaying && songPlaying) {
					// Reflect the current playstate of the playing item
					if (radio.audioService.isPlaying()) {
						if (radio.audioService.isStreaming()) {
							radio.cacheService.setStatus(id, CacheStatus.STREAMING);
							dirty = true;
						}
						else {
							radio.cacheService.setStatus(id, CacheStatus.PLAYING);
							dirty = true;
						}
					}
					else if (radio.audioService.isPaused()) {
						radio.cacheService.setStatus(id, CacheStatus.PAUSED);
						dirty = true;
					}
				}
			}
		}
		else {
			// Without an audio service, only the expiry removal runs and play statuses are not
			// touched.
			int count = radio.playlist.size();
			for (int i = 0; i < count; i++) {
				if (isCancelled()) {
					break;
				}

				AudioItem item = radio.playlist.getItem(i);
				if (item == null) {
					continue;
				}

				String id = item.getId();
				if (radio.cacheService.contains(id)) {
					// Item is present in cache
					CacheItem cacheItem = radio.cacheService.get(id);

					// Should we remove item from cache?
					boolean remove = false;
					
					if (cacheItem.isCached()) {
						// Item is expired
						if (no60 && radio.isCached(id)) {
							// Keep older track cached
						}
						else {
							remove = true;
						}
					}
	
					if (remove) {
						radio.cacheService.setCached(id, false);
						dirty = true;
					}
				}
			}
		}

		return new Boolean(dirty);
	}

	protected final void onPostExecute(Object result) {
		boolean dirty = ((Boolean)result).booleanValue();
		// A cancelled or unchanged pass leaves the list alone; the adapter must be a BaseAdapter
		// for the cast.
		if (!isCancelled() && dirty) {
			ListAdapter adapter = radio.getListAdapter();
			if (adapter != null) {
				((BaseAdapter)adapter).notifyDataSetChanged();
			}
		}
	}
}
