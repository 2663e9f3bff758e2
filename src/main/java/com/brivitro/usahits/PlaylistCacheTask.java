/*
 * Brings the cache service's per-item states in line with the playlist and playback on a
 * background thread, then refreshes the list on the UI thread. doInBackground walks the playlist
 * items, clears cached flags that should not be kept, downloads queued items when auto-download is
 * on, stops stale playing states and marks the current item. It returns true whenever a state
 * changed, and onPostExecute uses that to decide on notifyDataSetChanged. The radio field has no
 * constructor and is dereferenced at once, so it must be set before execute.
 */
package com.brivitro.usahits;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

@SuppressWarnings({ "synthetic-access", "boxing" })
final class PlaylistCacheTask extends AsyncTask {
	Radio122209 radio;
	
	@Override
	protected final Object doInBackground( Object[] theParams ) {
		// Check required objects are available
		if ( this.radio.playlist == null || this.radio.audioCacheService == null ) {
			// With no playlist or no cache service there is nothing to reconcile, so the result is
			// false and no refresh follows.
			boolean updateView = false;
			if ( this.radio.playlist != null ) {
				final AudioCacheService cacheService = this.radio.audioCacheService;
			}
			return new Boolean( updateView );
		}
		
		final boolean keepFiles = CacheSettings.keepFiles();
		final boolean deleteUnused = CacheSettings.isAutoDownloadEnabled();

		final boolean playingCacheEnabled;
		final AudioItem currentItem;
		if ( this.radio.audioService == null ) {
			playingCacheEnabled = false;
			currentItem = null;
		} else {
			// Playing states apply only when the activity's playlist is the one the audio service
			// holds; otherwise currentItem comes from AudioItem.empty().
			playingCacheEnabled = this.radio.playlist.isSame( this.radio.audioService.getPlaylist() );
			currentItem = playingCacheEnabled ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
		}

		final int count = this.radio.playlist.size();
		boolean updateView = false;
		// Update the states of all items while the service is available
		if ( this.radio.audioService != null ) {
			// isCancelled is checked before each item, so a cancel stops the walk between items
			// and keeps changes already made.
			for ( int index = 0; index < count && !isCancelled(); index++ ) {
				final AudioItem item = this.radio.playlist.get( index );
				if ( item != null ) {
					final String id = item.getId();
					final boolean isPlaying = item.matches( currentItem );

					if ( this.radio.audioCacheService.contains( id ) ) {
						final CacheItem ci = this.radio.audioCacheService.getItem( id );
						// Clear the cached state unless the file is kept while playing
						if ( ci.isCached() ) {
							// When files are kept, removal happens only if isCached reports the
							// item absent, e.g. keepFiles true and isCached false clears the flag.
							boolean doRemove = !keepFiles;
							if ( !doRemove ) {
								doRemove = !Radio122209.isCached( this.radio, id );
							}
							if ( doRemove ) {
								this.radio.audioCacheService.setCached( id, false );
								updateView = true;
							}
						}

						final CacheState state = ci.getState();
						if ( deleteUnused && state == CacheState.QUEUED ) {
							// Download queued items that can be cached
							if ( item.isCacheable() && !item.getMediaType().isLocal() ) this.radio.audioCacheService.download(
								item.getId(), false, false );
						} else if ( state == CacheState.PLAYING
							|| state == CacheState.STREAMING ) {
							// A PLAYING or STREAMING state becomes STOPPED unless this item is
							// current in the playlist being played.
							if ( !playingCacheEnabled || !isPlaying ) {
								// Clear unused playing states
								this.radio.audioCacheService.setStatus( id, CacheState.STOPPED );
								updateView = true;
							}
						}
					}
					// Apply current playing state and ignore others
					if ( playingCacheEnabled && isPlaying ) {
						// Playing wins over paused, and streaming picks STREAMING over PLAYING; if
						// neither playing nor paused, the state is left unchanged.
						if ( this.radio.audioService.isPlaying() ) {
							if ( this.radio.audioService.isStreaming() ) {
								this.radio.audioCacheService.setStatus( id, CacheState.STREAMING );
								updateView = true;
							} else {
								this.radio.audioCacheService.setStatus( id, CacheState.PLAYING );
								updateView = true;
							}
						} else if ( this.radio.audioService.isPaused() ) {
							this.radio.audioCacheService.setStatus( id, CacheState.PAUSED );
							updateView = true;
						}
					}
				}
			}
		} else {
			// No service, only update the cached states
			for ( int index = 0; index < count && !isCancelled(); index++ ) {
				final AudioItem item = this.radio.playlist.get( index );
				if ( item != null ) {
					final String id = item.getId();

					if ( this.radio.audioCacheService.contains( id ) ) {
						final CacheItem ci = this.radio.audioCacheService.getItem( id );
						// Clear the cached state unless the file is kept while playing
						if ( ci.isCached() ) {
							boolean doRemove = !keepFiles;
							if ( !doRemove ) {
								doRemove = !Radio122209.isCached( this.radio, id );
							}
							if ( doRemove ) {
								this.radio.audioCacheService.setCached( id, false );
								updateView = true;
							}
						}
					}
				}
			}
		}

		return new Boolean( updateView );
	}
	
	@Override
	protected final void onCancelled() {
	}
	
	@Override
	protected final void onPostExecute( Object result ) {
		final Boolean doUpdate = (Boolean)result;
		// Refresh the list if any cache states changed
		if ( !isCancelled() && doUpdate ) {
			// A cancelled task never refreshes the list, even when states changed.
			final BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
			if ( adapter != null ) adapter.notifyDataSetChanged();
		}
	}
}
