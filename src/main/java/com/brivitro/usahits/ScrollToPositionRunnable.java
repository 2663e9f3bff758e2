/*
 * Scrolls a ScrollView to Radio122185's trackInfoScrollY with x at zero; the field is read when
 * run, not when created.
 */
package com.brivitro.usahits;

import android.widget.ScrollView;

final class ScrollToPositionRunnable
  implements Runnable
{
  final Radio122185 radio;
  final ScrollView scroll;

  ScrollToPositionRunnable(Radio122185 paramRadio122185, ScrollView paramScrollView)
  {
    this.radio = paramRadio122185;
    this.scroll = paramScrollView;
  }

  @Override
  public final void run()
  {
    this.scroll.scrollTo(0, this.radio.trackInfoScrollY);
  }
}
