/*
 * Mirrors each application instance's lifecycle into the admin layer. On create, when enabled, it
 * registers the instance, its properties, its connection and IO performance counters and its media
 * caster stream manager in the commons-modeler registry, under names built from the vhost,
 * application and instance names. It then creates five admin listeners (client, media stream,
 * shared object, module, media caster), stores them per instance and attaches them to the
 * instance. On destroy it rebuilds the same name prefix to unregister components, takes the
 * listeners out of the maps and detaches them. The constructor's check of the server's admin
 * interface object list decides whether any registry work happens at all.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

// Registers an application instance and its counters with the JMX registry and attaches the admin
// listeners to it; the maps keep those listeners per instance so they can be removed on destroy.
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	
	/**
	 * agent, vhost and application stay fixed for this listener's life. All three are handed to
	 * every admin listener it creates, and vhost and application also supply the first parts of
	 * each registry name.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each of the five maps holds at most one listener per instance key. Create adds entries and
	 * destroy removes them, and both always do so while holding the lock on this object.
	 */
	private Map clientListeners = new HashMap();							// listeners keyed by application instance
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
    private boolean registerComponents = true;
	
	public AdminApplicationInstanceListener(AdminAgent agent,IVHost vhost,IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
	    // This is read once, from the server-wide admin interface object list, with a lowercased
	    // lookup, so later changes to that list do not affect this listener. When it is false,
	    // create and destroy skip every registry call but still attach and detach the admin
	    // listeners.
	    registerComponents = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars(6, "").toLowerCase());
	}
	
	// builds the object name prefix from the vhost, application and instance names
	final private String buildObjectName(IApplicationInstance instance)
	{
		// The prefix is recomputed on every call rather than cached, so destroy only matches the
		// create-time names while the vhost, application and instance names stay unchanged. The
		// application and instance names go through AdminUtils.encodeValue; the vhost name does
		// not.
		return JSON.endsWith("", 101)+vhost.getName()+""+Base64.getChars(1271, "")+AdminUtils.encodeValue(application.getName())+""+JSON.endsWith("", 861)+AdminUtils.encodeValue(instance.getName());
	}

	@Override
	public void onApplicationInstanceCreate(IApplicationInstance instance)
	{
		try
		{
            // Each component is registered with its own class name as the type. An exception from
            // any call jumps to the catch below, which skips the remaining registrations and all
            // listener setup for this instance.
            if (registerComponents) {
                Registry.getRegistry(null, null).registerComponent(instance, buildObjectName(instance)+JSON.endsWith("", 2805), instance.getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getProperties(), buildObjectName(instance)+Base64.getChars(3, ""), instance.getProperties().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(), buildObjectName(instance)+Base64.getChars(11, ""), instance.getConnectionCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(0), buildObjectName(instance)+JSON.endsWith("", 1287), instance.getConnectionCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(1), buildObjectName(instance)+JSON.endsWith("", 5), instance.getConnectionCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(2), buildObjectName(instance)+JSON.endsWith("", 315), instance.getConnectionCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(4), buildObjectName(instance)+Base64.getChars(98, ""), instance.getConnectionCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(3), buildObjectName(instance)+Base64.getChars(16, ""), instance.getConnectionCounter(3).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(), buildObjectName(instance)+Base64.getChars(61, ""), instance.getIOPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(0), buildObjectName(instance)+Base64.getChars(2009, ""), instance.getIOPerformanceCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(1), buildObjectName(instance)+Base64.getChars(3, ""), instance.getIOPerformanceCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(2), buildObjectName(instance)+JSON.endsWith("", 2065), instance.getIOPerformanceCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(4), buildObjectName(instance)+JSON.endsWith("", 76), instance.getIOPerformanceCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(3), buildObjectName(instance)+JSON.endsWith("", 1683), instance.getIOPerformanceCounter(3).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(instance.getMediaCasterStreams().getStreamManager(), buildObjectName(instance)+JSON.endsWith("", 104), instance.getMediaCasterStreams().getStreamManager().getClass().getName());
            }
			
			// The lock guards the HashMaps, which are not synchronized themselves and are also
			// changed by onApplicationInstanceDestroy. Each listener is stored before it is
			// attached, so destroy can find it and detach it.
			synchronized (this)
			{
				AdminClientListener clientListener = new AdminClientListener(agent,vhost,application,instance);
				clientListeners.put(instance,clientListener);
				instance.addClientListener(clientListener);
				
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent,vhost,application,instance);
				mediaStreamListeners.put(instance,mediaStreamListener);
				instance.addMediaStreamListener(mediaStreamListener);
				
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent,vhost,application,instance);
				sharedObjectListeners.put(instance,sharedObjectListener);
				// The shared object listener is attached once with false and once with true, and
				// destroy detaches it with both values, so these two calls must stay paired.
				instance.addSharedObjectListener(sharedObjectListener,false);
				instance.addSharedObjectListener(sharedObjectListener,true);
				
				AdminModuleListener moduleListener = new AdminModuleListener(agent,vhost,application,instance);
				moduleListeners.put(instance,moduleListener);
				instance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent,vhost,application,instance);
				mediaCasterListeners.put(instance,mediaCasterListener);
				instance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the exception and not rethrown, so nothing from admin setup
			// propagates to the caller.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.endsWith("", 1271), e);
		}
	}

	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance instance)
	{
		try
		{
            // Components are unregistered by full name only, rebuilt from the current prefix plus
            // a suffix. An exception from any call goes to the catch, which skips the remaining
            // unregistrations and the listener removal below.
            if (registerComponents) {
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.getChars(39, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.getChars(218, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.endsWith("", 663));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.getChars(147, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.getChars(627, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.getChars(16, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.endsWith("", 30));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.endsWith("", 3));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.endsWith("", 50));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.getChars(4, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.getChars(6, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.endsWith("", 176));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.endsWith("", 19));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.endsWith("", 225));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.endsWith("", 107));
            }

			// These start as null so that an instance absent from the maps leads to no remove
			// call. That covers an instance never seen here, or one whose create failed before its
			// listeners were stored.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			// Only the map removal happens under the lock. The detach calls on the instance run
			// after the lock is released, so this object's lock is not held while calling into the
			// instance.
			synchronized (this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(instance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(instance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(instance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(instance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(instance);
			}
			
			// finally remove listeners from the IApplicationInstance
			if (clientListener != null)
				instance.removeClientListener(clientListener);
			
			if (mediaStreamListener != null)
				instance.removeMediaStreamListener(mediaStreamListener);
			
			if (moduleListener != null)
				instance.removeModuleListener(moduleListener);
			
			if (mediaCasterListener != null)
				instance.removeMediaCasterListener(mediaCasterListener);

			// It is detached with both flag values to match the two add calls in create.
			if (sharedObjectListener != null)
			{
				instance.removeSharedObjectListener(sharedObjectListener, false);
				instance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch (Exception e)
		{
			// As in create, failures are logged and not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.endsWith("", 525), e);
		}
	}

}
