/*
 * Reconciles each playlist item's cache entry with the Wi-Fi state and the audio service's
 * playback on a background thread, and reports whether any entry changed. doInBackground reads the
 * activity's playlist, audioCacheService and audioService, and writes cached marks, download
 * requests and statuses back through audioCacheService. Its Boolean result goes to onPostExecute,
 * which refreshes the list adapter only when something changed and the task was not cancelled.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask6 extends AsyncTask
{

    /**
     * Shared with the UI thread and read from doInBackground, so it must be assigned before the
     * task runs; a null value throws at the first check.
     */
    Radio122215 activity;

    protected final Object doInBackground(Object aobj[])
    {
        boolean flag = false;
        if(activity.playlist != null && activity.audioCacheService != null)
        {
            // Both network flags are read once per run, so every item in one pass is judged by the
            // same snapshot.
            boolean flag1 = NetworkState.isWifiConnected();
            boolean flag2 = NetworkState.isDownloadAllowed();
            if(activity.audioService != null)
            {
                // When the activity's playlist differs from the service's, every PLAYING or
                // STREAMING entry is stopped and no entry receives a playback state, whatever
                // audioitem1 holds.
                boolean flag3 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem audioitem1;
                if(flag3)
                    audioitem1 = activity.audioService.getCurrentItem();
                else
                    audioitem1 = AudioItem.empty();
                int j = activity.playlist.size();
                boolean flag4 = false;
                // Cancellation is checked before each item; a cancelled pass still returns the
                // changes made so far.
                for(int k = 0; k < j && !isCancelled(); k++)
                {
                    AudioItem audioitem = activity.playlist.getItem(k);
                    if(audioitem != null)
                    {
                        String s1 = audioitem.getId();
                        boolean flag5 = audioitem.matches(audioitem1);
                        if(activity.audioCacheService.contains(s1))
                        {
                            CacheItem cacheitem = activity.audioCacheService.getItem(s1);
                            // A cached entry loses its cached mark when Wi-Fi is off, or when
                            // isNewTrack is false for its id.
                            if(cacheitem.isCached() && (!flag1 || !activity.isNewTrack(s1)))
                            {
                                activity.audioCacheService.setCached(s1, false);
                                flag4 = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            // Breaking out of label0 only skips the download request, for items
                            // that are not downloadable or are live streams.
                            if(flag2 && cachestate == CacheState.QUEUED)
                            {
label0:
                                {
                                    if(!audioitem.isDownloadable())
                                        break label0;
                                    if(audioitem.getMediaType().isLiveStream())
                                        break label0;
                                    activity.audioCacheService.download(audioitem.getId(), false, false);
                                }
                            } else
                            if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag3 || !flag5))
                            {
                                activity.audioCacheService.setStatus(s1, CacheState.STOPPED);
                                flag4 = true;
                            }
                        }
                        // This runs even when the id is not in the cache, so the current item gets
                        // STREAMING, PLAYING or PAUSED whether or not it is cached; neither
                        // playing nor paused leaves its state unchanged.
                        if(flag3 && flag5)
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(s1, CacheState.STREAMING);
                                    flag4 = true;
                                } else
                                {
                                    activity.audioCacheService.setStatus(s1, CacheState.PLAYING);
                                    flag4 = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(s1, CacheState.PAUSED);
                                flag4 = true;
                            }
                    }
                }

                // flag4 is true if any cached mark or status was changed in the loop.
                flag = flag4;
            } else
            {
                // Without an audio service, only the cached marks are reconciled and statuses are
                // left untouched.
                int i = activity.playlist.size();
                flag = false;
                for(int l = 0; l < i && !isCancelled(); l++)
                {
                    AudioItem audioitem2 = activity.playlist.getItem(l);
                    if(audioitem2 != null)
                    {
                        String s = audioitem2.getId();
                        if(activity.audioCacheService.contains(s) && activity.audioCacheService.getItem(s).isCached() && (!flag1 || !activity.isNewTrack(s)))
                        {
                            activity.audioCacheService.setCached(s, false);
                            flag = true;
                        }
                    }
                }

            }
        } else
        if(activity.playlist != null)
        {
            AudioCacheService audiocacheservice = activity.audioCacheService;
        }
        return Boolean.valueOf(flag);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task or an unchanged pass skips the refresh; the adapter is cast to
        // BaseAdapter to call notifyDataSetChanged.
        if(!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
