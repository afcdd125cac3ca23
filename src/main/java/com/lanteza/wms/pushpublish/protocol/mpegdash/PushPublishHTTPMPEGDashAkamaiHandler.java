/*
 * Extends the MPEG-DASH Akamai push publisher so that, after the parent loads its properties, one
 * more key supplies a representation id; init and setDebugLog only delegate to the parent.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

public class PushPublishHTTPMPEGDashAkamaiHandler extends PushPublishHTTPMPEGDashAkamai
{
	public static final Class<PushPublishHTTPMPEGDashAkamaiHandler> CLASS = PushPublishHTTPMPEGDashAkamaiHandler.class;
	public static final String CLASSNAME = "PushPublishHTTPMPEGDashAkamaiHandler";
	
	public PushPublishHTTPMPEGDashAkamaiHandler() throws LicensingException
	{
		super();
	}
	
    @Override
    public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> connectionInfo, HashMap<String, String> props, boolean disableConnection)
    {
    	super.init(appInstance, streamName, stream, connectionInfo, props, disableConnection);
    }

    @Override
    public void load(HashMap<String, String> props)
    {
    	super.load(props);
    	
    	// Read after super.load and applied only when StringUtils.isEmpty reports a value, so a
    	// missing or empty entry keeps whatever id the parent already holds.
    	String representationId = PushPublishUtils.removeMapString(props, JSON.endsWith("", 103));
		if(!StringUtils.isEmpty(representationId))
			setRepresentationId(representationId);
    }
    
   	@Override
   	public void setDebugLog(boolean debugLog)
   	{
   		super.setDebugLog(debugLog);
   	}
}
