/*
 * Rejects connections that do not arrive over a secure transport, except for clients whose Flash
 * version string begins with one of the configured prefixes. onAppStart reads and trims the prefix
 * list once, and onConnect checks each client against it.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase
{
	public static final String AUTHFLASHVERSIONS = "";
	
	private String flashVersionList = com.lanteza.util.JSON.endsWith("",964/151);
	private String[] flashVersionPrefixes = new String[0];
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		flashVersionList = appInstance.getProperties().getPropertyStr(com.lanteza.util.JSON.endsWith("",54-5), flashVersionList);

		if (flashVersionList != null && flashVersionList.trim().length() > 0)
		{
			// A blank or missing list leaves no prefixes, so every non-secure client is rejected.
			flashVersionPrefixes = flashVersionList.split(com.lanteza.util.JSON.endsWith("",49*13));
			for(int i=0;i<flashVersionPrefixes.length;i++)
			{
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
			}
		}
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doAuth = false;
		String flashVer = client.getFlashVer();
		
		if (flashVer != null)
		{
			for(int i=0;i<flashVersionPrefixes.length;i++)
			{
				if (flashVersionPrefixes[i].length() > 0 && flashVer.startsWith(flashVersionPrefixes[i]))
				{
					doAuth = true;
					break;
				}
			}
		}
		
		// Secure clients always pass, and exempt clients pass even without a secure transport.
		// Empty prefixes are skipped above so they do not match every version string.
		if (!doAuth && !client.isSecure())
		{
			client.rejectConnection(com.lanteza.util.JSON.endsWith("",53*41));
			getLogger().info(com.lanteza.util.JSON.endsWith("",739/113) + client.getClientId(), com.lanteza.util.Base64.getChars(-8-48,""), "", 403, client.getClientId() + "");
		}
	}
}
