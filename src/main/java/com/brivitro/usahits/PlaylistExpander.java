/*
 * Collects settings and entries through chained calls, then build() turns them into a Playlist in
 * one pass. Prefix tracks come first, then each entry in array order, with "playlist" entries
 * replaced in place by the tracks fetched from their URL. Progress is a volatile TaskState moving
 * from PENDING to RUNNING, then FINISHED or FAILED; cancel() may set CANCELLED at any time from
 * another thread, and moveTo refuses every change after that, so a cancelled build returns null.
 * The fetch in progress publishes its connection so cancel() can disconnect it and make the
 * blocked read fail.
 */
package com.brivitro.usahits;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from existing tracks plus the stations' four parallel track arrays (files,
 * titles, descriptions, types). build() fetches each "playlist" entry over HTTP and adds one AUDIO
 * track per URL in it (.m3u lines, or FileN= entries of a .pls), so a list holding such entries is
 * built on the playlist manager's worker thread. Every setter returns the expander.
 */
public class PlaylistExpander
{
	private static final int TIMEOUT_MILLIS = 15000;

	private String id;
	private String name;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	/**
	 * Each element is {file, title, description, type}, the i-th item of the four arrays.
	 */
	private final List<String[]> entries = new ArrayList<String[]>();
	/**
	 * Set unchanged on the built list, whose indexes count the prefix tracks first and then each
	 * expanded URL, not the entries.
	 */
	private int currentIndex = -1;
	private PlaylistSource source = PlaylistSource.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String ownerClassName;
	/**
	 * Written under the lock by moveTo and cancel, and read without it by the is... checks, hence
	 * volatile.
	 */
	private volatile TaskState state = TaskState.PENDING;
	/**
	 * Non-null only while fetchTracks reads; written by the worker thread and read by cancel() on
	 * another thread.
	 */
	private volatile HttpURLConnection connection;

	/** The activity-side builder; the tracks come from setResources. */
	PlaylistExpander(Context context)
	{
	}

	/**
	 * With the other constructor, id and name stay null unless setId and withTitle are called; a
	 * null id makes hasSameId false for the built playlist.
	 */
	PlaylistExpander(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	PlaylistExpander setId(String id)
	{
		this.id = id;
		return this;
	}

	PlaylistExpander setSource(PlaylistSource source)
	{
		this.source = source;
		return this;
	}

	PlaylistExpander setPlaylistMode(PlaylistMode mode)
	{
		playlistMode = mode;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode mode)
	{
		repeatMode = mode;
		return this;
	}

	PlaylistExpander setOwnerClassName(String className)
	{
		ownerClassName = className;
		return this;
	}

	/** Tracks that come before the ones from the arrays, such as those of the list being expanded. */
	PlaylistExpander withTracks(List<AudioItem> items)
	{
		// Appends, so calling it twice keeps both sets in call order.
		tracks.addAll(items);
		return this;
	}

	PlaylistExpander withCurrentIndex(int index)
	{
		currentIndex = index;
		return this;
	}

	/** Adds the tracks of the four string-array resources; entry i of each describes track i. */
	PlaylistExpander setResources(Context context, int files, int titles, int descriptions, int types)
	{
		Resources res = context.getResources();
		return addTracks(res.getStringArray(files), res.getStringArray(titles),
				res.getStringArray(descriptions), res.getStringArray(types));
	}

	/**
	 * files.length alone sets the count: titles, descriptions and types must each be at least as
	 * long, or an ArrayIndexOutOfBoundsException is thrown. Entries add up over calls.
	 */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		for (int i = 0; i < files.length; i++)
			entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
		return this;
	}

	/** The playlist, or null when a "playlist" entry cannot be fetched or the job was cancelled. */
	Playlist build()
	{
		// Refused only after cancel(); any other state, FINISHED included, may start a build
		// again.
		if (!moveTo(TaskState.RUNNING))
			return null;
		// A copy, so the prefix list is not mixed with fetched tracks and stays as it was for a
		// later build.
		List<AudioItem> items = new ArrayList<AudioItem>(tracks);
		try
		{
			for (String[] entry : entries)
			{
				// Example: with prefix track p, an audio entry a, a playlist entry whose file
				// lists two URLs, and an audio entry b, the result is p, a, the two URLs, b.
				TrackType type = TrackType.fromName(entry[3]);
				if (type == TrackType.PLAYLIST)
					fetchTracks(entry, items);
				else
					items.add(new AudioItem(entry[0], entry[1], entry[2], type));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// One failed fetch fails the whole build; after a cancel the state stays CANCELLED
			// because moveTo refuses FAILED.
			moveTo(TaskState.FAILED);
			return null;
		}
		Playlist playlist = new Playlist(id, name, items);
		playlist.setCurrentIndex(currentIndex);
		playlist.setPlaylistMode(playlistMode);
		playlist.setRepeatMode(repeatMode);
		playlist.source = source;
		playlist.ownerClassName = ownerClassName;
		// A cancel that lands after the last fetch still turns the result into null here.
		return moveTo(TaskState.FINISHED) ? playlist : null;
	}

	/**
	 * Adds an AUDIO track for each URL line of the .m3u or .pls file at entry[0], titled by the
	 * #EXTINF line before it or else by the entry; an "Artist - Title" #EXTINF also gives the artist.
	 */
	private void fetchTracks(String[] entry, List<AudioItem> items) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(entry[0]).openConnection();
		// Published before the timeouts are set and before getResponseCode connects, so a cancel
		// during connecting can break it off.
		connection = conn;
		try
		{
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			// Any answer but 200 fails the whole build through this IOException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + entry[0]);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String extinf = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				line = line.trim();
				// Keeps the text after the first comma: "#EXTINF:-1,A - B" gives "A - B"; the
				// prefix already puts any comma at index 8 or later, so the test only asks whether
				// one exists.
				if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
					extinf = line.substring(line.indexOf(',') + 1).trim();
				if (line.matches("(?i)File\\d+=.*"))
					line = line.substring(line.indexOf('=') + 1).trim();
				// Only absolute http or https URLs, in any case, become tracks; comments, relative
				// paths and other lines are skipped.
				if (line.matches("(?i)https?://.+"))
				{
					// "A - B" gives dash 1, title "B" and artist "A"; text without " - " becomes
					// the whole title with a null artist.
					int dash = extinf == null ? -1 : extinf.indexOf(" - ");
					String title = extinf == null || extinf.length() == 0 ? entry[1]
						: (dash > 0 ? extinf.substring(dash + 3) : extinf);
					items.add(new AudioItem(line, title, entry[2], TrackType.AUDIO,
							dash > 0 ? extinf.substring(0, dash) : null));
					// Cleared so an #EXTINF labels only the URL right after it.
					extinf = null;
				}
			}
			reader.close();
		}
		finally
		{
			connection = null;
			conn.disconnect();
		}
		// A cancel that came too late to break the read still aborts the build here.
		if (isCancelled())
			throw new IOException("cancelled");
	}

	/** Sets the state unless the job was cancelled; returns false once it was. */
	private synchronized boolean moveTo(TaskState newState)
	{
		if (state == TaskState.CANCELLED)
			return false;
		state = newState;
		return true;
	}

	/** Called from the main thread; an HTTP fetch in progress is broken off. */
	void cancel()
	{
		// Set under the same lock as moveTo, so a build cannot move to RUNNING or FINISHED after
		// this.
		synchronized (this)
		{
			state = TaskState.CANCELLED;
		}
		// Read once into a local, since the worker may clear the field at any moment.
		HttpURLConnection conn = connection;
		if (conn != null)
			conn.disconnect();
	}

	boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	boolean isPending()
	{
		return state == TaskState.PENDING;
	}

	boolean isRunning()
	{
		return state == TaskState.RUNNING;
	}

	// Names the stations use for the members above.
	PlaylistExpander withTitle(String title)
	{
		// Besides the two-argument constructor, this and withName are the only ways to set name.
		name = title;
		return this;
	}

	PlaylistExpander withPlayOrder(PlaylistMode mode)
	{
		return setPlaylistMode(mode);
	}
	PlaylistExpander tracks(String[] files, String[] titles, String[] descriptions, String[] types) { return addTracks(files, titles, descriptions, types); }

	PlaylistExpander setTracks(List<AudioItem> items)
	{
		return withTracks(items);
	}

	/**
	 * The with overloads are chosen by the argument's type: PlaylistMode, RepeatMode,
	 * PlaylistSource, or List for prefix tracks.
	 */
	PlaylistExpander with(PlaylistMode mode)
	{
		return setPlaylistMode(mode);
	}

	PlaylistExpander with(RepeatMode mode)
	{
		return setRepeatMode(mode);
	}

	PlaylistExpander with(PlaylistSource source)
	{
		return setSource(source);
	}

	PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		return addTracks(files, titles, descriptions, types);
	}

	PlaylistExpander setFolder(String id)
	{
		return setId(id);
	}

	PlaylistExpander setOwner(String className)
	{
		return setOwnerClassName(className);
	}

	/**
	 * Overloads the array form of addTracks: given a Context and resource ids, it reads the arrays
	 * first through setResources.
	 */
	PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types)
	{
		return setResources(context, files, titles, descriptions, types);
	}
	PlaylistExpander setMode(PlaylistMode mode) { return setPlaylistMode(mode); }
	PlaylistExpander setRoot(String id) { return setId(id); }
	PlaylistExpander setTrackResources(Context context, int files, int titles, int descriptions, int types) { return setResources(context, files, titles, descriptions, types); }
	PlaylistExpander setActivityName(String className) { return setOwnerClassName(className); }
	PlaylistExpander withEntries(List<AudioItem> items) { return withTracks(items); }
	Playlist expand() { return build(); }
	/** The size of the expanded list follows from its tracks; the old size is not carried over. */
	PlaylistExpander setSize(int size) { return this; }
	PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return addTracks(files, titles, descriptions, types); }
	PlaylistExpander setPath(String id) { return setId(id); }
	PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) { return setResources(context, files, titles, descriptions, types); }
	PlaylistExpander withMode(PlaylistMode mode) { return setPlaylistMode(mode); }
	PlaylistExpander setTracks(Context context, int files, int titles, int descriptions, int types) { return setResources(context, files, titles, descriptions, types); }

	PlaylistExpander with(List<AudioItem> items)
	{
		return withTracks(items);
	}

	PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		return addTracks(files, titles, descriptions, types);
	}
	PlaylistExpander withId(String id) { return setId(id); }
	PlaylistExpander setAudioFolder(String id) { return setId(id); }
	PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) { return setResources(context, files, titles, descriptions, types); }
	PlaylistExpander withSource(PlaylistSource source) { return setSource(source); }
	PlaylistExpander withRepeatMode(RepeatMode mode) { return setRepeatMode(mode); }
	PlaylistExpander withOwner(String className) { return setOwnerClassName(className); }
	PlaylistExpander source(PlaylistSource source) { return setSource(source); }
	PlaylistExpander mode(PlaylistMode mode) { return setPlaylistMode(mode); }
	PlaylistExpander repeat(RepeatMode mode) { return setRepeatMode(mode); }
	PlaylistExpander owner(String className) { return setOwnerClassName(className); }
	PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions, String[] types) { return addTracks(files, titles, descriptions, types); }

	PlaylistExpander setOwnerClass(String className)
	{
		return setOwnerClassName(className);
	}

	PlaylistExpander setTrackArrays(Context context, int files, int titles, int descriptions, int types)
	{
		return setResources(context, files, titles, descriptions, types);
	}
	PlaylistExpander setResourceArrays(String[] files, String[] titles, String[] descriptions, String[] types) { return addTracks(files, titles, descriptions, types); }
	PlaylistExpander setPlayMode(PlaylistMode mode) { return setPlaylistMode(mode); }
	PlaylistExpander loadResources(Context context, int files, int titles, int descriptions, int types) { return setResources(context, files, titles, descriptions, types); }
	PlaylistExpander withShuffleMode(PlaylistMode mode) { return setPlaylistMode(mode); }
	PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types) { return setResources(context, files, titles, descriptions, types); }
	PlaylistExpander withRepeat(RepeatMode mode) { return setRepeatMode(mode); }
	PlaylistExpander setUri(String id) { return setId(id); }
	PlaylistExpander setActivityClassName(String className) { return setOwnerClassName(className); }
	PlaylistExpander withName(String title) { return withTitle(title); }
	PlaylistExpander withTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types) { return addTracks(files, titles, descriptions, types); }
	/**
	 * Sets the current index, not a folder or id.
	 */
	PlaylistExpander setPosition(int index) { return withCurrentIndex(index); }
	PlaylistExpander setDirectory(String id) { return setId(id); }
	/**
	 * Like every array alias here, this appends entries; none replaces earlier ones.
	 */
	PlaylistExpander addResources(String[] files, String[] titles, String[] descriptions, String[] types) { return addTracks(files, titles, descriptions, types); }
}
