/*
 * Serializes one playlist as a single JSON object. The object holds a savedTime stamp, the list's
 * id, name, current index, modes, source and owner class, and a tracks array of uri, title,
 * description, type and artist. Enum values are written with name() and read with valueOf, so a
 * renamed constant makes older files unreadable. The volatile state field tracks one job, so a
 * CANCELLED written by another thread is seen by load() between buffer reads. A store is either
 * built around a playlist for save(), or built empty for load() followed by toPlaylist(), which
 * needs the JSON a finished load() left behind.
 */
package com.brivitro.usahits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist to, and reads it from, a JSON file in the app's private storage. load() reads
 * the file and its save time (savedTime), so the caller can judge its age before toPlaylist()
 * builds the playlist from it.
 */
public class PlaylistStore
{
	/** Epoch milliseconds of the save that wrote the loaded file. */
	long savedTime;
	volatile TaskState state = TaskState.PENDING;
	private Playlist playlist;
	private JSONObject json;

	/**
	 * Used for loading; save() needs the playlist that the other constructor supplies.
	 */
	PlaylistStore()
	{
	}

	PlaylistStore(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** Throws FileNotFoundException when the file does not exist, IOException when it cannot be read. */
	void load(Context context, String filename) throws IOException
	{
		state = TaskState.RUNNING;
		// Opened before the try, so a missing file throws with state left at RUNNING and no stream
		// to close.
		InputStream in = context.openFileInput(filename);
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until read returns -1; a cancel stops the loop after the current chunk. An
			// empty file yields no bytes and then fails JSON parsing, which ends as FAILED.
			for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer))
				bytes.write(buffer, 0, n);
			// A cancelled load returns normally with json unset and state CANCELLED, so callers
			// must check isCancelled() before calling toPlaylist().
			if (isCancelled())
				return;
			// The whole file is decoded as UTF-8, matching the encoding save() writes.
			json = new JSONObject(bytes.toString("UTF-8"));
			// A file without savedTime counts as malformed, like any other JSON error.
			savedTime = json.getLong("savedTime");
			state = TaskState.FINISHED;
		}
		catch (JSONException e)
		{
			// Only JSON problems mark the job FAILED; an IOException from read propagates with
			// state still RUNNING.
			state = TaskState.FAILED;
			throw new IOException("Malformed playlist file " + filename, e);
		}
		finally
		{
			// Runs on every exit, including the cancelled return and the malformed-file throw.
			in.close();
		}
	}

	/** The playlist that load() read. */
	Playlist toPlaylist(Context context) throws IOException
	{
		try
		{
			// Required keys are tracks, uri and type in each track, currentIndex, playlistMode,
			// repeatMode and source; a missing one throws JSONException. title, description,
			// artist, id, name and ownerClassName are optional and come back null when absent.
			JSONArray array = json.getJSONArray("tracks");
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject track = array.getJSONObject(i);
				tracks.add(new AudioItem(track.getString("uri"), track.optString("title", null),
						track.optString("description", null), TrackType.valueOf(track.getString("type")),
						track.optString("artist", null)));
			}
			Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), tracks);
			// Example: a file with three tracks and currentIndex 1 reopens on the second track.
			result.setCurrentIndex(json.getInt("currentIndex"));
			result.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
			result.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
			result.source = PlaylistSource.valueOf(json.getString("source"));
			result.ownerClassName = json.optString("ownerClassName", null);
			return result;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from valueOf when a stored name matches no constant,
			// for example a repeatMode string that RepeatMode does not define.
			throw new IOException("Malformed playlist file", e);
		}
	}

	/** Writes the playlist given to the constructor, with the current time as its save time. */
	void save(Context context, String filename) throws IOException
	{
		state = TaskState.RUNNING;
		// The whole object is built before the file is opened, so a JSONException leaves any
		// earlier file of that name untouched.
		JSONObject out = new JSONObject();
		try
		{
			// savedTime is the stamp load() reads back so the caller can judge the file's age.
			out.put("savedTime", System.currentTimeMillis());
			out.put("id", playlist.getId());
			out.put("name", playlist.getName());
			out.put("currentIndex", playlist.getCurrentIndex());
			out.put("playlistMode", playlist.getPlaylistMode().name());
			out.put("repeatMode", playlist.getRepeatMode().name());
			out.put("source", playlist.getSource().name());
			// org.json's put removes the key when the value is null, so null fields such as
			// ownerClassName or a null title are simply absent and read back as null through
			// optString.
			out.put("ownerClassName", playlist.getOwnerClassName());
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.getTracks())
			{
				tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("type", item.getMediaType().name())
						.put("artist", item.getArtist()));
			}
			out.put("tracks", tracks);
		}
		catch (JSONException e)
		{
			state = TaskState.FAILED;
			throw new IOException("Cannot write playlist " + filename, e);
		}
		// MODE_PRIVATE replaces any existing file of that name, which is why the open waits until
		// the JSON is complete.
		OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			// A write failure propagates with state still RUNNING; the stream is closed either
			// way.
			stream.write(out.toString().getBytes("UTF-8"));
			state = TaskState.FINISHED;
		}
		finally
		{
			stream.close();
		}
	}

	boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	boolean hasFailed()
	{
		return state == TaskState.FAILED;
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
	void open(Context context, String filename) throws IOException { load(context, filename); }
	Playlist readPlaylist(Context context) throws IOException { return toPlaylist(context); }
	void write(Context context, String filename) throws IOException { save(context, filename); }
	boolean isFailed() { return hasFailed(); }
	Playlist getPlaylist(Context context) throws IOException { return toPlaylist(context); }
	/**
	 * Reads the whole file, the same as load(); savedTime is valid afterwards only if that load
	 * finished.
	 */
	void readSavedTime(Context context, String filename) throws IOException { load(context, filename); }
	void writePlaylist(Context context, String filename) throws IOException { save(context, filename); }
	/**
	 * read is overloaded: with a file name it loads, without one it builds the playlist from what
	 * was loaded.
	 */
	void read(Context context, String filename) throws IOException { load(context, filename); }
	Playlist createPlaylist(Context context) throws IOException { return toPlaylist(context); }
	boolean isWorking() { return isRunning(); }
	Playlist read(Context context) throws IOException { return toPlaylist(context); }
}
