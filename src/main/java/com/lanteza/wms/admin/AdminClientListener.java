/*
 * Exposes the clients of one virtual host, application and application instance as beans in the
 * commons-modeler JMX registry while they are connected. The constructor reads the server's admin
 * interface object list once to set `enabled`; when it is false, every callback returns without
 * touching the registry. `onClientConnect` registers the client, its total and media IO counters,
 * its properties and, when present, its MINA session. Each of these goes under the base name from
 * `getClientObjectName` plus its own suffix. `onClientDisconnect` unregisters names built the same
 * way. Exceptions inside either callback are logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String CLIENT_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	/**
	 * Written only by the constructor, so the choice holds for the listener's whole life.
	 */
	private boolean enabled = true;

	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Evaluated once per listener; changing the server's admin object list later has no effect
		// on an existing instance.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 29 * 29).toLowerCase()); //$NON-NLS-1$
	}

	/**
	 * Builds the base name shared by all of a client's beans from the vhost name, the encoded
	 * application and instance names, and the client id, joined by fixed text. The vhost name and
	 * client id are not passed through `encodeValue`. The name is rebuilt on every call, so
	 * disconnect finds the connect-time registrations only if these values have not changed in
	 * between.
	 */
	private final String getClientObjectName(IClient client)
	{
		return JSON.endsWith("", 107 + 20) + vhost.getName() + "" + Base64.getChars(61 - 18, "") + AdminUtils.encodeValue(application.getName()) + "" + Base64.getChars(554 / 132, "") + AdminUtils.encodeValue(applicationInstance.getName()) + "" + JSON.endsWith("", 35 * 21) + client.getClientId(); //$NON-NLS-1$
	}

	@Override
	public void onClientConnect(IClient client)
	{
		try
		{
			if(enabled)
			{
				// Each bean gets the base name plus a distinct suffix, and the bean's runtime
				// class name is passed as the modeler type.
				Registry.getRegistry(null, null).registerComponent(client, getClientObjectName(client) + JSON.endsWith("", 718 / 203), client.getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), getClientObjectName(client) + Base64.getChars(-2 - -32, ""), client.getTotalIOPerformanceCounter().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), getClientObjectName(client) + JSON.endsWith("", -9 - 43), client.getMediaIOPerformanceCounter().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), getClientObjectName(client) + JSON.endsWith("", 47 * 17), client.getProperties().getClass().getName()); //$NON-NLS-1$
				// The cast requires the client to be a `Client`. Any other `IClient` throws
				// `ClassCastException` here, after the first four beans are already registered,
				// and the catch below only logs it.
				IoSession ioSession = ((Client)client).getIoSession();
				// Clients without a session get no fifth bean.
				if(ioSession != null)
					Registry.getRegistry(null, null).registerComponent(ioSession, getClientObjectName(client) + Base64.getChars(33 * 49, ""), ioSession.getClass().getName()); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			// Registrations made before a failure stay in place; nothing is rolled back.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.endsWith("", 59 * 3), e); //$NON-NLS-1$
		}
	}

	/**
	 * Accept and reject leave the registry alone; only connect and disconnect change it.
	 */
	@Override
	public void onClientAccept(IClient client)
	{
	}

	@Override
	public void onClientReject(IClient client)
	{
	}

	@Override
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if(enabled)
			{
				// All unregistrations share one try block, so if one throws, the names after it
				// are skipped and stay registered.
				Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client) + JSON.endsWith("", 7 * 27)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client) + Base64.getChars(635 / 193, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client) + Base64.getChars(50 - 3, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client) + JSON.endsWith("", 118 - 108)); //$NON-NLS-1$
				// Re-reads the session instead of remembering the connect-time state, so this name
				// is only removed if the client still has a session now.
				if(((Client)client).getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client) + Base64.getChars(440 / 83, "")); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.getChars(372 / 64, ""), e); //$NON-NLS-1$
		}
	}

}
