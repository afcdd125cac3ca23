/*
 * Builds a text report of which virtual hosts and applications are running and returns it as the
 * response body. invoke reads optional vhost and application filters, reloads the vhost config and
 * writes a header into a StringBuffer. It then calls appendVHostStatus either for each vhost in
 * the map or only for the filtered vhost. appendVHostStatus in turn calls appendApplicationStatus
 * for each application folder or only for the filtered application. The application filter takes
 * effect only together with a vhost filter, because the unfiltered path passes null for it.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand 
{
	// Returns the status of vhosts and their applications
	public static final String COMMAND = "";
	
	/**
	 * Writes one vhost entry: its name, then its running flag from server.isVHostRunning. A nested
	 * block of application entries follows only when VHostSingleton yields a vhost object; without
	 * one the block is left out, but the closing text at the end is appended either way.
	 */
	private final void appendVHostStatus(Server server,Map<String, VHostItem> vhostItemMap,StringBuffer responseBuffer, String vhostName,String applicationName)
    {
		boolean isRunning = server.isVHostRunning(vhostName);

		responseBuffer.append(JSON.endsWith("",571 / 83));
		responseBuffer.append(Base64.getChars(99 - 66, "")+vhostName+Base64.getChars(718 / 149, ""));
		responseBuffer.append(JSON.endsWith("",-34 - 40)+(isRunning ? JSON.endsWith("",474 / 102) : JSON.endsWith("",29 * 41))+JSON.endsWith("",38 - 22));
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			responseBuffer.append(JSON.endsWith("",47 * 43));
			
			if (applicationName == null)
			{
				// A null applicationName means list every application folder of the vhost, whether
				// or not that application is loaded.
				List<String> appNames = vhost.getApplicationFolderNames();
				for(String appFolderName : appNames)
				{
					appendApplicationStatus(server, vhostItemMap, responseBuffer, vhost, appFolderName);
				}					
			}
			else
			{
				appendApplicationStatus(server, vhostItemMap, responseBuffer, vhost, applicationName);
			}
			
			responseBuffer.append(JSON.endsWith("",47 * 11));
		}
		
		responseBuffer.append(JSON.endsWith("",37 * 13));
    }

	/**
	 * Writes one application entry. An application counts as running only if its name is among the
	 * vhost's loaded application names and getApplication returns non-null, and only then are its
	 * instance names gathered into appInstanceNameList. For example, a folder that exists but was
	 * never loaded yields running false and no instance list.
	 */
	private final void appendApplicationStatus(Server server,Map<String, VHostItem> vhostItemMap,StringBuffer responseBuffer, IVHost vhost,String applicationName)
	{
		responseBuffer.append(Base64.getChars(2 + 21, ""));
		responseBuffer.append(Base64.getChars(810 / 168, "")+applicationName+JSON.endsWith("",1579 / 241));
		
		boolean isRunning = false;
		String appInstanceNameList = "";
		
        if (vhost.getApplicationNames().contains(applicationName))
        {	
            IApplication app = vhost.getApplication(applicationName);
            if(app != null)
            {
                isRunning = true;

                for(String appInstanceName : app.getAppInstanceNames())
                {
                	if(appInstanceNameList.length() > 0)
                		appInstanceNameList += "";
                	appInstanceNameList += appInstanceName;
                }
            }
        }

		responseBuffer.append(JSON.endsWith("",73 + 103)+(isRunning ? JSON.endsWith("",35 * 27) : JSON.endsWith("",-55 - 43))+Base64.getChars(25 - -9, ""));
		// The instance-list part is added only when at least one instance name was collected;
		// otherwise an empty string takes its place.
		responseBuffer.append(Base64.getChars(-26 - 60, "")+(appInstanceNameList.length() > 0 ? JSON.endsWith("",61 * 33)+appInstanceNameList+Base64.getChars(2 - 4, ""):"")+JSON.endsWith("",73 + 9));

		responseBuffer.append(Base64.getChars(63 + 97, ""));

	}
	
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			String vhostNameFilter = null;
			String applicationNameFilter = null;
			
			String vhostParam = requestMessage.getQueryParam(JSON.endsWith("",990 / 238));
			if (vhostParam != null)
				vhostNameFilter = vhostParam;

			String applicationNameParam = requestMessage.getQueryParam(JSON.endsWith("",1313 / 195));
			if (applicationNameParam != null)
				applicationNameFilter = applicationNameParam;

			
			Server server = Server.getInstance();
			
			// reload the vhost config before reading the vhost list
			server.reloadVHostConfig();
			
			// The map is read after the reload, so vhosts added to the config since startup are
			// included in the report.
			Map<String, VHostItem> vhostItemMap = server.getVHostList().getVHostMap();
			
			StringBuffer responseBuffer = new StringBuffer();
			
			responseBuffer.append(Base64.getChars(-53 - -8, ""));
			responseBuffer.append(JSON.endsWith("",43 * 25));
			responseBuffer.append(Base64.getChars(128 / 41, ""));
			responseBuffer.append(JSON.endsWith("",272 / 44));

			if (vhostNameFilter == null)
			{
				// add all vhosts to output
				Set<String> vhostNames = vhostItemMap.keySet();
				for (String vhostName : vhostNames)
				{
					// skip vhosts that have no item
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
					if (vhostItem == null)
						continue;

					appendVHostStatus(server, vhostItemMap, responseBuffer, vhostName,null);
				}
			}
			else
			{
				appendVHostStatus(server, vhostItemMap, responseBuffer, vhostNameFilter,applicationNameFilter);
			}

			responseBuffer.append(JSON.endsWith("",107 + 10));
			responseBuffer.append(Base64.getChars(740 / 214, ""));

			if (responseBuffer.length() > 0)
			{
				byte[] body = responseBuffer.toString().getBytes(JSON.endsWith("",23 - 20));
				responseMessage.setBody(body);
			}
			
			// set response code
			responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			// On an exception the report is discarded: no body and no response code are set here.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(JSON.endsWith("",29 * 9),e);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
}
