/*
 * Serves GET and PUT for a stream file's extra members as generic advanced settings. loadObject
 * splits the JSON file into its URI and one AdvancedSetting per other member, stored as text with
 * a guessed type. saveObjectToFile first reloads the file into a fresh instance, so the URI and
 * the original value kinds come from disk rather than from the request. It then rewrites the file
 * from the enabled settings, so any setting that is disabled or absent drops out of the file.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

/**
 * The advanced settings of a stream file: every member of its JSON object other than the URI, as a setting that
 * can be changed, added or (disabled) removed.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(text = "Advanced Stream File", get = "Retrieves the Advanced Stream File configuration", put = "Updates the Advanced Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}/adv", restVerbs = "GET,PUT", xmlFilename = "{streamfileName}.stream")
public class StreamFileConfigAdv extends ConfigBaseAdv
{
	/**
	 * The member that holds the URI; it never becomes a setting, and no setting may overwrite it
	 * on save.
	 */
	protected static final String URI_KEY = "uri";

	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	protected String streamfileName;

	@XStreamOmitField
	protected Map<String, String> pathMap = new HashMap<String, String>();

	/**
	 * Held as Object because the JSON member may be any JSON value; null when the file has no uri
	 * member.
	 */
	@XStreamOmitField
	protected Object uri = null;

	/**
	 * The members other than uri, as read from the file; the save looks up original values here to
	 * decide how to type a setting's text.
	 */
	@XStreamOmitField
	protected Map<String, Object> jsonValues = new LinkedHashMap<String, Object>();

	public StreamFileConfigAdv()
	{
	}

	public StreamFileConfigAdv(String vhostName, String streamfileName)
	{
		this.vhostName = vhostName;
		this.streamfileName = streamfileName;
		addToStringKeyMap("vhostName", vhostName);
		addToStringKeyMap("streamfileName", streamfileName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		vhostName = getStringVariable("vhostName");
		streamfileName = getStringVariable("streamfileName");
		setPathMap();
	}

	protected void setPathMap()
	{
		pathMap.put(Bootstrap.PROPERTY_APPHOME, wowzaBasePath);
		pathMap.put(Bootstrap.PROPERTY_CONFIGHOME, wowzaBasePath);
	}

	@Override
	protected String getBaseDir()
	{
		// Resolves to the vhost's configuration folder with a trailing separator, the same way as
		// for StreamFileConfig.
		return VHostsConfig.getVHostDir(getStringVariable("vhostName")) + File.separator;
	}

	@Override
	public boolean loadObject()
	{
		// A new list on every load; a missing file returns false with the list empty.
		advancedSettingsList = new ArrayList<AdvancedSetting>();
		File file = new File(getFilename());
		if (!file.exists())
			return false;
		try
		{
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			// A bare-URI file yields the URI and no settings, and jsonValues is left as it was.
			if (!text.startsWith("{"))
			{
				uri = text;
				return true;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> json = new ObjectMapper().readValue(text, LinkedHashMap.class);
			// Removing the uri first keeps it out of both jsonValues and the settings list.
			uri = json.remove(URI_KEY);
			jsonValues = json;
			for (Map.Entry<String, Object> entry : json.entrySet())
			{
				AdvancedSetting setting = new AdvancedSetting();
				setting.name = entry.getKey();
				// null stays null, maps and lists are re-serialized as JSON text (a list of 1 and
				// 2 becomes "[1,2]"), and everything else uses its string form (5 becomes "5").
				setting.value = entry.getValue() == null ? null : entry.getValue() instanceof Map || entry.getValue() instanceof List ? new ObjectMapper().writeValueAsString(entry.getValue()) : entry.getValue().toString();
				// Every Number, decimals included, is typed "Integer": 2.5 gets "Integer".
				// Booleans get "Boolean"; strings, maps, lists and null get "String".
				setting.type = entry.getValue() instanceof Number ? "Integer" : entry.getValue() instanceof Boolean ? "Boolean" : "String";
				// File members are all shown as enabled, undocumented and outside any section.
				setting.enabled = true;
				setting.documented = false;
				setting.section = "";
				setting.sectionName = "";
				advancedSettingsList.add(setting);
			}
			return true;
		}
		catch (Exception e)
		{
			// Settings added before the error stay in the list, and the load reports false.
			logException("StreamFileConfigAdv.loadObject: " + file, e);
		}
		return false;
	}

	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse response = new WMSResponse();
		// A fresh instance with this object's key map reads the same stream file from disk. If
		// that file is missing, its uri is null and jsonValues is empty.
		StreamFileConfigAdv current = new StreamFileConfigAdv();
		current.stringKeyMap.putAll(stringKeyMap);
		current.loadObject();
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		// The URI from disk is written first; with no URI on disk, the saved file has no uri
		// member.
		if (current.uri != null)
			json.put(URI_KEY, current.uri);
		if (advancedSettingsList != null)
		{
			for (AdvancedSetting setting : advancedSettingsList)
			{
				// Disabled settings, nameless ones and any named "uri" are skipped. Because the
				// file is rewritten whole, a skipped member disappears from it.
				if (setting.enabled && setting.name != null && !URI_KEY.equals(setting.name))
					json.put(setting.name, toJsonValue(setting, current.jsonValues.get(setting.name)));
			}
		}
		try
		{
			// The parent folder is not created here; if it is missing, the write fails, is logged
			// and is reported in the message.
			new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(new File(filename), json);
			response.success = true;
		}
		catch (Exception e)
		{
			logException("StreamFileConfigAdv.saveObjectToFile: " + filename, e);
			response.message = e.toString();
		}
		return response;
	}

	private Object toJsonValue(AdvancedSetting setting, Object original)
	{
		// Text is parsed back into JSON when the setting is typed Integer or Boolean, or when the
		// original value was a map or list. For example, "42" typed Integer becomes 42, "true"
		// typed Boolean becomes true, and "[1,2]" over an original list becomes a list. A "String"
		// setting such as "42" is written as text.
		if (setting.value != null && ("Integer".equals(setting.type) || "Boolean".equals(setting.type) || original instanceof Map || original instanceof List))
		{
			try
			{
				return new ObjectMapper().readValue(setting.value, Object.class);
			}
			catch (Exception e)
			{
				// not valid JSON: keep the text as it is
			}
		}
		// Also reached when parsing fails or the value is null; a null value is written as JSON
		// null.
		return setting.value;
	}
}
