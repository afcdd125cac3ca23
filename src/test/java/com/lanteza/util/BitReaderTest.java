package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest
{
	// AAC AudioSpecificConfig 0x12 0x10: AAC LC (2), 44100 Hz (index 4), stereo (2)
	@Test
	public void readsFieldsOfAnAudioSpecificConfig()
	{
		// Offset 1 and length 2 limit reading to 0x12 0x10, bits 00010 0100 0010 000; the 0x55
		// bytes are never read.
		BitReader reader = new BitReader(new byte[] {0x55, 0x12, 0x10, 0x55}, 1, 2);
		assertEquals(2, reader.getInt(5));
		assertEquals(4, reader.getInt(4));
		// peekInt does not advance, so getInt then reads the same 4 bits.
		assertEquals(2, reader.peekInt(4));
		assertEquals(2, reader.getInt(4));
		// 5 + 4 + 4 = 13 bits read, 16 - 13 = 3 left.
		assertEquals(13, reader.count());
		assertEquals(3, reader.remaining());
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void doesNotReadPastItsRange()
	{
		BitReader reader = new BitReader(new byte[] {0x12, 0x10, (byte)0xff}, 2);
		reader.skip(12);
		// This read has to throw rather than take bits from the 0xff byte outside the range.
		reader.getInt(5);
	}

	// RFC 3640 AU header: 3-bit CTS delta 0b111 is -1, a 32-bit field comes back whole
	@Test
	public void readsSignedAndFullWidthFields()
	{
		BitReader reader = new BitReader(new byte[] {(byte)0xe0, (byte)0xde, (byte)0xad, (byte)0xbe, (byte)0xef});
		// 0xe0 starts with 111, which sign-extends to -1.
		assertEquals(-1, reader.getIntSigned(3));
		// Skips the other 5 bits of the first byte.
		reader.skip(5);
		// 0xdeadbeef is a negative int, but all 32 bits come back unchanged.
		assertEquals(0xdeadbeef, reader.getInt(32));
		assertEquals(0, reader.remaining());
	}

	// the default MPEG-4 LATM StreamMuxConfig that the RTP packetizer writes for AAC LC, 44100 Hz, stereo
	@Test
	public void writesAndReadsBackAStreamMuxConfig()
	{
		byte[] config = new byte[6];
		BitWriter writer = new BitWriter(config);
		// The eleven fields add up to 48 bits, filling the 6-byte array exactly.
		writer.putInt(1, 0);
		writer.putInt(1, 1);
		writer.putInt(6, 0);
		writer.putInt(4, 0);
		writer.putInt(3, 0);
		writer.putInt(5, 2);
		writer.putInt(4, 4);
		writer.putInt(4, 2);
		writer.putInt(6, 0);
		writer.putInt(8, 0xff);
		writer.putInt(6, 0);
		assertEquals("400024203FC0", BufferUtils.encodeHexString(config));

		BitReader reader = new BitReader(config);
		// 1 + 1 + 6 + 4 + 3 = 15 bits come before the 5-bit object type.
		reader.skip(15);
		assertEquals(2, reader.getInt(5));
		assertEquals(4, reader.getInt(4));
		assertEquals(2, reader.getInt(4));
	}
}
