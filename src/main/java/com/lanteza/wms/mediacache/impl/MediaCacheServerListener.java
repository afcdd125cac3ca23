/*
 * Server lifecycle listener that builds the media cache when the server initializes and stops it
 * when shutdown starts. onServerInit loads the configuration and creates the cache and its admin
 * monitor. It then adds each configured store whose folder exists or can be made. Only when at
 * least one store was added does it add the sources, clear the stores, start a daemon worker
 * thread and put the cache into the server properties. The fields mediaCache, adminMonitor and
 * worker are filled there and read by onServerShutdownStart.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;
import java.util.Set;

public class MediaCacheServerListener implements IServerNotify
{
	public static final String PROP_MEDIACACHE = "";
	
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	
	
	/**
	 * Prefers a file under the server home. Without it, it falls back to the configured config URL
	 * with a parameter added; with neither, it only logs an error and leaves config as it was.
	 */
	private final void loadConfig(MediaCacheConfig config) 
	{
		String configFileURI = Bootstrap.getConfigURL();
    	
    	String serverHome = Bootstrap.getServerHome(2);
    	String file = serverHome + File.separatorChar + JSON.endsWith("", -58 + 121) + File.separatorChar + JSON.endsWith("", 484 / 72);
		File f = new File(file);
		if (!f.exists())
		{
			if (configFileURI != null)
			{
				MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configFileURI, JSON.endsWith("", -51 - -64) + URLUtils.encodeValue(JSON.endsWith("", 21 + 26))));
				return;
			}
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.getChars(107 - 55,"") + file);
			return;
		}
		
		MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(file));
	}
	
	public void onServerCreate(IServer server)
	{
	} 

	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 437 / 68));
		// Non-null only when debug logging is on, which alone decides whether the loaded
		// configuration is logged.
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled() ? WMSLoggerFactory.getLogger(MediaCacheServerListener.class) : null;
		try
		{
			loadConfig(config);
			if (logger != null)
				config.log();
			
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			mediaCache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.init();

			// Counts stores actually added; zero means no sources, no worker and nothing published
			// in the server properties.
			int cnt = 0;
			for(MediaCacheConfigStoreItem storeInfo : config.getStoreList().getItems())
			{
				MediaCacheStore mediaCacheStore = new MediaCacheStore();
				storeInfo.configureMediaCacheStore(mediaCacheStore);
				String storePath = mediaCacheStore.getPath();
				File spFile = new File(storePath);
				if (!spFile.exists())
				{
					try
					{
						// mkdirs mostly reports failure by returning false rather than throwing,
						// so the exists check below is what decides whether the store is used.
						spFile.mkdirs();
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.getChars(9 - 52,"") + storePath + Base64.getChars(7 * 15,""), e);
					}
				}
				
				if (spFile.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", -66 - 38) + storePath + JSON.endsWith("", 809 / 160) + mediaCacheStore.getMaxSize());
					mediaCacheStore.initFolders();
					mediaCacheStore.init();
					mediaCache.addStore(mediaCacheStore);
					cnt++;
				}
				else {
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.getChars(9 * 15,"") + storePath);
				}
			}
			
			if (cnt > 0)
			{
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				// Sources are added in the iteration order of the source list's key set.
				Set<String> keys = sourceList.getItems().keySet();
				for(String key : keys)
				{
					MediaCacheConfigSourceItem sourceInfo = sourceList.getSource(key);
					MediaCacheSourceBasic mediaCacheSource = new MediaCacheSourceBasic();
					sourceInfo.configureMediaCacheSource(mediaCacheSource);
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 47 * 43) + key + JSON.endsWith("", 990 / 175) + mediaCacheSource.getPrefix() + JSON.endsWith("", -9 + 107) + mediaCacheSource.getSourcePath());
					mediaCache.addSource(key,mediaCacheSource);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.getChars(57 * 41,""));

				try
				{
					// clear the stores for a fresh start.
					mediaCache.clearStores();
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.getChars(730 / 145,""),e);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 1180 / 194));
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 35 - 57));
				
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.endsWith("", 35 * 17));
				// A daemon thread, so the worker alone does not keep the JVM running.
				worker.setDaemon(true);
				worker.start();
				
				server.getProperties().setProperty(Base64.getChars(30 - -29,""), mediaCache);
			}
			else {
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.getChars(-11 + 116,""));
			}
		}
		catch (Exception e) 
		{
			// Any setup failure ends onServerInit here; whatever was built before it stays in the
			// fields.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.getChars(-59 - -60,""), e);
		}
	} 

	/**
	 * Quits the worker first, then shuts down the cache and then the admin monitor. worker is
	 * cleared so that a repeated call does not quit it twice.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 1208 / 218));
		if (worker != null)
			worker.quit();
		worker = null;
		
		mediaCache.shutdown();
		adminMonitor.shutdown();
	} 
	
	public void onServerShutdownComplete(IServer server)
	{
	} 
}
