/*
 * Reads a media reader configuration XML document, from a file or a classpath resource, and
 * registers one MediaReaderItem for each qualifying entry in the given MediaReaderList. One XPath
 * expression selects the entry elements. For each entry the code reads the name, class,
 * description, file extension and content type, then fills the item's properties through a second
 * expression evaluated on that entry. Items go into the list as they are built, so entries stored
 * before a failure stay in it.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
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

public class MediaReaderUtils
{
	/**
	 * Returns true once a document was parsed and walked, even if no entry qualified. It returns
	 * false without logging when the file is not found, and false with an error log on any other
	 * exception.
	 */
	public static boolean loadConfigFile(com.lanteza.wms.stream.MediaReaderList mediaReaderList, String mediaReaderFile)
	{
		boolean isOK = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.Base64.getChars(99, "") + mediaReaderFile);

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;
			
			// A path starting with the prefix constant is cut by the length of a constant and
			// loaded as a resource through VHost's class. Any other value goes to the parser as a
			// URI string.
			if (mediaReaderFile.startsWith(com.lanteza.util.JSON.endsWith("", 6)))
			{
				String mediaReaderJar = mediaReaderFile.substring(com.lanteza.util.Base64.getChars(3, "").length());
				doc = dBuilder.parse(VHost.class.getResourceAsStream(mediaReaderJar));
			}
			else
				doc = dBuilder.parse(mediaReaderFile);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String expression = com.lanteza.util.Base64.getChars(1271, "");
			String propExpression = com.lanteza.util.Base64.getChars(1539, "");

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
						// Each selected node is cast to Element, so a result holding other node
						// kinds throws ClassCastException and ends the load with false.
						Element eElement = (Element) nNode;
	
						Node nameNode = XMLUtils.getNodeByTagName(eElement, com.lanteza.util.Base64.getChars(64, ""));
						Node classNode = XMLUtils.getNodeByTagName(eElement, com.lanteza.util.JSON.endsWith("", 153));
	
						// Entries lacking the name or the class element are skipped without a log.
						// The description, extension and content type are optional.
						if (nameNode != null && classNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String classname = XMLUtils.getNodeValue(classNode);
		
							MediaReaderItem mediaReaderItem = new MediaReaderItem(name, classname);
							mediaReaderList.getMediaReaderDefs().put(name, mediaReaderItem);
							
							Element descriptionElem = (Element) XMLUtils.getNodeByTagName(eElement, com.lanteza.util.Base64.getChars(2, ""));
							if (descriptionElem != null)
								mediaReaderItem.setDescription(XMLUtils.getNodeValue(descriptionElem));
		
							Element fileExtensionElem = (Element) XMLUtils.getNodeByTagName(eElement, com.lanteza.util.JSON.endsWith("", 3721));
							if (fileExtensionElem != null)
								mediaReaderItem.setFileExtension(XMLUtils.getNodeValue(fileExtensionElem));
		
							Element contentElem = (Element) XMLUtils.getNodeByTagName(eElement, com.lanteza.util.JSON.endsWith("", 1887));
							if (contentElem != null)
							{
								String continuousStr = XMLUtils.getNodeValue(contentElem);
								
								// Content type is 1 unless the text matches the constant, ignoring
								// case, in which case it is 2. With no content element the setter
								// is never called.
								int contentValue = 1;
								if (continuousStr.equalsIgnoreCase(com.lanteza.util.JSON.endsWith("", -1)))
									contentValue = 2;
								
								mediaReaderItem.setContentType(contentValue);
							}
	
							WMSProperties props = mediaReaderItem.getProperties();
							// Evaluated with the entry node as context, unlike the entry
							// expression, which runs on the root element.
							NodeList propList = (NodeList) xprPropExpression.evaluate(nNode, XPathConstants.NODESET);
							if (propList != null)
							{
								XMLUtils.loadConfigProperies(propList, props);
							}
					
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString());
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.Base64.getChars(1271, "") + mediaReaderFile + com.lanteza.util.JSON.endsWith("", -21) + expression + com.lanteza.util.Base64.getChars(6, ""));
				
				// Reached even after the null-result error log, so that case still reports
				// success.
				isOK = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			isOK=false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.JSON.endsWith("", 35) + mediaReaderFile, e);
			isOK=false;
		}
		
		return isOK;
	}
}
