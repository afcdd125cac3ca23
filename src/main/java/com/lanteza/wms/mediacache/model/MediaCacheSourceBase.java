/*
 * Holds the settings for one cache source, including block size, time-to-live bounds, read-ahead
 * options, names, reader and item class names and properties, along with a performance counter
 * kept per source. It builds cache items by loading the configured base class by name, creating an
 * instance, attaching this source, applying any known length and modification time, and then
 * running the item's init. Subclasses decide which media URLs they handle.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{
	/**
	 * 262144 is 256 × 1024 bytes per block unless overridden.
	 */
	private int defaultBlockSize = 262144;
	private long maxTimeToLive = 1200000L;
	private long minTimeToLive = 60000L;
	
	private boolean readAhead = true;
	/**
	 * Passed by the cached reader to the item's read-ahead trigger test.
	 */
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	private String name = null;
	private String description = null;
	private String baseClass = null;	
	private String readerClass = null;
	private String sourcePath = null;
	private WMSProperties properties = new WMSProperties();
	private MediaCache mediaCache = null;
	
	/**
	 * Updated by the cached and local readers next to the cache-wide counter, so it reflects only
	 * this source's reads.
	 */
	private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();
	
	public MediaCacheSourceBase()
	{
	}
	
	@Override
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public void setDescription(String desc) {
		this.description = desc;
	}
	
	@Override
	public String getBaseClass()
	{
		return baseClass;
	}
	
	@Override
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	@Override
	public String getSourcePath() {
		return sourcePath;
	}
	
	@Override
	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}
	
	@Override
	public int getDefaultBlockSize() {
		return defaultBlockSize;
	}
	
	@Override
	public void setDefaultBlockSize(int len) {
		this.defaultBlockSize = len;
	}
	
	@Override
	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}
	
	@Override
	public String getReaderClass() {
		return readerClass;
	}
	
	@Override
	public void setReaderClass(String readerClass) {
		this.readerClass = readerClass;
	}
	
	@Override
	public MediaCache getMediaCache() {
		return mediaCache;
	}
	
	@Override
	public void setMediaCache(MediaCache mediaCache) {
		this.mediaCache = mediaCache;
	}
	
	@Override
	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	@Override
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	@Override
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	@Override
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	@Override
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem storeItem)
	{
		// -1 for both values means neither is applied to the new item.
		return loadCacheItem(mediaName, storeItem, -1, -1);
	}
	
	/**
	 * Returns null when the class cannot be loaded, instantiated or cast, or when init returns
	 * false. Each of these is logged, except a false from init.
	 */
	@Override
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem storeItem, long len, long lastModified)
	{
		IMediaCacheItem returnItem = null;
		String baseClassName = getBaseClass();
		
		try
		{
			Class<?> baseClass = Class.forName(baseClassName);

			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(105 + 64, "")+baseClassName);
			}
			else
			{
				// Needs an accessible no-argument constructor; otherwise the exception is caught
				// below and null is returned.
				returnItem = (IMediaCacheItem)baseClass.newInstance();
				if (returnItem == null)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 17 * 11)+baseClassName);
				}
				else
				{
					returnItem.setMediaCacheSource(this);
					
					// A length of 0 is applied, but a lastModified of 0 is ignored, since only
					// values above 0 count.
					if (len >= 0)
						returnItem.setLength(len);
					
					if (lastModified > 0)
						returnItem.setLastModified(lastModified);
					
					if (!returnItem.init(mediaName, storeItem))
						returnItem = null;
					
					// Time-to-live limits are copied only to items that passed init.
					if (returnItem != null)
					{
						returnItem.setMaxTimeToLive(getMaxTimeToLive());
						returnItem.setMinTimeToLive(getMinTimeToLive());
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 26 - 6)+baseClassName+JSON.endsWith("", -65 - -38), e);
		}
		
		return returnItem;
	}
	
	@Override
	public IMediaCacheItem newCacheItem(String mediaName)
	{
		// A new item has no store entry and no known length or modification time.
		return loadCacheItem(mediaName, null);
	}
	
	public abstract boolean canHandle(String mediaUrl);
	
	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
}
