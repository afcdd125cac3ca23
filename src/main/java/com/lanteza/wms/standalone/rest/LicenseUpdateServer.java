/*
 * Command-line entry point that starts the standalone license-update REST server. It sets up log4j
 * from the bootstrap URL and parses the server XML with external entities turned off. It then
 * reads one boolean property from the root element. The server is started only if that property is
 * true and a base-path system property is set. The static xmlEnabled flag carries the parsed
 * setting from main to startRestServer.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer
{
	/**
	 * Stays false unless main parses the XML and finds the property true; startRestServer checks
	 * it again.
	 */
	private static boolean xmlEnabled = false;
	private static final String restServerClassName = RESTLicenseUpdateServer.class.getCanonicalName();
	public static void main(String[] argv)
	{
		String log4jPropertiesURL = Bootstrap.getServerLog4jPropertiesURL();
		if (log4jPropertiesURL != null)
			WMSLoggerFactory.initializeLogging(log4jPropertiesURL);
		else
			System.out.println(Severity.substring(43 * 57, ""));

		String serverXMLURL = Bootstrap.getServerXMLURL();
		if (serverXMLURL != null)
		{
			DocumentBuilder documentBuilder;
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			Document xmlDoc = null;

			// Do not resolve external entities
			try
			{
				// If the parser rejects these features, the exception is ignored and parsing goes
				// on without them.
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				// parser does not support these features
			}
			documentBuilderFactory.setExpandEntityReferences(false);

			try
			{
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				// Any parse failure is only printed, so xmlDoc stays null, xmlEnabled stays false
				// and no server starts.
				xmlDoc = documentBuilder.parse(serverXMLURL);
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			XPath xpath;
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			xpath = xpathFactory.newXPath();

			if (xmlDoc != null)
			{
				Element serverElem = xmlDoc.getDocumentElement();
				xmlEnabled = XMLUtils.getXMLPropertyBool(xpath, Severity.substring(116 - 31, ""), serverElem, false);
			}

			if (xmlEnabled)
				startRestServer();
		}
		else
			System.out.println(Utils.subSequence("", 124 + 120));
	}

	private static void startRestServer()
	{
		if (!xmlEnabled)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.substring(51 * 19, ""));
			return;
		}

		// Without this system property there is no base path for the REST server, so startup stops
		// with a warning.
		String wowzaBasePath = System.getProperty(Utils.subSequence("", 59 - -45));
		if (wowzaBasePath == null)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.substring(53 - -21, ""));
			return;
		}

		try
		{
			RESTLicenseUpdateServer restServer = new RESTLicenseUpdateServer(wowzaBasePath);
			// start() keeps retrying while the port is in use, so this call can block until the
			// bind succeeds.
			restServer.start();
		}
		catch (ClassNotFoundException e)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.substring(42 + 111, "") + restServerClassName);
		}
		catch (Exception e)
		{
			// Any other startup failure is logged with the class name and base path instead of
			// being rethrown.
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Utils.subSequence("", 30 - -8), restServerClassName, wowzaBasePath), e);
		}
	}
}
