package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

// Splits a request path [scheme://host]/application[/appInstance]/streamName[/file][?query] into its parts
public class WebMStreamingURL
{
	private String streamName = "";
	private String appName = "";
	private String appInstanceName = "";
	private String queryStr = "";

	public WebMStreamingURL(String url, boolean stripFilename)
	{
		String path = url;
		int pos = path.indexOf("://");
		if (pos >= 0)
		{
			int slash = path.indexOf('/', pos + 3);
			path = slash >= 0 ? path.substring(slash) : "";
		}
		pos = path.indexOf('?');
		if (pos >= 0)
		{
			queryStr = path.substring(pos + 1);
			path = path.substring(0, pos);
		}

		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}
		int partsCount = parts.size();
		if (stripFilename && partsCount > 0)
			partsCount--;

		if (partsCount == 1)
			streamName = parts.get(0);
		else if (partsCount == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (partsCount > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuilder name = new StringBuilder();
			for (int i = 2; i < partsCount; i++)
			{
				if (name.length() > 0)
					name.append('/');
				name.append(parts.get(i));
			}
			streamName = name.toString();
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
