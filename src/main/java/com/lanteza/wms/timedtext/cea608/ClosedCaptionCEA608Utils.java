package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * CEA-608 (line 21) code tables: control codes of data channel 1 and 2 (index 0 and 1, without parity),
 * the preamble address codes of column 0 for rows 1-15, the character sets and the odd parity bit.
 */
public class ClosedCaptionCEA608Utils
{
	// ITU-T T.35 header of ATSC A/53 user data in a H.264 SEI message: country code, provider code, "GA94"
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1C20}; // resume caption loading
	public static final short[] CONTROLCODES_EDM = {0x142C, 0x1C2C}; // erase displayed memory
	public static final short[] CONTROLCODES_ENM = {0x142E, 0x1C2E}; // erase non-displayed memory
	public static final short[] CONTROLCODES_EOC = {0x142F, 0x1C2F}; // end of caption (flip memories)

	// background attribute codes: O = opaque, S = semi-transparent
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102A, 0x182A};
	public static final short[] CONTROLCODES_BYS = {0x102B, 0x182B};
	public static final short[] CONTROLCODES_BMO = {0x102C, 0x182C};
	public static final short[] CONTROLCODES_BMS = {0x102D, 0x182D};
	public static final short[] CONTROLCODES_BAO = {0x102E, 0x182E};
	public static final short[] CONTROLCODES_BAS = {0x102F, 0x182F};
	public static final short[] CONTROLCODES_BT = {0x172D, 0x1F2D}; // background transparent
	public static final short[] CONTROLCODES_FA = {0x172E, 0x1F2E}; // foreground black
	public static final short[] CONTROLCODES_FAU = {0x172F, 0x1F2F}; // foreground black underline

	// first byte of the preamble address code of rows 1-15, per data channel
	public static final short[][] COL0_HIBYTE = {
		{0x1100, 0x1100, 0x1200, 0x1200, 0x1500, 0x1500, 0x1600, 0x1600, 0x1700, 0x1700, 0x1000, 0x1300, 0x1300, 0x1400, 0x1400},
		{0x1900, 0x1900, 0x1A00, 0x1A00, 0x1D00, 0x1D00, 0x1E00, 0x1E00, 0x1F00, 0x1F00, 0x1800, 0x1B00, 0x1B00, 0x1C00, 0x1C00}};

	// second byte of the preamble address code of rows 1-15, per color: white, green, blue, cyan, red, yellow, magenta, white italics
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	/**
	 * Rows that share a first byte in COL0_HIBYTE differ by 0x40 or 0x60 here; row 11 has its
	 * first byte alone and takes 0x40.
	 */
	private static final boolean[] ROW_LOW_HALF = {false, true, false, true, false, true, false, true, false, true, false, false, true, false, true};

	// basic characters 0x20-0x7F where they differ from ASCII
	private static final char[] BASIC_CHARS = new char[96];

	// special characters: 0x11 (channel 2: 0x19) followed by 0x30-0x3F
	private static final String SPECIAL_CHARS = "\u00AE\u00B0\u00BD\u00BF\u2122\u00A2\u00A3\u266A\u00E0\u00A0\u00E8\u00E2\u00EA\u00EE\u00F4\u00FB";

	// extended characters: 0x12 and 0x13 (channel 2: 0x1A, 0x1B) followed by 0x20-0x3F
	private static final String EXTENDED_CHARS_12 = "\u00C1\u00C9\u00D3\u00DA\u00DC\u00FC\u2018\u00A1*'\u2014\u00A9\u2120\u2022\u201C\u201D"
		+ "\u00C0\u00C2\u00C7\u00C8\u00CA\u00CB\u00EB\u00CE\u00CF\u00EF\u00D4\u00D9\u00F9\u00DB\u00AB\u00BB";
	private static final String EXTENDED_CHARS_13 = "\u00C3\u00E3\u00CD\u00CC\u00EC\u00D2\u00F2\u00D5\u00F5{}\\^_|~"
		+ "\u00C4\u00E4\u00D6\u00F6\u00DF\u00A5\u00A4\u2502\u00C5\u00E5\u00D8\u00F8\u250C\u2510\u2514\u2518";

	private static final Map<Character, Byte> basicCodes = new HashMap<Character, Byte>();

	static
	{
		for (int c = 0; c < 8; c++)
		{
			// Example: blue (c = 2) in row 2 gives 0x60 | 0x04 = 0x64.
			for (int row = 0; row < 15; row++)
				COL0_LOWBYTE[c][row] = (short)((ROW_LOW_HALF[row] ? 0x60 : 0x40) | (c << 1));
		}

		for (int i = 0; i < BASIC_CHARS.length; i++)
			BASIC_CHARS[i] = (char)(0x20 + i);
		BASIC_CHARS[0x2A - 0x20] = '\u00E1';
		BASIC_CHARS[0x5C - 0x20] = '\u00E9';
		BASIC_CHARS[0x5E - 0x20] = '\u00ED';
		BASIC_CHARS[0x5F - 0x20] = '\u00F3';
		BASIC_CHARS[0x60 - 0x20] = '\u00FA';
		BASIC_CHARS[0x7B - 0x20] = '\u00E7';
		BASIC_CHARS[0x7C - 0x20] = '\u00F7';
		BASIC_CHARS[0x7D - 0x20] = '\u00D1';
		BASIC_CHARS[0x7E - 0x20] = '\u00F1';
		BASIC_CHARS[0x7F - 0x20] = '\u2588';
		// Characters overwritten in BASIC_CHARS, such as '{' or '~', get no basic code, so they
		// are encoded as extended characters.
		for (int i = 0; i < BASIC_CHARS.length; i++)
			basicCodes.put(Character.valueOf(BASIC_CHARS[i]), Byte.valueOf((byte)(0x20 + i)));
	}

	/**
	 * Sets the top bit of the byte so that it has odd parity.
	 */
	public static byte calcParity(byte b)
	{
		int v = b & 0x7F;
		// Example: 'A' is 0x41 with two bits set, so the result is 0xC1.
		return (byte)((Integer.bitCount(v) % 2) == 0 ? (v | 0x80) : v);
	}

	/**
	 * True if both bytes of the byte pair have odd parity.
	 */
	public static boolean checkParity(short command)
	{
		return Integer.bitCount((command >> 8) & 0xFF) % 2 == 1 && Integer.bitCount(command & 0xFF) % 2 == 1;
	}

	/**
	 * The character of a basic character byte (0x20-0x7F, parity ignored), null for other bytes.
	 */
	public static Character cea608CharToCharUTF8(short b)
	{
		// The parity bit is dropped, so the index stays within the 96 entries.
		int v = b & 0x7F;
		if (v < 0x20)
			return null;
		return Character.valueOf(BASIC_CHARS[v - 0x20]);
	}

	/**
	 * The character of a special (0x11 0x30-0x3F) or extended (0x12/0x13 0x20-0x3F) character pair of
	 * either data channel, parity ignored; null for other pairs.
	 */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// 0x77 also clears the channel bit 0x08, so channel 2 pairs such as 0x19 match as 0x11.
		int hi = (command >> 8) & 0x77;
		int lo = command & 0x7F;
		if (hi == 0x11 && lo >= 0x30 && lo <= 0x3F)
			return Character.valueOf(SPECIAL_CHARS.charAt(lo - 0x30));
		if (hi == 0x12 && lo >= 0x20 && lo <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_12.charAt(lo - 0x20));
		if (hi == 0x13 && lo >= 0x20 && lo <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_13.charAt(lo - 0x20));
		return null;
	}

	/**
	 * The CEA-608 bytes (without parity) of the character at index of text for data channel 0 or 1:
	 * one basic character byte; or a special character pair; or, for an extended character, a basic
	 * character that stands in for it on decoders without extended characters followed by the pair
	 * (which erases it on the others). Characters are first replaced as the conversion context's
	 * character mapping says. A character with no CEA-608 form gives no bytes.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String text, int index, String characterSet, int channel)
	{
		// index must lie within text. Only one replacement is applied; the replacement is not
		// looked up in the mapping again.
		Character ch = Character.valueOf(text.charAt(index));
		if (context != null)
		{
			CEAUTF8CharacterMapping mapping = context.getCharacterMapping().get(ch);
			if (mapping != null && mapping.getReplacement() != null)
				ch = mapping.getReplacement();
		}

		// Basic codes are tried first, so a character found both here and in the special or
		// extended tables takes one byte.
		Byte basic = basicCodes.get(ch);
		if (basic != null)
			return new byte[] {basic.byteValue()};

		// Only the lowest bit of channel counts: 1 adds 0x08, turning 0x11 into 0x19.
		int channelBit = (channel & 0x01) << 3;
		int pos = SPECIAL_CHARS.indexOf(ch.charValue());
		if (pos >= 0)
			return new byte[] {(byte)(0x11 | channelBit), (byte)(0x30 + pos)};

		int hi = 0x12;
		pos = EXTENDED_CHARS_12.indexOf(ch.charValue());
		if (pos < 0)
		{
			hi = 0x13;
			pos = EXTENDED_CHARS_13.indexOf(ch.charValue());
		}
		if (pos >= 0)
			return new byte[] {getStandInCharacter(ch.charValue()), (byte)(hi | channelBit), (byte)(0x20 + pos)};

		// Callers get an empty array, not null, for characters that can not be shown.
		return new byte[0];
	}

	private static byte getStandInCharacter(char ch)
	{
		String decomposed = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
		Byte basic = basicCodes.get(Character.valueOf(decomposed.charAt(0)));
		if (basic != null && basic.byteValue() != 0x7F)
			return basic.byteValue();
		switch (ch)
		{
			case '\u2018':
				return '\'';
			case '\u201C':
			case '\u201D':
			case '\u00AB':
			case '\u00BB':
				return '"';
			case '\u2014':
				return '-';
			default:
				// Extended characters without a close basic form, such as '{', stand in as a
				// space.
				return ' ';
		}
	}
}
