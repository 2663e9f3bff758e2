/*
 * Maps each source uri to a CacheItem holding download path, cached flag, progress and CacheState.
 * Setters create entries on demand through entry, while getters fall back to CacheItem.empty() and
 * never add one. Status changes are reported to a single listener. write and read define one
 * binary format, used both for the private file and for parcels, which wrap the same bytes in a
 * single byte array.
 */
package com.brivitro.usahits;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache map, keyed by source uri. Downloaded files go to the app's folder on external
 * storage, one file per uri at a path that depends on the uri alone. The map travels to and from
 * AudioCacheSaver and AudioCacheLoader as a Parcelable and is stored by write and read.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable
{
	/**
	 * One shared instance, mutable like any other map.
	 */
	public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

	/**
	 * A HashMap, so write stores entries in hash iteration order rather than insertion order.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Only one listener; setListener replaces the previous one, and null silences reports.
	 */
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Creates and stores an item on first touch, so any setter on an unknown uri makes contains
	 * return true afterwards.
	 */
	private CacheItem entry(String sourceUri)
	{
		CacheItem item = items.get(sourceUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(sourceUri, item);
		}
		return item;
	}

	@Override
	public boolean contains(String sourceUri)
	{
		return items.containsKey(sourceUri);
	}

	@Override
	public CacheItem getItem(String sourceUri)
	{
		CacheItem item = items.get(sourceUri);
		// An unknown uri yields the shared empty item instead of null, so callers can read its
		// fields directly.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory()
	{
		// Rebuilt on each call under the external storage root, ending in
		// Android/data/com.brivitro.usahits/cache/audio.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.brivitro.usahits/cache/audio").getPath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean isCached(String sourceUri)
	{
		return getItem(sourceUri).cached;
	}

	@Override
	public void setCached(String sourceUri, boolean value)
	{
		entry(sourceUri).cached = value;
	}

	@Override
	public void setProgress(String sourceUri, int progress)
	{
		entry(sourceUri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String sourceUri, int progress, CacheState status)
	{
		// Progress is stored first, so a listener fired by the status change already sees the new
		// progress.
		setProgress(sourceUri, progress);
		setStatus(sourceUri, status);
	}

	@Override
	public CacheState getStatus(String sourceUri)
	{
		return getItem(sourceUri).status;
	}

	/**
	 * The listener hears only real changes.
	 */
	@Override
	public void setStatus(String sourceUri, CacheState status)
	{
		CacheItem item = entry(sourceUri);
		// An unchanged status writes nothing and fires no callback, so setting the same status
		// twice reports once.
		if (item.status != status)
		{
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(sourceUri, status);
		}
	}

	@Override
	public String getPath(String sourceUri)
	{
		return getItem(sourceUri).path;
	}

	@Override
	public String getSourceUri(String filename)
	{
		// A linear scan over all entries; the first match in hash order wins, and the empty string
		// means no entry uses that file.
		for (Map.Entry<String, CacheItem> e : items.entrySet())
			if (e.getValue().path.equals(filename))
				return e.getKey();
		return "";
	}

	@Override
	public void setPath(String sourceUri, String path)
	{
		entry(sourceUri).path = path;
	}

	/**
	 * The hash of the uri keeps files of equal names apart; the last path segment keeps the
	 * extension.
	 */
	@Override
	public String generatePath(String sourceUri)
	{
		// Example: for a uri ending in /song.mp3 whose hashCode is 0x1f the file is 1f_song.mp3 in
		// the cache folder; a uri with no path segments gives the hex hash alone. A negative hash
		// prints as eight hex digits.
		String name = Uri.parse(sourceUri).getLastPathSegment();
		return new File(getCacheDirectory(), Integer.toHexString(sourceUri.hashCode())
				+ (name != null ? "_" + name : "")).getPath();
	}

	void write(DataOutputStream out) throws IOException
	{
		// The count goes first so read knows how many entries follow; each entry is key, path,
		// cached flag, progress and status name, in that order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.cached);
			out.writeInt(item.progress);
			// Status is stored by constant name, so renaming a CacheState constant makes older
			// data fail in read with IllegalArgumentException.
			out.writeUTF(item.status.name());
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less reads as an empty map.
		for (int n = in.readInt(); n > 0; n--)
		{
			// Going through entry means a key repeated in the data overwrites the fields of the
			// same item.
			CacheItem item = map.entry(in.readUTF());
			item.path = in.readUTF();
			item.cached = in.readBoolean();
			item.progress = in.readInt();
			item.status = CacheState.valueOf(in.readUTF());
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			// IOException is checked, so it is rethrown unchecked to fit writeToParcel's
			// signature.
			throw new IllegalStateException(e);
		}
		// The whole map travels as one byte array, which createFromParcel reads back with
		// createByteArray.
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			try
			{
				// Reads the same bytes writeToParcel wrote, so both sides share the write and read
				// format.
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
