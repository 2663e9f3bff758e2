/*
 * Removes dialog 3, fills the track info from the item and its stream metadata, prepares dialog 2,
 * sets showingTrackInfo and shows it, then calls isNewTrack with the item's key.
 */
package com.brivitro.usahits;

final class PlayItemRunnableAlt implements Runnable {
  final Radio122188 radio;
  final AudioItem item;
  final StreamMetadata info;
  
  PlayItemRunnableAlt(Radio122188 radio, AudioItem item, StreamMetadata info) {
    this.radio = radio;
    this.item = item;
    this.info = info;
  }
  
  public final void run() {
    radio.removeDialog(3);
    radio.fillTrackInfo(item, info);
    radio.prepareDialog();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    radio.isNewTrack(item.getKey());
  }
}
