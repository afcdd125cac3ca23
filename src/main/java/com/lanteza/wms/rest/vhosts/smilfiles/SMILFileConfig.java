/*
 * Maps one SMIL file of a virtual host to and from REST and XML. Loading reads the title through
 * its XPath annotation and turns each node matched by a fixed XPath into an indexed
 * SMILFileStreamConfig. Saving rebuilds that container node from the current stream list. The name
 * fields are refreshed from request variables on load, and they drive the base directory, file
 * path and URL. Two REST actions work on the file: copying it to a new name under the same base
 * directory, and connecting it as a stream in a named application instance of the virtual host.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("SMILFiles")
@WMSDescription(
	text = "VHost SMIL File",
	get = "Retrieves the specified SMIL File configuration",
	put = "Updates the specified SMIL File configuration",
	post = "Adds the specified SMIL File configuration",
	delete = "Deletes the specified SMIL File configuration"
	)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{smilfileName}.smil")
public class SMILFileConfig extends ConfigBase
{
	/**
	 * Path identifiers are left out of XStream output. They are filled from the constructor or
	 * from request variables at load time.
	 */
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	@WMSPathVariable(description = "The SMIL file name without the extension")
	protected String smilfileName;
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath="/smil/@title")
	public String title;

	/**
	 * Replaced with a new list on every XML load, and written back in list order by updateXML.
	 */
	@JsonProperty("smilStreams")
	@XStreamAlias("SMILStreams")
	protected List<SMILFileStreamConfig> streams;

	public SMILFileConfig()
	{
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getSmilfileName()
	{
		return smilfileName;
	}

	public void setSmilfileName(String smilfileName)
	{
		this.smilfileName = smilfileName;
	}

	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public List<SMILFileStreamConfig> getStreams()
	{
		return streams;
	}

	public void setStreams(List<SMILFileStreamConfig> streams)
	{
		this.streams = streams;
	}


	/**
	 * Both name keys are registered in the string key map before initUrl runs.
	 */
	public SMILFileConfig(String vhostName, String smilfileName)
	{
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		addToStringKeyMap(Utils.subSequence("", 74 + 9), vhostName);
		addToStringKeyMap(Severity.substring(-40 - 13, ""), smilfileName);
		initUrl();
	}

	/**
	 * Takes the fields declared directly on the runtime class only; inherited fields are not
	 * included.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		List fieldList = Arrays.asList(this.getClass().getDeclaredFields());
		List result = new ArrayList();
		Iterator i = fieldList.iterator();
		while(i.hasNext())
			result.add((Field)i.next());
		return (Field[])fieldList.toArray();
	}

	/**
	 * After the base initialisation, two key-map entries are copied from the incoming request.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("", 65 + 4));
		addToStringKeyMapFromRequest(Utils.subSequence("", 50 - 24));
	}

	/**
	 * Puts three entries into a fresh map: the virtual host name, that host's directory from
	 * VHostsConfig, and a second request variable.
	 */
	public void setPathMap()
	{
		String vhName = getStringVariable(Severity.substring(14 - -19, ""));
		pathMap = new HashMap();
		pathMap.put(Severity.substring(626 / 179, ""), vhName);
		pathMap.put(Severity.substring(-42 - 60, ""), VHostsConfig.getVHostDir(vhName));
		pathMap.put(Utils.subSequence("", 1126 / 184), getStringVariable(Severity.substring(64 + 17, "")));
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Always returns false, so this configuration never reports warnings.
	 */
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * The base directory is the virtual host's directory plus a fixed suffix, and getFilename and
	 * copyAction both build on it.
	 */
	protected String getBaseDir()
	{
		String svPath = VHostsConfig.getVHostDir(getStringVariable(Severity.substring(94 + 24, "")));
		return svPath + Utils.subSequence("", 10 - 51);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + super.getXMLFilename();
	}
	
	/**
	 * The names are re-read from request variables before parsing, so every stream created below
	 * carries the current virtual host and file names.
	 */
	@Override
	protected boolean loadXMLDocument(Document xmlDoc, String filename)
	{
		vhostName = getStringVariable(Severity.substring(16 + 76, ""));
		smilfileName = getStringVariable(Utils.subSequence("", -63 - 42));
		// A fresh list means loading the same object twice does not duplicate streams.
		streams = new ArrayList<SMILFileStreamConfig>();
		
		// The result of the base load is what this method returns, even when stream parsing fails
		// below.
		boolean ret = super.loadXMLDocument(xmlDoc, filename);
		XPath xPath = XPathFactory.newInstance().newXPath();

		Element rootNode = xmlDoc.getDocumentElement();
		
		try
		{
			String expression = Utils.subSequence("", 31 - -21);
			// Each node in the returned set becomes one stream, in document order.
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(rootNode, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Object unusedValue = null;
					String unusedText = "";
					Node node = nodeList.item(i);

					// The values read below are not used further
					String firstValue = null;
					Node firstValueNode = (Node) xPath.compile(Severity.substring(-56 - -60, "")).evaluate(node, XPathConstants.NODE);
					if (firstValueNode != null)
						firstValue = firstValueNode.getFirstChild().getNodeValue();

					String secondValue = null;
					Node secondValueNode = (Node) xPath.compile(Utils.subSequence("", 49 - 15)).evaluate(node, XPathConstants.NODE);
					if (secondValueNode != null)
						secondValue = secondValueNode.getFirstChild().getNodeValue();
					else
					{
						Node fallbackValueNode = (Node) xPath.compile(Utils.subSequence("", 13 * 31)).evaluate(node, XPathConstants.NODE);
						if (fallbackValueNode != null)
							secondValue = fallbackValueNode.getFirstChild().getNodeValue();
					}
					// The node's element name becomes the stream type, which updateXML later uses
					// as the root element name when writing the stream back.
					SMILFileStreamConfig smilfileStream = new SMILFileStreamConfig(vhostName, smilfileName, node.getNodeName());
					smilfileStream.loadXMLNode(node, filename);
					// The REST URI is cleared and the index is set to the node's position. For
					// example, the third matched node gets index 2.
					smilfileStream.setRestURI(null);
					smilfileStream.setIdx(i);

					streams.add(smilfileStream);
				}
			}
		} catch (XPathExpressionException e)
		{
			// On an XPath error the streams parsed so far are kept, and the warning names the
			// file.
			log.warn(Severity.substring(-37 - -19, "") + filename, e);
		}
		return ret;
	}

	/**
	 * Runs the base update first, then rewrites the stream container node entirely from
	 * getStreams.
	 */
	@Override
	protected boolean updateXML(Document xmlDocRoot)
	{
		boolean ret = super.updateXML(xmlDocRoot);
		Node streamsNode = null;

		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element rootNode = xmlDocRoot.getDocumentElement();
			streamsNode = (Node) xpath.compile(Utils.subSequence("", 744 / 183)).evaluate(rootNode, XPathConstants.NODE);
			// The existing children are removed one at a time until none remain, so streams
			// deleted from the list also disappear from the XML.
			if (streamsNode != null)
			{
				Node node = null;
				while ((node = streamsNode.getFirstChild()) != null)
					streamsNode.removeChild(node);
			} else
			{
				// When the container node is missing, it is created under the root element.
				streamsNode = createNewNode(xmlDocRoot, rootNode, Severity.substring(41 * 13, ""));
			}
		} catch (XPathExpressionException e)
		{
			log.warn(Utils.subSequence("", 31 - -54), e);
		}


		try
		{
			DocumentBuilder domBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			if (getStreams() != null)
			{
				for (SMILFileStreamConfig smilfileParam : getStreams())
				{
					// Each stream writes itself into its own temporary document whose root element
					// is named by the stream type.
					Document xmlDoc = domBuilder.newDocument();
					Element sroot = xmlDoc.createElement(smilfileParam.getType());
					xmlDoc.appendChild(sroot);
					smilfileParam.updateXML(xmlDoc);
					// A DOM node cannot be appended to a different document, so it is
					// deep-imported into the target document first.
					Node importedNode = xmlDocRoot.importNode(xmlDoc.getFirstChild(), true);
					streamsNode.appendChild(importedNode);
				}
			}

		} catch (ParserConfigurationException e)
		{
			log.warn(Utils.subSequence("", 13 * 31), e);
		}

		return ret;
	}
	
	/**
	 * Builds the key map from the two names, resolves the REST URL for this class, and fetches the
	 * object through that URL with the given client security.
	 */
	public static SMILFileConfig getObjectFromREST(String vhostName, String smilfileName, WMSClientSecurity clientSec)
	{
		HashMap keyMap = new HashMap();
		keyMap.put(Severity.substring(955 / 185, ""), vhostName);
		keyMap.put(Utils.subSequence("", 61 * 61), smilfileName);
		String url = getUrl(keyMap, SMILFileConfig.class);
		return (SMILFileConfig)getObjectFromREST(url, SMILFileConfig.class, clientSec);
	}

	/**
	 * Copies this SMIL file to a new name in the same base directory. The outcome is reported
	 * through the WMSResponse message and success flag rather than by throwing.
	 */
	public WMSResponse copyAction(String smilfileNameNew)
	{
		WMSResponse ret = new WMSResponse();
		try
		{
			smilfileNameNew = URLDecoder.decode(smilfileNameNew, Severity.substring(17 - -58, ""));
			
			String basePath = getBaseDir();
			String redPath = basePath + this.smilfileName + Severity.substring(68 - 30, "");
			String newPath = basePath + smilfileNameNew + Utils.subSequence("", 114 - 58);

			File fileSrc = new File(redPath);
			File fileDest = new File(newPath);
			File baseDirFile = new File(basePath);
			// The containment check runs before any existence check, so names that resolve outside
			// the base directory are rejected without probing those paths.
			if (!isInsideDir(baseDirFile, fileSrc) || !isInsideDir(baseDirFile, fileDest))
			{
				ret.message = "Invalid SMIL file name: " + smilfileNameNew;
			} else if (fileDest.exists())
			{
				ret.message = Severity.substring(59 * 37, "") + smilfileNameNew + Utils.subSequence("", 15 * 25);
			} else if (!fileSrc.exists())
			{
				ret.message = Severity.substring(47 * 5, "") + this.smilfileName + Utils.subSequence("", -33 - -37);
			} else
			{
				// Success is set only after the copy returns. An IOException or SecurityException
				// leaves success false and puts the exception message in the response.
				copyDirectory(fileSrc, fileDest);
				ret.success = true;
				ret.message = Severity.substring(725 / 104, "") + smilfileNameNew + Severity.substring(313 / 75, "");
			}
		} catch (IOException e)
		{
			ret.message = e.getMessage();
			log.warn(Severity.substring(-45 - 54, ""), e);
		} catch (SecurityException e)
		{
			ret.message = e.getMessage();
			log.warn(Utils.subSequence("", 17 - -37), e);
		}

		// Success is logged at info level and failure at error level, each with the response
		// message.
		if (ret.isSuccess())
			log.info(Utils.subSequence("", 36 - 35) + ret.message);
		else
			log.error(Utils.subSequence("", 1730 / 253) + ret.message);
		return ret;
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before the check, so a name such as
	 * "../x" cannot get past it.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String base = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Adding the separator stops sibling prefixes from matching. For example, base "/a/smil"
		// gives the prefix "/a/smil/", so "/a/smilx/f" is rejected. The base directory itself also
		// fails the check.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Connects this SMIL file as a stream in the application instance named by the query
	 * parameters. The response starts as a failure and becomes a success only when the stream
	 * manager reports no error.
	 */
	public WMSResponse connectAction(String queryString)
	{
		WMSResponse ret = new WMSResponse();
		// This default message stays only if no later step replaces it.
		ret.message = Utils.subSequence("", -56 - -10);
		ret.success = false;
		
		try
		{
			setQueryParam(queryString);
			Map queryParamMap = getQueryParamMap();
			String appName = (String) queryParamMap.get(Utils.subSequence("", 9 * 13));
			try
			{
				appName = URLDecoder.decode(appName, Utils.subSequence("", 174 / 42));
			} catch (UnsupportedEncodingException e)
			{
				logWarn(Utils.subSequence("", 35 - 19)+appName, e);
			}

			String appInstance = (String) queryParamMap.get(Severity.substring(9 * 9, ""));
			try
			{
				appInstance = URLDecoder.decode(appInstance, Severity.substring(1004 / 171, ""));
			} catch (UnsupportedEncodingException e)
			{
				logWarn(Severity.substring(114 + 84, "")+appInstance, e);
			}
			
			String qry = (String) queryParamMap.get(Severity.substring(5 * 63, ""));

			// A missing class is caught separately below and gets its own fixed message.
			Class.forName(Severity.substring(1033 / 214, ""));
			IVHost vhObj = VHostSingleton.getInstance(vhostName);
			// The virtual host, application and instance are looked up in that order. The first
			// one missing stops the walk, and the message names it.
			if(vhObj == null)
			{
				ret.message = Utils.subSequence("", 61 * 41)+vhostName;
			}
			else
			{
				IApplication appObj = vhObj.getApplication(appName);
				if(appObj == null)
				{
					ret.message = Severity.substring(56 - 22, "")+appName;
				}
				else
				{
					IApplicationInstance appInstObj = appObj.getAppInstance(appInstance);
					if(appInstObj == null)
					{
						ret.message = Utils.subSequence("", 47 * 29)+appInstance;
					}
					else
					{
						// The stream name is the SMIL file name placed between two fixed strings,
						// and the query parameter is passed through unchanged.
						NextLoadMessages msgObj = HTTPStreamManager.connectStream(vhObj, appName, appInstance, Utils.subSequence("", 508 / 101)+smilfileName+Utils.subSequence("", -7 - 57), qry);
						// A non-null error message from the stream manager means failure;
						// otherwise its info message is returned with success set.
						if(msgObj.getErrorMsg() != null)
							ret.message = msgObj.getErrorMsg();
						else
						{
							ret.message = msgObj.getInfoMsg();
							ret.success = true;
							logInfo(Severity.substring(104 - 94, "")+smilfileName+Severity.substring(29 - 17, ""));
						}
					}
				}
			}
		} catch (ClassNotFoundException e)
		{
			ret.message = Utils.subSequence("", 940 / 164);
			logException(Severity.substring(-30 - -38, ""), e);
		}
		catch (Exception e)
		{
			// Any other exception, including one from decoding or from the lookups, turns its
			// message into the response message.
			ret.message = e.getMessage();
			logException(Utils.subSequence("", 78 - 65), e);
		}
		
		// Every failed outcome is logged as an error together with its message.
		if(!ret.isSuccess())
			logError(Severity.substring(21 - 45, "")+ret.message);
			
		return ret;
	}

	
}
