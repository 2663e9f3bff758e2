/*
 * Walks radio.playlist off the UI thread and reconciles each entry that radio.audioCacheService
 * holds with the current settings and playback state. A cached flag is cleared unless
 * CacheSettings.isCacheEnabled() and radio.isCached(url) both hold. A queued download is started
 * when auto-cache is on. PLAYING, STREAMING, PAUSED and STOPPED statuses follow the audio service.
 * radio must be assigned before execute(). doInBackground reports whether it wrote anything, and
 * onPostExecute then notifies the list adapter on the UI thread.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that brings the cache service's entries for the playlist in
 * line with the audio service's playback state. Only touches the UI on
 * completion, and only if something actually changed.
 */
final class Radio122199CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

    /** The activity whose playlist/cache/audio services are inspected; set before execution. */
    Radio122199 radio;

    @Override
    protected Boolean doInBackground(Object[] params) {
        // Set to true by every setCached or setStatus write, and it alone decides whether the list
        // is refreshed; starting a queued download does not set it.
        boolean changed = false;
        // Without a playlist or a cache service there is nothing to reconcile, so the task returns
        // false and onPostExecute leaves the list alone.
        if (radio.playlist == null || radio.audioCacheService == null) {
            if (radio.playlist != null) { @SuppressWarnings("unused") AudioCacheService cs = radio.audioCacheService; }
            return new Boolean(changed);
        }
        // Both settings are read once before the loop, so every item in one run is judged against
        // the same pair of values.
        final boolean wifiOnly = CacheSettings.isCacheEnabled();
        final boolean autoCache = CacheSettings.isAutoCache();
        if (radio.audioService != null) {
            // playing is true only when the audio service holds this same playlist; otherwise
            // AudioItem.empty() becomes the comparison target for the current item.
            boolean playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
            AudioItem current = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
            int total = radio.playlist.size();
            for (int i = 0; i < total; i++) {
                // Cancellation is checked before each item, so a cancelled run stops between
                // items; writes already made to the cache service stay in place.
                if (isCancelled()) break;
                AudioItem item = radio.playlist.get(i);
                if (item == null) continue;
                String url = item.getId();
                boolean currentItem = item.isSameAs(current);
                // Only entries the cache service already knows are reconciled here, while the
                // current-item block below sets a status whether or not the url is known.
                if (radio.audioCacheService.contains(url)) {
                    CacheItem citem = radio.audioCacheService.getItem(url);
                    if (citem.isCached()) {
                        // Example: with isCacheEnabled() false, keepCached is false for every
                        // item, so each entry marked cached has its flag cleared and changed
                        // becomes true.
                        boolean keepCached = wifiOnly && radio.isCached(url);
                        if (!keepCached) {
                            radio.audioCacheService.setCached(url, false);
                            changed = true;
                        }
                    }
                    CacheState state = citem.getState();
                    // A QUEUED entry is downloaded only with auto-cache on, and only if the item
                    // is cacheable and its media type is not local; other states fall through to
                    // the playing check.
                    if (autoCache && state == CacheState.QUEUED) {
                        if (item.isCacheable()) {
                            TrackType src = item.getMediaType();
                            if (!src.isLocal()) {
                                radio.audioCacheService.download(item.getId(), false, false);
                            }
                        }
                    } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        // A PLAYING or STREAMING entry that is no longer the playing item is reset
                        // to STOPPED. For example, after playback moves from track 2 to track 3,
                        // track 2 goes to STOPPED here and track 3 gets its new status below.
                        if (!playing || !currentItem) {
                            radio.audioCacheService.setStatus(url, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }
                // The current item mirrors the service: STREAMING while playing a stream, PLAYING
                // while playing otherwise, and PAUSED when paused. If the service is neither
                // playing nor paused, the status is left unchanged.
                if (playing && currentItem) {
                    if (radio.audioService.isPlaying()) {
                        if (radio.audioService.isStreaming()) {
                            radio.audioCacheService.setStatus(url, CacheState.STREAMING);
                            changed = true;
                        } else {
                            radio.audioCacheService.setStatus(url, CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (radio.audioService.isPaused()) {
                        radio.audioCacheService.setStatus(url, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        } else {
            // With no audio service, only the cached-flag pass runs; no status is touched, because
            // there is no playback state to compare against.
            int total = radio.playlist.size();
            for (int i = 0; i < total; i++) {
                if (isCancelled()) break;
                AudioItem item = radio.playlist.get(i);
                if (item == null) continue;
                String url = item.getId();
                if (radio.audioCacheService.contains(url)) {
                    CacheItem citem = radio.audioCacheService.getItem(url);
                    if (citem.isCached()) {
                        boolean keepCached = wifiOnly && radio.isCached(url);
                        if (!keepCached) {
                            radio.audioCacheService.setCached(url, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    /**
     * AsyncTask calls this instead of onPostExecute for a cancelled task, so the list simply keeps
     * its last state.
     */
    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Both conditions are needed: a cancelled run may have stopped partway, and an unchanged
        // run has nothing new to show.
        if (!isCancelled() && result.booleanValue()) {
            // onPostExecute runs on the UI thread, so the adapter can be refreshed directly.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
