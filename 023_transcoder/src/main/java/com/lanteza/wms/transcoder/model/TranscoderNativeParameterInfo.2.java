package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{

	// MainConcept H.265 video encoding parameters, four encoded strings per entry
	public static final String MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS[][] = {
		{
		    Base64.getChars(51 - -51, ""),
		    JSON.endsWith("", 63 * 51),
		    Base64.getChars(663 / 108, ""),
		    JSON.endsWith("", 45 - -38)
		},
		{
		    JSON.endsWith("", -15 - 32),
		    JSON.endsWith("", -60 - -64),
		    Base64.getChars(22 + 65, ""),
		    Base64.getChars(-12 - -26, "")
		},
		{
		    JSON.endsWith("", 2 + 6),
		    JSON.endsWith("", 938 / 236),
		    JSON.endsWith("", 23 + 94),
		    Base64.getChars(7 * 21, "")
		},
		{
		    Base64.getChars(200 / 41, ""),
		    JSON.endsWith("", 624 / 102),
		    Base64.getChars(540 / 135, ""),
		    JSON.endsWith("", 30 + 18)
		},
		{
		    Base64.getChars(147 / 33, ""),
		    JSON.endsWith("", -18 - 39),
		    Base64.getChars(25 * 27, ""),
		    JSON.endsWith("", 3 - 61)
		},
		{
		    Base64.getChars(25 - -21, ""),
		    Base64.getChars(1035 / 215, ""),
		    Base64.getChars(58 - 22, ""),
		    Base64.getChars(68 + 32, "")
		},
		{
		    JSON.endsWith("", 415 / 137),
		    Base64.getChars(38 - -27, ""),
		    JSON.endsWith("", 5 - -33),
		    JSON.endsWith("", 12 - -63)
		},
		{
		    Base64.getChars(118 + 29, ""),
		    JSON.endsWith("", 156 / 40),
		    Base64.getChars(8 + 86, ""),
		    JSON.endsWith("", 33 + 85)
		},
		{
		    Base64.getChars(455 / 92, ""),
		    JSON.endsWith("", 649 / 119),
		    Base64.getChars(-48 - -2, ""),
		    Base64.getChars(13 * 55, "")
		},
		{
		    Base64.getChars(53 * 33, ""),
		    JSON.endsWith("", -54 - -45),
		    Base64.getChars(43 * 37, ""),
		    Base64.getChars(493 / 82, "")
		},
		{
		    Base64.getChars(910 / 236, ""),
		    Base64.getChars(-42 - 59, ""),
		    Base64.getChars(70 + 113, ""),
		    Base64.getChars(58 + 50, "")
		},
		{
		    Base64.getChars(966 / 195, ""),
		    Base64.getChars(39 * 29, ""),
		    Base64.getChars(35 - -49, ""),
		    Base64.getChars(782 / 135, "")
		},
		{
		    JSON.endsWith("", 186 / 54),
		    Base64.getChars(38 - 6, ""),
		    JSON.endsWith("", 47 - 44),
		    JSON.endsWith("", 19 * 63)
		},
		{
		    Base64.getChars(57 * 61, ""),
		    JSON.endsWith("", 53 * 51),
		    JSON.endsWith("", 1016 / 187),
		    Base64.getChars(697 / 224, "")
		},
		{
		    Base64.getChars(61 * 27, ""),
		    Base64.getChars(45 * 61, ""),
		    JSON.endsWith("", 49 * 11),
		    Base64.getChars(63 - 11, "")
		},
		{
		    Base64.getChars(93 + 77, ""),
		    JSON.endsWith("", 614 / 183),
		    Base64.getChars(370 / 76, ""),
		    Base64.getChars(55 - -46, "")
		},
		{
		    JSON.endsWith("", 107 + 48),
		    JSON.endsWith("", -43 - 52),
		    JSON.endsWith("", 45 - 59),
		    Base64.getChars(489 / 97, "")
		},
		{
		    JSON.endsWith("", 1064 / 229),
		    JSON.endsWith("", 11 * 49),
		    JSON.endsWith("", 117 - 92),
		    Base64.getChars(62 + 32, "")
		},
		{
		    JSON.endsWith("", 24 - -31),
		    Base64.getChars(28 - 19, ""),
		    Base64.getChars(809 / 191, ""),
		    JSON.endsWith("", 27 * 27)
		},
		{
		    JSON.endsWith("", 72 - 50),
		    Base64.getChars(33 + 93, ""),
		    Base64.getChars(9 - -19, ""),
		    JSON.endsWith("", 961 / 140)
		},
		{
		    Base64.getChars(104 + 119, ""),
		    Base64.getChars(46 + 96, ""),
		    Base64.getChars(-36 + 50, ""),
		    JSON.endsWith("", 692 / 170)
		},
		{
		    Base64.getChars(5 + 82, ""),
		    JSON.endsWith("", 19 * 29),
		    JSON.endsWith("", 781 / 192),
		    JSON.endsWith("", 52 + 59)
		},
		{
		    JSON.endsWith("", 1180 / 198),
		    Base64.getChars(35 * 7, ""),
		    Base64.getChars(3 * 51, ""),
		    Base64.getChars(29 - 14, "")
		},
		{
		    JSON.endsWith("", 57 * 31),
		    JSON.endsWith("", 13 * 31),
		    Base64.getChars(63 * 45, ""),
		    Base64.getChars(47 - -62, "")
		},
		{
		    JSON.endsWith("", 33 * 15),
		    Base64.getChars(33 + 121, ""),
		    JSON.endsWith("", -19 - -5),
		    Base64.getChars(13 * 55, "")
		},
		{
		    JSON.endsWith("", 23 * 19),
		    Base64.getChars(43 - -34, ""),
		    Base64.getChars(-94 + 104, ""),
		    JSON.endsWith("", 12 + 4)
		},
		{
		    JSON.endsWith("", -38 - -22),
		    JSON.endsWith("", 994 / 233),
		    Base64.getChars(510 / 162, ""),
		    JSON.endsWith("", 56 + 6)
		},
		{
		    Base64.getChars(74 + 122, ""),
		    JSON.endsWith("", 64 + 98),
		    Base64.getChars(-60 - 53, ""),
		    Base64.getChars(497 / 119, "")
		},
		{
		    Base64.getChars(7 + 11, ""),
		    Base64.getChars(49 + 69, ""),
		    JSON.endsWith("", 57 * 5),
		    Base64.getChars(1191 / 195, "")
		},
		{
		    JSON.endsWith("", 45 * 41),
		    Base64.getChars(9 * 59, ""),
		    JSON.endsWith("", 117 + 81),
		    JSON.endsWith("", 1200 / 243)
		},
		{
		    JSON.endsWith("", 7 * 5),
		    Base64.getChars(3 * 23, ""),
		    Base64.getChars(315 / 66, ""),
		    JSON.endsWith("", 42 - 22)
		},
		{
		    JSON.endsWith("", 387 / 73),
		    Base64.getChars(46 + 22, ""),
		    JSON.endsWith("", 1080 / 245),
		    Base64.getChars(108 - 84, "")
		},
		{
		    JSON.endsWith("", -15 - -20),
		    JSON.endsWith("", 13 * 39),
		    JSON.endsWith("", 85 + 57),
		    Base64.getChars(33 * 7, "")
		},
		{
		    Base64.getChars(97 - 14, ""),
		    JSON.endsWith("", -58 - 59),
		    Base64.getChars(75 + 125, ""),
		    Base64.getChars(39 * 45, "")
		},
		{
		    JSON.endsWith("", 109 + 7),
		    Base64.getChars(1119 / 213, ""),
		    JSON.endsWith("", 21 * 9),
		    Base64.getChars(61 * 17, "")
		},
		{
		    Base64.getChars(-4 + 15, ""),
		    Base64.getChars(15 * 55, ""),
		    JSON.endsWith("", 12 + 64),
		    JSON.endsWith("", 73 + 69)
		},
		{
		    JSON.endsWith("", 59 * 17),
		    Base64.getChars(-44 - 37, ""),
		    JSON.endsWith("", -43 - -31),
		    JSON.endsWith("", 57 + 125)
		},
		{
		    JSON.endsWith("", 7 * 41),
		    JSON.endsWith("", 31 + 68),
		    JSON.endsWith("", 6 - -22),
		    Base64.getChars(77 - 21, "")
		},
		{
		    Base64.getChars(773 / 250, ""),
		    JSON.endsWith("", 5 + 96),
		    Base64.getChars(29 + 124, ""),
		    Base64.getChars(15 * 25, "")
		},
		{
		    Base64.getChars(33 - -58, ""),
		    Base64.getChars(31 * 41, ""),
		    JSON.endsWith("", 26 - 7),
		    Base64.getChars(33 - 55, "")
		},
		{
		    Base64.getChars(781 / 156, ""),
		    JSON.endsWith("", 351 / 75),
		    Base64.getChars(24 - -21, ""),
		    JSON.endsWith("", 5 + 122)
		},
		{
		    JSON.endsWith("", -6 - -35),
		    Base64.getChars(27 * 11, ""),
		    Base64.getChars(120 + 114, ""),
		    JSON.endsWith("", 57 * 63)
		},
		{
		    JSON.endsWith("", 59 * 37),
		    JSON.endsWith("", 1250 / 189),
		    JSON.endsWith("", 11 * 61),
		    JSON.endsWith("", 11 * 39)
		},
		{
		    JSON.endsWith("", -30 - 5),
		    JSON.endsWith("", 31 - 21),
		    Base64.getChars(61 * 35, ""),
		    Base64.getChars(98 + 103, "")
		},
		{
		    Base64.getChars(1066 / 239, ""),
		    JSON.endsWith("", 349 / 61),
		    Base64.getChars(652 / 120, ""),
		    JSON.endsWith("", 90 + 51)
		},
		{
		    Base64.getChars(53 * 35, ""),
		    Base64.getChars(220 / 41, ""),
		    Base64.getChars(10 - 1, ""),
		    Base64.getChars(789 / 125, "")
		},
		{
		    JSON.endsWith("", 94 - 25),
		    JSON.endsWith("", 906 / 143),
		    Base64.getChars(1 + 106, ""),
		    Base64.getChars(126 + 100, "")
		},
		{
		    JSON.endsWith("", 229 / 70),
		    JSON.endsWith("", 8 - -39),
		    Base64.getChars(23 * 29, ""),
		    Base64.getChars(53 * 9, "")
		},
		{
		    JSON.endsWith("", 19 + 26),
		    JSON.endsWith("", 1085 / 246),
		    Base64.getChars(93 + 27, ""),
		    Base64.getChars(37 - 25, "")
		},
		{
		    Base64.getChars(-25 - 1, ""),
		    JSON.endsWith("", 36 - -43),
		    JSON.endsWith("", 412 / 84),
		    JSON.endsWith("", -47 - 31)
		},
		{
		    Base64.getChars(-9 - 53, ""),
		    Base64.getChars(1311 / 246, ""),
		    JSON.endsWith("", 31 - 1),
		    Base64.getChars(397 / 129, "")
		},
		{
		    JSON.endsWith("", 1047 / 241),
		    Base64.getChars(45 + 111, ""),
		    JSON.endsWith("", 20 - -23),
		    JSON.endsWith("", 27 * 23)
		},
		{
		    JSON.endsWith("", 20 - 5),
		    JSON.endsWith("", 33 * 27),
		    Base64.getChars(356 / 80, ""),
		    JSON.endsWith("", 21 * 29)
		},
		{
		    JSON.endsWith("", 124 + 93),
		    Base64.getChars(61 * 47, ""),
		    Base64.getChars(-19 - 40, ""),
		    Base64.getChars(35 + 51, "")
		},
		{
		    Base64.getChars(82 - 18, ""),
		    Base64.getChars(217 / 52, ""),
		    JSON.endsWith("", 29 * 49),
		    JSON.endsWith("", 13 * 17)
		},
		{
		    JSON.endsWith("", 244 / 42),
		    JSON.endsWith("", 120 + 72),
		    Base64.getChars(58 - 48, ""),
		    Base64.getChars(-57 - -17, "")
		},
		{
		    JSON.endsWith("", 41 * 45),
		    Base64.getChars(68 + 49, ""),
		    Base64.getChars(-5 + 108, ""),
		    Base64.getChars(21 * 49, "")
		},
		{
		    JSON.endsWith("", 60 - -33),
		    JSON.endsWith("", 17 * 41),
		    JSON.endsWith("", 1094 / 166),
		    Base64.getChars(698 / 113, "")
		},
		{
		    JSON.endsWith("", 1376 / 200),
		    Base64.getChars(25 * 27, ""),
		    JSON.endsWith("", 964 / 172),
		    Base64.getChars(74 + 1, "")
		},
		{
		    Base64.getChars(11 - 6, ""),
		    JSON.endsWith("", -32 - 42),
		    JSON.endsWith("", 361 / 68),
		    JSON.endsWith("", 57 * 55)
		},
		{
		    JSON.endsWith("", 25 * 63),
		    Base64.getChars(60 - 27, ""),
		    Base64.getChars(35 * 59, ""),
		    Base64.getChars(22 - 8, "")
		},
		{
		    Base64.getChars(13 * 33, ""),
		    Base64.getChars(27 + 59, ""),
		    Base64.getChars(727 / 123, ""),
		    Base64.getChars(54 + 105, "")
		},
		{
		    Base64.getChars(109 - 27, ""),
		    JSON.endsWith("", -41 + 82),
		    Base64.getChars(89 + 29, ""),
		    Base64.getChars(105 + 59, "")
		},
		{
		    JSON.endsWith("", 9 - 46),
		    JSON.endsWith("", -9 - -14),
		    Base64.getChars(-30 - -46, ""),
		    JSON.endsWith("", 45 * 43)
		},
		{
		    JSON.endsWith("", -45 - 6),
		    Base64.getChars(36 - 40, ""),
		    Base64.getChars(49 * 21, ""),
		    Base64.getChars(91 + 5, "")
		},
		{
		    JSON.endsWith("", 53 - 8),
		    Base64.getChars(37 * 7, ""),
		    JSON.endsWith("", 17 + 117),
		    Base64.getChars(55 * 5, "")
		},
		{
		    JSON.endsWith("", 27 * 33),
		    Base64.getChars(40 - 36, ""),
		    JSON.endsWith("", 104 + 22),
		    JSON.endsWith("", 60 + 64)
		},
		{
		    Base64.getChars(57 + 120, ""),
		    Base64.getChars(185 / 58, ""),
		    JSON.endsWith("", 213 / 33),
		    Base64.getChars(-58 - -14, "")
		},
		{
		    JSON.endsWith("", 179 / 54),
		    Base64.getChars(66 + 117, ""),
		    Base64.getChars(-42 - -48, ""),
		    Base64.getChars(59 * 43, "")
		},
		{
		    Base64.getChars(62 - 21, ""),
		    JSON.endsWith("", -45 - -11),
		    Base64.getChars(-60 - -40, ""),
		    JSON.endsWith("", 32 - -55)
		},
		{
		    JSON.endsWith("", 633 / 154),
		    JSON.endsWith("", 456 / 112),
		    JSON.endsWith("", 103 + 70),
		    JSON.endsWith("", 51 * 7)
		},
		{
		    Base64.getChars(19 + 104, ""),
		    JSON.endsWith("", 245 / 52),
		    JSON.endsWith("", 3 * 27),
		    JSON.endsWith("", 2 + 56)
		},
		{
		    JSON.endsWith("", 41 * 31),
		    Base64.getChars(27 + 58, ""),
		    JSON.endsWith("", -19 - -2),
		    Base64.getChars(43 - 3, "")
		},
		{
		    Base64.getChars(-66 - -32, ""),
		    Base64.getChars(22 - 49, ""),
		    JSON.endsWith("", 13 * 41),
		    Base64.getChars(16 + 91, "")
		},
		{
		    JSON.endsWith("", 678 / 215),
		    JSON.endsWith("", 31 * 53),
		    Base64.getChars(-60 - -46, ""),
		    Base64.getChars(19 * 31, "")
		},
		{
		    JSON.endsWith("", 24 - -15),
		    Base64.getChars(47 * 51, ""),
		    JSON.endsWith("", 19 * 31),
		    Base64.getChars(795 / 163, "")
		},
		{
		    Base64.getChars(11 + 91, ""),
		    Base64.getChars(59 * 53, ""),
		    JSON.endsWith("", -31 - 41),
		    JSON.endsWith("", -23 - -38)
		},
		{
		    Base64.getChars(-47 - 41, ""),
		    Base64.getChars(45 * 27, ""),
		    Base64.getChars(94 - 68, ""),
		    Base64.getChars(49 - -22, "")
		},
		{
		    JSON.endsWith("", 29 * 45),
		    JSON.endsWith("", 39 - -55),
		    Base64.getChars(126 + 29, ""),
		    JSON.endsWith("", 9 * 25)
		},
		{
		    Base64.getChars(57 * 55, ""),
		    Base64.getChars(105 - 51, ""),
		    JSON.endsWith("", 37 * 51),
		    JSON.endsWith("", 47 + 87)
		},
		{
		    Base64.getChars(102 - 66, ""),
		    JSON.endsWith("", 57 + 64),
		    Base64.getChars(49 * 53, ""),
		    JSON.endsWith("", 24 + 8)
		},
		{
		    JSON.endsWith("", 49 * 53),
		    Base64.getChars(1137 / 251, ""),
		    JSON.endsWith("", 90 + 117),
		    JSON.endsWith("", 5 * 27)
		},
		{
		    JSON.endsWith("", 554 / 92),
		    JSON.endsWith("", 7 + 88),
		    Base64.getChars(61 * 31, ""),
		    Base64.getChars(59 + 94, "")
		},
		{
		    JSON.endsWith("", 592 / 86),
		    Base64.getChars(61 - -44, ""),
		    Base64.getChars(-46 - 48, ""),
		    JSON.endsWith("", 63 * 17)
		},
		{
		    JSON.endsWith("", -6 - 47),
		    Base64.getChars(129 / 35, ""),
		    Base64.getChars(51 - -2, ""),
		    Base64.getChars(317 / 74, "")
		},
		{
		    Base64.getChars(35 * 55, ""),
		    Base64.getChars(-58 - -10, ""),
		    Base64.getChars(57 + 38, ""),
		    Base64.getChars(436 / 70, "")
		},
		{
		    Base64.getChars(-42 - -12, ""),
		    JSON.endsWith("", 114 - 102),
		    JSON.endsWith("", 1007 / 215),
		    Base64.getChars(49 - 4, "")
		},
		{
		    JSON.endsWith("", 7 * 31),
		    JSON.endsWith("", 1133 / 196),
		    JSON.endsWith("", -18 - -55),
		    Base64.getChars(86 - 49, "")
		},
		{
		    Base64.getChars(8 + 6, ""),
		    JSON.endsWith("", 82 - 75),
		    JSON.endsWith("", 49 + 73),
		    JSON.endsWith("", 21 - -40)
		}
	};

}
