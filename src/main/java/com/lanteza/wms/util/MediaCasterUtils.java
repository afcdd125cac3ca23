/*
 * Resolves stream names through alias files and loads media caster definitions from XML
 * configuration into a virtual host. Each of the three handle*AliasFile methods builds a path
 * under the application's stream storage folder and uses isInsideFolder to check that the file
 * does not resolve outside that folder. It then reads the file and returns the original name
 * unless a line from the file replaces it. loadConfigFile parses a configuration document and
 * passes its root to loadMediaCasterList, which runs an XPath query and turns each match into a
 * MediaCasterItem via loadMediaCaster. Errors are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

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

public class MediaCasterUtils
{
	public  static final String STREAMALIASEXTENSION = "";
	public  static final String REPEATALIASEXTENSION = "";
	public  static final String PLAYALIASEXTENSION = "";

	/**
	 * A stream counts as a media caster stream only when the application reports a streams
	 * collection and its media caster map holds an entry for the name. A null streams object or a
	 * null map gives false rather than an exception.
	 */
	public static boolean isMediaCasterStream(IApplicationInstance appContext, String streamName)
	{
		boolean isMediaCasterStream = false;
		if (appContext.getStreams() != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appContext.getMediaCasterStreams();
			
			if (mediaCasterStreams != null && mediaCasterStreams.getMediaCaster(streamName) != null)
				isMediaCasterStream = true;
		}
		
		return isMediaCasterStream;
	}

	/**
	 * Only names ending in the expected extension, compared case-insensitively, are examined. The
	 * file path is the storage path and the name joined with nothing between them, so a separator
	 * must already end one or start the other. On any miss or failure, the original name is
	 * returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appContext, String origStreamName)
	{
		String streamName = origStreamName;
		
		BufferedReader bufferedReader = null;
		
		try
		{
			if (origStreamName.toLowerCase().endsWith(Base64.getChars(116 - 45,"")))
			{
				String streamFilePath = appContext.getStreamStoragePath() + "" + origStreamName;
				File streamFile = new File(streamFilePath);
				// The existence check runs first, so isInsideFolder only canonicalizes real files.
				// A name such as ../other/x, whose canonical path leaves the storage folder, is
				// ignored and the original name is kept.
				if (streamFile.exists() && isInsideFolder(appContext.getStreamStoragePath(), streamFile))
				{
					bufferedReader = new BufferedReader(new FileReader(streamFile));
					String lineStr;
					boolean foundStream = false;
					while ((lineStr = bufferedReader.readLine()) != null)
					{
						lineStr = lineStr.trim();
						if (!lineStr.startsWith("") && lineStr.length() != 0)
						{
							streamName = lineStr;
							foundStream = true;
							break;
						}
					}
					// The reader is closed and nulled inside the try. The cleanup block below
					// therefore runs only when an exception interrupted reading.
					bufferedReader.close();
					bufferedReader = null;
	
					if (!foundStream)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.getChars(264/86,"")+origStreamName+JSON.endsWith("",85+109)+streamFilePath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("",-39-(-30))+origStreamName+JSON.endsWith("",-7-63), e);
		}
		
		// Reached only when the try block failed with the reader still open. A failure to close is
		// logged and otherwise ignored.
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars(13*35,"")+origStreamName+Base64.getChars(543/181,""), e);
			}
			bufferedReader = null;
		}
		
		return streamName;
	}

	/**
	 * Follows the same steps as handlePlayAliasFile, but accepted lines go into a builder. Once a
	 * line flags the content as XML, the loop keeps appending later trimmed lines, with no
	 * separator, instead of stopping after the first.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appContext, String origStreamName)
	{
		String streamName = origStreamName;
		
		BufferedReader bufferedReader = null;
		
		try
		{
			if (origStreamName.toLowerCase().endsWith(JSON.endsWith("",34+108)))
			{
				String streamFilePath = appContext.getStreamStoragePath() + "" + origStreamName;
				File streamFile = new File(streamFilePath);
				if (streamFile.exists() && isInsideFolder(appContext.getStreamStoragePath(), streamFile))
				{
					bufferedReader = new BufferedReader(new FileReader(streamFile));
					String lineStr;
					boolean foundStream = false;
					boolean isXML = false;
					StringBuilder streamNameBuilder = new StringBuilder();
					while ((lineStr = bufferedReader.readLine()) != null)
					{
						lineStr = lineStr.trim();
						if (!lineStr.startsWith("") && lineStr.length() != 0)
						{
							if (lineStr.trim().startsWith(""))
								isXML = true;
							foundStream = true;
							streamNameBuilder.append(lineStr);
							if (!isXML)
								break;
						}
					}
					bufferedReader.close();
					bufferedReader = null;
	
					if (!foundStream)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.endsWith("",-58-35)+origStreamName+JSON.endsWith("",-29-(-12))+streamFilePath);
					}
					else
					{
						// The builder's text replaces the name only when at least one line was
						// accepted, so an empty result never overwrites the original name.
						streamName = streamNameBuilder.toString();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars(68+71,"")+origStreamName+Base64.getChars(-65-(-3),""), e);
		}
		
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars(-13-35,"")+origStreamName+JSON.endsWith("",35+112), e);
			}
			bufferedReader = null;
		}
		
		return streamName;
	}
	
	/**
	 * Uses the same single-line lookup as handlePlayAliasFile, keyed on a different extension. The
	 * first accepted trimmed line becomes the name.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appContext, String origStreamName)
	{
		String streamName = origStreamName;
		
		BufferedReader bufferedReader = null;
		
		try
		{
			if (origStreamName.toLowerCase().endsWith(Base64.getChars(264*5/220,"")))
			{
				String streamFilePath = appContext.getStreamStoragePath() + "" + origStreamName;
				File streamFile = new File(streamFilePath);
				if (streamFile.exists() && isInsideFolder(appContext.getStreamStoragePath(), streamFile))
				{
					bufferedReader = new BufferedReader(new FileReader(streamFile));
					String lineStr;
					boolean foundStream = false;
					while ((lineStr = bufferedReader.readLine()) != null)
					{
						lineStr = lineStr.trim();
						if (!lineStr.startsWith("") && lineStr.length() != 0)
						{
							streamName = lineStr;
							foundStream = true;
							break;
						}
					}
					bufferedReader.close();
					bufferedReader = null;
	
					if (!foundStream)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.getChars(116-112,"")+origStreamName+JSON.endsWith("",1073/168)+streamFilePath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars(37*3,"")+origStreamName+Base64.getChars(113-16,""), e);
		}
		
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("",110+27)+origStreamName+Base64.getChars(1428/303,""), e);
			}
			bufferedReader = null;
		}
		
		return streamName;
	}
	
	/**
	 * Both paths are canonicalized, which resolves . and .. segments and symbolic links. The base
	 * gets a trailing separator so that a sibling folder sharing a prefix does not pass: with base
	 * /data/streams, /data/streams2/a.txt is rejected because it does not start with
	 * /data/streams/. A null base becomes the empty path, which canonicalizes to the current
	 * working directory, and an IOException counts as outside.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Name, destination URL and source are all required; if any is missing, an error is logged and
	 * null is returned. Once the item exists, a later exception is logged by the outer catch and
	 * the partly configured item is still returned.
	 */
	public static MediaCasterItem loadMediaCaster(Element item)
	{
		MediaCasterItem mediaCasterDef = null;
		
		try
		{
			Element element = item;
			
			// get the mediacaster item
			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.getChars(32-(-12),""));
			Node nodeUri = XMLUtils.getNodeByTagName(element, JSON.endsWith("",73-8));
			Node sourceUri = XMLUtils.getNodeByTagName(element, JSON.endsWith("",28+48));
			Node conTimeoutNode = XMLUtils.getNodeByTagName(element, Base64.getChars(22-(-15),""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("",59*63));

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath lxpath = factory.newXPath();
			XPathExpression xPropExpression = lxpath.compile(JSON.endsWith("",406/86));
			
			if (nameNode != null && nodeUri != null && sourceUri != null)
			{
				String mediaCasterName = XMLUtils.getNodeValue(nameNode);
				String destinationURL = XMLUtils.getNodeValue(nodeUri);
				String source = XMLUtils.getNodeValue(sourceUri);
	
				
				mediaCasterDef = new MediaCasterItem(mediaCasterName, destinationURL, source);
				
				if (conTimeoutNode != null)
				{
					String sTimeout = XMLUtils.getNodeValue(conTimeoutNode);
					// Each numeric setting is parsed in its own try. A non-numeric value such as
					// 10s only logs an error and leaves that setting as constructed, without
					// dropping the item.
					try
					{
						int connectionTimeout = Integer.parseInt(sTimeout);
						mediaCasterDef.setConnectionTimeout(connectionTimeout);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars(89,""), e);
					}
				}

				
				if (keepAliveNode != null)
				{
					String sKeepAliveTime = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						int keepAliveTime = Integer.parseInt(sKeepAliveTime);
						mediaCasterDef.setKeepAliveTime(keepAliveTime);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars(163,""), e);
					}
				}
				
				// The cast runs before the null check. A node that is not an Element throws into
				// the outer catch, which skips the properties but still returns the item.
				Element descriptionNode = (Element)XMLUtils.getNodeByTagName(element, Base64.getChars(53,""));
				if (descriptionNode != null)
				{
					String description = XMLUtils.getNodeValue(descriptionNode);
					mediaCasterDef.setDescription(description);
				}
				
				WMSProperties mediaCasterProperties = mediaCasterDef.getProperties();
				NodeList propNodes;
				// Properties are read with the item element as the context node and added to the
				// item's own properties object.
				propNodes =  (NodeList)xPropExpression.evaluate(item, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, mediaCasterProperties);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterDef.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("",14-(-17)));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("",11*9), e);
		}

		return mediaCasterDef;
	}
	
	/**
	 * Definitions are stored in the virtual host's media caster list, keyed by name, and a null
	 * from loadMediaCaster is skipped. An exception, such as a bad XPath or a match that is not an
	 * Element, ends the loop and is logged, while items already stored stay.
	 */
	public static void loadMediaCasterList(Element doc, String strXPath, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath lxpath = factory.newXPath();

			XPathExpression xexpr = lxpath.compile(strXPath);
			
			Element item = doc;
		
			NodeList list = (NodeList)xexpr.evaluate(item, XPathConstants.NODESET);
			if (list != null)
			{
				for (int i = 0;i < list.getLength();i++)
				{
					MediaCasterItem mediaCasterDef = loadMediaCaster((Element)list.item(i));
					// invalid entries are logged and skipped
					if (mediaCasterDef != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterDef.getName(), mediaCasterDef);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars(41*29,""), e);
		}
	}
	
	/**
	 * Returns true only after a document was parsed and its root passed to loadMediaCasterList. A
	 * missing file gives false silently, and other parse or I/O failures are logged with the path.
	 */
	public static boolean loadConfigFile(IVHost vhost, String strConfigPath)
	{
		boolean loadedConfigFile = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars(748/222,"")+strConfigPath);
		
		try
		{
			
			DocumentBuilderFactory fxml = DocumentBuilderFactory.newInstance();
			// External entities and external DTD loading are disabled before the builder is made,
			// so the parser does not pull in outside content referenced by the file.
			fxml.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fxml.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fxml.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = fxml.newDocumentBuilder();		
			Document doc = null;
			
		    // A marker prefix selects a classpath resource resolved against VHost, after a leading
		    // portion is trimmed. Otherwise the path is passed to the parser as a URI.
		    if (strConfigPath.startsWith(JSON.endsWith("",-47-(-14))))
		    	doc = builder.parse(VHost.class.getResourceAsStream(strConfigPath.substring(JSON.endsWith("",5*21).length())));
			else
				doc = builder.parse(strConfigPath);
		    
		    XPathFactory factory = XMLUtils.newXPathFactory();
		    XPath xpath = factory.newXPath();		    
		    
		    if (doc != null)
			{
		    	Element root = doc.getDocumentElement();
		    	XMLUtils.getVersion(root);
	
				loadMediaCasterList(root, JSON.endsWith("",47+31), vhost);
				
				loadedConfigFile = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("",54-(-15))+strConfigPath+"", e);
		}

		return loadedConfigFile;
	}
}
