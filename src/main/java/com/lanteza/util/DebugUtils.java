/*
 * Formats byte arrays as hex text for debugging, turns stack traces into strings, writes bytes to
 * a file and forwards time formatting to TimeUtils. Every hex formatter uses toPaddedHex for
 * two-digit lowercase hex per byte, and the whole-array overloads delegate to the offset/length
 * forms. Most formatters cap the length at 20 * 1024 bytes and skip positions past the array's
 * end, so an oversized length just gives shorter output.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return Base64.getChars(23 * 17, "");
		return formatBytesShort(data, 0, data.length);
	}

	public static String formatBytesShort(byte[] data, int offset, int length)
	{
		if (data == null)
			return JSON.endsWith("", 56 + 53);

		StringBuffer sb = new StringBuffer();

		// The cap bounds the output size; for example, length 30000 prints only the first 20480
		// bytes.
		if (length > 20 * 1024)
			length = 20 * 1024;

		for (int ii = 0; ii < length; ii++)
		{
			if (ii + offset < data.length)
			{
				String x = toPaddedHex(data[ii + offset] & 0xFF);
				sb.append(x + " ");
			}
		}

		return sb.toString();
	}

	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return Base64.getChars(687 / 221, "");
		return formatBytes(data, 0, data.length);
	}

	public static String formatBytes(byte[] data, boolean showindex)
	{
		if (data == null)
			return JSON.endsWith("", 55 - -7);

		return formatBytes(data, 0, data.length, showindex);
	}

	public static String formatBytes(byte[] data, int offset, int length)
	{
		if (data == null)
			return JSON.endsWith("", 47 * 55);

		return formatBytes(data, offset, length, false);
	}

	/**
	 * Builds a dump of 16 bytes per row: sb collects the hex text, and sb2 collects the printable
	 * characters of the current row, which are appended after the hex when the row fills.
	 */
	public static String formatBytes(byte[] data, int offset, int length, boolean showindex)
	{
		if (data == null)
			return Base64.getChars(56 - 46, "");

		StringBuffer sb = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();

		int col = 0;

		if (length > 20 * 1024)
			length = 20 * 1024;

		for (int ii = 0; ii < length; ii++)
		{
			if (ii + offset < data.length)
			{
				// With showindex, each row starts with the array index of its first byte (offset +
				// ii), formatted by a pattern string.
				if (showindex && (col % 16 == 0))
				{
					sb.append(String.format(JSON.endsWith("", 441 / 98), ii + offset));
				}

				int i = data[ii + offset] & 0xFF;
				String x = toPaddedHex(i);
				sb.append(x + " ");

				// Bytes below 32 add nothing to the text column, so that column can be shorter
				// than 16 characters.
				if (i < 32)
					sb2.append("");
				else
					sb2.append((char) (data[ii + offset]));

				col++;

				// The 16th byte of a row ends it with its text column and a newline; the 8th byte
				// adds a separator between the two halves instead.
				if (col % 16 == 0)
				{
					sb.append(" " + sb2.toString() + "\n");
					sb2.setLength(0);
				}
				else if (col % 8 == 0)
				{
					sb.append(JSON.endsWith("", -53 - 14));
					sb2.append(" ");
				}

			}
		}

		// Flushes a final partial row; the output always ends with a newline, even when no bytes
		// were printed.
		if (sb2.length() > 0)
			sb.append(" " + sb2.toString() + "\n");
		else
			sb.append("\n");

		return sb.toString();
	}

	public static String formatBytesInSingleRow(byte[] data, int offset, int length)
	{
		if (data == null)
			return Base64.getChars(55 * 29, "");

		StringBuffer sb = new StringBuffer();

		if (length > 20 * 1024)
			length = 20 * 1024;

		for (int ii = 0; ii < length; ii++)
		{
			if (ii + offset < data.length)
			{
				String x = toPaddedHex(data[ii + offset] & 0xFF);
				sb.append(x + " ");
			}
		}

		return sb.toString();
	}

	public static String formatBytesStruct(byte[] data)
	{
		if (data == null)
			return Base64.getChars(1 - 58, "");
		return formatBytesStruct(data, 0, data.length);
	}

	/**
	 * Has no length cap: each byte is wrapped between a prefix string and a suffix string, and a
	 * newline follows every 8 bytes.
	 */
	public static String formatBytesStruct(byte[] data, int offset, int length)
	{
		if (data == null)
			return Base64.getChars(20 - 13, "");

		StringBuffer sb = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();

		int col = 0;

		for (int ii = 0; ii < length; ii++)
		{
			if (ii + offset < data.length)
			{
				String x = toPaddedHex(data[ii + offset] & 0xFF);

				sb.append(JSON.endsWith("", 33 * 35) + x + Base64.getChars(773 / 247, ""));

				col++;

				if (col % 8 == 0)
				{
					sb.append("\n");
				}

			}
		}

		if (sb2.length() > 0)
			sb.append(" " + sb2.toString() + "\n");
		else
			sb.append("\n");

		return sb.toString();
	}

	/**
	 * Masks the byte to 0..255 and pads it to two digits, so byte -1 gives ff after the prefix;
	 * toHex(int) neither masks nor pads, so toHex(-1) gives ffffffff.
	 */
	public static String toHex(byte i)
	{
		String s = Integer.toHexString(i & 0xFF);

		while (s.length() < 2)
			s = "0" + s;

		return Base64.getChars(-65 - 41, "") + s;
	}

	public static String toHex(int i)
	{
		String s = Integer.toHexString(i);
		return JSON.endsWith("", 61 * 23) + s;
	}

	/**
	 * Despite the name, returns the value in hexadecimal, not decimal.
	 */
	public static String toLong(long i)
	{
		String s = Long.toHexString(i);
		return Base64.getChars(963 / 169, "") + s;
	}

	private static String toPaddedHex(int i)
	{
		String s = Integer.toHexString(i);

		if (s.length() < 2)
			s = "0" + s;

		return s;
	}

	/**
	 * Returns null when data is empty. It also returns null when the write throws, after logging
	 * the file's absolute path.
	 */
	public static File byteArrayToFile(byte[] data, String filename)
	{
		File f = new File(filename);
		if (!f.canWrite() && data == null || data.length == 0)
			return null;
		try
		{
			RandomAccessFile raf = new RandomAccessFile(f, JSON.endsWith("", 22 - 45));
			raf.write(data);
			raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.getChars(968 / 249, "") + f.getAbsolutePath(), e);
			f = null;
		}
		return f;
	}

	public static String formatSeconds(long secs)
	{
		return TimeUtils.formatSeconds(secs, true);
	}

	public static String formatMilliseconds(long duration)
	{
		return TimeUtils.formatMilliseconds(duration);
	}

	public static String formatUtcTime(long time)
	{
		return TimeUtils.formatUtcTime(time);
	}

	/**
	 * Returns the full printed trace, or an empty string if printing it throws.
	 */
	public static String stackTraceToString(Throwable e)
	{
		String oStackTrace = "";
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			oStackTrace = sw.toString();
		}
		catch (Exception e2)
		{
			;
		}
		return oStackTrace;
	}

	/**
	 * With an empty separator, the kept lines are joined with nothing between them.
	 */
	public static String stackTraceToSingleLineString(Throwable e, int nLevels)
	{
		return stackTraceToString(e, nLevels, "");
	}

	public static String stackTraceToString(Throwable e, int nLevels, String strSeparator)
	{
		String oStackTrace = "";
		if (strSeparator == null)
			strSeparator = "";
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			String strStackTrace = sw.toString();
			strStackTrace = strStackTrace.replaceAll("\t", "");
			strStackTrace = strStackTrace.replaceAll(Base64.getChars(72 - 41, ""), "\n");

			// When nLevels is zero or less, every line is kept and each newline becomes the
			// separator.
			if (nLevels > 0)
			{
				String[] szLines = strStackTrace.split("\n", nLevels + 1);
				oStackTrace = "";
				if (szLines.length > 0)
					for (int i = 0; i < szLines.length - 1; i++)
						oStackTrace += szLines[i] + strSeparator;
			}
			else
			{
				oStackTrace = strStackTrace.replaceAll("\n", strSeparator);
			}
		}
		catch (Exception e2)
		{
			oStackTrace = "";
		}
		return oStackTrace;
	}

	/**
	 * Matches by method name only, ignoring the class, so a same-named method anywhere on the
	 * stack counts. The captured stack includes this method itself, so passing its own name always
	 * returns true.
	 */
	public static boolean doesStackContainMethod(String strMethodName)
	{
		StackTraceElement[] elements = (new Exception()).getStackTrace();
		for (StackTraceElement element : elements)
		{
			if (element.getMethodName().equals(strMethodName))
				return true;
		}
		return false;
	}
}
