package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache service's entries for each Radio122206 playlist track in line with the settings
 * and the current playback, on a background thread. doInBackground clears cached flags when the
 * keep-all check fails. It starts queued downloads when auto-download is on, sets leftover PLAYING
 * or STREAMING marks to STOPPED, and sets the current track's state from the playback service. The
 * Boolean it returns tells onPostExecute whether to notify the list adapter. The activity's fields
 * are shared with the UI thread and read during the walk.
 */
final class RadioCacheSyncTaskB extends AsyncTask
{

    /**
     * Left unset by the constructor, so callers must assign it before execute. A null value makes
     * doInBackground throw on its first field read.
     */
    Radio122206 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // obj is reused, first for the Boolean result and then for the adapter.
        obj = (Boolean)obj;
        // A cancelled run, or a run with no change, leaves the list as it is.
        if(!isCancelled() && ((Boolean) (obj)).booleanValue())
        {
            obj = (BaseAdapter)activity.getListAdapter();
            if(obj != null)
                ((BaseAdapter) (obj)).notifyDataSetChanged();
        }
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean changed;
        // Both the playlist and the cache service are needed; otherwise the result is false and no
        // entry is touched.
        if(activity.playlist != null && activity.cacheService != null)
        {
            boolean keepAll = CacheSettings.isCacheEnabled();
            boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
            if(activity.audioService != null)
            {
                boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                // When the service plays a different playlist, AudioItem.empty() is used, so the
                // current-track branches below are expected to be skipped for every entry.
                if(playingThisPlaylist)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int count = activity.playlist.size();
                changed = false;
                // Cancellation is checked before each item, so a cancel stops the walk between
                // tracks, and the cache changes already made stay.
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = activity.playlist.get(i);
                    // Null entries in the playlist are skipped without counting as a change.
                    if(audioitem == null)
                        continue;
                    String id = audioitem.getId();
                    boolean isCurrent = audioitem.isSameAs(currentItem);
                    if(activity.cacheService.contains(id))
                    {
                        // cacheitem is fetched once, and both its cached flag and its state are
                        // read from that same object.
                        CacheItem cacheitem = activity.cacheService.getItem(id);
                        // a cached track is dropped unless "keep all" is on and the check on the track holds
                        if(cacheitem.isCached() && !(keepAll && activity.differsFromLastHtml(id)))
                        {
                            activity.cacheService.setCached(id, false);
                            changed = true;
                        }
                        CacheState state = cacheitem.getState();
                        // With auto-download on, a QUEUED entry starts caching only when it is
                        // downloadable and not local media, and the stale-mark reset below is
                        // skipped for it.
                        if(autoQueue && state == CacheState.QUEUED)
                        {
                            if(audioitem.isDownloadable() && !audioitem.getMediaType().isLocal())
                                activity.cacheService.startCaching(audioitem.getId(), false, false);
                        } else
                        if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
                        {
                            // Example: the playing playlist's current track is C, and track D
                            // still shows STREAMING, so D is set to STOPPED. C keeps its mark and
                            // is set again below.
                            activity.cacheService.setState(id, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // This also applies to a current track the cache does not contain, and each
                    // state written counts as a change.
                    if(playingThisPlaylist && isCurrent)
                    {
                        if(activity.audioService.isPlaying())
                        {
                            // Playing and streaming gives STREAMING, playing without streaming
                            // gives PLAYING, and paused gives PAUSED. Otherwise the current
                            // track's state stays as it is.
                            if(activity.audioService.isStreaming())
                            {
                                activity.cacheService.setState(id, CacheState.STREAMING);
                                changed = true;
                            } else
                            {
                                activity.cacheService.setState(id, CacheState.PLAYING);
                                changed = true;
                            }
                        } else
                        if(activity.audioService.isPaused())
                        {
                            activity.cacheService.setState(id, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else
            {
                // With no playback service, only the cached-flag rule runs, and no state is
                // changed.
                int count = activity.playlist.size();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = activity.playlist.get(i);
                    if(audioitem == null)
                        continue;
                    String id = audioitem.getId();
                    // Same rule as the cached-flag check above: a cached entry is cleared unless
                    // keepAll is on and differsFromLastHtml holds for its id.
                    if(activity.cacheService.contains(id) && activity.cacheService.getItem(id).isCached() && !(keepAll && activity.differsFromLastHtml(id)))
                    {
                        activity.cacheService.setCached(id, false);
                        changed = true;
                    }
                }
            }
        } else
        {
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            changed = false;
        }
        // Boxed because the task is untyped; onPostExecute casts it back to Boolean.
        return new Boolean(changed);
    }

    RadioCacheSyncTaskB()
    {
    }
}
