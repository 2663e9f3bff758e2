/*
 * Reconciles cache entries for each item of a Radio122185 playlist on a background thread and
 * reports whether any status changed. With no audio service it only clears cached flags. With one,
 * it also starts queued auto-downloads and stops stale playing or streaming entries. It also marks
 * the current item playing, streaming or paused. onPostExecute refreshes the list adapter only
 * when something changed and the task was not cancelled.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask
{
  /**
   * Must be set before execute(), since doInBackground dereferences it without a check.
   */
  Radio122185 radio;

  @Override
  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    // Without a playlist or cache service there is nothing to reconcile, so false is returned and
    // the adapter is left alone.
    if ((this.radio.playlist == null) || (this.radio.cacheService == null))
      return new Boolean(false);
    boolean wifi = NetworkState.isWifiOnly();
    boolean auto = NetworkState.isAutoDownload();
    boolean changedStatus = false;
    if (this.radio.audioService == null)
    {
      int i = this.radio.playlist.size();
      int k = 0;
      while ((k < i) && (!isCancelled()))
      {
        AudioItem ai = this.radio.playlist.getItem(k);
        if (ai != null)
        {
          String id = ai.getId();
          // The cached flag is cleared when wifi-only is off, or when it is on and the activity
          // reports the id as not cached. With wifi-only off, every cached entry present is reset.
          if ((this.radio.cacheService.contains(id)) && (this.radio.cacheService.getItem(id).isCached()) && ((!wifi) || (!this.radio.isCached(id))))
          {
            this.radio.cacheService.setCached(id, false);
            changedStatus = true;
          }
        }
        k++;
      }
    }
    else
    {
      // The service's current item is used only when both hold the same playlist; otherwise items
      // are compared against AudioItem.none().
      boolean match = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
      AudioItem currItem;
      if (match)
        currItem = this.radio.audioService.getCurrentItem();
      else
        currItem = AudioItem.none();
      int j = this.radio.playlist.size();
      int k = 0;
      while ((k < j) && (!isCancelled()))
      {
        AudioItem ai = this.radio.playlist.getItem(k);
        if (ai != null)
        {
          String id = ai.getId();
          boolean active = ai.isSameAs(currItem);
          CacheState cs;
          if (this.radio.cacheService.contains(id))
          {
            CacheItem item = this.radio.cacheService.getItem(id);
            if ((item.isCached()) && ((!wifi) || (!this.radio.isCached(id))))
            {
              this.radio.cacheService.setCached(id, false);
              changedStatus = true;
            }
            cs = item.getStatus();
            // Queued entries start downloading only when auto-download is on and the item is
            // cacheable and not a live stream; this path leaves changedStatus unchanged.
            if ((auto) && (cs == CacheState.QUEUED))
            {
              if ((ai.isCacheable()) && (!ai.getMediaType().isLiveStream()))
                this.radio.cacheService.download(ai.getId(), false, false);
            }
            else if (((cs == CacheState.PLAYING) || (cs == CacheState.STREAMING)) && ((!match) || (!active)))
            {
              // A playing or streaming status left on an item that is not current, or on any item
              // when the playlists differ, is reset to STOPPED.
              this.radio.cacheService.setStatus(id, CacheState.STOPPED);
              changedStatus = true;
            }
          }
          // The current item's status is written even without a prior cache entry; a service
          // neither playing nor paused leaves it as is.
          if ((match) && (active))
            if (this.radio.audioService.isPlaying())
            {
              if (this.radio.audioService.isStreaming())
              {
                this.radio.cacheService.setStatus(id, CacheState.STREAMING);
                changedStatus = true;
              }
              else
              {
                this.radio.cacheService.setStatus(id, CacheState.PLAYING);
                changedStatus = true;
              }
            }
            else if (this.radio.audioService.isPaused())
            {
              this.radio.cacheService.setStatus(id, CacheState.PAUSED);
              changedStatus = true;
            }
        }
        k++;
      }
    }
    return new Boolean(changedStatus);
  }

  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object paramObject)
  {
    boolean bool = ((Boolean)paramObject).booleanValue();
    // A cancelled task skips the refresh even if the background pass changed statuses.
    if ((!isCancelled()) && (bool))
    {
      BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
