/*
 * Holds the tracks and position that PlaylistAdapter reads. advance and moveToPrevious pick a new
 * index by rule through moveBy, while setCurrentIndex stores one unchecked. Station identity rests
 * on the id alone. Each comparison name below resolves to one of three tests: id equality
 * (hasSameId), reference equality, or isDifferentFrom, which is true for a distinct object with
 * the same id. Most other members forward to one method above and add no logic.
 */
package com.brivitro.usahits;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, play and repeat modes and the player's state.
 * Its id is the station's folder, for example "Radio122183/radio_playlist_502729_504518_122183";
 * asset uris are relative to it. Built by PlaylistExpander, saved and read by PlaylistStore.
 */
public class Playlist
{
	/**
	 * One generator shared by all playlists, used only for SHUFFLE moves.
	 */
	private static final Random random = new Random();

	private final String id;
	private final String name;
	private final List<AudioItem> tracks;
	/**
	 * -1 means no current track; nothing here keeps the value in range, so getItem-based lookups
	 * give null for a stale index.
	 */
	private int currentIndex = -1;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Package-private and set directly by PlaylistExpander.build, as ownerClassName is.
	 */
	PlaylistSource source = PlaylistSource.AUTOMATIC;
	String ownerClassName;

	Playlist(String id, String name, List<AudioItem> tracks)
	{
		this.id = id;
		this.name = name;
		// Copied, so later changes to the caller's list do not reach this playlist; getTracks,
		// however, hands out this internal list itself.
		this.tracks = new ArrayList<AudioItem>(tracks);
	}

	/** True when a track_types entry with a file is "playlist", so the list is expanded in the background. */
	static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
	{
		String[] types = context.getResources().getStringArray(typesArrayId);
		String[] files = context.getResources().getStringArray(filesArrayId);
		// Stops at the shorter array, so a type without a matching file entry is never counted;
		// the file values themselves are not read.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (TrackType.fromName(types[i]) == TrackType.PLAYLIST)
				return true;
		}
		return false;
	}

	/** Hook run before the playlist comparisons; the comparisons need no setup. */
	static void checkState()
	{
	}

	String getId()
	{
		return id;
	}

	String getName()
	{
		return name;
	}

	/** The assets folder that asset uris are relative to. */
	String getFolder()
	{
		return id;
	}

	int size()
	{
		return tracks.size();
	}

	List<AudioItem> getTracks()
	{
		return tracks;
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < tracks.size();
	}

	/** Null when the index is out of range. */
	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	/** -1 when there is no current track. */
	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		// No range check: any int is stored, including -1 to clear the current track.
		currentIndex = index;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	boolean isCurrentTrack(int index)
	{
		return index == currentIndex;
	}

	/** The index of this very item object, -1 when absent. */
	int indexOf(AudioItem item)
	{
		// Compares references, so an equal but distinct AudioItem is not found; if one object
		// appears twice, the first index wins.
		for (int i = 0; i < tracks.size(); i++)
		{
			if (tracks.get(i) == item)
				return i;
		}
		return -1;
	}

	int indexOfUri(String uri)
	{
		for (int i = 0; i < tracks.size(); i++)
		{
			// Returns the first track whose uri equals the argument, so with duplicate uris the
			// later tracks are never found.
			if (tracks.get(i).getUri().equals(uri))
				return i;
		}
		return -1;
	}

	/** True when the other list belongs to the same station, whatever its tracks. */
	boolean hasSameId(Playlist other)
	{
		// A null id never matches, not even another playlist whose id is null.
		return other != null && id != null && id.equals(other.id);
	}

	boolean isSameAs(Playlist other)
	{
		return hasSameId(other);
	}

	PlaylistMode getPlaylistMode()
	{
		return playlistMode;
	}

	void setPlaylistMode(PlaylistMode mode)
	{
		playlistMode = mode;
	}

	RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode)
	{
		repeatMode = mode;
	}

	PlaybackState getPlayerState()
	{
		return state;
	}

	void setState(PlaybackState newState)
	{
		state = newState;
	}

	PlaylistSource getSource()
	{
		return source;
	}

	String getOwnerClassName()
	{
		return ownerClassName;
	}

	/**
	 * Moves to the next track, returning false when there is none: a track's end (AUTOMATIC) under
	 * ONE_TRACK keeps the index; SHUFFLE picks a random other track; otherwise the index moves on by
	 * one and wraps from the last track to the first only under ALL_TRACKS, whatever the reason.
	 */
	boolean advance(AdvanceReason reason)
	{
		// With no current track (index -1) this returns false and leaves the index as it is.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return isValidIndex(currentIndex);
		return moveBy(1);
	}

	/** Moves to the previous track by the rules of advance(MANUAL), wrapping from the first to the last. */
	boolean moveToPrevious()
	{
		return moveBy(-1);
	}

	/**
	 * Leaves currentIndex untouched whenever it returns false. Under SHUFFLE with more than one
	 * track the step is ignored, so moving back is as random as moving on. With a single track,
	 * SHUFFLE falls through to the sequential rule.
	 */
	private boolean moveBy(int step)
	{
		int size = tracks.size();
		int index;
		// Example: size 5, current 3, nextInt(4) returns 2, giving (3 + 1 + 2) % 5 = 1; with no
		// current track any of the 5 may be picked.
		if (playlistMode == PlaylistMode.SHUFFLE && size > 1)
		{
			// An offset of 1 to size-1 never lands on the current track.
			index = isValidIndex(currentIndex)
				? (currentIndex + 1 + random.nextInt(size - 1)) % size : random.nextInt(size);
		}
		else
		{
			// Example: 3 tracks, current 2, step 1 gives 3, which is out of range, so ALL_TRACKS
			// wraps to 0 and other modes return false; from -1 a step of -1 gives -2 and wraps to
			// 2.
			index = currentIndex + step;
			if (!isValidIndex(index))
			{
				// size == 0 keeps an empty list from wrapping to index 0 or -1.
				if (repeatMode != RepeatMode.ALL_TRACKS || size == 0)
					return false;
				index = step > 0 ? 0 : size - 1;
			}
		}
		currentIndex = index;
		return true;
	}

	// Names the stations use for the members above.
	String getTitle()
	{
		return getName();
	}

	PlaylistMode getPlayOrder()
	{
		return getPlaylistMode();
	}
	boolean previous() { return moveToPrevious(); }
	boolean isSamePlaylist(Playlist other) { return isSameAs(other); }
	boolean isCurrentIndex(int index) { return isCurrentTrack(index); }
	String getUri(int index) { return getItemUri(index); }
	/**
	 * Checks the type and then compares ids; matches(Playlist) below does the same, and the
	 * compiler picks between the two by the argument's static type.
	 */
	boolean matches(Object other) { return other instanceof Playlist && isSameAs((Playlist) other); }
	void setPlayerState(PlaybackState newState) { setState(newState); }
	AudioItem get(int index) { return getItem(index); }
	/**
	 * True only when the other playlist has this id but is a different object, such as a second
	 * Playlist built for the same folder.
	 */
	boolean isDifferentFrom(Playlist other) { return hasSameId(other) && this != other; }
	PlaylistMode getMode() { return getPlaylistMode(); }

	/**
	 * Only runs checkState, which does nothing; verify, init and the other static aliases below
	 * behave the same.
	 */
	static void prepare()
	{
		checkState();
	}

	boolean matches(Playlist other)
	{
		return isSameAs(other);
	}

	PlaybackState getState()
	{
		return getPlayerState();
	}

	boolean moveToNext(AdvanceReason reason)
	{
		return advance(reason);
	}

	boolean isCurrent(int index)
	{
		return isCurrentTrack(index);
	}

	boolean isSame(Playlist other)
	{
		return isSameAs(other);
	}

	boolean differsFrom(Playlist other)
	{
		return isDifferentFrom(other);
	}

	void setMode(PlaylistMode mode) { setPlaylistMode(mode); }
	void setPosition(int index) { setCurrentIndex(index); }
	int getPosition() { return getCurrentIndex(); }
	String getItemId(int index) { return getItemUri(index); }
	boolean isDifferent(Playlist other) { return isDifferentFrom(other); }
	/**
	 * Compares references, so two playlists with the same id are not equal here.
	 */
	boolean isEqualTo(Object other) { return this == other; }
	void setPlaybackState(PlaybackState newState) { setState(newState); }
	PlaybackState getPlaybackState() { return getPlayerState(); }
	AudioItem getEntry(int index) { return getItem(index); }
	int indexOfFileName(String uri) { return indexOfUri(uri); }
	List<AudioItem> getEntries() { return getTracks(); }
	static void ensureInitialized() { checkState(); }
	int getSize() { return size(); }

	boolean hasIndex(int index)
	{
		return isValidIndex(index);
	}

	boolean isPlayingIndex(int index)
	{
		return isCurrentTrack(index);
	}
	int indexOfLocation(String uri) { return indexOfUri(uri); }
	String getItemKey(int index) { return getItemUri(index); }

	static void verify()
	{
		checkState();
	}

	/**
	 * Reference equality, as in isEqualTo and isIdenticalTo.
	 */
	boolean sameAs(Object other)
	{
		return this == other;
	}

	String getUriAt(int index)
	{
		return getItemUri(index);
	}

	String getAssetFolder() { return getFolder(); }
	static void verifyState() { checkState(); }
	boolean movePrevious() { return moveToPrevious(); }
	boolean moveNext(AdvanceReason reason) { return advance(reason); }
	boolean matchesPlaylist(Playlist other) { return isSameAs(other); }
	int indexOfUrl(String uri) { return indexOfUri(uri); }
	static void selfCheck() { checkState(); }
	int indexOfItem(AudioItem item) { return indexOf(item); }
	int indexOfPath(String uri) { return indexOfUri(uri); }
	String getCacheEntry(int index) { return getItemUri(index); }
	void setRepeat(RepeatMode mode) { setRepeatMode(mode); }
	/**
	 * Same test as isExpandable, under another name; needsExpansion below is a third.
	 */
	static boolean hasExpandableTracks(Context context, int typesArrayId, int filesArrayId) { return isExpandable(context, typesArrayId, filesArrayId); }
	String getAudioFolder() { return getFolder(); }
	boolean isIdentical(Playlist other) { return this == other; }
	boolean isEqual(Playlist other) { return isSameAs(other); }
	static boolean needsExpansion(Context context, int typesArrayId, int filesArrayId) { return isExpandable(context, typesArrayId, filesArrayId); }

	boolean isIdenticalTo(Object other)
	{
		return this == other;
	}
	/**
	 * Compares ids after a type check, as matches(Object) does, not references.
	 */
	boolean isSameObject(Object other) { return other instanceof Playlist && isSameAs((Playlist) other); }
	String getTrackUri(int index) { return getItemUri(index); }
	void setPlayMode(PlaylistMode mode) { setPlaylistMode(mode); }
	PlaylistMode getPlayMode() { return getPlaylistMode(); }
	static void prepareComparison() { checkState(); }
	boolean next(AdvanceReason reason) { return advance(reason); }
	PlaylistMode getShuffleMode() { return getPlaylistMode(); }
	/**
	 * Overloads indexOf(AudioItem): a String searches by uri with equals, an AudioItem by
	 * reference.
	 */
	int indexOf(String uri) { return indexOfUri(uri); }
	boolean isSameList(Playlist other) { return isSameAs(other); }
	static void validate() { checkState(); }
	/**
	 * isUpdatedBy, canBeReplacedBy and isChanged all give isDifferentFrom's result: same id,
	 * different object.
	 */
	boolean isUpdatedBy(Playlist other) { return isDifferentFrom(other); }
	boolean contentEquals(Object other) { return this == other; }
	String getTrackId(int index) { return getItemUri(index); }
	static void prepareSync() { checkState(); }
	String getCacheKey(int index) { return getItemUri(index); }
	boolean equalsPlaylist(Playlist other) { return isSameAs(other); }
	boolean canBeReplacedBy(Playlist other) { return isDifferentFrom(other); }
	static void checkConsistency() { checkState(); }
	boolean identicalTo(Playlist other) { return this == other; }
	String getDirectory() { return getFolder(); }
	static void init() { checkState(); }
	/**
	 * True for a same-id playlist that is another object; false for this very object and for any
	 * other station.
	 */
	boolean isChanged(Playlist other) { return isDifferentFrom(other); }
}
