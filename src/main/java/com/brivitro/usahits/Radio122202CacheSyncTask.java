/*
 * Reconciles the cache service's per-URL records with the activity's playlist off the UI thread,
 * then refreshes the list on the UI thread if anything changed. For each URL the cache service
 * knows, doInBackground clears the cached flag unless caching is enabled and the activity still
 * reports the URL as cached. It stops PLAYING or STREAMING records that are not the service's
 * current item. When auto download is on, it downloads queued items that are cacheable and not
 * live. When the audio service is bound, the current item is also marked STREAMING, PLAYING or
 * PAUSED. The activity field is read on both threads.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that walks the playlist and refreshes cache-item states,
 * notifying the list adapter when anything changed.
 */
final class Radio122202CacheSyncTask extends
        AsyncTask<Object, Object, Object> {
    /**
     * Must be set before the task runs; this class never assigns it.
     */
    Radio122202 activity;

    protected Object doInBackground(Object... params) {
        boolean changed = false;
        Radio122202 radio = activity;
        // Without a playlist or a bound cache service there is nothing to reconcile, and the
        // result is false.
        if (radio.playlist == null || activity.audioCacheService == null) {
            if (radio.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        } else {
            // Both settings are read once per run, so a change made mid-run applies from the next
            // run.
            boolean autoDeleteMode = CacheSettings.isCacheEnabled();
            boolean queueingEnabled = CacheSettings
                    .isAutoDownloadEnabled();
            if (activity.audioService != null) {
                Playlist serviceList = activity.audioService.getPlaylist();
                // Current-item matches only count when the activity and the service hold the same
                // playlist.
                boolean samePlaylist = activity.playlist
                        .matchesPlaylist(serviceList);
                int itemCount = activity.playlist.size();
                boolean restoreStreamingUi = samePlaylist;
                AudioItem serviceItem;
                // For a different playlist, items are compared against AudioItem.empty(). The
                // status updates below also require samePlaylist.
                if (restoreStreamingUi)
                    serviceItem = activity.audioService.getCurrentItem();
                else
                    serviceItem = AudioItem.empty();
                int index = 0;

                // isCancelled is checked before each item, so a cancel stops the walk between
                // items and keeps changes already made.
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
                                // For example, with caching enabled and the URL still cached by
                                // the activity, the record is kept. With caching disabled, every
                                // cached record is cleared.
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
                            // A QUEUED record with auto download on is sent to download. Any other
                            // state goes to the stop check: a STREAMING record for an item that is
                            // not current becomes STOPPED.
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

                        // This runs even when the cache service has no record for the URL. Playing
                        // outranks paused, and streaming picks STREAMING over PLAYING. changed is
                        // set even if the status was already the same, so the list is refreshed
                        // every run while something plays.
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
                // Without an audio service only the cached flags are reconciled; no statuses
                // change and no downloads start.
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
        // doInBackground always returns a Boolean, so this cast holds.
        boolean changed = ((Boolean) result).booleanValue();
        // A cancelled run leaves the list alone even if it changed records.
        if (!isCancelled() && changed) {
            BaseAdapter list = (BaseAdapter) activity
                    .getListAdapter();
            if (list != null)
                list.notifyDataSetChanged();
        }
    }

    /**
     * Cancellation triggers no UI work.
     */
    protected void onCancelled() {
    }
}
