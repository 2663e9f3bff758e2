/*
 * Off the UI thread, walks the playlist and brings each item's entry in cacheService in line with
 * the cache settings and the audio service's playback, then redraws the list if any entry changed.
 * radio must be set before execute, as every step reads its playlist and services. Cancelling
 * stops the loop between items and skips the redraw.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskB2 extends AsyncTask<Object, Object, Object> {
	Radio122213 radio;
	// Track whether any items changed
	@Override
	protected final Object doInBackground(Object[] params)
	{
		boolean changed = false;
		if (radio.playlist != null && radio.cacheService != null) {
			boolean cacheOn = CacheSettings.isCacheEnabled();
			boolean streamOn = CacheSettings.isAutoDownloadEnabled();

			if (radio.audioService != null) {
				// Check if service is playing this playlist
				boolean isServicePlayingPlaylist = radio.playlist.isSame(radio.audioService.getPlaylist());
				// If the service plays another playlist the empty item is used, and the playback
				// marks below are skipped since isServicePlayingPlaylist is false.
				AudioItem currentServiceItem = isServicePlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

				int s = radio.playlist.size();
				for (int i = 0; i < s; i++) {
					if (isCancelled())
						break;
					AudioItem item = radio.playlist.get(i);
					if (item == null) {
						continue;
					}

					String url = item.getUrl();
					boolean matchesService = item.matches(currentServiceItem);
					boolean itemInCache = radio.cacheService.contains(url);

					// Update cache status if item is cached
					if (itemInCache) {
						CacheItem cacheItem = radio.cacheService.getItem(url);
						// A cached entry is flagged not cached unless caching is on and isNewHtml
						// reports a change for its URL; with caching off every cached entry is
						// flagged.
						if (cacheItem.isCached()) {
							boolean htmlChanged = cacheOn && radio.isNewHtml(url);
							if (!htmlChanged) {
								radio.cacheService.setCached(url, /* cached= */false);
								changed = true;
							}
						}
						CacheState st = cacheItem.getState();
						if (streamOn && st == CacheState.QUEUED) {
							// Start download if streaming is on
							if (item.isCacheable() && !item.getMediaType().isLiveStream()) {
								radio.cacheService.download(item.getUrl(), false, false);
							}
						} else if ((st == CacheState.PLAYING || st == CacheState.STREAMING)) {
							// Reset status for items which are
							// streaming or playing, but are not the
							// current service item
							if (!isServicePlayingPlaylist || !matchesService) {
								// An item marked PLAYING or STREAMING that the service is not on
								// is set back to STOPPED.
								radio.cacheService.setStatus(url, CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// Update playback state if this is the current item
					if (isServicePlayingPlaylist && matchesService) {
						// The current item is marked STREAMING or PLAYING while playing, PAUSED
						// when paused, and otherwise left alone, even for URLs not in the cache.
						if (radio.audioService.isPlaying()) {
							if (radio.audioService.isStreaming()) {
								radio.cacheService.setStatus(url, CacheState.STREAMING);
								changed = true;
							} else {
								radio.cacheService.setStatus(url, CacheState.PLAYING);
								changed = true;
							}
						} else if (radio.audioService.isPaused()) {
							radio.cacheService.setStatus(url, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// No audio service: only update cached flags
				int s = radio.playlist.size();
				// With no audio service only the cached flag is handled; URLs not in the cache or
				// not cached are skipped.
				for (int i = 0; i < s; i++) {
					if (isCancelled())
						break;
					AudioItem item = radio.playlist.get(i);
					if (item == null) {
						continue;
					}
					String url = item.getUrl();
					if (!radio.cacheService.contains(url)) {
						continue;
					}
					CacheItem cacheItem = radio.cacheService.getItem(url);
					if (!cacheItem.isCached()) {
						continue;
					}
					boolean htmlChanged = cacheOn && radio.isNewHtml(url);
					if (!htmlChanged) {
						radio.cacheService.setCached(url, /* cached= */false);
						changed = true;
					}
				}
			}
		}
		return new Boolean(changed);
	}
	@Override
	protected final void onCancelled()
	{
	}
	@Override
	protected final void onPostExecute(final Object obj)
	{
		Boolean isChanged = (Boolean) obj;
		// The adapter is refreshed on the UI thread, and only when the run was not cancelled and
		// something changed.
		if (!isCancelled() && isChanged) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
