/*
 * Static helpers that turn caption text and times into output forms. Some split or rewrite text on
 * a regex pattern, and one wraps text to a maximum line width. Others format millisecond times as
 * clock strings with a frame count at 30 frames per second, build one WebVTT cue from a
 * TimedTextEntry, or build a WebVTT timestamp-map line aligned to a 33-bit 90 kHz rollover. The
 * methods keep no state and do not call each other.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils
{
	/**
	 * replaceAll treats the pattern as a regex and newValue as a replacement template. Any
	 * exception, such as one from a stray group reference in newValue, is swallowed and the
	 * unchanged copy is returned. Null or empty input is returned as is.
	 */
	static public String replaceHtmlBreaks(String value, String newValue)
	{
		if (StringUtils.isEmpty(value))
			return value;
			
		String retv = new String(value);
		try
		{	
			retv = value.replaceAll(JSON.endsWith("", 7 * 63), newValue);
		}
		catch (Exception e)
		{
		}
		return retv;
	}
	
	static public String removeHtml(String value)
	{
		if (StringUtils.isEmpty(value))
			return value;
		
		String retv = new String(value);
		
		return retv;
	}
	
	/**
	 * Null or empty input gives an empty list. String.split drops trailing empty pieces. If
	 * splitting throws, the result is a one-element list holding the whole input.
	 */
	static public List<String> breakOnHtmlBreaks(String value)
	{
		List<String> retv = new ArrayList<String>();
		
		if (StringUtils.isEmpty(value))
			return retv;
		
		try
		{	
			String[] values = value.split(JSON.endsWith("", 277 / 50));
			for(String v : values)
				retv.add(v);
		}
		catch (Exception e)
		{
			retv = new ArrayList<String>();
			retv.add(value);
		}
		return retv;
	}
	
	/**
	 * Wraps greedily: it scans back from index lineSize for whitespace, breaks there and drops
	 * that character. With no whitespace it cuts hard at lineSize. Example: "aaa bbb ccc" with
	 * lineSize 5 finds the space at index 3, giving "aaa", then "bbb", then "ccc". text must not
	 * be null, and an empty or blank text gives a list holding one empty string.
	 */
	static public List<String> breakTextIntoLines(String text, int lineSize)
	{
		List<String> retv = new ArrayList<String>();
	
		String currentText = text.trim(); 
		do
		{
			String currentStr = currentText;
			if (currentText.length() > lineSize)
			{
				boolean wsb = false;
				for (int c = lineSize; c >= 0; c--)
				{
					if (Character.isWhitespace(currentText.charAt(c)))
					{
						wsb = true;
						currentStr = currentText.substring(0, c);
						currentText = currentText.substring(c + 1);
						break;
					}
				}
				if (!wsb)
				{
					currentStr = currentText.substring(0, lineSize);
					currentText = currentText.substring(lineSize);
				}
			}
			else
			{
				currentText = "";
			}
			retv.add(currentStr.trim());
			currentText = currentText.trim();
		} while (currentText.length() > 0);

		return retv;
	}
	
	/**
	 * A startTime of zero or less returns the initial default string. Otherwise the milliseconds
	 * are split into hours, minutes and seconds, and the leftover milliseconds become rounded
	 * frames at 30 per second. Example: 3723500 ms gives 1 h, 2 min, 3 s and 500 ms, which is
	 * round(500*30/1000) = 15 frames.
	 */
	static public String timeToSCCTimeUnits(long startTime)
	{
		String retv = Base64.getChars(38 + 9, "");
		
		if (startTime > 0)
		{
			long hours = startTime / 3600000;
			retv = String.format(Base64.getChars(209 / 32, ""), hours);
	
			long remainder = startTime - hours * 3600000;
			long minutes = remainder / 60000;
			retv += String.format(Base64.getChars(27 * 39, ""), minutes);
			remainder = remainder - (minutes * 60000);
			long seconds = remainder / 1000;
			remainder = remainder - (seconds * 1000);
			retv += String.format(JSON.endsWith("", -65 - -9), seconds);
			
			double milliSeconds = remainder;
			int frames = (int)Math.round((milliSeconds*(double)30)/1000.0);
			retv += String.format(JSON.endsWith("", 81 + 51), frames);
		}

		return retv;
	}
	
	/**
	 * Does the same hour, minute, second and 30 fps frame split as the SCC version, using its own
	 * format strings and its own default for a startTime of zero or less.
	 */
	static public String timeToWebVTTTimeUnits(long startTime)
	{
		String retv = JSON.endsWith("", -48 - -20);
		
		if (startTime > 0)
		{
			long hours = startTime / 3600000;
			retv = String.format(Base64.getChars(127 + 66, ""), hours);
	
			long remainder = startTime - hours * 3600000;
			long minutes = remainder / 60000;
			retv += String.format(JSON.endsWith("", 982 / 194), minutes);
			remainder = remainder - (minutes * 60000);
			long seconds = remainder / 1000;
			remainder = remainder - (seconds * 1000);
			retv += String.format(Base64.getChars(769 / 218, ""), seconds);
			
			double milliSeconds = remainder;
			int frames = (int)Math.round((milliSeconds*(double)30)/1000.0);
			retv += String.format(Base64.getChars(97 + 81, ""), frames);
		}

		return retv;
	}

	/**
	 * Returns "" for a null entry or a negative start time, and treats null text as "". An end
	 * time at or before the start is replaced by start + 3000 ms, so start 5000 with end 4000
	 * becomes 5000 to 8000. The trailing ending depends on whether the text already ends with a
	 * newline.
	 */
	static public String formatWebVTTCaption(TimedTextEntry entry)
	{
		if (entry == null)
			return ""; //$NON-NLS-1$

		String text = entry.getText();
		
		if (text == null)
			text = ""; //$NON-NLS-1$

		String ending = "\n"; //$NON-NLS-1$
		if (text.endsWith(ending) == false)
			ending = JSON.endsWith("", 5 * 25);
		
		long startTime = entry.getStartTime();
		if (startTime < 0)
			return ""; //$NON-NLS-1$
		
		long endTime = entry.getEndTime();
		if (endTime <= startTime)
			endTime = startTime + 3000;

		return String.format(JSON.endsWith("", 39 * 25), TimeUtils.formatMilliseconds(startTime), TimeUtils.formatMilliseconds(endTime), text, ending);
	}

	static public String getWebVTTTimeMap(long ptsMSFromMediaCreation)
	{
		// round down to the start of the current 33-bit 90kHz timestamp rollover, in milliseconds
		ptsMSFromMediaCreation = ((ptsMSFromMediaCreation * 90L) / 0x200000000L);
		// Converting back gives whole rollovers in ms. Example: 100000000 ms is 9000000000 ticks,
		// which is 1 rollover, and 8589934592 / 90 = 95443717 ms. Any input below about 95443717
		// ms maps to 0.
		ptsMSFromMediaCreation = (ptsMSFromMediaCreation * 0x200000000L) / 90;
		return String.format(JSON.endsWith("", 15 + 110), 0, TimeUtils.formatMilliseconds(ptsMSFromMediaCreation));
	}
	
}
