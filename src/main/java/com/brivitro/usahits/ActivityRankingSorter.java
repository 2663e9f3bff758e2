/*
 * Ranks ActivityChoice entries by past use. Each call resets every choice's weight to zero and
 * indexes the choices by package name. It then walks the weight history from newest to oldest,
 * adding damped weights to matching choices, and sorts the list in place.
 */
package com.brivitro.usahits;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ActivityRankingSorter
  implements PlaylistsListener
{
  final ChooserDataSource resolver;
  /**
   * Maps package name to choice and is reused across calls. With duplicate package names the later
   * choice replaces the earlier one, so only the later one collects weight.
   */
  private final Map scores;

  private ActivityRankingSorter(ChooserDataSource paramResolverDataSource)
  {
    this.resolver = paramResolverDataSource;
    this.scores = new HashMap();
  }

  /**
   * The byte argument is ignored.
   */
  ActivityRankingSorter(ChooserDataSource paramResolverDataSource, byte paramByte)
  {
    this(paramResolverDataSource);
  }

  @Override
  public final void onListsChanged(List available, List weights)
  {
    Map map = this.scores;
    map.clear();
    int j = available.size();
    for (int k = 0; k < j; k++)
    {
      ActivityChoice localActivityChoice = (ActivityChoice)available.get(k);
      localActivityChoice.weight = 0.0F;
      map.put(localActivityChoice.resolveInfo.activityInfo.packageName, localActivityChoice);
    }
    int m = weights.size() - 1;
    // newer history entries count more; each matched older one is damped by 0.95
    float factor = 1.0F;
    for (; m >= 0; m--)
    {
      ActivityWeight localActivityWeight = (ActivityWeight)weights.get(m);
      ActivityChoice localActivityChoice2 = (ActivityChoice)map.get(localActivityWeight.activity.getPackageName());
      if (localActivityChoice2 != null)
      {
        // Example: matched history weights 2 then 3 (newest first) for one package give 2*1.0 +
        // 3*0.95 = 4.85. Unmatched entries leave the factor unchanged.
        localActivityChoice2.weight = (localActivityWeight.weight * factor + localActivityChoice2.weight);
        factor = 0.95F * factor;
      }
    }
    // Sorts in place by ActivityChoice's own ordering, so the caller's list is reordered on
    // return.
    Collections.sort(available);
  }
}
