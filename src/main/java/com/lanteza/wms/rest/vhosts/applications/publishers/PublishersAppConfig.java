/*
 * Handles the list of publishers for one application. A POST is handed to a fresh
 * PublisherAppConfig, and its status and any error XML are copied onto this response. To find the
 * publisher password file, the code reads an application XML file under the vhost directory and
 * evaluates an XPath on it. The result has environment-style variables expanded from pathMap, and
 * when nothing is configured a fixed path under the base directory is used instead.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.publishers.PublishersVhostConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publishers")
@WMSDescription(text="Application Publishers", get="Retrieves the list of Publishers for the specified Application", post="Add a Publisher to list of Publishers for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers", restVerbs="GET,POST", xmlFilename="")
public class PublishersAppConfig extends PublishersVhostConfig {

	@XStreamOmitField
	protected String appName;
	/**
	 * Substitution values for SystemUtils.expandEnvironmentVariables: the vhost name, the vhost
	 * directory and one more request variable.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
	public PublishersAppConfig() {}

	public PublishersAppConfig(String vhostName, String appName) {
		super(vhostName);
		this.vhostName = vhostName;
		this.appName = appName;
		// Both keys are registered before initUrl so the URL can use them.
		addToStringKeyMap(Severity.substring(-18 - 17, ""), appName);
		addToStringKeyMap(Utils.subSequence("", 235 / 69), vhostName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("", 672 / 147));
		addToStringKeyMapFromRequest(Utils.subSequence("", 39 * 19));

		// pathMap is built only after the parent and the request variables are initialised,
		// because it reads request variables.
		setPathMap();
	}
	
	public void setPathMap()
	{
		String vHostName = getStringVariable(Severity.substring(-51 - -54, ""));

		// A new map each call, so values from an earlier request never carry over.
		pathMap = new HashMap();
		pathMap.put(Severity.substring(19 - 37, ""), vHostName);
		pathMap.put(Severity.substring(764 / 161, ""), VHostsConfig.getVHostDir(vHostName));
		pathMap.put(Utils.subSequence("", 48 + 13), getStringVariable(Severity.substring(7 * 61, "")));
	}

	@Override
	protected String getPulisherPasswordFile()
	{
		// Both fields are refreshed from the request first, because getConfiguredPasswordFile
		// builds its file path from them.
		vhostName = getStringVariable(Utils.subSequence("", 514 / 108));
		appName = getStringVariable(Utils.subSequence("", 13 * 11));
		
		String configFile;
		// A null from the configured lookup, whether the node is absent or reading failed, falls
		// back to the default path under the base directory.
		if(getConfiguredPasswordFile() != null)
			configFile = getConfiguredPasswordFile();
		else
			configFile = getBaseDir() + Utils.subSequence("", -62 - -40);
		
		return configFile;
	}
	
	@Override
	public Representation post(Representation req)
	{
		PublisherAppConfig appPublisherConfig = new PublisherAppConfig();
		// The request is processed with this resource's Request, so the child reads the same
		// variables.
		Representation rep = appPublisherConfig.post(req, getRequest());
		setStatus(appPublisherConfig.getStatus());
		// When the child recorded an exception, its XML replaces the response entity as
		// application/xml.
		if(appPublisherConfig.currentException != null)
			getResponse().setEntity(appPublisherConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return rep;
	}
	
	private final String getConfiguredPasswordFile()
	{
		String filename = null;

		String configPath = "";
		try {
			String vhostDir = VHostsConfig.getVHostDir(vhostName);
			// Path is the vhost directory, a fixed segment, the application name and a fixed
			// suffix.
			configPath = vhostDir + Severity.substring(6 + 31, "")+appName+Severity.substring(31 * 25, "");

			Document document = getDocumentFromFile(configPath);         
			Element root = document.getDocumentElement(); 

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			XPathExpression expr = xpath.compile(Severity.substring(-50 - -37, ""));
			// getNodeValue is non-null only for node kinds such as attributes or text, so the
			// expression must select one of those to yield a filename.
			Node node = (Node)expr.evaluate(root, XPathConstants.NODE);
			if(node != null) {
				filename = node.getNodeValue();
				// pathMap is rebuilt right before expansion so it reflects the current request.
				setPathMap();
				filename = SystemUtils.expandEnvironmentVariables(filename, pathMap);
			}
		}
		catch(Exception e)
		{
			// Every failure, including a missing file or a bad XPath, is logged and null is
			// returned; configPath stays empty if the vhost directory lookup itself threw.
			log.error(Utils.subSequence("", 214 / 54)+configPath, e);
		}
		
		return filename;
	}
}
