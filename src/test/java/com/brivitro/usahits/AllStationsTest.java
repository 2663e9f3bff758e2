/*
 * Runs the same two checks for each station class, loaded by name from this package through
 * StationHost. A StubServer is started once for the whole class. Each check launches a fresh
 * screen: the first plays from the list, and the second opens the track info dialog from the
 * context menu and then recreates the screen.
 */
package com.brivitro.usahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.os.Looper;
import android.widget.ListView;

import java.net.BindException;
import java.util.Arrays;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.brivitro.usahits.stubs.StubServer;

/**
 * Every station screen opens from its launcher entry, lists its playlist and plays its first track,
 * and keeps a track info request for its bundled track through a rotation.
 * The expandable stations get their list from the stand-in server through their playlist manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AllStationsTest
{
	private static StubServer server;

	/**
	 * The name pattern labels each run with its station class; a new station needs its class name
	 * added here.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations()
	{
		return Arrays.asList(new Object[][] {
			{ "Radio122183" },
			{ "Radio122185" },
			{ "Radio122186" },
			{ "Radio122187" },
			{ "Radio122188" },
			{ "Radio122189" },
			{ "Radio122190" },
			{ "Radio122184" },
			{ "Radio122191" },
			{ "Radio122192" },
			{ "Radio122193" },
			{ "Radio122194" },
			{ "Radio122195" },
			{ "Radio122196" },
			{ "Radio122197" },
			{ "Radio122198" },
			{ "Radio122199" },
			{ "Radio122200" },
			{ "Radio122201" },
			{ "Radio122202" },
			{ "Radio122203" },
			{ "Radio122204" },
			{ "Radio122205" },
			{ "Radio122206" },
			{ "Radio122207" },
			{ "Radio122208" },
			{ "Radio122209" },
			{ "Radio122210" },
			{ "Radio122211" },
			{ "Radio122212" },
			{ "Radio122213" },
			{ "Radio122214" },
			{ "Radio122215" },
			{ "Radio122216" },
			{ "Radio122217" },
		});
	}

	private final String station;

	public AllStationsTest(String station)
	{
		this.station = station;
	}

	/**
	 * The parameterized runner runs this twice, outside and inside Robolectric's sandbox; the second
	 * start finds the port taken by the first.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		try
		{
			// A fixed port, unlike the port 0 that CacheServicesTest asks for, so the address is
			// the same in every run.
			server = StubServer.start(8000);
		}
		catch (BindException e)
		{
			// A null server tells stopServer that this run started none.
			server = null;
		}
	}

	@AfterClass
	public static void stopServer()
	{
		if (server != null)
			server.close();
	}

	@Test
	public void opensAndPlaysItsFirstTrack() throws Exception
	{
		StationHost host = new StationHost();
		ListActivity screen = (ListActivity) host.launch(
				Class.forName("com.brivitro.usahits." + station).asSubclass(ListActivity.class)).get();
		// At least three items, which the second test also needs for its context menu on position
		// 2.
		assertTrue(screen.getListAdapter().getCount() >= 3);
		AudioService service = host.service(AudioService.class);
		// Some stations start their first track on launch; the others play it when it is tapped.
		if (!service.isPlaying())
		{
			ListView list = screen.getListView();
			// Taps the first row as a user would; settle then lets the service act on the start.
			list.performItemClick(list.getChildAt(0), 0, 0);
			host.settle();
		}
		assertTrue(service.isPlaying());
		// Either way, playback must be on the first track.
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void trackInfoForTheJingleSurvivesARotation() throws Exception
	{
		ActivityController<? extends ListActivity> controller = new StationHost().launch(
				Class.forName("com.brivitro.usahits." + station).asSubclass(ListActivity.class));
		// Opens the context menu on row 2 and picks the track info item, so the request starts
		// before the rotation.
		StationHost.chooseFromContextMenu(controller.get(), 2, R.string.audio_context_menu_track_info);
		controller.recreate();
		// Runs the work the recreated screen posted, so its dialog can be showing by the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
