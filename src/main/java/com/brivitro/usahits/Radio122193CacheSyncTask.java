/*
 * Reconciles each playlist entry's cache record with the cache settings and the audio service, off
 * the UI thread. doInBackground walks the shared radio playlist: it clears cached flags the
 * settings no longer back, starts queued downloads, and sets play states from the live service. It
 * returns a Boolean that onPostExecute reads to decide whether to notify the list adapter. The
 * radio field must be set before execute, since neither method checks it for null.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist that brings each item's cached flag and play state in line
 * with the services; the result tells the UI thread whether the list needs a refresh.
 */
final class Radio122193CacheSyncTask extends AsyncTask {
    /**
     * Every step reads the playlist and both services through this reference.
     */
    Radio122193 radio;

    /**
     * Left empty, so a cancelled scan never refreshes the list, because AsyncTask calls this
     * instead of onPostExecute.
     */
    protected final void onCancelled() {}

    protected final Object doInBackground(Object[] params) {
        // Without a playlist or a cache service there is nothing to reconcile, so report no
        // change.
        if (this.radio.playlist == null || this.radio.audioCacheService == null) {
            return new Boolean(false);
        }

        // Both settings are read once before the loop, so a change made during the scan takes
        // effect only on the next run.
        boolean shouldAutoCache = CacheSettings.isCacheEnabled();
        boolean shouldDownload = CacheSettings.isAutoDownloadEnabled();
        boolean changed = false;

        if (this.radio.audioService != null) {
            boolean isSamePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
            // When the service plays another playlist, an empty item is used so that no entry
            // matches as current.
            AudioItem currentItem = isSamePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.radio.playlist.size();

            // Cancellation is checked on every item so the scan stops early; changes already made
            // stay applied.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.radio.playlist.getItem(i);
                if (item != null) {
                    String key = item.getKey();
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    if (this.radio.audioCacheService.contains(key)) {
                        // getItem runs only after contains(key) returned true, and cacheItem is
                        // used without a null check.
                        CacheItem cacheItem = this.radio.audioCacheService.getItem(key);

                        // A cached flag survives only when auto-cache is on and isCached is
                        // true for this key; otherwise it is cleared.
                        if (cacheItem.isCached() && !(shouldAutoCache && this.radio.isCached(key))) {
                            // Reached, for example, when the flag is set and auto-cache is off,
                            // whatever isCached returns; with auto-cache on, it is reached only
                            // when isCached(key) is false.
                            this.radio.audioCacheService.setCached(key, false);
                            changed = true;
                        }

                        // Read once per item, so the QUEUED branch and the PLAYING/STREAMING
                        // branch never both run for one item.
                        CacheState state = cacheItem.getState();

                        // Queued items are downloaded only when downloading is enabled; starting a
                        // download is not counted as a change.
                        if (shouldDownload && state == CacheState.QUEUED) {
                            // Live streams and non-cacheable items are skipped, so no download
                            // starts for them on any pass.
                            if (item.isCacheable() && !item.getMediaType().isLiveStream()) {
                                this.radio.audioCacheService.download(item.getKey(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // Only the service's current item may stay PLAYING or STREAMING; any
                            // other item is reset to STOPPED.
                            if (!isSamePlaylist || !isCurrentItem) {
                                // For example, if the service plays item 3 of this playlist, an
                                // item 5 left at STREAMING is set to STOPPED here, while item 3 is
                                // handled below.
                                this.radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Runs after the checks above and even when the cache service has no entry, so
                    // the live service state wins for the current item. A stopped current item
                    // keeps its status.
                    if (isSamePlaylist && isCurrentItem) {
                        // isStreaming picks between the two play states, so PLAYING is stored only
                        // when the service plays without streaming.
                        if (this.radio.audioService.isPlaying()) {
                            if (this.radio.audioService.isStreaming()) {
                                this.radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                            } else {
                                this.radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                            }
                            // Counted as a change on every pass while the current item plays, even
                            // when the stored status was already the same, so the list refreshes
                            // each time.
                            changed = true;
                        } else if (this.radio.audioService.isPaused()) {
                            this.radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // With no audio service only the cached-flag rule applies; play states are left as
            // they are.
            int count = this.radio.playlist.size();

            // Same loop and cancellation check as above, with no current-item test.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.radio.playlist.getItem(i);
                if (item != null) {
                    String key = item.getKey();

                    if (this.radio.audioCacheService.contains(key)) {
                        CacheItem cacheItem = this.radio.audioCacheService.getItem(key);

                        if (cacheItem.isCached() && !(shouldAutoCache && this.radio.isCached(key))) {
                            this.radio.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        // Boxed because the raw AsyncTask returns Object; every path returns a non-null Boolean,
        // which onPostExecute unboxes without a null check.
        return new Boolean(changed);
    }

    /**
     * Runs on the UI thread and refreshes the list only when the scan changed something.
     */
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed.booleanValue()) {
            // Cast to BaseAdapter because notifyDataSetChanged is declared there; a null adapter
            // is skipped.
            BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }
}
