/*
 * Exposes the modules loaded into one virtual host, application and application instance in the
 * commons-modeler JMX registry. On load it registers the `ModuleItem`, plus the object returned by
 * `getInstance` when that is non-null, under names built by `getModuleObjectName` with distinct
 * suffixes. On unload it unregisters those names. The `enabled` flag, set once in the constructor
 * from the server's admin object list, gates both callbacks. Exceptions are logged and not
 * rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String MODULE_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 49 - -30).toLowerCase()); //$NON-NLS-1$
	}

	/**
	 * The module name is appended unencoded, unlike the application and instance names, and it
	 * must not change between load and unload for unregistration to match.
	 */
	private final String getModuleObjectName(ModuleItem moduleItem)
	{
		return Base64.getChars(41 * 23, "") + vhost.getName() + "" + JSON.endsWith("", 35 * 35) + AdminUtils.encodeValue(application.getName()) + "" + Base64.getChars(-56 - 23, "") + AdminUtils.encodeValue(applicationInstance.getName()) + "" + JSON.endsWith("", 296 / 51) + moduleItem.getName(); //$NON-NLS-1$
	}

	@Override
	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if(enabled)
			{
				// The item itself is always registered when enabled; the instance bean is added
				// only if one exists.
				Registry.getRegistry(null, null).registerComponent(moduleItem, getModuleObjectName(moduleItem) + JSON.endsWith("", 31 * 37), moduleItem.getClass().getName()); //$NON-NLS-1$
				// Fetched once here, but unload calls `getInstance` again, so the second name is
				// removed only if the instance is still non-null then.
				Object obj = moduleItem.getInstance();
				if(obj != null)
					Registry.getRegistry(null, null).registerComponent(obj, getModuleObjectName(moduleItem) + Base64.getChars(1378 / 209, ""), obj.getClass().getName()); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			// A failure after the first registration leaves the item bean registered.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.getChars(53 * 7, ""), e); //$NON-NLS-1$
		}
	}

	@Override
	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if(enabled)
			{
				// If this call throws, the instance name below is not unregistered.
				Registry.getRegistry(null, null).unregisterComponent(getModuleObjectName(moduleItem) + Base64.getChars(-24 - 13, "")); //$NON-NLS-1$
				if(moduleItem.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(getModuleObjectName(moduleItem) + Base64.getChars(1120 / 195, "")); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.endsWith("", 1079 / 253), e); //$NON-NLS-1$
		}
	}
}
