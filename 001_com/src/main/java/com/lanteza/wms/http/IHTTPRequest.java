package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	int getContentLength();
	String getContentType();
	String getHeader(String headerName);
	byte[] getHeaderBytes();
	Map<String, String> getHeaderMap();
	Set<String> getHeaderNames();
	InputStream getInputStream();
	int getIntHeader(String headerName);
	Locale getLocale();
	String getMethod();
	byte[] getMsgBytes();
	String getParameter(String name);
	Map<String, List<String>> getParameterMap();
	Set<String> getParameterNames();
	String[] getParameterValues(String name);
	String getPath();
	String getProtocol();
	String getQueryString();
	String getRemoteAddr();
	String getRemoteHost();
	String getRequestURI();
	String getRequestURL();
	String getScheme();
	String getServerName();
	int getServerPort();
	boolean isHeadRequest();
	boolean isSecure();
	void parseBodyForParams(boolean urlDecode);
	void parseBodyForParams();
}
