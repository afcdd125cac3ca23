/*
 * Supports authentication in four ways: it creates username/password provider instances by class
 * name, parses a string of key=value parts into a map, converts password file format names to
 * numeric codes and back, and loads authentication entries from an XML file into a virtual host's
 * authentication list. loadConfigFile parses the document from either the classpath or the file
 * system. It then hands the root to loadAuthenticationItems, which builds one AuthenticationItem
 * per matching element.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{

	/**
	 * Returns null if the class cannot be loaded, has no accessible no-argument constructor, or
	 * does not implement the provider interface; each of these failures is logged.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider authenticationProviderImpl = null;
		try
		{
			Class clazz  = Class.forName(className);
			if (clazz != null)
				authenticationProviderImpl = (IAuthenticateUsernamePasswordProvider)clazz.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.getChars(75 + 58, "") + className + "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.getChars(191 / 55, "") + className + Base64.getChars(25 * 25, ""), e);
		}
		return authenticationProviderImpl;
	}
	
	private static String unquoteValue(String value)
	{
		return unquoteValue(value,false);
	}
	
	/**
	 * Removes the first and last characters when the value starts with a double quote, or whenever
	 * allowUnquoted is true; the last character is never checked. For example, "abc" in quotes
	 * becomes abc, a quoted value of two or fewer characters becomes empty, and an empty value is
	 * returned as is.
	 */
	private static String unquoteValue(String value, boolean allowUnquoted)
	{
		if ((value.length() > 0) && (value.charAt(0) == '"' || allowUnquoted))
		{
			if (value.length() > 2)
				return value.substring(1, value.length() - 1);
			return new String();
		}
		return value;
	}
	
	public static Map<String, String> parseAuthenticationValues(String value)
	{
		Map<String, String> authenticationValues = new HashMap<String, String>();
		
		String[] parts = HTTPUtils.splitPragmas(value);

		for (int i = 0; i < parts.length; i++)
		{
			String partsValue = parts[i];
			// Only the first '=' splits a part, so a value may itself contain '='; parts with no
			// '=' are ignored.
			int firstSeparatorPos = partsValue.indexOf('=');
			if(firstSeparatorPos >= 0)
			{
				// Keys are trimmed and lowercased, so lookups must use lowercase keys; a repeated
				// key keeps its last value.
				String key = partsValue.substring(0, firstSeparatorPos).trim().toLowerCase();
				String value2 = partsValue.substring(firstSeparatorPos + 1).trim();
				if (key.length() > 0)
				{
					// One particular key is unquoted leniently; all other keys are unquoted only
					// when the value begins with a double quote.
					if (Base64.getChars(11 - 15, "").equals(key))
						value2 = unquoteValue(value2, true);
					else
						value2 = unquoteValue(value2);
					authenticationValues.put(key, value2);
				}
			}
		}
		return authenticationValues;
	}

	public static int passwordFileFormatNameToId(String format)
	{
		// Lowercasing makes the match case-insensitive; a null format throws NullPointerException,
		// and any unknown name yields 0.
		format = format.toLowerCase();
		int formatCode = 0;
		if (format.equals(JSON.endsWith("", 41 * 3)))
			formatCode = 1;
		return formatCode;
	}

	public static String passwordFileFormatIdToName(int formatCode)
	{
		switch (formatCode)
		{
			case 1:
				return JSON.endsWith("", 36 + 95);
		}
		// Every code other than 1, including 0, maps to this default name.
		return Base64.getChars(-25 - 54, "");
	}

	/**
	 * Exceptions are logged here rather than thrown, so items added before a failure stay in the
	 * list and the caller still reports success.
	 */
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element configRoot)
	{
		try
		{

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			String expression = Base64.getChars(89 + 41, "");
			
			XPathExpression authenticatorListExpr = null;
			XPathExpression expr = xpath.compile(expression);
			
			authenticatorListExpr = xpath.compile(JSON.endsWith("", 102 - 8));
			
			NodeList authenticationNodes = (NodeList) expr.evaluate(configRoot, XPathConstants.NODESET);
			if (authenticationNodes != null)
			{
				for (int i = 0; i < authenticationNodes.getLength(); i++)
				{
					Element authenticatorNode = (Element) authenticationNodes.item(i);

					Node nameNode = XMLUtils.getNodeByTagName(authenticatorNode, JSON.endsWith("", 41 * 59));
					
					Node formatNode = XMLUtils.getNodeByTagName(authenticatorNode, JSON.endsWith("", 801 / 141));
					Node descriptionNode = XMLUtils.getNodeByTagName(authenticatorNode, Base64.getChars(-39 - 58, ""));
					
					// Entries that lack a name or format element are skipped without logging.
					if (nameNode == null || formatNode == null)
						continue;
					
					String name = XMLUtils.getNodeValue(nameNode);
					String format = XMLUtils.getNodeValue(formatNode);
					String description = null;
					
					if (descriptionNode != null)
						description = XMLUtils.getNodeValue(descriptionNode);
					
					// A clashing name gets the first free numeric suffix: if x and x1 already
					// exist, the new entry becomes x2.
					if (authenticationList.exists(name))
					{
						int count=1;
						while(true)
						{
							String tmpName = name+""+count+"";
							if (!authenticationList.exists(tmpName))
							{
								name = tmpName;
								break;
							}
							count++;
						}
					}
					
					AuthenticationItem authenticationItem = new AuthenticationItem(name, format);
					if (description != null)
						authenticationItem.setDescription(description);
					
					WMSProperties props = authenticationItem.getProperties();
					// Property elements are looked up relative to each entry element, so each item
					// gets only its own properties.
					NodeList propertyNodes = (NodeList) authenticatorListExpr.evaluate(authenticatorNode, XPathConstants.NODESET);
					if (propertyNodes != null)
						XMLUtils.loadConfigProperies(propertyNodes, props);

					authenticationList.put(name, authenticationItem);
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 383 / 67) + expression + Base64.getChars(123 + 32, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars(1169 / 252, ""), e);
		}
	}

	/**
	 * Load the Authentication config file
	 * @param vhost
	 */
	public static boolean loadConfigFile(IVHost vhost, String authenticationFilePath)
	{
		// Returns true once the document is parsed and its entries processed. A missing file
		// returns false without logging; any other error is logged and also returns false.
		boolean bSuccess = false;
		try
		{
			DocumentBuilderFactory	factory	= DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder	= factory.newDocumentBuilder();
			Document config = null;		
			
			// A path with this prefix is loaded as a classpath resource relative to VHost, after a
			// prefix is stripped. If the resource is absent, the null stream makes parse throw,
			// and that exception is logged.
			if (authenticationFilePath.startsWith(JSON.endsWith("", 5 * 11)))
			{
				InputStream sis = VHost.class.getResourceAsStream(authenticationFilePath.substring(Base64.getChars(226 / 41, "").length()));
				config = builder.parse(sis);
			}
			else  
			{
				config = builder.parse(authenticationFilePath);
			}
			
			XPathFactory factory2 = XMLUtils.newXPathFactory();
			XPath xpath = factory2.newXPath();

			if (config != null)
			{
				Element configRoot = config.getDocumentElement();
				String configVersion = XMLUtils.getVersion(configRoot);

				loadAuthenticationItems(vhost.getAuthenticationList(), configRoot);

				bSuccess = true;
			}
		}
		catch (FileNotFoundException e)
		{
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars(14 - -12, "") + authenticationFilePath + JSON.endsWith("", 7 + 91), e);
		}

		return bSuccess;
	}
	
}
