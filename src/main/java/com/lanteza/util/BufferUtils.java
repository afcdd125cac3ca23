/*
 * Converts between unsigned numbers and runs of bytes, and between bytes and text. Every number
 * read goes through the four-argument byteArrayToLong and every number written through the
 * five-argument longToByteArray. The narrower overloads pass a length and an endianness, then cast
 * or mask the result.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Numbers to and from byte arrays (big-endian unless isLittleEndian is given), hex strings.
 */
public class BufferUtils
{
	/** Letters and digits, for random key strings. */
	public static final char[] alphas = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	/**
	 * Upper case hex digits, indexed by the value of a 4-bit nibble.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static int byteArrayToInt(byte[] buf)
	{
		// Reads the whole array big-endian, and the cast keeps the low 32 bits, so {FF,FF,FF,FF}
		// gives -1.
		return (int)byteArrayToLong(buf, 0, buf.length, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return (int)byteArrayToLong(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean isLittleEndian)
	{
		return (int)byteArrayToLong(buf, offset, len, isLittleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset)
	{
		// The cast makes a value with its top bit set negative: {FF,FE} reads as 65534, then
		// becomes -2.
		return (short)byteArrayToLong(buf, offset, 2, false);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, buf.length, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	/**
	 * Reads len bytes (unsigned, at most 8) at offset as one number.
	 */
	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean isLittleEndian)
	{
		long ret = 0;
		for (int i = 0; i < len; i++)
		{
			// Little-endian takes the last byte first, so that byte ends up most significant:
			// {01,02} gives 258 big-endian and 513 little-endian. With len over 8, only the last 8
			// bytes read remain.
			int b = buf[offset + (isLittleEndian ? len - 1 - i : i)] & 0xff;
			ret = (ret << 8) | b;
		}
		return ret;
	}

	public static byte[] intToByteArray(int val)
	{
		return longToByteArray(val & 0xffffffffL, 4);
	}

	public static byte[] intToByteArray(int val, int len)
	{
		// The mask stops sign extension, so bytes past the fourth come out 0: -1 with len 8 gives
		// 00 00 00 00 FF FF FF FF.
		return longToByteArray(val & 0xffffffffL, len);
	}

	public static void intToByteArray(int val, byte[] buf, int offset, int len)
	{
		longToByteArray(val & 0xffffffffL, buf, offset, len, false);
	}

	public static void intToByteArray(int val, byte[] buf, int offset, int len, boolean isLittleEndian)
	{
		longToByteArray(val & 0xffffffffL, buf, offset, len, isLittleEndian);
	}

	public static byte[] longToByteArray(long val)
	{
		return longToByteArray(val, 8);
	}

	public static byte[] longToByteArray(long val, int len)
	{
		byte[] ret = new byte[len];
		longToByteArray(val, ret, 0, len, false);
		return ret;
	}

	public static void longToByteArray(long val, byte[] buf, int offset, int len)
	{
		longToByteArray(val, buf, offset, len, false);
	}

	/**
	 * Writes the low len bytes of val at offset.
	 */
	public static void longToByteArray(long val, byte[] buf, int offset, int len, boolean isLittleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// The least significant byte goes first, at the end of the run for big-endian or at
			// offset for little-endian; 0x1234 with len 2 gives {12,34} or {34,12}.
			buf[offset + (isLittleEndian ? i : len - 1 - i)] = (byte)(val & 0xff);
			// This is an unsigned shift, so with len over 8 the extra bytes are 0 even when val is
			// negative.
			val >>>= 8;
		}
	}

	public static int getUnsignedShort(ByteBuffer in)
	{
		// The mask makes 0xFFFF read as 65535, not -1; the buffer's position moves on by 2.
		return in.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	/**
	 * Bytes as characters one to one (ISO-8859-1), as in box and chunk type codes.
	 */
	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		return new String(buf, offset, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len, String charset)
	{
		try
		{
			return new String(buf, offset, len, charset);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			// An unknown charset name falls back to ISO-8859-1.
			return byteArrayToString(buf, offset, len);
		}
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// A null on either side answers false; an empty prefix matches any non-null buf.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	/**
	 * Two upper case hex digits a byte.
	 */
	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		char[] ret = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			// The high nibble comes first, so 0x3A gives "3A".
			ret[i * 2] = HEX[b >> 4];
			ret[i * 2 + 1] = HEX[b & 0x0f];
		}
		return new String(ret);
	}

	/**
	 * Bytes of a hex string (either case); an odd count of digits reads as if a leading 0 stood before them.
	 */
	public static byte[] decodeHexString(String hex)
	{
		// For example, "ABC" becomes "0ABC" and decodes to {0A,BC}; an empty string gives an empty
		// array.
		if ((hex.length() & 1) != 0)
			hex = "0" + hex;
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
		{
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			// Character.digit answers -1 for a character that is not a hex digit.
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("not a hex string: " + hex);
			ret[i] = (byte)((hi << 4) | lo);
		}
		return ret;
	}
}
