/*
 * Supplies the rows of an activity chooser list: each activity row takes a ResolveInfo from a
 * ChooserDataSource and shows its icon and label, and an optional last row is a footer with a
 * see-all title. getCount starts from the source's activities, drops the default activity when
 * showDefaultItem is false, caps the rest at maxActivityCount and adds one for the footer. getItem
 * applies the same offset, so positions line up with the source. Each setter calls
 * notifyDataSetChanged only when a value really changes. setDataSource moves the view's
 * dataSetObserver from the old source to the new one while the view is shown.
 */
package com.brivitro.usahits;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class ActivityChooserAdapter extends BaseAdapter {
	/**
	 * Owning view; it supplies the context, the observer registered with the data source, and the
	 * flag that says whether activated state can be set.
	 */
	final ActivityChooserView chooserView;
    private ChooserDataSource dataSource;
    /**
     * Upper bound on the activity rows counted by getCount; it starts at 4, and
     * measureContentWidth lifts it for a moment.
     */
    private int maxActivityCount;
    private boolean showDefaultItem;
    private boolean highlightDefaultItem;
    private boolean showFooter;

    /**
     * Defaults are at most 4 activity rows, default item shown, no highlight and no footer
     * (showFooter keeps Java's false).
     */
    private ActivityChooserAdapter(ActivityChooserView view) {
    	super();
    	maxActivityCount = 4;
    	showDefaultItem = true;
    	chooserView = view;
    }

    /**
     * The byte argument is ignored; this only forwards to the private constructor.
     */
    ActivityChooserAdapter(ActivityChooserView view, byte b) {
        this(view);
    }

    /**
     * Returns the widest measured row so a caller can size a container to its content, or 0 when
     * there are no rows. The cap is raised to Integer.MAX_VALUE so every activity row is counted.
     * It is then restored directly, without notifyDataSetChanged. One view is passed back through
     * getView for each position, and UNSPECIFIED specs let each row report its natural width.
     */
    public int measureContentWidth()
    {
    	int lastActivityCount = maxActivityCount;
        maxActivityCount = Integer.MAX_VALUE;
        
        int width = 0;
        View view = null;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int count = getCount();
        for (int i = 0; i < count; i++) {
            view = getView(i, view, null);
            view.measure(widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, view.getMeasuredWidth());
        }
        
        maxActivityCount = lastActivityCount;
        
        return width;
    }

    public void setMaxActivityCount(int count) {
        if (maxActivityCount != count) {
            maxActivityCount = count;
            notifyDataSetChanged();
        }
    }

    public void setDataSource(ChooserDataSource dataSource) {
    	// Unregisters from the source that the view's adapter holds now, and only while the view
    	// is shown; an IllegalStateException from unregistering is ignored so the switch still
    	// goes through.
    	ChooserDataSource currentDataSource = chooserView.adapter.dataSource;
        if (currentDataSource != null && chooserView.isShown()) {
        	try {
        		currentDataSource.unregisterObserver(chooserView.dataSetObserver);
        	}
        	catch (IllegalStateException e) {
        		
        	}
        }

        this.dataSource = dataSource;
        // Registers only while the view is shown; a null source registers nothing.
        if (dataSource != null && chooserView.isShown()) {
        	dataSource.registerObserver(chooserView.dataSetObserver);
        }

        // Notifies even when the same source is set again, so the rows always rebuild.
        notifyDataSetChanged();
    }

    public void setShowFooter(boolean showFooter) {
        if (this.showFooter != showFooter) {
            this.showFooter = showFooter;
            notifyDataSetChanged();
        }
    }

    public void setShowDefaultItemAndHighlight(boolean showDefaultItem, boolean highlightDefaultItem) {
        if (this.showDefaultItem != showDefaultItem || this.highlightDefaultItem != highlightDefaultItem) {
            this.showDefaultItem = showDefaultItem;
            this.highlightDefaultItem = highlightDefaultItem;
            notifyDataSetChanged();
        }
    }

    public ResolveInfo getDefaultActivity() {
        return dataSource.getDefaultActivity();
    }

    public int getActivityCount() {
        return dataSource.getActivityCount();
    }

    public int getMaxActivityCount() {
        return maxActivityCount;
    }

    public ChooserDataSource getDataSource() {
        return dataSource;
    }

    public boolean isShowDefaultItem() {
        return showDefaultItem;
    }

    /**
     * Requires a data source. Example: 6 activities with a default, showDefaultItem false, cap 4,
     * footer on gives 6-1=5, then min(5,4)=4, plus the footer makes 5 rows.
     */
    public int getCount() {
        int count = dataSource.getActivityCount();

        // Subtract one for the default item when it is hidden
        if (!showDefaultItem && dataSource.getDefaultActivity() != null) {
            count--;
        }

        count = Math.min(count, maxActivityCount);

        // Add one for the footer
        if (showFooter) {
            count++;
        }

        return count;
    }

    public Object getItem(int position) {
        switch (getItemViewType(position)) {
        	
        case 0:
            // Shifts the index by one when the default item is hidden, mirroring the decrement in
            // getCount, so position 0 then reads source index 1.
            if (!showDefaultItem && dataSource.getDefaultActivity() != null) {
                position++;
            }
            return dataSource.getActivity(position);
            
        case 1:
            // The footer row has no backing item.
            return null;
            
        default:
            throw new IllegalArgumentException();
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        // Only the last position is the footer, and only while showFooter is set; every other
        // position is an activity row.
        if (showFooter && position == getCount() - 1) {
            return 1;
        }
        else {
            return 0;
        }
    }

    public int getViewTypeCount() {
        return 3;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
        	
        case 0:
            // Reuses convertView only when its id marks it as an activity row layout; any other
            // view is inflated fresh.
            if (convertView == null || convertView.getId() != R.id.abs__list_item) {
                convertView = LayoutInflater.from(chooserView.getContext()).inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
            }
            
            PackageManager packageManager = chooserView.context.getPackageManager();
            
            ImageView iconView = (ImageView) convertView.findViewById(R.id.abs__icon);
            ResolveInfo activity = (ResolveInfo) getItem(position);
            iconView.setImageDrawable(activity.loadIcon(packageManager));
            
            TextView titleView = (TextView) convertView.findViewById(R.id.abs__title);
            titleView.setText(activity.loadLabel(packageManager));

            // Only the first row is highlighted, and only when the default item is both shown and
            // highlighted. Both branches set the state because recycled rows may carry an old
            // value.
            if (ActivityChooserView.activatedSupported) {
            	
                if (showDefaultItem && position == 0 && highlightDefaultItem) {
                    convertView.setActivated(true);
                }
                else {
                    convertView.setActivated(false);
                }
            }
            
            break;
            
        case 1:
            // The footer reuses the activity row layout but is tagged with id 1, so a recycled
            // footer keeps its text; the see-all title is set only when the view is inflated.
            if (convertView == null || convertView.getId() != 1) {
                convertView = LayoutInflater.from(chooserView.getContext()).inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
                convertView.setId(1);
                titleView = (TextView) convertView.findViewById(R.id.abs__title);
                titleView.setText(chooserView.context.getString(R.string.activity_chooser_view_see_all));
            }
            
            break;

        default:
            throw new IllegalArgumentException();
        }
        
        return convertView;
    }
}
