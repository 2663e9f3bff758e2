/*
 * Builds the share button's chooser view. One ChooserDataSource backs every view: it is made on
 * the first onCreateActionView from the history file name and intent held at that moment.
 * setShareIntent forwards to that source once it exists, so the intent may be set before or after
 * the view is made.
 */
package com.brivitro.usahits;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;

/**
 * The share item's action provider: an ActivityChooserView over the activities that handle the
 * share intent, ranked by the share history file.
 */
public class ShareActionProvider extends ActionProvider
{
	private final Context context;
	private String shareHistoryFileName = "share_history.xml";
	private Intent shareIntent;
	private ChooserDataSource dataSource;

	public ShareActionProvider(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	public View onCreateActionView()
	{
		if (dataSource == null)
		{
			dataSource = new ChooserDataSource(context, shareHistoryFileName);
			dataSource.setIntent(shareIntent);
		}
		ActivityChooserView view = new ActivityChooserView(context);
		view.a = this;
		view.setDataSource(dataSource);
		return view;
	}

	/**
	 * Only read when the data source is built, so a name set after the first view has no effect.
	 */
	public void setShareHistoryFileName(String shareHistoryFileName)
	{
		this.shareHistoryFileName = shareHistoryFileName;
	}

	public void setShareIntent(Intent shareIntent)
	{
		this.shareIntent = shareIntent;
		if (dataSource != null)
			dataSource.setIntent(shareIntent);
	}
}
