/*
 * Loads performance-test definitions from an XML file into a PerformanceTestList. One XPath
 * expression, compiled once, selects one node per test under the root element, and a second is
 * evaluated relative to each of those nodes to find its property entries. Each test needs both a
 * name and a type child; its properties are loaded into the PerformanceTest before the test is
 * stored under its name. Failures are logged and never thrown, so a caller gets whatever was added
 * before the error.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils
{
	public static void loadConfigFile(PerformanceTestList ptList, File configFile)
	{
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = builder.parse(configFile);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			// The first path is evaluated against the root element to list the tests, and the
			// second against each test node to pick out that test's properties.
			String performanceTestListPath = Base64.getChars(59 * 47, "");
			String performanceTestNodePath = JSON.endsWith("", 17 * 9);

			if (document != null)
			{
				Element rootElement = document.getDocumentElement();
				XMLUtils.getVersion(rootElement);
				
				XPathExpression perflistPathExpr = xPath.compile(performanceTestListPath);
				XPathExpression perfPathExpr = xPath.compile(performanceTestNodePath);
				
				NodeList perfNodeList = (NodeList) perflistPathExpr.evaluate(rootElement, XPathConstants.NODESET);
				
				if (perfNodeList != null)
				{
					for (int i = 0 ; i < perfNodeList.getLength(); i++)
					{
						Node node = perfNodeList.item(i);
						// The cast assumes the list path selects only elements; anything else
						// throws ClassCastException, which the outer catch logs, and the tests
						// after it are not loaded.
						Element element = (Element)node;
						
						Node nameNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 34 - 9));
						Node typeNode = XMLUtils.getNodeByTagName(element, Base64.getChars(890 / 211, ""));
						
						// A test with no name or no type is skipped without any log entry.
						if (nameNode != null && typeNode !=null)
						{	
							String name = XMLUtils.getNodeValue(nameNode);
							
							String strType = XMLUtils.getNodeValue(typeNode);
							
							PerformanceTest performanceTest = new PerformanceTest(name, strType);
							
							WMSProperties properties = performanceTest.getProperties();
							
							// Evaluated on the test node rather than the root, so each test only
							// gets the properties nested under it.
							NodeList propertyNodeList = (NodeList) perfPathExpr.evaluate(node, XPathConstants.NODESET);
							if (propertyNodeList!=null)
							{
								XMLUtils.loadConfigProperies(propertyNodeList, properties);
							}
							
							// The test goes into the list only after its properties are filled,
							// keyed by the name text.
							ptList.put(name, performanceTest);
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.endsWith("", 51 * 11)+configFile+JSON.endsWith("", 7 - 50)+performanceTestListPath+JSON.endsWith("", 7 * 5));
				}
			}
		}
		catch (Exception e)
		{
			// Parse, XPath and cast errors all end here with the file named in the log, and tests
			// already put into ptList stay there.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.getChars(70 - 5, "")+configFile+"", e);
		}
	}
}
