package com.brivitro.usahits;

import android.database.DataSetObserver;

// Refreshes the chooser view whenever its backing data set changes.
final class ActivityChooserObserver extends DataSetObserver {

    final ActivityChooserView chooserView;

    ActivityChooserObserver(ActivityChooserView chooserView) {
        this.chooserView = chooserView;
    }

    /**
     * The superclass runs first, then the chooser's appearance is refreshed on every data change.
     */
    @Override
    public void onChanged() {
        super.onChanged();
        ActivityChooserView.refreshAppearance(chooserView);
    }
}
