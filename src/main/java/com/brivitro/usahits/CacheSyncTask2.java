/*
 * Walks the radio's playlist off the UI thread, reconciles each track's cache entry with the cache
 * settings and the player's state, and reports whether anything changed. onPostExecute then
 * refreshes the list adapter on the UI thread when it did. The player service is optional: without
 * it only the cached flags are reconciled.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Asynchronously update the list of cached titles, to make it clear
 * which track is playing & what is cached & what isn't
 */
final class CacheSyncTask2 extends AsyncTask<Object, Object, Object> {
  /**
   * Must be set before execute: doInBackground dereferences it without a null check.
   */
  Radio122187 radio;

  protected final void onCancelled() {
    // no op
  }

  /**
   * Returns a Boolean; it stays false when the playlist or the cache service is missing, so
   * onPostExecute then leaves the list alone.
   */
  protected final Object doInBackground(Object[] params) {
    boolean listAdapterInvalid = false;

    if (radio.playlist != null && radio.audioCacheService != null) {
      final boolean offline = CacheSettings.isCacheEnabled();
      final boolean autoload = CacheSettings.isAutoload();

      if (radio.audioService != null) {
        final Playlist currentPlaylist = radio.audioService.getPlaylist(); 
        // When the service is playing another playlist, currentItem is AudioItem.empty(), so no
        // row is treated as the current track.
        final boolean playlistIsShared = radio.playlist.isSameAs(currentPlaylist);
        final AudioItem currentItem = playlistIsShared ? radio.audioService.getCurrentItem() : AudioItem.empty();

        final int playlistSize = radio.playlist.size();
        // isCancelled is checked on every pass, so a cancel stops the walk between items.
        for (int i = 0; i < playlistSize && isCancelled() == false; i++) {
          final AudioItem item = radio.playlist.getItem(i);
          if (item != null) {
            final String key = item.getKey();
            final boolean isCurrentTrack = item.isSameTrack(currentItem);
      
            if (radio.audioCacheService.contains(key)) {
              final CacheItem cacheItem = radio.audioCacheService.getItem(key);
              // A cached entry has its flag cleared unless offline caching is enabled and
              // isDifferentFromLast(key) is true.
              if (cacheItem.isCached() && !(offline && radio.isDifferentFromLast(key))) {
                radio.audioCacheService.setCached(key, false);
                listAdapterInvalid = true;
              }
          
              final CacheState cacheItemState = cacheItem.getState();
              // With autoload on, a QUEUED entry is downloaded if the item is downloadable and not
              // local.
              if (autoload && cacheItemState == CacheState.QUEUED) {
                if (item.isDownloadable() == true && item.getType().isLocal() == false) {
                  radio.audioCacheService.download(item.getKey(), false, false);
                }
              } else if (cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING) {
                // A row left in PLAYING or STREAMING goes to STOPPED unless it is the current
                // track of the shared playlist.
                if (playlistIsShared == false || isCurrentTrack == false) {
                  radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                  listAdapterInvalid = true;
                }
              }
            }
            
            // The current track takes its status from the service: STREAMING or PLAYING while
            // playing, PAUSED while paused, unchanged otherwise. The status is set on every run,
            // so each run during playback reports a change.
            if (playlistIsShared && isCurrentTrack) {
              // set status on current item
              if (radio.audioService.isPlaying()) {
                if (radio.audioService.isStreaming()) {
                  radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                  listAdapterInvalid = true;
                } else {
                  radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                  listAdapterInvalid = true;
                }
              } else if (radio.audioService.isPaused()) {
                radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                listAdapterInvalid = true;
              }
            }
          }
        }
      } else {
        // no player service: only refresh the cached flags

        final int playlistSize = radio.playlist.size();
        // Same cached-flag pass as above, without touching play status or downloads.
        for (int i = 0; i < playlistSize && isCancelled() == false; i++) {
          final AudioItem item = radio.playlist.getItem(i);
          if (item != null) {
            final String key = item.getKey();
      
            if (radio.audioCacheService.contains(key)) {
              final CacheItem cacheItem = radio.audioCacheService.getItem(key);
              if (cacheItem.isCached() && !(offline && radio.isDifferentFromLast(key))) {
                radio.audioCacheService.setCached(key, false);
                listAdapterInvalid = true;
              }
            }
          }
        }
      }
    } else if (radio.playlist != null) {
    }

    return new Boolean(listAdapterInvalid);
  }

  protected final void onPostExecute(Object result) {
    // A cancelled task skips the refresh; the cast expects doInBackground's Boolean.
    if (isCancelled() == false) {
      final boolean update = ((Boolean)result).booleanValue();
      if (update) {
        // The list adapter must be a BaseAdapter for this cast to succeed.
        final BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
