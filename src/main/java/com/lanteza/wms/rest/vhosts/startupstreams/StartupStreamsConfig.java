/*
 * Lists a virtual host's startup streams from its XML file as a REST collection, and hands POST
 * requests on to a single StartupStreamConfig. loadXMLNode runs the parent load, then evaluates a
 * resolved XPath node set and reads each entry's stream name and Application value. For each entry
 * with both values and a two-piece split, it builds a child config, loads it from the same node,
 * prefixes its URI with the server part of this restURI and appends it to streams. The list stays
 * null until the first qualifying entry, and StartupStreamConfig.exists checks for that null.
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
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StartupStreams")
@WMSDescription(text = "VHost Startup Streams", get = "Retrieves the list of Startup Streams for the specified VHost", post = "Adds a Startup Stream to the list of Startup Streams for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/startupstreams", restVerbs = "GET,POST", xmlFilename = "StartupStreams.xml")
public class StartupStreamsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Stays null when no entry qualifies; callers must check for null before use.
	 */
	@JsonProperty("Streams")
	@XStreamAlias("Streams")
	protected List<StartupStreamConfig> streams;

	/**
	 * The no-argument form registers only the field key, leaving the vhost name to be read from
	 * the request in doInit.
	 */
	public StartupStreamsConfig()
	{
		String keyName = Utils.subSequence("", 13 * 7);
		addFieldForKeyMap(keyName, keyName);
	}

	public StartupStreamsConfig(String vhostName)
	{
		this.vhostName = vhostName;
		// The vhost name is registered before initUrl so that the collection URL can be resolved.
		addToStringKeyMap(Severity.substring(34 - -30, ""), vhostName);
		String keyName = Severity.substring(34 + 47, "");
		addFieldForKeyMap(keyName, keyName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("", 1001 / 217));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<StartupStreamConfig> getStreams()
	{
		return streams;
	}

	public void setStreams(List<StartupStreamConfig> streams)
	{
		this.streams = streams;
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
		// Side effect: overwrites vhostName, which loadXMLNode then passes to each child config.
		vhostName = getStringVariable(Severity.substring(122 + 110, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.subSequence("", 480 / 69);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + this.getXMLFilename();
	}

	@Override
	public boolean loadXMLNode(Node node, String xpath)
	{
		// The parent's result is returned whatever happens during the XPath scan below.
		boolean result = super.loadXMLNode(node, xpath);

		try
		{
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpathFactory = xPathfactory.newXPath();

			// Placeholders in the expression are filled from the key map before compiling.
			XPathExpression xpathExpression = xpathFactory.compile(resolveVariables(Utils.subSequence("", 10 + 98)));

			NodeList nodeList = (NodeList) xpathExpression.evaluate(node, XPathConstants.NODESET);

			int len = nodeList.getLength();

			for (int i = 0; i < len; i++)
			{
				String streamName = null;
				String applicationInstance = null;

				Node startupStreamNode = nodeList.item(i);

				// Both per-entry expressions are compiled again for every entry and evaluated
				// relative to that entry's node.
				Node streamNameNode = (Node) xpathFactory.compile(Severity.substring(59 * 33, "")).evaluate(startupStreamNode, XPathConstants.NODE);
				if (streamNameNode != null)
					streamName = streamNameNode.getNodeValue();

				Node applicationInstanceNode = (Node) xpathFactory.compile(Severity.substring(762 / 210, "")).evaluate(startupStreamNode, XPathConstants.NODE);
				if (applicationInstanceNode != null)
					applicationInstance = applicationInstanceNode.getNodeValue();

				// Entries missing either the stream name or the Application value are skipped
				// without a log entry.
				if (streamName != null && applicationInstance != null)
				{
					String aai[] = applicationInstance.split("");
					// Only a split into exactly two pieces creates a child; any other count skips
					// the entry.
					if (aai.length == 2)
					{
						StartupStreamConfig startupStreamConfig = new StartupStreamConfig(vhostName, aai[0], aai[1], streamName);
						// The child gets the whole document node; its own annotated XPaths pick
						// out its element through its key variables.
						startupStreamConfig.loadXMLNode(node, xpath);
						// The child's relative URI is prefixed with the server part of this
						// collection's restURI.
						startupStreamConfig.setRestURI(getServerFromUri(restURI) + startupStreamConfig.getRestURI());
						if (this.streams == null)
						{
							this.streams = new ArrayList<StartupStreamConfig>();
						}
						this.streams.add(startupStreamConfig);
					}
				}
			}

		}
		catch (XPathExpressionException e)
		{
			// Streams already added before the failure stay in the list, and the method still
			// returns the parent's result.
			log.warn(Severity.substring(23 * 61, "") + xpath, e);

		}

		return result;
	}

	@Override
	public Representation post(Representation entity)
	{
		// The no-argument child does the parsing and saving; only its status and exception are
		// copied onto this response.
		StartupStreamConfig vhost = new StartupStreamConfig();
		Representation representation = vhost.post(entity, getRequest());
		setStatus(vhost.getStatus());
		if (((ConfigBase) vhost).currentException != null)
		{
			getResponse().setEntity(((ConfigBase) vhost).currentException.getXML(), MediaType.APPLICATION_XML);
		}

		return representation;
	}

	public static StartupStreamsConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		// Resolves the collection URL from the vhost name and casts the fetched object to this
		// class.
		return (StartupStreamsConfig) getObjectFromREST(getUrl(Severity.substring(41 + 68, ""), vhostName, StartupStreamsConfig.class), StartupStreamsConfig.class, security);
	}

}
