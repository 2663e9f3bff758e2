/*
 * The context menu's share entry must start an ACTION_SEND text intent built from the track's
 * title and URI, and the options menu's share item must carry ShareActionProvider.
 * ChooserDataSource is then fed three share targets through the package manager and must rank them
 * by how often each was chosen, keeping that history in a named file that a second source reads
 * back.
 */
package com.brivitro.usahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sharing a track from Radio122183's context menu, and the share chooser's ranking by history.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
	@Test
	public void contextMenuSharesTheTrackText()
	{
		Radio122183 radio = new StationHost().launch(Radio122183.class).get();
		// Row 1 is the hit of the week, whose title and URI make up the shared text.
		StationHost.chooseFromContextMenu(radio, 1, R.string.audio_context_menu_share);
		Intent shared = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		assertEquals("Listening to Station 122183 hit of the week http://localhost:8000/audio/radio122183.mp3",
				shared.getStringExtra(Intent.EXTRA_TEXT));

		// The options menu's share item gets the project's provider, which builds the chooser.
		MenuBuilder menuBuilder = new MenuBuilder(radio);
		// Inflated into a plain MenuBuilder because only the item's action provider is needed, not
		// a shown menu.
		radio.getSupportMenuInflater().inflate(R.menu.radio_list_options_menu, menuBuilder);
		ShareActionProvider provider = (ShareActionProvider) menuBuilder.findItem(R.id.share).getActionProvider();
		provider.setShareIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		assertTrue(provider.onCreateActionView() instanceof ActivityChooserView);
	}

	@Test
	public void chooserRanksActivitiesByTheirHistory()
	{
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Three targets with distinct packages, all registered for this one intent.
		for (String name : new String[] { "mail", "chat", "notes" })
		{
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "org.example." + name;
			info.activityInfo.name = "org.example." + name + ".Share";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(share, info);
		}
		ChooserDataSource source = new ChooserDataSource(RuntimeEnvironment.getApplication(), "share_history.xml");
		source.setIntent(share);
		// Choices reorder the list, so each lookup searches by package rather than keeping an
		// index.
		int notes = indexOf(source, "notes");
		Intent chosen = source.getIntent(notes);
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.Share"), chosen.getComponent());
		// After one pick for notes and two for chat, chat ranks first and is the default, notes is
		// at index 1 and mail, never chosen, is last.
		source.getIntent(indexOf(source, "chat"));
		source.getIntent(indexOf(source, "chat"));
		assertEquals("org.example.chat", source.getDefaultActivity().activityInfo.packageName);
		assertEquals(1, indexOf(source, "notes"));

		// The history is kept in its file: a new source ranks the same way.
		ChooserDataSource reloaded = new ChooserDataSource(RuntimeEnvironment.getApplication(), "share_history.xml");
		reloaded.setIntent(share);
		assertEquals("org.example.chat", reloaded.getDefaultActivity().activityInfo.packageName);
		assertEquals(2, indexOf(reloaded, "mail"));
	}

	/**
	 * Returns -1 when no listed target has that package.
	 */
	private static int indexOf(ChooserDataSource source, String name)
	{
		for (int i = 0; i < source.getActivityCount(); i++)
			if (source.getActivity(i).activityInfo.packageName.equals("org.example." + name))
				return i;
		return -1;
	}
}
