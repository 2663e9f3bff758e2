/*
 * Pairs one resolved share target with its history weight and orders choices by that weight,
 * heaviest first.
 */
package com.brivitro.usahits;

import android.content.pm.ResolveInfo;

/**
 * One activity the share chooser offers, with the weight its share history gives it. Heavier
 * choices sort first.
 */
final class ActivityChoice implements Comparable<ActivityChoice>
{
	final ResolveInfo resolveInfo;
	float weight;

	ActivityChoice(ResolveInfo resolveInfo)
	{
		this.resolveInfo = resolveInfo;
	}

	@Override
	public int compareTo(ActivityChoice other)
	{
		// Arguments are reversed, so with weights 3.0 and 1.5 the 3.0 choice compares as smaller
		// and sorts ahead.
		return Float.compare(other.weight, weight);
	}
}
