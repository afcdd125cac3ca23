/*
 * Starts a virtual host by name. invoke requires the vhost query parameter and answers 400 without
 * it. A vhost that is already running is left alone and still answered with 200. Otherwise the
 * vhost config is reloaded, a name still missing from the vhost map gets 404, and a listed vhost
 * is started. Any exception is logged and answered with 500, unlike the application commands,
 * which set no code on failure.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand 
{
	// command name
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			Server server = Server.getInstance();
			
			String vhostName = requestMessage.getQueryParam(JSON.endsWith("",-17 - 36));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(869 / 192, ""));
				responseMessage.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.getChars(15 * 55, "")+vhostName);
			
			// Repeated requests for a running vhost neither reload the config nor start the vhost
			// again; they only return 200.
			if (!server.isVHostRunning(vhostName))
			{
				// reload the vhost config before looking up the vhost
				server.reloadVHostConfig();
				
		        VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.endsWith("",121 + 56)+vhostName);
					responseMessage.setResponseCode(404);
					return;
				}
				
				// The name was checked against the freshly reloaded map, so a vhost added to the
				// config after startup can be started here.
				server.startVHost(vhostName);
			}
			
			responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars(-65 - -29, ""),e);
			responseMessage.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

}
