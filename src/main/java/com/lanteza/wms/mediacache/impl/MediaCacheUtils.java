/*
 * Reads media cache settings from an XML file into a MediaCacheConfig: first the global cache
 * settings and server tuning values, then each source entry into the source list, then each store
 * entry into the store list. Each reader builds its own XPath, evaluates expressions relative to a
 * given element, and passes the object's current value as the default so absent settings leave it
 * unchanged. Failures are logged and swallowed at each level, so a bad entry or file never throws
 * to the caller and may leave the config partly filled.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static loaders; nothing is cached between calls, so each method can be
 * called on its own with any element.
 */
public class MediaCacheUtils
{
	// reads a size value that may carry a unit suffix
	private static int getIntSize(XPath xpath, String expression, Element element, int defVal)
	{
		// Starts at the default, so an empty result or any exception below returns defVal
		// unchanged.
		int ret = defVal;

		try
		{
			String guessedSize = xpath.evaluate(expression, element);
			// An empty evaluation result, as when the expression matches nothing, skips parsing
			// and keeps defVal.
			if (guessedSize.length() > 0)
			{
				guessedSize = guessedSize.trim();

				// Suffix checks run on a lowercase copy while the substring cuts apply to the
				// original text, so both must be kept in step after each cut.
				String guessedSizeTemp = guessedSize.toLowerCase();

				int multiplier = 1;
				// Drops one trailing character when it matches, then recomputes the lowercase copy
				// so the unit checks below see the shortened text.
				if (guessedSizeTemp.endsWith(""))
				{
					guessedSize = guessedSize.substring(0, guessedSize.length() - 1).trim();
					guessedSizeTemp = guessedSize.toLowerCase();
				}

				// Only the first matching branch applies: it removes one more character and picks
				// a power of 1024 as the multiplier, otherwise the multiplier stays 1.
				if (guessedSizeTemp.endsWith(""))
				{
					multiplier = 1024;
					guessedSize = guessedSize.substring(0, guessedSize.length() - 1).trim();
				}
				else if (guessedSizeTemp.endsWith(""))
				{
					multiplier = 1024 * 1024;
					guessedSize = guessedSize.substring(0, guessedSize.length() - 1).trim();
				}
				else if (guessedSizeTemp.endsWith(""))
				{
					multiplier = 1024 * 1024 * 1024;
					guessedSize = guessedSize.substring(0, guessedSize.length() - 1).trim();
				}
				else if (guessedSizeTemp.endsWith(""))
				{
					multiplier = 1024 * 1024 * 1024 * 1024;
					guessedSize = guessedSize.substring(0, guessedSize.length() - 1).trim();
				}

				// The remaining text must be a plain integer; for example "4" with the 1024
				// multiplier gives 4096, while non-numeric text makes parseInt throw and the catch
				// returns defVal.
				ret = Integer.parseInt(guessedSize) * multiplier;
			}
		}
		catch (Exception e)
		{
			// The error is logged with the exception and then dropped, so callers only see the
			// default.
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.getChars(692 / 144, ""), e);
		}

		return ret;
	}

	// reads a size value that may carry a unit suffix
	private static long getLongSize(XPath xpath, String expression, Element element, long defVal)
	{
		// Same flow as getIntSize but with long arithmetic, for settings such as the store size
		// and write rate that can exceed the int range.
		long ret = defVal;

		try
		{
			String guessedSize = xpath.evaluate(expression, element);
			if (guessedSize.length() > 0)
			{
				guessedSize = guessedSize.trim();

				String guessedSizeTemp = guessedSize.toLowerCase();

				// Held as a long so the products below are computed in 64 bits once they meet the
				// parsed value.
				long multiplier = 1;
				if (guessedSizeTemp.endsWith(""))
				{
					guessedSize = guessedSize.substring(0, guessedSize.length() - 1).trim();
					guessedSizeTemp = guessedSize.toLowerCase();
				}

				if (guessedSizeTemp.endsWith(""))
				{
					multiplier = 1024;
					guessedSize = guessedSize.substring(0, guessedSize.length() - 1).trim();
				}
				else if (guessedSizeTemp.endsWith(""))
				{
					multiplier = 1024 * 1024;
					guessedSize = guessedSize.substring(0, guessedSize.length() - 1).trim();
				}
				else if (guessedSizeTemp.endsWith(""))
				{
					multiplier = 1024 * 1024 * 1024;
					guessedSize = guessedSize.substring(0, guessedSize.length() - 1).trim();
				}
				else if (guessedSizeTemp.endsWith(""))
				{
					// The leading 1024L makes this product long from the first step; without it
					// the four factors would be multiplied as ints.
					multiplier = 1024L * 1024 * 1024 * 1024;
					guessedSize = guessedSize.substring(0, guessedSize.length() - 1).trim();
				}

				// For example a remaining "2" with the 1024 * 1024 multiplier yields 2097152;
				// parse errors fall to the catch and keep defVal.
				ret = Long.parseLong(guessedSize) * multiplier;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("", 27 - -27), e);
		}

		return ret;
	}

	/**
	 * Builds one store item from a store element; each setter receives the item's own getter value
	 * as fallback, so an absent setting keeps the item's initial value.
	 */
	private static MediaCacheConfigStoreItem readStoreItem(Element storeElem)
	{
		// Created before the try so the method always returns an item, even if reading fails
		// partway; settings read before the failure are kept.
		MediaCacheConfigStoreItem item = new MediaCacheConfigStoreItem();

		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			// Sizes and rates go through getLongSize so they may carry a suffix, while folder and
			// file counts use plain integer reads.
			item.setPath(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 1282 / 188), storeElem, item.getPath()));
			item.setMaxSize(getLongSize(xpath, Base64.getChars(3 + 116, ""), storeElem, item.getMaxSize()));

			item.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 590 / 93), storeElem, item.getLevel1FolderCount()));
			item.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 1146 / 169), storeElem, item.getLevel2FolderCount()));

			item.setFileCount(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(33 * 17, ""), storeElem, item.getFileCount()));

			item.setWriteRate(getLongSize(xpath, Base64.getChars(3 * 25, ""), storeElem, item.getWriteRate()));
			item.setWriteRateMaxBucketSize(getLongSize(xpath, JSON.endsWith("", 59 * 9), storeElem, item.getWriteRateMaxBucketSize()));
			item.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(47 - -42, ""), storeElem, item.getWriteRateFillFrequency()));

			// Nested property nodes are loaded into the item's own WMSProperties object, which is
			// filled in place rather than replaced.
			XPathExpression propExpr = xpath.compile(Base64.getChars(31 - 14, ""));
			WMSProperties props = item.getProperties();
			NodeList propNodeList = (NodeList) propExpr.evaluate(storeElem, XPathConstants.NODESET);
			if (propNodeList != null)
			{
				XMLUtils.loadConfigProperies(propNodeList, props);
			}
		}
		catch (Exception e)
		{
			// Any failure stops reading the remaining settings; the item is still returned with
			// whatever was set so far.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 88 + 38), e);
		}

		return item;
	}

	/**
	 * Adds one store item per matching element under the given element, appending to whatever the
	 * list already holds.
	 */
	public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList stores, Element internalAppElem)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression moduleExpr = null;

			// Compiled once per call and evaluated as a node set relative to internalAppElem.
			moduleExpr = xpath.compile(Base64.getChars(908 / 166, ""));

			// look for media cache stores
			NodeList mediaCacheStoreNodeList = (NodeList) moduleExpr.evaluate(internalAppElem, XPathConstants.NODESET);
			if (mediaCacheStoreNodeList != null)
			{
				for (int i = 0; i < mediaCacheStoreNodeList.getLength(); i++)
				{
					// The cast assumes every match is an element; a non-element match throws here,
					// and the catch ends the loop with earlier items already added.
					Element mediaCacheSourceElement = (Element) mediaCacheStoreNodeList.item(i);

					MediaCacheConfigStoreItem item = readStoreItem(mediaCacheSourceElement);
					// readStoreItem always returns an item, so each matched element adds one
					// entry, even one whose settings failed to read.
					if (item != null)
						stores.addItem(item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 23 - 43), e);
		}
	}

	/**
	 * Builds one source item from a source element, with the same fallback-to-current-value
	 * pattern as readStoreItem.
	 */
	private static MediaCacheConfigSourceItem readSourceItem(Element sourceElem)
	{
		MediaCacheConfigSourceItem mediaCacheSourceInstance = new MediaCacheConfigSourceItem();

		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			mediaCacheSourceInstance.setName(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", -39 - 46), sourceElem, mediaCacheSourceInstance.getName()));
			mediaCacheSourceInstance.setBasePath(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(25 * 33, ""), sourceElem, mediaCacheSourceInstance.getBasePath()));
			mediaCacheSourceInstance.setPrefix(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 112 + 99), sourceElem, mediaCacheSourceInstance.getPrefix()));
			mediaCacheSourceInstance.setBaseClass(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", -7 - -36), sourceElem, mediaCacheSourceInstance.getBaseClass()));
			mediaCacheSourceInstance.setReaderClass(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 29 - -55), sourceElem, mediaCacheSourceInstance.getReaderClass()));

			// The block size goes through getIntSize so it may carry a suffix; the time-to-live
			// values are read as plain longs.
			mediaCacheSourceInstance.setDefaultBlockSize(getIntSize(xpath, JSON.endsWith("", 30 + 22), sourceElem, mediaCacheSourceInstance.getDefaultBlockSize()));
			mediaCacheSourceInstance.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xpath, Base64.getChars(18 + 9, ""), sourceElem, mediaCacheSourceInstance.getMaxTimeToLive()));
			mediaCacheSourceInstance.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xpath, JSON.endsWith("", 199 / 44), sourceElem, mediaCacheSourceInstance.getMinTimeToLive()));

			mediaCacheSourceInstance.setReadAhead(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 472 / 149), sourceElem, mediaCacheSourceInstance.isReadAhead()));
			mediaCacheSourceInstance.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 73 + 46), sourceElem, mediaCacheSourceInstance.getReadAheadThreshold()));

			mediaCacheSourceInstance.setPassThru(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 47 * 11), sourceElem, mediaCacheSourceInstance.isPassThru()));

			// Nested properties are loaded in place into the item's existing properties object.
			XPathExpression propExpr = xpath.compile(Base64.getChars(999 / 242, ""));
			WMSProperties props = mediaCacheSourceInstance.getProperties();
			NodeList propNodeList = (NodeList) propExpr.evaluate(sourceElem, XPathConstants.NODESET);
			if (propNodeList != null)
			{
				XMLUtils.loadConfigProperies(propNodeList, props);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(690 / 102, ""), e);
		}

		// Always non-null; on failure it carries the settings read before the exception.
		return mediaCacheSourceInstance;
	}

	/**
	 * Reads every source element and stores each under a name that is unique within the list.
	 */
	public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList sources, Element internalAppElem)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression moduleExpr = null;

			moduleExpr = xpath.compile(Base64.getChars(13 * 43, ""));

			// look for media cache sources
			NodeList mediaCacheSourceNodeList = (NodeList) moduleExpr.evaluate(internalAppElem, XPathConstants.NODESET);
			if (mediaCacheSourceNodeList != null)
			{
				for (int i = 0; i < mediaCacheSourceNodeList.getLength(); i++)
				{
					Element mediaCacheSourceElement = (Element) mediaCacheSourceNodeList.item(i);

					// Each source is keyed by name, so two entries with the same configured name
					// would otherwise overwrite each other.
					MediaCacheConfigSourceItem cacheInstance = readSourceItem(mediaCacheSourceElement);
					if (cacheInstance != null)
					{
						// number duplicate names until they are unique
						String instanceName = cacheInstance.getName();
						// Counter appended to the base name; it restarts at 0 for every source.
						int ii = 0;
						// The candidate is always rebuilt from the original name plus the next
						// counter value, so if the name is taken the first retry uses 1, then 2,
						// and so on until a free key is found.
						while (sources.containsKey(instanceName))
							instanceName = cacheInstance.getName() + "" + (++ii) + "";
						sources.putSource(instanceName, cacheInstance);
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failure ends the loop; sources already put into the list remain there.
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.getChars(37 * 23, ""), e);
		}
	}

	/**
	 * Reads the global media cache settings, bracketed by tuning start and stop calls on the
	 * server's tuning handler.
	 */
	public static void loadConfigMediaCache(MediaCacheConfig mediaCacheConfig, Element rootElement)
	{
		// Taken before the try, so a failure here propagates to the caller instead of being
		// logged.
		ServerTuningHandler serverTuningHandler = Server.getInstance().getTuningHandler();

		// Called before any values are read so the handler sees the whole tuning sequence for this
		// config.
		serverTuningHandler.tuneMediaCacheStart(mediaCacheConfig);

		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression xproot = xpath.compile(JSON.endsWith("", 1286 / 204));
			// Located relative to the root; if it is absent, none of the settings below are read
			// and the config keeps its current values.
			Node mediaCacheElem = (Node) xproot.evaluate(rootElement, XPathConstants.NODE);
			if (mediaCacheElem != null)
			{
				// These reads evaluate against rootElement, while the properties block later
				// evaluates against the located element.
				mediaCacheConfig.setContextMapperClass(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 25 * 7), rootElement, mediaCacheConfig.getContextMapperClass()));

				// Defaults for the four thread and queue settings; they are passed as strings and
				// interpreted by the tuning handler, not here.
				String defaultThreadsWriter = Base64.getChars(51 * 19, "");
				String defaultThreadsReadAhead = Base64.getChars(51 * 41, "");
				String defaultMaxPendingRequestsWriter = Base64.getChars(34 - -51, "");
				String defaultMaxPendingRequestsReadAhead = Base64.getChars(91 + 112, "");

				String maxThreadsCountWriter = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 24 + 109), rootElement, defaultThreadsWriter);
				String maxThreadsCountReadAhead = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(-49 - -12, ""), rootElement, defaultThreadsReadAhead);
				String maxPendingRequestsWriter = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(615 / 123, ""), rootElement, defaultMaxPendingRequestsWriter);
				String maxPendingRequestsReadAhead = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 119 + 52), rootElement, defaultMaxPendingRequestsReadAhead);

				// The handler applies each raw string to mediaCacheConfig, so the setting values
				// are not parsed in this method.
				serverTuningHandler.tuneMediaCacheThreadsWriter(mediaCacheConfig, maxThreadsCountWriter);
				serverTuningHandler.tuneMediaCacheThreadsReadAhead(mediaCacheConfig, maxThreadsCountReadAhead);
				serverTuningHandler.tuneMediaCacheMaxPendingWriterRequestSize(mediaCacheConfig, maxPendingRequestsWriter);
				serverTuningHandler.tuneMediaCacheMaxPendingReadAheadRequestSize(mediaCacheConfig, maxPendingRequestsReadAhead);
				mediaCacheConfig.setGCFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 322 / 53), rootElement, mediaCacheConfig.getGCFrequency()));
				mediaCacheConfig.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(55 * 41, ""), rootElement, mediaCacheConfig.isAddFileExtensionIfNeeded()));
				mediaCacheConfig.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(698 / 149, ""), rootElement, mediaCacheConfig.isURLEscapeStreamNameSpaces()));
				mediaCacheConfig.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(27 * 9, ""), rootElement, mediaCacheConfig.isURLEscapeStreamNameAll()));
				mediaCacheConfig.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(695 / 177, ""), rootElement, mediaCacheConfig.isOnStartReloadCache()));
				mediaCacheConfig.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 1176 / 250), rootElement, mediaCacheConfig.isOnStartReloadCacheVerifySource()));
				mediaCacheConfig.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(1020 / 215, ""), rootElement, mediaCacheConfig.isDebugLog()));

				// Property nodes are searched relative to the media cache element found above, not
				// the root.
				XPathExpression propExpr = xpath.compile(Base64.getChars(121 - 75, ""));
				WMSProperties props = mediaCacheConfig.getProperties();
				NodeList propNodeList = (NodeList) propExpr.evaluate(mediaCacheElem, XPathConstants.NODESET);
				if (propNodeList != null)
				{
					XMLUtils.loadConfigProperies(propNodeList, props);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged here so the stop call below still runs after a failed read.
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.getChars(-53 - 60, ""), e);
		}

		// Runs after every non-throwing path, including a missing element or a caught exception,
		// closing the sequence opened by tuneMediaCacheStart.
		serverTuningHandler.tuneMediaCacheStop(mediaCacheConfig);
	}

	/**
	 * Parses the named XML file and feeds its root element to the three loaders.
	 */
	public static void loadConfigFile(MediaCacheConfig mediaCacheConfig, String fileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars(671 / 111, "") + fileName);

		try
		{
			// External general and parameter entities, external DTD loading and entity expansion
			// are turned off, so parsing does not fetch or inline content from outside the file.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			// Parse failures such as a missing file or malformed XML throw into the catch, so none
			// of the loaders run.
			Document doc = docFactory.newDocumentBuilder().parse(fileName);
			if (doc != null)
			{
				Element rootElement = doc.getDocumentElement();
				// Order matters only in that tuning start and stop finish before sources and
				// stores are read; each later loader still runs if an earlier one logged an error.
				loadConfigMediaCache(mediaCacheConfig, rootElement);
				loadConfigMediaCacheSources(mediaCacheConfig.getSourceList(), rootElement);
				loadConfigMediaCacheStores(mediaCacheConfig.getStoreList(), rootElement);
			}
		}
		catch (Exception e)
		{
			// The file name is appended to the logged message so the failing file can be
			// identified.
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.endsWith("", 54 + 59) + fileName + "", e);
		}
	}
}
