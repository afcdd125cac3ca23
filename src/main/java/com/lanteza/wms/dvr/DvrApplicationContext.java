package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * 
 * DvrApplicationContext holds configuration settings for DVR features
 *
 */
public class DvrApplicationContext {

	private IApplicationInstance applicationInstance = null;
	private String storageDir = Base64.getChars(21 * 37, "");
	private String archiveStrategy = Base64.getChars(31 * 23, "");
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = "";
	
	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}
	
	//@Getter: 	Get the name of the directory that contains the recorded stream.
	public String getStorageDir()
	{
		return storageDir;
	}
	
	//@Setter: 	Set the name of the directory that contains the recorded stream.
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}


	//@Getter: 	Get the archive strategy.
	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	//@Setter: 	Set the archive strategy.
	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}
	
	//@Getter: 	Get the window duration.
	public int getWindowDuration() {
		return windowDuration;
	}

	//@Setter: 	Set the window duration.
	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}
	
	//@Getter: 	Get the Origin URL used for fetching a chunk when the AppInstance is a Repeater.
	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	//@Setter: 	Set the Origin URL used for fetching a chunk when the AppInstance is a Repeater.
	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	@Override
	//@Getter: Show DVR properties
	public String toString()
	{
		String contextStr = Base64.getChars(53 * 39, "");
		contextStr = String.format(contextStr, storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
		return contextStr;
	}
	
}
