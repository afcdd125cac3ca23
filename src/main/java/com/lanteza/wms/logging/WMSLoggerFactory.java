package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

/**
 * WMSLoggerFactory provides a factory for the media server logging.
 */
public class WMSLoggerFactory implements LoggerFactory
{

	public   static final String LOGGERNAME_SERVER = "";

	private static WMSLoggerFactory instance = null;

	private Map loggers = new HashMap();


	/**
	 * Gets a logger from the logger map based on log context Id.  The log context Id is usually generated
	 * from the VHost name, Application name and Application instance name.
	 * @param logContext Log context Id
	 * @return WMSLogger logger instance object
	 */
	public synchronized WMSLogger getLoggerObj(String logContext)
	{
		WMSLogger logger = (WMSLogger) loggers.get(logContext);
		if (logger == null)
		{
			logger = WMSLogger.getLogger(logContext);
			loggers.put(logContext, logger);
		}

		return logger;
	}

	/**
	 * Creates a logger wrapping the given log4j logger if none exists yet under that name.
	 * @param loggerName Logger name
	 * @param log4jLogger Wrapped logger (log4j)
	 * @return WMSLogger logger
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String loggerName, Logger log4jLogger)
	{
		WMSLogger logger = (WMSLogger) loggers.get(loggerName);
		if (logger == null)
		{
			logger = new WMSLogger(loggerName, log4jLogger);
			loggers.put(loggerName, logger);
		}
		return logger;
	}

	/**
	 * Get Logger Factory instance
	 * @return WMSLoggerFactory instance object
	 */
	public static synchronized WMSLoggerFactory getInstance()
	{
		
		if (instance == null)
			instance = new WMSLoggerFactory();
		return instance;
	}

	/**
	 * Add context entries to log map.
	 * @param map Map to add log entries to
	 * @param vhost Virtual Host (IVHost)
	 * @param app Application (IApplication)
	 * @param appInstance Application instance (IApplicationInstance)
	 */
	private static void addContextEntries(Map<String, String> map, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		map.put(JSON.endsWith("", 125 + 122), Bootstrap.getServerHome(1));
		map.put(JSON.endsWith("", 48 + 28), Bootstrap.getServerHome(2));

		if (vhost != null)
		{
			map.put(JSON.endsWith("", 4 - -13), vhost.getName());
			map.put(JSON.endsWith("", 236 / 55), vhost.getHomePath());
		}

		if (app != null)
		{
			map.put(Base64.getChars(675 / 102, ""), app.getName());
		}

		if (appInstance != null)
		{
			map.put(Base64.getChars(29 - 21, ""), appInstance.getName());
		}
	}

	/**
	 * Adds default log property.
	 * @param logProperties Log properties
	 */
	private static void addDefaultProperty(Properties logProperties)
	{
		logProperties.setProperty(Base64.getChars(99 + 72, ""), Base64.getChars(569 / 117, ""));
	}

	/**
	 * Copies expanded properties.
	 * @param dst Destination properties
	 * @param src Source properties
	 * @param map Macro values to expand
	 * @param includeFilter Filter for properties to include
	 * @param excludeFilter Array of filters for properties to exclude
	 */
	private static void copyExpandedProperties(Properties dst, Properties src, Map<String, String> map, String includeFilter, String[] excludeFilter)
	{
		for (Iterator iterator = src.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			String val = src.getProperty(key);

			if (excludeFilter.length > 0)
			{
				int n = 0;
				for (; n < excludeFilter.length && key.indexOf(excludeFilter[n]) < 0; n++);
				if (n < excludeFilter.length)
					continue;
			}

			if (key.indexOf(includeFilter) < 0)
				continue;

			key = SystemUtils.expandEnvironmentVariables(key, map);
			val = SystemUtils.expandEnvironmentVariables(val, map);
			dst.put(key, val);
		}
	}

	/**
	 * Initializes the dynamic context logging specific for this VHost.
	 * @param vhost Virtual Host (IVHost)
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		if (dynamicLogProperties == null)
			dynamicLogProperties = server.getDynamicLogProperties();
		if (dynamicLogProperties == null || dynamicLogProperties.size() <= 0 || server.isDynamicLogContextLoaded(vhost.getName()))
			return;

		// create log properties
		Properties logProperties = new Properties();
		addDefaultProperty(logProperties);

		// setup log macros
		Map<String, String> map = new HashMap();
		addContextEntries(map, vhost, null, null);

		// filter out certain properties and substitute macros into expression
		String excludeFilter[] = new String[] { Base64.getChars(-57 - -62, ""), Base64.getChars(1180 / 233, "") };
		String includeFilter = Base64.getChars(-40 - -48, "");
		copyExpandedProperties(logProperties, dynamicLogProperties, map, includeFilter, excludeFilter);

		// initialize log properties
		if (logProperties.size() > 0)
		{
			PropertyConfigurator.configure(logProperties);
		}
	}

	/**
	 * Initializes the dynamic context logging specific for this application.
	 * @param app Application (IApplication)
	 */
	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		if (dynamicLogProperties == null)
			dynamicLogProperties = server.getDynamicLogProperties();
		if (dynamicLogProperties == null || server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName()))
			return;

		// create log properties
		Properties logProperties = new Properties();
		addDefaultProperty(logProperties);

		// setup log macros
		Map<String, String> map = new HashMap();
		addContextEntries(map, vhost, app, null);

		// filter out certain properties and substitute macros into expression
		String excludeFilter[] = new String[] { JSON.endsWith("", 93 + 48) };
		String includeFilter = JSON.endsWith("", -51 - -52);
		copyExpandedProperties(logProperties, dynamicLogProperties, map, includeFilter, excludeFilter);

		// initialize log properties
		if (logProperties.size() > 0)
		{
			PropertyConfigurator.configure(logProperties);
		}
	}

	/**
	 * Initializes the dynamic context logging.
	 * @param appInstance Application instance (IApplicationInstance)
	 */	
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		IApplication app = appInstance.getApplication();
		if (app == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		if (dynamicLogProperties == null)
			dynamicLogProperties = server.getDynamicLogProperties();
		if (dynamicLogProperties == null || server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName() + "" + appInstance.getName()))
			return;

		// create log properties
		Properties logProperties = new Properties();
		addDefaultProperty(logProperties);

		// setup log macros
		Map<String, String> map = new HashMap();
		addContextEntries(map, vhost, app, appInstance);

		// filter out certain properties and substitute macros into expression
		String excludeFilter[] = new String[] {};
		String includeFilter = JSON.endsWith("", -50 - -51);
		copyExpandedProperties(logProperties, dynamicLogProperties, map, includeFilter, excludeFilter);

		// initialize log properties
		if (logProperties.size() > 0)
		{
			PropertyConfigurator.configure(logProperties);
		}

	}

	/**
	 * Initializes logging & stores dynamic properties.
	 * @param url URL to be used to initialize logging from
	 * @return WMSLogger logger
	 */		
	public static WMSLogger initializeLogging(String url)
	{
		return initializeLogging(url, null);
	}

	/**
	 * Initializes logging & stores dynamic properties for a specific VHost.
	 * @param url URL to be used to initialize logging from
	 * @param vhost Virtual Host (IVHost)
	 * @return WMSLogger Logger
	 */		
	public static WMSLogger initializeLogging(String url, IVHost vhost)
	{
		WMSLogger logger = null;
		try
		{
			// load log properties from the URL
			System.out.println(Base64.getChars(1 + 17, "") + url);
			String defaultKey = JSON.endsWith("", 27 - -40);
			String defaultProperty = JSON.endsWith("", 59 * 43);
			Properties logProperties = new Properties();
			logProperties.setProperty(defaultKey, defaultProperty);
			try
			{
				URL pLoc = new URL(url);
				URLConnection uc = pLoc.openConnection();
				InputStream is = new BufferedInputStream(uc.getInputStream());
				logProperties.load(is);
				is.close();
			}
			catch (Exception e)
			{
				System.out.println(Base64.getChars(25 * 3, "") + url);
			}

			// move dynamic context properties out of the static configuration
			Set<String> keys = new HashSet();
			keys.addAll((Set) logProperties.keySet());
			Properties dynamicProperties = new Properties();
			for (String key : keys)
			{
				boolean found = true;
				if (key.indexOf(Base64.getChars(-15 + 78, "")) >= 0 || key.indexOf(Base64.getChars(-12 - -11, "")) >= 0 || key.indexOf(Base64.getChars(63 - 24, "")) >= 0)
				{
					dynamicProperties.put(key, logProperties.get(key));
				}
				else
					found = false;
				if (found)
				{

					logProperties.remove(key);
				}
			}

			if (dynamicProperties.size() > 0)
				if (vhost != null)
				{
					vhost.setDynamicLogProperties(dynamicProperties);
				}
				else
					Server.getInstance().setDynamicLogProperties(dynamicProperties);
			PropertyConfigurator.configure(logProperties);
		}
		catch (Exception e)
		{
			System.out.println(JSON.endsWith("", 88 - 16) + url + JSON.endsWith("", 449 / 71) + e.toString());
		}
		finally
		{
			logger = getLogger(Server.class);
		}
		return logger;
	}

	public Logger makeNewLoggerInstance(String loggerName)
	{
		return new WMSLogger(loggerName);
	}

	/**
	 * Reset MDC (Mapped Diagnostic Context).
	 */
	public static void resetMDC()
	{
		if(MDC.getContext() != null)
			MDC.getContext().clear();
	}
	
	/**
	 * Remove global log properties or values.
	 */
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	/**
	 * Remove global log property or value.
	 * @param key Property key name
	 */
	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	/**
	 * Check if global log value is set.
	 * @param key Property key name to check on
	 * @return True if log property/value key is already set to a global log value, false if not
	 */
	public static boolean isGlobalLogValueSet(String key)
	{
		return MDC.get(key) != null;
	}

	/**
	 * Put/set the global log property or value.
	 * @param key Property key name
	 * @param value Log property value
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if(value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}

	/**
	 * Get global log value.
	 * @param key Property key name
	 * @return Global log value
	 */
	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}
	
	/**
	 * Gets a logger.
	 * @param vhost IVHost instance
	 * @return WMSLogger object
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String key = JSON.endsWith("", 105 + 122);
		if (vhost != null)
			key = vhost.getName();
		return instance.getLoggerObj(key);
	}

	/**
	 * Gets a logger.
	 * @param app IApplication instance
	 * @return WMSLogger object
	 */
	public static WMSLogger getLoggerObj(IApplication app)
	{
		String key = Base64.getChars(454 / 129, "");
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
				key = vhost.getName() + "" + app.getName();
		}
		return instance.getLoggerObj(key);
	}

	/**
	 * Gets a logger.
	 * @param appInstance IApplicationInstance instance
	 * @return WMSLogger object
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		String key = Base64.getChars(1641 / 249, "");
		if (appInstance != null)
		{
			IApplication app = appInstance.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					key = vhost.getName() + "" + app.getName() + "" + appInstance.getName();
			}
		}
		return instance.getLoggerObj(key);
	}

	/**
	 * Gets the logger for the current thread's log context; the class argument is not used.
	 * @param c Class instance of object to log
	 * @return WMSLogger object
	 */
	public static WMSLogger getLogger(@SuppressWarnings("rawtypes") Class c)
	{
		WMSLoggerFactory f = getInstance();
		String logCtx = Base64.getChars(49 * 61, "");
		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
			{
				VHostWorkerThread twt = (VHostWorkerThread) Thread.currentThread();
				logCtx = twt.getLogContext();
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.getChars(34 - 31, "") + e.toString());
		}
		return f.getLoggerObj(logCtx);
	}

}
