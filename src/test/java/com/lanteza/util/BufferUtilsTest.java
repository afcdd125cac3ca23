/*
 * Checks big- and little-endian integer reads and writes on an RTMP-style header, int and long
 * conversion to bytes, and hex encoding and decoding.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferUtilsTest
{
	// RTMP chunk message header: 3-byte timestamp, 3-byte length, type, 4-byte little-endian stream id
	@Test
	public void readsAndWritesBothByteOrders()
	{
		byte[] header = {0x00, 0x0f, (byte)0xa0, 0x00, 0x01, 0x2c, 0x09, 0x01, 0x00, 0x00, 0x00};
		// 00 0f a0 read big-endian is 0x000fa0, which is 4000; 00 01 2c at offset 3 is 300.
		assertEquals(4000, BufferUtils.byteArrayToInt(header, 0, 3));
		assertEquals(300, BufferUtils.byteArrayToInt(header, 3, 3, false));
		// 01 00 00 00 read little-endian (the true flag) is 1.
		assertEquals(1, BufferUtils.byteArrayToInt(header, 7, 4, true));

		byte[] written = new byte[11];
		BufferUtils.intToByteArray(4000, written, 0, 3);
		BufferUtils.intToByteArray(300, written, 3, 3);
		written[6] = 0x09;
		BufferUtils.intToByteArray(1, written, 7, 4, true);
		assertArrayEquals(header, written);

		// intToByteArray(-2) gives ff ff ff fe, which byteArrayToLong reads unsigned as 0xfffffffe
		// rather than -2.
		assertEquals(0xfffffffeL, BufferUtils.byteArrayToLong(BufferUtils.intToByteArray(-2)));
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 2}, BufferUtils.longToByteArray(0x100000002L));
	}

	@Test
	public void convertsHexStrings()
	{
		assertEquals("00FF10", BufferUtils.encodeHexString(new byte[] {0x00, (byte)0xff, 0x10}));
		// An odd-length string gains a leading zero nibble, so "abc" becomes 0a bc.
		assertArrayEquals(new byte[] {0x0a, (byte)0xbc}, BufferUtils.decodeHexString("abc"));
		// Mixed case decodes the same as lower case.
		assertArrayEquals(new byte[] {(byte)0xde, (byte)0xad}, BufferUtils.decodeHexString("DeAd"));
	}
}
