/*
 * Describes one server listener by its base class, mapped to JSON, to an XStream ServerListener
 * element and to an XPath in Server.xml. That XPath picks the listener whose BaseClass equals a
 * {baseclass} placeholder. The one-argument constructor registers the value for that placeholder
 * under the key baseclass through addToStringKeyMap.
 */
package com.lanteza.wms.rest.server.listeners;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

/**
 * A server listener of the server settings, named by its base class.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerListener")
@WMSDescription(text = "Server Listener")
@WMSConfig(xmlFilename = "Server.xml")
public class ServerListenerConfig extends ConfigBase
{
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	protected String baseClass;

	public ServerListenerConfig()
	{
	}

	public ServerListenerConfig(String baseClass)
	{
		this.baseClass = baseClass;
		addToStringKeyMap("baseclass", baseClass);
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	/**
	 * Updates only the field and does not call addToStringKeyMap, unlike the one-argument
	 * constructor; the no-argument constructor registers no key at all.
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
