/*
 * Background task that reconciles the cache entries of Radio122184's playlist with the cache
 * settings and the audio service's state. doInBackground walks the items, clears stale cached
 * flags, requeues downloads, and resets or sets playback statuses. It returns a Boolean that is
 * true if any entry changed. onPostExecute uses that result to call notifyDataSetChanged on the
 * list adapter. The radio field must be assigned before execute, since the constructor does not
 * set it.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheUpdateTask2 extends AsyncTask {
    /**
     * This field is left null by the constructor and is used unchecked in doInBackground.
     */
    Radio122184 radio;

    CacheUpdateTask2() {
    }

    protected final Object doInBackground(Object[] params) {
        boolean dirty;
        AudioItem currentItem;
        boolean result = false;
        // Missing playlist or cache service means nothing is checked and false is returned.
        if (this.radio.playlist == null || this.radio.cacheService == null) {
            if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.cacheService;
            }
            dirty = false;
        } else {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean keepQueued = CacheSettings.isAutoDownloadEnabled();
            if (this.radio.audioService != null) {
                // When the service is on a different playlist, an empty AudioItem is compared
                // against each item instead of the service's current item.
                boolean currentPlaylist = this.radio.playlist.hasSameId(this.radio.audioService.getPlaylist());
                if (currentPlaylist) {
                    currentItem = this.radio.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int count = this.radio.playlist.size();
                dirty = false;
                // isCancelled is checked before each item, so cancellation ends the loop early
                // with a partial result.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getId();
                        boolean match = item.isSameAs(currentItem);
                        if (this.radio.cacheService.contains(id)) {
                            CacheItem cacheItem = this.radio.cacheService.getItem(id);
                            // An entry keeps its cached flag only while caching is enabled and
                            // isCached returns true for its id.
                            if (cacheItem.isCached() && (!cacheEnabled || !this.radio.isCached(id))) {
                                this.radio.cacheService.setCached(id, false);
                                dirty = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // A QUEUED entry is re-sent to download only while auto-download is
                            // on, and only for downloadable items that are not live streams; dirty
                            // stays as it was.
                            if (keepQueued && cacheState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getMediaType().isLiveStream()) {
                                    this.radio.cacheService.download(item.getId(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!currentPlaylist || !match)) {
                                this.radio.cacheService.setStatus(id, CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        // The matching item gets STREAMING, PLAYING or PAUSED from the service,
                        // whether or not it had a cache entry. It is left alone when the service
                        // is neither playing nor paused.
                        if (currentPlaylist && match) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.cacheService.setStatus(id, CacheState.STREAMING);
                                    dirty = true;
                                } else {
                                    this.radio.cacheService.setStatus(id, CacheState.PLAYING);
                                    dirty = true;
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.cacheService.setStatus(id, CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service, only cached flags are reconciled.
                int count2 = this.radio.playlist.size();
                dirty = false;
                for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                    AudioItem item2 = this.radio.playlist.getItem(i2);
                    if (item2 != null) {
                        String id2 = item2.getId();
                        if (this.radio.cacheService.contains(id2)) {
                            CacheItem cacheItem2 = this.radio.cacheService.getItem(id2);
                            if (cacheItem2.isCached() && (!cacheEnabled || !this.radio.isCached(id2))) {
                                this.radio.cacheService.setCached(id2, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }
        }
        if (dirty) {
            result = true;
        }
        return new Boolean(result);
    }

    protected final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // Refresh happens only for an uncancelled task that reported a change.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected final void onCancelled() {
    }
}
