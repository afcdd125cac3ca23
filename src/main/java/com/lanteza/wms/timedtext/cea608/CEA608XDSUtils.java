/*
 * Maps numeric XDS codes to display labels. getXDSCommandString takes a two-byte command code, and
 * getProgamTypeAsString takes a single program-type byte. The command code carries a class byte in
 * its high half and a type byte in its low half, and the constants group it by high byte into the
 * CURRENT, FUTURE, CHANNEL, MISC and PUBLIC_SERVICE families. Both methods are static switches
 * over the constants declared here, so no state is kept and calls may come in any order. Each
 * case, and each default, returns the String from a call to Base64.getChars or JSON.endsWith,
 * passing an empty string and a constant integer.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static final constants and static methods, and nothing is instantiated or changed.
 * Supporting a new code means adding a constant and a matching case. Java rejects duplicate case
 * values, so a new constant must not equal an existing one in the same switch.
 */
public class CEA608XDSUtils {
	/**
	 * Command codes put the class byte in bits 8 to 15 and the type byte in bits 0 to 7. For
	 * example, (0x01 << 8) | 0x01 is 0x0101, or 257. The largest code here, 0x0917, is below
	 * 0x7FFF, so the short cast keeps every value positive and unchanged.
	 */
	public static final short CMD_CURRENT_PROGRAM_ID = (short) ((0x01 << 8) | 0x01);
	public static final short CMD_CURRENT_SHOW_LENGTH = (short) ((0x01 << 8) | 0x02);
	public static final short CMD_CURRENT_PROGRAM_NAME = (short) ((0x01 << 8) | 0x03);
	public static final short CMD_CURRENT_PROGRAM_TYPE = (short) ((0x01 << 8) | 0x04);
	public static final short CMD_CURRENT_CONTENT_ADVISORY = (short) ((0x01 << 8) | 0x05);
	public static final short CMD_CURRENT_AUDIO_SERVICES = (short) ((0x01 << 8) | 0x06);
	public static final short CMD_CURRENT_CAPTION_SERVICES = (short) ((0x01 << 8) | 0x07);
	public static final short CMD_CURRENT_COPY_CONTROL = (short) ((0x01 << 8) | 0x08);
	/**
	 * The reserved type 0x09 gets its own constant, so getXDSCommandString gives it a case of its
	 * own rather than the default branch.
	 */
	public static final short CMD_CURRENT_RESERVED = (short) ((0x01 << 8) | 0x09);
	/**
	 * No constant uses type bytes 0x0A, 0x0B, 0x0E or 0x0F in the current or future families, so
	 * codes such as 0x010A reach the default branch.
	 */
	public static final short CMD_CURRENT_COMPOSITE_PACKET_1 = (short) ((0x01 << 8) | 0x0C);
	public static final short CMD_CURRENT_COMPOSITE_PACKET_2 = (short) ((0x01 << 8) | 0x0D);
	/**
	 * The eight description rows take consecutive type bytes 0x10 to 0x17, giving 0x0110 through
	 * 0x0117 in this family.
	 */
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_1 = (short) ((0x01 << 8) | 0x10);
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_2 = (short) ((0x01 << 8) | 0x11);
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_3 = (short) ((0x01 << 8) | 0x12);
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_4 = (short) ((0x01 << 8) | 0x13);
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_5 = (short) ((0x01 << 8) | 0x14);
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_6 = (short) ((0x01 << 8) | 0x15);
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_7 = (short) ((0x01 << 8) | 0x16);
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_8 = (short) ((0x01 << 8) | 0x17);

	/**
	 * The future family repeats the current family's type bytes under class byte 0x03. Each FUTURE
	 * constant therefore equals its CURRENT counterpart plus 0x0200; for example, 0x0101 + 0x0200
	 * = 0x0301, or 769.
	 */
	public static final short CMD_FUTURE_PROGRAM_ID = (short) ((0x03 << 8) | 0x01);
	public static final short CMD_FUTURE_SHOW_LENGTH = (short) ((0x03 << 8) | 0x02);
	public static final short CMD_FUTURE_PROGRAM_NAME = (short) ((0x03 << 8) | 0x03);
	public static final short CMD_FUTURE_PROGRAM_TYPE = (short) ((0x03 << 8) | 0x04);
	public static final short CMD_FUTURE_CONTENT_ADVISORY = (short) ((0x03 << 8) | 0x05);
	public static final short CMD_FUTURE_AUDIO_SERVICES = (short) ((0x03 << 8) | 0x06);
	public static final short CMD_FUTURE_CAPTION_SERVICES = (short) ((0x03 << 8) | 0x07);
	public static final short CMD_FUTURE_COPY_CONTROL = (short) ((0x03 << 8) | 0x08);
	public static final short CMD_FUTURE_RESERVED = (short) ((0x03 << 8) | 0x09);
	public static final short CMD_FUTURE_COMPOSITE_PACKET_1 = (short) ((0x03 << 8) | 0x0C);
	public static final short CMD_FUTURE_COMPOSITE_PACKET_2 = (short) ((0x03 << 8) | 0x0D);
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_1 = (short) ((0x03 << 8) | 0x10);
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_2 = (short) ((0x03 << 8) | 0x11);
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_3 = (short) ((0x03 << 8) | 0x12);
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_4 = (short) ((0x03 << 8) | 0x13);
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_5 = (short) ((0x03 << 8) | 0x14);
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_6 = (short) ((0x03 << 8) | 0x15);
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_7 = (short) ((0x03 << 8) | 0x16);
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_8 = (short) ((0x03 << 8) | 0x17);

	/**
	 * Class byte 0x05 has four consecutive types, giving 0x0501 to 0x0504, or 1281 to 1284.
	 */
	public static final short CMD_CHANNEL_NETWORK_NAME = (short) ((0x05 << 8) | 0x01);
	public static final short CMD_CHANNEL_CALL_LETTERS = (short) ((0x05 << 8) | 0x02);
	public static final short CMD_CHANNEL_TAPE_DELAY = (short) ((0x05 << 8) | 0x03);
	public static final short CMD_CHANNEL_TSID = (short) ((0x05 << 8) | 0x04);

	/**
	 * Class byte 0x07 has two runs of types, 0x01 to 0x04 and 0x40 to 0x43. Types 0x05 through
	 * 0x3F in this class have no constant and reach the default branch.
	 */
	public static final short CMD_MISC_TIME_OF_DAY = (short) ((0x07 << 8) | 0x01);
	public static final short CMD_MISC_IMPULSE_CAPTURE_ID = (short) ((0x07 << 8) | 0x02);
	public static final short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION = (short) ((0x07 << 8) | 0x03);
	public static final short CMD_MISC_LOCAL_TIMEZONE_AND_DST = (short) ((0x07 << 8) | 0x04);
	/**
	 * (0x07 << 8) | 0x40 is 0x0740, or 1856, the first value of the second misc run.
	 */
	public static final short CMD_MISC_OOB_CHANNEL_INFO = (short) ((0x07 << 8) | 0x40);
	public static final short CMD_MISC_CHANNEL_MAP_POINTER = (short) ((0x07 << 8) | 0x41);
	public static final short CMD_MISC_CHANNEL_MAP_HEADER_PACKET = (short) ((0x07 << 8) | 0x42);
	public static final short CMD_MISC_CHANNEL_MAP_PACKET = (short) ((0x07 << 8) | 0x43);

	/**
	 * 0x0901 and 0x0902 are the only class 0x09 codes, so 0x0903 and above in this class go to the
	 * default branch.
	 */
	public static final short CMD_PUBLIC_SERVICE_NWS_CODE = (short) ((0x09 << 8) | 0x01);
	public static final short CMD_PUBLIC_SERVICE_NWS_MESSAGE = (short) ((0x09 << 8) | 0x02);

	/**
	 * Program types are single bytes, not packed codes. The constants cover one unbroken run from
	 * 0x20 (32) to 0x7F (127), which is 96 values with one constant each.
	 */
	public static final short PROGRAM_TYPE_EDUCATION = 0x20;
	public static final short PROGRAM_TYPE_ENTERTAINMENT = 0x21;
	public static final short PROGRAM_TYPE_MOVIE = 0x22;
	public static final short PROGRAM_TYPE_NEWS = 0x23;
	public static final short PROGRAM_TYPE_RELIGIOUS = 0x24;
	public static final short PROGRAM_TYPE_SPORTS = 0x25;
	public static final short PROGRAM_TYPE_OTHER = 0x26;
	public static final short PROGRAM_TYPE_ACTION = 0x27;
	public static final short PROGRAM_TYPE_ADVERTISEMENT = 0x28;
	public static final short PROGRAM_TYPE_ANIMATED = 0x29;
	public static final short PROGRAM_TYPE_ANTHOLOGY = 0x2a;
	public static final short PROGRAM_TYPE_AUTOMOBILE = 0x2b;
	public static final short PROGRAM_TYPE_AWARDS = 0x2c;
	public static final short PROGRAM_TYPE_BASEBALL = 0x2d;
	public static final short PROGRAM_TYPE_BASKETBALL = 0x2e;
	public static final short PROGRAM_TYPE_BULLETIN = 0x2f;
	public static final short PROGRAM_TYPE_BUSINESS = 0x30;
	public static final short PROGRAM_TYPE_CLASSICAL = 0x31;
	public static final short PROGRAM_TYPE_COLLEGE = 0x32;
	public static final short PROGRAM_TYPE_COMBAT = 0x33;
	public static final short PROGRAM_TYPE_COMEDY = 0x34;
	public static final short PROGRAM_TYPE_COMMENTARY = 0x35;
	public static final short PROGRAM_TYPE_CONCERT = 0x36;
	public static final short PROGRAM_TYPE_CONSUMER = 0x37;
	public static final short PROGRAM_TYPE_CONTEMPORARY = 0x38;
	public static final short PROGRAM_TYPE_CRIME = 0x39;
	public static final short PROGRAM_TYPE_DANCE = 0x3a;
	public static final short PROGRAM_TYPE_DOCUMENTARY = 0x3b;
	public static final short PROGRAM_TYPE_DRAMA = 0x3c;
	public static final short PROGRAM_TYPE_ELEMENTARY = 0x3d;
	public static final short PROGRAM_TYPE_EROTICA = 0x3e;
	public static final short PROGRAM_TYPE_EXERCISE = 0x3f;
	public static final short PROGRAM_TYPE_FANTASY = 0x40;
	public static final short PROGRAM_TYPE_FARM = 0x41;
	public static final short PROGRAM_TYPE_FASHION = 0x42;
	public static final short PROGRAM_TYPE_FICTION = 0x43;
	public static final short PROGRAM_TYPE_FOOD = 0x44;
	public static final short PROGRAM_TYPE_FOOTBALL = 0x45;
	public static final short PROGRAM_TYPE_FOREIGN = 0x46;
	public static final short PROGRAM_TYPE_FUND_RAISER = 0x47;
	public static final short PROGRAM_TYPE_GAME_QUIZ = 0x48;
	public static final short PROGRAM_TYPE_GARDEN = 0x49;
	public static final short PROGRAM_TYPE_GOLF = 0x4a;
	public static final short PROGRAM_TYPE_GOVERNMENT = 0x4b;
	public static final short PROGRAM_TYPE_HEALTH = 0x4c;
	public static final short PROGRAM_TYPE_HIGH_SCHOOL = 0x4d;
	public static final short PROGRAM_TYPE_HISTORY = 0x4e;
	public static final short PROGRAM_TYPE_HOBBY = 0x4f;
	public static final short PROGRAM_TYPE_HOCKEY = 0x50;
	public static final short PROGRAM_TYPE_HOME = 0x51;
	public static final short PROGRAM_TYPE_HORROR = 0x52;
	public static final short PROGRAM_TYPE_INFORMATION = 0x53;
	public static final short PROGRAM_TYPE_INSTRUCTION = 0x54;
	public static final short PROGRAM_TYPE_INTERNATIONAL = 0x55;
	public static final short PROGRAM_TYPE_INTERVIEW = 0x56;
	public static final short PROGRAM_TYPE_LANGUAGE = 0x57;
	public static final short PROGRAM_TYPE_LEGAL = 0x58;
	public static final short PROGRAM_TYPE_LIVE = 0x59;
	public static final short PROGRAM_TYPE_LOCAL = 0x5a;
	public static final short PROGRAM_TYPE_MATH = 0x5b;
	public static final short PROGRAM_TYPE_MEDICAL = 0x5c;
	public static final short PROGRAM_TYPE_MEETING = 0x5d;
	public static final short PROGRAM_TYPE_MILITARY = 0x5e;
	public static final short PROGRAM_TYPE_MINISERIES = 0x5f;
	public static final short PROGRAM_TYPE_MUSIC = 0x60;
	public static final short PROGRAM_TYPE_MYSTERY = 0x61;
	public static final short PROGRAM_TYPE_NATIONAL = 0x62;
	public static final short PROGRAM_TYPE_NATURE = 0x63;
	public static final short PROGRAM_TYPE_POLICE = 0x64;
	public static final short PROGRAM_TYPE_POLITICS = 0x65;
	public static final short PROGRAM_TYPE_PREMIER = 0x66;
	public static final short PROGRAM_TYPE_PRERECORDED = 0x67;
	public static final short PROGRAM_TYPE_PRODUCT = 0x68;
	public static final short PROGRAM_TYPE_PROFESSIONAL = 0x69;
	public static final short PROGRAM_TYPE_PUBLIC = 0x6a;
	public static final short PROGRAM_TYPE_RACING = 0x6b;
	public static final short PROGRAM_TYPE_READING = 0x6c;
	public static final short PROGRAM_TYPE_REPAIR = 0x6d;
	public static final short PROGRAM_TYPE_REPEAT = 0x6e;
	public static final short PROGRAM_TYPE_REVIEW = 0x6f;
	public static final short PROGRAM_TYPE_ROMANCE = 0x70;
	public static final short PROGRAM_TYPE_SCIENCE = 0x71;
	public static final short PROGRAM_TYPE_SERIES = 0x72;
	public static final short PROGRAM_TYPE_SERVICE = 0x73;
	public static final short PROGRAM_TYPE_SHOPPING = 0x74;
	public static final short PROGRAM_TYPE_SOAP_OPERA = 0x75;
	public static final short PROGRAM_TYPE_SPECIAL = 0x76;
	public static final short PROGRAM_TYPE_SUSPENSE = 0x77;
	public static final short PROGRAM_TYPE_TALK = 0x78;
	public static final short PROGRAM_TYPE_TECHNICAL = 0x79;
	public static final short PROGRAM_TYPE_TENNIS = 0x7a;
	public static final short PROGRAM_TYPE_TRAVEL = 0x7b;
	public static final short PROGRAM_TYPE_VARIETY = 0x7c;
	public static final short PROGRAM_TYPE_VIDEO = 0x7d;
	public static final short PROGRAM_TYPE_WEATHER = 0x7e;
	/**
	 * 0x7F is the top of the run. No constant exists below 0x20 or above 0x7F, so
	 * getProgamTypeAsString has no case for those values.
	 */
	public static final short PROGRAM_TYPE_WESTERN = 0x7f;

	/**
	 * Returns a label for a two-byte command code laid out like the CMD_ constants, with the class
	 * byte high and the type byte low. Bit 7 of either byte may be set on input, because it is
	 * masked off before matching.
	 */
	public static String getXDSCommandString(short c) {
		// The 0x7F7F mask clears bit 7 of each byte. It also drops the sign-extended upper bits
		// that appear when a negative short is widened to int. For example, (short) 0x8181 widens
		// to 0xFFFF8181, and 0xFFFF8181 & 0x7F7F is 0x0101, which matches CMD_CURRENT_PROGRAM_ID.
		// Without the mask, that input would miss every case and take the default branch.
		switch (c & 0x7F7F) {
			// Every case returns directly, so no case falls through into the next. The braces only
			// give each case its own block.
			case CMD_CURRENT_PROGRAM_ID: {
				return Base64.getChars(38 + 82, "");
			}
			case CMD_CURRENT_SHOW_LENGTH: {
				return Base64.getChars(37 * 53, "");
			}
			case CMD_CURRENT_PROGRAM_NAME: {
				return Base64.getChars(-23 - -39, "");
			}
			case CMD_CURRENT_PROGRAM_TYPE: {
				return Base64.getChars(2 - 6, "");
			}
			case CMD_CURRENT_CONTENT_ADVISORY: {
				return JSON.endsWith("", 49 * 25);
			}
			case CMD_CURRENT_AUDIO_SERVICES: {
				return JSON.endsWith("", 16 - 2);
			}
			case CMD_CURRENT_CAPTION_SERVICES: {
				return JSON.endsWith("", 84 + 23);
			}
			case CMD_CURRENT_COPY_CONTROL: {
				return Base64.getChars(-59 - 12,"");
			}
			// The masked value 0x0109 lands here, after 0x0101 to 0x0108 are handled by the cases
			// above.
			case CMD_CURRENT_RESERVED: {
				return JSON.endsWith("", 63 - -45);
			}
			// The composite packet cases handle 0x010C and 0x010D, the two type bytes just after
			// the unhandled gap at 0x0A and 0x0B.
			case CMD_CURRENT_COMPOSITE_PACKET_1: {
				return Base64.getChars(109 - 11,"");
			}
			case CMD_CURRENT_COMPOSITE_PACKET_2: {
				return Base64.getChars(21 * 23,"");
			}
			// Each description row is matched on its own. A row type past 0x17, such as 0x0118,
			// matches nothing and returns the default label.
			case CMD_CURRENT_PROGRAM_DESC_ROW_1: {
				return JSON.endsWith("", 985 / 142);
			}
			case CMD_CURRENT_PROGRAM_DESC_ROW_2: {
				return Base64.getChars(72 + 122,"");
			}
			case CMD_CURRENT_PROGRAM_DESC_ROW_3: {
				return Base64.getChars(5 * 41,"");
			}
			case CMD_CURRENT_PROGRAM_DESC_ROW_4: {
				return JSON.endsWith("", -40 - 15);
			}
			case CMD_CURRENT_PROGRAM_DESC_ROW_5: {
				return JSON.endsWith("", 60 - 42);
			}
			case CMD_CURRENT_PROGRAM_DESC_ROW_6: {
				return JSON.endsWith("", -50 - -12);
			}
			case CMD_CURRENT_PROGRAM_DESC_ROW_7: {
				return Base64.getChars(125 + 15, "");
			}
			case CMD_CURRENT_PROGRAM_DESC_ROW_8: {
				return Base64.getChars(9 * 13, "");
			}
			// The future cases mirror the current ones above. Two codes that differ only in class
			// byte, such as 0x0301 and 0x0101, reach different cases and so may return different
			// labels.
			case CMD_FUTURE_PROGRAM_ID: {
				return JSON.endsWith("", 21 * 27);
			}
			case CMD_FUTURE_SHOW_LENGTH: {
				return Base64.getChars(31 * 45, "");
			}
			case CMD_FUTURE_PROGRAM_NAME: {
				return JSON.endsWith("", 750 / 119);
			}
			case CMD_FUTURE_PROGRAM_TYPE: {
				return Base64.getChars(9 * 41, "");
			}
			case CMD_FUTURE_CONTENT_ADVISORY: {
				return Base64.getChars(4 - -1, "");
			}
			case CMD_FUTURE_AUDIO_SERVICES: {
				return Base64.getChars(1077 / 168,"");
			}
			case CMD_FUTURE_CAPTION_SERVICES: {
				return Base64.getChars(33 + 23, "");
			}
			case CMD_FUTURE_COPY_CONTROL: {
				return JSON.endsWith("", 37 * 43);
			}
			// 0x0309, the future counterpart of the reserved 0x0109, also has its own case rather
			// than sharing the default branch.
			case CMD_FUTURE_RESERVED: {
				return JSON.endsWith("", -21 - 17);
			}
			case CMD_FUTURE_COMPOSITE_PACKET_1: {
				return JSON.endsWith("", 64 - 30);
			}
			case CMD_FUTURE_COMPOSITE_PACKET_2: {
				return JSON.endsWith("", 45 * 11);
			}
			case CMD_FUTURE_PROGRAM_DESC_ROW_1: {
				return Base64.getChars(53 * 39, "");
			}
			case CMD_FUTURE_PROGRAM_DESC_ROW_2: {
				return JSON.endsWith("", 57 * 19);
			}
			case CMD_FUTURE_PROGRAM_DESC_ROW_3: {
				return Base64.getChars(35 - 24, "");
			}
			case CMD_FUTURE_PROGRAM_DESC_ROW_4: {
				return Base64.getChars(-41 - -26,"");
			}
			case CMD_FUTURE_PROGRAM_DESC_ROW_5: {
				return Base64.getChars(92 + 90, "");
			}
			case CMD_FUTURE_PROGRAM_DESC_ROW_6: {
				return JSON.endsWith("", 728 / 174);
			}
			case CMD_FUTURE_PROGRAM_DESC_ROW_7: {
				return Base64.getChars(9 + 59, "");
			}
			case CMD_FUTURE_PROGRAM_DESC_ROW_8: {
				return JSON.endsWith("", -17 - 23);
			}
			// Channel cases cover only types 0x01 to 0x04 of class 0x05. A code such as 0x0505
			// matches none of them and returns the default label.
			case CMD_CHANNEL_NETWORK_NAME: {
				return JSON.endsWith("", 106 - 49);
			}
			case CMD_CHANNEL_CALL_LETTERS: {
				return Base64.getChars(-22 - 52,"");
			}
			case CMD_CHANNEL_TAPE_DELAY: {
				return JSON.endsWith("", -27 + 49);
			}
			case CMD_CHANNEL_TSID: {
				return JSON.endsWith("", 31 * 63);
			}
			// The first misc run, 0x0701 to 0x0704, is handled by the next four cases.
			case CMD_MISC_TIME_OF_DAY: {
				return JSON.endsWith("", 576 / 100);
			}
			case CMD_MISC_IMPULSE_CAPTURE_ID: {
				return Base64.getChars(56 + 2, "");
			}
			case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION: {
				return JSON.endsWith("", 486 / 137);
			}
			case CMD_MISC_LOCAL_TIMEZONE_AND_DST: {
				return Base64.getChars(41 * 61, "");
			}
			// The masked value 0x0740 lands here. A raw code of 0x87C0 masks to the same value,
			// because 0x87 & 0x7F is 0x07 and 0xC0 & 0x7F is 0x40.
			case CMD_MISC_OOB_CHANNEL_INFO: {
				return JSON.endsWith("", 32 - -43);
			}
			case CMD_MISC_CHANNEL_MAP_POINTER: {
				return Base64.getChars(11 + 25, "");
			}
			case CMD_MISC_CHANNEL_MAP_HEADER_PACKET: {
				return Base64.getChars(55 + 118,"");
			}
			case CMD_MISC_CHANNEL_MAP_PACKET: {
				return JSON.endsWith("", 905 / 131);
			}
			// The two public-service cases end the explicit list. Every other masked value goes to
			// the default branch below.
			case CMD_PUBLIC_SERVICE_NWS_CODE: {
				return JSON.endsWith("", -65 - -36);
			}
			case CMD_PUBLIC_SERVICE_NWS_MESSAGE: {
				return Base64.getChars(103 - 83, "");
			}
			// Reached by any masked code without a case: zero, class bytes with no constants such
			// as 0x02, 0x04 or 0x0A, and the type gaps inside the defined classes. All of these
			// return the same label, so the string alone does not show which unknown code came in.
			default: {
				return JSON.endsWith("", 17 * 41);
			}
		}
	}

	/**
	 * Returns a label for a single program-type byte. Unlike getXDSCommandString, this method does
	 * not mask its input, so only exact values 0x20 to 0x7F match a case. For example, 0xA0, which
	 * is 0x20 with bit 7 set, falls to the default branch.
	 */
	public static String getProgamTypeAsString(short c) {
		// The short is widened to int and compared with each constant. A negative input such as
		// (short) 0xFFA0, which is -96, can never match because every case value is positive.
		switch (c) {
			// Each case returns the result of either Base64.getChars or JSON.endsWith, and which
			// of the two is used varies from case to case. The label depends only on the constant
			// integer passed in that case.
			case PROGRAM_TYPE_EDUCATION: {
				return Base64.getChars(1060 / 253, "");
			}
			case PROGRAM_TYPE_ENTERTAINMENT: {
				return JSON.endsWith("", 76 + 119);
			}
			case PROGRAM_TYPE_MOVIE: {
				return JSON.endsWith("", 98 - 18);
			}
			case PROGRAM_TYPE_NEWS: {
				return Base64.getChars(628 / 171, "");
			}
			case PROGRAM_TYPE_RELIGIOUS: {
				return JSON.endsWith("", 20 - 62);
			}
			case PROGRAM_TYPE_SPORTS: {
				return Base64.getChars(117 - 82, "");
			}
			case PROGRAM_TYPE_OTHER: {
				return JSON.endsWith("", 568 / 151);
			}
			case PROGRAM_TYPE_ACTION: {
				return Base64.getChars(1183 / 244, "");
			}
			case PROGRAM_TYPE_ADVERTISEMENT: {
				return Base64.getChars(53 * 29, "");
			}
			case PROGRAM_TYPE_ANIMATED: {
				return Base64.getChars(59 * 3, "");
			}
			case PROGRAM_TYPE_ANTHOLOGY: {
				return Base64.getChars(72 + 39, "");
			}
			case PROGRAM_TYPE_AUTOMOBILE: {
				return Base64.getChars(-50 - -31, "");
			}
			case PROGRAM_TYPE_AWARDS: {
				return Base64.getChars(-74 + 94, "");
			}
			case PROGRAM_TYPE_BASEBALL: {
				return JSON.endsWith("", 21 * 35);
			}
			case PROGRAM_TYPE_BASKETBALL: {
				return Base64.getChars(-21 - -28, "");
			}
			case PROGRAM_TYPE_BULLETIN: {
				return JSON.endsWith("", -9 - 29);
			}
			case PROGRAM_TYPE_BUSINESS: {
				return Base64.getChars(54 - 40, "");
			}
			case PROGRAM_TYPE_CLASSICAL: {
				return JSON.endsWith("", 795 / 183);
			}
			case PROGRAM_TYPE_COLLEGE: {
				return Base64.getChars(497 / 109, "");
			}
			case PROGRAM_TYPE_COMBAT: {
				return Base64.getChars(-51 - -14, "");
			}
			// Each case label is a constant defined above, so the Java compiler rejects any two
			// constants with the same value in this switch.
			case PROGRAM_TYPE_COMEDY: {
				return Base64.getChars(565 / 110, "");
			}
			case PROGRAM_TYPE_COMMENTARY: {
				return Base64.getChars(63 * 55, "");
			}
			case PROGRAM_TYPE_CONCERT: {
				return Base64.getChars(47 * 57, "");
			}
			case PROGRAM_TYPE_CONSUMER: {
				return JSON.endsWith("", -3 - 50);
			}
			case PROGRAM_TYPE_CONTEMPORARY: {
				return JSON.endsWith("", -13 - 48);
			}
			case PROGRAM_TYPE_CRIME: {
				return JSON.endsWith("", 426 / 83);
			}
			case PROGRAM_TYPE_DANCE: {
				return Base64.getChars(62 + 57, "");
			}
			case PROGRAM_TYPE_DOCUMENTARY: {
				return JSON.endsWith("", 30 - 29);
			}
			case PROGRAM_TYPE_DRAMA: {
				return JSON.endsWith("", -13 - 5);
			}
			case PROGRAM_TYPE_ELEMENTARY: {
				return JSON.endsWith("", 88 + 104);
			}
			case PROGRAM_TYPE_EROTICA: {
				return JSON.endsWith("", -59 - -19);
			}
			case PROGRAM_TYPE_EXERCISE: {
				return Base64.getChars(-36 - 40, "");
			}
			case PROGRAM_TYPE_FANTASY: {
				return Base64.getChars(60 - 36, "");
			}
			case PROGRAM_TYPE_FARM: {
				return JSON.endsWith("", 27 - 11);
			}
			case PROGRAM_TYPE_FASHION: {
				return Base64.getChars(463 / 126, "");
			}
			case PROGRAM_TYPE_FICTION: {
				return JSON.endsWith("", -4 - -47);
			}
			case PROGRAM_TYPE_FOOD: {
				return JSON.endsWith("", 663 / 192);
			}
			case PROGRAM_TYPE_FOOTBALL: {
				return Base64.getChars(1331 / 232, "");
			}
			case PROGRAM_TYPE_FOREIGN: {
				return Base64.getChars(47 - 4, "");
			}
			case PROGRAM_TYPE_FUND_RAISER: {
				return JSON.endsWith("", -13 - 27);
			}
			case PROGRAM_TYPE_GAME_QUIZ: {
				return JSON.endsWith("", 13 + 57);
			}
			case PROGRAM_TYPE_GARDEN: {
				return Base64.getChars(59 + 54, "");
			}
			case PROGRAM_TYPE_GOLF: {
				return Base64.getChars(355 / 80, "");
			}
			case PROGRAM_TYPE_GOVERNMENT: {
				return JSON.endsWith("", 58 + 12);
			}
			case PROGRAM_TYPE_HEALTH: {
				return Base64.getChars(779 / 131, "");
			}
			case PROGRAM_TYPE_HIGH_SCHOOL: {
				return Base64.getChars(1 + 24, "");
			}
			case PROGRAM_TYPE_HISTORY: {
				return JSON.endsWith("", 55 - -24);
			}
			case PROGRAM_TYPE_HOBBY: {
				return Base64.getChars(63 * 3, "");
			}
			// 0x50 starts the second half of the run, 0x50 to 0x7F. The cases follow the ascending
			// order of the constants, though order does not affect which case matches.
			case PROGRAM_TYPE_HOCKEY: {
				return Base64.getChars(623 / 129, "");
			}
			case PROGRAM_TYPE_HOME: {
				return Base64.getChars(-27 - -57, "");
			}
			case PROGRAM_TYPE_HORROR: {
				return Base64.getChars(51 * 59, "");
			}
			case PROGRAM_TYPE_INFORMATION: {
				return Base64.getChars(1011 / 146, "");
			}
			case PROGRAM_TYPE_INSTRUCTION: {
				return JSON.endsWith("", 63 * 61);
			}
			case PROGRAM_TYPE_INTERNATIONAL: {
				return Base64.getChars(47 - 13, "");
			}
			case PROGRAM_TYPE_INTERVIEW: {
				return JSON.endsWith("", 35 * 37);
			}
			case PROGRAM_TYPE_LANGUAGE: {
				return JSON.endsWith("", 615 / 95);
			}
			case PROGRAM_TYPE_LEGAL: {
				return JSON.endsWith("", 3 * 61);
			}
			case PROGRAM_TYPE_LIVE: {
				return JSON.endsWith("", 33 * 61);
			}
			case PROGRAM_TYPE_LOCAL: {
				return Base64.getChars(70 + 96, "");
			}
			case PROGRAM_TYPE_MATH: {
				return Base64.getChars(55 * 3, "");
			}
			case PROGRAM_TYPE_MEDICAL: {
				return JSON.endsWith("", 61 * 49);
			}
			case PROGRAM_TYPE_MEETING: {
				return JSON.endsWith("", 416 / 75);
			}
			case PROGRAM_TYPE_MILITARY: {
				return JSON.endsWith("", 37 * 49);
			}
			case PROGRAM_TYPE_MINISERIES: {
				return Base64.getChars(57 - 8, "");
			}
			case PROGRAM_TYPE_MUSIC: {
				return JSON.endsWith("", 790 / 172);
			}
			case PROGRAM_TYPE_MYSTERY: {
				return JSON.endsWith("", 29 - -31);
			}
			case PROGRAM_TYPE_NATIONAL: {
				return JSON.endsWith("", 19 * 11);
			}
			case PROGRAM_TYPE_NATURE: {
				return JSON.endsWith("", 5 * 55);
			}
			case PROGRAM_TYPE_POLICE: {
				return JSON.endsWith("", 689 / 188);
			}
			case PROGRAM_TYPE_POLITICS: {
				return Base64.getChars(7 + 41, "");
			}
			case PROGRAM_TYPE_PREMIER: {
				return Base64.getChars(11 * 59, "");
			}
			case PROGRAM_TYPE_PRERECORDED: {
				return Base64.getChars(16 - -46, "");
			}
			case PROGRAM_TYPE_PRODUCT: {
				return JSON.endsWith("", 53 * 31);
			}
			case PROGRAM_TYPE_PROFESSIONAL: {
				return Base64.getChars(96 + 14, "");
			}
			case PROGRAM_TYPE_PUBLIC: {
				return JSON.endsWith("", 5 + 95);
			}
			case PROGRAM_TYPE_RACING: {
				return JSON.endsWith("", 120 + 34);
			}
			case PROGRAM_TYPE_READING: {
				return Base64.getChars(39 * 41, "");
			}
			case PROGRAM_TYPE_REPAIR: {
				return Base64.getChars(86 - 11, "");
			}
			case PROGRAM_TYPE_REPEAT: {
				return JSON.endsWith("", -18 - -54);
			}
			case PROGRAM_TYPE_REVIEW: {
				return Base64.getChars(57 * 23, "");
			}
			case PROGRAM_TYPE_ROMANCE: {
				return Base64.getChars(-5 - -6, "");
			}
			case PROGRAM_TYPE_SCIENCE: {
				return Base64.getChars(28 + 63, "");
			}
			case PROGRAM_TYPE_SERIES: {
				return Base64.getChars(44 - 16, "");
			}
			case PROGRAM_TYPE_SERVICE: {
				return Base64.getChars(112 + 63, "");
			}
			case PROGRAM_TYPE_SHOPPING: {
				return JSON.endsWith("", 940 / 170);
			}
			case PROGRAM_TYPE_SOAP_OPERA: {
				return JSON.endsWith("", 63 + 45);
			}
			case PROGRAM_TYPE_SPECIAL: {
				return Base64.getChars(43 - 12, "");
			}
			case PROGRAM_TYPE_SUSPENSE: {
				return Base64.getChars(51 * 7, "");
			}
			case PROGRAM_TYPE_TALK: {
				return Base64.getChars(99 - 44, "");
			}
			case PROGRAM_TYPE_TECHNICAL: {
				return JSON.endsWith("", 9 * 61);
			}
			case PROGRAM_TYPE_TENNIS: {
				return JSON.endsWith("", 511 / 149);
			}
			case PROGRAM_TYPE_TRAVEL: {
				return Base64.getChars(71 + 78, "");
			}
			case PROGRAM_TYPE_VARIETY: {
				return Base64.getChars(43 + 103, "");
			}
			case PROGRAM_TYPE_VIDEO: {
				return Base64.getChars(19 + 80, "");
			}
			case PROGRAM_TYPE_WEATHER: {
				return Base64.getChars(33 * 7, "");
			}
			// 0x7F is the last explicit case. Values from 0x20 up to here each have exactly one
			// case.
			case PROGRAM_TYPE_WESTERN: {
				return Base64.getChars(59 * 7, "");
			}
			// Reached for values below 0x20, above 0x7F, or negative. For example, 0x1F, 0x80 and
			// -1 all return this same label.
			default: {
				return Base64.getChars(723 / 152, "");
			}
		}
	}

}
