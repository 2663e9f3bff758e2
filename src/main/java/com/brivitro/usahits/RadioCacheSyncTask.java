/*
 * Brings the audio cache entries for Radio122205's playlist in line with settings and playback,
 * off the UI thread. doInBackground walks the playlist and clears cached flags. When auto-download
 * is on, it starts queued downloads. It resets stale playing marks to STOPPED and marks the
 * current track's state from the playback service. It returns whether anything changed, and
 * onPostExecute then refreshes the list adapter. The activity's fields are read from the worker
 * thread while the activity may still change them.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RadioCacheSyncTask extends AsyncTask {

  /**
   * The constructor does not set this field, so it must be assigned before execute. If it is null,
   * doInBackground throws on its first read.
   */
  Radio122205 activity;

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final void onPostExecute(Object o1) {
    Boolean boolean1 = (Boolean)o1;
    // The adapter is notified only for an uncancelled run that reported a change.
    if(!isCancelled() && boolean1.booleanValue()) {
      BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
      if(baseadapter != null) {
        baseadapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  protected final Object doInBackground(Object aobj[]) {
    boolean changed;
    // Without both a playlist and a cache service, no entry is touched and false is returned.
    if(activity.playlist != null && activity.audioCacheService != null) {
      boolean keepAll = CacheSettings.isCacheEnabled();
      boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
      if(activity.audioService != null) {
        // The current item is taken from the service only when the service plays this same
        // playlist. Otherwise AudioItem.empty() is compared against each entry.
        boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int count = activity.playlist.size();
        changed = false;
        // isCancelled is checked before each item, so a cancel stops the walk between items, and
        // changes already made are kept.
        for(int i = 0; i < count && !isCancelled(); i++) {
          AudioItem audioitem = activity.playlist.get(i);
          if(audioitem != null) {
            String id = audioitem.getId();
            boolean isCurrent = audioitem.isSameAs(currentItem);
            if(activity.audioCacheService.contains(id)) {
              CacheItem cacheitem = activity.audioCacheService.getItem(id);
              // a cached track is dropped unless "keep all" is on and the track is new
              if(cacheitem.isCached() && !(keepAll && activity.isNewTrack(id))) {
                activity.audioCacheService.setCached(id, false);
                changed = true;
              }
              CacheState state = cacheitem.getState();
              // A QUEUED entry starts caching only when auto-download is on and the media is
              // downloadable and not local. In that case the stale-mark reset below is not
              // checked.
              if(autoQueue && state == CacheState.QUEUED) {
                if(audioitem.isDownloadable() && !audioitem.getMediaType().isLocal()) {
                  activity.audioCacheService.startCaching(audioitem.getId(), false, false);
                }
              } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                // Example: the service plays this list at track B while track A is still marked
                // PLAYING, so A becomes STOPPED.
                activity.audioCacheService.setState(id, CacheState.STOPPED);
                changed = true;
              }
            }
            // This runs even for ids the cache does not contain. Playing and streaming gives
            // STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED. Any other state
            // leaves the entry unchanged.
            if(playingThisPlaylist && isCurrent) {
              if(activity.audioService.isPlaying()) {
                if(activity.audioService.isStreaming()) {
                  activity.audioCacheService.setState(id, CacheState.STREAMING);
                  changed = true;
                } else {
                  activity.audioCacheService.setState(id, CacheState.PLAYING);
                  changed = true;
                }
              } else if(activity.audioService.isPaused()) {
                activity.audioCacheService.setState(id, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      } else {
        // Without a playback service, only the cached-flag rule is applied, and states are left as
        // they are.
        int count = activity.playlist.size();
        changed = false;
        for(int i = 0; i < count && !isCancelled(); i++) {
          AudioItem audioitem = activity.playlist.get(i);
          if(audioitem != null) {
            String id = audioitem.getId();
            if(activity.audioCacheService.contains(id) && activity.audioCacheService.getItem(id).isCached() && !(keepAll && activity.isNewTrack(id))) {
              activity.audioCacheService.setCached(id, false);
              changed = true;
            }
          }
        }
      }
    } else {
      if(activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      changed = false;
    }
    // Boxed because the task is untyped; onPostExecute casts it back to Boolean.
    return new Boolean(changed);
  }

  RadioCacheSyncTask() {
  }
}
