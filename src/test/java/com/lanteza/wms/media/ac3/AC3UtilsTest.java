/*
 * Tests AC-3 and E-AC-3 sync frame decoding, the frame size each header implies and the round trip
 * of a frame through its codec config bytes. A frame decodes only when the data holds the whole
 * frame the header announces.
 */
package com.lanteza.wms.media.ac3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AC3UtilsTest
{
	// AC-3 sync frame header: sync word, crc1, fscod 0 (48 kHz) and frmsizecod 28 (384 kbit/s), bsid 8, bsmod 0, acmod 2 (stereo), no LFE
	private static final byte[] AC3_HEADER = {0x0B, 0x77, 0x00, 0x00, 0x1C, 0x40, 0x40, 0x00};

	@Test
	public void ac3HeaderGivesRateChannelsAndFrameSize()
	{
		byte[] frame = new byte[1536];
		System.arraycopy(AC3_HEADER, 0, frame, 0, AC3_HEADER.length);
		// The frame size follows from the header: 384000 bit/s over 1536 samples at 48000 Hz is
		// 1536 bytes, so the buffer is exactly that long.
		AC3Frame ac3 = AC3Utils.decodeAC3Frame(frame, 0, frame.length);
		assertFalse(ac3.isEAC3());
		assertEquals(48000, ac3.getSampleRate());
		assertEquals(2, ac3.getChannels());
		assertEquals(1536, ac3.getFrameSize());
		assertEquals(384, ac3.bitrate);
	}

	@Test
	public void codecConfigRoundTrip()
	{
		byte[] frame = new byte[1536];
		System.arraycopy(AC3_HEADER, 0, frame, 0, AC3_HEADER.length);
		byte[] dac3 = AC3Utils.getCodecConfig(AC3Utils.decodeAC3Frame(frame, 0, frame.length));
		assertEquals(3, dac3.length);
		assertFalse(AC3Utils.isCodecConfigEAC3(dac3));
		AC3Frame back = AC3Utils.codecConfigToAC3Frame(dac3);
		assertEquals(48000, back.getSampleRate());
		assertEquals(2, back.getChannels());
		assertEquals(384, back.bitrate);
	}

	@Test
	public void eac3HeaderGivesBlocksAndFrameSize()
	{
		// strmtyp 0, substream 0, frmsiz 383 (768 bytes), fscod 0 (48 kHz), numblkscod 3 (6 blocks), acmod 7, LFE on, bsid 16
		byte[] frame = new byte[768];
		// The frame size field 383 gives (383 + 1) words of 2 bytes, or 768 bytes. Six blocks of
		// 256 samples give 1536 samples, and acmod 7 with LFE counts 5 + 1 = 6 channels.
		byte[] header = {0x0B, 0x77, 0x01, 0x7F, 0x3F, (byte)0x80};
		System.arraycopy(header, 0, frame, 0, header.length);
		AC3Frame eac3 = AC3Utils.decodeAC3Frame(frame, 0, frame.length);
		assertTrue(eac3.isEAC3());
		assertEquals(768, eac3.getFrameSize());
		assertEquals(1536, eac3.getSamplesPerFrame());
		assertEquals(6, eac3.getChannels());
		assertTrue(AC3Utils.isCodecConfigEAC3(AC3Utils.getCodecConfig(eac3)));
	}

	@Test
	public void frameLongerThanTheDataIsRejected()
	{
		// The bare eight-byte header announces a 1536-byte frame, so it is rejected; the second
		// input's 0x78 breaks the sync word.
		assertNull(AC3Utils.decodeAC3Frame(AC3_HEADER, 0, AC3_HEADER.length));
		assertNull(AC3Utils.decodeAC3Frame(new byte[] {0x0B, 0x78, 0, 0, 0x1C, 0x40, 0x40, 0}, 0, 8));
	}
}
