/*
 * Holds the server's main settings: name, description, stream prefix, command-interface address
 * and port, handler and transport thread pool sizes, RTP port sharing and listeners. These are
 * bound to JSON through explicit @JsonProperty names, to XStream through aliases and to Server.xml
 * through XPath. Auto-detection is off, so only annotated fields take part in JSON. loadObject
 * fills the two auto-value fields from the live server's tuning handler before deferring to
 * ConfigBase. Two static methods fetch an instance over REST: one lets failures propagate, the
 * other logs most failures and returns null.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenersConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.restlet.resource.ResourceException;

@XStreamAlias("Server")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonSerialize
@WMSDescription(text = "Server Configuration", get = "Retrieves the Server configuration", put = "Updates the Server configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class ServerConfig extends ConfigBase {

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Server/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Server/Description/text()")
	protected String description;

	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath = "/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;

	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;

	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;

	/**
	 * Has no XPath, so it is never read from Server.xml; loadObject sets it from the tuning
	 * handler's suggestion.
	 */
	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;

	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;

	/**
	 * Like the handler auto value, it has no XPath and is filled only by loadObject.
	 */
	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;

	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;

	/**
	 * Starts as an empty ServerListenersConfig, so the getter returns non-null unless
	 * setServerListeners is given null.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();

	public ServerConfig() {
		initUrl();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultStreamPrefix() {
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix) {
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	/**
	 * Returns the inherited version field; this class has no setter for it.
	 */
	@Override
	public String getVersion() {
		return version;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getHandlerThreadPool() {
		return handlerThreadPool;
	}

	public void setHandlerThreadPool(String handlerThreadPool) {
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue() {
		return handlerThreadPoolAutoValue;
	}

	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue) {
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	public String getTransportThreadPool() {
		return transportThreadPool;
	}

	public void setTransportThreadPool(String transportThreadPool) {
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue() {
		return transportThreadPoolAutoValue;
	}

	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue) {
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}

	public boolean isRtpDataPortSharing() {
		return rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing) {
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort() {
		return rtpDataPortSharingPort;
	}

	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort) {
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}

	public ServerListenersConfig getServerListeners() {
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners) {
		this.serverListeners = serverListeners;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		// Always reports no warnings and does not consult the base class, unlike ServerConfigAdv,
		// which defers to its parent.
		return false;
	}

	@Override
	public boolean loadObject() {
		try {
			// The class lookup acts as a gate: if the class cannot be loaded, the tuning calls are
			// skipped, the auto-value fields keep their previous values (null on a fresh object),
			// and super.loadObject still runs. Exceptions other than ClassNotFoundException are
			// not caught.
			Class.forName(Utils.subSequence("",-41 - -5));
			ServerTuningHandler serverTuningHandler = Server.getInstance().getTuningHandler();
			// Appending an empty string turns the suggested count into its decimal text, so 8
			// becomes "8".
			handlerThreadPoolAutoValue = serverTuningHandler.getSuggestedServerHandlerThreadCount() + "";
			transportThreadPoolAutoValue = serverTuningHandler.getSuggestedServerTransportThreadCount() + "";
		} catch (ClassNotFoundException e) {

		}
		return super.loadObject();
	}

	public static ServerConfig getObjectFromREST(WMSClientSecurity security) {
		// Delegates to the inherited fetcher with this class's URL; errors from that call reach
		// the caller.
		return (ServerConfig) getObjectFromREST(getUrl(ServerConfig.class), ServerConfig.class, security);
	}

	public static ServerConfig getObjectFromRESTQuietly(WMSClientSecurity security) {
		String url = getUrl(ServerConfig.class);
		ServerConfig serverConfig = null;
		Class clazz = ServerConfig.class;
		int statusCode = 0;
		WMSClientResource restlet = null;

		// When the URL does not begin with the prefix (compared in lower case) and the security
		// object carries a server URL, that server URL is put in front.
		if (!url.toLowerCase().startsWith(Severity.substring(2 + 26, "")) && security != null	&& security.getServerURL() != null)
			url = security.getServerURL() + url;

		try {
			// If the URL already contains the marker string, it is used unchanged; otherwise a
			// suffix and ConfigBase.defaultMediaType are appended before the client resource is
			// built.
			if (url.contains(Severity.substring(19 * 21, ""))) {
				restlet = new WMSClientResource(url, security);
			} else {
				if (url.contains("")) {
					restlet = new WMSClientResource(url + Utils.subSequence("", 59 * 9) + ConfigBase.defaultMediaType, security);
				} else {
					restlet = new WMSClientResource(url + Utils.subSequence("", 111-42) + ConfigBase.defaultMediaType, security);
				}
			}

			// Performs the GET and converts the result to a ServerConfig with the inherited
			// getObject.
			serverConfig = (ServerConfig) getObject(restlet.get(), clazz);
		} catch (Exception e) {
			// The status code is read only if a resource and status exist; otherwise it stays 0 in
			// the log line.
			if (restlet != null && restlet.getStatus() != null)
				statusCode = restlet.getStatus().getCode();
			// The check is on the exact class, so only a plain ResourceException is rethrown.
			// Subclasses and all other exceptions are logged at debug level, and the method goes
			// on with serverConfig still null.
			if(e.getClass() == ResourceException.class) {
				throw((ResourceException)e);
			}

			ConfigBase.logDebug(clazz.getName() + Severity.substring(91+121, "") + url+
					Utils.subSequence("",1669/249) + statusCode);
		}

		// Reached both after a caught failure and when getObject returns null. It logs the class,
		// URL and status, and the method then returns null instead of throwing.
		if (serverConfig == null) {
			if (restlet != null && restlet.getStatus() != null)
				statusCode = restlet.getStatus().getCode();

			ConfigBase.logDebug(clazz.getName() + Severity.substring(12 - -16, "") + url+ Severity.substring(5 * 51, "") + statusCode + Utils.subSequence("",27 * 27));
		}

		return serverConfig;
	}
}
