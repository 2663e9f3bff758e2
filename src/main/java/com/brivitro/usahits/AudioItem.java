/*
 * An immutable track record parceled between activities and the service. Its type decides what a
 * track may do: only ASSET plays from bundled assets, only AUDIO may be cached, and STREAM and
 * AUDIO share their uri. Identity rests on the uri alone, and an empty uri never matches, so the
 * shared empty item matches nothing, not even itself.
 */
package com.brivitro.usahits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist track. Its uri is the track's identity: the stream or file URL, or for an asset
 * the path relative to the playlist folder. Reloaded copies of a track compare equal by uri.
 */
public final class AudioItem implements Parcelable
{
	/**
	 * Empty strings with type AUDIO; its empty uri makes isSameAs false against any item.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;
	private final String artist;

	AudioItem(String uri, String title, String description, TrackType type)
	{
		// The artist defaults to null when a playlist names none.
		this(uri, title, description, type, null);
	}

	AudioItem(String uri, String title, String description, TrackType type, String artist)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
	}

	/** The shared null item; it matches no track. */
	static AudioItem empty()
	{
		return EMPTY;
	}

	/** True when both are non-null and have the same uri. */
	static boolean isSame(AudioItem first, AudioItem second)
	{
		// A null first item gives false here; a null second item is rejected inside isSameAs.
		return first != null && first.isSameAs(second);
	}

	String getUri()
	{
		return uri;
	}

	String getTitle()
	{
		return title;
	}

	String getDescription()
	{
		return description;
	}

	/** The artist a playlist file names for the track, or null. */
	String getArtist()
	{
		return artist;
	}

	/** Null: tracks carry no album; the track-info dialog reads it from the file's own tags. */
	String getAlbum()
	{
		return null;
	}

	/** Null: tracks carry no year; the track-info dialog reads it from the file's own tags. */
	String getYear()
	{
		return null;
	}

	TrackType getMediaType()
	{
		return type;
	}

	boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** Only remote files can be downloaded into the cache. */
	boolean isCacheable()
	{
		return type == TrackType.AUDIO;
	}

	/** Network tracks have a uri worth sharing; an asset path means nothing outside the app. */
	boolean isUriShareable()
	{
		return type == TrackType.STREAM || type == TrackType.AUDIO;
	}

	boolean isSameAs(AudioItem other)
	{
		return other != null && uri.length() > 0 && uri.equals(other.uri);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type is written by name and read back with valueOf, so renaming a TrackType constant
		// breaks reading older parcels.
		out.writeString(type.name());
		out.writeString(artist);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the reads follow the write order: uri,
			// title, description, type, artist.
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	// Names the stations use for the members above.
	String getId()
	{
		// getId, getKey, getLocation and getUrl all return the uri.
		return getUri();
	}

	boolean isDownloadable()
	{
		return isCacheable();
	}
	/**
	 * This and every share or show-uri name below return isUriShareable, true only for STREAM and
	 * AUDIO.
	 */
	boolean showsUri() { return isUriShareable(); }
	TrackType getTrackType() { return getMediaType(); }
	String getKey() { return getUri(); }
	boolean matches(AudioItem other) { return isSameAs(other); }

	boolean isUriVisible()
	{
		return isUriShareable();
	}

	static boolean sameItem(AudioItem first, AudioItem second)
	{
		return isSame(first, second);
	}
	boolean hasShareableUri() { return isUriShareable(); }
	static boolean areSame(AudioItem first, AudioItem second) { return isSame(first, second); }
	static boolean isSameItem(AudioItem first, AudioItem second) { return isSame(first, second); }

	static boolean isSameTrack(AudioItem first, AudioItem second)
	{
		return isSame(first, second);
	}
	boolean showsLocation() { return isUriShareable(); }
	String getLocation() { return getUri(); }
	TrackType getType() { return getMediaType(); }
	boolean shouldShareUrl() { return isUriShareable(); }
	String getUrl() { return getUri(); }
	/**
	 * Returns the same shared empty item as empty(), not a new one.
	 */
	static AudioItem none() { return empty(); }
	boolean hasPublicUrl() { return isUriShareable(); }
	boolean includeUriInShare() { return isUriShareable(); }
	static boolean areEqual(AudioItem first, AudioItem second) { return isSame(first, second); }
	boolean isShowingUri() { return isUriShareable(); }

	boolean isUriShared() { return isUriShareable(); }
	boolean shouldShowUri() { return isUriShareable(); }
	/**
	 * The instance overload compares with this item; the static isSameTrack above also accepts a
	 * null first item.
	 */
	boolean isSameTrack(AudioItem other) { return isSameAs(other); }
	boolean isShareableLink() { return isUriShareable(); }
	/**
	 * The description, under another name.
	 */
	String getSubtitle() { return getDescription(); }
	TrackType getSourceType() { return getMediaType(); }
	/**
	 * Always null, since getAlbum is.
	 */
	String getAlbumTitle() { return getAlbum(); }
	boolean isUriShown() { return isUriShareable(); }
	boolean shouldShareUri() { return isUriShareable(); }
	static boolean same(AudioItem first, AudioItem second) { return isSame(first, second); }
	boolean isDisplayUri() { return isUriShareable(); }
}
