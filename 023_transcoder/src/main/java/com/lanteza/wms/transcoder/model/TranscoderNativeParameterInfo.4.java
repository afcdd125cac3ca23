package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{

	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "";

	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = new String[][]
	{
		{Base64.getChars(10 + 6, "")       ,JSON.endsWith("", 1177 / 193)  ,Base64.getChars(30 + 6, "")   ,JSON.endsWith("", -39 - 47)      },
		{Base64.getChars(1389 / 206, "")   ,JSON.endsWith("", 37 * 47)     ,JSON.endsWith("", 27 * 43)    ,JSON.endsWith("", 37 * 61)       },
		{JSON.endsWith("", 119 + 11)       ,Base64.getChars(-13 - -59, "") ,Base64.getChars(6 + 69, "")   ,JSON.endsWith("", 15 * 19)       },
		{JSON.endsWith("", 63 * 19)        ,JSON.endsWith("", -44 - -53)   ,Base64.getChars(33 * 9, "")   ,Base64.getChars(-37 + 113, "")   },
		{Base64.getChars(4 + 126, "")      ,Base64.getChars(432 / 73, "")  ,Base64.getChars(851 / 174, ""),Base64.getChars(32 - -18, "")    },
		{JSON.endsWith("", 909 / 223)      ,Base64.getChars(747 / 117, "") ,JSON.endsWith("", 858 / 218)  ,JSON.endsWith("", 27 * 7)        },
		{JSON.endsWith("", 720 / 121)      ,JSON.endsWith("", 445 / 94)    ,JSON.endsWith("", 237 / 42)   ,JSON.endsWith("", -17 + 118)     },
		{JSON.endsWith("", 531 / 90)       ,JSON.endsWith("", 39 * 25)     ,Base64.getChars(31 * 17, "")  ,Base64.getChars(24 - -10, "")    }
	};

	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = new String[][]
	{
		{Base64.getChars(1453 / 216, "")   ,Base64.getChars(301 / 59, "")  ,JSON.endsWith("", 80 + 61)    ,Base64.getChars(1123 / 195, "")  },
		{JSON.endsWith("", 112 + 18)       ,JSON.endsWith("", 393 / 58)    ,JSON.endsWith("", 69 - 67)    ,JSON.endsWith("", 1570 / 244)    },
		{JSON.endsWith("", 117 - 60)       ,Base64.getChars(-48 - -40, "") ,JSON.endsWith("", 15 * 39)    ,JSON.endsWith("", 347 / 67)      },
		{JSON.endsWith("", 19 - 5)         ,JSON.endsWith("", 170 / 36)    ,JSON.endsWith("", 41 - 58)    ,JSON.endsWith("", 39 * 23)       },
		{Base64.getChars(95 + 24, "")      ,JSON.endsWith("", 1213 / 227)  ,JSON.endsWith("", 121 + 99)   ,JSON.endsWith("", 55 + 91)       },
		{Base64.getChars(119 - 10, "")     ,JSON.endsWith("", -20 - 63)    ,JSON.endsWith("", 21 - 56)    ,Base64.getChars(-40 - -37, "")   },
		{Base64.getChars(137 / 34, "")     ,Base64.getChars(43 * 57, "")   ,JSON.endsWith("", 39 * 15)    ,JSON.endsWith("", 104 + 52)      },
		{Base64.getChars(1482 / 244, "")   ,Base64.getChars(56 - -7, "")   ,JSON.endsWith("", 833 / 184)  ,Base64.getChars(110 - 109, "")   },
		{JSON.endsWith("", 87 + 101)       ,JSON.endsWith("", 313 / 78)    ,JSON.endsWith("", 57 * 31)    ,JSON.endsWith("", -52 - 50)      },
		{Base64.getChars(103 + 77, "")     ,Base64.getChars(875 / 157, "") ,Base64.getChars(63 * 17, "")  ,Base64.getChars(82 + 95, "")     },
		{Base64.getChars(3 * 41, "")       ,JSON.endsWith("", 47 * 35)     ,JSON.endsWith("", 29 * 35)    ,Base64.getChars(270 / 63, "")    },
		{JSON.endsWith("", -58 - 11)       ,Base64.getChars(310 / 80, "")  ,Base64.getChars(21 * 51, "")  ,Base64.getChars(65 - 9, "")      },
		{JSON.endsWith("", 808 / 192)      ,Base64.getChars(66 + 21, "")   ,JSON.endsWith("", 505 / 113)  ,JSON.endsWith("", -41 - 13)      },
		{Base64.getChars(-3 - 33, "")      ,JSON.endsWith("", -65 - 46)    ,JSON.endsWith("", 101 + 97)   ,Base64.getChars(493 / 84, "")    },
		{JSON.endsWith("", -66 - -35)      ,Base64.getChars(41 * 47, "")   ,JSON.endsWith("", 5 + 10)     ,Base64.getChars(21 + 67, "")     },
		{JSON.endsWith("", 46 - -32)       ,JSON.endsWith("", 15 * 25)     ,Base64.getChars(1315 / 200, ""),Base64.getChars(-43 - -7, "")   }
	};

	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = new String[][]
   	{
   		{Base64.getChars(418 / 133, "")    ,Base64.getChars(23 - -29, "")  ,Base64.getChars(-34 - -38, ""),JSON.endsWith("", 346 / 101)     },
   		{JSON.endsWith("", 665 / 161)      ,Base64.getChars(27 * 43, "")   ,JSON.endsWith("", 5 * 41)     ,Base64.getChars(16 - -44, "")    },
   		{Base64.getChars(57 - 18, "")      ,JSON.endsWith("", -48 - -4)    ,JSON.endsWith("", 799 / 208)  ,JSON.endsWith("", 37 * 11)       },
   		{Base64.getChars(1153 / 200, "")   ,Base64.getChars(35 * 47, "")   ,Base64.getChars(1210 / 254, ""),JSON.endsWith("", 13 * 45)      },
   		{Base64.getChars(-51 + 109, "")    ,JSON.endsWith("", 18 + 119)    ,Base64.getChars(77 - 21, "")  ,JSON.endsWith("", 28 - 8)        },
   		{Base64.getChars(19 + 117, "")     ,Base64.getChars(49 + 96, "")   ,JSON.endsWith("", 476 / 106)  ,Base64.getChars(43 * 43, "")     },
   		{JSON.endsWith("", 1201 / 224)     ,Base64.getChars(-12 - 44, "")  ,Base64.getChars(917 / 207, ""),JSON.endsWith("", 88 + 94)       },
   		{JSON.endsWith("", 56 - -5)        ,JSON.endsWith("", 725 / 181)   ,Base64.getChars(274 / 51, "") ,JSON.endsWith("", 672 / 194)     },
   		{Base64.getChars(39 * 57, "")      ,JSON.endsWith("", 53 * 17)     ,JSON.endsWith("", 97 + 22)    ,Base64.getChars(-9 - -23, "")    },
   		{JSON.endsWith("", 41 - 8)         ,JSON.endsWith("", 31 + 100)    ,JSON.endsWith("", 66 + 59)    ,Base64.getChars(709 / 124, "")   },
   		{JSON.endsWith("", 19 * 35)        ,Base64.getChars(411 / 121, "") ,Base64.getChars(954 / 191, ""),JSON.endsWith("", 23 * 63)       },
   		{Base64.getChars(59 - 4, "")       ,Base64.getChars(1345 / 214, ""),Base64.getChars(101 + 70, "") ,JSON.endsWith("", 51 * 45)       },
   		{Base64.getChars(638 / 135, "")    ,JSON.endsWith("", 13 * 17)     ,Base64.getChars(109 - 92, "") ,Base64.getChars(7 - 31, "")      },
   		{Base64.getChars(-47 - -7, "")     ,Base64.getChars(35 * 39, "")   ,JSON.endsWith("", 63 * 13)    ,JSON.endsWith("", -61 - -6)      },
   		{JSON.endsWith("", 39 * 53)        ,Base64.getChars(629 / 108, "") ,Base64.getChars(-15 - -2, "") ,Base64.getChars(103 + 27, "")    },
   		{JSON.endsWith("", 25 * 7)         ,JSON.endsWith("", 104 + 61)    ,Base64.getChars(61 * 21, "")  ,JSON.endsWith("", 126 + 66)      },
   		{JSON.endsWith("", -5 - -46)       ,Base64.getChars(57 - -60, "")  ,JSON.endsWith("", 57 - -21)   ,Base64.getChars(5 * 39, "")      },
   		{JSON.endsWith("", 70 + 69)        ,Base64.getChars(557 / 105, "") ,Base64.getChars(657 / 179, ""),JSON.endsWith("", 39 * 15)       },
   		{JSON.endsWith("", 5 * 37)         ,Base64.getChars(9 + 86, "")    ,Base64.getChars(97 - 4, "")   ,JSON.endsWith("", -19 - -41)     },
   		{Base64.getChars(634 / 160, "")    ,Base64.getChars(-19 - -5, "")  ,JSON.endsWith("", 51 * 55)    ,JSON.endsWith("", 21 - -61)      },
   		{Base64.getChars(1448 / 244, "")   ,Base64.getChars(530 / 122, "") ,JSON.endsWith("", 2 + 36)     ,JSON.endsWith("", 396 / 80)      },
   		{Base64.getChars(29 * 11, "")      ,Base64.getChars(103 - 50, "")  ,JSON.endsWith("", 761 / 152)  ,Base64.getChars(675 / 116, "")   }
   	};


}
