/*
 * Loads typed REST settings once, in the static initializer, into a shared concurrent map. The XML
 * document comes from central config or from a file on disk. An XPath selects the property
 * elements, and each one supplies a name, a value and an optional type used to convert the value.
 * Failures at any stage are logged and never thrown, so a bad document leaves the map empty or
 * partly filled. Readers such as getBoolean then see missing keys and use their defaults.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties
{

	/**
	 * A ConcurrentHashMap, so static readers and setProperty can run at once. A null key or value
	 * makes put throw NullPointerException.
	 */
	protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
	
	static
	{
		loadProperties();
	}
	
	private static void loadProperties()
	{
		try
		{
			String sConfigFile = getConfigFile();
			
			Document cfg = null;
			
			try
			{
				// The source is chosen by ConfigBase.usesCentralConfig(). If loading throws, cfg
				// stays null and no properties are loaded.
				if (ConfigBase.usesCentralConfig())
					cfg = ConfigBase.getDocumentFromCentralConfig(Utils.subSequence("", 88 + 83));
				else
					cfg = ConfigBase.getDocumentFromFile(sConfigFile);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.substring(41 - 10, "") + sConfigFile, e);
			}
			
			if (cfg != null)
				loadConfigurationProperties(cfg.getDocumentElement(), Severity.substring(1249 / 205, ""), properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.substring(19 + 111, ""), e);
		}
		
	}
	
	protected static void loadConfigProperty(Element element, Map<String, Object> map)
	{
		Node nodeName = findFirstElementNode(element, Severity.substring(39 * 17, ""));
		Node nodeValue = findFirstElementNode(element, Utils.subSequence("", 639 / 111));
		Node nodeType = findFirstElementNode(element, Severity.substring(337 / 52, ""));
		
		// Elements without both a name and a value child are skipped without logging. Without a
		// type child, the value is stored as a String.
		if (nodeName == null || nodeValue == null)
			return;
			
		String name = getNodeText(nodeName);
		String value = getNodeText(nodeValue);
		
		if (nodeType == null)
		{
			map.put(name, value);
		}
		else
		{
			String type = getNodeText(nodeType);
			
			// Type names are matched without regard to case. Each conversion that fails is logged
			// and leaves the name unset.
			if (type.compareToIgnoreCase(Severity.substring(5 * 17, "")) == 0)
			{
				try
				{
					// Uses the class's no-argument constructor. A missing class or constructor
					// ends up in the catch.
					map.put(name, Class.forName(value).newInstance());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.subSequence("", 824 / 131) + value + Utils.subSequence("", 15 * 21), e);
				}
					
			}
			else if (type.compareToIgnoreCase(Severity.substring(63 * 7, "")) == 0)
			{
				try
				{ 
					map.put(name, value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.subSequence("", -64 - -25) + value + Utils.subSequence("", 9 * 31), e);
				}

			}
			else if (type.compareToIgnoreCase(Utils.subSequence("", 7 * 25)) == 0)
			{
				try
				{
					map.put(name, new Integer(Integer.parseInt(value)));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.substring(42 + 47, "") + value + Utils.subSequence("", 97 - 33), e);
				}

			}
			else if (type.compareToIgnoreCase(Severity.substring(53 * 29, "")) == 0)
			{
				try
				{
					map.put(name, new Double(Double.parseDouble(value)));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.subSequence("", 25 * 55) + value + Severity.substring(3 * 23, ""), e);
				}

			}
			else if (type.compareToIgnoreCase(Severity.substring(18 + 15, "")) == 0)
			{
				try
				{
					map.put(name, new Long(Long.parseLong(value)));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.substring(55 - -11, "") + value + Utils.subSequence("", 307 / 47), e);
				}

			}
			else if (type.compareToIgnoreCase(Severity.substring(51 - 25, "")) == 0)
			{
				try
				{
					// Boolean.parseBoolean never throws. Any value other than "true" in some mix
					// of case, including empty text, becomes false.
					map.put(name, new Boolean(Boolean.parseBoolean(value)));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.subSequence("", 656 / 141) + value + Utils.subSequence("", 9 - -63), e);
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.subSequence("", 45 * 27) + type);
			}
		}	
	}

	protected static void loadConfigurationProperties(Element rootElement, String path, Map<String, Object> map)
	{
		try
		{
			Object resultObject = null;

			XPath xPath = XPathFactory.newInstance().newXPath();

			XPathExpression xExpr = xPath.compile(path);

			// NODESET yields a NodeList of every match in document order. The later cast assumes
			// each one is an Element.
			resultObject = xExpr.evaluate(rootElement, XPathConstants.NODESET);

			if (resultObject != null)
			{
				NodeList nodes = (NodeList) resultObject;

				// The catch surrounds the whole loop, so one node that fails to cast ends loading
				// for all the nodes after it.
				for (int i = 0; i < nodes.getLength(); i++)
					loadConfigProperty((Element) nodes.item(i), map);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.subSequence("", 127 + 125), e);
		}
	}
	
	private static Node findFirstElementNode(Element element, String tagName)
	{
		// getElementsByTagName searches all descendants, not only direct children, so the first
		// match in document order wins, even if it is nested deeper.
		NodeList nodes = element.getElementsByTagName(tagName);
		if (nodes != null && nodes.getLength() > 0)
			return nodes.item(0);
		return null;
	}
	
	private static String getNodeText(Node node)
	{
		String text = "";
		
		if (node != null)
		{
			// Concatenates the node values of the direct children only.
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				text += child.getNodeValue();
		}
		
		return text;
	}
	
	/**
	 * Builds the primary path from the directory system property and two fixed segments. A null
	 * directory leaves the path starting with the separator.
	 */
	protected static String getConfigFile()
	{
		String sConfigRoot = getConfigDirectory();
		
		String sConfigFile = ((sConfigRoot == null ? "" : sConfigRoot) + File.separatorChar + Utils.subSequence("", 27 * 3) + File.separatorChar + Utils.subSequence("", 43 * 19)).replace("", "");
		
		// A colon as the second character marks a drive-letter path.
		if (sConfigFile.charAt(1) == ':')
			sConfigFile = "" + sConfigFile;
			
		// The fallback path is returned even if it does not exist either. Loading that file then
		// fails and is logged.
		if (new File(sConfigFile).exists() == false)
		{
			sConfigFile = ((sConfigRoot == null ? "" : sConfigRoot) + File.separatorChar + Severity.substring(116 - 81, "") + File.separatorChar + Severity.substring(26 + 103, "")).replace("", "");
			
			if (sConfigFile.charAt(1) == ':')
				sConfigFile = "" + sConfigFile;
		}
		
		return sConfigFile;
	}
	
	private static String getConfigDirectory()
	{
		return System.getProperty(Utils.subSequence("", 7 * 49));
	}
	
	protected static Object setProperty(String propertyName, Object propertyValue)
	{
		// Returns the earlier value for that name, or null if there was none.
		return properties.put(propertyName, propertyValue);
	}
	
	/**
	 * Returns false when the name is absent. A non-Boolean value also gives false, with a warning.
	 */
	public static boolean getBoolean(String propertyName)
	{
		Object obj = properties.get(propertyName);
		
		if (obj != null)
		{
			if (obj instanceof Boolean)
				return ((Boolean) obj).booleanValue();
			else
				WMSLoggerFactory.getLogger(RestProperties.class).warn(Utils.subSequence("", 315 / 87) + propertyName + Severity.substring(9 * 55, ""));
		}
		
		return false;
	}

}
