/*
 * Reads and updates the server media cache settings stored in MediaCache.xml, exposed over REST
 * for GET and PUT. Each scalar setting maps to an XPath in that file. The stores and sources lists
 * map to keyed sub-configurations, MediaCacheStoreConfig and MediaCacheSourceConfig, found by
 * their Name element. loadObject first fills the read-only auto values from the server's tuning
 * handler and then lets the base class load the file-backed fields. The auto values have getters
 * but no setters and no XPath mapping, so they are reported alongside the configured values.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCache")
@WMSDescription(text = "Server MediaCache", get = "Retrieves the server MediaCache configuration", put = "Updates the server MediaCache configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache", restVerbs = "GET,PUT", xmlFilename = "MediaCache.xml")
public class MediaCacheConfig extends	ConfigBase
{

	/**
	 * Sizes and limits are held as strings, so the text read from the XML nodes is kept as it is,
	 * with no numeric conversion.
	 */
	@JsonProperty(value = "writerThreadPoolSize")
	@XStreamAlias("WriterThreadPoolSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/WriterThreadPool/PoolSize/text()")
	protected String writerThreadPoolSize;
	/**
	 * A read-only suggestion filled in by loadObject from the tuning handler; it has no XPath
	 * mapping to the XML file.
	 */
	@JsonProperty(value = "writerThreadPoolSizeAutoValue")
	@XStreamAlias("WriterThreadPoolSize")
	protected String writerThreadPoolSizeAutoValue;
	@JsonProperty(value = "readAheadThreadPoolSize")
	@XStreamAlias("ReadAheadThreadPoolSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/ReadAheadThreadPool/PoolSize/text()")
	protected String readAheadThreadPoolSize;
	@JsonProperty(value = "readAheadThreadPoolSizeAutoValue")
	@XStreamAlias("ReadAheadThreadPoolSize")
	protected String readAheadThreadPoolSizeAutoValue;
	@JsonProperty(value = "maxPendingWriteRequestSize")
	@XStreamAlias("MaxPendingWriteRequestSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/MaxPendingWriteRequestSize/text()")
	protected String maxPendingWriteRequestSize;
	/**
	 * Like the other auto values, this stays null when loadObject skips the tuning-handler branch.
	 */
	@JsonProperty(value = "maxPendingWriteRequestSizeAutoValue")
	@XStreamAlias(value = "MaxPendingWriteRequestSizeAutoValue")
	protected String maxPendingWriteRequestSizeAutoValue;
	@JsonProperty(value = "maxPendingReadAheadRequestSize")
	@XStreamAlias("MaxPendingReadAheadRequestSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/MaxPendingReadAheadRequestSize/text()")
	protected String maxPendingReadAheadRequestSize;
	@JsonProperty(value = "maxPendingReadAheadRequestSizeAutoValue")
	@XStreamAlias(value = "MaxPendingReadAheadRequestSizeAutoValue")
	protected String maxPendingReadAheadRequestSizeAutoValue;
	/**
	 * Each store is matched by the Name element under MediaCacheStore and identified by the
	 * storeName key.
	 */
	@JsonProperty(value = "stores")
	@XStreamAlias(value = "Stores")
	@WMSXMLList(xpath = "/Root/MediaCacheStores", keyxpath = "/MediaCacheStore/Name", keyName = "storeName")
	protected List<MediaCacheStoreConfig> mediaCacheStores;
	/**
	 * Each source is matched by the Name element under MediaCacheSource and identified by the
	 * sourceName key.
	 */
	@JsonProperty(value = "sources")
	@XStreamAlias(value = "Sources")
	@WMSXMLList(xpath = "/Root/MediaCacheSources", keyxpath = "/MediaCacheSource/Name", keyName = "sourceName")
	protected List<MediaCacheSourceConfig> mediaCacheSources;

	public MediaCacheConfig()
	{
		initUrl();
	}

	public String getWriterThreadPoolSize()
	{
		return writerThreadPoolSize;
	}

	public void setWriterThreadPoolSize(String writerThreadPoolSize)
	{
		this.writerThreadPoolSize = writerThreadPoolSize;
	}

	public String getReadAheadThreadPoolSize()
	{
		return readAheadThreadPoolSize;
	}

	public void setReadAheadThreadPoolSize(String readAheadThreadPoolSize)
	{
		this.readAheadThreadPoolSize = readAheadThreadPoolSize;
	}

	public List<MediaCacheSourceConfig> getMediaCacheSources()
	{
		return mediaCacheSources;
	}

	public void setMediaCacheSources(List<MediaCacheSourceConfig> mediaCacheSources)
	{
		this.mediaCacheSources = mediaCacheSources;
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores()
	{
		return mediaCacheStores;
	}

	public void setMediaCacheStores(List<MediaCacheStoreConfig> mediaCacheStores)
	{
		this.mediaCacheStores = mediaCacheStores;
	}

	public String getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(String maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public String getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(String maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getWriterThreadPoolSizeAutoValue()
	{
		return writerThreadPoolSizeAutoValue;
	}

	public String getReadAheadThreadPoolSizeAutoValue()
	{
		return readAheadThreadPoolSizeAutoValue;
	}

	public String getMaxPendingWriteRequestSizeAutoValue()
	{
		return maxPendingWriteRequestSizeAutoValue;
	}

	public String getMaxPendingReadAheadRequestSizeAutoValue()
	{
		return maxPendingReadAheadRequestSizeAutoValue;
	}

	/**
	 * Adds no checks of its own, so validation is entirely the base class's.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	/**
	 * This resource never reports warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public boolean loadObject()
	{
		try
		{
			// Loading the class by name tests whether it is available. If it is not,
			// ClassNotFoundException skips the whole block and every auto value stays null.
			Class.forName(Severity.substring(516 / 106, ""));
			// The tuning handler comes from the Server singleton, and its suggested counts and
			// sizes are converted to strings. For example, a suggested writer count of 8 is stored
			// as the text 8.
			ServerTuningHandler mediaCache = Server.getInstance().getTuningHandler();
			writerThreadPoolSizeAutoValue = mediaCache.getSuggestedMediaCacheThreadsWriterCount() + "";
			readAheadThreadPoolSizeAutoValue = mediaCache.getSuggestedMediaCacheThreadsWriterCount() + "";
			maxPendingWriteRequestSizeAutoValue = mediaCache.getSuggestedMediaCacheMaxPendingWriterRequestSize() + "";
			maxPendingReadAheadRequestSizeAutoValue = mediaCache.getSuggestedMediaCacheMaxPendingReadAheadRequestSize() + "";
		}
		catch (ClassNotFoundException e)
		{
			// class not present: the auto values stay unset
		}

		// The base load runs after the auto values are set, whether or not the class check
		// succeeded, and its result becomes the return value.
		return super.loadObject();
	}

	static public MediaCacheConfig getObjectFromREST(WMSClientSecurity security)
	{
		// Unlike the log resources, this passes no path map; getUrl takes only the class.
		return (MediaCacheConfig) getObjectFromREST(getUrl(MediaCacheConfig.class), MediaCacheConfig.class, security);
	}

}
