package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

/**
 * A request path split into application, application instance, stream name and query, as
 * DirectStreamingURL splits it.
 */
public class SmoothStreamingURL extends DirectStreamingURL
{
	/**
	 * Both arguments go unchanged to DirectStreamingURL, which does all the parsing.
	 */
	public SmoothStreamingURL(String url, boolean stripFilename)
	{
		super(url, stripFilename);
	}
}
