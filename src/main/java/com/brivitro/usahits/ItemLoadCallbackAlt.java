/*
 * Receives the outcome of loading an item's stream metadata for Radio122186. On success it passes
 * item and metadata to runTrackInfoLookup; on error codes -1 or -3 it stores the given string in
 * lastTrackInfoHtml.
 */
package com.brivitro.usahits;

final class ItemLoadCallbackAlt
  implements TrackLoadCallback
{
  final Radio122186 radio;
  final AudioItem item;

  ItemLoadCallbackAlt(Radio122186 paramRadio122186, AudioItem paramAudioItem)
  {
    this.radio = paramRadio122186;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    new StringBuilder().append("onError: ").append(paramInt).append(" for: ").append(paramString).toString();
    // Code -2 and any other code return early; only -3 and -1 fall through to the assignment
    // below.
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastTrackInfoHtml = paramString;
  }

  @Override
  public final void onLoaded(StreamMetadata meta)
  {
    Radio122186.runTrackInfoLookup(this.radio, this.item, meta);
  }
}
