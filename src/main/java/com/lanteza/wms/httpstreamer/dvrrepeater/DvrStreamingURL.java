/*
 * Parses a stream address, either a full URI or a bare path, into host, domain, application,
 * application instance, stream name and query string. The constructors set default application
 * names, then decode picks decodeURL or decodeNonURL according to a marker in the text. Both paths
 * end in decodePath, which keeps the non-empty segments, drops skipParts of them and assigns the
 * rest by how many remain. Fields are overwritten in place, so calling decode again reparses the
 * current url over the earlier results.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
    private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null, domain = null;

	public DvrStreamingURL(String url)
	{
		this.appName = Base64.getChars(73+76,"");
		this.appInstanceName = JSON.endsWith("",-58 - -5);
		this.url = url;
		decode(0);
	}
	
	/**
	 * Before storing and decoding the url, may rewrite it depending on which of two markers it
	 * contains.
	 */
	public DvrStreamingURL(String url, int skipParts)
	{
		this.appName = Base64.getChars(-30 - 16,"");
		this.appInstanceName = Base64.getChars(44 - 2,"");
		
		if(url.indexOf(JSON.endsWith("",77+50)) < 0 && url.indexOf(Base64.getChars(885/254,"")) >= 0)
		{
			url = url.replace(Base64.getChars(968/173,""), "");
		}
		
		this.url = url;
		decode(skipParts);
	}
	
	public void decode(int skipParts)
	{
		if(url.indexOf(JSON.endsWith("",5+81)) >= 0)
			decodeURL(skipParts);
		else
			decodeNonURL(skipParts);
	}
	
	public void decodeNonURL(int skipParts)
	{
		String path = url;
		if(path.startsWith(""))
			path=path.substring(1);
		
		decodePath(path, skipParts);
	}
	
	/**
	 * Any query part is split off first, and only the trimmed, non-empty segments are kept. If no
	 * segments remain after skipping, the application and stream fields keep their previous
	 * values.
	 */
	public void decodePath(String path, int initialSkipParts)
	{
		if(path!=null)
		{
			int queryPos = path.indexOf("");
			
			if(queryPos >= 0)
			{
				queryStr = path.substring(queryPos+1);
				path = path.substring(0, queryPos);
			}
			
			String[] parts = path.split("");
			List<String> greaterParts = new ArrayList<String>();
			
			for(int i=0;i<parts.length;i++)
			{
				String part = parts[i].trim();
				if(part.length() == 0)
					continue;
				
				greaterParts.add(part);
			}
			
			int totalParts = greaterParts.size();
			int skipTotal = initialSkipParts;
			// Skipping shortens the count from the end, not the start. With segments a, b and c
			// and one skip, totalParts becomes 2, so a becomes the application, b the stream, and
			// c is ignored.
			while(skipTotal > 0 && totalParts > 0)
			{
				totalParts--;
				skipTotal--;
			}
			
			if(totalParts==1)
				streamName = greaterParts.get(0);
			else if(totalParts==2)
			{
				appName = greaterParts.get(0);
				streamName = greaterParts.get(1);
			}
			else if(totalParts > 2)
			{
				appName = greaterParts.get(0);
				appInstanceName = greaterParts.get(1);
				streamName = "";
				for(int i=2;i<totalParts;i++)
				{
					if(streamName.length() > 0)
						streamName +="";
					
					streamName += greaterParts.get(i);
				}
			}
			
		}
	}

	/**
	 * A URI that fails to parse is logged and leaves every field unchanged. Otherwise the query
	 * and host are taken, the domain gets the port appended when one is given (getPort returns -1
	 * when there is none), the application names are reset to defaults, and the path is decoded.
	 */
	public void decodeURL(int skipParts)
	{
		URI urlObj = null;
		
		try
		{
			urlObj = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(28-49,"")+url+Base64.getChars(1208/184,""),e);
			return;
		}
		
		if(urlObj.getQuery() != null)
			queryStr = urlObj.getQuery();

		host = urlObj.getHost();
		domain = urlObj.getHost();
		if(urlObj.getPort()>0)
			domain += ""+urlObj.getPort();

		streamName = "";
		appName = Base64.getChars(56 - -4,"");
		appInstanceName = Base64.getChars(-53 - -49,"");

		decodePath(urlObj.getPath(),skipParts);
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
	 * Combines the application, instance and stream name into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName()  + "" + getAppInstanceName() + "" + streamName;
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

	public String getDomain()
	{
		return domain;
	}

	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("",333/86), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
	
}
