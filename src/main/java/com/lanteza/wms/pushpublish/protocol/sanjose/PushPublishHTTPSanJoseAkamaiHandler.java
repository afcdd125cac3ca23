/*
 * Configures San Jose push publishing through a subclass that forwards init and debug-log calls to
 * its parent unchanged. Its only added step comes in load, after the parent has read the
 * properties: it reads one more property and, when that property is non-empty, applies it as the
 * representation id.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class PushPublishHTTPSanJoseAkamaiHandler extends PushPublishHTTPSanJoseAkamai {
	public static final String CLASSNAME = "PushPublishHTTPSanJoseAkamaiHandler";
	public static final Class<PushPublishHTTPSanJoseAkamaiHandler> CLASS = PushPublishHTTPSanJoseAkamaiHandler.class;
	
    /**
     * Constructs a PushPublishHTTPSanJoseAkamaiHandler instance.
     *
     * @throws LicensingException
     * @see LicensingException
	 */
	public PushPublishHTTPSanJoseAkamaiHandler() throws LicensingException {
	}

	@Override
	public void init(IApplicationInstance appInstance,
			String mediaStreamName, IMediaStream stream,
			HashMap<String, String> pushPublishProps,
			HashMap<String, String> versionProps, boolean createStreamIfNeeded) {
		super.init(appInstance, mediaStreamName, stream, pushPublishProps, versionProps, createStreamIfNeeded);
	}
	
	/**
	 * Loads the properties and applies the representation id, if one is given.
	 */
	@Override
	public void load(HashMap<String, String> props)
	{
		super.load(props);
		
		// The property key comes from JSON.endsWith on the literal and number shown, and the value
		// is read through PushPublishUtils.removeMapString.
		String representationId = PushPublishUtils.removeMapString(props, JSON.endsWith("->.+-0!k4\"8;/8)#:.$8==\u001d1", 76 + 18));
		// StringUtils.isEmpty is true for both null and "", so a missing or blank value keeps
		// whatever representation id was already in place.
		if (!StringUtils.isEmpty(representationId))
			setRepresentationId(representationId);
	}
	
	@Override
	public void setDebugLog(boolean on)
	{
		super.setDebugLog(on);
	}

}
