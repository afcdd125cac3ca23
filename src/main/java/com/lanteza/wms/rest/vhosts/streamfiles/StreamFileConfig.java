/*
 * Serves GET, PUT, POST and DELETE for one stream file, stored as {streamfileName}.stream in the
 * vhost's configuration folder. doInit reads the two path variables. loadObjectFromFile moves each
 * WMSJSONVariable member of the file into its field and keeps the rest in extraOptions.
 * saveObjectToFile writes the fields first and then the extras as pretty-printed JSON. A file that
 * held only a URI therefore becomes a JSON object once saved.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

/**
 * A stream file of a vhost: a small file that names the URI of a source stream. The file holds either the URI alone
 * or a JSON object whose members are the {@link WMSJSONVariable} fields (the URI among them).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(text = "Stream File", get = "Retrieves the specified Stream File configuration", put = "Updates the specified Stream File configuration", post = "Adds the specified Stream File configuration", delete = "Deletes the specified Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{streamfileName}.stream")
public class StreamFileConfig extends ConfigBase
{
	/**
	 * Carries no XStream or Jackson annotation that exposes it, so it appears in neither XML nor
	 * JSON.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Filled from the streamfileName path variable; serialized as "name" in JSON and Name in XML.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "streamfileName", description = "The stream file name")
	protected String streamfileName;

	/**
	 * Bound to the "uri" member of the file; a file holding only a URI fills just this field.
	 */
	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name = "uri")
	protected String uri;

	/** Values of the variables that a storage folder may name. */
	@XStreamOmitField
	protected Map<String, String> pathMap = new HashMap<String, String>();

	/** Members of the file that no field holds; written back unchanged. */
	@XStreamOmitField
	protected Map<String, Object> extraOptions = new LinkedHashMap<String, Object>();

	public StreamFileConfig()
	{
		// Registers streamfileName as a key map field with an empty value.
		addFieldForKeyMap("streamfileName", "");
	}

	/**
	 * Builds the object outside a REST request: the fields and key map take the given names
	 * directly, instead of coming from doInit.
	 */
	public StreamFileConfig(String vhostName, String streamfileName)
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
		// The path variables are read after the base initialization has run.
		super.doInit();
		vhostName = getStringVariable("vhostName");
		streamfileName = getStringVariable("streamfileName");
		setPathMap();
	}

	public String getName()
	{
		return streamfileName;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	/** Fills pathMap with the folders that a storage folder may name. */
	protected void setPathMap()
	{
		// Both properties map to the same base folder.
		pathMap.put(Bootstrap.PROPERTY_APPHOME, wowzaBasePath);
		pathMap.put(Bootstrap.PROPERTY_CONFIGHOME, wowzaBasePath);
	}

	@Override
	protected String getBaseDir()
	{
		// The vhost's configuration folder (the server's base folder when the vhost names none),
		// with a trailing separator so a file name can follow.
		return VHostsConfig.getVHostDir(getStringVariable("vhostName")) + File.separator;
	}

	/** Hook for subclasses: called for each member of the file that names a field (varName) after it was read. */
	protected void loadExtraOptions(String varName)
	{
	}

	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		File file = new File(filename);
		// A missing file returns false before extraOptions is cleared, so extras from an earlier
		// load remain.
		if (!file.exists())
			return false;
		extraOptions.clear();
		try
		{
			// The text is trimmed, so whitespace before "{" still allows JSON detection, and a
			// trailing newline never becomes part of a bare URI.
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			// Any text not starting with "{" is taken whole as the URI: a file holding one URI
			// line becomes the map {uri: that line}.
			if (text.startsWith("{"))
			{
				@SuppressWarnings("unchecked")
				Map<String, Object> json = new ObjectMapper().readValue(text, LinkedHashMap.class);
				values.putAll(json);
			}
			else
				values.put("uri", text);
			for (Field field : getDeclaredFields())
			{
				WMSJSONVariable var = field.getAnnotation(WMSJSONVariable.class);
				if (var == null)
					continue;
				// An empty annotation name means the JSON member is named after the field.
				String name = var.name().isEmpty() ? field.getName() : var.name();
				// remove takes the member out of values, so whatever is left at the end is exactly
				// what no field claimed. A member whose JSON value is null counts as missing.
				Object value = values.remove(name);
				if (value == null)
				{
					// Records the field name, not the JSON member name.
					missingVariables.add(field.getName());
					continue;
				}
				// Non-string JSON values are stored as their text, e.g. 5 becomes "5" and true
				// becomes "true".
				setFieldValue(field, value.toString());
				loadExtraOptions(name);
			}
			// Leftover members are kept so the save can write them back.
			extraOptions.putAll(values);
			return true;
		}
		catch (Exception e)
		{
			// Fields set before the error keep their new values, and the load reports false.
			logException("StreamFileConfig.loadObjectFromFile: " + filename, e);
		}
		return false;
	}

	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode success is reported without writing anything.
		if (inTradeShowMode)
		{
			response.success = true;
			return response;
		}
		try
		{
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (Field field : getDeclaredFields())
			{
				WMSJSONVariable var = field.getAnnotation(WMSJSONVariable.class);
				if (var == null || !isSaveField(field))
					continue;
				String value = getFieldText(field);
				// A field whose text is null is left out, so an unset uri writes no "uri" member.
				if (value != null)
					values.put(var.name().isEmpty() ? field.getName() : var.name(), value);
			}
			// The load removed every field's name from the extras, so extras add members here
			// rather than overwrite field values.
			values.putAll(extraOptions);
			File file = new File(filename);
			// Missing parent folders are created; if creation fails, the error surfaces at the
			// write and is logged.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, values);
			response.success = true;
		}
		catch (Exception e)
		{
			logException("StreamFileConfig.saveObjectToFile: " + filename, e);
			// The exception text is returned in the response message.
			response.message = e.toString();
		}
		return response;
	}

	public static StreamFileConfig getObjectFromREST(String vhostName, String streamfileName, WMSClientSecurity clientSecurity)
	{
		// Builds the key map that fills the vhostName and streamfileName placeholders of the
		// class's REST location, then fetches the object from that URL with the given client
		// security.
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put("vhostName", vhostName);
		keyMap.put("streamfileName", streamfileName);
		return (StreamFileConfig) getObjectFromREST(getUrl(keyMap, StreamFileConfig.class), StreamFileConfig.class, clientSecurity);
	}
}
