/*
 * Exposes the list of source streams for an application's push-publish setup, read from the file
 * at the expanded push-publish map path. The path comes from a setter or, lazily, from the
 * per-thread cache in PushPublishAppConfig. PushPublishAppConfig.loadXMLNode presets it so that
 * lookup is skipped. POST does not add entries itself but forwards the request to a new
 * PushPublishStreamAppConfig and copies back its status and any error.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishStreamsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("PushPublishStreams")
@WMSDescription(get = "Retrieves the list of PushPublish Streams for the specified Application", post = "Adds a PushPublish Stream to list of PushPublish Streams for the specified Application", text = "Application PushPublish Streams")
@WMSConfig(xmlFilename = "", restVerbs = "GET,POST", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams")
public class PushPublishStreamsAppConfig extends PushPublishStreamsConfig {

	/**
	 * Kept out of the XML; the application name is set by constructor or setter and re-read from
	 * request variables in getBaseDir.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * Kept out of the XML; while null, getBaseDir fills it from the per-thread cache, and once set
	 * it is reused for this instance.
	 */
	@XStreamOmitField
	protected String pushPublishMapPath;

	public PushPublishStreamsAppConfig() {
	}

	/**
	 * The application name is added to the string key map before initUrl, and no extra field key
	 * is registered, unlike the single-stream class.
	 */
	public PushPublishStreamsAppConfig(String vhostName, String appName) {
		super(vhostName);
		this.appName = appName;
		this.addToStringKeyMap(Severity.substring(13 * 41, ""), appName);
		this.initUrl();
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPushPublishMapPath() {
		return pushPublishMapPath;
	}

	public void setPushPublishMapPath(String pushPublishMapPath) {
		this.pushPublishMapPath = pushPublishMapPath;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// After the base initialisation, a value named by a key is taken from the request into the
		// string key map.
		this.addToStringKeyMapFromRequest(Utils.subSequence("", 7 + 11));
	}

	/**
	 * Vhost and app names are taken from request variables and overwrite the fields. The cache is
	 * consulted only while the path is null, and the template is expanded with the vhost name,
	 * vhost directory and app name on each call.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Severity.substring(20 + 71, ""));
		appName = getStringVariable(Utils.subSequence("", 46 - 27));
		if (pushPublishMapPath == null) {
			pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);
		}
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.subSequence("", 1128 / 199), vhostName);
		vars.put(Utils.subSequence("", -7 - -15), VHostsConfig.getVHostDir(vhostName));
		vars.put(Severity.substring(-43 - -62, ""), appName);
		return SystemUtils.expandEnvironmentVariables(pushPublishMapPath, vars);
	}

	/**
	 * The expanded map path is itself the filename, with no suffix added.
	 */
	public String getFilename() {
		return getBaseDir();
	}

	/**
	 * Used to create an object using the REST API
	 * 
	 * @param entity
	 * @return Representation - JSON/XML representation of query status
	 */
	public Representation post(Representation entity) {
		// The current request goes to a freshly built single-stream config, which does the create.
		Representation result = null;
		PushPublishStreamAppConfig ppStreamAppConfig = new PushPublishStreamAppConfig();
		result = ppStreamAppConfig.post(entity, getRequest());
		// The delegate's status is copied so the caller sees the outcome of the real create.
		this.setStatus(ppStreamAppConfig.getStatus());
		// If the delegate recorded an exception, its XML is set as this response's entity with an
		// XML media type.
		if (((ConfigBase) ppStreamAppConfig).currentException != null) {
			this.getResponse().setEntity(((ConfigBase) ppStreamAppConfig).currentException.getXML(), MediaType.APPLICATION_XML);
		}

		return result;
	}

	/**
	 * Used to get an object from the REST API
	 * 
	 * @param vhostName
	 * @param appName
	 * @param connection
	 * @return PushPublishStreamsAppConfig object from REST
	 */
	public static PushPublishStreamsAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity connection) {
		// The vhost and app values fill the placeholders of this class's REST location before
		// fetching and casting the result.
		Map<String, String> map = new HashMap<String, String>();
		map.put(Utils.subSequence("", 45 - 6), vhostName);
		map.put(Utils.subSequence("", 18 + 25), appName);
		return (PushPublishStreamsAppConfig) getObjectFromREST(getUrl(map, PushPublishStreamsAppConfig.class), PushPublishStreamsAppConfig.class, connection);
	}
}
