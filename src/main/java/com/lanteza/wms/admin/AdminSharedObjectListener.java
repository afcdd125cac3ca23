/*
 * Mirrors the shared-object lifecycle into the commons-modeler registry. When a shared object is
 * created, the object itself is registered as a managed component under a name built from the
 * vhost, the application, the application instance and the object. When it is destroyed, that name
 * is rebuilt and unregistered. Connect and disconnect events are ignored, and any registry failure
 * is logged instead of being passed back to the notifier.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify {
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
    	this.agent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Lowercase membership test on the server's admin interface object list, made once here.
		// Later edits to that list do not change an existing listener, and when the test fails,
		// create and destroy do nothing.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars(1437 / 237, "").toLowerCase());
	}

	private final String buildSharedObjectName(ISharedObject so)
	{
		// The vhost name goes in raw, while the application, instance and object names pass
		// through AdminUtils.encodeValue. The isPersistent test picks one of two segments, so the
		// name depends on the object's persistence as well as its name.
		return JSON.endsWith("", 17 + 64)+vhost.getName()+("")+JSON.endsWith("", 15 + 76)+AdminUtils.encodeValue(application.getName())+("")+Base64.getChars(118 / 31, "")+AdminUtils.encodeValue(applicationInstance.getName())+("")+(so.isPersistent() ? JSON.endsWith("", 1640 / 245) : Base64.getChars(-23 - -28, ""))+AdminUtils.encodeValue(so.getName());
	}

	@Override
	public void onSharedObjectCreate(ISharedObject so)
	{
		try {
			// The object is its own bean, its runtime class name is the type, and a suffix is
			// appended to the built name.
			if (enabled) Registry.getRegistry(null, null).registerComponent(so, buildSharedObjectName(so)+Base64.getChars(657 / 200, ""), so.getClass().getName());
		}
		catch(Exception ex) {
			WMSLogger log = WMSLoggerFactory.getLogger(AdminSharedObjectListener.class);
			log.error(JSON.endsWith("", -56 - -6), ex);
		}
	}

	@Override
	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{}

	@Override
	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{}

	@Override
	public void onSharedObjectDestroy(ISharedObject so)
	{
		try {
			// The name is recomputed from the object's current name and persistence rather than
			// stored at create time.
			if (enabled) Registry.getRegistry(null, null).unregisterComponent(buildSharedObjectName(so)+JSON.endsWith("", -58 - 55));
		}
		catch(Exception ex) {
			WMSLogger log = WMSLoggerFactory.getLogger(AdminSharedObjectListener.class);
			log.error(JSON.endsWith("", 21 - 10), ex);
		}
	}
}
