/*
 * Brings the cache service's records for the radio's playlist into line with the cache settings
 * and the audio service's playback, working off the main thread. doInBackground reads the
 * activity's shared playlist, cacheService and audioService fields. It clears stale cached flags,
 * starts queued downloads and rewrites statuses, then returns a Boolean saying whether any flag or
 * status was written. onPostExecute uses that Boolean to redraw the list.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
    /**
     * No constructor sets this, so it must be assigned before execute; both callbacks dereference
     * it.
     */
    Radio122207 radio;

    @Override
    protected final void onPostExecute(Object o) {
        Boolean result = (Boolean) o;
        // The result is never null, because doInBackground always returns a Boolean; a cancelled
        // task or a pass that wrote nothing leaves the list as it was.
        if (!isCancelled() && result.booleanValue()) {
            // The list adapter must be a BaseAdapter, or this cast throws ClassCastException.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object obj[]) {
        boolean dirty = false;
        // With no playlist or no cache service, nothing is touched and false is returned.
        if (radio.playlist != null && radio.cacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean queueEnabled = CacheSettings.isQueueEnabled();

            if (radio.audioService != null) {
                // If the service is playing another playlist, currentItem is AudioItem.empty() and
                // the status rewrite near the end of the loop is skipped for every item.
                boolean playlistActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                AudioItem currentItem = playlistActive ? radio.audioService.getCurrentItem()
                        : AudioItem.empty();

                int itemCount = radio.playlist.size();
                // isCancelled is checked on each step, so a cancel stops mid-list; items already
                // visited keep their changes.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String itemKey = item.getKey();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (radio.cacheService.contains(itemKey)) {
                            CacheItem cacheItem = radio.cacheService.getItem(itemKey);
                            // Clear the cached flag unless caching is on and the item is still in use
                            if (cacheItem.isCached()
                                    && !(cacheEnabled && radio.isCached(itemKey))) {
                                radio.cacheService.setCached(itemKey, false);
                                dirty = true;
                            }

                            CacheState state = cacheItem.getStatus();
                            // A queued item is downloaded only when queueing is on, the item is
                            // cacheable and its media type is not local; this alone does not set
                            // dirty.
                            if (queueEnabled && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getMediaType().isLocal()) {
                                    radio.cacheService.download(item.getKey(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!playlistActive || !isCurrentItem)) {
                                // A record still PLAYING or STREAMING for anything but the current
                                // item, such as the previous track after a skip, goes back to
                                // STOPPED.
                                radio.cacheService.setStatus(itemKey, CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The current item's status is written even when the cache service holds
                        // no record for its key; while playing this happens on every pass, so the
                        // list redraws each run.
                        if (playlistActive && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.cacheService.setStatus(itemKey, CacheState.STREAMING);
                                    dirty = true;
                                } else {
                                    radio.cacheService.setStatus(itemKey, CacheState.PLAYING);
                                    dirty = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.setStatus(itemKey, CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service, only the cached-flag cleanup runs.
                int itemCount = radio.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String itemKey = item.getKey();
                        if (radio.cacheService.contains(itemKey)
                                && radio.cacheService.getItem(itemKey).isCached()
                                && !(cacheEnabled && radio.isCached(itemKey))) {
                            radio.cacheService.setCached(itemKey, false);
                            dirty = true;
                        }
                    }
                }
            }
        }
        return new Boolean(dirty);
    }
}
