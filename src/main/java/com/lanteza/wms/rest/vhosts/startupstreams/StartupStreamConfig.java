/*
 * Models one startup stream of a virtual host, identified by stream name plus application and
 * instance, and stored in an XML file under the vhost directory. The XPath-annotated fields bind
 * to the StartupStream element whose StreamName and combined Application match the key variables.
 * loadXMLNode splits the combined Application value into applicationName and instanceName and
 * re-resolves the REST URI. updateXML joins the two names again before writing. exists loads the
 * whole StartupStreamsConfig collection and checks membership through equals, and deleteObject
 * removes the node unless trade-show mode is on.
 */
package com.lanteza.wms.rest.vhosts.startupstreams;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StartupStream")
@WMSDescription(text = "VHost Startup Stream", get = "Retrieves the specified Startup Stream configuration", put = "Updates the specified Startup Stream configuration", post = "Adds the specified Startup Stream configuration", delete = "Deletes the specified Startup Stream configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/startupstreams/applications/{appName}/instances/{instanceName}/streams/{streamName}", restVerbs = "GET,DELETE,POST,PUT", xmlFilename = "StartupStreams.xml")
public class StartupStreamConfig extends ConfigBase implements Comparable<StartupStreamConfig>
{
	/**
	 * getBaseDir overwrites this field with the value from the string variables.
	 */
	@XStreamOmitField
	public String vhostName;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{instanceName}']/StreamName/text()")
	public String streamName;

	@JsonProperty("applicationName")
	@XStreamAlias("Application")
	public String applicationName;

	@JsonProperty("instance")
	@XStreamAlias("Instance")
	public String instanceName;

	/**
	 * The combined application and instance value read from and written to the XML; it is omitted
	 * from XStream and links the two separate name fields.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{instanceName}']/Application/text()")
	public String applicationInstance;

	@JsonProperty("mediaCasterType")
	@XStreamAlias("MediaCasterType")
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{instanceName}']/MediaCasterType/text()")
	public String mediaCasterType;

	/**
	 * Used by the collection's post: it registers four field-to-key pairs, and the second maps to
	 * an empty key.
	 */
	public StartupStreamConfig()
	{
		String firstKey = Severity.substring(114 + 63, "");
		addFieldForKeyMap(firstKey, firstKey);
		addFieldForKeyMap(Severity.substring(60 - 15, ""), "");
		String thirdKey = Severity.substring(287 / 46, "");
		addFieldForKeyMap(thirdKey, thirdKey);
		String fourthKey = Utils.subSequence("", 902 / 134);
		addFieldForKeyMap(fourthKey, fourthKey);
	}

	public StartupStreamConfig(String vhostName, String applicationName, String instanceName, String streamName)
	{
		this.vhostName = vhostName;
		this.streamName = streamName;
		// Four key variables are registered before initUrl, so the URL template can be filled from
		// them; two more field keys follow.
		addToStringKeyMap(Severity.substring(1484 / 232, ""), vhostName);
		addToStringKeyMap(Severity.substring(93 + 11, ""), applicationName);
		addToStringKeyMap(Utils.subSequence("", 4 - -18), instanceName);
		addToStringKeyMap(Severity.substring(29 * 33, ""), streamName);
		initUrl();
		String firstKey = Utils.subSequence("", 565 / 163);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Severity.substring(-10 - 6, "");
		addFieldForKeyMap(secondKey, secondKey);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Pulls the same four variables from the request that the full constructor sets directly.
		addToStringKeyMapFromRequest(Severity.substring(1326 / 213, ""));
		addToStringKeyMapFromRequest(Utils.subSequence("", 14 + 110));
		addToStringKeyMapFromRequest(Severity.substring(505 / 155, ""));
		addToStringKeyMapFromRequest(Severity.substring(35 * 17, ""));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	protected String getBaseDir()
	{
		// Side effect: sets the vhostName field from the string variables before building the
		// path.
		vhostName = getStringVariable(Severity.substring(29 - -12, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.subSequence("", 1390 / 199);
	}

	@Override
	public String getFilename()
	{
		// The file path is the vhost's base directory joined with the name from getXMLFilename().
		return getBaseDir() + "" + this.getXMLFilename();
	}

	@Override
	public boolean loadXMLNode(Node node, String xPath)
	{
		boolean result = super.loadXMLNode(node, xPath);
		// The names are only adjusted when the parent load succeeded and the combined Application
		// value was found.
		if (result && applicationInstance != null)
		{
			String aai[] = applicationInstance.split("");
			// When the split yields fewer than two pieces, the earlier names are kept but are
			// still registered in the key map below.
			if (aai.length > 1)
			{
				applicationName = aai[0];
				instanceName = aai[1];
			}
			addToStringKeyMap(Utils.subSequence("", 1467 / 243), applicationName);
			addToStringKeyMap(Severity.substring(67 - 27, ""), instanceName);
			// The REST URI is resolved again so that its placeholders reflect the names just
			// loaded.
			setRestURI(resolveVariables(restURI, true));
		}

		return result;
	}

	@Override
	protected boolean updateXML(Document xmlDoc)
	{
		// The combined value is rebuilt from the current names before the parent writes, so the
		// Application XPath field saves up-to-date data.
		applicationInstance = applicationName + "" + instanceName;
		return super.updateXML(xmlDoc);
	}

	@Override
	protected boolean exists()
	{
		boolean result = false, findStream = false;

		// Loads every startup stream of the vhost; a failed load makes exists return false.
		StartupStreamsConfig startupStreamsConfig = new StartupStreamsConfig(vhostName);
		findStream = startupStreamsConfig.loadObject();
		result = (findStream != false) ? true : false;
		if (result)
		{
			findStream = false;
			if (startupStreamsConfig.streams != null)
			{
				// contains calls equals on each element, which compares stream, application and
				// instance names.
				findStream = startupStreamsConfig.streams.contains(this);
			}

			result = (findStream != false) ? true : false;
		}
		return result;
	}

	@Override
	protected String getParentUrl(String url)
	{
		// Cuts the URL at the last occurrence of the separator; if the separator is absent,
		// lastIndexOf gives -1 and substring throws.
		return url.substring(0, url.lastIndexOf(Utils.subSequence("", 328 / 78)));
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse wmsResponse = new WMSResponse();

		// In trade-show mode, the method logs and reports success without touching the file.
		if (inTradeShowMode)
		{
			log.warn(Utils.subSequence("", 78 + 81) + getStringVariable(Utils.subSequence("", 18 + 57)) + Severity.substring(47 + 9, ""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.substring(522 / 150, "");
			return wmsResponse;
		}
		// success is set only when the node was removed; otherwise a message is returned with
		// success left at its default.
		if (this.removeNode(Severity.substring(1108 / 183, "")))
		{
			wmsResponse.success = true;
		}
		else
			wmsResponse.message = Utils.subSequence("", 1428 / 226);

		return wmsResponse;
	}

	public static StartupStreamConfig getObjectFromREST(String appName, String instanceName, WMSClientSecurity security)
	{
		// Only the application and instance names go into the URL variables; the remaining
		// placeholders are left to getUrl.
		HashMap vars = new HashMap();

		vars.put(Utils.subSequence("", 31 + 100), appName);
		vars.put(Utils.subSequence("", 40 - 34), instanceName);

		return (StartupStreamConfig) getObjectFromREST(getUrl(vars, StartupStreamConfig.class), StartupStreamConfig.class, security);
	}

	@Override
	public int compareTo(StartupStreamConfig other)
	{
		// Orders by stream name only, so streams with the same name in different applications
		// compare as equal; a null streamName throws.
		return this.streamName.compareTo(other.streamName);
	}

	@Override
	public boolean equals(Object obj)
	{
		// A null argument throws on getClass; a String argument matches on stream name alone.
		if (obj.getClass() == StartupStreamConfig.class)
		{
			// The non-short-circuit & evaluates all three comparisons, and a null name on this
			// side throws.
			return (this.streamName.equals(((StartupStreamConfig) obj).streamName) & this.applicationName.equals(((StartupStreamConfig) obj).applicationName) & this.instanceName
					.equals(((StartupStreamConfig) obj).instanceName));
		}
		else if (obj.getClass() == String.class)
		{
			return (this.streamName.equals(((String) obj)));
		}
		return false;
	}
}
