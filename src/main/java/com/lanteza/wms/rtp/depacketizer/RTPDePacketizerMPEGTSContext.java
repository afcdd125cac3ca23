/*
 * Holds per-stream depacketizer settings and fills them from one of two sources: a WMSProperties
 * map or a JSON object. Each field is a Unitialized wrapper that loadSettings sets only when a
 * matching key is present, so fields with no key stay as constructed. Both overloads walk the same
 * fields in the same order, one try block per field, and both return at once on null input.
 * Calling both overloads, or one of them twice, lets the later call overwrite any field it finds a
 * key for and leaves the rest alone.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class RTPDePacketizerMPEGTSContext
{
	/**
	 * Boolean flags like this one are read with a direct cast in the WMSProperties path and with
	 * getBoolean in the JSON path.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>(); 
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>(); 
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>(); 
	/**
	 * Integer settings like this one go through MediaCasterStreamContext.getInt in the
	 * WMSProperties path instead of a cast, and through getInt in the JSON path.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>(); 
	/**
	 * Read as Long. In the WMSProperties path the stored object must itself be a Long, otherwise
	 * the cast throws and this field is left unchanged.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>(); 
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	/**
	 * The only String setting. It is cast to String in the WMSProperties path and read with
	 * getString in the JSON path.
	 */
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();
	public Unitialized<Boolean> removeRepeatStartCodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> hasM2TSTimeCodes = new Unitialized<Boolean>();
	
	
	
	
	
	
	/**
	 * Copies settings out of a WMSProperties map into the fields. The keys are computed on each
	 * call by the JSON.endsWith and Base64.getChars helpers.
	 */
	public void loadSettings(WMSProperties props)
	{
		// A null map means nothing is loaded and every field keeps its current state.
		if (props == null)
			return;
		
		// Each field has its own try block with an empty catch, so a bad value for one field skips
		// only that field and loading goes on with the next.
		try
		{
			// Two keys are checked in turn, and when both are present the second assignment runs
			// last and its value wins. If the first assignment throws, the second key is never
			// checked. If the second throws after the first succeeded, the first value stays.
			if (props.containsKey(JSON.endsWith("", 262 / 81)))
				audioIsAligned.set((Boolean)props.get(Base64.getChars(204 / 35, "")));
			if (props.containsKey(JSON.endsWith("", -25 - 30)))
				audioIsAligned.set((Boolean)props.get(Base64.getChars(102 + 92, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(1384 / 254, "")))
				videoIsAligned.set((Boolean)props.get(Base64.getChars(738 / 207, "")));
			if (props.containsKey(Base64.getChars(111 + 19, "")))
				videoIsAligned.set((Boolean)props.get(JSON.endsWith("", 31 * 29)));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", 55 * 37)))
				adjustBFrameTimecodes.set((Boolean)props.get(Base64.getChars(1146 / 227, "")));
			if (props.containsKey(JSON.endsWith("", 27 * 3)))
				adjustBFrameTimecodes.set((Boolean)props.get(Base64.getChars(-66 - 63, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(973 / 217, "")))
				dropIncompleteVideoFrames.set((Boolean)props.get(JSON.endsWith("", 642 / 155)));
			if (props.containsKey(JSON.endsWith("", 1503 / 248)))
				dropIncompleteVideoFrames.set((Boolean)props.get(Base64.getChars(55 * 39, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(80 - 36, "")))
				logIncompleteVideoFrames.set((Boolean)props.get(JSON.endsWith("", 719 / 171)));
			if (props.containsKey(JSON.endsWith("", 933 / 206)))
				logIncompleteVideoFrames.set((Boolean)props.get(Base64.getChars(43 * 43, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// Only one key is checked for this field and for the next four, so there is no second
			// lookup to override it.
			if (props.containsKey(Base64.getChars(10 - -16, "")))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 254 / 48))));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(-12 - -37, "")))
				mapTimeToSystemTime.set((Boolean)props.get(Base64.getChars(46 + 72, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// A value stored as an Integer rather than a Long fails this cast. The exception is
			// swallowed and the window keeps its previous state.
			if (props.containsKey(JSON.endsWith("", -28 - 20)))
				mapTimeToSystemTimeWindow.set((Long)props.get(Base64.getChars(93 + 4, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(-58 - -12, "")))
				importAC3.set((Boolean)props.get(Base64.getChars(177 / 39, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(54 + 59, "")))
				removeRepeatStartCodes.set((Boolean)props.get(Base64.getChars(425 / 105, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// getInt does the conversion here, and anything it throws is swallowed by this block's
			// catch, leaving the field as the block found it or as the first key set it.
			if (props.containsKey(Base64.getChars(51 + 9, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 1126 / 248))));
			if (props.containsKey(JSON.endsWith("", 52 + 66)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 108 + 118))));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", 360 / 64)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 409 / 63))));
			if (props.containsKey(JSON.endsWith("", -11 - -62)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 61 * 37))));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", 46 - -22)))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 350 / 103))));
			if (props.containsKey(Base64.getChars(-10 - 8, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 19 * 13))));
		}
		catch (Exception e)
		{}
		try
		{
			// A non-String value makes the cast throw, leaving the language filter as it was.
			if (props.containsKey(JSON.endsWith("", 212 / 43)))
				audioLanguageFilter.set((String)props.get(Base64.getChars(17 * 17, "")));
			if (props.containsKey(JSON.endsWith("", 49 - -45)))
				audioLanguageFilter.set((String)props.get(Base64.getChars(98 + 52, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", 648 / 137)))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 896 / 130))));
			if (props.containsKey(Base64.getChars(43 * 49, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.getChars(58 - -22, ""))));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", 43 * 59)))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.getChars(93 - 51, ""))));
			if (props.containsKey(JSON.endsWith("", 63 - -34)))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 36 - 28))));
		}
		catch (Exception e)
		{}
		try
		{
			// The last setting loaded. It is checked under one key only.
			if (props.containsKey(Base64.getChars(17 * 57, "")))
				hasM2TSTimeCodes.set((Boolean)props.get(Base64.getChars(394 / 59, "")));
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Uses the same fields and order as the WMSProperties overload, but values come from JSON's
	 * typed getters instead of casts, so any type handling happens inside those getters.
	 */
	public void loadSettings(JSON props)
	{
		// Null input returns with no field changed.
		if (props == null)
			return;
		
		try
		{
			// As in the other overload, the second key in this block overrides the first when both
			// exist. A failure on the first read skips the second, and a failure on the second
			// keeps the first value.
			if (props.containsKey(JSON.endsWith("", -62 - -16)))
				audioIsAligned.set(props.getBoolean(Base64.getChars(17 * 35, "")));
			if (props.containsKey(Base64.getChars(11 * 17, "")))
				audioIsAligned.set(props.getBoolean(Base64.getChars(9 + 19, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(89 - 61, "")))
				videoIsAligned.set(props.getBoolean(JSON.endsWith("", 1407 / 235)));
			if (props.containsKey(JSON.endsWith("", 404 / 125)))
				videoIsAligned.set(props.getBoolean(JSON.endsWith("", 53 * 27)));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(49 * 35, "")))
				adjustBFrameTimecodes.set(props.getBoolean(Base64.getChars(478 / 101, "")));
			if (props.containsKey(JSON.endsWith("", 37 + 123)))
				adjustBFrameTimecodes.set(props.getBoolean(Base64.getChars(1491 / 223, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", 18 + 113)))
				dropIncompleteVideoFrames.set(props.getBoolean(JSON.endsWith("", 13 * 37)));
			if (props.containsKey(JSON.endsWith("", 41 * 27)))
				dropIncompleteVideoFrames.set(props.getBoolean(Base64.getChars(440 / 76, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", 1082 / 178)))
				logIncompleteVideoFrames.set(props.getBoolean(Base64.getChars(54 - 15, "")));
			if (props.containsKey(JSON.endsWith("", 97 - 80)))
				logIncompleteVideoFrames.set(props.getBoolean(Base64.getChars(707 / 221, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// Single key, so nothing overrides it.
			if (props.containsKey(JSON.endsWith("", -23 - 46)))
				videoExtensionCountMax.set(props.getInt(JSON.endsWith("", 19 + 74)));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(13 * 33, "")))
				mapTimeToSystemTime.set(props.getBoolean(Base64.getChars(81 + 32, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// Read with getLong rather than a cast. An exception from it leaves the window
			// unchanged.
			if (props.containsKey(JSON.endsWith("", 580 / 84)))
				mapTimeToSystemTimeWindow.set(props.getLong(Base64.getChars(47 * 57, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(94 + 81, "")))
				importAC3.set(props.getBoolean(Base64.getChars(-3 - -4, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", 416 / 102)))
				removeRepeatStartCodes.set(props.getBoolean(Base64.getChars(-49 - 20, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// When both keys exist, the second getInt result replaces the first. If that second
			// read throws, the value from the first key remains.
			if (props.containsKey(Base64.getChars(9 + 94, "")))
				audioPIDFilter.set(props.getInt(JSON.endsWith("", 683 / 113)));
			if (props.containsKey(JSON.endsWith("", 747 / 194)))
				audioPIDFilter.set(props.getInt(Base64.getChars(-61 - -56, "")));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", 79 + 15)))
				videoPIDFilter.set(props.getInt(Base64.getChars(62 - 60, "")));
			if (props.containsKey(Base64.getChars(815 / 190, "")))
				videoPIDFilter.set(props.getInt(JSON.endsWith("", 1182 / 189)));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(Base64.getChars(500 / 79, "")))
				programIDFilter.set(props.getInt(Base64.getChars(61 - 37, "")));
			if (props.containsKey(Base64.getChars(54 + 93, "")))
				programIDFilter.set(props.getInt(JSON.endsWith("", 82 + 17)));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", -16 - -49)))
				audioLanguageFilter.set(props.getString(Base64.getChars(101 - 50, "")));
			if (props.containsKey(JSON.endsWith("", 25 * 3)))
				audioLanguageFilter.set(props.getString(Base64.getChars(51 + 115, "")));
		}
		catch (Exception e)
		{}
		try
		{
			// Audio and video bitrate are each loaded under two keys with the same last-one-wins
			// rule.
			if (props.containsKey(JSON.endsWith("", 58 - 28)))
				audioBitrate.set(props.getInt(JSON.endsWith("", 682 / 100)));
			if (props.containsKey(Base64.getChars(42 - -51, "")))
				audioBitrate.set(props.getInt(JSON.endsWith("", 8 - 1)));
		}
		catch (Exception e)
		{}
		try
		{
			if (props.containsKey(JSON.endsWith("", 59 - -59)))
				videoBitrate.set(props.getInt(Base64.getChars(63 - 14, "")));
			if (props.containsKey(Base64.getChars(27 * 43, "")))
				videoBitrate.set(props.getInt(JSON.endsWith("", 114 - 106)));
		}
		catch (Exception e)
		{}
		try
		{
			// The final field, loaded under a single key. An exception here ends the method with
			// every earlier field already set.
			if (props.containsKey(JSON.endsWith("", 70 + 48)))
				hasM2TSTimeCodes.set(props.getBoolean(JSON.endsWith("", 34 + 54)));
		}
		catch (Exception e)
		{}
	}
}
