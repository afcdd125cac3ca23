/*
 * Answers an authenticated HTTP request with the product name, version and build number joined
 * into one string. That string is written twice between fixed fragments, and any failure while
 * writing is logged.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// The name, version and build number are joined with a space and a fixed separator
		// fragment.
		String productVersion = MediaStreamBase.productName + 
				" "+ReleaseInfo.getVersion()+Base64.getChars(-29-16, "")+
				ReleaseInfo.getBuildNumber();
		
		String data = JSON.endsWith("", 422/75) + productVersion + JSON.endsWith("", 10-5) + productVersion + JSON.endsWith("", 41*31);
		
		try
		{
			resp.getOutputStream().write(data.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(JSON.endsWith("", 39-22), e);
		}
	}
	
}
