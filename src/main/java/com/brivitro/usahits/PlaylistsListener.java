/*
 * Declares one callback, onListsChanged, that receives two raw List arguments.
 */
package com.brivitro.usahits;

import java.util.List;

public interface PlaylistsListener {
    void onListsChanged(List list, List list2);
}
