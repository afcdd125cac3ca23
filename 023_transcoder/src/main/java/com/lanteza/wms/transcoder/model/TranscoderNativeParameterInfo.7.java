package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import java.util.HashMap;
import java.util.Map;

public class TranscoderNativeParameterInfo
{
    public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = {
            {Base64.getChars(59 * 51, ""), Base64.getChars(-58 - 13, ""), Base64.getChars(7 * 19, ""), JSON.endsWith("", 911 / 253)},
            {Base64.getChars(11 * 53, ""), JSON.endsWith("", 29 * 5), JSON.endsWith("", 2 - 3), Base64.getChars(78 - 13, "")},
            {JSON.endsWith("", 53 - 16), Base64.getChars(57 * 63, ""), JSON.endsWith("", 104 + 62), Base64.getChars(510 / 141, "")},
            {JSON.endsWith("", 15 * 31), JSON.endsWith("", 2 + 59), JSON.endsWith("", -14 - 43), JSON.endsWith("", 106 + 15)},
            {Base64.getChars(677 / 206, ""), JSON.endsWith("", 53 * 5), JSON.endsWith("", 53 * 7), JSON.endsWith("", -7 - 25)},
            {Base64.getChars(55 * 19, ""), Base64.getChars(813 / 180, ""), Base64.getChars(-15 - -4, ""), JSON.endsWith("", 243 / 44)},
            {Base64.getChars(61 - -22, ""), Base64.getChars(-12 - 47, ""), Base64.getChars(-42 - 31, ""), Base64.getChars(5 - -41, "")},
            {Base64.getChars(-13 - 46, ""), Base64.getChars(-62 - 12, ""), JSON.endsWith("", 26 - -12), JSON.endsWith("", 245 / 52)},
            {JSON.endsWith("", 5 * 47), JSON.endsWith("", -52 + 114), Base64.getChars(1254 / 225, ""), JSON.endsWith("", 108 - 9)},
            {JSON.endsWith("", -26 - 10), Base64.getChars(35 - 12, ""), JSON.endsWith("", 1061 / 204), JSON.endsWith("", 59 - -48)},
            {JSON.endsWith("", 119 + 63), JSON.endsWith("", 3 - -56), JSON.endsWith("", 51 + 13), Base64.getChars(53 * 39, "")},
            {Base64.getChars(-30 - 29, ""), JSON.endsWith("", 40 + 66), Base64.getChars(1278 / 201, ""), JSON.endsWith("", 6 - 27)},
            {JSON.endsWith("", 488 / 141), JSON.endsWith("", 208 / 37), JSON.endsWith("", 104 + 56), Base64.getChars(227 / 39, "")},
            {JSON.endsWith("", 15 + 121), Base64.getChars(63 * 57, ""), JSON.endsWith("", 37 - 26), JSON.endsWith("", 1007 / 197)},
            {JSON.endsWith("", 61 * 39), JSON.endsWith("", 599 / 89), Base64.getChars(684 / 155, ""), JSON.endsWith("", 97 + 103)},
            {JSON.endsWith("", 53 - 6), Base64.getChars(34 + 26, ""), JSON.endsWith("", 781 / 228), Base64.getChars(17 * 7, "")},
            {Base64.getChars(-24 - 29, ""), Base64.getChars(97 + 83, ""), JSON.endsWith("", 28 + 36), JSON.endsWith("", 43 - 36)},
            {JSON.endsWith("", 47 * 27), Base64.getChars(845 / 186, ""), JSON.endsWith("", 26 - 33), Base64.getChars(-63 - 58, "")},
            {Base64.getChars(-35 - 12, ""), JSON.endsWith("", 1131 / 166), JSON.endsWith("", 61 * 23), Base64.getChars(584 / 88, "")},
            {Base64.getChars(27 - 13, ""), Base64.getChars(90 - 62, ""), JSON.endsWith("", 166 / 55), JSON.endsWith("", 34 - 26)},
            {JSON.endsWith("", 55 + 115), Base64.getChars(50 - 3, ""), JSON.endsWith("", 639 / 101), Base64.getChars(49 * 31, "")},
            {Base64.getChars(-58 - -36, ""), Base64.getChars(37 - 55, ""), Base64.getChars(59 - -34, ""), Base64.getChars(-20 - 38, "")},
            {JSON.endsWith("", 57 * 15), JSON.endsWith("", 105 - 48), JSON.endsWith("", 30 - -23), Base64.getChars(11 + 11, "")},
            {Base64.getChars(1119 / 217, ""), JSON.endsWith("", 341 / 109), Base64.getChars(6 + 107, ""), Base64.getChars(963 / 177, "")},
            {JSON.endsWith("", 45 * 25), JSON.endsWith("", 27 * 51), Base64.getChars(3 * 47, ""), JSON.endsWith("", 355 / 102)},
            {JSON.endsWith("", 46 - 60), Base64.getChars(1021 / 236, ""), Base64.getChars(59 * 5, ""), Base64.getChars(-47 - 38, "")},
            {Base64.getChars(1360 / 240, ""), Base64.getChars(441 / 78, ""), JSON.endsWith("", 657 / 190), Base64.getChars(-66 - -39, "")},
            {Base64.getChars(622 / 94, ""), JSON.endsWith("", 59 - -26), Base64.getChars(1432 / 253, ""), JSON.endsWith("", 997 / 221)},
            {JSON.endsWith("", 839 / 148), Base64.getChars(-48 - -40, ""), Base64.getChars(55 * 17, ""), Base64.getChars(35 * 21, "")},
            {Base64.getChars(982 / 203, ""), JSON.endsWith("", 40 - 1), JSON.endsWith("", 55 * 27), Base64.getChars(2 + 10, "")},
            {JSON.endsWith("", 20 + 105), Base64.getChars(933 / 202, ""), Base64.getChars(45 * 21, ""), Base64.getChars(-54 - -46, "")},
            {JSON.endsWith("", 629 / 124), Base64.getChars(17 * 39, ""), Base64.getChars(820 / 131, ""), Base64.getChars(55 * 3, "")},
            {JSON.endsWith("", -54 - 30), JSON.endsWith("", 562 / 146), Base64.getChars(51 * 29, ""), JSON.endsWith("", -17 - -53)},
            {Base64.getChars(450 / 149, ""), Base64.getChars(-21 + 24, ""), JSON.endsWith("", 1234 / 239), JSON.endsWith("", 43 * 5)},
            {Base64.getChars(80 - 69, ""), Base64.getChars(25 * 39, ""), Base64.getChars(71 + 87, ""), JSON.endsWith("", 50 - 32)},
            {JSON.endsWith("", 21 + 55), Base64.getChars(38 - 36, ""), Base64.getChars(3 - -46, ""), JSON.endsWith("", 43 + 96)},
            {Base64.getChars(11 * 49, ""), JSON.endsWith("", 1049 / 159), JSON.endsWith("", 10 + 51), Base64.getChars(-38 - 23, "")},
            {Base64.getChars(-49 - -24, ""), Base64.getChars(97 + 87, ""), JSON.endsWith("", 95 - 16), Base64.getChars(3 * 25, "")},
            {JSON.endsWith("", 1684 / 251), JSON.endsWith("", 7 * 45), Base64.getChars(475 / 74, ""), Base64.getChars(55 * 9, "")},
            {Base64.getChars(-24 - -38, ""), Base64.getChars(421 / 94, ""), JSON.endsWith("", 27 - 54), Base64.getChars(55 * 19, "")},
            {Base64.getChars(564 / 109, ""), Base64.getChars(104 - 24, ""), JSON.endsWith("", 26 - 13), JSON.endsWith("", 112 + 119)}
    };

    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
}
