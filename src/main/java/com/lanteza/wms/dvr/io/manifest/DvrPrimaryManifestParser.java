/*
 * Reads a manifest text file through a DVR text reader built for the given application instance
 * and file system, parses it as XML, and returns a DvrManifestHolder filled from fixed elements,
 * or null when any step fails. retrieveManifest is the entry point. It calls readManifestText with
 * a fixed file name, then passes the characters to parseMainManifest. That method builds the
 * holder from an attribute of the first head element and then applies the typed property loaders.
 * Failures are logged or caught and become null rather than being thrown to the caller.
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

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Name of the text reader implementation handed to DvrTextReaderFactory; a fixed default
	 * unless the three-argument constructor replaces it.
	 */
	protected String readerClass = JSON.endsWith("", 24 + 69);
	/**
	 * Prefix for log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";

	private IDvrFileSystem fileSystem;

	// --- Constructors ------------------------------------------------------

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;

		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);

		this.readerClass = readerClass;
	}

	// --- Manifest Reading -------------------------------------------------

	private final char[] readManifestText(String fileName)
	{
		IDvrTextReader reader = null;
		char[] buffer = null;

		try
		{
			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileName, null);
			if (reader != null)
			{
				// A missing file is logged as a warning and yields null rather than an exception.
				if (!reader.exists())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-50 - 56, ""), JSON.endsWith("", 91 + 72), this.contextStr, fileName));
					return null;
				}
				reader.open();

				// The buffer is sized from reader.length() and filled by a single read; if fewer
				// characters arrive, say 40 of 100, the short read is logged and the result is
				// null.
				buffer = new char[(int) reader.length()];
				int n = reader.read(buffer, 0, buffer.length);
				if (n != buffer.length)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(124 - 106, ""), Base64.getChars(8 - -48, ""), this.contextStr, n, buffer.length));
					return null;
				}

				// A failure on close is ignored because the buffer is already complete.
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
				}
				reader = null;
				return buffer;
			}
			else
			{
				// A null reader means the factory supplied nothing for readerClass; this is logged
				// and null is returned.
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 53 - -43), Base64.getChars(239 / 41, ""), this.contextStr, readerClass));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(-16 - 19, ""), JSON.endsWith("", 1212 / 223), fileName), e);
		}
		return buffer;
	}

	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder holder = null;

		try
		{
			char[] buffer = readManifestText(Base64.getChars(21 * 27, ""));
			if (buffer != null)
			{
				holder = parseMainManifest(buffer);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 47 - -4), Base64.getChars(35 * 49, "")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(-45 - 21, ""), JSON.endsWith("", 818 / 233)), e);
		}

		return holder;
	}

	protected DvrManifestHolder parseMainManifest(char[] buffer)
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are switched off; a parser that rejects these
		// features still proceeds with its own defaults.
		dbFactory.setNamespaceAware(false);
		try
		{
			// the manifest never needs external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
		}
		DvrManifestHolder holder = null;

		StringBuffer xmlBuf = new StringBuffer();
		// The file text is framed by a fixed prefix and suffix before parsing, then encoded with
		// the platform default charset.
		xmlBuf.append(JSON.endsWith("", -21 - -61));
		xmlBuf.append(new String(buffer));
		xmlBuf.append(JSON.endsWith("", 47 * 55));
		try
		{
			Document doc = dbFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBuf.toString().getBytes()));
			NodeList headNodeList = doc.getElementsByTagName(Base64.getChars(1063 / 209, ""));
			// With no matching head element, no properties are read and null is returned.
			if (headNodeList != null && headNodeList.getLength() > 0)
			{
				Node node = headNodeList.item(0).getAttributes().getNamedItem(Base64.getChars(448 / 148, ""));
				String guid = node.getNodeValue();
				holder = new DvrManifestHolder(guid);
				loadBooleanProperty(doc, holder, Base64.getChars(621 / 152, ""));
				loadBooleanProperty(doc, holder, Base64.getChars(23 - 11, ""));
				// Only this property has a default; the other loaders treat their element as
				// required.
				loadBooleanPropertyWithDefault(doc, holder, JSON.endsWith("", -20 - -60), false);
				loadIntProperty(doc, holder, JSON.endsWith("", 7 * 17));
				loadLongProperty(doc, holder, JSON.endsWith("", 869 / 141));
				loadLongProperty(doc, holder, JSON.endsWith("", 600 / 115));
			}
		}
		catch (Exception e)
		{
			// Any parse or number conversion error, including a missing required element, discards
			// the holder.
			holder = null;
		}
		return holder;
	}

	/**
	 * Stores the text of the first element with this name as a boolean; if the element is absent,
	 * item(0) is null, and the resulting exception makes parseMainManifest return null.
	 */
	private final void loadBooleanProperty(Document doc, DvrManifestHolder holder, String nodeName)
	{
		NodeList nodeList = doc.getElementsByTagName(nodeName);
		if (nodeList != null)
			holder.setProperty(nodeName, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
	}

	/**
	 * A missing element stores defaultValue; otherwise the first element's text is parsed, and any
	 * text other than "true" in any case becomes false.
	 */
	private final void loadBooleanPropertyWithDefault(Document doc, DvrManifestHolder holder, String nodeName, boolean defaultValue)
	{
		NodeList nodeList = doc.getElementsByTagName(nodeName);
		if (nodeList.getLength() < 1)
			holder.setProperty(nodeName, defaultValue);
		else
			holder.setProperty(nodeName, Boolean.parseBoolean(nodeList.item(0).getTextContent()));
	}

	/**
	 * Works like loadBooleanProperty, but the text must be a valid int, or a NumberFormatException
	 * ends parsing with a null holder.
	 */
	private final void loadIntProperty(Document doc, DvrManifestHolder holder, String nodeName)
	{
		NodeList nodeList = doc.getElementsByTagName(nodeName);
		if (nodeList != null)
			holder.setProperty(nodeName, Integer.parseInt(nodeList.item(0).getTextContent()));
	}

	/**
	 * Long counterpart of loadIntProperty, with the same required-element and number-format rules.
	 */
	private final void loadLongProperty(Document doc, DvrManifestHolder holder, String nodeName)
	{
		NodeList nodeList = doc.getElementsByTagName(nodeName);
		if (nodeList != null)
			holder.setProperty(nodeName, Long.parseLong(nodeList.item(0).getTextContent()));
	}
}
