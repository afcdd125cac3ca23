/*
 * Extends the base application context so that, after base initialisation, the cache-control value
 * for 4xx responses and the incomplete-chunk setting can be overridden from properties, with the
 * base values used as defaults.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDirectStreamer extends HTTPStreamerApplicationContextBase
{
	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpItem)
	{
		// The base init must run first so that the properties and base defaults exist before they
		// are read.
		super.init(appInstance, httpItem);
		super.cacheControlStatus4xx = getProperties().getPropertyStr(Base64.getChars(-6 - 6,""), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.endsWith("", 1428 / 217), super.responseOnIncompleteChunk);
	}

}
