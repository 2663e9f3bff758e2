/*
 * Parses an ID3v2.3 or v2.4 header, then walks the text frames and keeps the last value seen for
 * each of four fields. A stream without such a header gives null, and a stream cut short throws
 * from readFully. Unknown or undecodable frames are skipped instead of failing the read.
 */
package com.brivitro.usahits;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * The tags of an audio file (artist, album, year, genre), as read from its ID3v2 tag by
 * HttpTrackInfoTask and AssetTrackInfoTask. A tag without a value gives "".
 */
final class TrackInfo
{
	/**
	 * A frame's index in this list is its slot in readId3's values array: artist 0, album 1, year
	 * 2, genre 3.
	 */
	private static final List<String> FRAMES = Arrays.asList("TPE1", "TALB", "TYER", "TCON");
	private static final String[] CHARSETS = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };

	private final String artist;
	private final String album;
	private final String year;
	private final String genre;

	TrackInfo(String artist, String album, String year, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	String getArtist()
	{
		return artist;
	}

	String getAlbum()
	{
		return album;
	}

	String getYear()
	{
		return year;
	}

	String getGenre()
	{
		return genre;
	}

	/**
	 * Reads the ID3v2.3 or v2.4 tag at the start of the stream: TPE1, TALB, TYER (or TDRC) and
	 * TCON. Returns null when the stream does not start with such a tag.
	 */
	static TrackInfo readId3(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[10];
		in.readFully(header);
		int version = header[3];
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4)
			return null;
		// Header bytes 6 to 9 hold the synchsafe tag size, which excludes the 10-byte header, so
		// exactly the tag body is read.
		byte[] tag = new byte[synchsafe(header, 6)];
		in.readFully(tag);
		String[] values = { "", "", "", "" };
		// Skips an extended header when flag bit 0x40 is set. A v2.4 synchsafe size is taken as
		// the whole header; a plain v2.3 size has its own 4 bytes added.
		int pos = (header[5] & 0x40) == 0 ? 0 : (version == 4 ? synchsafe(tag, 0) : 4 + readInt(tag, 0));
		while (pos + 10 <= tag.length && tag[pos] != 0)
		{
			String id = new String(tag, pos, 4, "ISO-8859-1");
			int size = version == 4 ? synchsafe(tag, pos + 4) : readInt(tag, pos + 4);
			int start = pos + 10;
			pos = start + size;
			int field = id.equals("TDRC") ? 2 : FRAMES.indexOf(id);
			// A frame needs an encoding byte and at least one text byte, must end inside the tag
			// and must use encoding 0 to 3. pos already points past a skipped frame, so the walk
			// goes on.
			if (field < 0 || size < 2 || pos > tag.length || tag[start] < 0 || tag[start] > 3)
				continue;
			String text = new String(tag, start + 1, size - 1, Charset.forName(CHARSETS[tag[start]]));
			int end = text.indexOf('\0');
			// Only the text before the first terminator is kept; TYER and TDRC share slot 2, so
			// whichever comes later wins.
			values[field] = (end < 0 ? text : text.substring(0, end)).trim();
		}
		return new TrackInfo(values[0], values[1], values[2], values[3]);
	}

	private static int synchsafe(byte[] b, int i)
	{
		// Seven bits per byte: 00 00 02 01 gives 2 << 7 | 1 = 257.
		return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
	}

	private static int readInt(byte[] b, int i)
	{
		return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
	}
}
