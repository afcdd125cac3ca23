/*
 * Registers each media stream of one virtual host, application and application instance in the
 * commons-modeler JMX registry when it is created, and unregisters it when it is destroyed. Four
 * beans share a base name from `getStreamObjectName`, each with its own suffix: the stream itself,
 * its media IO performance object, its properties, and its player when it has one. The `enabled`
 * flag, read once in the constructor from the server's admin object list, gates both callbacks.
 * Exceptions are logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String MEDIASTREAM_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars(99 - 18, "").toLowerCase()); //$NON-NLS-1$
	}

	/**
	 * The name ends with the stream's source converted to text. When the stream has a client, the
	 * client id and fixed text go in front of it, so the same source on two clients yields two
	 * different names.
	 */
	private final String getStreamObjectName(IMediaStream stream)
	{
		String streamName = stream.getSrc() + ""; //$NON-NLS-1$
		IClient client = stream.getClient();
		// Without a client the source alone ends the name, so the name depends only on the source
		// and the scope fields.
		if(client != null)
			streamName = client.getClientId() + "" + streamName; //$NON-NLS-1$
		// Application and instance names are encoded; the vhost name and the stream part are
		// appended as they are.
		return JSON.endsWith("", 57 * 47) + vhost.getName() + "" + Base64.getChars(44 - -58, "") + AdminUtils.encodeValue(application.getName()) + "" + Base64.getChars(-1 - -46, "") + AdminUtils.encodeValue(applicationInstance.getName()) + "" + JSON.endsWith("", -35 - 25) + streamName; //$NON-NLS-1$
	}

	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if(enabled)
			{
				// Computed once, so all of this stream's beans share exactly one base name.
				String objectName = getStreamObjectName(stream);

				Registry.getRegistry(null, null).registerComponent(stream, objectName + Base64.getChars(59 * 15, ""), stream.getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), objectName + Base64.getChars(127 - 14, ""), stream.getMediaIOPerformance().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), objectName + JSON.endsWith("", 35 + 56), stream.getProperties().getClass().getName()); //$NON-NLS-1$

				// The player is optional, so streams without one get only three beans.
				IMediaStreamPlay player = stream.getPlayer();
				if(player != null)
					Registry.getRegistry(null, null).registerComponent(player, objectName + Base64.getChars(55 * 61, ""), player.getClass().getName()); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.endsWith("", 891 / 194), e); //$NON-NLS-1$
		}
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if(enabled)
			{
				// Destroy rebuilds the name from the stream's current source and client. These
				// must still match their create-time values for the unregistrations to find the
				// beans.
				String objectName = getStreamObjectName(stream);

				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.getChars(22 + 14, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.getChars(547 / 96, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.endsWith("", -28 - -38)); //$NON-NLS-1$
				// Re-reads the player; the player bean's name is removed only if a player is still
				// attached at destroy time.
				if(stream.getPlayer() != null)
					Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.endsWith("", 23 * 23)); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.endsWith("", 63 * 41), e); //$NON-NLS-1$
		}
	}
}
