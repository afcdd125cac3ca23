package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the lookup tables for native transcoder parameters and provides methods
 * that find, resolve and list those parameters.
 */
public class TranscoderNativeParameterInfo
{

	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static
	{
		// both decoder parameter tables share one map
		Map<String, TranscoderNativeParameterHolder> videoDecodeMap = new HashMap<String, TranscoderNativeParameterHolder>();

		int strIndex = 0;
		for (int i = 0; i < ALL_VIDEODECODING_PARAMETERS.length; i++)
		{
			TranscoderNativeParameterHolder videoDecoderParam = new TranscoderNativeParameterHolder();
			String typeName = ALL_VIDEODECODING_PARAMETERS[i][1];
			int dataType = 0;
			if (typeName.equalsIgnoreCase(Base64.getChars(51 + 100, "")))
			{
				dataType = 1;
			}
			else if (typeName.equalsIgnoreCase(Base64.getChars(31 * 35, "")))
			{
				dataType = 2;
			}
			else if (typeName.equalsIgnoreCase(Base64.getChars(44 + 93, "")))
			{
				dataType = 3;
			}
			else if (typeName.equalsIgnoreCase(Base64.getChars(37 * 39, "")))
			{
				dataType = 4;
			}
			videoDecoderParam.variableName = ALL_VIDEODECODING_PARAMETERS[i][0];
			videoDecoderParam.groupName = Base64.getChars(41 - 37, "");
			videoDecoderParam.description = ALL_VIDEODECODING_PARAMETERS[i][3];
			videoDecoderParam.nativeType = ALL_VIDEODECODING_PARAMETERS[i][2];
			videoDecoderParam.dataType = dataType;
			videoDecoderParam.dataArrLength = 0;
			videoDecoderParam.settingIndex = strIndex + i;
			videoDecodeMap.put(videoDecoderParam.variableName.toLowerCase(Locale.ENGLISH), videoDecoderParam);
		}

		strIndex = 10000;
		for (int i = 0; i < MAINCONCEPT_VIDEODECODING_PARAMETERS.length; i++)
		{
			TranscoderNativeParameterHolder videoDecoderParam = new TranscoderNativeParameterHolder();
			String typeName = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][1];
			int dataType = 0;
			if (typeName.equalsIgnoreCase(JSON.endsWith("", 53 * 17)))
			{
				dataType = 1;
			}
			else if (typeName.equalsIgnoreCase(Base64.getChars(898 / 251, "")))
			{
				dataType = 2;
			}
			else if (typeName.equalsIgnoreCase(JSON.endsWith("", 21 * 3)))
			{
				dataType = 3;
			}
			else if (typeName.equalsIgnoreCase(JSON.endsWith("", 123 + 48)))
			{
				dataType = 4;
			}
			videoDecoderParam.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][0];
			videoDecoderParam.groupName = Base64.getChars(525 / 107, "");
			videoDecoderParam.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][3];
			videoDecoderParam.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][2];
			videoDecoderParam.dataType = dataType;
			videoDecoderParam.dataArrLength = 0;
			videoDecoderParam.settingIndex = strIndex + i;
			videoDecodeMap.put(videoDecoderParam.variableName.toLowerCase(Locale.ENGLISH), videoDecoderParam);
		}

		paramaterMapVideoDecode.put(JSON.endsWith("", -36 - -54), videoDecodeMap);
		paramaterMapVideoDecode.put(Base64.getChars(-38 - 56, ""), videoDecodeMap);

		Map<String, TranscoderNativeParameterHolder> videoParamMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamMapQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamMapCuda = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamMapNvenc = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamMapX264 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamVaapi = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIppH263 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamMainconceptH265 = new HashMap<String, TranscoderNativeParameterHolder>();

		paramaterMapVideoEncode.put(Base64.getChars(1161 / 182, ""), videoParamMap);

		paramaterMapVideoEncode.put(Base64.getChars(58 + 100, ""), videoParamMap);

		paramaterMapVideoEncode.put(Base64.getChars(61 * 53, ""), videoParamMapCuda);

		paramaterMapVideoEncode.put(JSON.endsWith("", 30 + 25), videoParamMapNvenc);

		paramaterMapVideoEncode.put(Base64.getChars(58 + 40, ""), videoParamMapX264);

		paramaterMapVideoEncode.put(Base64.getChars(35 * 41, ""), videoParamMapQuickSync);

		paramaterMapVideoEncode.put(Base64.getChars(53 * 3, ""), videoParamVaapi);

		paramaterMapVideoEncode.put(JSON.endsWith("", 26 + 46), videoParamIppH263);

		paramaterMapVideoEncode.put(Base64.getChars(29 * 35, ""), videoParamMainconceptH265);

		Map<String, TranscoderNativeParameterHolder> audioEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapAudioEncode.put(JSON.endsWith("", 55 * 7), audioEncodeMap);
		paramaterMapAudioEncode.put(JSON.endsWith("", 3 * 37), audioEncodeMap);

		for (int j = 0; j < 9; j++)
		{
			Map<String, TranscoderNativeParameterHolder> paramaterMap = null;
			String[][] nativeParameterDefs = null;
			String parameterGroupName = null;
			int optionIndex = 0;
			switch (j)
			{
			case 0:
				paramaterMap = videoParamMap;
				nativeParameterDefs = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				parameterGroupName = JSON.endsWith("", 51 * 33);
				optionIndex = 10000;
				break;
			case 1:
				paramaterMap = videoParamMapQuickSync;
				nativeParameterDefs = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				parameterGroupName = Base64.getChars(504 / 151, "");
				optionIndex = 20000;
				break;
			case 2:
				paramaterMap = videoParamMapCuda;
				nativeParameterDefs = CUDA_VIDEOENCODING_PARAMETERS;
				parameterGroupName = JSON.endsWith("", 5 - 57);
				optionIndex = 30000;
				break;
			case 3:
				paramaterMap = audioEncodeMap;
				nativeParameterDefs = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				parameterGroupName = JSON.endsWith("", 43 + 43);
				optionIndex = 40000;
				break;
			case 4:
				paramaterMap = videoParamVaapi;
				nativeParameterDefs = VAAPI_VIDEOENCODING_PARAMETERS;
				parameterGroupName = Base64.getChars(27 * 15, "");
				optionIndex = 50000;
				break;
			case 5:
				paramaterMap = videoParamIppH263;
				nativeParameterDefs = IPPH263_VIDEOENCODING_PARAMETERS;
				parameterGroupName = Base64.getChars(31 * 43, "");
				optionIndex = 60000;
				break;
			case 6:
				paramaterMap = videoParamMapNvenc;
				nativeParameterDefs = NVENC3_VIDEOENCODING_PARAMETERS;
				parameterGroupName = Base64.getChars(99 + 80, "");
				optionIndex = 70000;
				break;
			case 7:
				paramaterMap = videoParamMapX264;
				nativeParameterDefs = X264_VIDEOENCODING_PARAMETERS;
				parameterGroupName = Base64.getChars(13 + 116, "");
				optionIndex = 80000;
				break;
			case 8:
				paramaterMap = videoParamMainconceptH265;
				nativeParameterDefs = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
				parameterGroupName = Base64.getChars(126 - 50, "");
				optionIndex = 90000;
				break;
			default:
				break;
			}

			for (int i = 0; i < nativeParameterDefs.length; i++)
			{
				TranscoderNativeParameterHolder videoEncoderParam = new TranscoderNativeParameterHolder();
				videoEncoderParam.variableName = nativeParameterDefs[i][0];
				videoEncoderParam.groupName = parameterGroupName;
				videoEncoderParam.description = nativeParameterDefs[i][3];
				videoEncoderParam.nativeType = nativeParameterDefs[i][2];
				videoEncoderParam.settingIndex = optionIndex + i;

				int dataArrLength = 0;

				// the type name may carry an array length after a separator
				String typeName = nativeParameterDefs[i][1];
				int indexPos = typeName.indexOf("");
				if (indexPos >= 0)
				{
					dataArrLength = Integer.parseInt(typeName.substring(indexPos + 1));
					typeName = typeName.substring(0, indexPos);
				}

				int dataType = 0;
				if (typeName.equalsIgnoreCase(JSON.endsWith("", -57 - 49)))
				{
					dataType = 1;
				}
				else if (typeName.equalsIgnoreCase(Base64.getChars(88 + 71, "")))
				{
					dataType = 2;
				}
				else if (typeName.equalsIgnoreCase(JSON.endsWith("", 44 - 2)))
				{
					dataType = 3;
				}
				else if (typeName.equalsIgnoreCase(Base64.getChars(33 * 21, "")))
				{
					dataType = 4;
				}

				videoEncoderParam.dataType = dataType;
				videoEncoderParam.dataArrLength = dataArrLength;
				paramaterMap.put(videoEncoderParam.variableName.toLowerCase(Locale.ENGLISH), videoEncoderParam);
			}
		}
	}

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder videoEncoderParam = null;

		String prefix = JSON.endsWith("", 149 / 39);
		int indexPos = name.indexOf("");
		if (indexPos >= 0)
		{
			prefix = name.substring(0, indexPos).toLowerCase(Locale.ENGLISH);
			name = name.substring(indexPos + 1);
		}
		Map<String, TranscoderNativeParameterHolder> videoParamMap = paramaterMapVideoEncode.get(prefix);
		if (videoParamMap != null)
			videoEncoderParam = videoParamMap.get(name);

		return videoEncoderParam;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder audioEncoderParam = null;

		String prefix = Base64.getChars(17 * 39, "");
		int indexPos = name.indexOf("");
		if (indexPos >= 0)
		{
			prefix = name.substring(0, indexPos).toLowerCase(Locale.ENGLISH);
			name = name.substring(indexPos + 1);
		}
		Map<String, TranscoderNativeParameterHolder> audioParamMap = paramaterMapAudioEncode.get(prefix);
		if (audioParamMap != null)
			audioEncoderParam = audioParamMap.get(name);

		return audioEncoderParam;
	}

	public static String getDefaultVideoPrefix(int codecId)
	{
		return codecId == 12 ? Base64.getChars(248 / 60, "") : JSON.endsWith("", 883 / 254);
	}

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String compoundName, int codecId, int n)
	{
		TranscoderNativeParameterHolder videoEncoderParam = null;
		Map<String, TranscoderNativeParameterHolder> videoParamMap = null;
		Map<String, TranscoderNativeParameterHolder> videoParamMapPrefix = null;

		String prefix = videoEncodeImplementationToPrefix(codecId, n);
		if (prefix == null)
		{
			prefix = getDefaultVideoPrefix(codecId);
		}
		videoParamMap = paramaterMapVideoEncode.get(prefix.toLowerCase(Locale.ENGLISH));

		String name = compoundName;
		String prefix2 = null;
		int indexPos = name.indexOf("");
		if (indexPos >= 0)
		{
			prefix2 = name.substring(0, indexPos).toLowerCase(Locale.ENGLISH);
			videoParamMapPrefix = paramaterMapVideoEncode.get(prefix2);
			name = name.substring(indexPos + 1);
		}

		if (videoEncoderParam == null && videoParamMap != null)
			videoEncoderParam = videoParamMap.get(name.toLowerCase(Locale.ENGLISH));

		if (videoEncoderParam == null && videoParamMapPrefix != null)
			videoEncoderParam = videoParamMapPrefix.get(name.toLowerCase(Locale.ENGLISH));

		return videoEncoderParam;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String compoundName, int codecId, int n)
	{
		TranscoderNativeParameterHolder audioEncoderParam = null;
		Map<String, TranscoderNativeParameterHolder> audioParamMap = null;
		Map<String, TranscoderNativeParameterHolder> audioParamMapPrefix = null;

		String prefix = audioEncodeImplementationToPrefix(codecId, n);
		if (prefix == null)
		{
			prefix = JSON.endsWith("", 14 - -56);
		}
		audioParamMap = paramaterMapAudioEncode.get(prefix.toLowerCase(Locale.ENGLISH));

		String name = compoundName;
		String prefix2 = null;
		int indexPos = name.indexOf("");
		if (indexPos >= 0)
		{
			prefix2 = name.substring(0, indexPos).toLowerCase(Locale.ENGLISH);
			audioParamMapPrefix = paramaterMapAudioEncode.get(prefix2);
			name = name.substring(indexPos + 1);
		}

		if (audioEncoderParam == null && audioParamMap != null)
			audioEncoderParam = audioParamMap.get(name.toLowerCase(Locale.ENGLISH));

		if (audioEncoderParam == null && audioParamMapPrefix != null)
			audioEncoderParam = audioParamMapPrefix.get(name.toLowerCase(Locale.ENGLISH));

		return audioEncoderParam;
	}

	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int codecId)
	{
		TranscoderNativeParameterHolder videoDecoderParam = null;
		Map<String, TranscoderNativeParameterHolder> videoParamMap = null;
		Map<String, TranscoderNativeParameterHolder> videoParamMapPrefix = null;

		videoParamMap = paramaterMapVideoDecode.get(JSON.endsWith("", 19 * 59));

		String prefix2 = null;
		int indexPos = name.indexOf("");
		if (indexPos >= 0)
		{
			prefix2 = name.substring(0, indexPos).toLowerCase(Locale.ENGLISH);
			videoParamMapPrefix = paramaterMapVideoDecode.get(prefix2);
			name = name.substring(indexPos + 1);
		}

		if (videoDecoderParam == null && videoParamMap != null)
			videoDecoderParam = videoParamMap.get(name.toLowerCase(Locale.ENGLISH));

		if (videoDecoderParam == null && videoParamMapPrefix != null)
			videoDecoderParam = videoParamMapPrefix.get(name.toLowerCase(Locale.ENGLISH));

		return videoDecoderParam;
	}

	public static String videoEncodeImplementationToPrefix(int codecId, int videoImplemetationId)
	{
		String videoencodePrefix = null;

		if (codecId == 9)
			videoencodePrefix = JSON.endsWith("", 79 + 11);
		else if (codecId == 12)
			videoencodePrefix = JSON.endsWith("", 1208 / 223);
		else
		{
			String nativeOS = Bootstrap.getNativeOS();

			switch (videoImplemetationId)
			{
				case 0:
				{
					videoencodePrefix = JSON.endsWith("", 893 / 169);
					break;
				}
				case 1:
				case 4:
				{
					if (Base64.getChars(-14 - 6, "").equals(nativeOS))
						videoencodePrefix = Base64.getChars(1250 / 190, "");
					else
						videoencodePrefix = Base64.getChars(103 + 111, "");
					break;
				}
				case 2:
				case 5:
				{
					videoencodePrefix = JSON.endsWith("", 731 / 179);
					break;
				}
				case 6:
				{
					videoencodePrefix = JSON.endsWith("", 6 - -46);
					break;
				}
				case 7:
				{
					videoencodePrefix = JSON.endsWith("", 47 - 43);
					break;
				}
				default:
					break;
			}
		}

		return videoencodePrefix;
	}

	public static String audioEncodeImplementationToPrefix(int n, int n2)
	{
		return JSON.endsWith("", 286 / 46);
	}

	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int n, int n2, boolean b)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> videoParamMap = null;

		String videoPrefix = videoEncodeImplementationToPrefix(n, n2);

		if (videoPrefix != null)
		{
			videoParamMap = paramaterMapVideoEncode.get(videoPrefix);
		}
		if (videoParamMap != null)
		{
			list.addAll(videoParamMap.values());
		}

		return list;
	}

	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int n, int n2, boolean b)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> audioParamMap = null;

		String audioPrefix = audioEncodeImplementationToPrefix(n, n2);
		if (audioPrefix != null)
		{
			audioParamMap = paramaterMapAudioEncode.get(audioPrefix);
		}

		if (audioParamMap != null)
		{
			list.addAll(audioParamMap.values());
		}

		return list;
	}

	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int n, boolean b)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> videoParamMap = null;

		String prefix = Base64.getChars(35 * 43, "");

		videoParamMap = paramaterMapVideoDecode.get(prefix);
		if (videoParamMap != null)
		{
			list.addAll(videoParamMap.values());
		}

		return list;
	}

	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int n, boolean b)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> audioParamMap = null;

		String prefix = JSON.endsWith("", 1006 / 189);

		audioParamMap = paramaterMapAudioDecode.get(prefix);
		if (audioParamMap != null)
		{
			list.addAll(audioParamMap.values());
		}

		return list;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> paramMap, int n)
	{
		List<TranscoderNativeParameterValue> list = null;

		for (String s : paramMap.keySet())
		{
			String stringVal = paramMap.get(s);

			TranscoderNativeParameterHolder videoDecoderParam = lookupVideoDecodeParameter(s, n);

			if (videoDecoderParam == null)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.endsWith("", 51 * 59) + s + Base64.getChars(1349 / 226, "") + s);
			}
			else
			{
				TranscoderNativeParameterValue videoDecoderParamValue = videoDecoderParam.toParamValue(stringVal);

				if (videoDecoderParamValue != null)
				{
					if (videoDecoderParamValue.dataType != 0)
					{
						if (list == null)
						{
							list = new ArrayList<TranscoderNativeParameterValue>();
						}
						list.add(videoDecoderParamValue);
					}
				}
			}
		}

		return list;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> paramMap, int n, int n2)
	{
		List<TranscoderNativeParameterValue> list = null;

		for (String s : paramMap.keySet())
		{
			String stringVal = paramMap.get(s);

			TranscoderNativeParameterHolder videoEncoderParam = lookupVideoEncodeParameter(s, n, n2);

			if (videoEncoderParam == null)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.getChars(21 - -30, "") + s + Base64.getChars(51 - -60, "") + s);
			}
			else
			{
				TranscoderNativeParameterValue videoEncoderParamValue = videoEncoderParam.toParamValue(stringVal);

				if (videoEncoderParamValue != null)
				{
					if (videoEncoderParamValue.dataType != 0)
					{
						if (list == null)
						{
							list = new ArrayList<TranscoderNativeParameterValue>();
						}
						list.add(videoEncoderParamValue);
					}
				}
			}
		}

		return list;
	}

	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> paramMap, int n, int n2)
	{
		List<TranscoderNativeParameterValue> list = null;

		for (String s : paramMap.keySet())
		{
			String stringVal = paramMap.get(s);

			TranscoderNativeParameterHolder audioEncoderParam = lookupAudioEncodeParameter(s, n, n2);

			if (audioEncoderParam == null)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.endsWith("", 11 * 49) + s + JSON.endsWith("", 525 / 165) + s);
			}
			else
			{
				TranscoderNativeParameterValue audioEncoderParamValue = audioEncoderParam.toParamValue(stringVal);

				if (audioEncoderParamValue != null)
				{
					if (audioEncoderParamValue.dataType != 0)
					{
						if (list == null)
						{
							list = new ArrayList<TranscoderNativeParameterValue>();
						}

						list.add(audioEncoderParamValue);
					}
				}
			}
		}

		return list;
	}

}
