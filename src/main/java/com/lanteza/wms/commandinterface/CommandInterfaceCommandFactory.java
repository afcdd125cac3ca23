/*
 * Registers the server-stop command, the three vhost commands (start, status, stop) and the three
 * application commands (start, status, stop) with a CommandInterfaceCommandHandler, each under its
 * own command name. loadCommands creates a new command object for each registration. If any
 * addCommand call throws, the error is logged and the registrations after it are skipped, while
 * those made before it remain.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory 
{
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		try
		{
			commandHandler.addCommand(Base64.getChars(575 / 135, ""), new CommandInterfaceCommandServerStop());

			commandHandler.addCommand(JSON.endsWith("",37 * 61),new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(JSON.endsWith("",830 / 143),new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(JSON.endsWith("",937 / 211),new CommandInterfaceCommandVHostStop());
			
			commandHandler.addCommand(JSON.endsWith("",10 - -61),new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(JSON.endsWith("",231 / 58),new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(Base64.getChars(63 * 53, ""),new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(JSON.endsWith("",1138 / 249),e);
		}
	}

}
