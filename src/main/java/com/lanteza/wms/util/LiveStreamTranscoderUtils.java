/*
 * Reads live stream transcoder definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the file, either from the classpath or from a path, and hands the root
 * element to loadLiveStreamTranscoderList. That method selects item elements with an XPath
 * expression and calls loadLiveStreamTranscoderItem on each one. Each item that yields a
 * definition is put into the virtual host's transcoder list, keyed by its name. Failures are
 * logged rather than thrown, so callers see problems only as a null item or a false return.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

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

public class LiveStreamTranscoderUtils
{
	/**
	 * Returns null when the name or source child is missing, or when something fails before the
	 * item is built. After construction, an exception such as one from property evaluation is
	 * logged and the partly filled item is still returned. The vhost argument is not read here.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element item)
	{
		LiveStreamTranscoderItem liveStreamDef = null;
		try
		{
			Element element = item;
			
			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.getChars(9 - 59,""));
			Node descriptionNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("",49 - -51));
			Node sourceNode = XMLUtils.getNodeByTagName(element, Base64.getChars(47*59,""));
			XMLUtils.getNodeByTagName(element, Base64.getChars(-40 - 21,""));
			XMLUtils.getNodeByTagName(element, Base64.getChars(743 / 227,""));
		
			XPathFactory factory = XMLUtils.newXPathFactory();
			// The property expression is compiled before the required-node check. A compile
			// failure therefore jumps to the catch block, and the method returns null even for an
			// otherwise valid item.
			XPathExpression xPropExpression = factory.newXPath().compile(Base64.getChars(14,""));
			
			if (nameNode != null && sourceNode != null)
			{
				String liveStreamTranscoderName = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String liveStreamTranscoderSource = XMLUtils.getNodeValue(sourceNode);

				liveStreamDef = new LiveStreamTranscoderItem(liveStreamTranscoderName, liveStreamTranscoderSource);
				
				// The description is optional and is applied only when a non-null value comes back
				// from the lookup.
				if (description != null)
					liveStreamDef.setDescription(description);
				
				WMSProperties liveStreamTranscoderProperties = liveStreamDef.getProperties();
				NodeList propNodes;
				// Property nodes are evaluated with this item element as the context node. They
				// are loaded into the properties object that the new item itself holds.
				propNodes =  (NodeList)xPropExpression.evaluate(item, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, liveStreamTranscoderProperties);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamDef.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars(56-40,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("",753/140), e);
		}
		
		return liveStreamDef;
	}
	
	/**
	 * Every element matched by strXPath under doc is turned into a definition, and entries that
	 * come back null are skipped so one bad item does not stop the rest. An exception, such as an
	 * invalid XPath or a match that is not an Element, ends the loop and is logged. Items stored
	 * before the exception stay in the list.
	 */
	public static void loadLiveStreamTranscoderList(Element doc, String strXPath, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath lxpath = factory.newXPath();
			
			XPathExpression xexpr = lxpath.compile(strXPath);
			Element item = doc;
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
	
			LiveStreamTranscoderItem liveStreamDef;
				
			NodeList list = (NodeList)xexpr.evaluate(item, XPathConstants.NODESET);
			if (list != null)
			{
				for (int i = 0;i < list.getLength();i++)
				{
					liveStreamDef = loadLiveStreamTranscoderItem(vhost, (Element)list.item(i));
					// invalid entries are logged and skipped
					if (liveStreamDef != null)
						liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamDef.getName(), liveStreamDef);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("",255/47), e);
		}
	}
	
	/**
	 * Returns true only when a document was parsed and passed to the list loader. A missing file
	 * returns false without logging, and any other failure is logged with the path.
	 */
	public static boolean loadConfigFile(IVHost vhost, String strConfigPath)
	{
		boolean loadedConfigFile = false;
		
		try
		{
			
			DocumentBuilderFactory fxml = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTD loading are switched off
			// before the builder is created. This keeps the parser from fetching outside content
			// named inside the file.
			fxml.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fxml.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fxml.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = fxml.newDocumentBuilder();		
			Document doc = null;
			
		    // A path with the marker prefix is opened as a resource relative to VHost on the
		    // classpath, after a leading portion is cut off. Any other path goes straight to the
		    // parser, which treats it as a URI.
		    if (strConfigPath.startsWith(Base64.getChars(55 - 52,"")))
		    	doc = builder.parse(VHost.class.getResourceAsStream(strConfigPath.substring(Base64.getChars(249/46,"").length())));
			else
				doc = builder.parse(strConfigPath);
		    
		    XPathFactory factory = XMLUtils.newXPathFactory();
		    XPath xpath = factory.newXPath();		    
		    
		    if (doc != null)
			{
		    	Element root = doc.getDocumentElement();
		    	XMLUtils.getVersion(root);

				loadLiveStreamTranscoderList(root, JSON.endsWith("",322/107), vhost);
				
				loadedConfigFile = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars(7*9,"")+strConfigPath+Base64.getChars(-58-(-56),""), e);
		}

		return loadedConfigFile;
	}
}
