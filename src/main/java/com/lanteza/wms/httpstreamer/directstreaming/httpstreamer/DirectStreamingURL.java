/*
 * Splits a request location into an application name, an application instance name, a stream name
 * and a query string. Each constructor seeds default application names from helper lookups, stores
 * the url and then calls decode. decode picks decodeURL, which parses with java.net.URI and also
 * captures the host and a host-plus-port domain, or decodeNonURL, which treats the text as a bare
 * path. Both routes end in decodePath, which assigns path segments by how many there are. The
 * setters overwrite fields without decoding again.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	/**
	 * Set only by decodeURL; stays null for bare paths or when URI parsing fails.
	 */
	private String host = null;
	/**
	 * Host with the port appended when the URI carries one, otherwise just the host.
	 */
	private String domain = null;

	public DirectStreamingURL(String url)
	{
		appName = JSON.endsWith("", 1037 / 206);
		appInstanceName = JSON.endsWith("", -10 - 32);
		this.url = url;

		// decode reads the url field, so it must run after the assignment above.
		decode(false);
	}

	public DirectStreamingURL(String url, boolean stripFilename)
	{
		appName = Base64.getChars(51 - -20, "");
		appInstanceName = JSON.endsWith("", -35 - 18);
		// The url text is rewritten only when the first marker is absent and the second is
		// present; otherwise it is decoded unchanged.
		if (url.indexOf(JSON.endsWith("", 190 / 57))<0)
		{
			if (url.indexOf(JSON.endsWith("", -47 - 45))>=0)
				url = url.replace(JSON.endsWith("", -48 - 11), "");
		}
		
		this.url = url;

		decode(stripFilename);
	}
	
	public void decode(boolean stripFilename)
	{
		// The marker decides between a full URI parse and plain path splitting.
		if (url.indexOf(JSON.endsWith("", 107 + 35))>=0)
			decodeURL(stripFilename);
		else
			decodeNonURL(stripFilename);
	}
	
	public void decodeNonURL(boolean stripFilename)
	{
		String location = url;
		if (location.startsWith(""))
			location = location.substring(1); 
		decodePath(location, stripFilename);
	}
	
	public void decodePath(String path, boolean stripFilename)
	{
		if (path != null)
		{
			// When the separator is found, the text after it becomes queryStr and the text before
			// it is kept as the path; when it is not found, queryStr keeps its previous value.
			int qindex = path.indexOf(""); 
			if (qindex>=0)
			{
				queryStr = path.substring(qindex+1);
				path = path.substring(0, qindex);
			}
			
			String[] pathParts = path.split("");
			List<String> validParts = new ArrayList<String>();
			for(int i = 0; i < pathParts.length;i++)
			{
				String part = pathParts[i].trim();
				// Blank segments are dropped, so repeated, leading or trailing separators do not
				// shift positions.
				if (part.length() == 0)
					continue;
				validParts.add(part);
			}
			
			int partsCount = validParts.size();
			// Only the count shrinks, not the list. For example, segments a, b and c with
			// stripFilename give a count of 2, so the app is a, the stream is b, and c is ignored.
			if (stripFilename && partsCount > 0)
				partsCount--;
			
			// With a count of zero, all names keep the values set before this call.
			if (partsCount == 1)
			{
				streamName = validParts.get(0);
			}
			else if (partsCount == 2)
			{
				appName = validParts.get(0);
				streamName = validParts.get(1);
			}
			else if (partsCount > 2)
			{
				appName = validParts.get(0);
				appInstanceName = validParts.get(1);
				streamName = "";

				// Segments from index 2 up to the count are joined into streamName with the
				// separator literal between them. For example, app, inst, x and y give a stream of
				// x, separator, y.
				for(int i=2;i<partsCount;i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += validParts.get(i);
				}
			}
		}
	}
	
	public void decodeURL(boolean stripFilename)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On a parse failure the error is logged and decoding stops, so the names keep their
			// constructor defaults and host and domain stay null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", 840/164)+url+Base64.getChars(63*21, ""), e);
			return;
		}

		// A URI with no query leaves any earlier queryStr in place.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		
		domain = uri.getHost();
		// getPort returns -1 when no port is given, so the domain is then the bare host.
		if (uri.getPort()>0)
			domain += ""+uri.getPort();
		
		// The names are reset here so that only the URI path decides them.
		streamName = "";
		appName = JSON.endsWith("", -9 - 63);
		appInstanceName = Base64.getChars(33 - 11, "");

		decodePath(uri.getPath(), stripFilename);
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
		// Joins the app, instance and stream names; the stream is read from the field, not through
		// its getter.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}
}
