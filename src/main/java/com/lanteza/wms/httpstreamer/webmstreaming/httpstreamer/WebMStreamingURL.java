package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

/**
 * A request path split into application, application instance, stream name and query, as
 * DirectStreamingURL splits it.
 */
public class WebMStreamingURL extends DirectStreamingURL
{
	public WebMStreamingURL(String url, boolean stripFilename)
	{
		// stripFilename is passed on to DirectStreamingURL unchanged.
		super(url, stripFilename);
	}
}
