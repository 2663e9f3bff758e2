/*
 * Opens the track-info dialog for Radio122185 using only the item's title and description, with
 * artist, album, year and shoutcast blank. It removes dialog 3 and clears pending info and the
 * info task before filling fields. It then resets the scroll, sets the showing flag and shows
 * dialog 2.
 */
package com.brivitro.usahits;

final class TrackInfoUpdater2
  implements Runnable
{
  final Radio122185 radio;
  final AudioItem item;

  TrackInfoUpdater2(Radio122185 paramRadio122185, AudioItem paramAudioItem)
  {
    this.radio = paramRadio122185;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio122185.clearPendingTrackInfo(this.radio);
    Radio122185.clearTrackInfoTask(this.radio);
    this.radio.trackInfoTitle = this.item.getTitle();
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.getDescription();
    Radio122185.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
