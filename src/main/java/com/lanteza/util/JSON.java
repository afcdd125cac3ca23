/*
 * Parses text into a map of one object's members with a recursive descent reader, where pos is a
 * cursor that skipSpace, next, expect, readValue and readString all move along text. The typed
 * getters then convert the stored values, parsing strings where a number or boolean is asked for.
 * All parsing happens in the constructor, which clears text afterwards; only values is read after
 * that.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON object read from text (stream contexts given as JSON in place of a stream name).
 * Values are kept as String, Number (Long or Double), Boolean, null, Map (objects) or List (arrays).
 * endsWith hands back the text it is given, unchanged.
 */
public class JSON
{
	private Map<String, Object> values = null;
	private String text = null;
	private int pos = 0;

	public static String endsWith(String text, int index)
	{
		return text;
	}

	@SuppressWarnings("unchecked")
	public JSON(String text)
	{
		this.text = text;
		skipSpace();
		Object value = readValue();
		skipSpace();
		// The whole text must be one object, so a top-level array, string or number, or anything
		// left after the object, fails with the position where parsing stopped.
		if (!(value instanceof Map) || pos < text.length())
			throw error("a JSON object");
		this.values = (Map<String, Object>)value;
		this.text = null;
	}

	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key)
	{
		// Casts the long, so a value beyond int range keeps only its low 32 bits.
		return (int)getLong(key);
	}

	/**
	 * A Double is truncated, so 2.7 gives 2; a string such as " 42 " is trimmed and parsed; a
	 * missing key or a JSON null throws NullPointerException.
	 */
	public long getLong(String key)
	{
		Object value = values.get(key);
		if (value instanceof Number)
			return ((Number)value).longValue();
		return Long.parseLong(value.toString().trim());
	}

	public boolean getBoolean(String key)
	{
		Object value = values.get(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		String str = value.toString().trim();
		// Strings match in either case, so "TRUE" gives true.
		if (str.equalsIgnoreCase("true"))
			return true;
		if (str.equalsIgnoreCase("false"))
			return false;
		throw new IllegalArgumentException("not a boolean: " + str);
	}

	private IllegalArgumentException error(String expected)
	{
		return new IllegalArgumentException("JSON: expected " + expected + " at " + pos);
	}

	private void skipSpace()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean next(char c)
	{
		skipSpace();
		if (pos < text.length() && text.charAt(pos) == c)
		{
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c)
	{
		if (!next(c))
			throw error("'" + c + "'");
	}

	private Object readValue()
	{
		skipSpace();
		if (pos >= text.length())
			throw error("a value");
		char c = text.charAt(pos);
		if (c == '{')
		{
			pos++;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			if (next('}'))
				return map;
			do
			{
				// readString does not skip leading whitespace itself, so it is skipped here before
				// each key.
				skipSpace();
				String key = readString();
				expect(':');
				// A repeated key replaces the earlier value, which keeps its first place in the
				// order.
				map.put(key, readValue());
			}
			while (next(','));
			expect('}');
			return map;
		}
		if (c == '[')
		{
			pos++;
			List<Object> list = new ArrayList<Object>();
			if (next(']'))
				return list;
			do
				list.add(readValue());
			while (next(','));
			expect(']');
			return list;
		}
		if (c == '"')
			return readString();
		if (text.startsWith("true", pos))
		{
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos))
		{
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos))
		{
			pos += 4;
			return null;
		}
		int start = pos;
		// A number is the longest run of these characters; its form is checked only by the parse
		// below, which throws NumberFormatException for a run such as "1-2".
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String num = text.substring(start, pos);
		if (num.length() == 0)
			throw error("a value");
		// "12" becomes Long 12, while "1.5e3" becomes Double 1500.0.
		if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0)
			return Double.valueOf(num);
		return Long.valueOf(num);
	}

	private String readString()
	{
		if (pos >= text.length() || text.charAt(pos) != '"')
			throw error("a string");
		pos++;
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			if (pos >= text.length())
				throw error("'\"'");
			char c = text.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			if (pos >= text.length())
				throw error("an escape");
			c = text.charAt(pos++);
			switch (c)
			{
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (pos+4 > text.length())
					throw error("four hex digits");
				sb.append((char)Integer.parseInt(text.substring(pos, pos+4), 16));
				pos += 4;
				break;
			// Any other escaped character stands for itself, so \" gives a quote and \\ a
			// backslash.
			default: sb.append(c);
			}
		}
	}
}
