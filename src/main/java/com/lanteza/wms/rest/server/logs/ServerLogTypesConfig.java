/*
 * Serves the list of log types a server exposes, as a read-only GET resource. The constructor sets
 * up the resource URL through initUrl. loadObject fills serverLogTypes with two fixed entries
 * after the base load. getObjectFromRest lets a client fetch the same list over REST, cast back
 * into this class. The list is written as repeated ServerLogType elements in XML and under
 * serverLogType in JSON.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All automatic Jackson detection is switched off, so only members with an explicit JsonProperty,
 * such as serverLogTypes, appear in JSON output.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerLogTypes")
@WMSDescription(text = "Server Logs types ", get = "Retrieves the list of available server Log Types")
@WMSConfig(restLocation = "/v2/servers/{serverName}/logs", restVerbs = "GET", xmlFilename = "")
public class ServerLogTypesConfig extends ConfigBase
{
	/**
	 * Omitted from XStream output so the constants never appear as elements beside the serialized
	 * list.
	 */
	@XStreamOmitField
	static public final String SERVER_LOG_TYPE_ACCESS = "access";
	@XStreamOmitField
	static public final String SERVER_LOG_TYPE_ERROR = "error";

	/**
	 * Implicit collection: each entry is written as its own ServerLogType element with no wrapping
	 * element around the list.
	 */
	@JsonProperty(value = "serverLogType")
	@XStreamAlias(value = "ServerLogType")
	@XStreamImplicit(itemFieldName = "ServerLogType")
	protected List<String> serverLogTypes;

	public List<String> getServerLogTypes()
	{
		return serverLogTypes;
	}

	public void setServerLogTypes(List<String> serverLogTypes)
	{
		this.serverLogTypes = serverLogTypes;
	}

	public ServerLogTypesConfig()
	{
		initUrl();
	}
	
	@Override
	public boolean loadObject()
	{
		super.loadObject();
		// Replaces any list left from an earlier load, so repeated calls yield exactly two entries
		// rather than accumulating.
		serverLogTypes = new ArrayList<>();
		serverLogTypes.add(Utils.subSequence("", 61 * 53));
		serverLogTypes.add(Severity.substring(51 * 61, ""));
		return true;
	}

	static public ServerLogTypesConfig getObjectFromRest(WMSClientSecurity security)
	{
		// Passes an empty path map to getUrl, then casts the generic REST result back to this
		// class.
		return (ServerLogTypesConfig) getObjectFromREST(getUrl(new HashMap<String, String>(), ServerLogTypesConfig.class), ServerLogTypesConfig.class, security);
	}

}
