/*
 * One host per test: the constructor sets up the media player and the bind answer, launch brings
 * an activity to resume, and settle alternates idling the main looper with draining Robolectric's
 * recorded started-service intents into real service instances. Services are cached by class, so
 * the bound AudioService and any started AudioService are one instance. Static helpers drive a
 * list's context menu and the track info dialog.
 */
package com.brivitro.usahits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Android host's part for a station screen under Robolectric: answers bindService with the
 * real AudioService, delivers every startService intent to its real service (Robolectric only records
 * them; an IntentService handles it at once) and lets the media player accept any data source.
 */
final class StationHost
{
	/** The action stations bind AudioService with; that intent is never a start request. */
	private static final String BIND_ACTION = "com.brivitro.usahits.audio.action.START";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, created on first use and reused for every later bind or
	 * start.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts up for each start delivered through onStartCommand, so start ids run 1, 2, 3 across
	 * all services of this host.
	 */
	private int startId;

	StationHost()
	{
		// A ten-minute track, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// The stations bind AudioService alone.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
	}

	/**
	 * The unchecked cast holds because each controller is stored under the class it was built
	 * from.
	 */
	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> type)
	{
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null)
		{
			// Only create runs; a service built here just for a bind has had no onStartCommand.
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (S) controller.get();
	}

	/** Starts the station as its launcher entry would, and lets it settle. */
	<A extends Activity> ActivityController<A> launch(Class<A> station)
	{
		// setup takes the activity through create, start, postCreate, resume and visible; settle
		// then handles the service starts it sent on the way.
		ActivityController<A> controller = Robolectric.buildActivity(station).setup();
		settle();
		return controller;
	}

	/** Long-presses the row at position and chooses the context menu entry with the given text. */
	static void chooseFromContextMenu(ListActivity activity, int position, int entry)
	{
		ListView list = activity.getListView();
		// getChildAt counts visible children, so position matches the adapter position only while
		// the list is scrolled to the top.
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter entries = shadowOf(menu).getAdapter();
		// If no entry's text matches, nothing is clicked and the menu stays open.
		for (int i = 0; i < entries.getCount(); i++)
			if (entries.getItem(i).toString().equals(activity.getString(entry)))
				shadowOf(menu).clickOnItem(i);
	}

	/** Long-presses Radio122183's row, picks "Track info" and returns the dialog shown once the fetch ends. */
	static Dialog trackInfo(Radio122183 radio, int position) throws Exception
	{
		chooseFromContextMenu(radio, position, R.string.audio_context_menu_track_info);
		// A null field means no fetch was started; otherwise waiting up to ten seconds for the
		// result and then idling the main looper lets the work the task posted back run before the
		// latest dialog is read. get throws TimeoutException after ten seconds.
		TrackInfoTask<?, ?> task = radio.trackInfoTask;
		if (task != null)
			task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Runs the main looper and delivers the started services' intents until nothing is left. */
	void settle()
	{
		// A delivered intent may post work or start further services, so rounds repeat until one
		// delivers nothing. Twenty rounds is the cap, so a service that keeps starting others
		// cannot loop forever; the final idle runs what the last delivery posted.
		for (int round = 0; round < 20; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (!deliverStarted())
				break;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main looper (playback, ticks), delivering what it starts. */
	void advance(Duration time)
	{
		// idleFor moves the clock and runs what was scheduled in that span; settle then delivers
		// the starts those ticks sent.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		settle();
	}

	private boolean deliverStarted()
	{
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// Implicit intents have no class to route to and are skipped.
			if (BIND_ACTION.equals(intent.getAction()) || intent.getComponent() == null)
				continue;
			Class<? extends Service> type;
			try
			{
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			Service service = service(type);
			// IntentService work runs inline on the calling thread, so its results are in place
			// when settle returns.
			if (service instanceof IntentService)
				handle((IntentService) service, intent);
			else
				service.onStartCommand(intent, 0, ++startId);
			delivered = true;
		}
		return delivered;
	}

	/**
	 * onHandleIntent is protected in IntentService; invoking the Method found there dispatches to
	 * the subclass's override.
	 */
	private static void handle(IntentService service, Intent intent)
	{
		try
		{
			java.lang.reflect.Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		}
		catch (ReflectiveOperationException e)
		{
			// InvocationTargetException wraps whatever onHandleIntent threw.
			throw new IllegalStateException(e);
		}
	}
}
