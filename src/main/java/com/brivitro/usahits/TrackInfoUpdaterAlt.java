package com.brivitro.usahits;

/**
 * Opens dialog 2 with only the item's title and image. Artist, album, year and shoutcast are
 * cleared so nothing from an earlier track remains.
 */
final class TrackInfoUpdaterAlt
  implements Runnable
{
  final Radio122186 radio;
  final AudioItem item;

  TrackInfoUpdaterAlt(Radio122186 paramRadio122186, AudioItem paramAudioItem)
  {
    this.radio = paramRadio122186;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio122186.clearPendingTrackInfo(this.radio);
    Radio122186.resetTrackInfoDialog(this.radio);
    this.radio.trackInfoTitle = this.item.getTitle();
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoImage = this.item.getImageUrl();
    Radio122186.showTrackInfoFields(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
