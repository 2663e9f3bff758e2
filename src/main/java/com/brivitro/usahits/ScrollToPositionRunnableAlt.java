/*
 * Scrolls a ScrollView to Radio122186's trackInfoScrollY at x zero, reading the offset at run time
 * rather than at construction.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToPositionRunnableAlt
  implements Runnable
{
  final Radio122186 radio;
  final ScrollView scroll;

  ScrollToPositionRunnableAlt(Radio122186 paramRadio122186, ScrollView paramScrollView)
  {
    this.radio = paramRadio122186;
    this.scroll = paramScrollView;
  }

  @Override
  public final void run()
  {
    this.scroll.scrollTo(0, this.radio.trackInfoScrollY);
  }
}
