/*
 * Checks Base64 encoding of known text, round trips of 300 bytes with line breaks, on one line and
 * URL safe, and a null result for text outside the alphabet.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Base64Test
{
	@Test
	public void encodesKnownBytes()
	{
		assertEquals("Zm9vYmFy", Base64.encodeBytes("foobar".getBytes()));
		// Four bytes are one full group of three plus one byte, which is padded with two '='.
		assertEquals("Zm9vYg==", Base64.encodeBytes("foob".getBytes(), Base64.DONT_BREAK_LINES));
		// Offset 1 and length 3 encode only "obj", leaving out the spaces around it.
		assertEquals("b2Jq", Base64.encodeBytes(" obj ".getBytes(), 1, 3, Base64.DONT_BREAK_LINES));
	}

	// every byte value, with line breaks (default), on one line, and URL safe
	@Test
	public void roundTripsBytes()
	{
		byte[] data = new byte[300];
		// Since 7 is odd, i * 7 cast to byte takes all 256 values across the first 256 indexes.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);

		String lines = Base64.encodeBytes(data);
		// Default encoding breaks lines after 76 characters, so the first newline is at index 76.
		assertEquals(76, lines.indexOf('\n'));
		assertArrayEquals(data, Base64.decode(lines));

		String oneLine = Base64.encodeBytes(data, Base64.DONT_BREAK_LINES);
		assertFalse(oneLine.contains("\n"));
		assertArrayEquals(data, Base64.decode(oneLine));

		String urlSafe = Base64.encodeBytes(data, Base64.DONT_BREAK_LINES | Base64.URL_SAFE);
		assertTrue(urlSafe.indexOf('+') < 0 && urlSafe.indexOf('/') < 0);
		// URL-safe output replaces '+' and '/', so decoding needs the same flag.
		assertArrayEquals(data, Base64.decode(urlSafe, Base64.URL_SAFE));
	}

	@Test
	public void answersNullForTextThatIsNotBase64()
	{
		// '*' is outside the alphabet, so decode answers null rather than throwing.
		assertNull(Base64.decode("not*base64"));
	}
}
