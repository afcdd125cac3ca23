package com.lanteza.wms.mediawriter.webm.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

// writes EBML elements (Matroska / WebM): element ids as given (with their length marker bits), sizes as variable length integers
public class WebMWriterUtils
{
	// size field of master elements whose size is filled in when they end: always 8 bytes
	public static final int GROUP_SIZE_LEN = 8;

	/**
	 * One shared generator for all generated ids.
	 */
	private static final SecureRandom random = new SecureRandom();

	public static void writeId(WebMWriterOutputStream os, int id)
	{
		// The id's own marker bits give its length, so only leading zero bytes are dropped: 0x4286
		// is written as 42 86 and 0xA3 as A3.
		int len = (id & 0xFF000000) != 0 ? 4 : (id & 0xFF0000) != 0 ? 3 : (id & 0xFF00) != 0 ? 2 : 1;
		for (int i = len - 1; i >= 0; i--)
			os.write(id >>> (8 * i));
	}

	// the size as an EBML variable length integer of len bytes (1 to 8)
	public static byte[] encodeSize(long size, int len)
	{
		// The value is written big-endian into len bytes and must fit in 7 times len bits, or its
		// top bits collide with the marker.
		byte[] ret = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			ret[i] = (byte)size;
			size >>>= 8;
		}
		// Sets the length marker bit in the first byte. For size 500 and len 2 the bytes 01 F4
		// become 41 F4; for len 8 the marker is 0x01.
		ret[0] |= (byte)(0x80 >> (len - 1));
		return ret;
	}

	// the shortest variable length integer for the size (all ones is reserved for "unknown")
	public static void writeSize(WebMWriterOutputStream os, long size)
	{
		int len = 1;
		// This is ">=" and not ">", so a value whose bits would all be ones goes to the next
		// length: 126 is FE, but 127 is 40 7F. The length never exceeds 8.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		byte[] b = encodeSize(size, len);
		os.write(b, 0, b.length);
	}

	private static int byteCount(long value)
	{
		// The fewest big-endian bytes that hold the value. 0 still takes 1 byte, 300 takes 2, and
		// a negative long takes 8.
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		return len;
	}

	public static void writeUnsignedLong(WebMWriterOutputStream os, int id, long value)
	{
		writeId(os, id);
		int len = byteCount(value);
		writeSize(os, len);
		for (int i = len - 1; i >= 0; i--)
			os.write((int)(value >>> (8 * i)));
	}

	public static void writeUnsignedInt(WebMWriterOutputStream os, int id, int value)
	{
		// The mask keeps negative ints unsigned: -1 is written as 4294967295 in 4 bytes.
		writeUnsignedLong(os, id, value & 0xFFFFFFFFL);
	}

	// 8 byte IEEE float
	public static void writeDouble(WebMWriterOutputStream os, int id, double value)
	{
		writeId(os, id);
		writeSize(os, 8);
		// Big-endian bit pattern of the double, always 8 bytes.
		long bits = Double.doubleToLongBits(value);
		for (int i = 7; i >= 0; i--)
			os.write((int)(bits >>> (8 * i)));
	}

	public static void writeString(WebMWriterOutputStream os, int id, String value)
	{
		writeBytes(os, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream os, int id, byte[] value)
	{
		writeId(os, id);
		writeSize(os, value.length);
		os.write(value, 0, value.length);
	}

	// a master element header with a given size (0xFFFFFFFFFFFFFF: unknown size)
	public static void writeGroupStart(WebMWriterOutputStream os, int id, long size)
	{
		writeId(os, id);
		// The size field is always 8 bytes. The unknown size 0xFFFFFFFFFFFFFF encodes as 01 FF FF
		// FF FF FF FF FF, with every value bit set.
		byte[] b = encodeSize(size, GROUP_SIZE_LEN);
		os.write(b, 0, b.length);
	}

	// starts a master element whose size is written by popGroupStart
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream os, int id)
	{
		writeId(os, id);
		int sizePos = os.getPosition();
		// Eight zero bytes hold the place of the size. Its length is fixed, so filling it in later
		// never shifts the content.
		os.write(new byte[GROUP_SIZE_LEN], 0, GROUP_SIZE_LEN);
		return new WebMWriterGroupItem(id, sizePos, os.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream os, WebMWriterGroupItem item)
	{
		// Must be called at the point where this element's content ends, so an inner group is
		// popped before the outer one continues. The write position must not be moved back before
		// the content start. Content from 20 to 120 gives 100, written as 01 00 00 00 00 00 00 64.
		os.put(item.getSizePos(), encodeSize(os.getPosition() - item.getContentPos(), GROUP_SIZE_LEN));
	}

	// random bytes for a unique id: 8 bytes (a track UID), or len bytes (16 for a segment UID)
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] ret = new byte[len];
		// Every byte is random; nothing marks these as a formatted UUID.
		random.nextBytes(ret);
		return ret;
	}
}
