/*
 * Reconciles radio.cacheService's entries for every non-null item of radio.playlist with the cache
 * settings and the audio service's state. It runs in doInBackground and then refreshes the adapter
 * in onPostExecute. Cached flags survive only when isCacheEnabled() and radio.isCachedFile(url)
 * agree. Queued items are downloaded under auto-cache. The current item's status tracks playing,
 * streaming or paused. Without an audio service only the cached flags are checked.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Background task that brings the cache service's entries for the playlist in
// line with the audio service's playback state and, only if something changed,
// refreshes the list adapter.
final class Radio122200CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

    // the activity whose playlist/cache/audio services we sync against; set before execution
    Radio122200 radio;

    @Override
    protected Boolean doInBackground(Object[] params) {
        // Becomes true on any setCached or setStatus call; a started download alone leaves it
        // false, so no refresh follows.
        boolean changed = false;
        // A missing playlist or an unbound cache service ends the run with false, which makes
        // onPostExecute a no-op.
        if (radio.playlist == null || radio.cacheService == null) {
            if (radio.playlist != null) { @SuppressWarnings("unused") AudioCacheService cs = radio.cacheService; }
            return new Boolean(changed);
        }
        // Read once, so all items in this run share one snapshot of the settings.
        final boolean wifiOnly = CacheSettings.isCacheEnabled();
        final boolean autoCache = CacheSettings.isAutoCache();
        if (radio.audioService != null) {
            // playing holds only when the service's playlist is this one; in that case current is
            // the service's current item, and otherwise it is AudioItem.empty().
            boolean playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
            AudioItem current = playing ? radio.audioService.getCurrentItem()
                    : AudioItem.empty();
            int total = radio.playlist.size();
            for (int i = 0; i < total; i++) {
                // Checked per item, so cancel stops the loop between items, and writes made so far
                // are kept.
                if (isCancelled()) break;
                AudioItem item = radio.playlist.get(i);
                if (item == null) continue;
                String url = item.getId();
                boolean currentItem = item.isSameAs(current);
                // Statuses and flags are reconciled here only for urls the cache service contains,
                // but the current-item block below runs for any url.
                if (radio.cacheService.contains(url)) {
                    CacheItem citem = radio.cacheService.getItem(url);
                    if (citem.isCached()) {
                        // Example: a cached entry whose file check fails, or any cached entry
                        // while isCacheEnabled() is false, has its cached flag set to false.
                        boolean keepCached = wifiOnly && radio.isCachedFile(url);
                        if (!keepCached) {
                            radio.cacheService.setCached(url, false);
                            changed = true;
                        }
                    }
                    CacheState state = citem.getState();
                    // QUEUED entries start downloading only under auto-cache, for cacheable items
                    // whose media type is not local.
                    if (autoCache && state == CacheState.QUEUED) {
                        if (item.isCacheable()) {
                            TrackType src = item.getMediaType();
                            if (!src.isLocal()) {
                                radio.cacheService.download(item.getId(), false, false);
                            }
                        }
                    } else if (state == CacheState.PLAYING
                            || state == CacheState.STREAMING) {
                        // PLAYING or STREAMING survives only on the current item of the playlist
                        // being played; any other such entry becomes STOPPED.
                        if (!playing || !currentItem) {
                            radio.cacheService.setStatus(url, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }
                // Example: a playing non-streamed current item gets PLAYING, a streamed one gets
                // STREAMING, and a paused one gets PAUSED. A stopped service writes nothing.
                if (playing && currentItem) {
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
            // No audio service: only cached flags are checked, and statuses stay as they are.
            int total = radio.playlist.size();
            for (int i = 0; i < total; i++) {
                if (isCancelled()) break;
                AudioItem item = radio.playlist.get(i);
                if (item == null) continue;
                String url = item.getId();
                if (radio.cacheService.contains(url)) {
                    CacheItem citem = radio.cacheService.getItem(url);
                    if (citem.isCached()) {
                        boolean keepCached = wifiOnly && radio.isCachedFile(url);
                        if (!keepCached) {
                            radio.cacheService.setCached(url, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    /**
     * Nothing to clean up; because AsyncTask skips onPostExecute after cancel, the list is not
     * refreshed.
     */
    @Override
    protected void onCancelled() {
    }

    // refresh the list only if the task finished without being canceled and
    // reported a change
    @Override
    protected void onPostExecute(Boolean changed) {
        if (!isCancelled() && changed.booleanValue()) {
            // onPostExecute runs on the UI thread, so the adapter can be refreshed directly.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
