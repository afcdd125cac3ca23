package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * The program's start. The server home (the folder that holds conf/, logs/, applications/ ...) comes from
 * the system property com.lanteza.wms.AppHome, else the working folder; the settings home from
 * com.lanteza.wms.ConfigHome, else the server home. com.lanteza.wms.ConfigURL names a central
 * settings server instead of the files in conf/.
 *
 *   java -cp ... com.lanteza.wms.bootstrap.Bootstrap
 *
 * starts the server and returns when it has stopped (SIGTERM runs the shutdown hook).
 */
public class Bootstrap
{
	/**
	 * Both homes are the same folder unless ConfigHome is set.
	 */
	public static final int SERVERHOME_APP = 1;
	public static final int SERVERHOME_CONFIG = 2;

	public static final String PROPERTY_APPHOME = "com.lanteza.wms.AppHome";
	public static final String PROPERTY_CONFIGHOME = "com.lanteza.wms.ConfigHome";
	public static final String PROPERTY_CONFIGURL = "com.lanteza.wms.ConfigURL";
	public static final String PROPERTY_RUNMODE = "com.lanteza.wms.RunMode";
	public static final String PROPERTY_NATIVELIBPATH = "com.lanteza.wms.NativeLibPath";
	public static final String PROPERTY_TUNINGHEAPSIZE = "com.lanteza.wms.TuningHeapSize";
	public static final String PROPERTY_TUNINGGC = "com.lanteza.wms.TuningGarbageCollector";

	public static final String RUNMODE_SERVICE = "service";

	public static final String CONF_FOLDER = "conf";
	public static final String SERVER_XML = "Server.xml";
	public static final String VHOSTS_XML = "VHosts.xml";
	public static final String LOG4J_PROPERTIES = "log4j.properties";

	public static void main(String[] args)
	{
		Server server = Server.getInstance();
		server.startServer();
		server.waitForStop();
	}

	/**
	 * @param homeType SERVERHOME_APP (the server's install folder) or SERVERHOME_CONFIG (the folder that holds conf/)
	 */
	public static String getServerHome(int homeType)
	{
		String appHome = System.getProperty(PROPERTY_APPHOME);
		// A blank property counts as unset, so the working folder is used.
		if (appHome == null || appHome.trim().length() == 0)
			appHome = System.getProperty("user.dir");
		String home = appHome;
		if (homeType == SERVERHOME_CONFIG)
		{
			String configHome = System.getProperty(PROPERTY_CONFIGHOME);
			if (configHome != null && configHome.trim().length() > 0)
				home = configHome;
		}
		// A relative home is resolved against the working folder.
		return new File(home).getAbsolutePath();
	}

	public static String getConfigURL()
	{
		String url = System.getProperty(PROPERTY_CONFIGURL);
		// Answers the trimmed URL, or null when the property is unset or blank.
		return (url == null || url.trim().length() == 0) ? null : url.trim();
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	private static String getConfFileURL(String fileName)
	{
		// For example /opt/srv gives file:/opt/srv/conf/Server.xml.
		return new File(getServerHome(SERVERHOME_CONFIG) + File.separator + CONF_FOLDER, fileName).toURI().toString();
	}

	public static String getServerXMLURL()
	{
		return getConfFileURL(SERVER_XML);
	}

	public static String getVHostsXMLURL()
	{
		return getConfFileURL(VHOSTS_XML);
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfFileURL(LOG4J_PROPERTIES);
	}

	public static boolean isRunModeService()
	{
		// An unset property gives false.
		return RUNMODE_SERVICE.equalsIgnoreCase(System.getProperty(PROPERTY_RUNMODE));
	}

	public static boolean isNativeWindows()
	{
		return getNativeOS().equals("win");
	}

	/**
	 * @return "win", "mac" or "linux" (the folder names of the native libraries)
	 */
	public static String getNativeOS()
	{
		String osName = System.getProperty("os.name", "").toLowerCase();
		if (osName.startsWith("windows"))
			return "win";
		if (osName.startsWith("mac"))
			return "mac";
		// Any other name, including an empty one, counts as linux.
		return "linux";
	}

	/**
	 * @return "64" or "32"
	 */
	public static String getNativeArchitecture()
	{
		String arch = System.getProperty("os.arch", "");
		// Any name containing "64" counts, e.g. amd64 or aarch64.
		return (arch.indexOf("64") >= 0) ? "64" : "32";
	}

	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROPERTY_NATIVELIBPATH);
		if (path != null && path.trim().length() > 0)
			return path;
		// The property is returned untrimmed. The default is e.g. /opt/srv/lib-native/linux64.
		return getServerHome(SERVERHOME_APP) + File.separator + "lib-native" + File.separator + getNativeOS() + getNativeArchitecture();
	}

	public static BootstrapTuningConfig getTuningConfig()
	{
		return new BootstrapTuningConfig(System.getProperty(PROPERTY_TUNINGHEAPSIZE), System.getProperty(PROPERTY_TUNINGGC));
	}
}
