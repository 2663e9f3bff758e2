/*
 * Load callback for one item: loaded metadata goes to showTrackInfo for that item, and an error
 * either records its URL or is dropped.
 */
package com.brivitro.usahits;

final class PlaybackCallback implements TrackLoadCallback {
	final Radio122187 radio;
	final AudioItem item;
	
	PlaybackCallback(final Radio122187 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
  @Override
  public final void onLoaded(StreamMetadata metadata) {  
    radio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int error) {
    String message = "onError: " + error + " for: " + url;
    // Codes -3 and -1 both store the URL in lastHtml; any other code leaves it unchanged.
    switch (error) {
    case -3:
      radio.lastHtml = url;
      break;
    case -1:
      radio.lastHtml = url;
      break;
    }
  }
}
