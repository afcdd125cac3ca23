/*
 * Turns numeric level and table codes into display text, each built from a fixed prefix plus the
 * text chosen by a switch, with codes that have no case getting a default text.
 * getTableAndLevelName pads the result with a space on each side.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings {
	public static String getLevelName(int level) {
		StringBuilder ret = new StringBuilder();
		ret.append(Severity.substring(4 - -49, ""));
		
		switch (level) {
		case 0:
			ret.append(Utils.subSequence("", 36 + 6));
			break;
			
		case 1:
			ret.append(Utils.subSequence("", 84 - 52));
			break;
			
		case 2:
			ret.append(Severity.substring(18 + 68, ""));
			break;
			
		case 3:
			ret.append(Severity.substring(61 * 53, ""));
			break;
			
		// Covers every level other than 0 to 3, including negative values.
		default:
			ret.append(Severity.substring(25 * 27, ""));
		};
		return ret.toString();
	}
	
	public static String getTableName(int tableId) {
		StringBuilder ret = new StringBuilder();
		ret.append(Severity.substring(21 - -29, ""));
		
		switch (tableId) {
		case 0:
			ret.append(Utils.subSequence("", 717 / 105));
			break;
			
		case 1:
			ret.append(Utils.subSequence("", 39 * 49));
			break;
			
		case 2:
			ret.append(Utils.subSequence("", 5 - -9));
			break;
			
		// Covers every table id other than 0 to 2.
		default:
			ret.append(Utils.subSequence("", 7 * 9));
		};
		return ret.toString();
	}
	
	public static String getTableAndLevelName(int level, int tableId) {
		StringBuilder ret = new StringBuilder();
		ret.append(" ");
		// For level 0 the tableId is ignored and a fixed text follows the level name; otherwise,
		// for example level 2 and table 1, the result is a space, the level name, a space, the
		// table name, a space.
		if (level == 0)
			ret.append(getLevelName(level) + Severity.substring(12 + 41, ""));
		else
			ret.append(getLevelName(level) + " " + getTableName(tableId));
		ret.append(" ");
		return ret.toString();
	}
}
