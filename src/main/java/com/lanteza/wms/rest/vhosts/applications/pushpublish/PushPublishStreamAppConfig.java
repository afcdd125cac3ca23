/*
 * Represents one indexed source-stream entry of an application's push-publish setup, reachable by
 * GET, PUT, POST and DELETE. It has no XML file of its own, and its filename is the expanded
 * push-publish map path that PushPublishAppConfig.getPushPublishMapPath returns from the
 * per-thread cache. Existence is decided by loading the application's streams list and matching
 * entry ids against the index. Reflection-based field handling is limited to the parent class's
 * fields.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishStreamConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

/**
 * Auto-detection is disabled, so Jackson includes only explicitly annotated properties, none of
 * which are declared here.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("PushPublishStream")
@WMSDescription(get = "Retrieves the specified PushPublish Stream configuration", put = "Updates the specified PushPublish Stream configuration", post = "Adds the specified PushPublish Stream configuration", delete = "Deletes the specified PushPublish Stream configuration", text = "Application PushPublish Stream")
@WMSConfig(xmlFilename = "", restVerbs = "GET,PUT,POST,DELETE", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams/{index}")
public class PushPublishStreamAppConfig extends PushPublishStreamConfig {

	@XStreamOmitField
	protected String appName;

	/**
	 * PushPublishStreamsAppConfig.post builds an instance with this constructor and hands it the
	 * request entity.
	 */
	public PushPublishStreamAppConfig() {
	}

	/**
	 * The parent gets the vhost and index, and the application name is added to the string key map
	 * before initUrl.
	 */
	public PushPublishStreamAppConfig(String vhostName, String appName, int index) {
		super(vhostName, index);
		this.appName = appName;
		this.addToStringKeyMap(Utils.subSequence("", 41 - 35), appName);
		this.initUrl();
		String fieldKey = Severity.substring(783 / 209, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
	}

	@Override
	protected void doInit() throws ResourceException {
		// Request-supplied values are merged in after the parent's doInit, then one field key is
		// registered as both key and value.
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.subSequence("", -59 - 24));
		String fieldKey = Severity.substring(193 / 31, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * The vhostName and appName fields are overwritten with request variables before the lookup,
	 * so later calls such as exists see the request's names.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Severity.substring(27 + 110, ""));
		appName = getStringVariable(Utils.subSequence("", 5 * 37));

		String pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.subSequence("", 23 * 55), vhostName);
		vars.put(Utils.subSequence("", 127 - 37), VHostsConfig.getVHostDir(vhostName));
		vars.put(Utils.subSequence("", 59 * 63), appName);
		return SystemUtils.expandEnvironmentVariables(pushPublishMapPath, vars);
	}

	/**
	 * The expanded map path is returned as-is, with no file name added.
	 */
	public String getFilename() {
		return getBaseDir();
	}

	/**
	 * Only the direct superclass's declared fields are returned, so appName, declared here, is
	 * left out of reflection-driven processing. If reflection throws, a warning is logged with the
	 * query and null is returned.
	 */
	protected Field[] getDeclaredFields() {
		Field[] fields = null;
		try {
			List<Field> allFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fields = allFields.toArray(new Field[allFields.size()]);
		} catch (Exception e) {
			ConfigBase.logWarn(Utils.subSequence("", 103 - 80) + this.getQuery(), e);
		}
		return fields;
	}

	protected boolean exists() {
		boolean exists = false;
		// Only appName is refreshed here; vhostName keeps whatever value the object already holds.
		appName = getStringVariable(Severity.substring(51 * 45, ""));
		PushPublishStreamsAppConfig pushPublishStreamsConfig = new PushPublishStreamsAppConfig(vhostName, appName);

		// A failed list load yields false. After a successful load the flag is reset, so it
		// becomes true only when some entry id equals the index as a decimal string; for example,
		// index 2 matches id "2" but not "02". A null list gives false.
		if (exists = pushPublishStreamsConfig.loadObject()) {
			exists = false;
			if (pushPublishStreamsConfig.getSourceStreams() != null) {
				for (ShortObject shortObject : pushPublishStreamsConfig.getSourceStreams()) {
					exists |= shortObject.getId().equals(index + "");
				}
			}
		}

		return exists;
	}

	/**
	 * Used to get an object from the REST API
	 * 
	 * @param vhostName
	 * @param appName
	 * @param index
	 * @param connection
	 * @return PushPublishStreamAppConfig object from REST
	 */
	public static PushPublishStreamAppConfig getObjectFromREST(String vhostName, String appName, int index, WMSClientSecurity connection) {
		// The vhost, app and index values are keyed for getUrl, with the index turned into its
		// decimal string.
		Map<String, String> map = new HashMap<String, String>();
		map.put(Severity.substring(10 + 87, ""), vhostName);
		map.put(Severity.substring(549 / 95, ""), appName);
		map.put(Severity.substring(302 / 86, ""), index + "");
		return (PushPublishStreamAppConfig) getObjectFromREST(getUrl(map, PushPublishStreamAppConfig.class), PushPublishStreamAppConfig.class, connection);
	}
}
