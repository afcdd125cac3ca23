/*
 * Reads an XML configuration, from the classpath when the path starts with a set prefix and from a
 * URI string otherwise, and fills the virtual host's TimedTextProviderConfiguration with five
 * groups of definitions. loadConfigFile parses the document, then runs the section loaders in a
 * fixed order: timed text types, output types, VOD providers, live ingest types, live providers.
 * Each loader selects its elements with an XPath query from the root and hands each element to its
 * parse method. It stores each non-null result in the matching collection under its name. Later
 * loaders look up names stored by earlier ones and only log a warning when a reference is missing,
 * so call order changes the warnings but not what gets stored.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimedTextProvidersUtils {
	private static final Class<TimedTextProvidersUtils> loggerClass = TimedTextProvidersUtils.class;
	/**
	 * Returns true once the document is parsed and all five loaders have run. Each loader catches
	 * and logs its own exceptions, so true does not mean every section loaded. A missing file
	 * gives false with nothing logged. Any other failure is logged with the path and also gives
	 * false.
	 */
	public static boolean loadConfigFile(IVHost instance, String path)
	{
		boolean rc = false;
		try
		{
			DocumentBuilderFactory factory;
			DocumentBuilder builder;
			factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while reading the config
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Entity references stay as reference nodes instead of being replaced by their text,
			// in line with the external-entity features turned off above.
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			
			Document doc = null;
			// A path that starts with the prefix from this lookup is read as a classpath resource
			// relative to VHost. Any other path goes to the parser as a URI string.
			if (path.startsWith(JSON.endsWith("", 87 - 74)))
			{
				// The resource path is what remains after dropping as many leading characters as
				// the second lookup string is long.
				String resourcePath = path.substring(JSON.endsWith("", 20 + 6).length());
				InputStream is = VHost.class.getResourceAsStream(resourcePath);
				// If the resource is not found, getResourceAsStream returns null and parse throws
				// IllegalArgumentException. The general catch below logs it and the method returns
				// false.
				doc = builder.parse(is);
			}
			else	// file based
			{
				doc = builder.parse(path);
			}
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);
				
				TimedTextProviderConfiguration timedTextProviderConfig = instance.getTimedTextProviderConfig();
			
				// Moving a loader ahead of the one it refers to would log a warning for every
				// reference, though the items would still be stored.
				loadTimedTextTypes(timedTextProviderConfig, root);
				loadOutputTypes(timedTextProviderConfig, root);
				
				loadVODProviders(timedTextProviderConfig, root);
				
				loadLiveIngestTypes(timedTextProviderConfig, root);
				loadLiveProviders(timedTextProviderConfig, root);
				
				rc = true;
			}
		}
		catch(FileNotFoundException e)
		{
			rc = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 551 / 113) + path + JSON.endsWith("", 29 + 45), JSON.endsWith("", 207 / 47), path, e.toString()), e);
		}
		return rc;	
	}
	
	/**
	 * Evaluates the query against the document root and casts each match to Element. A match of
	 * another node kind would throw ClassCastException and end the loop; the catch logs once, and
	 * items stored before that point stay in place.
	 */
	private static void loadTimedTextTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element root)
	{
		String defXPath = Base64.getChars(-6 - -49, "");
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xQueryDer = xPath.compile(defXPath);
			NodeList response = (NodeList)xQueryDer.evaluate(root, XPathConstants.NODESET);
			if(response != null)
			{
				for(int i=0;i<response.getLength();i++)
				{
					Element element = (Element)response.item(i);
					TimedTextTypeItem streamSource = parseTimedTextType(element);
					// Elements without the name child give null and are skipped here;
					// parseTimedTextType has already logged them.
					if(streamSource != null)
						timedTextProviderConfig.getTimedTextTypeDefs().put(streamSource.getName(), streamSource);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 535 / 98), JSON.endsWith("", 3 - 63), e.toString()), e);
		}
	}
	
	/**
	 * Builds a TimedTextTypeItem from the text of the name child, then loads the nodes from a
	 * second query, evaluated against this element, into the item's WMSProperties. Returns null
	 * when the name child is missing. If an exception occurs after the item is built, the catch
	 * logs it and the partly filled item is still returned.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element timedTextType)
	{
		TimedTextTypeItem rc = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(timedTextType, JSON.endsWith("", 53 * 7));
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				rc = new TimedTextTypeItem(name);
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression xQueryPat = xPath.compile(JSON.endsWith("", -36 - 52));
				WMSProperties patProps = rc.getProperties();
				NodeList patResponse = (NodeList) xQueryPat.evaluate(timedTextType, XPathConstants.NODESET);
				if (patResponse != null)
				{
					XMLUtils.loadConfigProperies(patResponse, patProps);
				}
				WMSLoggerFactory.getLogger(loggerClass).debug(rc.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(478 / 85, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(79 - 26, ""), Base64.getChars(31 - 1, ""), e.toString()), e);
		}
		return rc;
	}
	
	/**
	 * Follows the same pattern as loadTimedTextTypes and adds a check that each output type's
	 * timed text type was loaded earlier. An unknown type only logs a warning, and the item is
	 * stored anyway.
	 */
	private static void loadOutputTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element root)
	{
		String defXPath = Base64.getChars(8 - -40, "");
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xQueryDer = xPath.compile(defXPath);
			NodeList response = (NodeList)xQueryDer.evaluate(root, XPathConstants.NODESET);
			if(response != null)
			{
				for(int i=0;i<response.getLength();i++)
				{
					Element element = (Element)response.item(i);
					TimedTextOutputTypeItem streamSource = parseOutputType(element);
					if(streamSource != null)
					{
						// Null here means no timed text type of that name was stored, either
						// because it was never defined or because parseTimedTextType rejected it.
						if (timedTextProviderConfig.getTimedTextTypeDef(streamSource.getTimedTextType()) == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 49 - 32), JSON.endsWith("", -46 - -54), streamSource.getTimedTextType(), streamSource));
						}
						timedTextProviderConfig.getTimedTextOutputTypeDefs().put(streamSource.getName(), streamSource);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 583 / 190), Base64.getChars(-50 - 18, "")), e);
		}
	}
	
	/**
	 * Needs name, type and format children. If any one is missing it logs an error and returns
	 * null. Properties are gathered the same way as for timed text types.
	 */
	private static TimedTextOutputTypeItem parseOutputType(Element outputType)
	{
		TimedTextOutputTypeItem rc = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(outputType, Base64.getChars(55 + 21, ""));
			Node typeNode = XMLUtils.getNodeByTagName(outputType, Base64.getChars(6 + 89, ""));
			Node formatNode = XMLUtils.getNodeByTagName(outputType, Base64.getChars(427 / 84, ""));
			if (nameNode != null && typeNode != null && formatNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String type = XMLUtils.getNodeValue(typeNode);
				String format = XMLUtils.getNodeValue(formatNode);
				// The constructor takes name, format, type, which differs from the order in which
				// the nodes were read.
				rc = new TimedTextOutputTypeItem(name, format, type);
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression xQueryPat = xPath.compile(JSON.endsWith("", 14 - 8));
				WMSProperties patProps = rc.getProperties();
				NodeList patResponse = (NodeList) xQueryPat.evaluate(outputType, XPathConstants.NODESET);
				if (patResponse != null)
				{
					XMLUtils.loadConfigProperies(patResponse, patProps);
				}
				WMSLoggerFactory.getLogger(loggerClass).debug(rc.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(48 - 12, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(495 / 72, ""), JSON.endsWith("", 23 + 107)), e);
		}
		return rc;
	}
	
	/**
	 * Each provider can list several output types. Each name not found among the output types
	 * loaded earlier gets its own warning, and the provider is stored either way.
	 */
	private static void loadVODProviders(TimedTextProviderConfiguration timedTextProviderConfig, Element root)
	{
		String defXPath = Base64.getChars(3 * 51, "");
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xQueryDer = xPath.compile(defXPath);
			NodeList response = (NodeList)xQueryDer.evaluate(root, XPathConstants.NODESET);
			if(response != null)
			{
				for(int i=0;i<response.getLength();i++)
				{
					Element element = (Element)response.item(i);
					VODTimedTextProviderItem streamSource = parseVODProvider(element);
					if(streamSource != null)
					{
						for(String outputType : streamSource.getOutputTypes())
						{
							if (timedTextProviderConfig.getTimedTextOutputTypeDef(outputType) == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(81 - 31, ""), Base64.getChars(82 + 19, ""), outputType, streamSource));
							}
						}
						
						timedTextProviderConfig.getVODTimedTextProviderDefs().put(streamSource.getName(), streamSource);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(31 - -24, ""), JSON.endsWith("", 37 * 61)), e);
		}
	}
	
	/**
	 * Name, class and default output type are required, and a missing one gives null. Description,
	 * file extensions and output types are optional and keep the item's defaults when absent.
	 */
	private static VODTimedTextProviderItem parseVODProvider(Element provider)
	{
		VODTimedTextProviderItem rc = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(provider, JSON.endsWith("", 45 - -54));
			Node classNode = XMLUtils.getNodeByTagName(provider, JSON.endsWith("", 59 - 45));
			Node formatNode = XMLUtils.getNodeByTagName(provider, Base64.getChars(684 / 99, ""));
			if (nameNode != null && classNode != null && formatNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String clazz = XMLUtils.getNodeValue(classNode);
				String defaultOutputType = XMLUtils.getNodeValue(formatNode);
				rc = new VODTimedTextProviderItem(name, clazz, defaultOutputType);
				
				Node descNode = XMLUtils.getNodeByTagName(provider, Base64.getChars(5 - -13, ""));
				if (descNode != null)
					rc.setDescription(XMLUtils.getNodeValue(descNode));
				
				// File extensions and output types are single text values split with a regular
				// expression from a lookup. Text with no match of that pattern yields a
				// one-element array holding the whole value.
				Element fileExtensionsNode = (Element) XMLUtils.getNodeByTagName(provider, Base64.getChars(-18 - -58, ""));
				if (fileExtensionsNode != null)
					rc.setFileExtensions(XMLUtils.getNodeValue(fileExtensionsNode).split(JSON.endsWith("", 45 - -42)));
				
				Element outputTypesNode = (Element) XMLUtils.getNodeByTagName(provider, JSON.endsWith("", -46 - -17));
				if (outputTypesNode != null)
					rc.setOutputTypes(XMLUtils.getNodeValue(outputTypesNode).split(Base64.getChars(56 - 43, "")));
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression xQueryPat = xPath.compile(Base64.getChars(-35 - -6, ""));
				WMSProperties patProps = rc.getProperties();
				NodeList patResponse = (NodeList) xQueryPat.evaluate(provider, XPathConstants.NODESET);
				if (patResponse != null)
				{
					XMLUtils.loadConfigProperies(patResponse, patProps);
				}
				WMSLoggerFactory.getLogger(loggerClass).debug(rc.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 48 - 12));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(1756 / 253, ""), Base64.getChars(17 * 51, "")), e);
		}
		return rc;
	}
	
	/**
	 * Mirrors loadVODProviders for live providers. Output types are checked against those already
	 * loaded, but each provider's ingest type is not checked here against the live ingest types
	 * loaded just before.
	 */
	private static void loadLiveProviders(TimedTextProviderConfiguration timedTextProviderConfig, Element root)
	{
		String defXPath = JSON.endsWith("", -15 - -60);
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xQueryDer = xPath.compile(defXPath);
			NodeList response = (NodeList)xQueryDer.evaluate(root, XPathConstants.NODESET);
			if(response != null)
			{
				for(int i=0;i<response.getLength();i++)
				{
					Element element = (Element)response.item(i);
					LiveTimedTextProviderItem streamSource = parseLiveProvider(element);
					if(streamSource != null)
					{
						for(String outputType : streamSource.getOutputTypes())
						{
							if (timedTextProviderConfig.getTimedTextOutputTypeDef(outputType) == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 960 / 217), JSON.endsWith("", 24 - -26), outputType, streamSource));
							}
						}
						
						timedTextProviderConfig.getLiveTimedTextProviderDefs().put(streamSource.getName(), streamSource);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(9 - 8, ""), Base64.getChars(18 - -44, "")), e);
		}
	}
	
	/**
	 * Needs four children: name, class, default output type and ingest type. If any one is missing
	 * it logs an error and returns null. Unlike parseVODProvider it reads no file extensions, only
	 * the description and the output type list.
	 */
	private static LiveTimedTextProviderItem parseLiveProvider(Element provider)
	{
		LiveTimedTextProviderItem rc = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(provider, Base64.getChars(25 * 35, ""));
			Node classNode = XMLUtils.getNodeByTagName(provider, Base64.getChars(82 + 84, ""));
			Node formatNode = XMLUtils.getNodeByTagName(provider, JSON.endsWith("", 15 - -6));
			Node ingestNode = XMLUtils.getNodeByTagName(provider, Base64.getChars(681 / 117, ""));
			// All four lookups have already run, so the order of these null checks does not change
			// the result.
			if (nameNode != null && classNode != null && ingestNode != null && formatNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String clazz = XMLUtils.getNodeValue(classNode);
				String defaultOutputType = XMLUtils.getNodeValue(formatNode);
				String ingestType = XMLUtils.getNodeValue(ingestNode);
				rc = new LiveTimedTextProviderItem(name, clazz, defaultOutputType, ingestType);
				
				Node descNode = XMLUtils.getNodeByTagName(provider, JSON.endsWith("", 57 * 9));
				if (descNode != null)
					rc.setDescription(XMLUtils.getNodeValue(descNode));
				
				Element outputTypesNode = (Element) XMLUtils.getNodeByTagName(provider, Base64.getChars(20 - 63, ""));
				if (outputTypesNode != null)
					rc.setOutputTypes(XMLUtils.getNodeValue(outputTypesNode).split(JSON.endsWith("", 16 + 78)));
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression xQueryPat = xPath.compile(Base64.getChars(-25 - -59, ""));
				WMSProperties patProps = rc.getProperties();
				NodeList patResponse = (NodeList) xQueryPat.evaluate(provider, XPathConstants.NODESET);
				if (patResponse != null)
				{
					XMLUtils.loadConfigProperies(patResponse, patProps);
				}
				WMSLoggerFactory.getLogger(loggerClass).debug(rc.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(60 - -59, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 118 + 107), JSON.endsWith("", 61 * 59)), e);
		}
		return rc;
	}
	
	/**
	 * Runs after output types and before live providers. Each ingest type's timed text type is
	 * checked against the types loaded first, and an unknown one only logs a warning before the
	 * item is stored.
	 */
	private static void loadLiveIngestTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element root)
	{
		String defXPath = JSON.endsWith("", 62 - 40);
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xQueryDer = xPath.compile(defXPath);
			NodeList response = (NodeList)xQueryDer.evaluate(root, XPathConstants.NODESET);
			if(response != null)
			{
				for(int i=0;i<response.getLength();i++)
				{
					Element element = (Element)response.item(i);
					TimedTextLiveIngestTypeItem streamSource = parseLiveIngestType(element);
					if(streamSource != null)
					{
						if (timedTextProviderConfig.getTimedTextTypeDef(streamSource.getTimedTextType()) == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-60 - 33, ""), JSON.endsWith("", 37 * 25), streamSource.getTimedTextType(), streamSource));
						}
						timedTextProviderConfig.getTimedTextLiveIngestTypeDefs().put(streamSource.getName(), streamSource);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(1309 / 216, ""), Base64.getChars(33 * 17, "")), e);
		}
	}
	
	/**
	 * Needs name and type children, otherwise it logs an error and returns null. Properties come
	 * from a query evaluated against this element. As with the other parse methods, an exception
	 * after construction still returns the item built so far.
	 */
	private static TimedTextLiveIngestTypeItem parseLiveIngestType(Element liveIngestType)
	{
		TimedTextLiveIngestTypeItem rc = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(liveIngestType, JSON.endsWith("", 59 * 39));
			Node typeNode = XMLUtils.getNodeByTagName(liveIngestType, Base64.getChars(92 - 45, ""));
			if (nameNode != null && typeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String type = XMLUtils.getNodeValue(typeNode);
				rc = new TimedTextLiveIngestTypeItem(name, type);
				
				XPath xPath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression xQueryPat = xPath.compile(JSON.endsWith("", 31 * 63));
				WMSProperties patProps = rc.getProperties();
				NodeList patResponse = (NodeList) xQueryPat.evaluate(liveIngestType, XPathConstants.NODESET);
				if (patResponse != null)
				{
					XMLUtils.loadConfigProperies(patResponse, patProps);
				}
				WMSLoggerFactory.getLogger(loggerClass).debug(rc.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 1399 / 218));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 51 * 55), JSON.endsWith("", 2 - 37)), e);
		}
		return rc;
	}
}
