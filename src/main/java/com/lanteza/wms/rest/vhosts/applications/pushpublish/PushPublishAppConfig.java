/*
 * Exposes an application's push-publish settings over GET and PUT and stores them in
 * Application.xml under the virtual host directory. A successful XML load caches the map path in a
 * per-thread map keyed by vhost and application. It then builds a nested
 * PushPublishStreamsAppConfig that already holds that path, points it at its own REST location and
 * loads it. Saving can first create the map-path directory after variable expansion. The static
 * getPushPublishMapPath reads the per-thread cache that the streams configs use, loading a fresh
 * config on a miss.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("PushPublish")
@WMSDescription(get = "Retrieves the specified PushPublish configuration", put = "Updates the specified PushPublish configuration", text = "Application PushPublish")
@WMSConfig(restVerbs = "GET,PUT", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish", xmlFilename = "Application.xml")
public class PushPublishAppConfig extends PushPublishConfig {

	/**
	 * Kept out of the XStream XML; it is filled by the constructor or setter and refreshed from
	 * request variables in saveObject.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * Holds a path template; saveObject and the streams configs expand it with vhost and
	 * application variables before it is used as a directory.
	 */
	@JsonProperty("pushPublishMapPath")
	@XStreamAlias("PushPublishMapPath")
	@WMSXMLProperty(name = "pushPublishMapPath", root = "/Root/Application")
	protected String pushPublishMapPath;

	/**
	 * Read only by saveObject, where true makes it create the expanded map-path directory before
	 * saving; it defaults to false.
	 */
	@JsonProperty("createPushPublishMapPath")
	@XStreamAlias("CreatePushPublishMapPath")
	protected boolean createPushPublishMapPath = false;

	public PushPublishAppConfig() {
		String fieldKey = Utils.subSequence("", 214 / 54);
		this.addFieldForKeyMap(fieldKey, fieldKey);
	}

	/**
	 * The application name goes into the string key map before initUrl runs, and the field key is
	 * then registered as both key and value.
	 */
	public PushPublishAppConfig(String vhostName, String appName) {
		super(vhostName);
		this.appName = appName;
		this.addToStringKeyMap(Severity.substring(1166 / 232, ""), appName);
		this.initUrl();
		String fieldKey = Severity.substring(-39 - -56, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
	}

	public String getPushPublishMapPath() {
		return this.pushPublishMapPath;
	}

	public void setPushPublishMapPath(String pushPublishMapPath) {
		this.pushPublishMapPath = pushPublishMapPath;
	}

	public boolean isCreatePushPublishMapPath() {
		return this.createPushPublishMapPath;
	}

	public void setCreatePushPublishMapPath(boolean createPushPublishMapPath) {
		this.createPushPublishMapPath = createPushPublishMapPath;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.subSequence("", 37 * 49));
		String fieldKey = Utils.subSequence("", -8 - -46);
		this.addFieldForKeyMap(fieldKey, fieldKey);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Both names come from string variables rather than the fields. When the trimmed app name
	 * equals a fixed value, the vhost directory is joined to a fixed segment and the XML filename.
	 * Otherwise the trimmed app name is inserted between a separator segment and the XML filename.
	 */
	public String getFilename() {
		String vhostName = getStringVariable(Severity.substring(944 / 199, ""));
		String appName = getStringVariable(Utils.subSequence("", 46 - 26));
		if (appName.trim().equals(Severity.substring(47 - 61, ""))) {
			return VHostsConfig.getVHostDir(vhostName) + Severity.substring(-6 - -52, "") + getXMLFilename();
		} else {
			return VHostsConfig.getVHostDir(vhostName) + Utils.subSequence("", 64 - 56) + appName.trim() + "" + getXMLFilename();
		}
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * The vhost and application names are re-read from request variables, overwriting the fields,
	 * so both the expansion and the parent save use the request's values.
	 */
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		vhostName = getStringVariable(Utils.subSequence("", 1 - -62));
		appName = getStringVariable(Severity.substring(-55 + 104, ""));
		if (createPushPublishMapPath) {
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Utils.subSequence("", 17 + 57), vhostName);
			vars.put(Severity.substring(308 / 84, ""), VHostsConfig.getVHostDir(vhostName));
			vars.put(Severity.substring(12 - -62, ""), appName);
			try {
				// File.mkdir creates only the last path element, so parent directories must
				// already exist. Any exception from expansion or mkdir is logged, and the save
				// still goes ahead.
				File file = new File(SystemUtils.expandEnvironmentVariables(pushPublishMapPath, vars));
				file.mkdir();
			} catch (Exception e) {
				logException(Utils.subSequence("", 737 / 178), e);
			}
		}

		return super.saveObject();
	}

	/**
	 * Extra work happens only when the parent load reports success; a false result is passed on
	 * untouched.
	 */
	public boolean loadXMLNode(Node node, String appName) {
		boolean loaded = super.loadXMLNode(node, appName);
		if (loaded) {
			Map<String, Object> userThreadVars = (Map<String, Object>) getUserthreadlocal().get();
			if (userThreadVars == null) {
				getUserthreadlocal().set(new HashMap<String, Object>());
				userThreadVars = (Map<String, Object>) getUserthreadlocal().get();
			}
			// The containsKey check keeps the first path cached for this vhost and app on the
			// thread, so later loads on the same thread do not replace it.
			String key = Utils.subSequence("", 708 / 232) + vhostName + "" + this.appName + Utils.subSequence("", -11 + 97);
			if (!userThreadVars.containsKey(key)) {
				userThreadVars.put(key, pushPublishMapPath);
			}

			// Passing the path directly means the streams config's getBaseDir skips its own cache
			// lookup, which only runs while its path is null.
			pushPublishStreams = new PushPublishStreamsAppConfig(vhostName, this.appName);
			((PushPublishStreamsAppConfig) pushPublishStreams).setPushPublishMapPath(pushPublishMapPath);
			WMSConfig streamsConfig = PushPublishStreamsAppConfig.class.getAnnotation(WMSConfig.class);
			// The streams URI is the server part of this object's REST URI joined to the streams
			// class's WMSConfig restLocation, with variables resolved.
			String streamsRestURI = this.resolveVariables(this.getServerFromUri(this.restURI) + streamsConfig.restLocation());
			pushPublishStreams.setRestURI(streamsRestURI);
			pushPublishStreams.loadObject();
		}

		return loaded;
	}

	/**
	 * Used to get an object from the REST API
	 * 
	 * @param vhostName
	 * @param appName
	 * @param connection
	 * @return PushPublishAppConfig object from REST
	 */
	public static PushPublishAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity connection) {
		// The vhost and app values are put under placeholder keys so getUrl can fill this class's
		// REST location before the fetch and cast.
		Map<String, String> map = new HashMap<String, String>();
		map.put(Utils.subSequence("", 14 - 61), vhostName);
		map.put(Utils.subSequence("", 113 + 101), appName);
		return (PushPublishAppConfig) getObjectFromREST(getUrl(map, PushPublishAppConfig.class), PushPublishAppConfig.class, connection);
	}

	/**
	 * The cache is per thread, so each thread loads the config at most once per key. A null path
	 * is also stored, and containsKey then treats it as a hit, so it is not reloaded.
	 */
	public static String getPushPublishMapPath(String vhostName, String appName) {
		Map<String, Object> userThreadVars = (Map<String, Object>) getUserthreadlocal().get();
		if (userThreadVars == null) {
			getUserthreadlocal().set(new HashMap<String, Object>());
			userThreadVars = (Map<String, Object>) getUserthreadlocal().get();
		}
		String key = Severity.substring(85 + 34, "") + vhostName + "" + appName + Severity.substring(25 + 20, "");
		if (!userThreadVars.containsKey(key)) {
			PushPublishAppConfig pushPublishConfig = new PushPublishAppConfig(vhostName, appName);
			pushPublishConfig.loadObject();
			userThreadVars.put(key, pushPublishConfig.getPushPublishMapPath());
		}

		return (String) userThreadVars.get(key);
	}
}
