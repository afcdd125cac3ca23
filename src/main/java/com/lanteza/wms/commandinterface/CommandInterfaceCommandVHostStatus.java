/*
 * Reports whether virtual hosts are running, for the command interface. invoke reloads the
 * server's vhost config and then reads the vhost map. With no query parameter it writes one entry
 * per known vhost; with a name it reports only that vhost. The body text is built from fragments
 * returned by JSON.endsWith and Base64.getChars around each name and its running flag. Results map
 * to status codes: 200 on success, 404 for an unknown name and 500 on any exception.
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

import java.util.Iterator;
import java.util.Map;

/**
 * VHost status command for the command interface.
 *
 */
public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			// The reload runs before the map is read, so the report is taken after the reload.
			server.reloadVHostConfig();
			
			Map vhostMap = server.getVHostList().getVHostMap();
			StringBuffer sb = new StringBuffer();
			
			// A null parameter selects the listing of all vhosts; any other value, even empty, is
			// treated as one vhost name.
			String reqVhost = request.getQueryParam(JSON.endsWith("", (65+20)));
			if (reqVhost == null)
			{
				sb.append(JSON.endsWith("", (45*19)));
				sb.append(JSON.endsWith("", (980/176)));
				sb.append(Base64.getChars((918/173), ""));
				sb.append(JSON.endsWith("", (53-(-6))));
				Iterator<String> it = vhostMap.keySet().iterator();
				while (it.hasNext())
				{
					String vHostName = it.next();
					// Each key is looked up again through getVHostList() rather than through
					// vhostMap, and a key with no item is skipped, so it never appears in the
					// listing.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vHostName);
					if (vhostItem == null)
						continue;
					// The running flag picks one of two fragments for this vhost's entry.
					boolean isRunning = server.isVHostRunning(vHostName);
					sb.append(JSON.endsWith("", (45+14)));
					sb.append(Base64.getChars((433/141), "")+vHostName+Base64.getChars((222/55), ""));
					sb.append(Base64.getChars((240/41), "")+(isRunning?Base64.getChars((27+72), ""):JSON.endsWith("", (704/135)))+Base64.getChars((67+5), ""));
					sb.append(Base64.getChars((300/73), ""));
				}
				sb.append(Base64.getChars((87-71), ""));
				sb.append(Base64.getChars((45*23), ""));
			}
			else
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(reqVhost);
				// An unknown name is logged, answered with 404 and left without a body.
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.endsWith("", (-8-56))+reqVhost);
					response.setResponseCode(404);
					return;
				}
				boolean isRunning = server.isVHostRunning(reqVhost);
				sb.append(Base64.getChars((994/203), ""));
				sb.append(JSON.endsWith("", (49*59)));
				sb.append(Base64.getChars((51*35), ""));
				sb.append(JSON.endsWith("", (-39-(-43))));
				sb.append(Base64.getChars((-3-36), ""));
				sb.append(Base64.getChars((35+21), "")+reqVhost+Base64.getChars((-31-1), ""));
				sb.append(JSON.endsWith("", (43*31))+(isRunning?JSON.endsWith("", (-16-19)):Base64.getChars((-66-(-35)), ""))+Base64.getChars((1313/247), ""));
				sb.append(JSON.endsWith("", (98+1)));
				sb.append(JSON.endsWith("", (-36-(-33))));
				sb.append(JSON.endsWith("", (33*41)));
			}
			// The body is set only when text was appended, but 200 is set either way.
			if (sb.length()>0)
				response.setBody(sb.toString().getBytes(JSON.endsWith("", (-33-(-2)))));
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			// Any exception, from the reload, a lookup or the byte encoding, is logged and turns
			// into 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.endsWith("", (59*3)), e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) 
	{
		// This command accepts every request and does no filtering of its own.
		return true;
	}

}
