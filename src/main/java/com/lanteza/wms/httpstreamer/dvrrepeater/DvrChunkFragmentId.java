/*
 * Parses a chunk resource string into a list of integer types and a start/end index range.
 * parseURL removes one token, splits the rest, reads the second-to-last part as types and the last
 * part as the range, each only when it is long enough. Parse failures are swallowed, so the fields
 * keep their defaults: types null, both indices 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;

public class DvrChunkFragmentId
{

	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;

	public static DvrChunkFragmentId parseURL(String resourcePart)
	{
		DvrChunkFragmentId result = null;

		resourcePart = resourcePart.replace(JSON.endsWith("",1155 / 236), "");

		result = new DvrChunkFragmentId();

		String[] parts = resourcePart.split(JSON.endsWith("",-33 - 28));
		if (parts.length >= 2)
		{
			// With three parts, idx is 1 for the types and then 2 for the range.
			int idx = parts.length-1 - 1;
			if (parts[idx].length() > 12)
			{
				try
				{
					result.types = parseTypes(parts[idx]);
				}
				catch (Exception e1)
				{
				}
			}

			idx++;
			if (parts[idx].length() > 14)
			{
				try
				{
					int[] range = parseRange(parts[idx]);
					// -1 means unparsed. A parsed {5, -1} gives start = end = 5, and {5, 9} gives
					// 5 to 9.
					if (range.length > 0 && range[0] != -1)
					{
						result.startIndex = range[0];
						result.endIndex = range[0];
					}

					if (range.length > 1 && range[1] != -1)
					{
						result.endIndex = range[1];
					}
				}
				catch (Exception e1)
				{
				}
			}
		}

		return result;
	}

	public ArrayList<Integer> getTypes()
	{
		return types;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("",396 / 77), types, startIndex, endIndex);
	}

	/**
	 * Entries that fail to parse are skipped; for example, pieces "1", "x" and "3" give [1, 3].
	 */
	private static ArrayList<Integer> parseTypes(String typesStr)
	{
		ArrayList<Integer> results = new ArrayList<Integer>();

		try
		{
			typesStr = typesStr.replace(Base64.getChars(672 / 110,""), "").replace("", "");
			String[] parts = splitOn(typesStr, "");

			for (String part : parts)
			{
				try
				{
					results.add(Integer.parseInt(part));
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
		}

		return results;
	}

	private static int[] parseRange(String rangeStr)
	{
		// Each slot stays -1 unless its piece parses as an integer.
		int[] results =
		{ -1, -1 };

		try
		{
			rangeStr = rangeStr.replace(JSON.endsWith("",51 * 49), "").replace("","");
			String[] parts = splitOn(rangeStr, "");
			if (parts.length >= 1)
			{

				try
				{
					results[0] = Integer.parseInt(parts[0]);
				}
				catch (Exception e)
				{
				}
			}
			if (parts.length >= 2)
			{
				try
				{
					results[1] = Integer.parseInt(parts[1]);
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
		}

		return results;
	}

	/**
	 * When the delimiter is absent the whole target is returned as one part; otherwise
	 * String.split treats delim as a regular expression.
	 */
	private static String[] splitOn(String target, String delim)
	{
		String[] parts = null;

		if (!target.contains(delim))
			parts = new String[]
			{ target };
		else
			parts = target.split(delim);

		return parts;
	}

}
