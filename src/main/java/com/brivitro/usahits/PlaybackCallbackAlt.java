/*
 * Load callback for one item: loaded metadata goes to showTrackInfo for that item, and an error
 * either records its URL or is dropped.
 */
package com.brivitro.usahits;

final class PlaybackCallbackAlt implements TrackLoadCallback {
  final Radio122188 radio;
  final AudioItem item;
  
  PlaybackCallbackAlt(final Radio122188 radio, final AudioItem item) {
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
    // Codes -3 and -1 both store the URL in lastBad7Html; any other code leaves it unchanged.
    switch (error) {
      case -3:
        radio.lastBad7Html = url;
        break;
      case -1:
        radio.lastBad7Html = url;
        break;
    }
  }
}
