package com.brivitro.usahits;

import android.graphics.Color;

/** Parses color strings such as "#bebebe"; an unknown color throws IllegalArgumentException. */
final class ColorParser
{
	static int parseColor(String color)
	{
		return Color.parseColor(color);
	}

	// Names the stations use for the members above.

	static int parse(String color)
	{
		return parseColor(color);
	}
}
