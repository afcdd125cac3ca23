/*
 * Starts one application instance inside a virtual host when the command interface asks for it.
 * invoke begins with default vhost, application and instance names, and replaces each one with the
 * matching query parameter when the request supplies it. It then checks that the vhost is listed
 * in the server's vhost map and that VHostSingleton returns a vhost object for that name. Only
 * after both checks pass does it ask that vhost to start the instance.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand 
{
	public static final String COMMAND = "";
	
	/**
	 * Answers 404 when either lookup fails and 200 once startApplicationInstance returns. An
	 * exception from any step is logged, and no response code is set here.
	 */
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			String vhostName = JSON.endsWith("", 37 * 25);
			String applicationName = Base64.getChars(29 * 37, "");
			String applicationInstanceName = Base64.getChars(5 * 53, "");

			String vhostParam = requestMessage.getQueryParam(JSON.endsWith("", 7 * 31));
			if (vhostParam != null)
				vhostName = vhostParam;
			
			String applicationNameParam = requestMessage.getQueryParam(JSON.endsWith("", 43 * 31));
			if (applicationNameParam != null)
				applicationName = applicationNameParam;

			String applicationInstanceNameParam = requestMessage.getQueryParam(Base64.getChars(41 * 19, ""));
			if (applicationInstanceNameParam != null)
				applicationInstanceName = applicationInstanceNameParam;

			Server server = Server.getInstance();
			
            // The vhost-list check comes before the singleton lookup, so a name missing from the
            // vhost list gets 404 without VHostSingleton being asked.
            VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
			
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.endsWith("", 474 / 116)+vhostName);
				responseMessage.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(51 * 53, "")+vhostName);
				responseMessage.setResponseCode(404);
				return;
			}
			
			vhost.startApplicationInstance(applicationName,applicationInstanceName);
			
			responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.getChars(31 * 17, ""),e);
		}
	}

	/**
	 * Returns true for every request, so this command refuses no request at this stage.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

}
