/*
 * Static helpers for MPEG-DASH streaming: resolving CENC encryption info for VOD and live chunks,
 * mapping numeric audio and video codec ids to codec strings, formatting millisecond durations as
 * ISO 8601 duration text, and converting between names and indices in the IMPEGDashConstants
 * string tables. Both key lookups try a key file first and fall back to the application's module
 * hook. They return null when the hook leaves the key id or key bytes unset. The table lookups
 * scan in array order and stop at the first match, so earlier entries win; no match gives -1,
 * except for manifest lookups, which give 0.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{
	/**
	 * VOD lookup: fills the passed CencInfo, or a new one, using the adapter's chunk-duration
	 * target. If loadFromKeyFile reports false, the module hook
	 * onHTTPMPEGDashEncryptionKeyVODChunk may fill it instead. The session is cast to
	 * HTTPStreamerSessionMPEGDash, so any other session type throws ClassCastException.
	 */
	static public CencInfo getCencInfo(IApplicationInstance applicationInstance, String streamNameExt, IHTTPStreamerSession httpSession, IHTTPStreamerMPEGDashIndex index, long fileLocalChunk, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();

		// read from the app folder for the video from static key file
		if (CencInfo.loadFromKeyFile(applicationInstance, streamNameExt, cencInfo, fileLocalChunk, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(applicationInstance), JSON.endsWith("`~jwus`|fbe}xwrrz3", 110 + 63)) == false)
		{
			applicationInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash) httpSession, index, cencInfo, fileLocalChunk);
			// Checked only on the hook path, so a half-filled object is never returned from there.
			// A true result from the key file is returned without this check.
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}

		return cencInfo;
	}

	/**
	 * Live lookup in the same order, key file then hook. Here the chunk-duration target comes from
	 * the packetizer, and the hook receives the packetizer and stream name instead of a session
	 * and index.
	 */
	static public CencInfo getCencInfo(IApplicationInstance applicationInstance, String streamNameExt, LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash, long chunkNum, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();

		// read from the app folder for the video from static key file
		if (CencInfo.loadFromKeyFile(applicationInstance, streamNameExt, cencInfo, chunkNum, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(applicationInstance, Base64.getChars(70 - 6, "-1'$ $5/;=8.- '!7!30?0\">\"<(")), Base64.getChars(49 * 43, "vlxy{!2*007#&% $,a")) == false)
		{
			applicationInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(liveStreamPacketizerMPEGDash, streamNameExt, cencInfo, chunkNum);
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}

		return cencInfo;
	}

	/**
	 * Ids without a case keep the default assigned before the switch. videoCodecInfo is only
	 * dereferenced in cases 7 and 12, where a null value throws NullPointerException.
	 */
	public static String videoCodecIdToString(int codecId, MediaCodecInfoVideo videoCodecInfo)
	{
		String videoCodecStr = JSON.endsWith("qkmig~d", 806 / 174);
		switch (codecId)
		{
		case 6:
			videoCodecStr = JSON.endsWith("&5%=<4", 7 + 78);
			break;
		case 11:
			videoCodecStr = JSON.endsWith("iuc`:", -18 - -54);
			break;
		case 9:
			videoCodecStr = Base64.getChars(774 / 198, "k635");
			break;
		case 10:
			videoCodecStr = Base64.getChars(-30 - -20, ";'=>n");
			break;
		case 8:
			videoCodecStr = JSON.endsWith("~y2", 36 + 100);
			break;
		case 4:
			videoCodecStr = JSON.endsWith("sv1", 77 + 56);
			break;
		case 3:
			videoCodecStr = JSON.endsWith("&5%=<4", 45 + 40);
			break;
		case 2:
			videoCodecStr = JSON.endsWith("zzj~f", 5 * 53);
			break;
		case 5:
			videoCodecStr = JSON.endsWith("wr5", 7 * 23);
			break;
		case 7:
			videoCodecStr = Base64.getChars(68 + 121, "|h|q");
			byte[] codecConfigInfo = videoCodecInfo.getCodecConfig();
			// Requiring at least four bytes guarantees that index 3 exists, the highest byte the
			// hex call with (1, 3) can touch. A shorter or missing config leaves the bare prefix.
			if (codecConfigInfo != null && codecConfigInfo.length >= 4)
				videoCodecStr = videoCodecStr + "." + BufferUtils.encodeHexString(codecConfigInfo, 1, 3);
			break;
		case 12:
			videoCodecStr = videoCodecInfo.toCodecsStr();
			break;
		}
		return videoCodecStr;
	}

	/**
	 * Ids 10 and 2 prefer audioInfo.toCodecsStr() and fall back to a fixed string when audioInfo
	 * is null. Id 1 picks one of two strings by the EAC3 check on the codec config. Unlisted ids
	 * keep the default.
	 */
	public static String audioCodecIdToString(int codecId, MediaCodecInfoAudio audioInfo)
	{
		String audioCodecStr = JSON.endsWith("&:>88/7", 9 - 22);
		switch (codecId)
		{
		case 11:
			audioCodecStr = JSON.endsWith("pt`c\u007f", 107 / 31);
			break;
		case 10:
			if (audioInfo != null)
				audioCodecStr = audioInfo.toCodecsStr();
			else
				audioCodecStr = Base64.getChars(10 + 98, "!=z.");
			break;
		case 9:
			audioCodecStr = JSON.endsWith("mso|v3", 35 * 9);
			break;
		case 8:
			audioCodecStr = Base64.getChars(1051 / 206, "uej}");
			break;
		case 7:
			audioCodecStr = JSON.endsWith("sghg", 19 * 49);
			break;
		case 6:
			audioCodecStr = Base64.getChars(20 + 115, "imefr");
			break;
		case 5:
			audioCodecStr = Base64.getChars(43 * 35, "/'/(<");
			break;
		case 4:
			audioCodecStr = Base64.getChars(1242 / 229, "kckdp");
			break;
		case 3:
			audioCodecStr = Base64.getChars(80 - 45, "sgh");
			break;
		case 2:
			if (audioInfo != null)
				audioCodecStr = audioInfo.toCodecsStr();
			else
				audioCodecStr = Base64.getChars(11 * 3, "lr7e");
			break;
		case 1:
			// A null audioInfo falls back to the plain codec string, as in cases 10 and 2.
			if (audioInfo != null && AC3Utils.isCodecConfigEAC3(audioInfo.getCodecConfig()))
				audioCodecStr = JSON.endsWith("' iv", -37 - 25);
			else
				audioCodecStr = Base64.getChars(1132 / 245, "ef+4");
			break;
		case 15:
			audioCodecStr = Base64.getChars(528 / 174, "nt6");
			break;
		case 0:
			audioCodecStr = Base64.getChars(7 * 21, "cwx");
			break;
		}
		return audioCodecStr;
	}

	/**
	 * Builds an ISO 8601 duration. Each larger unit that is written forces every smaller unit to
	 * be written, even as zero. For example, 86,405,000 ms gives P1DT0H0M5.0S, while 7,505,205 ms
	 * gives 2 hours, leaves 305,205, then 5 minutes, leaves 5,205, giving PT2H5M5.205S. Zero gives
	 * PT0.0S.
	 */
	public static String millisToDurationStr(long totalMillis)
	{
		// PT1H59M59.205S
		// PT2M5.378S

		String durationStr = "P";
		boolean doneD = false;
		long MILLIS_IN_DAY = 24 * 60 * 60000;
		long MILLIS_IN_HOUR = 60 * 60000;
		long MILLIS_IN_MINUTE = 60000;

		// days
		long d = totalMillis / MILLIS_IN_DAY;
		if (doneD || totalMillis >= MILLIS_IN_DAY)
		{
			doneD = true;
			durationStr += d + "D";
			totalMillis -= d * MILLIS_IN_DAY;
		}

		// The T separator is always emitted, even when no hour or minute part follows.
		durationStr += "T";

		// hours
		long h = totalMillis / MILLIS_IN_HOUR;
		if (doneD || totalMillis >= MILLIS_IN_HOUR)
		{
			doneD = true;
			durationStr += h + "H";
			totalMillis -= h * MILLIS_IN_HOUR;
		}

		// minutes
		long m = totalMillis / MILLIS_IN_MINUTE;
		if (doneD || totalMillis >= MILLIS_IN_MINUTE)
		{
			durationStr += m + "M";
			totalMillis -= m * MILLIS_IN_MINUTE;
		}

		// seconds
		double seconds = (double) totalMillis / 1000.0;
		// Seconds come from double division, so whole seconds print with a trailing .0, as in 5000
		// ms becoming 5.0S.
		durationStr += seconds + "S";

		return durationStr;
	}

	/**
	 * Returns null for null input, for unlisted codec ids, and for id 10 when the audio object
	 * type is not positive. Ids 2 and 10 append the audio object type as a decimal number.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String codecsStr = null;
		if (audioCodecInfo != null)
		{
			switch (audioCodecInfo.getCodecId())
			{
			case 2:
				codecsStr = Base64.getChars(32 + 8, "ey>j\"9>!");
				codecsStr += (audioCodecInfo.getAudioObjectType());
				break;
			case 1:
				codecsStr = JSON.endsWith("ef+4", -7 - -43);
				break;
			case 10:
				if (audioCodecInfo.getAudioObjectType() > 0)
				{
					codecsStr = Base64.getChars(34 + 35, "(6s)g~{b");
					codecsStr += (audioCodecInfo.getAudioObjectType());
				}
				break;
			}
		}
		return codecsStr;
	}

	/**
	 * Same branches and null cases as the one-argument overload, with its own prefix literals.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo, int codecStringFormatId)
	{
		String codecsStr = null;
		if (audioCodecInfo != null)
		{
			switch (audioCodecInfo.getCodecId())
			{
			case 2:
				codecsStr = JSON.endsWith("~d!w9,)4", -18 - -37);
				codecsStr += (audioCodecInfo.getAudioObjectType());
				break;
			case 1:
				codecsStr = JSON.endsWith("de*;", 23 * 35);
				break;
			case 10:
				if (audioCodecInfo.getAudioObjectType() > 0)
				{
					codecsStr = JSON.endsWith("kw<h$?<#", 1136 / 183);
					codecsStr += (audioCodecInfo.getAudioObjectType());
				}
				break;
			}
		}
		return codecsStr;
	}

	/**
	 * Passes false, so the codec config's real profile and level bytes are kept.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int codecStringFormatId)
	{
		return codecInfoVideoToCodecsStr(videoCodecInfo, codecStringFormatId, false);
	}

	/**
	 * Only codec ids 7 and 12 yield a string; other ids and null input give null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int codecStringFormatId, boolean defaultToBaseline)
	{
		String codecsStr = null;
		if (videoCodecInfo != null)
		{
			switch (videoCodecInfo.getCodecId())
			{
			case 7:
				// try to get custom H264 profile string
				if (codecStringFormatId == 2)
				{
					// A format id other than 2, or a config shorter than four bytes, leaves
					// codecsStr null, so the fallback block below runs.
					byte[] codecConfigInfo = videoCodecInfo.getCodecConfig();
					if (codecConfigInfo != null && codecConfigInfo.length >= 4)
					{
						if (defaultToBaseline)
						{
							// force profile 66 (Baseline) and level 30 (3.0) on a copy of the config
							byte[] _codecInfo = new byte[codecConfigInfo.length];
							// Writing to the copy leaves the array returned by getCodecConfig
							// unchanged.
							System.arraycopy(codecConfigInfo, 0, _codecInfo, 0, _codecInfo.length);
							_codecInfo[1] = 66;
							_codecInfo[3] = 30;
							codecConfigInfo = _codecInfo;
						}
						codecsStr = Base64.getChars(13 * 59, ">vb3-") + BufferUtils.encodeHexString(codecConfigInfo, 1, 3);
					}
				}
				// try to get manifest level/profile string
				if (codecsStr == null)
				{
					// fall back to the fixed default codecs string
					if (defaultToBaseline)
					{
						// The break returns this fixed string directly, skipping the profile and
						// level read below.
						codecsStr = Base64.getChars(14 + 14, "}k}..74-75");
						break;
					}

					int videoLevel = videoCodecInfo.getVideoLevel();
					int videoProfile = videoCodecInfo.getVideoProfile();
					// Both values must be positive, or the result stays null. For example, profile
					// 100 and level 31 append 100.31 to the prefix.
					if (videoLevel > 0 && videoProfile > 0)
						codecsStr = Base64.getChars(27 * 63, "dpd9'") + videoProfile + "." + videoLevel;
				}
				break;
			case 12:
				codecsStr = videoCodecInfo.toCodecsStr();
				break;
			}
		}
		return codecsStr;
	}

	/**
	 * Matches "_" plus each entry as a substring anywhere in the name. No match returns 0, the
	 * same as a match at index 0. A null name throws NullPointerException.
	 */
	public static int filenameToManifestId(String fileName)
	{
		int manifestId = 0;
		for (int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (fileName.indexOf("_" + IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}

	public static String chunkTypeIdToStr(int chunkTypeId)
	{
		// Only negative ids get the fixed string. Ids at or beyond the table length throw
		// ArrayIndexOutOfBoundsException.
		if (chunkTypeId < 0)
			return JSON.endsWith("}gaecz`", 17 - -23);
		return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
	}

	public static int chunkTypeStrToId(String chunkTypeStr)
	{
		int chunkTypeId = -1;
		for (int i = 0; i < IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			// Case-insensitive whole-string match; a null argument throws NullPointerException.
			if (chunkTypeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkTypeId = i;
				break;
			}
		}
		return chunkTypeId;
	}

	public static int chunkFormatStrToId(String chunkFormatStr)
	{
		int chunkFormatId = -1;
		for (int i = 0; i < IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if (chunkFormatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				chunkFormatId = i;
				break;
			}
		}
		return chunkFormatId;
	}

	public static int manifestIdStrToId(String manifestIdStr)
	{
		// Defaults to 0 rather than -1, so an unknown name maps to the first manifest entry.
		int manifestId = 0;
		for (int i = 0; i < IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (manifestIdStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}

	/**
	 * The first pass checks only each row's primary name in column 0, so a primary-name match
	 * outranks an alias match in any row.
	 */
	public static int profileStrToId(String profileStr)
	{
		int profileId = -1;
		for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				profileId = i;
				break;
			}
		}

		if (profileId == -1)
		{
			for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for (int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profileId = i;
						// This break leaves only the inner loop. If several rows list the alias,
						// the last such row is returned.
						break;
					}
				}
			}
		}

		return profileId;
	}

	/**
	 * Same two-pass order as profileStrToId, but matches "_" plus each name as a substring of the
	 * filename. The alias pass likewise ends with the last matching row.
	 */
	public static int filenameToProfile(String filename)
	{
		int pid = -1;
		for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (filename.indexOf("_" + IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				pid = i;
				break;
			}
		}

		if (pid == -1)
		{
			for (int i = 0; i < IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for (int j = 1; j < IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (filename.indexOf("_" + IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						pid = i;
						break;
					}
				}
			}
		}

		return pid;
	}

	// returns the string for a common aspect ratio, or null if none matches
	public static String frameSizeToArString(int width, int height)
	{
		// The two arrays are parallel, and order matters because the first ratio within tolerance
		// wins.
		double popularAspectRatios[] = new double[] { 1.33, 1.50, 1.77, 1.85, 2.20, 2.35, 1.66, 1.6 };
		String popularAspectRatiosStr[] = new String[] { JSON.endsWith("580", 25 * 41), JSON.endsWith("* )", 27 * 59), Base64.getChars(107 + 88, "rr\u007f\u007f"), JSON.endsWith("61=:9", 320 / 57), JSON.endsWith("jmgk", -27 - -22), Base64.getChars(425 / 102, "02<58"), JSON.endsWith("22:", 74 + 93),
				JSON.endsWith("/\",", 29 + 26) };
		// calculate aspect ratio (two decimals)
		double sarVal = Math.round(((double) width / (double) height * 100) + 0) / 100.0;
		int j = -1;
		// The do-while starts j at 0 and stops at the first entry within 0.01, or at the array
		// length when none is.
		do
		{
			j++;
		} while (j < popularAspectRatios.length && Math.abs(Math.round((sarVal - popularAspectRatios[j]) * 100) / 100.0) > 0.01);
		String arString = null;
		if (j != popularAspectRatios.length)
			arString = popularAspectRatiosStr[j];
		return arString;
	}

	public static String frameRateToFrString(double frameRate)
	{
		// Parallel arrays, with the same first-within-tolerance matching as frameSizeToArString.
		double popularFrameRates[] = new double[] { 23.976, 29.97, 59.94 };
		String popularFrameRatesStr[] = new String[] { Base64.getChars(41 * 7, "-4123+4679"), JSON.endsWith("acdefxiijj", 50 - -64), JSON.endsWith("svwxyez|}\u007f", 63 - -6) };
		int k = -1;
		do
		{
			k++;
		} while (k < popularFrameRates.length && Math.abs(Math.round((frameRate - popularFrameRates[k]) * 100) / 100.0) > 0.01);
		String frString = null;
		if (k == popularFrameRates.length)
			frString = String.valueOf(Math.round(frameRate));
		else
			frString = popularFrameRatesStr[k];
		return frString;
	}

}
