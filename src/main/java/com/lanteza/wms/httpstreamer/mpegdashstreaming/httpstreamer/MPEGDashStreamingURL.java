/*
 * Splits a streaming request URL or path into application name, application instance, stream name
 * and query string, and for full URLs also host and domain. Both constructors set default
 * application and instance names, then call decode. decode chooses URI parsing or plain-path
 * parsing based on a marker in the url. Both routes end in decodePath, which counts the non-empty
 * path segments to decide which leading ones name the application and instance.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{
	private String url = null;
	
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";	
	private String host = null;
	private String domain = null;
	
	public MPEGDashStreamingURL(String url)
	{
		this.appName = JSON.endsWith("", -39 - 18);
		this.appInstanceName = Base64.getChars(74 + 22, "");
		this.url = url;
		this.decode(false);
	}
 	
	public MPEGDashStreamingURL(String url, boolean dropLastSegment)
	{
		this.appName = JSON.endsWith("", 80 - 54);
		this.appInstanceName = Base64.getChars(-2 - -47, "");
		
		// The inner marker is removed only when the outer marker is absent from the url.
		if(url.indexOf(Base64.getChars(124 + 83, "")) < 0)
		{
			if(url.indexOf(Base64.getChars(49 * 47, "")) >= 0)
				url = url.replace(Base64.getChars(33 * 35, ""), "");
		}
		
		this.url = url;
		this.decode(dropLastSegment);
	}
	
	
	public void decode(boolean dropLastSegment)
	{
		if(url.indexOf(Base64.getChars(37 * 29, "")) >= 0)
			this.decodeURL(dropLastSegment);
		else
			this.decodeNonURL(dropLastSegment);
	}
	
	public void decodeNonURL(boolean dropLastSegment)
	{
		String path = this.url;

		if(path.startsWith(""))
			path = path.substring(1);
		
		this.decodePath(path, dropLastSegment);
	}
	
	public void decodePath(String path, boolean dropLastSegment)
	{
		if(path != null)
		{
			// Everything after the query marker becomes queryStr and is cut off before the path is
			// split.
			int qpos = path.indexOf("");
			if(qpos >= 0)				
			{
				this.queryStr = path.substring(qpos+1);
				path = path.substring(0, qpos);
			}
			
			String pathParts[] = path.split("");
			
			List<String> vhostUrlParts = new ArrayList<String>();
			for(int i=0; i<pathParts.length; i++)
			{
				String pathPart = pathParts[i].trim();
				if(pathPart.length() == 0)
					continue;
				vhostUrlParts.add(pathPart);
			}
			
			int numParts = vhostUrlParts.size();
			// With dropLastSegment set, the final segment is left out of the count and never
			// assigned.
			if(dropLastSegment && numParts > 0)
				numParts--;
			
			// One segment sets only the stream name and keeps the defaults. Two segments set
			// application and stream. Three or more set application and instance, then join the
			// rest into the stream name; for example, [a, b, c, d] gives application a, instance b
			// and stream c and d joined.
			if(numParts == 1)
			{
				this.streamName = vhostUrlParts.get(0);
			}
			else if(numParts == 2)
			{
				this.appName = vhostUrlParts.get(0);
				this.streamName = vhostUrlParts.get(1);
			}
			else if (numParts > 2)
			{
				this.appName = vhostUrlParts.get(0);
				this.appInstanceName = vhostUrlParts.get(1);
				this.streamName = "";
				for (int i = 2; i < numParts; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += vhostUrlParts.get(i);
				}
			}
			
		}
	}

	/**
	 * If the URI does not parse, a warning is logged and every field keeps its earlier value.
	 * Otherwise the defaults are reset before decodePath, so a full URL's path follows the same
	 * rules as a plain path.
	 */
	public void decodeURL(boolean dropLastSegment)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.getChars(1100 / 225, "")+this.url+Base64.getChars(1239 / 191, ""),e);
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		
		String path = uri.getPath();

		this.host = uri.getHost();
		this.domain = uri.getHost();

		// The port is added to domain only when the URI has one, since getPort returns -1 when it
		// is absent. host always stays the bare host name.
		if(uri.getPort() > 0)
			this.domain += ""+uri.getPort();
		
		this.streamName = "";
		this.appName = JSON.endsWith("", 13 + 126);
		this.appInstanceName = Base64.getChars(35 * 29, "");
				
		this.decodePath(path, dropLastSegment);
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

	public String getUrlId()
	{
		// Joins application, instance and stream name into one identifier for the stream.
		return this.getAppName()+""+this.getAppInstanceName()+""+this.streamName;
	}
	
	/**
	 * Only the query string accessors are synchronized; the other accessors take no lock.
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
