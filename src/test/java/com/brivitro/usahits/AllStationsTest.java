package com.brivitro.usahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;

import java.util.Arrays;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import com.brivitro.usahits.stubs.StubServer;

/**
 * Every station screen opens from its launcher entry, lists its playlist and plays its first track.
 * The expandable stations get their list from the stand-in server through their playlist manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AllStationsTest
{
	private static StubServer server;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations()
	{
		return Arrays.asList(new Object[][] {
			{ "Radio122183" },
			{ "Radio122197" },
			{ "Radio122199" },
			{ "Radio122200" },
			{ "Radio122201" },
			{ "Radio122203" },
			{ "Radio122209" },
			{ "Radio122210" },
			{ "Radio122211" },
		});
	}

	private final String station;

	public AllStationsTest(String station)
	{
		this.station = station;
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = StubServer.start(8000);
	}

	@AfterClass
	public static void stopServer()
	{
		server.close();
	}

	@Test
	public void opensAndPlaysItsFirstTrack() throws Exception
	{
		StationHost host = new StationHost();
		ListActivity screen = (ListActivity) host.launch(
				Class.forName("com.brivitro.usahits." + station).asSubclass(ListActivity.class)).get();
		assertTrue(screen.getListAdapter().getCount() >= 3);
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}
}
