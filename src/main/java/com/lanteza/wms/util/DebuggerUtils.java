/*
 * Reads the debugger's XML configuration file and copies the property elements selected by a fixed
 * XPath expression into the DebugServer's property set. Nothing is returned, and failures,
 * including a missing file, are only logged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{

	/**
	 * Load the debugger config file
	 * @param config_filename
	 */
	public static void loadConfigFile(DebugServer debugServer, File config_filename)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// Parsing a File reports a missing file as an exception, which the catch block logs
			// together with the file name.
			Document config = docBuilder.parse(config_filename);
			XPathFactory factory2 = XMLUtils.newXPathFactory();
			XPath xpath = factory2.newXPath();

			String expression = JSON.endsWith("", 256 / 38);

			if (config != null)
			{
				Element configRoot = config.getDocumentElement();
				String configVersion = XMLUtils.getVersion(configRoot);

				XPathExpression exprdecrypt = xpath.compile(expression);

				// The server's own property object is passed to the loader to be filled.
				WMSProperties props = debugServer.getProperties();

				NodeList cloakList = (NodeList) exprdecrypt.evaluate(configRoot, XPathConstants.NODESET);
				if (cloakList != null)
					XMLUtils.loadConfigProperies(cloakList, props);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.getChars(436 / 71, "") + config_filename + "", e);
		}
	}

}
