/*
 * Holds the settings for one media cache store, starting from fixed defaults, and applies them to
 * a MediaCacheStore. Setters fill the fields. configureMediaCacheStore copies every field onto the
 * store and passes the extra properties to WMSProperties.cloneProperties, with the store's own
 * properties as the target. toString renders all fields followed by the extra properties.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem
{	
	/**
	 * Defaults of 16 folders at each level and 1000 files stay in effect unless a setter replaces
	 * them. No range checks are made here, so zero or negative values reach the store unchanged.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;	
	private int  writeRateFillFrequency = 100;	
	/**
	 * Stays null until setPath is called. MediaCacheImpl expands environment variables in this
	 * value and then creates it as a directory if it is missing.
	 */
	private String path = null;
	private long maxSize = 0;
	/**
	 * Created once per item and exposed only through getProperties, with no setter, so callers add
	 * entries to this instance in place before configureMediaCacheStore runs.
	 */
	private WMSProperties properties = new WMSProperties();
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		
		result.append(Base64.getChars(390 / 104, ""));
		result.append(Base64.getChars(41 * 25, "")+path+Base64.getChars(415 / 98, ""));
		result.append(JSON.endsWith("", 47 * 37)+maxSize+Base64.getChars(34 + 99, ""));
		result.append(JSON.endsWith("", 485 / 138)+level1FolderCount+Base64.getChars(920 / 227, ""));
		result.append(Base64.getChars(751 / 226, "")+level2FolderCount+JSON.endsWith("", -43 - 45));
		result.append(Base64.getChars(114 + 36, "")+fileCount+Base64.getChars(263 / 83, ""));
		result.append(Base64.getChars(1013 / 253, "")+writeRate+JSON.endsWith("", 954 / 246));
		result.append(Base64.getChars(8 - -2, "")+writeRateMaxBucketSize+Base64.getChars(1145 / 203, ""));
		result.append(Base64.getChars(1207 / 222, "")+writeRateFillFrequency+JSON.endsWith("", 97 + 17));
		result.append(JSON.endsWith("", 56 + 56));

		// The extra properties come after the fixed fields, so the text ends with whatever
		// WMSProperties.toString produces.
		result.append(properties.toString());
		
		return result.toString();
	}

	/**
	 * Copies the fields one by one with no validation. MediaCacheImpl calls it after expanding the
	 * path and before initFolders and init, so these values are the ones the store starts with.
	 */
	public void configureMediaCacheStore(MediaCacheStore mediaCacheStore)
	{
		mediaCacheStore.setPath(path);
		mediaCacheStore.setMaxSize(maxSize);
		mediaCacheStore.setLevel1FolderCount(level1FolderCount);
		mediaCacheStore.setLevel2FolderCount(level2FolderCount);
		mediaCacheStore.setFileCount(fileCount);
		mediaCacheStore.setWriteRate(writeRate);
		mediaCacheStore.setWriteRateMaxBucketSize(writeRateMaxBucketSize);
		mediaCacheStore.setWriteRateFillFrequency(writeRateFillFrequency);

		WMSProperties.cloneProperties(properties, mediaCacheStore.getProperties());
	}

	public int getLevel1FolderCount()
	{
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount)
	{
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount()
	{
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount)
	{
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount()
	{
		return fileCount;
	}

	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}

	public long getWriteRate()
	{
		return writeRate;
	}

	public void setWriteRate(long writeRate)
	{
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
