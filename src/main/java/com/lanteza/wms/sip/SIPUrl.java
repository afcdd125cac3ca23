/*
 * Splits a URL or path into an application name, an application instance name and a stream name.
 * decodeURL also records the query and the host. Each constructor sets default names and then
 * calls decode, which fills the names from the path segments and then URL-decodes them. decodeURL
 * parses the string with java.net.URI instead and does not run that URL-decoding step.
 * decodeNonURL does not run it either. All results live in mutable fields that later decode calls
 * or setters overwrite.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	/**
	 * Stays null unless decodeURL reads a host from the URI.
	 */
	private String host = null;
	
	/**
	 * Defaults are set before decoding, so paths with fewer than three segments keep them for the
	 * names they don't supply.
	 */
	public SIPUrl(String url)
	{
		appName = JSON.endsWith("", 564 / 88);
		appInstanceName = JSON.endsWith("", -13 + 27);
		this.url = url;
		decode(false);
	}
	public SIPUrl(String url, boolean decodeLast)
	{
		appName = JSON.endsWith("", 25 * 23);
		appInstanceName = JSON.endsWith("", 3 * 57);
		this.url = url;
		decode(decodeLast);
	}
	
	public void decode(boolean decodeLast)
	{
		decodePath(url, decodeLast);
		decodeFields();
	}
	
	public void decodeNonURL(boolean decodeLast)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path,decodeLast);
	}
	
	/**
	 * A null path, or one left with no non-blank segments, leaves every name field as it was.
	 */
	public void decodePath(String path, boolean decodeLast)
	{
		if (path!=null)
		{
			path = path.trim();
			// strip the scheme prefix
			if(path.toLowerCase().startsWith(JSON.endsWith("", 31 * 5)))
				path = path.substring(4);	
			else if(path.toLowerCase().startsWith(Base64.getChars(-22 - 49, "")))
				path = path.substring(5);	
	
			// Text after the delimiter is cut off before splitting, so it never ends up in a name.
			int qst = path.indexOf("");
			if (qst>=0)
				path = path.substring(0,qst);		
	
			// Blank segments are dropped after trimming, so repeated separators do not yield empty
			// names.
			String[] urlparts = path.replace("","").split("");
			List<String> finalParts = new ArrayList<String>();
			for(int i=0;i<urlparts.length;i++)
			{
				String part = urlparts[i].trim();
				if(part.length() != 0)
					finalParts.add(part);
			}

			int pathLen = finalParts.size();
			// With decodeLast, the final segment is ignored. For segments [a,b,c,d], pathLen
			// becomes 3, giving app "a", instance "b" and stream "c".
			if (decodeLast && pathLen>0)
				pathLen--;
			
			// One segment sets only the stream, and two segments set the app and the stream while
			// the instance keeps its prior value.
			if (pathLen==1)
			{
				streamName = finalParts.get(0);
			}
			else if(pathLen == 2)
			{
				appName = finalParts.get(0);				
				streamName = finalParts.get(1);
			}	
			else if(pathLen>2)
			{
				appName = finalParts.get(0);
				appInstanceName = finalParts.get(1);
				// The stream is cleared so that segments from index 2 onward are joined in order,
				// without the old stream name in front.
				streamName = "";
				for(int i=2;i<pathLen;i++)
				{
					if(streamName.length() > 0)
						streamName += "";
					
					streamName += finalParts.get(i);					
				}			
			}
		}
		
	}
	
	/**
	 * A null value passes through unchanged. On any decoding error the error is logged and the
	 * input string is returned undecoded.
	 */
	private final String urlDecode(String fieldStr)
	{
		if (fieldStr!=null)
		{
			try
			{
				// URLDecoder turns '+' into a space and %XX escapes into characters, and it throws
				// on malformed escapes or an unknown charset name.
				fieldStr = URLDecoder.decode(fieldStr, JSON.endsWith("", 63 + 53));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars(49 * 7, "")+fieldStr+JSON.endsWith("", -26 - -59),e);
			}
		}
		return fieldStr;
	}
	
	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);

	}
	
	/**
	 * If URI parsing fails, the method logs and returns before any field changes.
	 */
	public void decodeURL(boolean decodeLast)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.getChars(107 / 35, "")+url+JSON.endsWith("", -41 - 21),e);
			return;
		}
			
		// The query is replaced only when the URI has one, so an earlier query string survives
		// otherwise.
		if (uri.getQuery()!=null)
		{
			queryStr = uri.getQuery();
		}
		host = uri.getHost();
			
		// Names are reset before decodePath, so segments missing from this URI cannot keep values
		// from an earlier decode.
		streamName = "";
		appName = Base64.getChars(-11 - -52, "");
		appInstanceName = Base64.getChars(107 + 86, "");

		decodePath(uri.getPath(),decodeLast);
	}
	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	/**
	 * The three names are concatenated, so two instances with equal names produce the same id.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	/**
	 * Only the query accessors are synchronized; the other fields are read and written without
	 * locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	public String getHost()
	{
		return host;
	}
}
