/*
 * Holds the settings for the REST interface and its documentation server, bound to XML by the
 * xpath and root/name annotations on each field and to JSON by the JsonProperty names. Bound
 * fields are filled by the inherited loadObject; the overriding loadObject then derives the auth
 * flags, pushes the debug and capture settings into shared static state, and expands the header
 * string into a map. The derived values are only meaningful after loadObject has run and returned
 * true. RESTServer reads both the getters and the fields directly.
 */
package com.lanteza.wms.rest.restserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

@XStreamAlias("RESTConfig")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "", restVerbs = "")
public class RESTConfig extends ConfigBase 
{	
	public static final boolean DEFAULT_RESTINTERACE_ENABLED = false;
	public static final String XPATH_RESTINTERFACE_ENABLED = "";

	public static final boolean DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED = false;
	public static final String XPATH_RESTDOCUMENTATIONSERVER_ENABLED = "";
	
	/**
	 * When false, RESTServer adds no connector and start() only logs; the default is false unless
	 * the XML sets it.
	 */
	@JsonProperty("enable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = false;
	/**
	 * RESTServer sets the connector address only when this is non-null and not empty.
	 */
	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Utils.subSequence("", 17 * 33);
	/**
	 * The same port is used whether the connector is HTTP or HTTPS.
	 */
	@JsonProperty("port")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;
	/**
	 * Raw method name; loadObject lowercases it and compares it to fixed strings to set either
	 * basicAuthEnabled or digestEnabled. A null or unmatched value leaves both off.
	 */
	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;
	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;
	
	/**
	 * Derived and not bound to XML; the initial values only hold until loadObject, which resets
	 * both to false before matching.
	 */
	protected boolean digestEnabled = true; // default
	protected boolean basicAuthEnabled = false;
	
	/**
	 * Selects the HTTPS connector and its key store parameters in RESTServer instead of plain
	 * HTTP.
	 */
	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;
	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";
	/**
	 * RESTServer passes this value under two different parameter keys.
	 */
	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";
	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = Utils.subSequence("", 1319 / 213);
	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Utils.subSequence("", 55 - -15);
	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Utils.subSequence("", 39 * 11);
	/**
	 * Null unless loaded; RESTServer joins the entries with spaces and skips the parameter when
	 * the list is null or empty.
	 */
	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;
	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;
	/**
	 * The constructor seeds this list with three entries built from helper strings.
	 */
	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;
	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;
	
	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;
	
	/**
	 * The debug fields are omitted from XStream output and read as named properties under the
	 * RESTInterface root; loadObject copies them into instance and static state.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugEnable")
	protected boolean debugRESTEnabled = false;
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugMessageCapture")
	protected boolean debugMessageCapture = false;
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugMessageCaptureFileName")
	protected String debugMessageCaptureFileName = null;
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestletEnable")
	protected boolean debugRestlet = false;
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;
	
	/**
	 * Documentation server settings parallel the main interface: enable flag, its own port
	 * (default 8089) and its own authentication method string.
	 */
	@JsonProperty("documentationServerEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerEnable/text()")
	protected boolean documentationServerEnable = false;
	@JsonProperty("documentationServerPort")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerPort/text()")
	protected int documentationServerPort = 8089;
	@JsonProperty("documentationServerAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerAuthenticationMethod/text()")
	protected String documentationServerAuthenticationMethod;

	/**
	 * Derived the same way as the main auth flags, and likewise cleared by loadObject before
	 * matching.
	 */
	protected boolean documentationServerBasicAuthEnabled = false;
	protected boolean documentationServerDigestEnabled = true; // default
	
	/**
	 * One string that loadObject expands through HTTPUtils.expandHTTPHeadersStr into
	 * restUserHTTPHeadersMap.
	 */
	@JsonProperty("restUserHTTPHeaders")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "restUserHTTPHeaders")
	protected String restUserHTTPHeaders;

	/**
	 * Whatever is loaded or set here is overwritten by loadObject from
	 * Bootstrap.isServerURLConfig().
	 */
	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	private boolean centralConfig;
	
	/**
	 * Stays null until a load finds a non-null header string, so callers of the getter must handle
	 * null.
	 */
	@XStreamOmitField
	private Map<String, String> restUserHTTPHeadersMap;


	/**
	 * Only the white list gets defaults here; the black list, cipher suites and protocol lists
	 * stay null until loaded.
	 */
	public RESTConfig() {
		this.ipWhiteList = new ArrayList<String>();
		this.ipWhiteList.add(Severity.substring(61 - -4, ""));
		this.ipWhiteList.add(Utils.subSequence("", 64 - 15));
		this.ipWhiteList.add(Severity.substring(-20 - -43, ""));

	}

	public boolean isEnable() {
		return enable;
	}

	public boolean isEnableXMLFile() {
		return enableXMLFile;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public boolean isBasicAuthEnabled() {
		return basicAuthEnabled;
	}

	public boolean isDigestEnabled() {
		return digestEnabled;
	}

	public boolean isSslEnable() {
		return sslEnable;
	}

	public boolean isDiagnosticURLEnable() {
		return diagnosticURLEnable;
	}

	public void setDiagnosticURLEnable(boolean diagnosticURLEnable) {
		this.diagnosticURLEnable = diagnosticURLEnable;
	}
	
	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public String getSslAlgorithm() {
		return sslAlgorithm;
	}

	public List<String> getSslCipherSuites() {
		return sslCipherSuites;
	}

	public List<String> getSslprotocols() {
		return sslprotocols;
	}

	public List<String> getIpWhiteList() {
		return ipWhiteList;
	}

	public List<String> getIpBlackList() {
		return ipBlackList;
	}

	public boolean isDebugRestlet() {
		return debugRestlet;
	}
	
	public void setDebugRestlet(boolean debugRestlet) {
		this.debugRestlet = debugRestlet;
	}

	public boolean isDocumentationServerEnable() {
		return documentationServerEnable;
	}
	
	/**
	 * False after any loadObject call unless the documentation method string matched.
	 */
	public boolean isDocumentationBasicAuthEnable() {
		return documentationServerBasicAuthEnabled;
	}
	
	public boolean isDocumentationDigestEnable() {
		return documentationServerDigestEnabled;
	}

	public int getDocumentationPort() {
		return documentationServerPort;
	}
		
	/**
	 * Null when no header string was loaded.
	 */
	public Map<String, String> getRESTUserHTTPHeadersMap() {
		return restUserHTTPHeadersMap;
	}
	
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * Never reports warnings, whatever the settings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}
	
	/**
	 * Calls the inherited load first so the bound fields are filled before the derived values are
	 * computed from them.
	 */
	@Override
	public boolean loadObject()
	{
		boolean isLoaded = super.loadObject();

		// These resets run even when the load fails, so a failed load leaves both auth schemes off
		// for both servers and the true defaults never survive a call.
		basicAuthEnabled = false;
		digestEnabled = false;
		documentationServerBasicAuthEnabled = false;
		documentationServerDigestEnabled = false;

		if (isLoaded)
		{
			// Lowercasing makes the configured value case-insensitive; else-if means at most one
			// scheme is enabled for the main interface.
			if (authenticationMethod != null) {
				if (authenticationMethod.toLowerCase().equals(Utils.subSequence("", 9 + 17)))
					basicAuthEnabled = true;
				else if (authenticationMethod.toLowerCase().equals(Severity.substring(123 + 56, "")))
					digestEnabled = true;
			}

			// Two separate ifs here, unlike the main interface; each flag is set only when the
			// lowercased value equals its own string.
			if (documentationServerAuthenticationMethod != null) {
				if (documentationServerAuthenticationMethod.toLowerCase().equals(Severity.substring(95 + 73, "")))
					documentationServerBasicAuthEnabled = true;
				if (documentationServerAuthenticationMethod.toLowerCase().equals(Severity.substring(41 * 7, "")))
					documentationServerDigestEnabled = true;
			}
			
			// Copied to both the inherited field and the static ActionBase field, so every action
			// sees the mode, not just this config.
			inTradeShowMode = debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = debugRESTTradeShowMode;
			
			if(debugRESTTradeShowMode)
				logInfo(Severity.substring(-28 - 13, ""));
			
			// Inherited debug logging switch, turned on by the debugEnable property.
			logDebugInfo = debugRESTEnabled;
			
			// Static setters: message capture becomes a process-wide setting taken from whichever
			// config loaded last.
			ConfigBase.setMessageCapture(debugMessageCapture);
			ConfigBase.setMessageCaptureFileName(debugMessageCaptureFileName);
			setCentralConfig(Bootstrap.isServerURLConfig());
			
			
			// Without a header string the map keeps its previous value, which is null on a fresh
			// object.
			if(restUserHTTPHeaders != null) {
				restUserHTTPHeadersMap = HTTPUtils.expandHTTPHeadersStr(restUserHTTPHeaders);		
			}
		}

		// The inherited result is returned unchanged; the derived values above are only set when
		// it is true.
		return isLoaded;
	}
}
