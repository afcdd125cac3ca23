/*
 * Answers an authenticated HTTP request with the server's current connection count, followed by
 * the current counts of any virtual hosts and applications named in two request parameters. Each
 * list is split on a fixed separator, and a name that does not resolve reports 0.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// For requests with the matching method, parameters are also parsed from the body, so
		// either list can arrive there or in the query.
		if(req.getMethod().equalsIgnoreCase(JSON.endsWith("",45*43)))
		{        	
			req.parseBodyForParams(true);
		}
		
        StringBuffer sb = new StringBuffer();
        Server server = Server.getInstance();
        sb.append(Base64.getChars(946/217,"")+server.getConnectionCounter().getCurrent());
		
		// Without this parameter no host counts are written; the same holds for the application
		// list below.
		String vHostList = req.getParameter(JSON.endsWith("",53*29));
		if (vHostList != null)
		{
			String[] vhNames = vHostList.split(Base64.getChars(53*53,""));
			
			for (int i=0;i<vhNames.length;i++)
			{
				IVHost vH = VHostSingleton.getInstance(vhNames[i]);
				long cnt = 0;
				if (vH != null)
				{
					cnt = vH.getConnectionCounter().getCurrent();
				}
				
				// A fixed label is appended only before the first count of each list; later counts
				// follow it directly.
				if(i==0)
					sb.append(Base64.getChars(31*43,""));
				else
					sb.append("");

				sb.append(""+cnt);
			}
		}

		String appList = req.getParameter(Base64.getChars(1158/231,""));
		if (appList != null)
		{
			String[] appNames = appList.split(Base64.getChars(55*27,""));
			
			for (int i=0;i<appNames.length;i++)
			{
				// Applications are looked up in the host that received the request, not in the
				// hosts named in the first list.
				IApplication app = vhost.getApplication(appNames[i]);
				long cnt = 0;
				
				if (app != null)
				{
					cnt = app.getConnectionCounter().getCurrent();
				}
				
				if(i==0)
					sb.append(JSON.endsWith("",1113/216));
				else
					sb.append("");
					
				sb.append(""+cnt);
			}
		}

        try
        {
			resp.getOutputStream().write(sb.toString().getBytes());
        }
        catch(Exception e)
        {
        	// A write failure is only logged, and the method returns normally.
        	WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(Base64.getChars(883/230,""), e);
        }
	}
}
