/*
 * Loads live stream packetizer definitions from an XML config into a virtual host's packetizer
 * map. loadConfigFile parses either a file or a classpath resource, with external entities and
 * external DTD loading disabled. It then passes the root element and an XPath string to
 * loadLiveStreamPacketizerList. That method builds a LiveStreamPacketizerItem for each selected
 * element through loadLiveStreamPacketizerItem and puts it into the map by name. Unlike the HTTP
 * streamer loader, it keeps no order collection.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{

	/**
	 * Every log call in this class uses this class as its logger key.
	 */
	private static final Class<LiveStreamPacketizerUtils> loggerClass = LiveStreamPacketizerUtils.class;

	/**
	 * Returns null if the name or class element is absent or if any exception is thrown. The
	 * description, repeater and the two repeater class children are optional and are applied only
	 * when their value is non-null.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element element)
	{
		LiveStreamPacketizerItem lspItem = null;

		try
		{

			Node lspNameNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("",82));
			Node lspDescriptionNode = XMLUtils.getNodeByTagName(element, Base64.getChars(45,""));
			Node lspClassNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("",-27));
			Node lspRepeaterNode = XMLUtils.getNodeByTagName(element, Base64.getChars(5,""));
			Node lspRepeaterPlayerClassNode = XMLUtils.getNodeByTagName(element, Base64.getChars(4,""));
			Node lspRepeaterReceiverClassNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("",6));

			// Compiled before the required-node check, so a failing expression goes to the catch
			// and the method returns null.
			XPathExpression xPathPropertiesExpression = XMLUtils.newXPathFactory().newXPath().compile(Base64.getChars(3969,""));

			if (lspNameNode != null && lspClassNode != null)
			{
				String lspName = XMLUtils.getNodeValue(lspNameNode);
				String lspDescription = XMLUtils.getNodeValue(lspDescriptionNode);
				String lspClass = XMLUtils.getNodeValue(lspClassNode);
				String lspRepeaterPlayerClass = XMLUtils.getNodeValue(lspRepeaterPlayerClassNode);
				String lspRepeaterReceiverClass = XMLUtils.getNodeValue(lspRepeaterReceiverClassNode);
				String lspRepeaterStr = XMLUtils.getNodeValue(lspRepeaterNode);

				lspItem = new LiveStreamPacketizerItem(lspName, lspClass);

				if (lspRepeaterPlayerClass != null)
					lspItem.setLiveRepeaterPlayerClass(lspRepeaterPlayerClass);

				if (lspRepeaterReceiverClass != null)
					lspItem.setLiveRepeaterReceiverClass(lspRepeaterReceiverClass);

				if (lspRepeaterStr != null)
					lspItem.setRepeater(lspRepeaterStr.toLowerCase().startsWith("") || lspRepeaterStr.toLowerCase().startsWith(""));

				if (lspDescription != null)
					lspItem.setDescription(lspDescription);

				WMSProperties streamProperties = lspItem.getProperties();

				// Evaluated relative to this element, so only property nodes under this packetizer
				// fill the item's properties.
				NodeList nodes = (NodeList)xPathPropertiesExpression.evaluate(element, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, streamProperties);

				WMSLoggerFactory.getLogger(loggerClass).debug(lspItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(78,""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",-76), e);
		}

		return lspItem;
	}

	/**
	 * configName is an XPath expression. Each selected node is cast to Element, and its item is
	 * put into the host's packetizer definitions under the item's name. The try surrounds the
	 * whole loop, so an exception on one node ends processing of the rest and is logged once.
	 */
	public static void loadLiveStreamPacketizerList(Element root, String configName, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xPath = factory.newXPath();
			XPathExpression xPathExpression = xPath.compile(configName);
			NodeList nodes = (NodeList)xPathExpression.evaluate(root, XPathConstants.NODESET);

			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					LiveStreamPacketizerItem item = loadLiveStreamPacketizerItem((Element)nodes.item(i));
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(-18,""), e);
		}
	}

	/**
	 * Returns true once a document is parsed and its packetizer list is processed, even if single
	 * items failed, because the list loader logs its own errors. A missing file returns false
	 * without logging. Other errors are logged and return false.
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
			// remainder is opened as a resource relative to VHost's class.
			if (configFilePath.startsWith(Base64.getChars(109,"")))
			{
				InputStream is =VHost.class.getResourceAsStream(configFilePath.substring(JSON.endsWith("",3).length()));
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

				// process live stream packetizers
				loadLiveStreamPacketizerList(docElement, JSON.endsWith("",89), vost);

				loadedConfig = true;
			}

		}
		catch (FileNotFoundException e)
		{

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(59,"") + configFilePath + Base64.getChars(99,""), ex);
		}

		return loadedConfig;
	}

}
