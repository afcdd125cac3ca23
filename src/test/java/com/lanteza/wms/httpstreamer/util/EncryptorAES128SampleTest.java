/*
 * Checks that encrypting an IDR slice whose body is all zero bytes leaves the fragment's length
 * equal to its buffer's length, even after escaping makes the buffer longer.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.PacketFragment;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class EncryptorAES128SampleTest
{
	@Test
	public void escapedSliceKeepsItsWholeLength()
	{
		byte[] nal = new byte[64];
		nal[0] = 0x65;	// IDR slice; its zero bytes need emulation prevention bytes
		PacketFragment fragment = new PacketFragment(nal, 0, nal.length);
		new EncryptorAES128Sample() {}.encryptVideoFrame(7, 0, 0, Collections.singletonList(fragment));
		assertEquals(fragment.getBuffer().length, fragment.getLen());
	}
}
