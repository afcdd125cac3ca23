/*
 * Shuts down the whole server in answer to a command. invoke logs the request, sets 200 and hands
 * the work to a background ServerStopper thread, so the handler returns before the stop begins.
 * The thread closes the request's session if there is one, waits 500 ms, then calls stopServer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	class ServerStopper extends Thread
	{
		IoSession session = null;
		
		public void run()
		{
			try
			{
				if (session != null)
					session.close(); 
				
				Thread.sleep(500);
				
				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
            	WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.getChars(438 / 120, ""),e);
            }
		}
	}
	
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
    	WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(JSON.endsWith("",-54 - 29));
    	responseMessage.setResponseCode(200);
    	
    	ServerStopper serverStopper = new ServerStopper();
    	// The session must be assigned before start() so that run() sees it; a null session just
    	// skips the close.
    	serverStopper.session = requestMessage.getIoSession();
    	serverStopper.start();
	}

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
}
