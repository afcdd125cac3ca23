/*
 * Converts storage sizes between text and numbers. The four parsers each take a size string with a
 * unit suffix, strip characters matched by a regex, parse what is left as a long, and divide it by
 * a power-of-1024 divisor picked from the suffix. The result is a whole count of gigabytes,
 * megabytes, kilobytes or bytes. getDisplayStringFromBtyes goes the other way and prints the
 * largest unit whose value exceeds one. subSequence transforms text one character at a time; it
 * builds the patterns and suffixes here and is also called from the other classes in this package.
 */
package com.lanteza.wms.rest;

public class Utils {
    public static String regexValidIpAddress = subSequence("",  7*33);	
	public static String regexValidHostname = Severity.substring(94 - 39, "");
	
	public static long getGigaBytesFromString(String value)
	{
		// A null value gives 0, but any other text whose remainder after the regex is not a plain
		// integer makes Long.parseLong throw NumberFormatException to the caller.
		if (value == null)
			return 0;
		
		long ret = 0;
		double multiplier = 1.0D;
		// divisor that converts the parsed value to gigabytes
		if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(subSequence("",  48 + 32 )))
			multiplier = 1.0D;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(subSequence("",  113 + 55 )))
			multiplier = 1024.0D;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(Severity.substring(-38 - 15, "")))
			multiplier = 1048576.0D;
		else
			multiplier = 1073741824.0D;
		// The quotient is cast back to long, which truncates toward zero: digits 1610612736 with
		// the final divisor 1073741824 give 1.5 and return 1.
		ret = (long)((double)Long.parseLong(value.replaceAll(subSequence("",  43 * 35 ), "")) / multiplier);
		return ret;
	}

	public static long getMegaBytesFromString(String value)
	{
		if (value == null)
			return 0;
		
		long ret = 0;
		double multiplier = 1.0D;
		// divisor that converts the parsed value to megabytes
		if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(subSequence("",  29 * 17 )))
			multiplier = 0.0009765625D;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(subSequence("",  -64 - -33 )))
			multiplier = 1.0D;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(Severity.substring(47 * 43, "")))
			multiplier = 1024.0D;
		else
			multiplier = 1048576.0D;
		// A divisor below one scales up, since 0.0009765625 is 1/1024: digits 3 in the first
		// branch give 3 / (1/1024) = 3072 megabytes.
		ret = (long)((double)Long.parseLong(value.replaceAll(Severity.substring(13 * 7, ""), "")) / multiplier);
		return ret;
	}		

	public static long getKiloBytesFromString(String value)
	{
		if (value == null)
			return 0;
		
		long ret = 0;
		double multiplier = 1.0D;
		// divisor that converts the parsed value to kilobytes
		if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(Severity.substring(58 - -49, "")))
			multiplier = 9.5367431640625E-7D;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(subSequence("",  40 - -11 )))
			multiplier = 0.0009765625D;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(subSequence("",  194 / 46 )))
			multiplier = 1.0D;
		else
			multiplier = 1024.0D;
		// With the final divisor 1024, digits 2048 give 2 kilobytes, and 1000 gives 0 after
		// truncation.
		ret = (long)((double)Long.parseLong(value.replaceAll(subSequence("",  -13 - 49 ), "")) / multiplier);
		return ret;
	}		
	
	public static long getBytesFromString(String value)
	{
		if (value == null)
			return 0;
		
		long ret = 0;
		double multiplier = 1.0D;
		// divisor that converts the parsed value to bytes
		if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(subSequence("",  730/112)))
			multiplier = 9.313225746154785E-10D;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(subSequence("",  7 * 23 )))
			multiplier = 9.5367431640625E-7D;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(subSequence("",  35 * 21 )))
			multiplier = 0.0009765625D;
		else
			multiplier = 1.0D;
		// 9.313225746154785E-10 is 1/1024³, so digits 2 in the first branch return 2147483648
		// bytes.
		ret = (long)((double)Long.parseLong(value.replaceAll(Severity.substring(29 * 21, ""), "")) / multiplier);
		return ret;
	}		
	
	public static String getDisplayStringFromBtyes(long bytes)
	{
		String ret = "";
		double gb = (double)bytes / 1024.0D / 1024.0D / 1024.0D;
		double mb = (double)bytes / 1024.0D / 1024.0D;
		double kb = (double)bytes / 1024.0D;
		// The tests are strict, so exactly 1024 bytes gives kb = 1.0, fails every test and is
		// printed as the raw byte count.
		if (gb > 1.0D)
			ret = String.format(subSequence("",  -46 - -60 ), gb) + Severity.substring(-61 - -22, "");
		else if (mb > 1.0D)
			ret = String.format(subSequence("",  -4 - 42 ), mb) + subSequence("",  45 * 47);
		else if (kb > 1.0D)
			ret = String.format(Severity.substring(941 / 216, ""), kb) + Severity.substring(12 - 6, "");
		else
			ret = bytes + subSequence("",  625 / 152 );
		return ret;
	}
	
	// XOR-decodes an obfuscated string literal with a running key
	public static String subSequence(String input, int key) {
        char[] chars = input.toCharArray();
        int length = chars.length;
        int index = 0;
        // By Java precedence, + binds before << and - before ^, so this is ((4 << 5) - 1) ^ 0x20 =
        // 127 ^ 32 = 95; only the key bits inside that mask change a character.
        int mask = (4 << 4 + 1) - 1 ^ 0x20;
        while (index != length) {
            // The key goes up by one for each character, so equal characters at different
            // positions change differently. Calling again with the same starting key restores the
            // input, because XOR undoes itself.
            chars[index] = (char) (key & mask ^ chars[index]);
            key++;
            index++;
        }
        // intern returns the canonical instance, so equal results share one String object.
        return String.valueOf(chars, 0, length).intern();
    }

}
