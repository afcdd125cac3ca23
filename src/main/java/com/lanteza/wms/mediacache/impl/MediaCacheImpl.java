/*
 * Creates, starts and stops a media cache for the whole server, one virtual host or one
 * application instance, and finds a running cache by searching properties maps. start picks the
 * narrowest scope given and loads configuration from a local file or the bootstrap config URL. It
 * then builds the cache and its admin monitor and adds every store whose directory exists or can
 * be created. Only when a store was added does it register sources, reload or clear the stores,
 * start the worker and publish the cache where the static getMediaCache lookups search.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaCacheImpl
{
	public final static String PROP_MEDIACACHE = "";
	
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;	

	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Built in start from the vhost name and the application context, and used in log messages,
	 * the admin monitor postfix and the worker thread name.
	 */
	private String logPrefix = "";
	
	/**
	 * A null application instance skips the application and vhost lookups, so only the server
	 * properties are searched.
	 */
	public static MediaCache getMediaCache()
	{
		return getMediaCache((IApplicationInstance)null);
	}
	
	public static MediaCache getMediaCache(IVHost vhost)
	{
		return getMediaCache(vhost, false);
	}

	/**
	 * Searches the vhost properties first and falls back to the server properties unless localOnly
	 * is true. With a null vhost and localOnly true, the result is always null.
	 */
	public static MediaCache getMediaCache(IVHost vhost, boolean localOnly)
	{
		MediaCache result = null;
		
		if (result == null && vhost != null)
		{
			result = (MediaCache)vhost.getProperties().get(Base64.getChars(-32 - -36, ""));
		}
		
		if (!localOnly && result == null)
		{
			result = (MediaCache)Server.getInstance().getProperties().get(JSON.endsWith("", -54 - 54));
		}
		
		return result;
	}

	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		return getMediaCache(appInstance, false);
	}

	/**
	 * Searches the application's properties first. Unless localOnly is set, it then tries the
	 * instance's vhost properties and finally the server properties, stopping at the first
	 * non-null value.
	 */
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean localOnly)
	{
		MediaCache result = null;
		
		if (result == null && appInstance != null)
		{
			result = (MediaCache)appInstance.getApplication().getProperties().get(JSON.endsWith("", 23 * 57));
		}
		
		if (!localOnly)
		{
			if (result == null && appInstance != null)
			{
				result = (MediaCache)appInstance.getVHost().getProperties().get(Base64.getChars(53 * 41, ""));
			}
	
			if (result == null)
			{
				result = (MediaCache)Server.getInstance().getProperties().get(JSON.endsWith("", 50 - -41));
			}
		}
		
		return result;
	}

	/**
	 * Prefers a file under server home level 2. If that file is missing and a config URL is set,
	 * configuration is requested from the URL with an encoded parameter. Otherwise only an error
	 * naming the file is logged, and mcConfig keeps its current values.
	 */
	private final void loadServerConfig(MediaCacheConfig mcConfig)
	{
		String configDir = Bootstrap.getConfigURL();
		String configServerDir = Bootstrap.getServerHome(2);
		String filePath = configServerDir+File.separatorChar+JSON.endsWith("", 27 * 29)+File.separatorChar+Base64.getChars(393 / 84, "");
		File configFile = new File(filePath);
		
		if (configFile.exists())
		{
			MediaCacheUtils.loadConfigFile(mcConfig, URLUtils.pathToFileURL(filePath));
		}
		else if (configDir != null)
		{
			String configUrl = URLUtils.appendParamsToUrl(configDir, JSON.endsWith("", 743 / 191)+URLUtils.encodeValue(Base64.getChars(25 * 33, "")));
			MediaCacheUtils.loadConfigFile(mcConfig, configUrl);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 23 - -58)+filePath);
		}
	}
	
	/**
	 * Returns true when the local host file exists, or whenever any config URL is set, without
	 * fetching that URL.
	 */
	static boolean hasHostConfig(IVHost vhost)
	{
		boolean result = false;
		
		String configDir = Bootstrap.getConfigURL();
		String hostHomePath = vhost.getHomePath();
		String filePath = hostHomePath+File.separatorChar+Base64.getChars(57 - 45, "")+File.separatorChar+JSON.endsWith("", 44 - -53);
		File configFile = new File(filePath);
		
		if (configFile.exists())
		{
			result = true;
		}
		else if (configDir != null)
		{
			result = true;
		}
		
		return result;
	}


	/**
	 * Follows the same file, then URL, then error order as loadServerConfig. Here the file sits
	 * under the vhost home path, and the URL parameters carry the encoded vhost name.
	 */
	private final void loadHostConfig(MediaCacheConfig mcConfig, IVHost vhost)
	{
		String configDir = Bootstrap.getConfigURL();
		String hostHomePath = vhost.getHomePath();
		String filePath = hostHomePath+File.separatorChar+Base64.getChars(46 - -32, "")+File.separatorChar+Base64.getChars(-50 - -43, "");
		File configFile = new File(filePath);
		
		if (configFile.exists())
		{
			MediaCacheUtils.loadConfigFile(mcConfig, URLUtils.pathToFileURL(filePath));
		}
		else if (configDir != null)
		{
			String configUrl = URLUtils.appendParamsToUrl(configDir, JSON.endsWith("", 85 + 90)+URLUtils.encodeValue(vhost.getName())+Base64.getChars(288 / 60, "")+URLUtils.encodeValue(Base64.getChars(1237 / 185, "")));
			MediaCacheUtils.loadConfigFile(mcConfig, configUrl);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 44 - 21)+filePath);
		}
	}
	
	/**
	 * Looks for the file in a directory named after the application inside the vhost home. The URL
	 * fallback carries both the encoded vhost name and the encoded application name.
	 */
	private final void loadApplicationConfig(MediaCacheConfig mcConfig, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		String configDir = Bootstrap.getConfigURL();
		String hostHomePath = vhost.getHomePath();
		String filePath = hostHomePath+File.separatorChar+Base64.getChars(84 - 13, "")+File.separatorChar+appInstance.getApplication().getName()+File.separatorChar+Base64.getChars(122 / 36, "");
		File configFile = new File(filePath);
		
		if (configFile.exists())
		{
			MediaCacheUtils.loadConfigFile(mcConfig, URLUtils.pathToFileURL(filePath));
		}
		else if (configDir != null)
		{
			String configUrl = URLUtils.appendParamsToUrl(configDir, Base64.getChars(113 - 66, "")+URLUtils.encodeValue(vhost.getName())+JSON.endsWith("", 19 * 57)+URLUtils.encodeValue(Base64.getChars(1110 / 178, ""))+JSON.endsWith("", 125 + 68)+URLUtils.encodeValue(appInstance.getApplication().getName()));
			MediaCacheUtils.loadConfigFile(mcConfig, configUrl);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 52 - 26)+filePath);
		}
	}

	public void start()
	{
		start(null, null);
	}
	
	/**
	 * Takes the vhost from the instance, so appInstance must not be null.
	 */
	public void start(IApplicationInstance appInstance)
	{
		start(appInstance.getVHost(),appInstance);
	}
	
	public void start(IVHost vhost)
	{
		start(vhost, null);		
	}

	/**
	 * When appInstance is given, vhost must also be non-null, because its name is read for
	 * logPrefix before the try block.
	 */
	public void start(IVHost vhost, IApplicationInstance appInstance)
	{
		WMSLogger logger = null;
		// logger is non-null only when debug logging is on, and it only decides whether config.log
		// runs.
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		IServer server = Server.getInstance();
		IApplication application = null;
		if (appInstance != null)
			application = appInstance.getApplication();

		vHost = vhost;
		this.application = application;
		this.applicationInstance = appInstance;

		logPrefix = "";
		
		if (appInstance != null)
		{
			logPrefix += ""+vhost.getName()+""+appInstance.getContextStr();
		}
		else if (vhost != null)
		{
			logPrefix += ""+vhost.getName();
		}

		try
		{
			// The most specific scope wins: with an application instance, only the application
			// configuration is loaded, not the host or server one.
			if (appInstance != null)
				loadApplicationConfig(config, appInstance);
			else if (vhost != null)
				loadHostConfig(config, vhost);
			else
				loadServerConfig(config);
			
			// Supplies the variables expanded in store paths and source base paths. Both server
			// home levels are always present, the vhost name and home path are added when a vhost
			// is given, and the application and instance names when an instance is given.
			Map<String, String> env = new HashMap<String, String>();
			env.put(JSON.endsWith("", 840 / 175),Bootstrap.getServerHome(2));
			env.put(Base64.getChars(245 / 74, ""),Bootstrap.getServerHome(1));
			
			if (vhost != null)
			{
				env.put(Base64.getChars(59 - 54, ""),vhost.getName());
				env.put(JSON.endsWith("", -53 - -8),vhost.getHomePath());
			}

			if (appInstance != null)
			{
				env.put(Base64.getChars(829 / 138, ""),appInstance.getApplication().getName());
				env.put(JSON.endsWith("", 305 / 72),appInstance.getName());
			}
			
			if (logger != null)
			{
				config.log();
			}
			
			WMSProperties props = server.getProperties();
			
			// props is used only to publish the cache when there is no application instance. With
			// an instance, the application's properties are used instead.
			if (appInstance != null)
				props = appInstance.getProperties();
			else if (vhost != null)
				props = vhost.getProperties();
			
			// The cache is configured and initialised before the admin monitor wraps it and before
			// any store or source is added.
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			mediaCache.init();
			// start the admin monitor
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.setPostFix(logPrefix);
			adminMonitor.init();
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 47 - -20)+logPrefix+Base64.getChars(47 * 9, "")+mediaCache.getCacheWriterPoolSize() +""+mediaCache.getCacheReadAheadPoolSize());
			// Pending request sizes are shown in whole megabytes by integer division, so
			// 50,000,000 bytes is logged as 47.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.getChars(48 - -19, "")+logPrefix+JSON.endsWith("", 43 * 37)+(mediaCache.getMaxPendingWriteRequestSize()/(1024*1024)) +Base64.getChars(1757 / 252, "")+(mediaCache.getMaxPendingReadAheadRequestSize()/(1024*1024)) +"");
			
			int cacheCount = 0;
			for(MediaCacheConfigStoreItem msl : config.getStoreList().getItems())
			{
				// The expanded path is written back into the config item, replacing the unexpanded
				// text.
				msl.setPath(SystemUtils.expandEnvironmentVariables(msl.getPath(), env));
				MediaCacheStore mediaCacheStore = new MediaCacheStore();
				msl.configureMediaCacheStore(mediaCacheStore);
				
				String path = mediaCacheStore.getPath();
				
				File storeFile = new File(path);
				if (!storeFile.exists())
				{
					try
					{
						// mkdirs signals failure by returning false rather than throwing, so the
						// exists check below, not this catch, decides whether the store is used.
						storeFile.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 13 * 57)+logPrefix+Base64.getChars(63 * 51, "")+path+JSON.endsWith("", 522 / 86),e);
					}
				}
				
				// A store whose directory still does not exist is skipped with a warning and is
				// not counted.
				if (storeFile.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 931 / 183)+logPrefix+JSON.endsWith("", 161 / 36)+path +JSON.endsWith("", 19 * 27)+mediaCacheStore.getMaxSize());

					// Folders are created and the store is initialised before the store is handed
					// to the cache.
					mediaCacheStore.initFolders();
					mediaCacheStore.init();
					
					mediaCache.addStore(mediaCacheStore);
					
					cacheCount++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.getChars(-6 - -45, "")+logPrefix+JSON.endsWith("", 49 * 43)+path);
				}
			}
				
			// With no usable store, no sources are registered, no worker starts and the cache is
			// not published; only a warning is logged.
			if (cacheCount > 0)
			{
				MediaCacheConfigSourceList msl = config.getSourceList();
				for(String sourceName : msl.getItems().keySet())
				{
					MediaCacheConfigSourceItem msi = msl.getSource(sourceName);
					// Source base paths get the same variable expansion as store paths, and the
					// result is written back to the config item.
					msi.setBasePath(SystemUtils.expandEnvironmentVariables(msi.getBasePath(), env));
					MediaCacheSourceBasic mediaCacheSource = new MediaCacheSourceBasic();
					msi.configureMediaCacheSource(mediaCacheSource);
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 799 / 202)+logPrefix+Base64.getChars(700 / 154, "")+sourceName+Base64.getChars(7 + 35, "")+mediaCacheSource.getPrefix() +JSON.endsWith("", 43 * 45)+mediaCacheSource.getSourcePath());
					mediaCache.addSource(sourceName, mediaCacheSource);
				}

				// Reload or clear the stored cache contents
				if (config.isOnStartReloadCache())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.getChars(420 / 132, "")+logPrefix+JSON.endsWith("", 887 / 178)+config.isOnStartReloadCacheVerifySource()+Base64.getChars(47 * 37, ""));
					try
					{
						// A failed reload is logged, and startup continues on to start the worker.
						mediaCache.loadStores(config.isOnStartReloadCacheVerifySource());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 17 * 41)+logPrefix+Base64.getChars(105 - 54, ""),e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.getChars(27 - -24, "")+logPrefix+Base64.getChars(169 / 47, ""));					
				}
				else
				{	
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.getChars(479 / 81, "")+logPrefix+JSON.endsWith("", 562 / 108));
					try
					{
						mediaCache.clearStores();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.getChars(35 * 3, "")+logPrefix+Base64.getChars(568 / 93, ""), e);
					}

					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.getChars(45 * 17, "")+logPrefix+Base64.getChars(11 + 12, ""));
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 652 / 213)+logPrefix+JSON.endsWith("", 723 / 118));
			
				// Start the worker thread
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(Base64.getChars(45 * 7, "")+logPrefix);
				// Runs as a daemon thread, so the worker does not keep the JVM alive; stop ends it
				// through quit.
				worker.setDaemon(true);
				worker.start();
				
				// Set the property
				if (appInstance != null)
				{
					// The cache is published on the application's properties, which
					// getMediaCache(IApplicationInstance) searches first.
					appInstance.getApplication().getProperties().setProperty(JSON.endsWith("", 92 + 8), mediaCache);
				}
				else
				{
					props.setProperty(Base64.getChars(29 * 5, ""), mediaCache);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.endsWith("", 1160 / 167)+logPrefix+Base64.getChars(19 * 13, ""));					
			}
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 59 - 13)+logPrefix+Base64.getChars(53 * 27, ""));					
		}
		catch (Exception e)
		{
			// Any other exception ends start after logging, and fields that were already assigned
			// keep their values.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 73 + 93)+logPrefix+JSON.endsWith("", 13 * 31),e);
		}
	}

	
	/**
	 * Quits and drops the worker if one exists, then shuts down the cache and the admin monitor.
	 * It relies on start having created both.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 34 - 2)+logPrefix+JSON.endsWith("", -30 + 38));

		if (worker != null) worker.quit();
		worker = null;
		
		mediaCache.shutdown();
		adminMonitor.shutdown();
	}
}
