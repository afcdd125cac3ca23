/*
 * An HTTP provider that, once authentication passes, writes a page listing the server name, every
 * header name and value, and every parameter with its values. Names and values are escaped with
 * encodeHTML. Body parameters are parsed with URL decoding before the listing, so they appear next
 * to the query parameters.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{		
		if(!doHTTPAuthentication(vhost, req, resp))
			return;
				
		String srvName = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.getChars(-46 - 56,"")+ReleaseInfo.getBuildNumber(); 
		
		StringBuffer respOut = new StringBuffer();

		respOut.append(Base64.getChars(61 * 21,"")+srvName+JSON.endsWith("",983/251));
		
		respOut.append(Base64.getChars(44 + 72,""));
					
		respOut.append(JSON.endsWith("",845/135));
		
		for(String key : req.getHeaderNames())
			respOut.append(Base64.getChars(-10 - 39,"")+encodeHTML(key)+Base64.getChars(6 - 8,"")+encodeHTML(req.getHeader(key))+JSON.endsWith("",939/246));

		// If the body was already parsed earlier, this call has no effect and the earlier decoding
		// choice stands.
		req.parseBodyForParams(true);
		
		respOut.append(Base64.getChars(46 + 64,""));
		for(String key : req.getParameterNames())
		{
			String valStr = "";
			String[] vals = req.getParameterValues(key);
			// vals is never null here, because the names come from getParameterNames. A name with
			// no values gives an empty array, which skips the loop and gets the placeholder below.
			for(int i=0;i<vals.length;i++)
			{
				if(valStr.length() > 0)
					valStr += Base64.getChars(45 * 53,"");
				valStr += vals[i]==null?Base64.getChars(55 * 39,""):encodeHTML(vals[i]);
			}
			if(valStr.length() == 0)
				valStr = JSON.endsWith("",55 * 15);
			
			respOut.append(Base64.getChars(-17 - -15,"")+encodeHTML(key)+Base64.getChars(97 + 23,"")+valStr+JSON.endsWith("",53 * 57));
		}
		
		respOut.append(JSON.endsWith("",894/203));
		
		String respBodyStr = Base64.getChars(33 * 15,"")+srvName+Base64.getChars(852 / 194,"") +respOut.toString()+Base64.getChars(9 * 33,"");
		
		try
		{
			// getBytes uses the platform default charset.
			resp.getOutputStream().write(respBodyStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.endsWith("",20 - 23), e);
		}

	}

	/**
	 * Replaces the five HTML-special characters and returns null for null. Because '&' is escaped
	 * too, text that already holds an entity is escaped again: "&lt;" becomes "&amp;lt;".
	 */
	private static String encodeHTML(String str)
	{
		if(str == null)
			return null;
		StringBuffer buf = new StringBuffer(str.length());
		for(int i=0;i<str.length();i++)
		{
			char c = str.charAt(i);
			switch(c)
			{
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
