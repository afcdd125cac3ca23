/*
 * Hooks the admin layer into each application on a vhost. On create, when enabled, it registers
 * the application, its properties and its connection and IO performance counters in the
 * commons-modeler registry, under names built from the vhost and application names. It then
 * creates an AdminApplicationInstanceListener, stores it by application and attaches it, so
 * instances created later get their own admin registration and listeners. On destroy it
 * unregisters by the rebuilt names, then takes the instance listener out of the map and detaches
 * it.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

// Registers an application and its counters with the JMX registry and attaches an instance listener
// to it; the map keeps that listener per application so it can be removed on destroy.
public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = ""; 
	public static final String APPLICATION_FILTERNAME = "";
	
	/**
	 * agent and vhost are passed to every AdminApplicationInstanceListener created here. vhost
	 * also supplies the first part of each registry name.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private Map instanceListeners = new HashMap();						// listeners keyed by application
	private boolean registerComponents = true;
	
	public AdminApplicationListener(AdminAgent agent,IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
        // This is evaluated once at construction from the server's admin interface object list.
        // When it is false, create and destroy make no registry calls but still attach and detach
        // the instance listener. Each AdminApplicationInstanceListener makes its own separate
        // check.
        registerComponents = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 4).toLowerCase());
	}
	
	// builds the object name prefix from the vhost and application names
	final private String buildObjectName(IApplication application)
	{
		// The prefix is recomputed on each call, so destroy reaches the create-time names only
		// while the vhost and application names are unchanged. Only the application name is passed
		// through AdminUtils.encodeValue.
		return JSON.endsWith("", 161)+vhost.getName()+""+JSON.endsWith("", -61)+AdminUtils.encodeValue(application.getName());
	}

	@Override
	public void onApplicationCreate(IApplication application)
	{
		try
		{
            // Each component is typed with its own class name. An exception from any registration
            // goes to the catch, which skips the rest of the registrations and the instance
            // listener setup.
            if (registerComponents) {
                Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application)+JSON.endsWith("", 3), application.getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application)+Base64.getChars(69, ""), application.getProperties().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application)+JSON.endsWith("", 71), application.getConnectionCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application)+JSON.endsWith("", 4), application.getConnectionCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application)+JSON.endsWith("", 2475), application.getConnectionCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application)+Base64.getChars(3, ""), application.getConnectionCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application)+JSON.endsWith("", 68), application.getConnectionCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application)+Base64.getChars(3, ""), application.getConnectionCounter(3).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application)+JSON.endsWith("", 94), application.getIoPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application)+JSON.endsWith("", 6), application.getIoPerformanceCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application)+Base64.getChars(5, ""), application.getIoPerformanceCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application)+Base64.getChars(3, ""), application.getIoPerformanceCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application)+Base64.getChars(84, ""), application.getIoPerformanceCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application)+Base64.getChars(-104, ""), application.getIoPerformanceCounter(3).getClass().getName());
            }
			
			// The lock guards the HashMap, which onApplicationDestroy also modifies. The listener
			// is stored before it is attached, so destroy can find it and detach it.
			synchronized (this)
			{
				// A new listener is made for each application because
				// AdminApplicationInstanceListener uses that application to name instance
				// components and to build its own listeners.
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent,vhost,application);
				instanceListeners.put(application,instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch (Exception e)
		{
			// The error is logged with the exception and not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.getChars(517, ""), e);
		}
	}

	@Override
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
            // Each name is rebuilt from the current prefix plus a suffix. An exception ends the
            // unregistration and also skips the listener removal below.
            if (registerComponents) {
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 4));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 26));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 6));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.getChars(425, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 157));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.getChars(46, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 52));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 3));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.getChars(897, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.getChars(30, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 196));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 4));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 88));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.getChars(6, ""));
            }
			
			// This stays null when the application has no stored listener, for example if create
			// failed before storing it, and then no remove call is made.
			AdminApplicationInstanceListener instanceListener = null;
			// Only the removal from the map is locked; detaching happens after the lock is
			// released.
			synchronized (this)
			{
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			
			// finally remove listeners from the IApplication
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch (Exception e)
		{
			// Failures here are logged and not rethrown, as in onApplicationCreate.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.endsWith("", 1), e);
		}
	}

}
