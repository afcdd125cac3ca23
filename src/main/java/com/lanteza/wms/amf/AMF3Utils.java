package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class AMF3Utils
{
	/**
	 * Writes the low 29 bits of value as an AMF3 variable length integer (U29, 1 to 4 bytes).
	 */
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Bits above 29 are dropped. For example, -1 becomes 0x1fffffff, which the AMF3 integer
		// reader sign-extends back to -1.
		value &= 0x1fffffff;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7f) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			// The fourth byte carries 8 bits rather than 7, hence the shifts of 22, 15 and 8: 7 +
			// 7 + 7 + 8 = 29 bits.
			out.write(((value >> 22) & 0x7f) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	/**
	 * Reads an AMF3 variable length integer (U29) as an unsigned 29 bit value.
	 */
	public static int deserializeInt(ByteBuffer in)
	{
		int value = 0;
		// Up to three 7 bit groups have a continuation bit, and a fourth byte is taken whole.
		// Example: 0x81 0x00 reads as 128.
		for (int i = 0; i < 3; i++)
		{
			int b = in.get() & 0xff;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7f);
		}
		return (value << 8) | (in.get() & 0xff);
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	/**
	 * Reads an AMF3 string (inline or a reference into the string table of the context).
	 */
	public static String deserializeString(ByteBuffer in, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(in);
		// An even header is a reference: header >> 1 indexes the string table.
		if ((header & 1) == 0)
			return context.getString(header >> 1);
		String str = readUTF(in, header >> 1);
		// The empty string never enters the table, and the writer never references it either, so
		// the indexes stay in step.
		if (str.length() > 0)
			context.addString(str);
		return str;
	}

	static String readUTF(ByteBuffer in, int len)
	{
		return new String(readBytes(in, len), StandardCharsets.UTF_8);
	}

	/**
	 * Reads len bytes; a length that is negative or runs past the buffer fails before anything is allocated.
	 */
	static byte[] readBytes(ByteBuffer in, int len)
	{
		if (len < 0 || len > in.remaining())
			throw new BufferUnderflowException();
		byte[] bytes = new byte[len];
		in.get(bytes);
		return bytes;
	}
}
