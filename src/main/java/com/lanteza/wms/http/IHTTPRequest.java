/*
 * Exposes a request's method, path, headers, parameters and body. Headers and parameters can be
 * read by name or as maps, alongside the raw header and message bytes, and connection details such
 * as remote address, server port, scheme and security.
 */
package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An HTTP request that arrived on a host port, as HTTP providers see it.
 */
public interface IHTTPRequest
{
	public int getContentLength();

	public String getContentType();

	public String getHeader(String headerName);

	public byte[] getHeaderBytes();

	public Map<String, String> getHeaderMap();

	public Set<String> getHeaderNames();

	public InputStream getInputStream();

	public int getIntHeader(String headerName);

	public Locale getLocale();

	public String getMethod();

	public byte[] getMsgBytes();

	public String getParameter(String name);

	public Map<String, List<String>> getParameterMap();

	public Set<String> getParameterNames();

	/**
	 * One name can carry several values, as the lists in getParameterMap show.
	 */
	public String[] getParameterValues(String name);

	public String getPath();

	public String getProtocol();

	public String getQueryString();

	public String getRemoteAddr();

	public String getRemoteHost();

	public String getRequestURI();

	public String getRequestURL();

	public String getScheme();

	public String getServerName();

	public int getServerPort();

	public boolean isHeadRequest();

	public boolean isSecure();

	/**
	 * Takes parameters from the body; one overload decides on URL decoding, the other leaves that
	 * choice to the implementation.
	 */
	public void parseBodyForParams(boolean urlDecode);

	public void parseBodyForParams();
}
