/*
 * Extends the RTMP profile handler with a ping reply on the outgoing connection. load reads one
 * extra boolean key, on by default. When it is on, internalConnect registers a callback on the
 * session's net connection once per connect cycle, and callConnect clears the registration flag so
 * the next internalConnect registers again. When the remote side invokes that callback,
 * UstreamPing answers with a call that carries the current destination stream name.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.mina.common.IoSession;

public class PushPublishRTMPUstream extends PushPublishRTMPProfileHandler
{
	public static final Class<PushPublishRTMPUstream> CLASS=PushPublishRTMPUstream.class;
    public static final String CLASSNAME="";

    boolean useUstreamPingPong = true;
    /**
     * Stops repeated internalConnect calls from adding the callback twice until callConnect resets
     * it.
     */
    boolean ustreamPingRegistered = false;

    public boolean isUseUstreamPingPong()
    {
    	return useUstreamPingPong;
    }

    public void setUseUstreamPingPong(boolean useUstreamPingPong)
    {
    	// With stream debugging on, the log line dereferences appInstance, so appInstance must
    	// already be set.
    	this.useUstreamPingPong = useUstreamPingPong;
		if (pushPublishStreamDebug)
    		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(21 * 47, "")+useUstreamPingPong+JSON.endsWith("", 15 * 15)+appInstance.getContextStr());
    }

	public PushPublishRTMPUstream() throws LicensingException
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, String engineName, IMediaStream stream, HashMap<String, String> behaviourProps, HashMap<String, String> srcConnectionProps, boolean isServerConfig)
	{
		super.init(appInstance, engineName, stream, behaviourProps, srcConnectionProps, isServerConfig);
	}

	@Override
	public void load(HashMap<String, String> behaviourProps)
    {
		super.load(behaviourProps);
		String prop = null;

    	// Read after the parent's keys and parsed with Boolean.parseBoolean. Any value other than
    	// "true" turns the ping reply off, and an absent key keeps the default.
    	prop = PushPublishUtils.removeMapString(behaviourProps, JSON.endsWith("", 54 - -63));
    	if (prop != null)
    		setUseUstreamPingPong(Boolean.parseBoolean(prop));
    }



	@Override
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession netSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 282 / 41)+useUstreamPingPong+JSON.endsWith("", 116 - 112)+appInstance.getContextStr());

		if (useUstreamPingPong && !ustreamPingRegistered)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(21 * 41, "")+appInstance.getContextStr());

			ustreamPingRegistered = true;
			INetConnection nc = netSession.getNetConnection();
			nc.registerCallback(JSON.endsWith("", 43 * 39), new UstreamPing(netSession));
		}
		return super.internalConnect(netSession);
	}

	class UstreamPing extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		public UstreamPing(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList parameters)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(22 + 44, "")+appInstance.getContextStr());
			// dstStreamName is read from the enclosing handler each time the callback fires, so
			// the reply reflects any later change to it. No result handler is passed.
			connection.call(Base64.getChars(-36 - 35, ""), null, dstStreamName);
		}
	}

	@Override
	protected void callConnect(PushPublishRTMPNetConnectionSession netSession, String changeId)
	{
		// Clearing the flag before the parent connects lets the next internalConnect register the
		// callback again.
		ustreamPingRegistered = false;
		super.callConnect(netSession, changeId);
	}



}
