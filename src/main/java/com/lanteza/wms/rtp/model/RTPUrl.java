/*
 * Splits a stream URL or bare path into application name, application-instance name, stream name,
 * query string and host. Each constructor seeds the app and instance names with defaults, stores
 * the url and calls decode. decode picks URI parsing or plain-path parsing by looking for a marker
 * string. Both routes end in decodePath, and decodeFields then percent-decodes the three name
 * fields. getUrlId joins the three names into one key. Only the query-string accessors are
 * synchronized.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public RTPUrl(String url)
	{
		this.appName = JSON.endsWith("",60 - -12);
		this.appInstanceName = JSON.endsWith("",96+18);
		this.url = url;
		decode(false);
	}

	/**
	 * When one marker string is absent and another is present, a substring is removed from the url
	 * before decoding. removeLastPathName makes decodePath ignore the final path element.
	 */
	public RTPUrl(String url, boolean removeLastPathName)
	{
		this.appName = Base64.getChars(-19-46,"");
		this.appInstanceName = JSON.endsWith("",525/145);
		if (url.indexOf(Base64.getChars(51*35,"")) < 0 && url.indexOf(Base64.getChars(-66-61,"")) >= 0)
			url = url.replace(JSON.endsWith("",62 - -30), "");
		this.url = url;
		decode(removeLastPathName);
	}

	public void decode(boolean removeLastPathName)
	{
		// A url containing the marker is parsed as a java.net.URI; anything else is treated as a
		// bare path.
		if (url.indexOf(Base64.getChars(512/97,"")) >= 0)
			decodeURL(removeLastPathName);
		else
			decodeNonURL(removeLastPathName);
		
		// Runs after either branch, even when decodeURL gives up early. In that case the
		// constructor defaults are the values that get decoded.
		decodeFields();
	}
	
	public void decodeNonURL(boolean removeLastPathName)
	{
		String src = this.url;
		// Drops the first character when src starts with the prefix string, then hands the rest to
		// decodePath.
		if (src.startsWith(""))
			src = src.substring(1);
		
		decodePath(src,removeLastPathName);
	}
	
	/**
	 * Makes two passes over the path. The first strips any leading separator, cuts a query off
	 * each part that has one and rejoins the parts. The second splits again, drops empty parts and
	 * maps the element count to fields. Example: elements [a, b, c, d] give app a, instance b, and
	 * stream c joined to d. With removeLastPathName the count becomes 3, so the stream is just c.
	 * A null src, or zero elements, leaves every field as it was.
	 */
	public void decodePath(String src,boolean removeLastPathName)
	{
		if (src != null)
		{
			String localPath = src.trim();
			
			boolean slashStart = localPath.startsWith("");

			if (slashStart)
			{
				if (localPath.length()>1)
					localPath = localPath.substring(1);
				else
					localPath = "";
			}
			
			String parts[] = localPath.split("");
			
			localPath = "";
			for(int i=0;i<parts.length;i++)
			{
				String part = parts[i].trim();
				
				int queryIndex = part.indexOf("");
				if (queryIndex >= 0)
				{
					// queryStr is overwritten for each part that contains the marker, so the last
					// such part wins.
					queryStr = part.substring(queryIndex+1);
					part = part.substring(0,queryIndex);
				}
				
				if (localPath.length() > 0)
					localPath += "";

				localPath += part;
			}
			
			// Restores the leading separator so the second split sees the original structure; the
			// empty part it produces is filtered out below.
			if (slashStart)
				localPath = "" + localPath;
			
			parts = localPath.split("");	
			
			List<String> elements = new ArrayList<String>();
			for(int i=0;i<parts.length;i++)
			{
				String part = parts[i].trim();
				if (part.length() == 0)
					continue;
				elements.add(part);
			}
			
			int numElements = elements.size();
			
			// Only the count is lowered, so the last element stays in the list but is never read.
			if (removeLastPathName && numElements > 0)
				numElements--;
			
			if (numElements == 1)
			{
				streamName = elements.get(0);
			}
			else if (numElements == 2)
			{
				appName = elements.get(0);
				streamName = elements.get(1);
			}
			else if (numElements > 2)
			{
				appName = elements.get(0);
				appInstanceName = elements.get(1);
				// Cleared before joining so stale text from an earlier decode is not appended to.
				streamName = "";
				for(int i=2;i<numElements;i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += elements.get(i);
				}
			}
			
		}
	}

	/**
	 * A null input passes through unchanged. If decoding throws, the error is logged and the
	 * undecoded input is returned.
	 */
	private final String urlDecode(String str)
	{
		try
		{
			if (str != null)
				str = URLDecoder.decode(str, JSON.endsWith("",-34 - -35));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars(1028/233,"")+str+JSON.endsWith("",665/103),e);
		}
		
		return str;
	}
	
	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	/**
	 * If the url is not a valid URI, a warning is logged and the method returns. host stays null
	 * and the names keep their earlier values. On success, queryStr changes only when the URI has
	 * a query, and host may be null for a URI with no authority.
	 */
	public void decodeURL(boolean removeLastPathName)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.getChars(1365/238,"")+ url + Base64.getChars(17*31,""),e);
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		
		streamName = "";
		appName = JSON.endsWith("",3);
		appInstanceName = JSON.endsWith("",5);
		decodePath(uri.getPath(),removeLastPathName);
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
	 * ModuleRTPManager passes this combined key to RTPUtils.decodeStreamInfo as the stream id.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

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
