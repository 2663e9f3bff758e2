/*
 * Forwards change and invalidation events from an observed data set to the adapter held by the
 * ActivityChooserView, so its list redraws whenever the underlying data changes.
 */
package com.brivitro.usahits;

import android.database.DataSetObserver;

final class ChooserDataSetObserver extends DataSetObserver
{
    final ActivityChooserView view;
    
    ChooserDataSetObserver(final ActivityChooserView view) {
        super();
        this.view = view;
    }
    
    @Override
    public final void onChanged() {
        super.onChanged();
        this.view.adapter.notifyDataSetChanged();
    }
    
    @Override
    public final void onInvalidated() {
        super.onInvalidated();
        this.view.adapter.notifyDataSetInvalidated();
    }
}
