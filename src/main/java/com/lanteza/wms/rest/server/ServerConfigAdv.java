/*
 * Holds advanced server settings served at the /adv REST path and stored in Server.xml: JMX remote
 * options, license-server proxy options and the server listener list. The JMX and proxy fields
 * carry @XStreamOmitField, so XStream skips them. @WMSXMLAdvSetting maps each of them to a section
 * and a name; the JMX values are located by XPath, and the proxy values by property name under
 * /Root/Server with declared defaults. Only serverListeners is exposed to JSON, because
 * auto-detection is off. subConstructor registers three extra paths for undocumented properties,
 * and two static methods fetch an instance over REST.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerAdv")
@WMSDescription(text = "Advanced Server configuration", get = "Retrieves the advanced Server configuration", put = "Updates the advanced Server configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/adv", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerConfigAdv extends ConfigBaseAdv {
	
	/**
	 * The JMX group shares the section name JMXRemoteConfiguration; each field's XPath points to
	 * one element under /Root/Server/JMXRemoteConfiguration.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "enable")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Enable/text()")
	protected boolean jmxEnable;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/IpAddress/text()")
	protected String jmxIpAddress;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiServerHostName")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()")
	protected String rmiServerHostName;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiConnectionPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()")
	protected int rmiConnectionPort;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "authenticate")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Authenticate/text()")
	protected boolean authenticate;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiRegistryPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()")
	protected int rmiRegistryPort;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "passwordFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/PasswordFile/text()")
	protected String jmxPasswordFile;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "accessFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/AccessFile/text()")
	protected String jmxAccessFile;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "sslSecure")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/SSLSecure/text()")
	protected boolean jmxSLLSecure;
	
	/**
	 * With hasDefault set, a missing proxy address falls back to an empty string; the username and
	 * password below do the same.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyAddress", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyAddress")
	protected String licenseServerProxyAddress;
	
	/**
	 * When no value is stored, the proxy port defaults to 8080.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPort", hasDefault = true, defaultInt = 8080)
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPort")
	protected int licenseServerProxyPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyUsername", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyUsername")
	protected String licenseServerProxyUsername;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPassword", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPassword")
	protected String licenseServerProxyPassword;

	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners;
	
	public ServerConfigAdv() {
		initUrl();
	}

	@Override
	protected void subConstructor(boolean fromREST) {
		super.subConstructor(fromREST);

		super.pathsForUndocumentedProperties = new ArrayList<String>();
		super.pathsForUndocumentedProperties.add(Severity.substring(622 / 167, ""));
		super.pathsForUndocumentedProperties.add(Utils.subSequence("", 595/190));
		super.pathsForUndocumentedProperties.add(Severity.substring(61 * 49, ""));
	}

	public List<ServerListenerConfig> getServerListeners() {
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners) {
		this.serverListeners = serverListeners;
	}
	
	@Override
	public boolean hasWarnings() {
		// Defers to ConfigBaseAdv, unlike ServerConfig, which always returns false.
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	public static ServerConfigAdv getObjectFromREST(WMSClientSecurity security) {
		return (ServerConfigAdv) getObjectFromREST(getUrl(ServerConfigAdv.class), ServerConfigAdv.class, security);
	}

	/**
	 * typeName is appended directly with no separator: "foo" yields the class URL followed by
	 * "foo". A null or empty typeName leaves the base URL unchanged.
	 */
	public static ServerConfigAdv getObjectFromREST(String typeName, WMSClientSecurity security) {
		String url = getUrl(ServerConfigAdv.class);
		if(typeName != null && !typeName.isEmpty())
			url += typeName;
		return (ServerConfigAdv) getObjectFromREST(url, ServerConfigAdv.class, security);
	}
}
