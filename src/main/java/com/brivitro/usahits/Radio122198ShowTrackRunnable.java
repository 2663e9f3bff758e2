package com.brivitro.usahits;

 /**
  * Shows the track info dialog with only the title and description of the item.
  */
 final class Radio122198ShowTrackRunnable implements Runnable {
   
     final Radio122198 radio;
     final AudioItem item;
   
     Radio122198ShowTrackRunnable( Radio122198 activity, final AudioItem itemCallback) {
         radio = activity;
         item = itemCallback;
     }
   
     @Override
     public final void run() {
         
         // Same dialog as the info query but without metadata: only title and description are filled,
         // the rest blanked.
         radio.removeDialog(3);
         radio.resetTrackInfo();
         radio.resetTrackInfoScroll();
         radio.trackInfoTitle = item.getTitle();
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
         radio.trackInfoShoutcast = "";
         radio.trackInfoDescription = item.getDescription();
         radio.prepareInfoDialog();
         // The cancel and click listeners lower this flag again.
         radio.showingTrackInfo = true;
         radio.showDialog(2);
     }
 }
