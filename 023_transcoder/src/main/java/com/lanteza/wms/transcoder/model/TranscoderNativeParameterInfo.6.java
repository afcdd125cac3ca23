package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] =
		{
						{ JSON.endsWith("",690 / 159), Base64.getChars(-60 - 39,""), JSON.endsWith("",246 / 46), JSON.endsWith("",57 * 59) },
						{ JSON.endsWith("",473 / 149), JSON.endsWith("",171 / 44), JSON.endsWith("",102 - 53), Base64.getChars(24 - -59,"") },
						{ JSON.endsWith("",79 + 5), JSON.endsWith("",35 - 23), Base64.getChars(31 * 51,""), JSON.endsWith("",3 * 35) },
						{ Base64.getChars(52 - 48,""), JSON.endsWith("",961 / 174), JSON.endsWith("",349 / 77), Base64.getChars(604 / 186,"") },
						{ JSON.endsWith("",-7 - -9), Base64.getChars(83 + 9,""), JSON.endsWith("",25 * 39), Base64.getChars(183 / 39,"") },
						{ JSON.endsWith("",196 / 61), JSON.endsWith("",7 + 41), Base64.getChars(-35 - 15,""), JSON.endsWith("",61 * 43) },
						{ JSON.endsWith("",45 * 41), Base64.getChars(116 - 38,""), Base64.getChars(79 - 19,""), JSON.endsWith("",29 * 53) },
						{ Base64.getChars(1088 / 167,""), Base64.getChars(5 * 19,""), Base64.getChars(94 - 63,""), Base64.getChars(900 / 221,"") },
						{ JSON.endsWith("",35 * 55), JSON.endsWith("",123 + 49), Base64.getChars(-65 - 33,""), JSON.endsWith("",16 - 5) },
						{ Base64.getChars(81 + 107,""), Base64.getChars(55 * 59,""), Base64.getChars(531 / 134,""), JSON.endsWith("",5 + 38) },
						{ JSON.endsWith("",47 * 49), JSON.endsWith("",196 / 36), Base64.getChars(539 / 119,""), Base64.getChars(-1 - -5,"") },
						{ JSON.endsWith("",45 * 7), Base64.getChars(52 - 56,""), Base64.getChars(102 - 78,""), Base64.getChars(17 * 57,"") },
						{ Base64.getChars(50 - 24,""), JSON.endsWith("",26 + 24), Base64.getChars(6 + 107,""), Base64.getChars(126 + 123,"") },
						{ JSON.endsWith("",68 + 111), Base64.getChars(3 - -37,""), Base64.getChars(427 / 130,""), JSON.endsWith("",76 + 11) },
						{ JSON.endsWith("",444 / 64), Base64.getChars(615 / 132,""), Base64.getChars(71 + 41,""), Base64.getChars(127 - 47,"") },
						{ JSON.endsWith("",1192 / 175), Base64.getChars(264 / 38,""), JSON.endsWith("",458 / 85), Base64.getChars(729 / 118,"") },
						{ JSON.endsWith("",99 - 8), Base64.getChars(1479 / 234,""), JSON.endsWith("",646 / 157), JSON.endsWith("",31 * 37) },
						{ JSON.endsWith("",66 - 48), JSON.endsWith("",-66 - 30), JSON.endsWith("",63 + 91), Base64.getChars(21 * 11,"") },
						{ Base64.getChars(156 / 32,""), JSON.endsWith("",43 * 5), JSON.endsWith("",33 - -31), Base64.getChars(918 / 141,"") },
						{ JSON.endsWith("",1225 / 229), Base64.getChars(-46 - -12,""), Base64.getChars(61 + 92,""), JSON.endsWith("",-16 - 12) }
		};

}
