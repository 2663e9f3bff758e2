/*
 * Keeps two lists: the activities that resolve the current intent, and the weighted history
 * records read from the file at construction. Every change goes through sortAndNotify, which hands
 * both lists to ActivityRankingSorter and then tells the DataSetObservers. Indexes passed to the
 * accessors are positions in that ranked order, so they stay valid only until the next change.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activities that can handle the share intent, ranked by the share history. Every choice made
 * through getIntent is recorded in the history file in app-private storage, so the ranking
 * survives the process.
 */
final class ChooserDataSource extends DataSetObservable
{
	/**
	 * After each addition the history is cut to the newest 50 records; adding a 51st drops the
	 * oldest.
	 */
	private static final int HISTORY_MAX_SIZE = 50;
	private static final float DEFAULT_WEIGHT = 1.0f;

	private final Context context;
	private final String historyFileName;
	private final List<ActivityChoice> activities = new ArrayList<ActivityChoice>();
	private final List<ActivityWeight> history = new ArrayList<ActivityWeight>();
	/**
	 * Gets both lists on every change, and the order of activities afterwards is the ranking.
	 */
	private final PlaylistsListener sorter = new ActivityRankingSorter(this, (byte) 0);
	private Intent intent;

	ChooserDataSource(Context context, String historyFileName)
	{
		this.context = context;
		this.historyFileName = historyFileName;
		readHistory();
	}

	void setIntent(Intent intent)
	{
		this.intent = intent;
		// Clearing first means a null intent leaves no activities, and observers are still told of
		// the empty list.
		activities.clear();
		if (intent != null)
			for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0))
				activities.add(new ActivityChoice(info));
		sortAndNotify();
	}

	int getActivityCount()
	{
		return activities.size();
	}

	ResolveInfo getActivity(int index)
	{
		return activities.get(index).resolveInfo;
	}

	/**
	 * Compares by identity, so only the ResolveInfo objects held in the list match; an equal copy
	 * gives -1.
	 */
	int indexOf(ResolveInfo info)
	{
		for (int i = 0; i < activities.size(); i++)
			if (activities.get(i).resolveInfo == info)
				return i;
		return -1;
	}

	/** The first-ranked activity, or null when none handles the intent. */
	ResolveInfo getDefaultActivity()
	{
		return activities.isEmpty() ? null : activities.get(0).resolveInfo;
	}

	/**
	 * The share intent aimed at the activity at index, recorded in the history; null without an
	 * intent.
	 */
	Intent getIntent(int index)
	{
		// An index outside 0 to size-1 returns null and records nothing.
		if (intent == null || index < 0 || index >= activities.size())
			return null;
		ComponentName component = componentOf(activities.get(index));
		// The component is set on a copy, so the stored intent stays untargeted for later calls.
		Intent choice = new Intent(intent);
		choice.setComponent(component);
		// Recording the choice re-sorts the list, so an index read before this call may now point
		// to another activity.
		addHistory(new ActivityWeight(component, System.currentTimeMillis(), DEFAULT_WEIGHT));
		return choice;
	}

	/**
	 * Makes the activity at index the default by giving it the first one's weight plus a margin.
	 */
	void setDefaultActivity(int index)
	{
		// Index 0 is already the default and is ignored, as are out-of-range indexes.
		if (index <= 0 || index >= activities.size())
			return;
		// Example: a top weight of 3.0 and 1.0 at index give a record of 7.0, the gap plus 5.
		float weight = activities.get(0).weight - activities.get(index).weight + 5;
		addHistory(new ActivityWeight(componentOf(activities.get(index)), System.currentTimeMillis(), weight));
	}

	private static ComponentName componentOf(ActivityChoice choice)
	{
		ActivityInfo info = choice.resolveInfo.activityInfo;
		return new ComponentName(info.packageName, info.name);
	}

	private void addHistory(ActivityWeight record)
	{
		// Records are appended, so index 0 is always the oldest and the trim removes from there.
		history.add(record);
		while (history.size() > HISTORY_MAX_SIZE)
			history.remove(0);
		// The whole history is written before sorting, so the file matches memory after each
		// addition.
		writeHistory();
		sortAndNotify();
	}

	private void sortAndNotify()
	{
		sorter.onListsChanged(activities, history);
		notifyChanged();
	}

	private void readHistory()
	{
		try
		{
			// A missing file throws FileNotFoundException, an IOException, and leaves the history
			// empty.
			FileInputStream in = context.openFileInput(historyFileName);
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
					if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName()))
						history.add(new ActivityWeight(parser.getAttributeValue(null, "activity"),
								Long.parseLong(parser.getAttributeValue(null, "time")),
								Float.parseFloat(parser.getAttributeValue(null, "weight"))));
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			// No history yet.
		}
		catch (XmlPullParserException e)
		{
			// Malformed XML drops every record read so far rather than keeping part of the
			// history.
			history.clear();
		}
	}

	private void writeHistory()
	{
		try
		{
			FileOutputStream out = context.openFileOutput(historyFileName, Context.MODE_PRIVATE);
			try
			{
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(out, "UTF-8");
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null, "historical-records");
				for (ActivityWeight record : history)
				{
					// Records without a component are left out of the file.
					if (record.activity == null)
						continue;
					serializer.startTag(null, "historical-record");
					serializer.attribute(null, "activity", record.activity.flattenToString());
					serializer.attribute(null, "time", String.valueOf(record.time));
					serializer.attribute(null, "weight", String.valueOf(record.weight));
					serializer.endTag(null, "historical-record");
				}
				serializer.endTag(null, "historical-records");
				serializer.endDocument();
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			// The ranking in memory stays; only its persistence is lost.
		}
	}
}
