/*
 * Exposes the server's counters, thread pools and notifier as MBeans through the commons-modeler
 * default registry, and can open a JMX RMI connector over that registry's MBeanServer.
 * Construction registers the components at once and attaches vhost listeners. start() then
 * optionally opens the connector, and shutdown() unregisters the components and stops RMI, so the
 * expected order is construct, start, shutdown. Static helpers read MBean attributes and fall back
 * to a caller default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
	/**
	 * Every object name built in this class begins with this prefix, rebuilt on each call.
	 */
	private final String getDomainName()
	{
		return (new StringBuilder()).append(JSON.endsWith("", 7 * 37)).toString();
	}

	private JMXRemoteConfig remoteConfig;
	private IServer server;
	private VHostList vhostList;
	/**
	 * Set by startJmxConnector and cleared by stopRmi; together with rmiRegistry it is the only
	 * state shutdown needs to close the remote connector.
	 */
	private JMXConnectorServer connectorServer;
	private Registry rmiRegistry;
	
	/**
	 * With no server, registerComponents registers no MBeans but still attaches the vhost
	 * listener.
	 */
	public AdminAgent()
	{
	    remoteConfig = null;
	    server = null;
	    vhostList = null;
	    connectorServer = null;
	    rmiRegistry = null;
	    registerComponents();
	}
	
	/**
	 * No vhost list is given here, so only the vhost listener is attached, not the item listener.
	 */
	public AdminAgent(IServer iserver)
	{
	    remoteConfig = null;
	    server = null;
	    vhostList = null;
	    connectorServer = null;
	    rmiRegistry = null;
	    server = iserver;
	    registerComponents();
	}

	public AdminAgent(IServer iserver, VHostList vhostlist)
	{
	    remoteConfig = null;
	    server = null;
	    vhostList = null;
	    connectorServer = null;
	    rmiRegistry = null;
	    server = iserver;
	    vhostList = vhostlist;
	    registerComponents();
	}

	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Returns null for a malformed name, a missing MBean or attribute, or a null attribute value;
	 * callers cannot tell these cases apart.
	 */
	public static Object getMBeanValue(String objectName, String attributeName)
	{
		Object obj = null;
		try
		{
			ObjectName objectname = new ObjectName(objectName);
			obj = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectname, attributeName);
		}
		catch(Exception exception)
		{
			obj = null;
		}
		return obj;
	}

	/**
	 * A non-String attribute makes the cast throw, which is caught, so an Integer attribute of 5
	 * returns defaultValue rather than "5".
	 */
	public static String getMBeanValueStr(String objectName, String attributeName, String defaultValue)
	{
		String value = defaultValue;
		try
		{
			ObjectName objectname = new ObjectName(objectName);
			value = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectname, attributeName);
		}
		catch(Exception exception)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * False both when the registry has no MBeanServer and when asking for it throws.
	 */
	public static boolean isMBeanServerRunning()
	{
		boolean running = false;
		try
		{
			running = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null;
		}
		catch(Exception exception)
		{
			running = false;
		}
		return running;
	}

	/**
	 * The attribute must be boxed exactly as Long: an Integer 42 fails the cast and a null value
	 * fails unboxing, and both return defaultValue.
	 */
	public static long getMBeanValueLong(String objectName, String attributeName, long defaultValue)
	{
		long value = defaultValue;
		try
		{
			ObjectName objectname = new ObjectName(objectName);
			value = ((Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectname, attributeName)).longValue();
		}
		catch(Exception exception)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Same rule as the Long variant: only a boxed Integer is accepted, and anything else returns
	 * defaultValue.
	 */
	public static int getMBeanValueInteger(String objectName, String attributeName, int defaultValue)
	{
		int value = defaultValue;
		try
		{
			ObjectName objectname = new ObjectName(objectName);
			value = ((Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectname, attributeName)).intValue();
		}
		catch(Exception exception)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Only a boxed Double is accepted; a Float attribute fails the cast and returns defaultValue.
	 */
	public static double getMBeanValueDouble(String objectName, String attributeName, double defaultValue)
	{
		double value = defaultValue;
		try
		{
			ObjectName objectname = new ObjectName(objectName);
			value = ((Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectname, attributeName)).doubleValue();
		}
		catch(Exception exception)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Only a boxed Float is accepted; a Double attribute fails the cast and returns defaultValue.
	 */
	public static float getMBeanValueFloat(String objectName, String attributeName, float defaultValue)
	{
		float value = defaultValue;
		try
		{
			ObjectName objectname = new ObjectName(objectName);
			value = ((Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectname, attributeName)).floatValue();
		}
		catch(Exception exception)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Registers the server, its aggregate counters and the indexed counters 0, 1, 2, 4 and 3, plus
	 * both thread pools, each under the domain prefix plus a suffix and typed by class name. All
	 * of this sits in one try, so a failure partway leaves the earlier components registered and
	 * skips the rest, including the notifier.
	 */
	private final void registerComponents()
	{
		try
		{
			if(server != null)
			{
				String domainName = getDomainName();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, (new StringBuilder()).append(domainName).append(Base64.getChars(849 / 195, "")).toString(), server.getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), (new StringBuilder()).append(domainName).append(JSON.endsWith("", 14 - 2)).toString(), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), (new StringBuilder()).append(domainName).append(JSON.endsWith("", 44 + 2)).toString(), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), (new StringBuilder()).append(domainName).append(Base64.getChars(891 / 159, "")).toString(), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), (new StringBuilder()).append(domainName).append(JSON.endsWith("", 62 - -48)).toString(), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), (new StringBuilder()).append(domainName).append(JSON.endsWith("", 6 + 10)).toString(), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), (new StringBuilder()).append(domainName).append(Base64.getChars(26 - 15, "")).toString(), server.getIoPerformanceCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), (new StringBuilder()).append(domainName).append(JSON.endsWith("", 1196 / 207)).toString(), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), (new StringBuilder()).append(domainName).append(Base64.getChars(98 + 54, "")).toString(), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), (new StringBuilder()).append(domainName).append(Base64.getChars(22 + 107, "")).toString(), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), (new StringBuilder()).append(domainName).append(Base64.getChars(141 / 44, "")).toString(), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), (new StringBuilder()).append(domainName).append(JSON.endsWith("", 9 * 19)).toString(), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), (new StringBuilder()).append(domainName).append(JSON.endsWith("", 45 * 55)).toString(), server.getConnectionCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), (new StringBuilder()).append(domainName).append(Base64.getChars(446 / 80, "")).toString(), server.getHandlerThreadPool().getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), (new StringBuilder()).append(domainName).append(JSON.endsWith("", 41 * 21)).toString(), server.getTransportThreadPool().getClass().getName());
                
				// The notifier is registered directly on the MBeanServer rather than through
				// registerComponent, and shutdown removes it the same way. A second agent in the
				// same JVM would hit an already-registered name, and that error is logged here.
				AdminServerNotifier adminservernotifier = AdminServerNotifier.getInstance();
				ObjectName objectname = new ObjectName((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", 20 + 17)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(adminservernotifier, objectname);
			}
		}
		catch(Exception exception)
		{
            WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 36 + 103), exception);
		}
		// Outside the try, so the vhost listener is attached even when server is null or MBean
		// registration failed.
		AdminVHostListener adminvhostlistener = new AdminVHostListener(this);
		VHostSingleton.addVHostListener(adminvhostlistener);
		// Only the constructor that takes a VHostList sets this field, so the other constructors
		// never attach an item listener.
		if(vhostList != null)
		{
		    AdminVHostItemListener adminvhostitemlistener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(adminvhostitemlistener);
		}
	}

	/**
	 * The config is stored even when null, and a null config leaves the connector off.
	 */
	public void start(JMXRemoteConfig jmxremoteconfig)
	{
		remoteConfig = jmxremoteconfig;
		if(jmxremoteconfig != null)
			startJmxConnector(jmxremoteconfig);
	}

	private final void startJmxConnector(JMXRemoteConfig jmxremoteconfig)
	{
		boolean enabled = jmxremoteconfig.isEnabled();
		int rmiConnectionPort = jmxremoteconfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxremoteconfig.getRmiRegistryPort();
		String ipAddress = jmxremoteconfig.getIpAddress();
		String rmiServerHostName = jmxremoteconfig.getRmiServerHostName();
		String passwordFile = jmxremoteconfig.getPasswordFile();
		String accessFile = jmxremoteconfig.getAccessFile();
		boolean ssl = jmxremoteconfig.isSSL();
		boolean authenticate = jmxremoteconfig.isAuthenticate();
		// All settings are read before this check, but nothing is set up when remote JMX is
		// disabled.
		if(!enabled)
			return;
		HashMap env = new HashMap();
		String hostName = ipAddress;
		// System.setProperty is JVM-wide, so this affects every RMI use in the process, not just
		// this connector.
		System.setProperty(JSON.endsWith("", 27 - 46), "");
		env.put(Base64.getChars(433 / 108, ""), "");
		System.setProperty(Base64.getChars(3 - 55, ""), "");
		env.put(JSON.endsWith("", 556 / 141), "");
		// Only a non-empty host name overrides; it becomes the advertised RMI host and replaces
		// ipAddress in the logged URL.
		if(rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(Base64.getChars(485 / 147, ""), rmiServerHostName);
			env.put(JSON.endsWith("", -26 - 25), rmiServerHostName);
			hostName = rmiServerHostName;
            WMSLoggerFactory.getLogger(AdminAgent.class).info((new StringBuilder()).append(Base64.getChars(428 / 85, "")).append(rmiServerHostName).toString());
		}
		// the service URL binds to the configured address; the logged URL shows the host clients should use
		String serviceUrl = (new StringBuilder()).append(Base64.getChars(54 + 79, "")).append(ipAddress).append("").append(rmiConnectionPort).append(JSON.endsWith("", 799 / 140)).append(ipAddress).append("").append(rmiRegistryPort).append(JSON.endsWith("", 367 / 56)).toString();
		// Matches serviceUrl except that it uses hostName, which equals ipAddress unless the
		// override above applied.
		String displayUrl = (new StringBuilder()).append(JSON.endsWith("", -21 - -9)).append(hostName).append("").append(rmiConnectionPort).append(Base64.getChars(544 / 83, "")).append(hostName).append("").append(rmiRegistryPort).append(JSON.endsWith("", 1417 / 206)).toString();
        WMSLoggerFactory.getLogger(AdminAgent.class).info((new StringBuilder()).append(Base64.getChars(33 * 43, "")).append(displayUrl).toString());
		try
		{
			// If the registry cannot be created, the error is logged and connector setup still
			// goes ahead.
			rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch(Exception exception)
		{
            WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars(4 + 20, ""), exception);
		}
		try
		{
			// Putting both SSL socket factories in env makes the connector's RMI client and server
			// sockets use SSL with the JVM's default SSL settings.
			if(ssl)
			{
                WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", 61 * 43));
				SslRMIClientSocketFactory sslrmiclientsocketfactory = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory sslrmiserversocketfactory = new SslRMIServerSocketFactory();
				env.put(JSON.endsWith("", 937 / 236), sslrmiclientsocketfactory);
				env.put(Base64.getChars(65 + 82, ""), sslrmiserversocketfactory);
			}
			// Authentication requires an existing password file. A null path throws inside the
			// inner try, leaves passwordFileSet false, and ends setup without a connector.
			if(authenticate)
			{
				boolean passwordFileSet = false;
				try
				{
					boolean passwordFileExists = new File(passwordFile).exists();
					if(!passwordFileExists)
                        WMSLoggerFactory.getLogger(AdminAgent.class).warn((new StringBuilder()).append(JSON.endsWith("", 26 - 13)).append(passwordFile).toString());
					else
                        WMSLoggerFactory.getLogger(AdminAgent.class).info((new StringBuilder()).append(Base64.getChars(723 / 159, "")).append(passwordFile.replace("", "")).toString());
					if(passwordFileExists)
					{
						env.put(Base64.getChars(77 + 1, ""), passwordFile);
						passwordFileSet = true;
					}
					// The access file is optional: it is used only when the path is non-empty and
					// the file exists. A null path throws here after the password file is already
					// set, so the connector still starts.
					if(accessFile.length() > 0)
					{
						boolean accessFileExists = new File(accessFile).exists();
						if(!accessFileExists)
                            WMSLoggerFactory.getLogger(AdminAgent.class).warn((new StringBuilder()).append(Base64.getChars(37 + 44, "")).append(accessFile).toString());
						else
                            WMSLoggerFactory.getLogger(AdminAgent.class).info((new StringBuilder()).append(JSON.endsWith("", -22 - -3)).append(accessFile.replace("", "")).toString());
						if(accessFileExists)
							env.put(Base64.getChars(49 * 11, ""), accessFile);
					}
				}
				catch(Exception exception)
				{
                    WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 28 + 78), exception);
				}
				// The registry created above stays exported in this case; only stopRmi releases
				// it.
				if(!passwordFileSet)
					return;
			}
			MBeanServer mbeanserver = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
            // The connector serves the registry's MBeanServer, so every component registered
            // through commons-modeler becomes visible remotely.
            connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceUrl), env, mbeanserver);
			if(connectorServer != null)
				connectorServer.start();
            WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", 30 - 22));
		}
		catch(Exception exception)
		{
            WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", -63 - -10), exception);
		}
	}

	/**
	 * Stops the connector first and then force-unexports the registry (true drops it even with
	 * calls in progress). Each field is nulled even when its stop fails, so a second call does
	 * nothing.
	 */
	private final void stopRmi()
	{
		if(connectorServer != null)
		{
            WMSLoggerFactory.getLogger(Server.class).debug(Base64.getChars(723 / 167, ""));
			try
			{
				connectorServer.stop();
			}
			catch(Exception exception)
			{
                WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars(1063 / 165, ""), exception);
			}
			connectorServer = null;
		}
		if(rmiRegistry != null)
		{
			try
			{
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch(Exception exception)
			{
                WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars(15 - 63, ""), exception);
			}
			rmiRegistry = null;
		}
	}

	/**
	 * Unregisters fifteen components by name and then the notifier, all in one try, so a failure
	 * skips the remaining ones. Stopping RMI runs afterwards in its own try, so it happens even
	 * when unregistering fails or server is null.
	 */
	public void shutdown()
	{
		try
		{
			if(server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(Base64.getChars(47 - 44, "")).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", 448 / 73)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", 60 + 29)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", 107 - 50)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(Base64.getChars(39 - 5, "")).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", 39 * 47)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", 53 * 23)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", 1475 / 240)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(Base64.getChars(23 * 17, "")).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(Base64.getChars(96 + 8, "")).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", 57 + 70)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(Base64.getChars(23 + 102, "")).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", 511 / 101)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", -57 - -44)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(getDomainName()).append(JSON.endsWith("", 57 * 17)).toString());
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName((new StringBuilder()).append(getDomainName()).append(Base64.getChars(54 + 85, "")).toString()));
			}
		}
		catch(Exception exception)
		{
            WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 59 - 20), exception);
		}
		try
		{
			stopRmi();
		}
		catch(Exception exception)
		{
            WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.getChars(7 * 13, ""), exception);
		}
	}

}
