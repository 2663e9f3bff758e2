/*
 * Receives the outcome of a metadata load for one item: success hands item and metadata to
 * showTrackInfo, while errors -3 and -1 store the returned html in lastTrackInfoHtml and any other
 * code is ignored.
 */
package com.brivitro.usahits;

 /**
  * Listener for track metadata queries.
  */
 final class Radio122198TrackListener implements TrackLoadCallback {
     
     final Radio122198 radio;
     final AudioItem item;
     
     Radio122198TrackListener(Radio122198 radio0, final AudioItem item0) {
         radio = radio0;
         item = item0;
     }
     
     @Override
     public final void onLoaded(StreamMetadata track) {
         radio.showTrackInfo(item,track);
     }
     
     @Override
     public final void onError(String html, int error) {
         String message = "onError: " + error + " for: " + html;
         
         switch (error) {
             case -3:
             case -1: radio.lastTrackInfoHtml = html; break;
             default: break;
         }
     }
 }
