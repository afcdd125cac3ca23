/*
 * Answers a crossdomain policy request arriving over RTMPT by keeping one HTTPCrossdomainHandler
 * per virtual host, built on first use and reused, and passing it the RTMP request and response
 * wrapped as HTTP ones; a request the handler declines gets a not found status.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.http.HTTPCrossdomainHandler;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers a crossdomain policy request on an RTMPT port with the virtual host's policy.
 */
public class CrossdomainRequestAdapter
{
	private static Map<IVHost, HTTPCrossdomainHandler> handlers = new ConcurrentHashMap<IVHost, HTTPCrossdomainHandler>();

	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		// Without a virtual host there is no policy to look up, so the response is left untouched.
		IVHost vhost = req.getVHost();
		if (vhost == null)
			return;
		HTTPCrossdomainHandler handler = handlers.get(vhost);
		if (handler == null)
		{
			handler = new HTTPCrossdomainHandler();
			handler.setVHost(vhost);
			handlers.put(vhost, handler);
		}
		if (!handler.handleCrossdomainRequest(vhost, new HTTPRequest(req), new HTTPResponse(resp)))
			resp.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
