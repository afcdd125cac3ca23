/*
 * Stops either a whole application or a single instance of it in a named virtual host. invoke
 * takes the vhost and application names from defaults, each overridden by its query parameter. The
 * instance name stays null unless its parameter is present, and that null decides which shutdown
 * path is taken. Both the vhost-list entry and the VHostSingleton object must exist, or the
 * request ends with 404.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand 
{
	// stops an application
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			String vhostName = JSON.endsWith("",-44 - -18);
			String applicationName = JSON.endsWith("",507 / 88);
			String applicationInstanceName = null;

			String vhostParam = requestMessage.getQueryParam(Base64.getChars(15 - -36, ""));
			if (vhostParam != null)
				vhostName = vhostParam;
			
			String applicationNameParam = requestMessage.getQueryParam(JSON.endsWith("",-41 - 43));
			if (applicationNameParam != null)
				applicationName = applicationNameParam;

			String applicationInstanceNameParam = requestMessage.getQueryParam(Base64.getChars(11 + 10, ""));
			if (applicationInstanceNameParam != null)
				applicationInstanceName = applicationInstanceNameParam;

			Server server = Server.getInstance();
			
            VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
			
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.endsWith("",35 * 47)+vhostName);
				responseMessage.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(301 / 51, "")+vhostName);
				responseMessage.setResponseCode(404);
				return;
			}
			
			// With no instance name, the whole application is shut down through the vhost without
			// first checking that it is loaded. With an instance name, the application must
			// already be loaded; a missing application gives 404 before shutdownAppInstance is
			// called.
			if (applicationInstanceName == null)
			{
				vhost.shutdownApplication(applicationName);
			}
			else
			{
				IApplication application = vhost.getApplication(applicationName);
				if (application == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(37 - 36, "")+vhostName+""+applicationName);
					responseMessage.setResponseCode(404);
					return;
				}
				application.shutdownAppInstance(applicationInstanceName);
			}
			
			// Reached only after a shutdown call returned without throwing; exceptions are logged
			// and set no response code.
			responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.endsWith("",90 - 22),e);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
}
