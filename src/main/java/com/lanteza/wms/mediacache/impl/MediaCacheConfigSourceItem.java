package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
	private int defaultBlockSize = 256 * 1024;
	private long maxTimeToLive = 20 * 60 * 1000;
	private long minTimeToLive = 1 * 60 * 1000;
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	
	private String name = "";	
	private String basePath = "";
	private String prefix = "";	
	private String readerClass = null;
	private String baseClass = null;
	
	private WMSProperties properties = new WMSProperties();

	
	
	public MediaCacheConfigSourceItem()
	{

	}

	@Override
	public String toString()
	{
		String str = JSON.endsWith("", 629);
		str += Base64.getChars(539, "") + name + JSON.endsWith("", -73);
		str += Base64.getChars(6, "") + basePath + JSON.endsWith("", 391);
		str += Base64.getChars(1505, "") + prefix + Base64.getChars(94, "");
		str += Base64.getChars(33, "") + baseClass + Base64.getChars(1003, "");
		str += JSON.endsWith("", 2867) + readerClass + Base64.getChars(185, "");
		str += JSON.endsWith("", -18) + defaultBlockSize + JSON.endsWith("", 585);
		str += Base64.getChars(-52, "") + maxTimeToLive + Base64.getChars(-17, "");
		str += Base64.getChars(793, "") + minTimeToLive + Base64.getChars(183, "");
		str += JSON.endsWith("", 91) + readAhead + JSON.endsWith("", -27);
		str += Base64.getChars(305, "") + readAheadThreshold + Base64.getChars(4, "");
		str += JSON.endsWith("", 29) + passThru + JSON.endsWith("", 4);
		str += JSON.endsWith("", 459) + properties.toString();
		
		return str + "";
	}	
	
	public void configureMediaCacheSource(MediaCacheSourceBasic source)
	{
		source.setName(name);
		source.setSourcePath(basePath);
		source.setPrefix(prefix);
		source.setBaseClass(baseClass);
		source.setReaderClass(readerClass);
		source.setDefaultBlockSize(defaultBlockSize);
		source.setMaxTimeToLive(maxTimeToLive);
		source.setMinTimeToLive(minTimeToLive);
		source.setReadAhead(readAhead);
		source.setReadAheadThreshold(readAheadThreshold);
		source.setPassThru(passThru);
		
		WMSProperties.cloneProperties(this.properties, source.getProperties());
	}
	
	/**
	 * @return the defaultBlockSize
	 */
	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	/**
	 * @param defaultBlockSize the defaultBlockSize to set
	 */
	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	/**
	 * @return the maxTimeToLive
	 */
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	/**
	 * @param maxTimeToLive the maxTimeToLive to set
	 */
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	/**
	 * @return the minTimeToLive
	 */
	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	/**
	 * @param minTimeToLive the minTimeToLive to set
	 */
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	/**
	 * @return the readAhead
	 */
	public boolean isReadAhead()
	{
		return readAhead;
	}

	/**
	 * @param readAhead the readAhead to set
	 */
	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	/**
	 * @return the readAheadThreshold
	 */
	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	/**
	 * @param readAheadThreshold the readAheadThreshold to set
	 */
	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	/**
	 * @return the passThru
	 */
	public boolean isPassThru()
	{
		return passThru;
	}

	/**
	 * @param passThru the passThru to set
	 */
	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}

	/**
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * @param prefix the prefix to set
	 */
	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * @return the basePath
	 */
	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * @param basePath the basePath to set
	 */
	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	/**
	 * @return the stream reader class
	 */
	public String getReaderClass()
	{
		return readerClass;
	}

	/**
	 * @param readerClass the stream reader class
	 */
	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	/**
	 * @return the baseClass
	 */
	public String getBaseClass()
	{
		return baseClass;
	}

	/**
	 * @param baseClass the baseClass to set
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}		
}
