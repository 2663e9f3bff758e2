/*
 * Runs off the UI thread to bring the cache service's per-URL records in line with the activity's
 * playlist, then notifies the list adapter if any record changed. For URLs the cache service
 * knows, the cached flag is cleared unless caching is enabled and the activity still reports the
 * URL as cached. PLAYING or STREAMING records that are not the service's current item are stopped,
 * and queued cacheable non-live items are downloaded when auto download is on. With a bound audio
 * service, the current item is set to STREAMING, PLAYING or PAUSED. The activity field is shared
 * by both threads.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that walks the playlist and refreshes cache-item states,
 * notifying the list adapter when anything changed.
 */
final class Radio122203CacheSyncTask extends
        AsyncTask<Object, Object, Object> {
    /**
     * This class never assigns this field, so it must be set before execute.
     */
    Radio122203 activity;

    protected Object doInBackground(Object... params) {
        boolean changed = false;
        Radio122203 radio = activity;
        // A missing playlist or cache service ends the run at once with false.
        if (radio.playlist == null || activity.audioCacheService == null) {
            if (radio.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        } else {
            // Read once per run; a settings change takes effect on the next run.
            boolean autoDeleteMode = CacheSettings.isCacheEnabled();
            boolean queueingEnabled = CacheSettings
                    .isAutoDownloadEnabled();
            if (activity.audioService != null) {
                Playlist serviceList = activity.audioService.getPlaylist();
                // Comparisons with the service's current item are only meaningful when both sides
                // hold the same playlist.
                boolean samePlaylist = activity.playlist
                        .matchesPlaylist(serviceList);
                int itemCount = activity.playlist.size();
                boolean restoreStreamingUi = samePlaylist;
                AudioItem serviceItem;
                // With a different playlist the comparison is against AudioItem.empty(), and the
                // status updates below need samePlaylist as well.
                if (restoreStreamingUi)
                    serviceItem = activity.audioService.getCurrentItem();
                else
                    serviceItem = AudioItem.empty();
                int index = 0;

                // Cancellation is checked once per item; records already changed stay changed.
                while (index < itemCount && !isCancelled()) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String itemUrl = item.getUrl();
                        boolean sameItem = item.isSameAs(serviceItem);
                        if (activity.audioCacheService.contains(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(itemUrl);
                            if (cacheItem.isCached()) {
                                boolean shouldKeep = false;
                                // Example: caching on and the activity still reports the URL
                                // cached, so the flag stays. Caching off, so every cached record
                                // loses its flag.
                                if (autoDeleteMode
                                        && activity.isCached(itemUrl))
                                    shouldKeep = true;

                                if (!shouldKeep) {
                                    activity.audioCacheService.setCached(
                                            itemUrl, false);
                                    changed = true;
                                }
                            }

                            CacheState cacheState = cacheItem.getState();
                            // Case choice: QUEUED with auto download on starts a download. Every
                            // other case may reset a PLAYING or STREAMING record to STOPPED when
                            // it is not the current item.
                            if (!queueingEnabled
                                    || cacheState != CacheState.QUEUED) {
                                if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!samePlaylist || !sameItem)) {
                                    activity.audioCacheService.setStatus(
                                            itemUrl, CacheState.STOPPED);
                                    changed = true;
                                }
                            } else if (item.isCacheable()
                                    && !item.getMediaType().isLiveStream()) {
                                activity.audioCacheService.download(
                                        item.getUrl(), false, false);
                            }
                        }

                        // This runs whether or not the cache service had a record. Playing takes
                        // precedence over paused, and streaming over plain playing. changed
                        // becomes true even if the status was unchanged, so the adapter is
                        // notified each run while playback goes on.
                        if (samePlaylist && sameItem)
                            if (activity.audioService.isPlaying())
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(
                                            itemUrl, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setStatus(
                                            itemUrl, CacheState.PLAYING);
                                    changed = true;
                                }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(
                                        itemUrl, CacheState.PAUSED);
                                changed = true;
                            }

                    }
                    index++;
                }
            } else {
                // Without an audio service only cached flags are reconciled; no statuses or
                // downloads are touched.
                int itemCount = activity.playlist.size();
                int index = 0;
                while (index < itemCount && !isCancelled()) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String itemUrl = item.getUrl();
                        if (activity.audioCacheService.contains(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(itemUrl);
                            if (cacheItem.isCached()) {
                                boolean shouldKeep = false;
                                if (autoDeleteMode
                                        && activity.isCached(itemUrl))
                                    shouldKeep = true;

                                if (!shouldKeep) {
                                    activity.audioCacheService.setCached(
                                            itemUrl, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                    index++;
                }
            }

            return new Boolean(changed);
        }
    }

    protected void onPostExecute(Object result) {
        // The result always comes from doInBackground as a Boolean.
        boolean changed = ((Boolean) result).booleanValue();
        // A cancelled run never refreshes the list, even if records changed.
        if (!isCancelled() && changed) {
            BaseAdapter list = (BaseAdapter) activity
                    .getListAdapter();
            if (list != null)
                list.notifyDataSetChanged();
        }
    }

    /**
     * Cancellation does no UI work.
     */
    protected void onCancelled() {
    }
}
