/*
 * Holds the server listeners of one server, offered at /v2/servers/{serverName}/listeners for GET
 * and PUT and stored in Server.xml. Each item is a ServerListenerConfig. The WMSXMLList settings
 * pair the BaseClass path under each ServerListener with the key name baseclass, the same
 * placeholder that ServerListenerConfig's XPath fills.
 */
package com.lanteza.wms.rest.server.listeners;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

/**
 * The server listeners of the server settings.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerListeners")
@WMSDescription(text = "Server Listeners", get = "Retrieves the list of server listeners")
@WMSConfig(restLocation = "/v2/servers/{serverName}/listeners", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerListenersConfig extends ConfigBase
{
	/**
	 * XStreamImplicit writes the items directly as ServerListener elements, with no wrapping list
	 * element.
	 */
	@JsonProperty("serverListener")
	@XStreamImplicit(itemFieldName = "ServerListener")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners = new ArrayList<ServerListenerConfig>();

	public ServerListenersConfig()
	{
		initUrl();
	}

	/**
	 * Returns the field itself, so callers that add to or remove from the list change this object.
	 */
	public List<ServerListenerConfig> getServerListeners()
	{
		return serverListeners;
	}
}
