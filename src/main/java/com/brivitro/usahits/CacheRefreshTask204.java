/*
 * Runs in the background over the radio's playlist to bring each track's cache entry in line with
 * the cache settings and with what the playback service is doing now. If anything changed, it
 * refreshes the list. doInBackground does all the work through the radio's playlist, audioService
 * and audioCacheService fields and returns whether any entry was changed. onPostExecute then runs
 * on the UI thread and turns that Boolean into a notifyDataSetChanged on the list adapter.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheRefreshTask204 extends AsyncTask {
    /**
     * No constructor sets this, so it must be assigned before execute. doInBackground dereferences
     * it straight away.
     */
    Radio122204 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        // This becomes true after any setCached or setStatus call. Queuing a download does not set
        // it.
        boolean refreshView = false;
        // Both the playlist and the cache service are required. Without them the task returns
        // false, so onPostExecute skips the refresh.
        if (this.radio.playlist == null || this.radio.audioCacheService == null) {
            if (this.radio.playlist != null) {
                AudioCacheService localAudioCacheService = this.radio.audioCacheService;
            }
            return Boolean.valueOf(false);
        }
        // Both settings are read once, so every item in this run is judged against the same values
        // even if they change mid-run.
        boolean caching = CacheSettings.isCacheEnabled();
        boolean autoDelete = CacheSettings.isAutoDownloadEnabled();
        if (this.radio.audioService != null) {
            AudioItem current;
            // The service's current item only counts when the service holds this same playlist.
            // Otherwise the comparison target is AudioItem.empty(), and samePlaylist also blocks
            // the status updates below.
            boolean samePlaylist = this.radio.playlist.matches(this.radio.audioService.getPlaylist());
            if (samePlaylist) {
                current = this.radio.audioService.getCurrentItem();
            } else {
                current = AudioItem.empty();
            }
            int count = this.radio.playlist.size();
            for (int i = 0; i < count; i++) {
                // Cancellation is checked before each item, so a cancel stops partway through.
                // Entries already changed stay changed.
                if (isCancelled()) {
                    break;
                } else {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUrl();
                        boolean playing = item.isSameAs(current);
                        if (this.radio.audioCacheService.contains(url)) {
                            CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
                            // A saved entry keeps its flag only when caching is on and
                            // isNewTrack(url) is true. For example, with caching off, every saved
                            // entry in the playlist is cleared.
                            if (cacheItem.isSaved()) {
                                boolean keepCached;
                                if (caching && this.radio.isNewTrack(url)) {
                                    keepCached = true;
                                } else {
                                    keepCached = false;
                                }
                                if (!keepCached) {
                                    this.radio.audioCacheService.setCached(url, false);
                                    refreshView = true;
                                }
                            }
                            // A QUEUED entry starts a download only if the item is cacheable and
                            // its media type is not local. A PLAYING or STREAMING entry that is
                            // not the current item of the service's playlist is reset to STOPPED.
                            CacheState state = cacheItem.getState();
                            if (autoDelete && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getMediaType().isLocal()) {
                                    this.radio.audioCacheService.download(item.getUrl(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !playing)) {
                                this.radio.audioCacheService.setStatus(url, CacheState.STOPPED);
                                refreshView = true;
                            }
                        }
                        // This runs whether or not the cache held the URL. Only the current item
                        // of the same playlist reaches it. Playing gives STREAMING or PLAYING
                        // depending on isStreaming, paused gives PAUSED, and any other state
                        // leaves the entry alone.
                        if (!samePlaylist || !playing) {
                            continue;
                        } else if (this.radio.audioService.isPlaying()) {
                            if (this.radio.audioService.isStreaming()) {
                                this.radio.audioCacheService.setStatus(url, CacheState.STREAMING);
                                refreshView = true;
                            } else {
                                this.radio.audioCacheService.setStatus(url, CacheState.PLAYING);
                                refreshView = true;
                            }
                        } else if (this.radio.audioService.isPaused()) {
                            this.radio.audioCacheService.setStatus(url, CacheState.PAUSED);
                            refreshView = true;
                        } else {
                            continue;
                        }
                    }
                }
            }
        } else {
            // With no playback service bound, only the saved-flag rule runs. No status is touched.
            int count = this.radio.playlist.size();
            for (int j = 0; j < count; j++) {
                if (isCancelled()) {
                    break;
                }
                AudioItem item = this.radio.playlist.getItem(j);
                if (item != null) {
                    String url = item.getUrl();
                    if (this.radio.audioCacheService.contains(url) && this.radio.audioCacheService.getItem(url).isSaved()) {
                        boolean keepCached;
                        if (caching && this.radio.isNewTrack(url)) {
                            keepCached = true;
                        } else {
                            keepCached = false;
                        }
                        if (!keepCached) {
                            this.radio.audioCacheService.setCached(url, false);
                            refreshView = true;
                        }
                    }
                }
            }
        }
        // The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
        return Boolean.valueOf(refreshView);
    }

    /**
     * Nothing to undo on cancel. Entries updated before the cancel keep their new values.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A cancelled task or a false result skips the refresh. The adapter is cast to BaseAdapter
        // to reach notifyDataSetChanged.
        if (!isCancelled() && ((Boolean) result).booleanValue()) {
            ListAdapter adapter = this.radio.getListAdapter();
            if (adapter != null) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }
}
