/*
 * Shows looked-up track details for Radio122186. It removes dialog 3, applies the metadata to the
 * activity and resets the info scroll. It then flags the info as showing, opens dialog 2 and runs
 * the new-track check for the item's id.
 */
package com.brivitro.usahits;

final class PlayItemRunnable
  implements Runnable
{
  final Radio122186 radio;
  final AudioItem item;
  final StreamMetadata result;

  PlayItemRunnable(Radio122186 paramRadio122186, AudioItem paramAudioItem, StreamMetadata paramStreamMetadata)
  {
    this.radio = paramRadio122186;
    this.item = paramAudioItem;
    this.result = paramStreamMetadata;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio122186.applyTrackInfo(this.radio, this.item, this.result);
    Radio122186.resetTrackInfoScroll(this.radio);
    // ResetFlagOnCancelAlt and ResetFlagOnClickAlt set this back to false.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Radio122186.checkNewTrackHtml(this.radio, this.item.getId());
  }
}
