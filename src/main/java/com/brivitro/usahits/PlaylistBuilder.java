/*
 * Adds nothing but a constructor, which passes the context to PlaylistExpander's constructor,
 * which ignores it.
 */
package com.brivitro.usahits;

import android.content.Context;

/**
 * The activity-side playlist builder under the name some stations use; it builds exactly as
 * PlaylistExpander does.
 */
final class PlaylistBuilder extends PlaylistExpander
{
	PlaylistBuilder(Context context)
	{
		super(context);
	}
}
