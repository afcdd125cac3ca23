package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FasterByteArrayOutputStreamTest
{
	// an RTMPT response body: idle byte, a packet written by reference, copied bytes; then encrypted after the idle byte
	@Test
	public void keepsReferencedBytesAndEncryptsACopy()
	{
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream(4);
		out.write(0x21);
		byte[] packet = {1, 2, 3, 4, 5, 6};
		// Offset 1 and length 4 add packet[1..4], which is 2, 3, 4, 5, by reference. The last
		// assertion shows that encrypting must not change packet.
		out.write(packet, 1, 4, true);
		out.write(new byte[] {7, 8, 9});
		assertEquals(8, out.size());
		assertEquals(3, out.getBuffers().size());
		assertArrayEquals(new byte[] {0x21, 2, 3, 4, 5, 7, 8, 9}, out.toByteArray());

		// With true the first byte 0x21 is left as it is, and the XOR covers the other seven
		// bytes, whichever buffer holds them.
		out.encrypt((buf, offset, len) -> {
			for (int i = offset; i < offset + len; i++)
				buf[i] ^= 0x10;
		}, true);
		assertArrayEquals(new byte[] {0x21, 0x12, 0x13, 0x14, 0x15, 0x17, 0x18, 0x19}, out.toByteArray());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, packet);
	}
}
