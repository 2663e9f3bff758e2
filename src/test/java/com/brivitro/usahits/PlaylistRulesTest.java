/*
 * Plain JUnit on Playlist alone: a three-track list gets a repeat mode, a shuffle mode and a
 * current index, then advance and moveToPrevious are called and both their boolean result and the
 * new index are checked.
 */
package com.brivitro.usahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** How a playlist moves its current track under the repeat and shuffle modes. */
public class PlaylistRulesTest
{
	/**
	 * Modes are set before the index; every test starts from tracks a, b, c at indexes 0 to 2.
	 */
	private static Playlist playlist(RepeatMode repeat, PlaylistMode mode, int current)
	{
		Playlist list = new Playlist("id", "name", Arrays.asList(
				new AudioItem("a", "A", "", TrackType.AUDIO),
				new AudioItem("b", "B", "", TrackType.AUDIO),
				new AudioItem("c", "C", "", TrackType.AUDIO)));
		list.setRepeatMode(repeat);
		list.setPlaylistMode(mode);
		list.setCurrentIndex(current);
		return list;
	}

	@Test
	public void repeatOffStopsAtTheEnds()
	{
		Playlist list = playlist(RepeatMode.OFF, PlaylistMode.SEQUENTIAL, 1);
		assertTrue(list.advance(AdvanceReason.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		// At the last index with repeat off, a manual advance returns false and leaves the index
		// at 2.
		assertFalse(list.advance(AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(0);
		assertFalse(list.moveToPrevious());
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void oneTrackRepeatsOnlyAtTheTracksEnd()
	{
		Playlist list = playlist(RepeatMode.ONE_TRACK, PlaylistMode.SEQUENTIAL, 1);
		// With ONE_TRACK an automatic advance returns true yet stays on index 1; a manual advance
		// moves on and stops at the end as with OFF.
		assertTrue(list.advance(AdvanceReason.AUTOMATIC));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.advance(AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());
		assertFalse(list.advance(AdvanceReason.MANUAL));
	}

	@Test
	public void allTracksWrapsBothWays()
	{
		Playlist list = playlist(RepeatMode.ALL_TRACKS, PlaylistMode.SEQUENTIAL, 2);
		// ALL_TRACKS wraps forward from 2 to 0 and back from 0 to 2.
		assertTrue(list.advance(AdvanceReason.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveToPrevious());
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shufflePicksAnotherTrack()
	{
		Playlist list = playlist(RepeatMode.OFF, PlaylistMode.SHUFFLE, 0);
		boolean[] seen = new boolean[3];
		// A hundred automatic advances: each must land on a different, valid index, and over the
		// run all three tracks must turn up.
		for (int i = 0; i < 100; i++)
		{
			int before = list.getCurrentIndex();
			assertTrue(list.advance(AdvanceReason.AUTOMATIC));
			assertNotEquals(before, list.getCurrentIndex());
			assertTrue(list.isValidIndex(list.getCurrentIndex()));
			seen[list.getCurrentIndex()] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}
}
