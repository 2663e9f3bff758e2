/*
 * Removes dialog 3, clears any previous info and task, then fills the track info from the item
 * alone and shows dialog 2 with showingTrackInfo set.
 */
package com.brivitro.usahits;

final class ShowTrackInfoRunnable implements Runnable {
  final Radio122187 radio;
  final AudioItem item;
  
  ShowTrackInfoRunnable(final Radio122187 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.clearTrackInfoTask();
    
    radio.trackInfoTitle = item.getTitle();
    // The item alone carries no artist, album, year or stream data, so these fields are blanked.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    radio.prepareDialog();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
