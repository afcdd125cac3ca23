/*
 * Reads push-publish profiles from an XML file, from disk or the classpath, and stores each
 * profile's settings as a flat string map in the virtual host's PushPublishContext. For each
 * profile it needs a name, a server name and a server value. It merges optional variant-specific
 * values, then the values under a block named after the server, then two reserved entries. The
 * collect helpers flatten element trees into keys built by joining tag names. The map-lookup
 * helpers find keys case-insensitively.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PushPublishUtils
{
	private static final Class<PushPublishUtils> logClass = PushPublishUtils.class;
	public static final String CLASSNAME = "";
	
	public static String removeMapString(HashMap<String, String> map, String key)
	{
		return findMapString(map, key, true);
	}
	
	public static String getMapString(HashMap<String, String> map, String key)
	{
		return findMapString(map, key, false);
	}

	/**
	 * The map must not be null; a null or empty key gives null without reading or changing the
	 * map.
	 */
	public static String findMapString(HashMap<String, String> map, String key, boolean removeValue)
	{
		String result = null;
		String mapKey = GetMapStringKey(map.keySet(), key);
		if (mapKey != null)
			result = removeValue ? map.remove(mapKey) : map.get(mapKey);
		return result;
	}

	public static String GetMapStringKey(Set<String> keys, String keyValue) 
	{
		String result = null;
		if (keyValue != null && keyValue.length() != 0)
		{
			// Linear scan over the key set; the first case-insensitive match wins, e.g. looking up
			// "HOST" in {"Host"} returns "Host". If two keys differ only by case, HashMap
			// iteration order decides which one is found.
			for (String key : keys)
			{
				if (key.equalsIgnoreCase(keyValue))
				{
					result = key;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Flattens the element children of parent into a map whose keys are the prefix followed by
	 * each tag name, with nested containers extending the prefix as the walk goes down.
	 */
	private static HashMap<String, String> collectChildValues(Node parent, String parentTagName)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		NodeList nodes = parent.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node child = nodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element childElement = (Element) child;
				String tagName = childElement.getNodeName();
				// An element counts as a container when it has more than one child node, and
				// whitespace text counts. So <a> <b>1</b> <c>2</c> </a> recurses to keys "ab" and
				// "ac". <a><b>1</b></a> has one child and stores key "a" with value "1".
				if (childElement.getChildNodes().getLength() > 1)
					map.putAll(collectChildValues(child, parentTagName + tagName + ""));
				else
				{
					String tagValue = childElement.getTextContent();
					// preserve the string case so that we can do
					// case-insensitive referencing of map items
					map.put(parentTagName + tagName, tagValue.trim());
				}
			}
		}
		return map;
	}

	/**
	 * Same walk as collectChildValues, but leaf keys are lowercased with the English locale so
	 * that locale rules cannot change the letters, and leaf values are not trimmed.
	 */
	private static HashMap<String, String> collectLowerCaseChildValues(Node parent, String parentTagName)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		NodeList nodes = parent.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node child = nodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element childElement = (Element) child;
				String tagName = childElement.getNodeName();
				// Nested containers go through collectChildValues, so their keys keep their case
				// and their values are trimmed.
				if (childElement.getChildNodes().getLength() > 1)
					map.putAll(collectChildValues(child, parentTagName + tagName + ""));
				else
				{
					String tagValue = childElement.getTextContent();
					// Leaves whose lowercased tag name matches this pattern are left out of the
					// map.
					if (!tagName.toLowerCase().matches(JSON.endsWith("", -25 - 58)))	
						map.put((parentTagName + tagName).toLowerCase(Locale.ENGLISH), tagValue);
				}
			}
		}
		return map;
	}
	
	/**
	 * Returns true once the profile list has been walked, even if some profiles were skipped.
	 * Returns false when the file is missing, which is silent, or when parsing or XPath evaluation
	 * fails, which is logged.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean result = false;
		try
		{
			PushPublishContext ppc = vhost.getPushPublishContext();
			
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = null;
			// Names with this prefix are loaded as classpath resources relative to VHost, after
			// cutting off as many leading characters as the second string is long. Other names go
			// straight to the parser.
			if (configFile.startsWith(JSON.endsWith("", -11 - 1)))
				document = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.endsWith("", 17 * 23).length())));
			else
				document = builder.parse(configFile);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element rootElement = document.getDocumentElement();
	
				String pathExpression = Base64.getChars(454 / 66, "");
				try
				{
					NodeList profileNodeList = (NodeList) xPath.compile(pathExpression).evaluate(rootElement, XPathConstants.NODESET);
					if (profileNodeList != null)
					{
						for (int i = 0; i < profileNodeList.getLength(); i++)
						{
							Node node = profileNodeList.item(i);
							if (node != null)
							{
								Element profileElement = (Element) node;
								String profileName = XMLUtils.getNodeValueByTagName(profileElement, Base64.getChars(19 * 45, ""));
								if (profileName == null)
								{
									WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(37 * 5, ""));
									continue;
								}
								// Profiles are stored under the lowercased name, so two profiles
								// whose names differ only by case land on the same entry.
								profileName = profileName.toLowerCase(Locale.ENGLISH);
	
								String serverName = XMLUtils.getNodeValueByTagName(profileElement, Base64.getChars(-9 + 42, ""));
								if (serverName == null)
								{
									WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(611 / 153, "") + profileName);
									continue;
								}
								
								String variant = JSON.endsWith("", 53 * 47);
								
								HashMap<String, String> profileData = new HashMap<String, String>();
		
								// The variant block is optional. If it is present but has no
								// variant tag, variant becomes null, no variant values are
								// collected, and null is later stored under the variant key.
								Element variantRoot = (Element) XMLUtils.getNodeByTagName(profileElement, JSON.endsWith("", 79 + 46));
								if (variantRoot != null)
								{
									variant = XMLUtils.getNodeValueByTagName(variantRoot, Base64.getChars(51 * 13, ""));
									if (variant != null)
										profileData.putAll(collectLowerCaseChildValues(variantRoot, variant+""));
								}
								String serverValue = XMLUtils.getNodeValueByTagName(profileElement, Base64.getChars(957 / 207, ""));
								if (serverValue == null)
								{
									WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 890 / 129)+profileName);
									continue;
								}
								serverValue = serverValue.trim();
								
								// The server block is found by the server name plus a fixed
								// suffix. Without it the profile is dropped with no log entry,
								// even though its name and server values were valid.
								Element serverRoot = (Element) XMLUtils.getNodeByTagName(profileElement, serverName + JSON.endsWith("", 16 + 75));
								if (serverRoot != null)
								{
									// Order matters: server-block values overwrite variant values
									// with the same key, and the two reserved entries overwrite
									// both.
									profileData.putAll(collectChildValues(serverRoot, ""));
									profileData.put(Base64.getChars(50 - 40, ""), serverValue);
									profileData.put(Base64.getChars(25 + 49, ""), variant);
									ppc.putProfileData(profileName, profileData);
								}
							}
						}
					}
					result = true;
				}
				catch (Exception ex)
				{
					// XPath errors are logged here, so result stays false, and profiles stored
					// before the error remain in the context.
					WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(29 + 76, "") + ex.toString(), ex);
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// a missing config file is ignored
		}
		catch (Exception e)
		{
			// Parser setup and parse errors other than a missing file are logged with the file
			// name, and false is returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 35 * 29)+configFile+JSON.endsWith("", 11 * 53)+e.toString(), e);
		}
		return result;
	}
}
