/*
 * Brings the cache service's entries in line with the activity's playlist off the UI thread, then
 * redraws the list if anything changed. doInBackground walks the playlist, uncaches kept entries
 * that no longer qualify, starts queued prefetch downloads and stops entries still marked playing
 * or streaming that are no longer current. It then marks the service's current item with its play
 * state. It returns whether any entry changed, and onPostExecute, on the main thread, uses that to
 * call notifyDataSetChanged.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio122214CacheSyncTask extends AsyncTask<Object, Object, Object> {
	
	Radio122214 radio;
	
	@Override
	protected Object doInBackground(Object... params) {

		// Set by every change to an entry; it alone decides whether the list is redrawn.
		boolean refresh = false;
		
		if( radio.playlist != null && radio.audioCacheService != null ) {

			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean prefetchEnabled = CacheSettings.isPrefetchEnabled();

			if( radio.audioService != null ) {
				
				// When the service holds another playlist, currentItem is AudioItem.empty(), and
				// the hasPlaylist checks below mark no item as current.
				boolean hasPlaylist = radio.playlist.isSamePlaylist( radio.audioService.getPlaylist() );
				AudioItem currentItem = hasPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

				int size = radio.playlist.size();
				
				for( int i = 0; i < size; i++ ) {
					
					// Checked before each item, so a cancel stops the walk midway and
					// onPostExecute skips the redraw.
					if( isCancelled() )
						break;
					
					AudioItem item = radio.playlist.getItem( i );

					if( item != null ) {
						String url = item.getId();							
						boolean isSame = item.isSameAs( currentItem );
						
						if( radio.audioCacheService.contains( url ) ) {
							CacheItem cacheItem = radio.audioCacheService.getItem(url);
							
							// A kept entry stays cached only while caching is enabled and
							// isNewHtml(url) holds; otherwise it is uncached.
							if( cacheItem.isKept() && !( cacheEnabled && radio.isNewHtml(url) ) ) {										
								radio.audioCacheService.setCached(url, false);
								refresh = true;
							}
							
							CacheState state = cacheItem.getCacheState();
							
							// A QUEUED entry is downloaded only when prefetch is on and the item
							// is cacheable and not a live stream, and it then skips the stop check
							// below.
							if( prefetchEnabled && state == CacheState.QUEUED ) {
								if( item.isCacheable() && !item.getMediaType().isLiveStream() ) {
									radio.audioCacheService.download( item.getId(), false, false );
								}						
							}
							else if( ( state == CacheState.PLAYING || state == CacheState.STREAMING ) 
									&& ( !hasPlaylist || !isSame ) ) {
								// For example, item 0 still marked PLAYING after the service moved
								// on to item 1 is set to STOPPED here.
								radio.audioCacheService.setStatus(url, CacheState.STOPPED);
								refresh = true;
							}
						}
						
						// Runs whether or not the url is in the cache. A playing item gets
						// STREAMING or PLAYING, a paused one gets PAUSED, and any other service
						// state leaves the entry as it is.
						if( hasPlaylist && isSame ) {
							if( radio.audioService.isPlaying() ) {
								if( radio.audioService.isStreaming() ) {
									radio.audioCacheService.setStatus( url, CacheState.STREAMING );
									refresh = true;
								}
								else {
									radio.audioCacheService.setStatus( url, CacheState.PLAYING );
									refresh = true;
								}
							}
							else if( radio.audioService.isPaused() ) {
								radio.audioCacheService.setStatus( url, CacheState.PAUSED );
								refresh = true;
							}
						}
						
				
					}
				}
			}
			else { // No audio service
				// Without the audio service only the kept-entry check runs, and no play state is
				// touched.
				int size = radio.playlist.size();
				
				for( int i = 0; i < size; i++ ) {
					if( isCancelled() )
						break;

					AudioItem item = radio.playlist.getItem(i);

					if( item != null ) {
						String url = item.getId();

						if( radio.audioCacheService.contains( url ) ) {

							CacheItem cacheItem = radio.audioCacheService.getItem(url);
							
							if( cacheItem.isKept() && !( cacheEnabled && radio.isNewHtml(url) ) ) {
								radio.audioCacheService.setCached(url, false);
								refresh = true;
							}
						}
					}
				}
			}
		}
		
		return new Boolean( refresh );
	}
	
    @Override
    protected void onCancelled() {
    }
	    
	@Override
	protected void onPostExecute( Object obj ) {
		
		Boolean result =(Boolean)obj;
		
		if( !isCancelled() && result ) {			

			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();		
			if( adapter != null ) {
				adapter.notifyDataSetChanged();
			}					
		}
	}
}
