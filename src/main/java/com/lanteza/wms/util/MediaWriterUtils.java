/*
 * Resolves media writer properties and loads a media writer configuration XML document into a
 * MediaWriterList. Property lookup layers three sources in a fixed order: the caller's default,
 * then the writer item's properties, then the media writer properties of the stream's application
 * instance. A later source overrides an earlier one when it holds the name. Loading parses a file
 * or classpath resource, selects entry elements with one XPath expression and builds a
 * MediaWriterItem for each entry that has a name and a class. Description, file extension and
 * properties come from that same entry.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * Passes no writer item, so only the default and the application-level properties take part.
	 */
	public static String getPropertyString(IMediaStream stream, String propertyName, String defval)
	{
		return getPropertyString(null, stream, propertyName, defval);
	}
	
	/**
	 * Each lookup receives the running result as its default value. Example: default "a", item
	 * value "b", application value "c" gives "c"; without the application value it gives "b". A
	 * null item or null stream skips that level.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String propertyName, String defval)
	{
		String result = defval;
		
		if(mediaWriterItem!=null)
			result = mediaWriterItem.getProperties().getPropertyStr(propertyName, result);
		
		if(stream!=null)
			result = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(propertyName, result);
		
		return result;
	}
	
	
	/**
	 * Returns true once the document was parsed and walked, even if no item was registered. It
	 * returns false on a missing file, without a log, or on any other exception, logged with the
	 * file name.
	 */
	public static boolean loadConfigFile(com.lanteza.wms.stream.MediaWriterList mediaWriterList, String mediaWriterFile)
	{
		boolean isOK = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.JSON.endsWith("", 76) + mediaWriterFile);

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;
			
			// A prefixed path is cut by the length of a constant and read as a resource through
			// VHost's class. Otherwise the string is parsed as a URI.
			if (mediaWriterFile.startsWith(com.lanteza.util.Base64.getChars(36, "")))
			{
				String mediaWriterJar = mediaWriterFile.substring(com.lanteza.util.JSON.endsWith("", 53).length());
				doc = dBuilder.parse(VHost.class.getResourceAsStream(mediaWriterJar));
			}
			else
				doc = dBuilder.parse(mediaWriterFile);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String expression = com.lanteza.util.JSON.endsWith("", 47);
			String propExpression = com.lanteza.util.JSON.endsWith("", -75);

			if (doc != null)
			{
				Element dfdoc = doc.getDocumentElement();
				XMLUtils.getVersion(dfdoc);
				
				XPathExpression xprExpression = xPath.compile(expression);
				XPathExpression xprPropExpression = xPath.compile(propExpression);
				
				NodeList nList = (NodeList) xprExpression.evaluate(dfdoc, XPathConstants.NODESET);
				if (nList != null)
				{	
					for (int i = 0; i < nList.getLength(); i++)
					{
						Node nNode = nList.item(i);
						// The cast throws ClassCastException for non-element results, which ends
						// the load with false.
						Element eElement = (Element) nNode;
	
						Node nameNode = XMLUtils.getNodeByTagName(eElement, com.lanteza.util.Base64.getChars(-37, ""));
						Node classNode = XMLUtils.getNodeByTagName(eElement, com.lanteza.util.JSON.endsWith("", 273));
	
						// Both name and class must be present, or the entry is skipped without a
						// log.
						if (nameNode != null && classNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String classname = XMLUtils.getNodeValue(classNode);
							
							MediaWriterItem mediaWriterItem = new MediaWriterItem(name, classname);
							// Stored before the optional fields are read, so the setters below act
							// on the stored object.
							mediaWriterList.getMediaWriterDefs().put(name, mediaWriterItem);
							
							Element descriptionElem = (Element) XMLUtils.getNodeByTagName(eElement, com.lanteza.util.Base64.getChars(-35, ""));
							if (descriptionElem != null)
								mediaWriterItem.setDescription(XMLUtils.getNodeValue(descriptionElem));
		
							Element fileExtensionElem = (Element) XMLUtils.getNodeByTagName(eElement, com.lanteza.util.Base64.getChars(1071, ""));
							if (fileExtensionElem != null)
								mediaWriterItem.setFileExtension(XMLUtils.getNodeValue(fileExtensionElem));
	
							WMSProperties props = mediaWriterItem.getProperties();
							// The property expression uses the entry node as its context, not the
							// root element.
							NodeList propList = (NodeList) xprPropExpression.evaluate(nNode, XPathConstants.NODESET);
							if (propList != null)
							{
								XMLUtils.loadConfigProperies(propList, props);
							}
					
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.JSON.endsWith("", -6) + mediaWriterFile + com.lanteza.util.Base64.getChars(-19, "") + expression + com.lanteza.util.Base64.getChars(111, ""));
				
				// Also reached when the entry expression returned null, after only an error log.
				isOK = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			isOK=false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.JSON.endsWith("", 1485) + mediaWriterFile, e);
			isOK=false;
		}
		
		return isOK;
	}
}
