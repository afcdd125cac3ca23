/*
 * Serves GET and PUT for an application's security settings, stored in Application.xml. Two text
 * fields are bound by XPath to the Client/Access StreamReadAccess and StreamWriteAccess values and
 * named explicitly in JSON and XML. The values pass through as plain strings, with no parsing or
 * checking here. The two-argument constructor hands the vhost and application names to
 * ApplicationConfigBase.
 */
package com.lanteza.wms.rest.vhosts.applications.security;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

/**
 * The security settings of an application: which streams clients may read and write.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("SecurityConfig")
@WMSDescription(text = "Application Security", get = "Retrieves the Security configuration of the Application", put = "Updates the Security configuration of the Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/security", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class SecurityConfig extends ApplicationConfigBase
{
	/**
	 * Appears in JSON as "clientStreamReadAccess" and in XML as ClientStreamReadAccess; only
	 * fields carrying JsonProperty are serialized, since auto-detection is off.
	 */
	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;

	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	public SecurityConfig()
	{
	}

	/**
	 * Builds the object outside a REST request, naming the vhost and application directly.
	 */
	public SecurityConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getClientStreamReadAccess()
	{
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess)
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}
}
