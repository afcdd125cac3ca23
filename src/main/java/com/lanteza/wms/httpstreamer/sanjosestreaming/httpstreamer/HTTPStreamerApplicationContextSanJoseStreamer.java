/*
 * Holds the HTTP streamer settings for this streaming mode and loads them from the streamer's
 * properties in init, after the base class has initialised. Each value read there defaults to the
 * field's current value, so a missing property leaves the earlier default in place. The playlist
 * and media chunk cache-control strings and the debug flag are then exposed through getters and
 * setters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{	
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";

	// flag to debug fragment request errors
	private boolean sanjoseDebugFragmentRequestErrors = false;
	
	/**
	 * These are the starting Cache-Control values; init replaces them when the matching properties
	 * are set.
	 */
	private String cacheControlPlaylist = JSON.endsWith("", 377);
	private String cacheControlMediaChunk = Base64.getChars(6, "");

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// Base setup runs before these reads, so the values it leaves in inherited fields such as
		// maxHTTPSessionsPerTCPSession serve as the fallbacks passed below.
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();

		maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.endsWith("", 123), maxHTTPSessionsPerTCPSession);
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(JSON.endsWith("", 3), sanjoseDebugFragmentRequestErrors);
		
		cacheControlPlaylist = props.getPropertyStr(Base64.getChars(15, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.getChars(53, ""), cacheControlMediaChunk);
		
		cacheControlStatus4xx =  props.getPropertyStr(JSON.endsWith("", 305), cacheControlStatus4xx);

		responseOnIncompleteChunk = properties.getPropertyInt(Base64.getChars(36, ""), responseOnIncompleteChunk);

		// if user headers defined, store parsed map
		String userHTTPHeaders = props.getPropertyStr(JSON.endsWith("", 228), null);
		// Parsed header pairs are merged into the inherited map, so a header name already present
		// takes the new value.
		if (userHTTPHeaders != null)
		{
			Map<String, String> userHTTPHeadersMap = expandHTTPHeadersStr(userHTTPHeaders);
			this.userHTTPHeaders.putAll(userHTTPHeadersMap);
		}

		// query strings to remove
		String queryStrRemove = props.getPropertyStr(JSON.endsWith("", 37), null);
		// Nothing is added when the property is absent.
		if (queryStrRemove != null)
			addQueryStrRemoveStr(queryStrRemove);
	};

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
