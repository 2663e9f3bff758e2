/*
 * Builds a two-button share view and manages its popup list of share targets. setDataSource hands
 * the source to the adapter and refreshes the buttons through refreshAppearance; observers sit on
 * the adapter and, while the view is attached, on the data source. showPopup sizes the adapter's
 * list, builds the ListPopupWindow on first use through f, and adds a global-layout listener that
 * dismissPopup removes again. Both buttons and the popup share one callbacks object for clicks,
 * long clicks, item clicks and dismissal, and the owning provider in a hears when the popup shows.
 */
package com.brivitro.usahits;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.actionbarsherlock.view.ActionProvider;

/**
 * The share widget's action view: a button for the default share target and one that opens a popup
 * list of the other targets (ActivityChooserAdapter), fed by a ChooserDataSource.
 */
class ActivityChooserView extends LinearLayout
{
	static final boolean activatedSupported = Build.VERSION.SDK_INT >= 11;

	final Context context;
	final ActivityChooserAdapter adapter;
	final DataSetObserver dataSetObserver = new ChooserDataSetObserver(this);
	final ImageButton defaultActivityButton;
	final ImageButton expandActivityButton;
	/**
	 * Read by showPopup: when true, the popup lists the default target even though the default
	 * button is showing it.
	 */
	boolean selectingDefault;
	int defaultMaxActivityCount = 4;
	PopupWindow.OnDismissListener onDismissListener;
	ActionProvider subUiListener;
	/** The provider that owns this view; told when the popup shows. */
	ActionProvider a;
	private final ActivityChooserViewListener callbacks = new ActivityChooserViewListener(this, (byte) 0);
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ActivityChooserLayoutListener(this);
	private ListPopupWindow popup;

	ActivityChooserView(Context context)
	{
		super(context);
		this.context = context;
		adapter = new ActivityChooserAdapter(this, (byte) 0);
		adapter.registerDataSetObserver(new ActivityChooserObserver(this));
		defaultActivityButton = new ImageButton(context);
		defaultActivityButton.setOnClickListener(callbacks);
		defaultActivityButton.setOnLongClickListener(callbacks);
		// Hidden until refreshAppearance finds a default target to show on it.
		defaultActivityButton.setVisibility(View.GONE);
		expandActivityButton = new ImageButton(context);
		expandActivityButton.setImageResource(R.drawable.abs__ic_menu_share_holo_dark);
		expandActivityButton.setOnClickListener(callbacks);
		// Added in this order, so in LinearLayout's default horizontal orientation the expand
		// button comes first and the default button after it.
		addView(expandActivityButton);
		addView(defaultActivityButton);
	}

	void setDataSource(ChooserDataSource dataSource)
	{
		adapter.setDataSource(dataSource);
		// Refreshed at once, so a source that already has targets enables the expand button and
		// shows its default icon without waiting for a change.
		refreshAppearance(this);
	}

	/** Whether the popup list is showing. */
	boolean c()
	{
		// Null until f has built the popup, which counts as not showing.
		return popup != null && popup.isShowing();
	}

	/** The popup list, made on first use. */
	ListPopupWindow f()
	{
		if (popup == null)
		{
			popup = new ListPopupWindow(context);
			popup.setAdapter(adapter);
			popup.setAnchorView(this);
			popup.setModal(true);
			popup.setOnItemClickListener(callbacks);
			popup.setOnDismissListener(callbacks);
		}
		return popup;
	}

	/**
	 * Shows at most maxActivityCount targets, with a "see all" footer when there are more.
	 */
	void showPopup(int maxActivityCount)
	{
		boolean defaultShown = defaultActivityButton.getVisibility() == View.VISIBLE;
		int hidden = defaultShown ? 1 : 0;
		// Integer.MAX_VALUE means no limit and is tested first, since MAX_VALUE + 1 would overflow
		// to a negative number. Example: limit 4, default button showing, 7 targets: 7 > 5, so a
		// footer is shown and the list keeps 3 rows, leaving the fourth row for the footer; with 5
		// targets 5 > 5 is false and all 4 rows are targets.
		if (maxActivityCount != Integer.MAX_VALUE && adapter.getActivityCount() > maxActivityCount + hidden)
		{
			adapter.setShowFooter(true);
			adapter.setMaxActivityCount(maxActivityCount - 1);
		}
		else
		{
			adapter.setShowFooter(false);
			adapter.setMaxActivityCount(maxActivityCount);
		}
		ListPopupWindow list = f();
		// Only a popup that is not yet showing is set up; a call while it shows just updates the
		// adapter's limits.
		if (!list.isShowing())
		{
			// With the default button showing and no default being selected, the default target is
			// left out of the list because the button already offers it; otherwise it is listed
			// and highlighted only when the button shows it.
			if (selectingDefault || !defaultShown)
				adapter.setShowDefaultItemAndHighlight(true, defaultShown);
			else
				adapter.setShowDefaultItemAndHighlight(false, false);
			// The width is measured from the adapter's content before showing, so the popup fits
			// its widest row.
			list.setContentWidth(adapter.measureContentWidth());
			// Added at show time and removed in dismissPopup, so each showing adds the listener
			// once.
			getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			list.show();
			// Tells the owning provider that its sub-menu is now visible.
			if (a != null)
				a.subUiVisibilityChanged(true);
		}
	}

	void dismissPopup()
	{
		// Only a showing popup is dismissed, which keeps the listener removal paired with the add
		// in showPopup.
		if (c())
		{
			f().dismiss();
			getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
	}

	/**
	 * The expand button works only with targets; the default button shows the default target's
	 * icon when there is one.
	 */
	static void refreshAppearance(ActivityChooserView view)
	{
		ChooserDataSource dataSource = view.adapter.getDataSource();
		// A missing source counts as zero targets, which disables the expand button and hides the
		// default button.
		int count = dataSource == null ? 0 : dataSource.getActivityCount();
		view.expandActivityButton.setEnabled(count > 0);
		// The source is asked for its default target only when it has targets.
		ResolveInfo defaultActivity = count > 0 ? dataSource.getDefaultActivity() : null;
		if (defaultActivity != null)
		{
			view.defaultActivityButton.setImageDrawable(defaultActivity.loadIcon(view.context.getPackageManager()));
			view.defaultActivityButton.setVisibility(View.VISIBLE);
		}
		else
			view.defaultActivityButton.setVisibility(View.GONE);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		ChooserDataSource dataSource = adapter.getDataSource();
		// Registered only while attached and dropped on detach, so a detached view leaves no
		// observer on the source.
		if (dataSource != null)
			dataSource.registerObserver(dataSetObserver);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		ChooserDataSource dataSource = adapter.getDataSource();
		if (dataSource != null)
			dataSource.unregisterObserver(dataSetObserver);
		// Detaching also closes an open popup and removes its layout listener.
		dismissPopup();
	}
}
