/*
 * Per-application settings shared by HTTP streamer sessions. They cover origin mode, stream domain
 * protection, the repeater media caster, extra response headers, query string filtering, the 4xx
 * cache-control value, the reply to an incomplete chunk and the session limit per TCP session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	Map<String, String> filterQueryStr(Map<String, String> queryStr);

	IApplicationInstance getAppInstance();

	String getCacheControlStatus4xx();

	int getMaxHTTPSessionsPerTCPSession();

	WMSProperties getProperties();

	MediaCasterItem getRepeaterMediaCasterDef();

	int getResponseOnIncompleteChunk();

	String getStreamTypeStr();

	/**
	 * Binds the context to one application instance and one streamer definition.
	 */
	void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);

	boolean isHTTPOriginOn();

	boolean isStreamDomainProtectionActive();

	IVHost getVHost();

	void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef);

	void setStreamTypeStr(String streamTypeStr);

	void setStreamDomainProtectionActive(boolean streamDomainProtectionActive);

	int getHTTPOriginMode();

	void setHTTPOriginMode(int httpOriginMode);

	void setUserHTTPHeader(String name, String value);

	Map<String, String> getUserHTTPHeaders();

	void addQueryStrRemoveList(String name);

	void setCacheControlStatus4xx(String cacheControlStatus4xx);

	void setResponseOnIncompleteChunk(int responseOnIncompleteChunk);

	void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession);
}
