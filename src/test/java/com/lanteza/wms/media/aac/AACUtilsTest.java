/*
 * Tests the AAC helpers in both directions: decoding a two-byte or longer AudioSpecificConfig and
 * a seven-byte ADTS header into an AACFrame, and writing a frame back as an ADTS header and a
 * config. The last test also scans a buffer for the first frame header.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void audioSpecificConfigGivesObjectTypeRateAndChannels()
	{
		// AAC LC (2), 44100 Hz (index 4), stereo (2)
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[] {0x12, 0x10}, 0);
		assertNotNull(frame);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(1024, frame.getSampleCount());
	}

	@Test
	public void explicitSBRSignallingGivesTheOutputRate()
	{
		// object type 5 (SBR), core rate 24000 (index 6), stereo, extension rate 48000 (index 3), then object type 2
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[] {0x2B, 0x11, (byte)0x88, 0x00}, 0);
		assertEquals(5, frame.getProfileObjectType());
		assertEquals(48000, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(2048, frame.getSampleCount());
	}

	@Test
	public void adtsHeaderGivesFrameSizeAndFormat()
	{
		byte[] adts = {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x02, 0x1F, (byte)0xFC};
		AACFrame frame = AACUtils.decodeFrame(adts, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(16, frame.getSize());
		assertTrue(frame.isErrorBitsAbsent());
		// The decoded frame is 44100 Hz stereo, which index 4 named above, so parameters 4 and 2
		// match and 3 does not.
		assertTrue(AACUtils.compareFrameParams(adts, 0, 4, 2));
		assertFalse(AACUtils.compareFrameParams(adts, 0, 3, 2));
	}

	@Test
	public void headerWrittenForAFrameDecodesToTheSameFrame()
	{
		// Bits 00010 0011 0001 give LC, index 3 (48000) and channel config 1; the size is set
		// because a header written without it has no length to carry.
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[] {0x11, (byte)0x88}, 0); // LC, 48000, mono
		frame.setSize(300);
		byte[] header = new byte[7];
		AACUtils.frameToDTSBuffer(frame, header, 0);
		AACFrame decoded = AACUtils.decodeFrame(header, 0);
		assertEquals(48000, decoded.getSampleRate());
		assertEquals(1, decoded.getChannels());
		assertEquals(300, decoded.getSize());

		byte[] config = new byte[2];
		AACUtils.encodeAACCodecConfig(decoded, config, 0);
		assertEquals(0x11, config[0]);
		assertEquals((byte)0x88, config[1]);
	}

	@Test
	public void noSyncWordOrTruncatedHeaderGivesNoFrame()
	{
		// A zero first byte has no sync word, and four bytes are shorter than the seven-byte
		// header.
		assertNull(AACUtils.decodeFrame(new byte[] {0x00, (byte)0xF1, 0x50, (byte)0x80, 0x02, 0x1F, (byte)0xFC}, 0));
		assertNull(AACUtils.decodeFrame(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80}, 0));
		byte[] stream = new byte[40];
		stream[10] = (byte)0xFF;
		System.arraycopy(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x02, 0x1F, (byte)0xFC}, 0, stream, 20, 7);
		// The lone 0xFF at offset 10 is followed by zeros, so the scan over 36 bytes passes it and
		// stops at the full header at 20.
		assertEquals(20, AACUtils.decodeFirstChunkAACP(stream, 0, 36));
	}
}
