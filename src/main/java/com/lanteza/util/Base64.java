package com.lanteza.util;

/**
 * Base64 of bytes (RFC 2045 / RFC 4648), with the option flags the callers pass:
 * DONT_BREAK_LINES (8) writes one line, else a line break after every 76 characters;
 * URL_SAFE (16) uses the URL and file name safe alphabet ('-' and '_').
 * getChars hands back the text it is given, unchanged.
 */
public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private static final int MAX_LINE_LENGTH = 76;
	private static final byte[] NEW_LINE = {'\n'};

	public static String getChars(int index, String text)
	{
		return text;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// Copies the range first because the JDK encoders take whole arrays. off and len must lie
		// inside source.
		byte[] part = java.util.Arrays.copyOfRange(source, off, off + len);
		boolean urlSafe = (options & URL_SAFE) != 0;
		if ((options & DONT_BREAK_LINES) != 0)
			return (urlSafe ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder()).encodeToString(part);
		// Breaks every 76 characters with a bare \n instead of the MIME encoder's default CRLF.
		String text = java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, NEW_LINE).encodeToString(part);
		// The MIME encoder has no URL alphabet, so the two characters that differ are swapped
		// afterwards.
		return urlSafe ? text.replace('+', '-').replace('/', '_') : text;
	}

	public static byte[] decode(String text)
	{
		return decode(text, NO_OPTIONS);
	}

	/**
	 * Decodes Base64 text, skipping white space; answers null if the text is not Base64.
	 */
	public static byte[] decode(String text, int options)
	{
		// White space, line breaks included, is dropped first because the JDK decoders reject it.
		StringBuilder clean = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!Character.isWhitespace(c))
				clean.append(c);
		}
		try
		{
			if ((options & URL_SAFE) != 0)
				return java.util.Base64.getUrlDecoder().decode(clean.toString());
			return java.util.Base64.getDecoder().decode(clean.toString());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
