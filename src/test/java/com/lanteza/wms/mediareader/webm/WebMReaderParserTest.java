/*
 * Checks the WebM reader parser against elements written by the WebM writer utilities. A written
 * track entry is parsed back through a listener whose callbacks copy their values into arrays the
 * test then checks. A group's size encoding is compared byte for byte. Damaged entries must stop
 * the parse with IndexOutOfBoundsException.
 */
package com.lanteza.wms.mediareader.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;

public class WebMReaderParserTest
{
	// a TrackEntry as the writers make it: number, UID, default duration, Video (pixel size, frame rate), codec id, private data
	private static byte[] videoTrackEntry(int headerRoom)
	{
		WebMWriterOutputStream os = new WebMWriterOutputStream(16);
		// Leaves headerRoom bytes ahead of the entry, so the parser can be pointed at a nonzero
		// start.
		os.setPosition(headerRoom);
		WebMWriterGroupItem entry = WebMWriterUtils.pushGroupStart(os, 0xAE);
		WebMWriterUtils.writeUnsignedInt(os, 0xD7, 1);
		WebMWriterUtils.writeUnsignedLong(os, 0x73C5, 0x1234567890L);
		WebMWriterUtils.writeUnsignedLong(os, 0x23E383, 40000000L);
		WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(os, 0xE0);
		WebMWriterUtils.writeUnsignedInt(os, 0xB0, 640);
		WebMWriterUtils.writeUnsignedInt(os, 0xBA, 360);
		WebMWriterUtils.writeDouble(os, 0x2383E3, 25.0);
		WebMWriterUtils.popGroupStart(os, video);
		WebMWriterUtils.writeString(os, 0x86, "V_VP8");
		WebMWriterUtils.writeBytes(os, 0x63A2, new byte[] {1, 2, 3});
		// The Video group is closed first, so groups close in the reverse order they were opened.
		WebMWriterUtils.popGroupStart(os, entry);
		return os.getBuffer(true);
	}

	@Test
	public void writtenTrackEntryParsesBack()
	{
		byte[] data = videoTrackEntry(5);
		// Track number, pixel width and pixel height, in the listener's order; arrays let the
		// anonymous listener hand values out.
		final long[] video = new long[3];
		final double[] fps = new double[1];
		final Object[] track = new Object[4];
		WebMReaderContext context = new WebMReaderContext();
		context.setParserListener(new WebMReaderParserNotifyBase()
		{
			public void onTrackVideo(long trackNumber, long trackUID, long pixelWidth, long pixelHeight, long[] dims, double frameRate, boolean interlaced)
			{
				video[0] = trackNumber;
				video[1] = pixelWidth;
				video[2] = pixelHeight;
				fps[0] = frameRate;
			}

			public void onTrack(long trackNumber, long trackUID, byte[] entry, long defaultDuration, String codecID, String lang, byte[] codecPrivateData)
			{
				track[0] = trackUID;
				track[1] = defaultDuration;
				track[2] = codecID;
				track[3] = codecPrivateData;
			}
		});
		// Reading starts at offset 5, and the length leaves out the 5 bytes of room.
		WebMReaderParser.parseTracks(new WebMRandomAccessReaderBuffer(data, 5, data.length), context, data.length - 5);

		assertArrayEquals(new long[] {1, 640, 360}, video);
		assertEquals(25.0, fps[0], 0.0);
		assertEquals(0x1234567890L, track[0]);
		assertEquals(40000000L, track[1]);
		assertEquals("V_VP8", track[2]);
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])track[3]);
	}

	@Test
	public void groupSizeIsAnEightByteVariableLengthInteger()
	{
		WebMWriterOutputStream os = new WebMWriterOutputStream(16);
		WebMWriterGroupItem item = WebMWriterUtils.pushGroupStart(os, 0x1654AE6B);
		WebMWriterUtils.writeUnsignedInt(os, 0x83, 2);
		// Closing the group writes its size, which covers only the 3 child bytes 83 81 02.
		WebMWriterUtils.popGroupStart(os, item);
		byte[] b = os.getBuffer(true);
		// id (4 bytes), size 3 in 8 bytes: 0x01 marker then 00 .. 03, then 83 81 02
		assertArrayEquals(new byte[] {0x16, 0x54, (byte)0xAE, 0x6B, 0x01, 0, 0, 0, 0, 0, 0, 3, (byte)0x83, (byte)0x81, 2}, b);
	}

	/**
	 * Only IndexOutOfBoundsException passes. Any other exception reaches the test runner, and a
	 * parse that finishes calls fail.
	 */
	private static void assertRejected(byte[] data, String message)
	{
		try
		{
			WebMReaderParser.parseTracks(new WebMRandomAccessReaderBuffer(data, 0, data.length), new WebMReaderContext(), data.length);
			fail(message);
		}
		catch (IndexOutOfBoundsException e)
		{
			// an element runs past the element or data that holds it
		}
	}

	@Test
	public void damagedTrackEntryIsRejected()
	{
		// With no room the entry starts at byte 0, matching the offset assertRejected reads from.
		byte[] data = videoTrackEntry(0);
		// The last 6 bytes are the codec private element (id 63 A2, size byte 83, three data
		// bytes), so the entry's size now claims more than the data holds.
		byte[] cut = new byte[data.length - 6];
		System.arraycopy(data, 0, cut, 0, cut.length);
		assertRejected(cut, "a track entry cut short must not parse");

		// the pixel width (B0, 2 bytes) claims 20 bytes, more than its Video element holds
		for (int i = 0; i < data.length - 1; i++)
		{
			// 82 is the one-byte size 2 with its marker bit, and 94 is size 20; every B0 82 pair
			// in the entry is rewritten.
			if (data[i] == (byte)0xB0 && data[i + 1] == (byte)0x82)
				data[i + 1] = (byte)0x94;
		}
		assertRejected(data, "a Video child running past its Video element must not parse");
	}
}
