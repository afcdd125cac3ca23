/*
 * Reads HTTP streamer definitions from an XML config into a virtual host. loadConfigFile parses
 * either a file path or, for paths with a given prefix, a classpath resource, with external
 * entities and external DTD loading turned off. It then passes the root element and an XPath
 * string to loadHTTPStreamerList. That method selects the matching elements and builds an
 * HTTPStreamerItem for each through loadHTTStreamerItem. It puts each item into the host's
 * definitions by name and adds the name to the host's order collection.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerConfigUtils
{
	
	/**
	 * Returns null when the name or class child element is missing, or when any exception is
	 * thrown while reading. The other children are optional and are applied only when their value
	 * is non-null.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element element)
	{
		HTTPStreamerItem httpStreamerItem = null;
		
		try {
						
			Node httpStreamerNameNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 3));
			Node descriptionNode = XMLUtils.getNodeByTagName(element, Base64.getChars(-86, ""));
			Node httpStreamerClassNode = XMLUtils.getNodeByTagName(element, Base64.getChars(1365, ""));
			Node applicationContextClassNode = XMLUtils.getNodeByTagName(element, Base64.getChars(4, ""));
			Node idleFrequencyNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 93));
			Node requestFilterNode = XMLUtils.getNodeByTagName(element, Base64.getChars(3, ""));
			Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(element, Base64.getChars(6, ""));
			Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", -61));
			
			// Compiled before the required-node check, so a failing expression goes to the catch
			// and the method returns null.
			XPathExpression xPathPropertiesExpression = XMLUtils.newXPathFactory().newXPath().compile(JSON.endsWith("", 3));
			
			if (httpStreamerNameNode != null && httpStreamerClassNode != null)
			{				
				String httpStreamerName = XMLUtils.getNodeValue(httpStreamerNameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String httpStreamerClass = XMLUtils.getNodeValue(httpStreamerClassNode);
				String applicationContextClass = XMLUtils.getNodeValue(applicationContextClassNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String liveStreamPacketizerClass = XMLUtils.getNodeValue(liveStreamPacketizerNode);
				String liveStreamRepeaterClass = XMLUtils.getNodeValue(liveStreamRepeaterNode);
				String idleFrequency = XMLUtils.getNodeValue(idleFrequencyNode);
				
				httpStreamerItem = new HTTPStreamerItem(httpStreamerName, httpStreamerClass);
				
				if (applicationContextClass != null)
					httpStreamerItem.setApplicationContextClass(applicationContextClass);
				
				if (description != null)
					httpStreamerItem.setDescription(description);
				
				if (requestFilter != null)
					httpStreamerItem.setRequestFilter(requestFilter);
				
				if (liveStreamPacketizerClass != null)
					httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizerClass);
				
				if (liveStreamRepeaterClass != null)
					httpStreamerItem.setLiveStreamRepeater(liveStreamRepeaterClass);

				// A non-numeric, zero or negative value leaves the item's idle frequency unset:
				// for example, "0" and "abc" parse to 0 and -1 and are skipped, while "50" sets
				// 50.
				if (idleFrequency != null)
				{
					int idleFrequencyInt = -1;
					try {
						idleFrequencyInt =  Integer.parseInt(idleFrequency);
					} catch (Exception e) {}
					if (idleFrequencyInt > 0)
						httpStreamerItem.setIdleFrequency(idleFrequencyInt);
				}
				
				WMSProperties wmsProperties = httpStreamerItem.getProperties();

				// Evaluated relative to this element, so only property nodes under this streamer
				// are loaded into the item's properties.
				NodeList nodes = (NodeList)xPathPropertiesExpression.evaluate(element, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, wmsProperties);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
			}
			else
			{				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars(57,""));
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars(315,""), e);
		}
		
		return httpStreamerItem;
	}
	
	/**
	 * configName is an XPath expression evaluated against root. Elements are handled in document
	 * order, and each item's name is added to the order collection right after the item is put
	 * into the definitions.
	 */
	public static void loadHTTPStreamerList(Element root, String configName, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xPath = factory.newXPath();
			XPathExpression xPathExpression = xPath.compile(configName);
			NodeList nodes = (NodeList)xPathExpression.evaluate(root, XPathConstants.NODESET);
			
			if (nodes != null)
			{
				// The try surrounds the whole loop, so an exception on one node, such as a failed
				// Element cast, ends processing of the remaining nodes and is logged once.
				for (int i = 0; i < nodes.getLength(); i++)
				{
					HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem((Element)nodes.item(i));
		
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars(1007,""), e);
		}
	}
	
	/**
	 * Returns true once a document is parsed and passed to the list loader, even if single
	 * streamers failed, because loadHTTPStreamerList logs its own errors. A missing file returns
	 * false without logging. Other errors are logged and also return false.
	 */
	public static boolean loadConfigFile(IVHost vost, String configFilePath)
	{
		boolean loadedConfig = false;
		
		try 
		{
			DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = null;
			// For prefixed paths, the length of a second string is cut from the front, and the
			// rest is opened as a resource relative to VHost's class.
			if (configFilePath.startsWith(JSON.endsWith("", 114)))
			{
				InputStream is = VHost.class.getResourceAsStream(configFilePath.substring(Base64.getChars(54,"").length()));
				doc = builder.parse(is);
			}
			else
				doc = builder.parse(configFilePath);
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xPath = factory.newXPath();
			
			if (doc != null)
			{

				Element docElement = doc.getDocumentElement();
				
				String version = XMLUtils.getVersion(docElement);
				
				// process http streamer streamers
				loadHTTPStreamerList(docElement, Base64.getChars(5,""), vost);
					
				loadedConfig = true;
			}
			
		} catch (FileNotFoundException e) {
			return false;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("",481) + configFilePath + Base64.getChars(4,""), ex);
		}
		
		return loadedConfig;
	}
	
}
