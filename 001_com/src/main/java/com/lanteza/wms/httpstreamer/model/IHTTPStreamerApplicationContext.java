package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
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

	void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);

	boolean isHTTPOriginOn();

	boolean isStreamDomainProtectionActive();
}
