/*
 * Walks the activity's playlist in the background and brings each item's cache record in line with
 * the cache settings and the audio service's playback. When any record changed, it refreshes the
 * list on the UI thread. doInBackground returns a Boolean that is true when at least one record
 * was changed. onPostExecute reads that value and notifies the adapter unless the task was
 * cancelled. isCancelled is checked before each item, so cancelling stops the walk between items.
 * The activity field must be set before execute, since it is read without a null check.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Asynchronous task for updating cache status in background
 */
final class PlaylistCacheUpdateTask extends AsyncTask {
    Radio122210 activity;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject) {
        boolean flag;
        boolean autoDownload;
        AudioItem playingItem;
        AudioItem current;
        boolean bl;
        boolean updated = false;
        // With no playlist or no cache service there is nothing to reconcile, so false is returned
        // and the adapter is not touched.
        if ((activity.playlist == null) || (activity.cacheService == null)) {
            // Not valid to do anything
            return new Boolean(updated);
        } else {
            flag = CacheSettings.isCacheEnabled();
            autoDownload = CacheSettings.isAutoDownload();
            if (activity.audioService != null) {
                // The service's current item is used only when the service is on this same
                // playlist. Otherwise current is AudioItem.empty(), and the later play-status
                // updates also require isSame.
                boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
                current = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();

                for(int pos=0; (pos<size) && !(isCancelled()); pos++) {
                    playingItem = activity.playlist.getItem(pos);
                    if (playingItem == null) continue;

                    String id = playingItem.getId();
                    boolean isCurrentlyPlaying = playingItem.isSameAs(current);
                    if (activity.cacheService.contains(id)) {
                        CacheItem cacheItem = activity.cacheService.getItem(id);
                        // A cached record stays cached only if caching is enabled and the activity
                        // still reports the id as cached. Example: with caching disabled, every
                        // cached record is unmarked.
                        if (cacheItem.isCached()) {
                            bl = (flag && activity.isCached(id));
                            if (!bl) {
                                activity.cacheService.setCached(id, false);
                                updated = true;
                            }
                        }

                        CacheState cacheStatus = cacheItem.getState();
                        // Queued items are downloaded when auto-download is on, except items that
                        // aren't cacheable or are live streams.
                        if (autoDownload && cacheStatus == CacheState.QUEUED) {
                            if (playingItem.isCacheable()) {
                                if (!playingItem.getMediaType().isLiveStream()) {
                                    activity.cacheService.download(playingItem.getId(), false, false);
                                }
                            }
                        } else if ((cacheStatus == CacheState.PLAYING) || (cacheStatus == CacheState.STREAMING)) {
                            // A PLAYING or STREAMING record becomes STOPPED unless it is the
                            // service's current item on this same playlist.
                            if (!isSame || !isCurrentlyPlaying) {
                                activity.cacheService.setStatus(id, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }

                    // The current item's status then follows the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused, and unchanged otherwise. This also runs
                    // for ids the cache service doesn't contain.
                    if (isSame && isCurrentlyPlaying) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(id, CacheState.STREAMING);
                                updated = true;
                            } else {
                                activity.cacheService.setStatus(id, CacheState.PLAYING);
                                updated = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(id, CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the cached flags are checked. Queued downloads and
                // play statuses are left alone.
                int size = activity.playlist.size();
                for (int pos = 0; (pos < size) && !(isCancelled()); pos++) {
                    current = activity.playlist.getItem(pos);
                    if (current != null) {
                        String id = current.getId();
                        if (activity.cacheService.contains(id)) {
                            if (activity.cacheService.getItem(id).isCached()) {
                                bl = (flag && activity.isCached(id));
                                if (!bl) {
                                    activity.cacheService.setCached(id, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }
    }

    @Override
    protected final void onCancelled() {
        return;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A cancelled task skips the refresh even if it had already changed records.
        if (!this.isCancelled()) {
            if ((Boolean) result) {
                BaseAdapter adapter = ((BaseAdapter) activity.getListAdapter());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
