/*
 * Walks EBML elements in a byte buffer, going down into Tracks elements and reading each
 * TrackEntry's children. These include number, UID, codec id, language, default duration, codec
 * private data, and nested Video and Audio settings. For each entry it calls the context's
 * listener in this order: onTrackVideo if a Video child was seen, onTrackAudio if an Audio child
 * was seen, then onTrack with the entry's raw body bytes. Sizes are checked against the end of the
 * data or of the enclosing element before anything is read, so a bad size throws rather than
 * reading past its parent.
 */
package com.lanteza.wms.mediareader.webm;

import java.nio.charset.StandardCharsets;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

// parses the track entries of a WebM (Matroska) Tracks element and tells the context's listener about each
public class WebMReaderParser
{
	/**
	 * Element ids with their length marker bits kept, the form readId returns, so they compare
	 * directly with what is read.
	 */
	public static final int ID_TRACKS = 0x1654AE6B;
	public static final int ID_TRACKENTRY = 0xAE;
	public static final int ID_TRACKNUMBER = 0xD7;
	public static final int ID_TRACKUID = 0x73C5;
	public static final int ID_CODECID = 0x86;
	public static final int ID_LANGUAGE = 0x22B59C;
	public static final int ID_DEFAULTDURATION = 0x23E383;
	public static final int ID_CODECPRIVATE = 0x63A2;
	public static final int ID_VIDEO = 0xE0;
	public static final int ID_AUDIO = 0xE1;
	public static final int ID_PIXELWIDTH = 0xB0;
	public static final int ID_PIXELHEIGHT = 0xBA;
	public static final int ID_DISPLAYWIDTH = 0x54B0;
	public static final int ID_DISPLAYHEIGHT = 0x54BA;
	public static final int ID_FLAGINTERLACED = 0x9A;
	public static final int ID_FRAMERATE = 0x2383E3;
	public static final int ID_SAMPLINGFREQUENCY = 0xB5;
	public static final int ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5;
	public static final int ID_CHANNELS = 0x9F;
	public static final int ID_BITDEPTH = 0x6264;

	// parses the elements that start in the next length bytes: a Tracks element or track entries
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int length)
	{
		// length counts from the current position, e.g. position 40 and length 100 stop the loop
		// once an element would start at 140 or beyond.
		int limit = reader.getPosition() + length;
		while (reader.hasMore() && reader.getPosition() < limit)
		{
			int id = reader.readId();
			long size = reader.readSize();
			// A declared size larger than what is left throws; this also keeps the int cast below
			// from overflowing.
			if (size > reader.getEnd() - reader.getPosition())
				throw new IndexOutOfBoundsException("EBML element runs past the data");
			// An unknown size (-1 from readSize) makes the element run to the end of the data.
			int elementEnd = size < 0 ? reader.getEnd() : reader.getPosition() + (int)size;
			if (id == ID_TRACKS)
				parseTracks(reader, context, elementEnd - reader.getPosition());
			else if (id == ID_TRACKENTRY)
				parseTrackEntry(reader, context, elementEnd);
			// Jumps to the element's end whatever was read, skipping elements not handled and
			// anything a child parse left unread.
			reader.setPosition(elementEnd);
		}
	}

	// the end of a child element of size bytes that starts here; it must lie within its parent, which ends at parentEnd
	private static int childEnd(WebMRandomAccessReaderBuffer reader, int size, int parentEnd, String parent)
	{
		// For example, position 10, size 4 and parentEnd 20 give 14; size 12 would give 22 and
		// throw.
		int end = reader.getPosition() + size;
		// Inside a track entry the unknown size (-1) is rejected, since these children must have a
		// known end.
		if (size < 0 || end > parentEnd)
			throw new IndexOutOfBoundsException("EBML element runs past its " + parent);
		return end;
	}

	/**
	 * entryEnd is the end of the entry's body; the reader starts just after the entry's id and
	 * size.
	 */
	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, int entryEnd)
	{
		int entryStart = reader.getPosition();
		// Values whose child element is absent stay at zero, false or null when passed to the
		// listener.
		long trackNumber = 0, trackUID = 0, defaultDuration = 0;
		String codecID = null;
		String lang = null;
		byte[] codecPrivate = null;
		boolean hasVideo = false, hasAudio = false;
		// Filled as {pixel width, pixel height, display width, display height}.
		long[] dims = new long[4];
		double fps = 0.0;
		boolean interlaced = false;
		double samplingFrequency = 0.0, outputSamplingFrequency = 0.0;
		long channels = 0, bitDepth = 0;

		while (reader.getPosition() < entryEnd)
		{
			int id = reader.readId();
			// A -1 unknown size survives the cast and is rejected by childEnd.
			int size = (int)reader.readSize();
			int end = childEnd(reader, size, entryEnd, "track entry");
			switch (id)
			{
			case ID_TRACKNUMBER:
				trackNumber = reader.readUnsigned(size);
				break;
			case ID_TRACKUID:
				trackUID = reader.readUnsigned(size);
				break;
			case ID_CODECID:
				codecID = new String(reader.readBytes(size), StandardCharsets.UTF_8);
				break;
			case ID_LANGUAGE:
				lang = new String(reader.readBytes(size), StandardCharsets.UTF_8);
				break;
			case ID_DEFAULTDURATION:
				defaultDuration = reader.readUnsigned(size);
				break;
			case ID_CODECPRIVATE:
				codecPrivate = reader.readBytes(size);
				break;
			case ID_VIDEO:
				hasVideo = true;
				// Reads the Video element's children up to its own end; unknown ids are skipped by
				// the setPosition below.
				while (reader.getPosition() < end)
				{
					int vid = reader.readId();
					int vsize = (int)reader.readSize();
					int vend = childEnd(reader, vsize, end, "Video element");
					if (vid == ID_PIXELWIDTH)
						dims[0] = reader.readUnsigned(vsize);
					else if (vid == ID_PIXELHEIGHT)
						dims[1] = reader.readUnsigned(vsize);
					else if (vid == ID_DISPLAYWIDTH)
						dims[2] = reader.readUnsigned(vsize);
					else if (vid == ID_DISPLAYHEIGHT)
						dims[3] = reader.readUnsigned(vsize);
					else if (vid == ID_FLAGINTERLACED)
						interlaced = reader.readUnsigned(vsize) != 0;
					else if (vid == ID_FRAMERATE)
						fps = reader.readFloat(vsize);
					reader.setPosition(vend);
				}
				break;
			case ID_AUDIO:
				hasAudio = true;
				while (reader.getPosition() < end)
				{
					int aid = reader.readId();
					int asize = (int)reader.readSize();
					int aend = childEnd(reader, asize, end, "Audio element");
					if (aid == ID_SAMPLINGFREQUENCY)
						samplingFrequency = reader.readFloat(asize);
					else if (aid == ID_OUTPUTSAMPLINGFREQUENCY)
						outputSamplingFrequency = reader.readFloat(asize);
					else if (aid == ID_CHANNELS)
						channels = reader.readUnsigned(asize);
					else if (aid == ID_BITDEPTH)
						bitDepth = reader.readUnsigned(asize);
					reader.setPosition(aend);
				}
				break;
			default:
				break;
			}
			// Moves to the end of the child even after a case read it, so a value shorter than its
			// size cannot shift the next id.
			reader.setPosition(end);
		}

		WebMReaderParserNotifyBase listener = context.getParserListener();
		if (hasVideo)
			listener.onTrackVideo(trackNumber, trackUID, dims[0], dims[1], dims, fps, interlaced);
		if (hasAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0.0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
		// Rereads the whole entry body, without its id and size, for onTrack; this leaves the
		// reader at entryEnd.
		reader.setPosition(entryStart);
		byte[] entry = reader.readBytes(entryEnd - entryStart);
		listener.onTrack(trackNumber, trackUID, entry, defaultDuration, codecID, lang, codecPrivate);
	}
}
