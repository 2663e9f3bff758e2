/*
 * Reconciles the cache service's per-track records with Radio122194's playlist on a worker thread,
 * then refreshes the list on the UI thread when anything changed. doInBackground walks the
 * playlist once, clears cached flags whose files are gone, queues pending downloads and, when a
 * playback service is bound, rewrites playing, streaming and paused states from it. It returns a
 * Boolean that onPostExecute uses to decide on notifyDataSetChanged.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask4 extends AsyncTask {
    /**
     * There is no constructor, so the caller must assign this before execute; a null value throws
     * as soon as doInBackground reads it.
     */
    Radio122194 radio;

    @Override
    protected final Object doInBackground(final Object[] array) {
        boolean changed = false;
        // Without a playlist or cache service the task returns false and the list is left alone.
        if (this.radio.playlist == null || this.radio.audioCacheService == null) {
            // nothing to sync without a playlist and the cache service
        } else {
            // Settings are read once per run, so changing them mid-scan only affects the next run.
            final boolean cacheEnabled = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.radio.audioService != null) {
                AudioItem currentItem;
                // When the service plays a different playlist, currentItem is AudioItem.empty(),
                // and the block below never marks any item as current.
                boolean isServicePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                if (isServicePlaylist) {
                    currentItem = this.radio.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                // The count is read once and isCancelled is checked before each item, so a cancel
                // stops the scan between items.
                for (int count = this.radio.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                    final AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        final String id = item.getId();
                        final boolean isCurrent = item.isSameAs(currentItem);
                        if (this.radio.audioCacheService.contains(id)) {
                            final CacheItem cacheItem = this.radio.audioCacheService.get(id);
                            if (cacheItem.isCached()) {
                                boolean fileAvailable;
                                // A cached record stays cached only when caching is enabled and
                                // radio.isCached finds the file; with caching disabled every
                                // cached flag is cleared and changed becomes true.
                                if (cacheEnabled && this.radio.isCached(id)) {
                                    fileAvailable = true;
                                }
                                else {
                                    fileAvailable = false;
                                }
                                if (!fileAvailable) {
                                    this.radio.audioCacheService.setCached(id, false);
                                    changed = true;
                                }
                            }
                            final CacheState state = cacheItem.getState();
                            // Queued items are handed to queueDownload only with auto-download on,
                            // a downloadable item and a non-local media type; queueing does not
                            // set changed.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    final TrackType keyFile = item.getMediaType();
                                    if (!keyFile.isLocal()) {
                                        this.radio.audioCacheService.queueDownload(item.getId(), false, false);
                                    }
                                }
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                this.radio.audioCacheService.setState(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs even when the cache service holds no record for id. The current
                        // item's state is taken from the live service; when the service is neither
                        // playing nor paused, nothing is written.
                        if (isServicePlaylist && isCurrent) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setState(id, CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    this.radio.audioCacheService.setState(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setState(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // With no playback service bound, only cached flags are reconciled and playback
                // states stay untouched.
                for (int count = this.radio.playlist.size(), j = 0; j < count && !this.isCancelled(); ++j) {
                    final AudioItem item = this.radio.playlist.getItem(j);
                    if (item != null) {
                        final String id = item.getId();
                        if (this.radio.audioCacheService.contains(id)) {
                            final CacheItem cacheItem = this.radio.audioCacheService.get(id);
                            if (cacheItem.isCached()) {
                                boolean fileAvailable;
                                if (cacheEnabled && this.radio.isCached(id)) {
                                    fileAvailable = true;
                                }
                                else {
                                    fileAvailable = false;
                                }
                                if (!fileAvailable) {
                                    this.radio.audioCacheService.setCached(id, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object o) {
        final Boolean b = (Boolean)o;
        // AsyncTask calls onCancelled instead of onPostExecute after a cancel, and the isCancelled
        // check also guards here; only a run that changed something redraws the list.
        if (!this.isCancelled() && b) {
            final BaseAdapter listAdapter = (BaseAdapter)this.radio.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
