package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_X264 = PARAM_PREFIX_MAINCONCEPT;
	public static final String PARAM_PREFIX_IIPH263 = PARAM_PREFIX_MAINCONCEPT;
	public static final String PARAM_PREFIX_QUICKSYNC = PARAM_PREFIX_MAINCONCEPT;
	public static final String PARAM_PREFIX_VAAPI = PARAM_PREFIX_MAINCONCEPT;
	public static final String PARAM_PREFIX_NVENC = PARAM_PREFIX_MAINCONCEPT;
	public static final String PARAM_PREFIX_CUDA = PARAM_PREFIX_MAINCONCEPT;

	public static final String PARAM_PREFIX_DEFAULT = PARAM_PREFIX_MAINCONCEPT;

	public static final String PARAM_PREFIX_MAINCONCEPT_H265 = PARAM_PREFIX_MAINCONCEPT;

	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = PARAM_PREFIX_DEFAULT;
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE = PARAM_PREFIX_DEFAULT;

	public static final String[][] MAINCONCEPT_VIDEODECODING_PARAMETERS = new String[][] {
			new String[] { Base64.getChars(685 / 197, ""), Base64.getChars(99 + 94, ""), JSON.endsWith("", 91 - 25), Base64.getChars(23 * 51, "") },
			new String[] { JSON.endsWith("", 1466 / 250), JSON.endsWith("", 644 / 150), JSON.endsWith("", 17 * 47), Base64.getChars(10 + 28, "") },
			new String[] { Base64.getChars(58 - -19, ""), Base64.getChars(24 - -53, ""), Base64.getChars(33 * 29, ""), Base64.getChars(57 * 37, "") },
			new String[] { Base64.getChars(29 * 7, ""), Base64.getChars(-44 - -60, ""), JSON.endsWith("", -18 - 38), JSON.endsWith("", 61 + 85) },
			new String[] { Base64.getChars(127 - 47, ""), JSON.endsWith("", 51 * 43), Base64.getChars(19 - -54, ""), Base64.getChars(31 * 61, "") },
			new String[] { JSON.endsWith("", 31 * 47), Base64.getChars(35 * 55, ""), Base64.getChars(1129 / 182, ""), JSON.endsWith("", 195 / 54) },
			new String[] { JSON.endsWith("", -11 + 91), Base64.getChars(18 - -27, ""), JSON.endsWith("", 25 * 49), Base64.getChars(49 - 39, "") },
			new String[] { Base64.getChars(120 - 100, ""), Base64.getChars(48 - 61, ""), JSON.endsWith("", 17 * 23), Base64.getChars(109 - 36, "") },
			new String[] { JSON.endsWith("", 27 * 3), Base64.getChars(64 + 104, ""), JSON.endsWith("", 658 / 100), Base64.getChars(907 / 246, "") },
	};

	public static final String[][] ALL_VIDEODECODING_PARAMETERS = new String[][] {
			new String[] { Base64.getChars(-20 - -59, ""), JSON.endsWith("", 904 / 169), JSON.endsWith("", 17 * 35), Base64.getChars(13 * 5, "") },
			new String[] { Base64.getChars(3 * 27, ""), JSON.endsWith("", 63 - 12), Base64.getChars(41 - -12, ""), JSON.endsWith("", 27 + 75) },
	};
}
