/*
 * Routes every user action on an activity chooser to the one chooser object it was built with:
 * button clicks, long clicks, popup list picks and popup dismissal. A click on the default button
 * launches the adapter's default activity, and a click on the expand button opens the popup. A
 * long click opens the same popup in a mode where a pick sets a new default instead of launching.
 * The selectingDefault flag, set just before showPopup, is what onItemClick reads later to choose
 * between those two outcomes.
 */
package com.brivitro.usahits;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

final class ActivityChooserViewListener implements View.OnClickListener,
  View.OnLongClickListener, AdapterView.OnItemClickListener,
  PopupWindow.OnDismissListener {
    /**
     * The chooser whose buttons, adapter, context and listeners every callback here reads or
     * updates.
     */
    final ActivityChooserView activityChooser;

    private ActivityChooserViewListener(ActivityChooserView activitychooserview) {
        activityChooser = activitychooserview;
    }

    /**
     * The byte argument is ignored; this constructor only gives package code a way to reach the
     * private one.
     */
    ActivityChooserViewListener(ActivityChooserView activitychooserview , byte byte0) {
        this(activitychooserview);
    }

    public void onClick(View view) {
        if (view == activityChooser.defaultActivityButton) {
            // The popup is dismissed first, so it is not left open over the activity being
            // launched.
            activityChooser.dismissPopup();
            ResolveInfo info = activityChooser.adapter.getDefaultActivity();
            // Intents are fetched by index, so the default ResolveInfo is mapped back to its
            // position in the data source.
            int index = activityChooser.adapter.getDataSource().indexOf(info);
            Intent intent = activityChooser.adapter.getDataSource().getIntent(index);
            if (intent != null)
                activityChooser.context.startActivity(intent);
        } else {
        	// Clearing selectingDefault makes a later pick launch an activity rather than set the
        	// default. Any view other than the two buttons throws.
        	if (view == activityChooser.expandActivityButton) {
        		 activityChooser.selectingDefault = false;
                activityChooser.showPopup(activityChooser.defaultMaxActivityCount);
        		        		
        	}
        	else 
        		 throw new IllegalArgumentException();       
        }
    }

    public void onDismiss() {
        if (activityChooser.onDismissListener != null)
            activityChooser.onDismissListener.onDismiss();
        if (activityChooser.subUiListener != null)
            activityChooser.subUiListener.subUiVisibilityChanged(false);
    }

    public void onItemClick(AdapterView adapterview, View view, int index, long long1) {
        // View type 1 reopens the popup with Integer.MAX_VALUE as its limit, and type 0 is an
        // activity row; any other type throws.
        switch (((ActivityChooserAdapter) adapterview.getAdapter()).getItemViewType(index)) {
            default:
                throw new IllegalArgumentException();

            case 1:
                activityChooser.showPopup(0x7fffffff);
                break;

            case 0:
                activityChooser.dismissPopup();
                // In select-default mode only positions above 0 become the new default; picking
                // position 0 just closes the popup.
                if (activityChooser.selectingDefault) {
                    if (index > 0)
                        activityChooser.adapter.getDataSource().setDefaultActivity(index);
                    break;
                }
                // When the adapter hides the default item, list rows sit one below data-source
                // indexes: tapping row 0 launches data-source entry 1.
                if (!activityChooser.adapter.isShowDefaultItem())
                    index++;
                Intent intent = activityChooser.adapter.getDataSource().getIntent(index);
                if (intent != null)
                    activityChooser.context.startActivity(intent);
                break;
            }
    }

    public boolean onLongClick(View view) {
        if (view != activityChooser.defaultActivityButton)
            throw new IllegalArgumentException();
        // With an empty adapter no popup opens, but the long click is still reported as consumed.
        if (activityChooser.adapter.getCount() > 0) {
            activityChooser.selectingDefault = true;
            activityChooser.showPopup(activityChooser.defaultMaxActivityCount);
        }
        return true;
    }

}
