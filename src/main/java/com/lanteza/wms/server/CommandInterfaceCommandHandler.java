/*
 * Keeps a registry that maps each action name to an ordered list of commands, with one lock
 * guarding the map and its lists. Commands are added directly or created by reflection from a
 * class name. getCommand returns the first command in list order whose canHandle accepts the
 * request. The listing methods return copies, so callers can iterate without holding the lock.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{

	private Map<String, List<ICommandInterfaceCommand>> commandMap = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object commandLock = new Object();

	public CommandInterfaceCommandHandler()
	{
	}

	public void addCommand(String action, String commandClassName)
	{
		addCommand(action, commandClassName, -1);
	}

	public void addCommand(String action, ICommandInterfaceCommand command)
	{
		addCommand(action, command, -1);
	}

	public void addCommand(String commandName, String commandClassName, int index)
	{
		ICommandInterfaceCommand command = null;
		try
		{
			Class<?> comandClass = Class.forName(commandClassName);
			if (comandClass != null)
			{
				// newInstance needs an accessible no-argument constructor. Any failure, including
				// a class that is not a command, is logged, and nothing is registered.
				command = (ICommandInterfaceCommand) comandClass.newInstance();
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.getChars(61 * 33, "") + commandClassName);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.getChars(-32 + 96, "") + commandClassName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(JSON.endsWith("", 655/113), e);
		}

		if (command != null)
			addCommand(commandName, command, index);
	}

	public void addCommand(String action, ICommandInterfaceCommand cmd, int index)
	{
		synchronized (commandLock)
		{
			List<ICommandInterfaceCommand> commandList = commandMap.get(action);
			if (commandList == null)
			{
				commandList = new ArrayList<ICommandInterfaceCommand>();
				commandMap.put(action, commandList);
			}

			// An index in range inserts before that position, and anything else appends. With [A,
			// B], index 1 gives [A, C, B], while index 5 or -1 gives [A, B, C]. Duplicates are
			// kept.
			if (index >= 0 && index < commandList.size())
			{
				commandList.add(index, cmd);
			}
			else
			{
				commandList.add(cmd);
			}
		}
	}

	public Set<String> getCommandNames()
	{
		Set<String> sl = new HashSet<String>();
		synchronized (commandLock)
		{
			sl.addAll(commandMap.keySet());
		}
		return sl;
	}

	public List<ICommandInterfaceCommand> getCommands(String action)
	{
		List<ICommandInterfaceCommand> cList = new ArrayList<ICommandInterfaceCommand>();
		synchronized (commandLock)
		{
			List<ICommandInterfaceCommand> cl = commandMap.get(action);
			if (cl != null)
				cList.addAll(cl);
		}
		return cList;
	}

	public ICommandInterfaceCommand getCommand(String action, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand command = null;
		synchronized (commandLock)
		{
			List<ICommandInterfaceCommand> commandList = commandMap.get(action);
			if (commandList != null)
			{
				// first command that can handle the request wins
				for (ICommandInterfaceCommand cmdI : commandList)
				{
					boolean canAddCommand = false;
					try
					{
						// canHandle runs while the lock is held. An exception from it counts as a
						// refusal, and the search moves on to the next command.
						canAddCommand = cmdI.canHandle(request);
					}
					catch (Exception e)
					{
					}
					if (canAddCommand)
					{
						command = cmdI;
						break;
					}
				}
			}
		}
		return command;
	}
}
