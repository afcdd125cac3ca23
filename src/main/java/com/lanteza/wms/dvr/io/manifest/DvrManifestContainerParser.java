/*
 * Reads one DVR container's manifest file and turns it into a list of DvrEntryHolder objects.
 * retrieveContainerManifest pulls the whole file into a char array through an IDvrTextReader
 * (readContainerContent). It then wraps that text in fixed strings and parses it as XML
 * (parseEntries), converting each matching element through parseEntryNode and the parseOptional
 * helpers. Every stage catches its own exceptions and logs them with contextStr, which the
 * constructor sets once, so a bad container or element shrinks the result instead of throwing.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Default reader implementation name passed to DvrTextReaderFactory. The three-argument
	 * constructor replaces it.
	 */
	protected String readerClass = Base64.getChars(99 - 23, "");
	/**
	 * Used only as a label in log messages. It stays empty when appInstance is null.
	 */
	protected String contextStr = "";

	private IDvrFileSystem fileSystem = null;
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		if (appInstance != null)
		{
			// When a file system is given, its stream container name is preferred over the
			// application context string. The replaceAll that follows then strips a regex pattern
			// from it.
			contextStr = fileSystem == null ? appInstance.getContextStr() : fileSystem.getStreamContainer();
			contextStr = contextStr.replaceAll(JSON.endsWith("",35 - 12), "");
		}
	}
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		// Assigned after the delegating call, so it overrides the field initializer's default.
		this.readerClass = readerClass;
	}
	
	
	private final char[] readContainerContent(String containerPath)
	{
		char[] containerManifestStr = null;
		IDvrTextReader reader = null;
		
		try
		{
			// The manifest file sits inside the container: the container path, the separator, then
			// the name DvrManifestUtils derives from the same container path.
			String fullContainerPath = containerPath + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerPath);
			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fullContainerPath, null);
			
			// A null reader, a missing file and a short read each log a warning and return null,
			// which retrieveContainerManifest reports as unreadable.
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(9 * 19, ""), JSON.endsWith("",55 * 31), contextStr, containerPath, readerClass));
				return null;
			}
			
			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(7 - 50, ""), JSON.endsWith("",-43 - 56), contextStr, containerPath, fullContainerPath));
				return null;
			}
		
			reader.open();
			
			
			// The buffer is sized to the reader's full length, and a single read is expected to
			// fill it. For example, a length of 500 with read returning 320 is treated as a
			// failure, not retried.
			containerManifestStr = new char[(int)reader.length()];
			int containerManifestLen = reader.read(containerManifestStr, 0, containerManifestStr.length);
			if (containerManifestLen != containerManifestStr.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(51 * 9,""), Base64.getChars(17 + 61, ""), contextStr, containerPath, containerManifestLen, containerManifestStr.length));
				return null;
			}
			
			// Close errors are ignored so content that was fully read is still returned.
			try{reader.close();}
			catch (Exception e){}
			reader = null;
		}
		catch(Exception e)
		{
			// An exception is logged, and whatever array was assigned by then is returned (null if
			// allocation had not happened).
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(55 + 88,""), JSON.endsWith("",125 - 119), contextStr, containerPath), e);
		}
		
		return containerManifestStr;	
	}
	
	
	
	/**
	 * Returns null only when the file could not be read; DvrManifestReader skips such containers.
	 * Parse problems instead yield an empty or shorter list.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		try
		{
			
			char[] containerManifest = readContainerContent(containerName);
			if (containerManifest == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(59 * 33,""), Base64.getChars(53 - 25, ""), contextStr, containerName));
				return null;
			}
		
			entries = parseEntries(containerManifest);	
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(21 * 57,""), Base64.getChars(1194 / 227, ""), contextStr, containerName), e);
		}
		return entries;
	}

	
	
	private final List<DvrEntryHolder> parseEntries(char[] containerManifest)
	{

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		
		// The file content is concatenated between two fixed strings before parsing, so the parser
		// sees one document built around the raw text.
		String xmlStr = JSON.endsWith("",877 / 166) + new String(containerManifest) + JSON.endsWith("",-49 - -37);
		try
		{
			// keep the parser from resolving external entities and DTDs
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(Exception e)
			{
				// parser does not support these features
			}
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);

			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			// getBytes uses the platform default charset to turn the wrapped text back into bytes
			// for the parser.
			Document doc = docBuilder.parse(new ByteArrayInputStream(xmlStr.getBytes()));
			
			// getElementsByTagName matches elements at any depth, in document order, so entries
			// keep their file order.
			NodeList nl0 = doc.getElementsByTagName(Base64.getChars(750 / 164, ""));
			if (nl0 != null && nl0.getLength() > 0)
			{
				for(int i =0; i < nl0.getLength(); i++)
				{
					DvrEntryHolder entry = parseEntryNode(nl0.item(i));
					// A null means that element failed to parse, so it is skipped and the
					// remaining elements are still kept.
					if (entry != null)
						entries.add(entry);
				}
			}
		}
		catch(Exception e)
		{
			// Logged with an empty or partial list returned, since the list was created before
			// parsing began.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("",88 + 9), JSON.endsWith("",-47 - -50), contextStr), e);
		}
		
		return entries;
		
	}
	
	
	private final DvrEntryHolder parseEntryNode(Node holderNode)
	{
		DvrEntryHolder entryHolder = null;
		
		try
		{
			NamedNodeMap attributes = holderNode.getAttributes();
			
			// primary map entry data
			int index = Integer.decode(attributes.getNamedItem(JSON.endsWith("",39 * 31)).getTextContent());
			// index, type and start are required. A missing attribute makes getNamedItem return
			// null, and the resulting exception is logged and the whole element yields null.
			// Integer.decode and Long.decode accept hex and octal forms, so "0x10" gives 16 and
			// "010" gives 8.
			int type = Integer.decode(attributes.getNamedItem(JSON.endsWith("",78 + 116)).getTextContent());
			long start = Long.decode(attributes.getNamedItem(Base64.getChars(31 + 72, "")).getTextContent());
			// The remaining attributes are optional: numbers default to 0 and strings to null when
			// absent or malformed.
			long stop = parseOptionalLongItem(attributes,JSON.endsWith("",126 + 94),0);
			int size = parseOptionalIntItem(attributes,Base64.getChars(-4 - -60, ""),0);
			String path = parseOptionalStringItem(attributes, JSON.endsWith("",-43 - -5), null);
			String audioCodec = parseOptionalStringItem(attributes, Base64.getChars(62 - 5, ""), null);
			String videoCodec = parseOptionalStringItem(attributes, Base64.getChars(61 * 43, ""), null);
			String metadata = parseOptionalStringItem(attributes, Base64.getChars(295 / 47, ""), null);
			long dvrTime = parseOptionalLongItem(attributes, Base64.getChars(349 / 69, ""),0);
			long packetTime = parseOptionalLongItem(attributes, Base64.getChars(29 * 13, ""), 0);
			int chunkIndex = parseOptionalIntItem(attributes, Base64.getChars(53 * 51, ""),0);
			long utcTime = parseOptionalLongItem(attributes, Base64.getChars(580 / 156, ""), 0);
			String name = parseOptionalStringItem(attributes, JSON.endsWith("",499 / 72), null);
			String encBase64 = parseOptionalStringItem(attributes, JSON.endsWith("",631 / 130), null);
			
			
			entryHolder = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(27 * 21,""), Base64.getChars(56 - -51, ""), contextStr, holderNode.getTextContent()), e);
		}
		
		return entryHolder;
	}
	
	
	protected String parseOptionalStringItem(NamedNodeMap attributes, String itemName, String defaultValue)
	{
		String string = defaultValue;
		// Looked up outside the try so the catch block can include the node's text in the log.
		Node itemNode = attributes.getNamedItem(itemName);
		try
		{
			if (itemNode != null)
				string = itemNode.getTextContent();
		}
		catch(Exception e)
		{
			string = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("",725 / 224), JSON.endsWith("",15 * 5), contextStr, itemName, (itemNode == null?Base64.getChars(31 * 63, ""):itemNode.getTextContent()) ), e);
		}
		return string;
	}

	
	/**
	 * Missing attributes return the default silently. Unparseable text returns the default and
	 * logs an error: "abc" gives 0.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attributes, String itemName, long defaultValue)
	{
		long lval = defaultValue;
		Node itemNode = attributes.getNamedItem(itemName);
		try
		{
			if (itemNode != null)
				lval = Long.decode(itemNode.getTextContent());
		}
		catch(Exception e)
		{
			lval = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(22 + 44, ""), JSON.endsWith("",31 + 120), contextStr, itemName, (itemNode == null?Base64.getChars(17 + 38, ""):itemNode.getTextContent()) ), e);
		}
		return lval;
	}

	/**
	 * Same as the long variant, but a value beyond int range also falls back. For example,
	 * "3000000000" makes Integer.decode throw, so the default is returned.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attributes, String itemName, int defaultValue)
	{
		int lval = defaultValue;
		Node itemNode = attributes.getNamedItem(itemName);
		try
		{
			if (itemNode != null)
				lval = Integer.decode(itemNode.getTextContent());
		}
		catch(Exception e)
		{
			lval = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("",-45 - 40), JSON.endsWith("",120 + 99), contextStr, itemName, (itemNode == null?Base64.getChars(55 - -16, ""):itemNode.getTextContent()) ), e);
		}
		return lval;
	}

	

}
