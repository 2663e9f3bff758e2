/*
 * Opens the track-info dialog for Radio122186 from the item's title and description alone,
 * blanking artist, album, year and shoutcast. It removes dialog 3 and clears the pending item and
 * active task first. It then resets the scroll, sets the showing flag and shows dialog 2.
 */
package com.brivitro.usahits;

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
    Radio122186.clearPendingTrackItem(this.radio);
    Radio122186.clearActiveInfoTask(this.radio);
    this.radio.trackInfoTitle = this.item.getTitle();
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.getDescription();
    Radio122186.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
