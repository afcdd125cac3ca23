/*
 * Holds the RTP/RTSP stream settings of one media-caster stream context and fills them from either
 * a WMSProperties map or a JSON object. Both loadSettings overloads return at once on null input,
 * let the superclass load its own settings first, and then look up a fixed series of keys, setting
 * a field only when its key is present. Some fields are tested against two keys in turn, so when
 * both are present the later lookup wins. The owned MPEG-TS depacketizer context is loaded last
 * from the same input, so it sees the same settings as this object.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

/**
 * Adds the RTP-specific options on top of MediaCasterStreamContext. Each option is a public
 * Unitialized wrapper that loadSettings only ever calls set on. A wrapper whose key is absent
 * keeps what it already holds, so a later load only overrides the keys it contains.
 */
public class RTPStreamContext extends MediaCasterStreamContext
{
	public Unitialized<String> rtspBindIpAddress 								= new Unitialized<String>(); 
	public Unitialized<String> rtspConnectionIpAddress 							= new Unitialized<String>(); 
	public Unitialized<String> rtspConnectionAddressType 						= new Unitialized<String>(); 
	public Unitialized<String> rtspOriginIpAddress 								= new Unitialized<String>(); 
	public Unitialized<String> rtspOriginAddressType 							= new Unitialized<String>(); 
	public Unitialized<Integer> streamReadyTimeout 								= new Unitialized<Integer>(); 
	public Unitialized<String> rtpMetadataProviderPath 							= new Unitialized<String>(); 
	public Unitialized<Boolean> isForceMPEGTSOut 								= new Unitialized<Boolean>(); 
    /**
     * Like every wrapper here, this one is created with the object and never replaced, so callers
     * can keep a reference to it across reloads.
     */
    public Unitialized<Boolean> isForceRTSPInterleaved               			= new Unitialized<Boolean>(); ;
	public Unitialized<Integer> udpManagedDeliveryDelay       			        = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount         				= new Unitialized<Integer>();
	public Unitialized<String> rtspSessionName 						        	= new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription 					        = new Unitialized<String>();
	public Unitialized<Boolean> sendSDESEvents       							= new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD       							= new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspAlwaysUseSDPPorts							= new Unitialized<Boolean>();
    public Unitialized<Boolean> rtpIgnoreProfileLevelId							= new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets						= new Unitialized<Boolean>();
	public Unitialized<Boolean> resyncAudioVideoOnSR							= new Unitialized<Boolean>();
	public Unitialized<Boolean> blockUDPOut          			            	= new Unitialized<Boolean>(); 
	public Unitialized<Integer> rtspMaximumPendingWriteBytes     				= new Unitialized<Integer>();
	public Unitialized<Integer> rtspSessionTimeout 								= new Unitialized<Integer>(); 
	public Unitialized<Boolean> refuseIncomingUDPConnections					= new Unitialized<Boolean>();
	public Unitialized<Boolean> refuseOutgoingUDPConnections					= new Unitialized<Boolean>();
	
	/**
	 * Created once per context and handed out as this same instance by the getter. Both
	 * loadSettings overloads forward their input to it after this class's own fields are set.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();

	/**
	 * Returns the held instance itself, so settings a caller changes through it are the ones this
	 * context keeps.
	 */
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
	{
		return dePacketizerMPEGTSContext;
	}

	/**
	 * The key tested by containsKey and the key then read are each built by their own call, so
	 * every pair of lines is best changed together.
	 */
	@Override
	public void loadSettings(WMSProperties props)
	{
		// A null map leaves both this object and the superclass untouched.
		if (props == null)
			return;
		
        // Superclass settings are loaded before the RTP ones, so a superclass failure stops this
        // method before any field here is set.
        super.loadSettings(props);
		
		// String options are read with getPropertyStr outside any try block, so an exception from
		// a lookup here ends the whole load, including the depacketizer context.
		if (props.containsKey(JSON.endsWith("", 1129 / 231)))
			rtspBindIpAddress.set(props.getPropertyStr(Base64.getChars(36 - -34, "")));
		if (props.containsKey(Base64.getChars(19 * 27, "")))
			rtspConnectionIpAddress.set(props.getPropertyStr(JSON.endsWith("", 90 + 59)));
		if (props.containsKey(Base64.getChars(32 - -15, "")))
			rtspConnectionAddressType.set(props.getPropertyStr(JSON.endsWith("", -11 - 34)));
		if (props.containsKey(Base64.getChars(43 * 15, "")))
			rtspOriginIpAddress.set(props.getPropertyStr(JSON.endsWith("", 45 * 33)));
		if (props.containsKey(JSON.endsWith("", 44 + 12)))
			rtspOriginAddressType.set(props.getPropertyStr(Base64.getChars(46 + 119, "")));
		// Integer values go through the inherited getInt inside a try. If the first key sets the
		// field and the second throws, the first value stays. If the first throws, the second key
		// is never tried.
		try
		{
			// When both timeout keys are present the field is set twice, and the value from the
			// second lookup is the one kept.
			if (props.containsKey(JSON.endsWith("", 100 - 48)))
				streamReadyTimeout.set(getInt(props.get(JSON.endsWith("", 7 + 9))));
			if (props.containsKey(JSON.endsWith("", 78 - 41)))
				streamReadyTimeout.set(getInt(props.get(Base64.getChars(15 * 17, ""))));
		}
		catch(Exception e){}
		if (props.containsKey(JSON.endsWith("", 851 / 237)))
			rtpMetadataProviderPath.set(props.getPropertyStr(JSON.endsWith("", 57 * 43)));
		// Boolean options are cast directly rather than converted, and these casts sit outside any
		// try. A value held as another type throws ClassCastException, which leaves the method and
		// skips every later setting.
		if (props.containsKey(Base64.getChars(95 + 64, "")))
			isForceMPEGTSOut.set((Boolean)props.get(Base64.getChars(30 - 21, "")));
		// A second key for the same field. If both exist, this lookup overrides the one above.
		if (props.containsKey(JSON.endsWith("", 63 * 53)))
			isForceMPEGTSOut.set((Boolean)props.get(JSON.endsWith("", 57 * 23)));
		if (props.containsKey(JSON.endsWith("", 10 - 4)))
			refuseIncomingUDPConnections.set((Boolean)props.get(JSON.endsWith("", 1118 / 167)));
		if (props.containsKey(Base64.getChars(1290 / 220, "")))
			refuseOutgoingUDPConnections.set((Boolean)props.get(JSON.endsWith("", 495 / 71)));
		if (props.containsKey(JSON.endsWith("", 65 - 60)))
			isForceRTSPInterleaved.set((Boolean)props.get(JSON.endsWith("", 104 - 12)));
		if (props.containsKey(JSON.endsWith("", 169 / 48)))
			isForceRTSPInterleaved.set((Boolean)props.get(Base64.getChars(1080 / 225, "")));
		try
		{
			if (props.containsKey(Base64.getChars(21 * 5, "")))
				udpManagedDeliveryDelay.set(getInt(props.get(JSON.endsWith("", 1346 / 223))));
			if (props.containsKey(Base64.getChars(409 / 130, "")))
				udpManagedDeliveryDelay.set(getInt(props.get(Base64.getChars(17 * 25, ""))));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(Base64.getChars(61 * 61, "")))
				udpManagedDeliveryCount.set(getInt(props.get(JSON.endsWith("", 12 - 8))));
			if (props.containsKey(Base64.getChars(61 * 21, "")))
				udpManagedDeliveryCount.set(getInt(props.get(JSON.endsWith("", -65 - -33))));
		}
		catch(Exception e){}	
		if (props.containsKey(Base64.getChars(39 + 70, "")))
			rtspSessionName.set(props.getPropertyStr(Base64.getChars(1092 / 203, "")));
		if (props.containsKey(Base64.getChars(13 * 57, "")))
			rtspSessionDescription.set((props.getPropertyStr(JSON.endsWith("", 293 / 57))));
		if (props.containsKey(Base64.getChars(264 / 76, "")))
			sendSDESEvents.set((Boolean)props.get(JSON.endsWith("", 1259 / 220)));
		if (props.containsKey(Base64.getChars(786 / 178, "")))
			sendSDESEvents.set((Boolean)props.get(JSON.endsWith("", 85 - 3)));
		if (props.containsKey(JSON.endsWith("", 57 * 31)))
			enableRTSPVOD.set((Boolean)props.get(Base64.getChars(47 - -50, "")));
		if (props.containsKey(Base64.getChars(429 / 99, "")))
			enableRTSPVOD.set((Boolean)props.get(Base64.getChars(-18 + 85, "")));
        if (props.containsKey(Base64.getChars(26 - 36, "")))
        	rtspAlwaysUseSDPPorts.set((Boolean)props.get(JSON.endsWith("", 1006 / 146)));
		if (props.containsKey(JSON.endsWith("", 46 + 23)))
			rtpIgnoreProfileLevelId.set((Boolean)props.get(JSON.endsWith("", 24 - 26)));
		if (props.containsKey(Base64.getChars(61 * 9, "")))
			rtpIgnoreSPropParameterSets.set((Boolean)props.get(Base64.getChars(33 * 59, "")));
		if (props.containsKey(JSON.endsWith("", 343 / 59)))
			resyncAudioVideoOnSR.set((Boolean)props.get(JSON.endsWith("", 51 * 29)));
		if (props.containsKey(Base64.getChars(33 * 63, "")))
			blockUDPOut.set((Boolean)props.get(Base64.getChars(32 + 27, "")));
		// Read with a direct Integer cast instead of getInt and outside a try, so a value stored
		// as text makes this line throw rather than be skipped.
		if (props.containsKey(JSON.endsWith("", 81 + 103)))
			rtspMaximumPendingWriteBytes.set((Integer)props.get(JSON.endsWith("", 841 / 178)));
		try
		{
			// The only integer kept behind a try with a single key. A failed conversion simply
			// leaves the field as it was.
			if (props.containsKey(Base64.getChars(979 / 184, "")))
				rtspSessionTimeout.set(getInt(props.get(Base64.getChars(116 + 54, ""))));
		}
		catch(Exception e){}
		// Runs only when every earlier unguarded line succeeded, and passes the same map on so the
		// depacketizer context can read its own keys.
		dePacketizerMPEGTSContext.loadSettings(props);
		
	}

	/**
	 * The JSON overload follows the same key order as the WMSProperties one. Here every lookup,
	 * strings and booleans included, sits in its own try block with an empty catch, so a bad value
	 * skips just that group and loading continues.
	 */
	@Override
	public void loadSettings(JSON props)
	{
		// A null JSON object leaves both this object and the superclass untouched.
		if (props == null)
			return;
		
		// Superclass settings are loaded first, as in the WMSProperties overload.
		super.loadSettings(props);
		
		try
		{
			if (props.containsKey(JSON.endsWith("", 29 * 43)))
				rtspBindIpAddress.set(props.getString(JSON.endsWith("", -2 - 5)));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(JSON.endsWith("", 43 - 19)))
				rtspConnectionIpAddress.set(props.getString(Base64.getChars(9 + 48, "")));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(JSON.endsWith("", 19 - -50)))
				rtspConnectionAddressType.set(props.getString(JSON.endsWith("", 437 / 67)));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(JSON.endsWith("", 104 + 86)))
				rtspOriginIpAddress.set(props.getString(JSON.endsWith("", 447 / 83)));
		}
		catch(Exception e){}			
		try
		{
			if (props.containsKey(JSON.endsWith("", 8 - 41)))
				rtspOriginAddressType.set(props.getString(Base64.getChars(30 + 34, "")));
		}
		catch(Exception e){}			
		try
		{
			// Values here come from the JSON object's own getInt rather than the inherited helper,
			// so which value types are accepted depends on that class.
			if (props.containsKey(JSON.endsWith("", 41 * 45)))
				streamReadyTimeout.set(props.getInt(JSON.endsWith("", -63 - 31)));				
			if (props.containsKey(JSON.endsWith("", 19 * 35)))
				streamReadyTimeout.set(props.getInt(Base64.getChars(6 - 12, "")));	
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(Base64.getChars(7 * 13, "")))
				rtpMetadataProviderPath.set(props.getString(JSON.endsWith("", 11 * 33)));
		}
		catch(Exception e){}	
		try
		{
			// The two keys share one try. A failure on the first key also skips the second, while
			// a success on both keeps the second value.
			if (props.containsKey(JSON.endsWith("", 1051 / 219)))
				isForceMPEGTSOut.set(props.getBoolean(Base64.getChars(17 * 21, "")));
			if (props.containsKey(JSON.endsWith("", 552 / 184)))
				isForceMPEGTSOut.set(props.getBoolean(Base64.getChars(22 + 65, "")));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(JSON.endsWith("", -42 - 18)))
				refuseIncomingUDPConnections.set(props.getBoolean(JSON.endsWith("", 958 / 224)));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(JSON.endsWith("", 43 * 15)))
				refuseOutgoingUDPConnections.set(props.getBoolean(JSON.endsWith("", 56 + 113)));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(JSON.endsWith("", 101 + 37)))
				isForceRTSPInterleaved.set(props.getBoolean(JSON.endsWith("", 1140 / 184)));
			if (props.containsKey(Base64.getChars(13 + 71, "")))
				isForceRTSPInterleaved.set(props.getBoolean(JSON.endsWith("", 17 * 35)));
		}
		catch(Exception e){}	
		try
		{
			// Both delay keys sit in one try. For example, if both keys are present and the second
			// getInt throws, the delay keeps the value set from the first key.
			if (props.containsKey(Base64.getChars(1107 / 187, "")))
				udpManagedDeliveryDelay.set(props.getInt(Base64.getChars(581 / 128, "")));
			if (props.containsKey(Base64.getChars(59 * 23, "")))
				udpManagedDeliveryDelay.set(props.getInt(JSON.endsWith("", -53 - 16)));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(JSON.endsWith("", 13 * 35)))
				udpManagedDeliveryCount.set(props.getInt(JSON.endsWith("", 47 + 105)));
			if (props.containsKey(Base64.getChars(873 / 227, "")))
				udpManagedDeliveryCount.set(props.getInt(JSON.endsWith("", 53 + 14)));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(Base64.getChars(920 / 153, "")))
				rtspSessionName.set(props.getString(JSON.endsWith("", -4 - 34)));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(Base64.getChars(-2 - -38, "")))
				rtspSessionDescription.set(props.getString(JSON.endsWith("", 23 * 5)));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(Base64.getChars(854 / 151, "")))
				sendSDESEvents.set(props.getBoolean(Base64.getChars(-5 - 47, "")));
			if (props.containsKey(Base64.getChars(8 + 20, "")))
				sendSDESEvents.set(props.getBoolean(Base64.getChars(1058 / 213, "")));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(JSON.endsWith("", 74 - 8)))
				enableRTSPVOD.set(props.getBoolean(JSON.endsWith("", 9 + 21)));
			if (props.containsKey(Base64.getChars(468 / 149, "")))
				enableRTSPVOD.set(props.getBoolean(JSON.endsWith("", 63 - -25)));
		}
		catch(Exception e){}	
		try
		{
			if (props.containsKey(JSON.endsWith("", 33 * 23)))
				rtspAlwaysUseSDPPorts.set(props.getBoolean(Base64.getChars(-43 - -44, "")));
		}
		catch(Exception e){}
		try
		{
			if (props.containsKey(Base64.getChars(21 * 5, "")))
				rtpIgnoreProfileLevelId.set(props.getBoolean(Base64.getChars(3 * 61, "")));
		}
		catch(Exception e){}
		try
		{
			if (props.containsKey(JSON.endsWith("", 27 * 39)))
				rtpIgnoreSPropParameterSets.set(props.getBoolean(Base64.getChars(648 / 216, "")));
		}
		catch(Exception e){}
		try
		{
			if (props.containsKey(Base64.getChars(-44 - -5, "")))
				resyncAudioVideoOnSR.set(props.getBoolean(JSON.endsWith("", 1082 / 186)));
		}
		catch(Exception e){}
		try
		{
			if (props.containsKey(JSON.endsWith("", 881 / 167)))
				blockUDPOut.set(props.getBoolean(JSON.endsWith("", 315 / 49)));
		}
		catch(Exception e){}
		try
		{
			// Unlike the WMSProperties overload, this value goes through getInt inside a try, so a
			// value that will not convert leaves the field unchanged instead of ending the load.
			if (props.containsKey(Base64.getChars(32 + 102, "")))
				rtspMaximumPendingWriteBytes.set(props.getInt(JSON.endsWith("", 851 / 218)));
		}
		catch(Exception e){}
		try
		{
			if (props.containsKey(Base64.getChars(121 + 95, "")))
				rtspSessionTimeout.set(props.getInt(Base64.getChars(285 / 74, "")));
		}
		catch(Exception e){}
		// Unlike the WMSProperties overload, this line is always reached for non-null input,
		// because every lookup above catches its own exceptions.
		dePacketizerMPEGTSContext.loadSettings(props);
	}		
	
	
}
