/*
 * Reconciles the cache-service records of every playlist entry with the current network and
 * playback state on a worker thread, then refreshes the list once if anything changed. For each
 * entry known to the cache service, doInBackground drops a cached mark that no longer holds and
 * starts downloads for queued, downloadable, non-live items. It also resets stale PLAYING or
 * STREAMING marks to STOPPED and copies the audio service's play, stream or pause state onto the
 * current item. It returns a Boolean change flag, and onPostExecute uses that flag to decide
 * whether to notify the list adapter.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/*
 * Refreshes the cache state of the playlist entries in the background.
 */
final class BackgroundTask2 extends AsyncTask
{
    /**
     * Must be assigned before execute is called, since both doInBackground and onPostExecute
     * dereference it without a null check.
     */
    Radio122197 radio;
    
    BackgroundTask2() {
        super();
    }
    
    @Override
    protected final Object doInBackground(final Object... locals) {
        // Running change flag for the branch without an audio service; result ends up holding
        // whichever flag the taken branch finished with.
        boolean cleared = false;
        boolean result;
        if (radio.playlist != null && radio.cacheService != null) {
            // Both network checks are read once per run, so a connectivity change partway through
            // does not alter how later entries are treated.
            final boolean onWifi = NetworkState.isOnWifi();
            final boolean backgroundAllowed = NetworkState.isBackgroundAllowed();
            if (radio.audioService != null) {
                // When the activity's playlist is not the one the service plays, an empty item is
                // used as the current item, so no entry matches and any playing or streaming mark
                // may be stopped.
                final boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                AudioItem currentItem;
                if (samePlaylist) {
                    currentItem = radio.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }
                final int size = radio.playlist.size();
                boolean changed = false;
                int n = 0;
                // result is copied from changed at the top of every pass, so reaching the end of
                // the list or being cancelled returns whatever was changed up to that point.
                while (true) {
                    result = changed;
                    if (n >= size || this.isCancelled()) {
                        break;
                    }
                    final AudioItem item = radio.playlist.get(n);
                    // The change flag is sticky: each step starts from the previous value and only
                    // ever sets true. With three entries where only the second loses its cached
                    // mark, the result is still true after the third.
                    boolean itemChanged = changed;
                    if (item != null) {
                        final String key = item.getKey();
                        final boolean matches = item.matches(currentItem);
                        itemChanged = changed;
                        if (radio.cacheService.contains(key)) {
                            final CacheItem cacheItem = radio.cacheService.getItem(key);
                            boolean cacheChanged;
                            // The cached mark is cleared when the device is off Wi-Fi or
                            // radio.isCached reports the key as not cached; entries the cache
                            // service does not contain are skipped entirely.
                            if (cacheItem.isCached() && (!onWifi || !radio.isCached(key))) {
                                radio.cacheService.setCached(key, false);
                                cacheChanged = true;
                            }
                            else {
                                cacheChanged = changed;
                            }
                            // With background transfers allowed, a QUEUED entry starts a download
                            // unless it is a live stream or not downloadable, and starting that
                            // download does not count as a change.
                            final CacheStatus status = cacheItem.getStatus();
                            if (backgroundAllowed && status == CacheStatus.QUEUED) {
                                itemChanged = cacheChanged;
                                if (item.isDownloadable()) {
                                    itemChanged = cacheChanged;
                                    if (!item.getMediaType().isLiveStream()) {
                                        radio.cacheService.download(item.getKey(), false, false);
                                        itemChanged = cacheChanged;
                                    }
                                }
                            }
                            else {
                                itemChanged = cacheChanged;
                                // Any other entry marked PLAYING or STREAMING is reset to STOPPED
                                // unless it is the service's current item within the same
                                // playlist.
                                if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!samePlaylist || !matches)) {
                                    radio.cacheService.setStatus(key, CacheStatus.STOPPED);
                                    itemChanged = true;
                                }
                            }
                        }
                        changed = itemChanged;
                        // For the current item the status follows the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused; when it does neither, the
                        // status set above is kept.
                        if (samePlaylist) {
                            changed = itemChanged;
                            if (matches) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(key, CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        radio.cacheService.setStatus(key, CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else {
                                    changed = itemChanged;
                                    if (radio.audioService.isPaused()) {
                                        radio.cacheService.setStatus(key, CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    ++n;
                }
            }
            else {
                // Without an audio service only cached marks are reconciled; statuses are left
                // alone.
                final int count = radio.playlist.size();
                int index = 0;
                while (true) {
                    result = cleared;
                    if (index >= count) {
                        break;
                    }
                    result = cleared;
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem entry = radio.playlist.get(index);
                    boolean entryChanged = cleared;
                    if (entry != null) {
                        final String entryKey = entry.getKey();
                        entryChanged = cleared;
                        if (radio.cacheService.contains(entryKey)) {
                            entryChanged = cleared;
                            if (radio.cacheService.getItem(entryKey).isCached()) {
                                entryChanged = cleared;
                                if (!onWifi || !radio.isCached(entryKey)) {
                                    radio.cacheService.setCached(entryKey, false);
                                    entryChanged = true;
                                }
                            }
                        }
                    }
                    ++index;
                    cleared = entryChanged;
                }
            }
        }
        else {
            // With no playlist or no cache service nothing is touched, and false is returned.
            result = false;
            if (radio.playlist != null) {
                final AudioCacheService cacheService = radio.cacheService;
                result = false;
            }
        }
        return new Boolean(result);
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean b = (Boolean)result;
        // The adapter is notified once per run, on the UI thread, and only when the run was not
        // cancelled and reported a change.
        if (!this.isCancelled() && b) {
            final BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
