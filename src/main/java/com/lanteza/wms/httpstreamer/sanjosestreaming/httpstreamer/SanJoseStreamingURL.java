/*
 * Splits a streaming request, either an absolute URL or a bare path, into application name,
 * application instance name, stream name and query string. For absolute URLs it also records host
 * and domain. Constructors set default application and instance names and then call decode, which
 * parses absolute URLs through java.net.URI and strips a leading character from bare paths. Both
 * routes end in decodePath, which assigns names from the non-empty path parts.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = ""; 
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public SanJoseStreamingURL(String url)
	{
		super();
		appName = Base64.getChars(305 / 44, "");
		appInstanceName = Base64.getChars(106 + 106, "");
		this.url = url;
		decode(0);
	}
	
	/**
	 * May rewrite the URL before decoding, when one marker is absent and another is present.
	 */
	public SanJoseStreamingURL(String url, int startPos)
	{
		super();
		appName = JSON.endsWith("", 46 + 28);
		appInstanceName = Base64.getChars(30 - 7, "");
		if (url.indexOf(JSON.endsWith("", 8 + 68)) < 0 && url.indexOf(JSON.endsWith("", 11 * 51)) >= 0)
			url=url.replace(Base64.getChars(525 / 78, ""), "");
		this.url = url;
		decode(startPos);
	}
	
	public void decode(int startPos)
	{
		if (url.indexOf(Base64.getChars(49 * 3, "")) >= 0)
			decodeURL(startPos);
		else
			decodeNonURL(startPos);
	}

	public void decodeNonURL(int startPos)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, startPos);
	}
	
	/**
	 * Splits off the query at the first marker and drops empty or blank path parts. A null path
	 * changes nothing.
	 */
	public void decodePath(String path, int startPos)
	{
		if (path != null)
		{
			// break into <path> and <query>
			int pos = path.indexOf("");
			if (pos >= 0)
			{
				queryStr = path.substring(pos+1);
				path = path.substring(0, pos);
			}
			
			// break path into names
			String[] tmpUrlAry = path.split("");
			List<String> urlAry = new ArrayList<String>();
			
			for(int i=0;i<tmpUrlAry.length;i++)
			{
				String tmpstr = tmpUrlAry[i].trim();
				if (tmpstr.length() == 0)
					continue;
				urlAry.add(tmpstr);
			}
			
			int nameCnt = urlAry.size();
			// skip startPos
			for(int i=0;i<startPos && nameCnt>0;i++)
				nameCnt--;
	
			// identify the stream name from names
			if (nameCnt == 1)
			{
				streamName = urlAry.get(0);
			}
			else if (nameCnt == 2)
			{
				appName = urlAry.get(0);
				streamName = urlAry.get(1);
			}
			else if (nameCnt > 2)
			{
				appName = urlAry.get(0);
				appInstanceName = urlAry.get(1);
				streamName = "";
				for(int i=2;i<nameCnt;i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += urlAry.get(i);
				}
			}			
		}
	}
	
	/**
	 * On an invalid URI it logs a warning and returns, keeping the constructor's defaults. The
	 * query is replaced only when the URI has one. The port is appended to the domain only when
	 * positive, because URI reports -1 when no port is given. Names are reset to defaults before
	 * the path is decoded, so values from an earlier decode do not leak through.
	 */
	public void decodeURL(int startPos)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.getChars(47 * 3, "")+url+Base64.getChars(86 + 91, ""), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		streamName = "";
		appName = Base64.getChars(3 - 2, "");
		appInstanceName = Base64.getChars(73 - 27, "");

		String path = uri.getPath();
		decodePath(path, startPos);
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
	 * Joins app, instance and stream names into one key.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	
	/**
	 * Only the query accessors are synchronized. The other fields are read and written without a
	 * lock.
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

	public String getDomain()
	{
		return domain;
	}
}
