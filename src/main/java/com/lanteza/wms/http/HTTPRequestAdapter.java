/*
 * Sends an HTTP request to the first provider registered on the request's host port that will take
 * it. Providers implementing IHTTPProvider2 are asked canHandle with the path first; all other
 * providers are always tried. With no host port or no provider list, nothing is written.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		HostPort hostPort = req.getHostPort();
		List<IHTTPProvider> httpProviderList = hostPort==null?null:hostPort.getHttpProviders();
		if(httpProviderList == null)
			return;
		
		// Built once, so every provider tried gets the same request and response objects.
		HTTPRequest httpReq = new HTTPRequest(req);
		HTTPResponse httpRes = new HTTPResponse(resp);
		
		String path = req.getPath();
				
		Iterator<IHTTPProvider> httpProvsiderlistIterator = httpProviderList.iterator();
		while(httpProvsiderlistIterator.hasNext())
		{
			IHTTPProvider provider = null;
			try
			{
				provider = httpProvsiderlistIterator.next();
				if(provider == null)
					continue;
				
				if(provider instanceof IHTTPProvider2)
				{
					if(!((IHTTPProvider2)provider).canHandle(path))
						continue;
				}
				
				provider.onHTTPRequest(req.getVHost(), httpReq, httpRes);
				
				// The loop stops only after a provider returns normally. If a provider throws, the
				// error is logged and the next provider is tried.
				break;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(JSON.endsWith("", 61 - -7), e);
			}
		}
	}
}
