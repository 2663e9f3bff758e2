/*
 * Making the panel visible at the start lets a fade-in show from its first frame; end and repeat
 * do nothing, so the panel stays visible afterwards.
 */
package com.brivitro.usahits;

import android.view.View;
import android.view.animation.Animation;

/** Listens to a SlidingPanel's fade: the panel is shown when the fade starts. */
class PanelAnimationListener implements Animation.AnimationListener
{
	private final SlidingPanel panel;

	PanelAnimationListener(SlidingPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		panel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
