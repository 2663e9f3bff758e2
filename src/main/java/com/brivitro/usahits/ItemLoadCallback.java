/*
 * Receives the outcome of loading an item's stream metadata for Radio122185. On success it
 * forwards item and metadata to postTrackInfo; on error codes -1 or -3 it stores the given string
 * in lastBadHtml.
 */
package com.brivitro.usahits;

final class ItemLoadCallback
  implements TrackLoadCallback
{
  final Radio122185 radio;
  final AudioItem item;

  ItemLoadCallback(Radio122185 paramRadio122185, AudioItem paramAudioItem)
  {
    this.radio = paramRadio122185;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    new StringBuilder().append("onError: ").append(paramInt).append(" for: ").append(paramString).toString();
    // Code -2 and unlisted codes return early; -3 and -1 leave the switch and reach the assignment
    // below.
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = paramString;
  }

  @Override
  public final void onLoaded(StreamMetadata meta)
  {
    this.radio.postTrackInfo(this.item, meta);
  }
}
