/*
 * Walks the activity's playlist on a background thread and rewrites cache entries to match the
 * settings and the player: complete entries are reset, queued ones may be downloaded, and playing,
 * streaming and paused marks follow the player's current item. doInBackground returns whether any
 * entry was written, and onPostExecute then refreshes the list adapter. radio is not set by any
 * constructor and must be assigned before execute.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the player and the cache settings
final class Radio122198CacheSyncTask extends AsyncTask {
    
    Radio122198 radio;
    
    @Override
    protected final Object doInBackground(Object[] parameters) {
        // Without a playlist or a cache service there is nothing to sync, so the result is false
        // and the adapter is left alone.
        if ((radio.playlist == null || radio.audioCacheService == null)) {
            if (radio.playlist != null) {
                final AudioCacheService cacheService = radio.audioCacheService;
            }
            return (new Boolean(false));
        } else {
            final boolean cacheEnabled = CacheSettings.isCacheEnabled();
            final boolean removeUnused = CacheSettings.isAutoDownloadEnabled();
            boolean highlightChanged = false;
            // True only when the activity's playlist is the one the player holds; otherwise no
            // item here counts as the current one.
            final boolean playerPlaylist;
            
            if (radio.audioService != null) {
                playerPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                final AudioItem currentItem = (playerPlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                final int trackCount = radio.playlist.size();
                
                // The cancel flag is checked before each item, so a cancelled task stops mid-list
                // and keeps the writes already made.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    final AudioItem item = radio.playlist.getItem(i);
                    
                    if (item != null) {
                        final String id = item.getId();
                        final boolean currentItemMatch = item.matches(currentItem);
                        
                        if (radio.audioCacheService.contains(id)) {
                            final CacheItem cItem = radio.audioCacheService.getItem(id);
                            
                            if (cItem.isComplete()) {
                                // Example: with caching disabled unsync is always false, so every
                                // complete entry is marked uncached; with it enabled only entries
                                // for which isCached returns false are.
                                final boolean unsync = (cacheEnabled) ? radio.isCached(id) : false;
                                
                                if (unsync == false) {
                                    radio.audioCacheService.setCached(id,false);
                                    highlightChanged = true;
                                }
                            }
                            final CacheState state = cItem.getState();
                            
                            // With auto-download on, a queued entry is downloaded only if the item
                            // is cacheable and not a live stream; a queued entry then skips the
                            // STOPPED check below.
                            if (removeUnused && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getMediaType().isLiveStream()) {
                                    radio.audioCacheService.download(item.getId(),false,false);
                                }
                            } else {
                                if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // Example: an entry still marked STREAMING while the player is
                                    // on another playlist, or on another item of this one, is set
                                    // to STOPPED.
                                    if (!playerPlaylist || !currentItemMatch) {
                                        radio.audioCacheService.setStatus(id,CacheState.STOPPED);
                                        highlightChanged = true;
                                    }
                                }
                            }
                        }
                        // Runs whether or not the cache held the id, and after the STOPPED reset,
                        // so a playing or paused player's state wins for the current item; if it
                        // is neither, the mark is left as is.
                        if (playerPlaylist && currentItemMatch) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(id,CacheState.STREAMING);
                                    // highlightChanged is raised on every write, even when the
                                    // state was already the same, so a playing current item
                                    // refreshes the list on every run.
                                    highlightChanged = true;
                                } else {
                                    radio.audioCacheService.setStatus(id,CacheState.PLAYING);
                                    highlightChanged = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(id,CacheState.PAUSED);
                                highlightChanged = true;
                            }
                        }
                    }
                }
            } else {
                // With no player bound only the complete-entry reset runs; play marks and
                // downloads are not touched.
                final int trackCount = radio.playlist.size();
                
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    final AudioItem item = radio.playlist.getItem(i);
                    
                    if (item != null) {
                        final String id = item.getId();
                        
                        if (radio.audioCacheService.contains(id)) {
                            final CacheItem cItem = radio.audioCacheService.getItem(id);
                            
                            if (cItem.isComplete()) {
                                final boolean unsync = (cacheEnabled)? radio.isCached(id) : false;
                                
                                if (unsync == false) {
                                    radio.audioCacheService.setCached(id,false);
                                    highlightChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return (new Boolean(highlightChanged));
        }
    }
    
    @Override
    protected final void onPostExecute(final Object result) {
        final boolean highlightChanged = ((Boolean)result).booleanValue();
        
        if (!isCancelled() && highlightChanged) {
            final BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
            
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    protected final void onCancelled() { }
}
