/*
 * Reconciles the cache entry of each playlist track with the cache settings and the playback
 * service, off the UI thread. Back on the UI thread it refreshes the list adapter if any entry
 * changed. doInBackground returns a Boolean change flag that onPostExecute reads. The radio field
 * must be assigned before execute, because the constructor leaves it null. The task reads the
 * activity's playlist, audioCacheService and audioService fields directly, so it shares that state
 * with the activity.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

class CacheSyncTask3 extends AsyncTask {
    Radio122190 radio;

    CacheSyncTask3() {
    }

    // Brings the cache entries' states in line with the playlist and the player.
    @Override
    protected Object doInBackground(Object[] params) {
        boolean changed;
        // Without a playlist or a cache service there is nothing to reconcile, and the task
        // reports no change, so onPostExecute skips the refresh.
        if (this.radio.playlist != null && this.radio.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.radio.audioService != null) {
                // Player state counts only when the player holds this same playlist. Otherwise
                // current is an empty item, so no track matches it.
                boolean samePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem current = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.radio.playlist.size();
                changed = false;
                // isCancelled is checked on each pass, so cancelling stops the loop between
                // tracks; changes already made stay applied.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = this.radio.playlist.getItem(i);
                    if (track != null) {
                        String id = track.getId();
                        boolean isCurrent = track.isSameTrack(current);
                        if (this.radio.audioCacheService.contains(id)) {
                            CacheItem cacheItem = this.radio.audioCacheService.getItem(id);
                            // A downloaded entry loses its cached mark when caching is off or
                            // isCached reports false. For example, with caching on and isCached
                            // true, the entry is left alone.
                            if (cacheItem.isDownloaded() && !(cacheEnabled && Radio122190.isCached(this.radio, id))) {
                                this.radio.audioCacheService.setCached(id, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getCacheState();
                            // With auto-download on, a QUEUED entry is downloaded if its track is
                            // cacheable and not a live stream. Otherwise, a PLAYING or STREAMING
                            // entry that is not the current track of the player's playlist is set
                            // to STOPPED.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (track.isCacheable() && !track.getMediaType().isLiveStream()) {
                                    // Starting a download does not set changed, so a download
                                    // alone triggers no list refresh.
                                    this.radio.audioCacheService.download(track.getId(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs whether or not the track has a cache entry. It sets STREAMING or
                        // PLAYING while the player plays, PAUSED while paused, and leaves the
                        // state alone when the player is stopped.
                        if (samePlaylist && isCurrent) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.radio.audioCacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no player bound, only the cached marks are reconciled; playback states are
                // left as they are.
                int count = this.radio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = this.radio.playlist.getItem(i);
                    if (track != null) {
                        String id = track.getId();
                        if (this.radio.audioCacheService.contains(id) && this.radio.audioCacheService.getItem(id).isDownloaded() && !(cacheEnabled && Radio122190.isCached(this.radio, id))) {
                            this.radio.audioCacheService.setCached(id, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.audioCacheService;
            }
            changed = false;
        }
        // Boxed because this raw AsyncTask returns Object; onPostExecute unboxes it.
        return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean update = (Boolean) result;
        // No refresh after cancellation. The cast assumes the list adapter is a BaseAdapter.
        if (!isCancelled() && update.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Nothing is undone on cancel; any changes already made in the cache service stay.
     */
    @Override
    protected void onCancelled() {
    }
}
