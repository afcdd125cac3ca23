/*
 * Plug-in that serves one kind of HTTP streaming request. canHandle decides from the URI whether
 * it takes a request, and service answers it over the MINA IoSession. The setters supply its
 * virtual host, properties, streamer definition, ID and session protocol.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	boolean canHandle(String uri);

	String getAdapterName();

	String getID();

	int getIdleFrequency();

	void init();

	void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	void setID(String id);

	void setProperties(WMSProperties props);

	void setVHost(IVHost vhost);

	void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session);

	WMSProperties getProperties();

	HTTPStreamerItem getHTTPStreamerItem();

	IVHost getVHost();

	int getSessionProtocol();

	void setSessionProtocol(int sessionProtocol);

	void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse);
}
