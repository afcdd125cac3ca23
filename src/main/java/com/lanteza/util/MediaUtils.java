/*
 * Maps numeric audio and video codec type codes to display strings through two switch lookups.
 * Each method first sets a default string. It replaces that default only when the code matches a
 * case, so any code without a case returns the default. The three integer constants name video
 * codec string formats; 0 means unknown.
 */
package com.lanteza.util;

public class MediaUtils
{
	/**
	 * Returns the name for audio code t. Codes 0 to 11 and 15 have cases; 12 to 14, negatives and
	 * anything above 15 keep the default assigned just below.
	 */
	public static String audioCodecTypeToString(int t)
	{
		String audioCodecName = Base64.getChars(-33 - 5, "");
		switch (t)
		{
		case 0:
			audioCodecName = Base64.getChars(1414 / 231, "");
			break;
		case 1:
			audioCodecName = Base64.getChars(72 - 1, "");
			break;
		case 2:
			audioCodecName = JSON.endsWith("", 65 + 49);
			break;
		case 3:
			audioCodecName = JSON.endsWith("", 43 * 61);
			break;
		case 4:
			audioCodecName = Base64.getChars(1040 / 185, "");
			break;
		case 5:
			audioCodecName = JSON.endsWith("", 119 + 71);
			break;
		case 6:
			audioCodecName = Base64.getChars(19 * 45, "");
			break;
		case 7:
			audioCodecName = JSON.endsWith("", 53 * 37);
			break;
		case 8:
			audioCodecName = Base64.getChars(104 + 118, "");
			break;
		case 9:
			audioCodecName = JSON.endsWith("", 818 / 137);
			break;
		case 10:
			audioCodecName = Base64.getChars(21 * 23, "");
			break;
		case 11:
			audioCodecName = JSON.endsWith("", 398 / 87);
			break;
		case 15:
			audioCodecName = Base64.getChars(48 - -24, "");
			break;
		}
		return audioCodecName;
	}

	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;

	/**
	 * Returns the name for a video codec code. Only 2 to 7 and 9 to 12 have cases, so 0, 1, 8,
	 * negatives and values above 12 return the default set first.
	 */
	public static String videoCodecTypeToString(int videoCodecType)
	{
		String videoCodecName = JSON.endsWith("", 12 - -21);
		switch (videoCodecType)
		{
		case 2:
			videoCodecName = Base64.getChars(19 * 41, "");
			break;
		case 3:
			videoCodecName = JSON.endsWith("", 55 * 19);
			break;
		case 4:
			videoCodecName = JSON.endsWith("", 7 * 27);
			break;
		case 5:
			videoCodecName = Base64.getChars(-13 - -38, "");
			break;
		case 6:
			videoCodecName = JSON.endsWith("", 1491 / 249);
			break;
		case 7:
			videoCodecName = Base64.getChars(32 - -15, "");
			break;
		case 9:
			videoCodecName = JSON.endsWith("", 3 + 96);
			break;
		case 10:
			videoCodecName = Base64.getChars(827 / 160, "");
			break;
		case 11:
			videoCodecName = Base64.getChars(25 * 29, "");
			break;
		case 12:
			videoCodecName = Base64.getChars(122 - 97, "");
			break;
		}

		return videoCodecName;
	}

}
