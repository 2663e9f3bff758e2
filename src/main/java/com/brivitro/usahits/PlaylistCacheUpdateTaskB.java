/*
 * Reconciles the cache records of Radio122211's playlist in the background. It unmarks cached
 * entries that caching or the activity no longer backs, starts queued downloads when auto-download
 * is on, and mirrors the audio service's playing, streaming or paused state onto the current item.
 * Every other playing or streaming entry is set to STOPPED. The Boolean result tells onPostExecute
 * whether to call notifyDataSetChanged, which it skips after cancellation. isCancelled is checked
 * before each item. The activity field must be assigned before execute.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Asynchronous task for updating cache status in background
 */
final class PlaylistCacheUpdateTaskB extends AsyncTask {
    Radio122211 activity;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject) {
        boolean updated = false;
        boolean autoDownload;
        boolean cacheEnabled;
        CacheState cacheStatus;
        AudioItem playingItem;
        String id;
        AudioItem current;
        boolean matches;
        boolean isCurrentlyPlaying;
        boolean bl;
        // Without a playlist or cache service the task returns false at once, so no refresh
        // follows.
        if ((activity.playlist == null) || (activity.audioCacheService == null)) {
            // Not valid to do anything
            return new Boolean(updated);
        } else {
            cacheEnabled = CacheSettings.isCacheEnabled();
            autoDownload = CacheSettings.isAutoDownload();
            if (activity.audioService != null) {
                // matches is true only when the service is playing from this same playlist.
                // Otherwise current is AudioItem.empty(), and no item receives a play status from
                // the service.
                matches = activity.playlist.matches(activity.audioService.getPlaylist());
                current = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();

                for(int pos=0; (pos<size) && !(isCancelled()); pos++) {
                    playingItem = activity.playlist.getItem(pos);
                    if (playingItem == null) continue;

                    id = playingItem.getId();
                    isCurrentlyPlaying = playingItem.isSameAs(current);
                    if (activity.audioCacheService.contains(id)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(id);
                        // Unmarks a cached record unless caching is enabled and the activity
                        // confirms the id is cached. Example: caching on but isCached(id) false
                        // still unmarks it.
                        if (cacheItem.isCached()) {
                            bl = (cacheEnabled && activity.isCached(id));
                            if (!bl) {
                                activity.audioCacheService.setCached(id, false);
                                updated = true;
                            }
                        }

                        cacheStatus = cacheItem.getState();
                        // A QUEUED item is downloaded only with auto-download on, and only if it
                        // is cacheable and not a live stream.
                        if (autoDownload && cacheStatus == CacheState.QUEUED) {
                            if (playingItem.isCacheable()) {
                                if (!playingItem.getMediaType().isLiveStream()) {
                                    activity.audioCacheService.download(playingItem.getId(), false, false);
                                }
                            }
                        } else if ((cacheStatus == CacheState.PLAYING) || (cacheStatus == CacheState.STREAMING)) {
                            // A playing or streaming status is kept only for the service's current
                            // item on a matching playlist; any other item is reset to STOPPED.
                            if (!matches || !isCurrentlyPlaying) {
                                activity.audioCacheService.setStatus(id, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }

                    // For the current item the service's state wins: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and no change in any other state. This runs
                    // whether or not the id was already in the cache service.
                    if (matches && isCurrentlyPlaying) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(id, CacheState.STREAMING);
                                updated = true;
                            } else {
                                activity.audioCacheService.setStatus(id, CacheState.PLAYING);
                                updated = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(id, CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // With no audio service, only the cached flags are reconciled; download and play
                // statuses are left as they are.
                int size = activity.playlist.size();
                for (int i = 0; (i < size) && (!isCancelled()); i++) {
                    current = activity.playlist.getItem(i);
                    if (current != null) {
                        playingItem = current;
                        id = playingItem.getId();
                        if (activity.audioCacheService.contains(id)) {
                            if (activity.audioCacheService.getItem(id).isCached()) {
                                bl = (cacheEnabled && activity.isCached(id));
                                if (!bl) {
                                    activity.audioCacheService.setCached(id, false);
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
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
        // Cancellation after the walk suppresses the refresh even though records may already have
        // changed.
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
