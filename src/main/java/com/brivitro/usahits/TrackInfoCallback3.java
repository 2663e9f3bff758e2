/*
 * Handles a finished track-info lookup for Radio122185. It removes dialog 3 and clears pending
 * info, then fills the activity's track-info fields from the item and the result. Finally it
 * resets the scroll, marks the info as showing, clears the info task and opens dialog 2.
 */
package com.brivitro.usahits;

final class TrackInfoCallback3
  implements TrackInfoListener
{
  final Radio122185 radio;
  final AudioItem item;

  TrackInfoCallback3(Radio122185 paramRadio122185, AudioItem paramAudioItem)
  {
    this.radio = paramRadio122185;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    Radio122185.clearPendingTrackInfo(this.radio);
    this.radio.trackInfoTitle = this.item.getTitle();
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.getArtist();
      this.radio.trackInfoAlbum = paramTrackInfo.getAlbum();
      this.radio.trackInfoYear = paramTrackInfo.getYear();
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Shoutcast text is always blanked on this path, and the description always comes from the
    // item.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.getDescription();
    Radio122185.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    Radio122185.clearTrackInfoTask(this.radio);
    this.radio.showDialog(2);
  }
}
