/*
 * Checks that an FLV tag written with a timestamp wider than 24 bits reads back whole from both
 * the InputStream and the DataInput overload of readChunk.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class FLVUtilsTest
{
	// a timestamp past 2^24 ms keeps its top 8 bits in the tag's extended timestamp byte
	@Test
	public void readsBackAnExtendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x1234567 needs 25 bits: 0x234567 fits the 24-bit field and 0x01 goes into the extended
		// byte.
		FLVUtils.writeChunk(out, ByteBuffer.wrap(new byte[] {0x17, 0x01}), 2, 0x1234567L, (byte)9);
		byte[] tag = out.toByteArray();

		assertEquals(0x1234567L, FLVUtils.readChunk(new ByteArrayInputStream(tag)).getTimecode());
		// The cast selects the DataInput overload of readChunk.
		assertEquals(0x1234567L, FLVUtils.readChunk((DataInput)new DataInputStream(new ByteArrayInputStream(tag))).getTimecode());
	}
}
