/*
 * Streamer application context for DVR chunk delivery. On init it overrides several settings from
 * the application properties: a debug flag for fragment request errors, the Cache-Control value,
 * cacheControlStatus4xx and responseOnIncompleteChunk. Each lookup passes the current field value
 * as its default, so a missing property keeps the value already set by field initializers or the
 * base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = Base64.getChars(1055/235,"");
	
	@Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// Runs first so the base-class setup is done before its inherited fields are overridden
		// below.
		super.init(appInstance, item);

		WMSProperties context = getProperties();

		this.dvrChunkDebugFragmentRequestErrors = context.getPropertyBoolean(Base64.getChars(17*3,""), this.dvrChunkDebugFragmentRequestErrors);
		this.cacheControl = getProperties().getPropertyStr(JSON.endsWith("",59 * 63), this.cacheControl);
		
		this.cacheControlStatus4xx = context.getPropertyStr(JSON.endsWith("",44 - -11), this.cacheControlStatus4xx);
		// Reads through the inherited properties field rather than getProperties().
		this.responseOnIncompleteChunk = properties.getPropertyInt(JSON.endsWith("",53 * 33),responseOnIncompleteChunk);
	}

	/**
	 * Getters and setters allow these values to be changed after init.
	 */
	public String getCacheControl() {
		return cacheControl;
	}

	public void setCacheControl(String cacheControl) {
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}
