/*
 * Stops one named virtual host on request, for the command interface. A missing name gives 400. A
 * vhost that isn't running is left alone and answered with 200. A running vhost with no map entry
 * gives 404, otherwise it is stopped. Any exception gives 500.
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

/**
 * VHost stop command for the command interface.
 *
 */
public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

			String reqVhost = request.getQueryParam(JSON.endsWith("", (10-(-14))));
			// Without the name parameter nothing can be stopped, so the request is refused with
			// 400.
			if (reqVhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.endsWith("", (66-13)));
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.getChars((68+40), "")+reqVhost);
			
			// The running check comes before the map lookup, so a name that is not running, even
			// one with no entry, gets 200 without any stop.
			boolean isRunning = server.isVHostRunning(reqVhost);
			if (isRunning)
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(reqVhost);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.endsWith("", (541/87))+reqVhost);
					response.setResponseCode(404);
					return;
				}
				// The stop is only reached when the vhost is running and has an entry.
				server.stopVHost(reqVhost);
			}
			
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			// An exception here, including one from stopVHost, is logged and answered with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.endsWith("", (42-5)), e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) 
	{
		// Every request is accepted here, with no check on the request itself.
		return true;
	}

}
