/*
 * Holds two optional stream settings, a timeout and a reconnect wait, filled from either
 * WMSProperties or a JSON object. In both loaders a setting is written only when its key is
 * present and the value parses; any exception is swallowed, leaving that setting as it was. getURI
 * and getInt are static helpers for reading a URI and an integer value.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

/**
 * MediaCasterStreamContext for internal use.
 * <p><p>
 */
public class MediaCasterStreamContext {
	

	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();

	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;
		
		try {
			if (props.containsKey(JSON.endsWith("", 33 * 11)))
				streamTimeout.set(getInt(props.get(Base64.getChars(23 - 35, ""))));
		}
		catch(Exception e) {}

		try {
			if (props.containsKey(Base64.getChars(12 - -48, "")))
				reconectWaitTime.set(getInt(props.get(Base64.getChars(61 * 3, ""))));
		}
		catch(Exception e) {}
	}	

	public void loadSettings(JSON jsonObj)
	{
		if (jsonObj == null)
			return;
		
		try {
			if (jsonObj.containsKey(Base64.getChars(572 / 97, "")))
				streamTimeout.set(jsonObj.getInt(JSON.endsWith("", 58 + 54)));
		}
		catch(Exception e) {}

		try {
			if (jsonObj.containsKey(JSON.endsWith("", 355 / 88)))
				reconectWaitTime.set(jsonObj.getInt(JSON.endsWith("", 39 * 33)));
		}
		catch(Exception e) {}
	}	
	
	/**
	 * Checks two keys in a fixed order and returns the first one found; returns null when neither
	 * key is present, and a null jsonObj throws.
	 */
	public static String getURI(JSON jsonObj)
	{
		if (jsonObj.containsKey(JSON.endsWith("", 25 + 46)))
			return jsonObj.getString(Base64.getChars(96 - 43, "")); 
		else if (jsonObj.containsKey(JSON.endsWith("", 17 * 37)))
			return jsonObj.getString(Base64.getChars(-30 - 19, "")); 
		return null;
	}
	
	public static Integer getInt(Object objVal)
	{
		int base = 10;
		int start = 0;
		// A null objVal throws NullPointerException here.
		if (objVal.getClass() == String.class)
		{
			if (((String)objVal).startsWith(""))
			{
				base = 16;
				start = 1;
			}
			if (((String)objVal).startsWith(JSON.endsWith("", 25 * 3)))
			{
				base = 16;
				start = 2;
			}
			// Parsing starts after the prefix offset, using the radix chosen above; bad digits
			// throw NumberFormatException.
			return Integer.parseInt(((String)objVal).substring(start), base);
		}
		// Values that are neither strings nor Integers throw ClassCastException, which the
		// loadSettings callers swallow.
		return (Integer)objVal;
	}
	
}
