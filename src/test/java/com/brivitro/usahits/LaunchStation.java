/*
 * Opens one station activity by reflection through StationHost, lets half a second of main-looper
 * time pass, prints the title, current track, time and each list row, then draws the window's
 * decor view into a bitmap and writes it as a PNG. The station class must sit in the
 * com.brivitro.usahits package and extend Activity, or the lookup fails before anything is shown.
 */
package com.brivitro.usahits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: opens the station named by -Dstation (Radio122183 by default) with Robolectric as the
 * Android host, prints what its screen shows and saves a picture of it (-Dscreen.out, default
 * target/STATION.png). Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchStation
{
	@Test
	public void start() throws Exception
	{
		String name = System.getProperty("station", "Radio122183");
		// asSubclass throws ClassCastException when the named class is not an Activity, so a wrong
		// -Dstation fails here.
		Class<? extends Activity> station = Class.forName("com.brivitro.usahits." + name).asSubclass(Activity.class);
		StationHost host = new StationHost();
		Activity activity = host.launch(station).get();
		// advance ends with settle, so service starts sent during these 500 ms are delivered
		// before the screen is read.
		host.advance(Duration.ofMillis(500));

		System.out.println("Title:       " + activity.getTitle());
		System.out.println("Now playing: " + text(activity, R.id.track_title));
		System.out.println("Time:        " + text(activity, R.id.time_current));
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// The adapter null check lets a screen without an adapter print no rows. Rows are built
		// fresh with a null convertView, and each is cast to TextView, so a row layout of another
		// kind throws ClassCastException.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, list);
			System.out.println("Row " + i + ":       " + ((TextView) row).getText());
		}

		// Idling runs pending layout and posted work so the decor view has its measured size;
		// createBitmap throws when width or height is zero.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The default follows the station name, e.g. -Dstation=Radio122186 writes
		// target/Radio122186.png; the directory is not created here, so FileOutputStream fails if
		// it is absent.
		String out = System.getProperty("screen.out", "target/" + name + ".png");
		try (OutputStream stream = new FileOutputStream(out))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen:      " + out);
	}

	/**
	 * Returns an empty string when the view is absent, so a station without that id prints a blank
	 * field instead of throwing.
	 */
	private static CharSequence text(Activity activity, int id)
	{
		TextView view = (TextView) activity.findViewById(id);
		return view == null ? "" : view.getText();
	}
}
