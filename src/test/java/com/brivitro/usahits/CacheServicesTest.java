/*
 * Checks AudioCacheService and SetRingtoneService through the intents StationHost delivers:
 * downloads from a StubServer, per-station cache maps, and a bundled asset written as a system
 * sound. Downloads and deletes finish on other threads, so their results are polled with await,
 * while intent handling only needs host.settle. JUnit makes a new instance per test, so each test
 * gets its own host and cache service.
 */
package com.brivitro.usahits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.brivitro.usahits.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The cache service's downloads, saves and loads, and the ringtone service, each through the
 * intents their callers send.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest
{
	private final StationHost host = new StationHost();
	private final AudioCacheService cache = host.service(AudioCacheService.class);

	/**
	 * Action prefix of every cache broadcast; the checked actions append names such as LOADED or
	 * DELETED.
	 */
	private static final String CACHE = "com.brivitro.usahits.AudioCache.broadcast.";

	private String lastBroadcast()
	{
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// The most recent broadcast; this throws if none has been sent yet.
		return sent.get(sent.size() - 1).getAction();
	}

	/** Lets the downloader and delete threads work and their broadcasts arrive until done holds. */
	private void await(BooleanSupplier done) throws InterruptedException
	{
		// At most 200 polls of 20 ms, about 4 seconds; after that the final assertion fails if
		// done still does not hold.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			host.settle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadsAudioIntoTheCacheRefusesHtmlCancelsAndDeletes() throws Exception
	{
		// Port 0 lets the system choose a free port, which server.port() reads back.
		StubServer server = StubServer.start(0);
		try
		{
			String base = "http://localhost:" + server.port();
			String audio = base + "/audio/radio122183.mp3";
			assertTrue(cache.download(audio, false, false));
			host.settle();
			await(() -> cache.getStatus(audio) == CacheState.DOWNLOADED);
			File file = new File(cache.getPath(audio));
			assertTrue(cache.isCached(audio));
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/audio/tone.mp3")), Files.readAllBytes(file.toPath()));

			String page = base + "/page.html";
			assertTrue(cache.download(page, false, false));
			host.settle();
			// An HTML page is refused: the status becomes ERROR and no file is left behind.
			await(() -> cache.getStatus(page) == CacheState.ERROR);
			assertFalse(cache.isCached(page));
			assertFalse(new File(cache.getPath(page)).exists());

			String live = base + "/live/radio122183";
			assertTrue(cache.download(live, false, false));
			host.settle();
			// A live stream never ends, so it stays DOWNLOADING until cancelled, and cancelling
			// removes the partial file.
			await(() -> cache.getStatus(live) == CacheState.DOWNLOADING);
			cache.cancelDownload(live);
			host.settle();
			await(() -> cache.getStatus(live) == CacheState.CANCELLED);
			assertFalse(new File(cache.getPath(live)).exists());

			assertTrue(cache.download(audio, false, true));
			// A request for a uri already cached sends ALREADY_IN_CACHE instead of downloading
			// again.
			assertEquals(CACHE + "ALREADY_IN_CACHE", lastBroadcast());
			assertTrue(cache.deleteCached(audio));
			// Deletion finishes on another thread, so the test waits for the map to change before
			// checking the file.
			await(() -> !cache.isCached(audio));
			assertFalse(file.exists());
			assertEquals(CACHE + "DELETED", lastBroadcast());
		}
		finally
		{
			server.close();
		}
	}

	@Test
	public void switchingCacheFilesSavesAndLoadsTheMap()
	{
		String uri = "http://localhost:8000/audio/radio122184.mp3";
		cache.switchTo("Radio122183_cache.dat");
		host.settle();
		cache.setPath(uri, "/sdcard/a.mp3");
		cache.setCached(uri, true);
		cache.setStatus(uri, CacheState.DOWNLOADED);

		cache.switchTo("Radio122185_cache.dat");
		host.settle();
		// Entries made under one cache file are not visible under another.
		assertFalse(cache.contains(uri));

		cache.switchTo("Radio122183_cache.dat");
		host.settle();
		// Switching away saved the entries: they return, with the reverse path lookup, once the
		// first file is loaded again.
		assertTrue(cache.isCached(uri));
		assertEquals("/sdcard/a.mp3", cache.getPath(uri));
		assertEquals(uri, cache.getSourceUri("/sdcard/a.mp3"));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertEquals(CACHE + "LOADED", lastBroadcast());
	}

	private void setSound(String uri, int type)
	{
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		// An ASSET item, so the service reads the file from the app's assets under the folder
		// extra.
		intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Tone", "A tone.", TrackType.ASSET));
		intent.putExtra("com.brivitro.usahits.SetRingtoneService.AUDIO_FOLDER", "Radio122183/radio_playlist_502729_504518_122183");
		intent.putExtra("com.brivitro.usahits.SetRingtoneService.RINGTONE_TYPE", type);
		host.app.startService(intent);
		host.settle();
	}

	@Test
	public void setsABundledAssetAsTheNotificationSound() throws Exception
	{
		ShadowContentResolver media = shadowOf(host.app.getContentResolver());
		// The first row Robolectric's resolver hands out.
		Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Captures the bytes the service writes to that row, so they can be compared with the
		// asset file.
		media.registerOutputStream(row, written);
		setSound("radio122183.mp3", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("com.brivitro.usahits.SetRingtoneService.RINGTONE_SET", lastBroadcast());
		assertArrayEquals(Files.readAllBytes(Paths.get(
				"src/main/assets/Radio122183/radio_playlist_502729_504518_122183/radio122183.mp3")), written.toByteArray());
		ContentValues values = media.getInsertStatements().get(0).getContentValues();
		// The sound goes into the notifications directory and is flagged as a notification sound,
		// matching the requested type.
		assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

		setSound("missing.mp3", RingtoneManager.TYPE_ALARM);
		assertEquals("com.brivitro.usahits.SetRingtoneService.ERROR", lastBroadcast());
		// A missing asset sends ERROR and leaves the alarm default unset.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}
}
