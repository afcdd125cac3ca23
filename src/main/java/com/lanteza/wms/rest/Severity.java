/*
 * Declares two Bean Validation payload marker interfaces and a static string transform.
 */
package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity
{
	public static interface Warning extends Payload
	{
	}

	public static interface Error extends Payload
	{
	}

	/**
	 * XOR is its own inverse, so calling again with the same starting i gives back the input.
	 * toCharArray works on a copy, so sFile is left unchanged.
	 */
	public static String substring(int i, String sFile)
	{
		char keys[] = sFile.toCharArray();
		int il = keys.length;
		char[] s = keys;
		// XOR each character with the running key
		int mask = ((4 << (1 + 4)) - 1) ^ 32;
		for (int idx = 0; idx != il; idx++, i++)
			s[idx] = (char) (s[idx] ^ (i & mask));
		return String.valueOf(s, 0, il).intern();
	}
}
