/*
 * Holds RTSP client settings for a media caster stream. Each field is set only when its key is
 * found in a source. The two loadSettings forms read the same settings in the same order. One
 * reads a plain Map, using casts and MediaCasterStreamContext.getInt. The other uses a JSON
 * object's typed getters. Each setting has its own try block, so a value that is wrong or cannot
 * be read leaves only that field untouched, and the rest still load. Repeated calls layer sources:
 * a later call overwrites only the fields it contains. parseTransportMode turns the transport mode
 * text into a number.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
	/**
	 * Set only by parseTransportMode, always to 0, 1, 2 or 3.
	 */
	public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();
	public Unitialized<String> rtspUserHeaders = new Unitialized<String>();
	
	/**
	 * Map values are raw objects, so strings and booleans must already have the right Java type.
	 * Only integers go through getInt for conversion.
	 */
	public void loadSettings(Map<String, Object> properties)
	{
		// A null map returns before any field is touched, so every field keeps what earlier calls
		// stored.
		if (properties == null)
			return;
		
		try
		{
			// A non-String value throws ClassCastException. A null value makes startsWith throw
			// inside parseTransportMode. Either exception is swallowed, and rtpTransportMode stays
			// as it was.
			if (properties.containsKey(Base64.getChars(1406 / 201, "")))
				this.parseTransportMode((String)properties.get(JSON.endsWith("", 6 - -46)));
		}
		catch(Exception e)
		{ }
		try
		{
			// If getInt throws on a value it cannot convert, this field is left unchanged and
			// loading goes on to the next setting.
			if (properties.containsKey(Base64.getChars(-19 - -61, "")))
				this.rtspValidationFrequency.set(MediaCasterStreamContext.getInt(properties.get(Base64.getChars(-52 - 8, ""))));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(149 / 32, "")))
				this.rtspBindIpAddress.set((String)properties.get(Base64.getChars(47 * 31, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(37 * 51, "")))
				this.rtspBlockSize.set(MediaCasterStreamContext.getInt(properties.get(JSON.endsWith("", 685 / 123))));
		}
		catch(Exception e)
		{ }
		try
		{
			// The cast accepts only a Boolean object. A value stored as text fails with
			// ClassCastException and is skipped silently.
			if (properties.containsKey(Base64.getChars(26 - -57, "")))
				this.rtspUseContentBase.set((Boolean)properties.get(Base64.getChars(-46 - -56, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 174 / 38)))
				this.rtspFilterUnknownTracks.set((Boolean)properties.get(JSON.endsWith("", 90 + 31)));
		}
		catch(Exception e)
		{ }
		try
		{
			// Two separate keys both feed debugRTSPSession. When both are present, the second read
			// wins because it runs later.
			if (properties.containsKey(JSON.endsWith("", 25 * 53)))
				this.debugRTSPSession.set((Boolean)properties.get(Base64.getChars(217 / 42, "")));
			// This read shares the try block above, so if the first read throws, this one is
			// skipped as well.
			if (properties.containsKey(JSON.endsWith("", 17 * 5)))
				this.debugRTSPSession.set((Boolean)properties.get(JSON.endsWith("", 13 * 13)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 36 + 20)))
				this.rtspURLDecodeAuthentication.set((Boolean)properties.get(Base64.getChars(827 / 208, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(556 / 125, "")))
				this.rtspRemoveUserInfo.set((Boolean)properties.get(JSON.endsWith("", 25 * 21)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 43 + 125)))
				this.rtspAuthenticationUseFullURI.set((Boolean)properties.get(JSON.endsWith("", 31 - 48)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 116 + 35)))
				this.rtspResendAuthenticationHeader.set((Boolean)properties.get(JSON.endsWith("", 27 - 17)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(11 * 31, "")))
				this.rtspStreamVideoTrack.set((Boolean)properties.get(Base64.getChars(100 + 38, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(5 * 55, "")))
				this.rtspStreamAudioTrack.set((Boolean)properties.get(Base64.getChars(24 - 45, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			// String settings are stored as cast, with no trimming or checking of their content.
			if (properties.containsKey(Base64.getChars(-59 - -20, "")))
				this.rtspDefaultAudioRTPMap.set((String)properties.get(Base64.getChars(37 * 51, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(23 * 51, "")))
				this.rtspDefaultVideoRTPMap.set((String)properties.get(Base64.getChars(492 / 140, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(34 - -19, "")))
				this.rtspKeepAliveCommand.set((String)properties.get(JSON.endsWith("", -53 - -48)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 57 - -53)))
				this.rtspUserHeaders.set((String)properties.get(Base64.getChars(25 * 23, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(30 + 7, "")))
				this.rtspSessionTimeout.set(MediaCasterStreamContext.getInt(properties.get(Base64.getChars(47 + 70, ""))));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(33 * 7, "")))
				this.rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(properties.get(JSON.endsWith("", -50 - 24))));
		}
		catch(Exception e)
		{ }
		
	}
	
	/**
	 * Works like the map variant, with the same settings, order and error handling, but values
	 * come through the JSON object's typed getters instead of casts.
	 */
	public void loadSettings(JSON properties)
	{
		if (properties == null)
			return;
		
		try
		{
			// Each read is guarded by containsKey, so a setting missing from this source never
			// overwrites a value loaded earlier.
			if (properties.containsKey(Base64.getChars(26 - 10, "")))
				this.parseTransportMode(properties.getString(Base64.getChars(3 * 59, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 81 + 15)))
				this.rtspValidationFrequency.set(properties.getInt(Base64.getChars(-26 - 56, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(25 * 7, "")))
				this.rtspBindIpAddress.set(properties.getString(Base64.getChars(537 / 147, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(950 / 137, "")))
				this.rtspBlockSize.set(properties.getInt(JSON.endsWith("", 89 + 37)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 889 / 252)))
				this.rtspUseContentBase.set(properties.getBoolean(JSON.endsWith("", 2 - 43)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 13 - -57)))
				this.rtspFilterUnknownTracks.set(properties.getBoolean(Base64.getChars(108 - 65, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			// Both debug keys write the same field here too, and the later one overrides when both
			// exist.
			if (properties.containsKey(JSON.endsWith("", -12 - -26)))
				this.debugRTSPSession.set(properties.getBoolean(Base64.getChars(-38 - 4, "")));
			if (properties.containsKey(JSON.endsWith("", 55 * 61)))
				this.debugRTSPSession.set(properties.getBoolean(JSON.endsWith("", 834 / 134)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(549 / 146, "")))
				this.rtspURLDecodeAuthentication.set(properties.getBoolean(JSON.endsWith("", -2 - 54)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 62 + 108)))
				this.rtspRemoveUserInfo.set(properties.getBoolean(JSON.endsWith("", 706 / 178)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 59 * 25)))
				this.rtspAuthenticationUseFullURI.set(properties.getBoolean(Base64.getChars(1190 / 237, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", -31 - 61)))
				this.rtspResendAuthenticationHeader.set(properties.getBoolean(Base64.getChars(-33 - 46, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(1312 / 239, "")))
				this.rtspStreamVideoTrack.set(properties.getBoolean(Base64.getChars(117 - 40, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(23 * 15, "")))
				this.rtspStreamAudioTrack.set(properties.getBoolean(Base64.getChars(105 - 22, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 69 - 59)))
				this.rtspDefaultAudioRTPMap.set(properties.getString(JSON.endsWith("", 33 * 13)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", -3 - -4)))
				this.rtspDefaultVideoRTPMap.set(properties.getString(JSON.endsWith("", 59 * 27)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(1122 / 232, "")))
				this.rtspKeepAliveCommand.set(properties.getString(Base64.getChars(57 - 35, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 150 / 31)))
				this.rtspUserHeaders.set(properties.getString(Base64.getChars(7 * 23, "")));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(Base64.getChars(33 - -15, "")))
				this.rtspSessionTimeout.set(properties.getInt(JSON.endsWith("", -59 + 71)));
		}
		catch(Exception e)
		{ }
		try
		{
			if (properties.containsKey(JSON.endsWith("", 512 / 78)))
				this.rtspConnectionTimeout.set(properties.getInt(Base64.getChars(-46 - 36, "")));
		}
		catch(Exception e)
		{ }
	}
	

	// Maps the configured transport mode prefix to a numeric transport mode
	private final void parseTransportMode(String mode)
	{
		// Prefixes are tested in order and the first match wins. A mode that starts with more than
		// one listed prefix gets the earlier branch's number. Modes 1 and 3 each accept two
		// prefixes, and anything unmatched gets 0.
		if (mode.startsWith(JSON.endsWith("", 14 + 1)))
			rtpTransportMode.set(2);
		else if (mode.startsWith(Base64.getChars(17 * 27, "")) || mode.startsWith(JSON.endsWith("", 53 - -28)))
			rtpTransportMode.set(1);
		else if (mode.startsWith(JSON.endsWith("", 13 * 33)) || mode.startsWith(JSON.endsWith("", 31 * 47)))
			rtpTransportMode.set(3);
		else
			rtpTransportMode.set(0);
	}

}
