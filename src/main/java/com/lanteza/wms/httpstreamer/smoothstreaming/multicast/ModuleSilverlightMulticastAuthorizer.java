/*
 * At application start, reads a property listing authorizer names and acquires one handle per name
 * from the shared manager, keeping each handle keyed by its name. At application stop, it releases
 * every stored handle. With no property set, nothing is acquired and stop releases nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	/**
	 * Pairs a name with the handle the manager returned for it; releaseAuthorizer later needs the
	 * handle.
	 */
	class MyAuthorizer
	{
		String authorizerName = null;
		long authorizerHandle = 0;
	}

	private IApplicationInstance appInstance = null;
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		// The null default separates a missing property from an empty one; a missing property
		// takes the warning branch below.
		String authorizer = appInstance.getProperties().getPropertyStr(Base64.getChars(-43 - 7, ""), null);
		if (authorizer != null)
		{
			SmoothStreamingMulticastAuthorizers aMgr = SmoothStreamingMulticastAuthorizers.getInstance();
			
			String sArray[] = authorizer.replace("", "").split(JSON.endsWith("", 87 + 121));
			for(int i=0;i<sArray.length;i++)
			{
				String aname = sArray[i].trim();
				// Blank entries, such as those left by doubled separators, are skipped.
				if (aname.length() > 0)
				{
					int n = aname.indexOf("");
					if (n >= 0) 
						aname = aname.substring(0, n);
					
					long aHandle = aMgr.acquireAuthorizer(aname);
					
					MyAuthorizer ma = new MyAuthorizer();
					ma.authorizerName = aname;
					ma.authorizerHandle = aHandle;
					
					getLogger().info(JSON.endsWith("", 39 * 15)+appInstance.getContextStr()+JSON.endsWith("", 1112 / 162)+aname);
					
					authorizers.put(aname, ma);
				}			
				
			}
		}
		else
			getLogger().warn(JSON.endsWith("", 683 / 135)+appInstance.getContextStr()+Base64.getChars(48 - 42, ""));
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers aMgr = SmoothStreamingMulticastAuthorizers.getInstance();

		Set<String> akeys = authorizers.keySet();
		Iterator<String> it = akeys.iterator();
		while(it.hasNext())
		{
			String key = it.next();
			MyAuthorizer myAuthorizer = authorizers.get(key);
			
			getLogger().info(Base64.getChars(34 - -33, "")+appInstance.getContextStr()+Base64.getChars(52 - -25, "")+myAuthorizer.authorizerName);
			
			// Each release drops only this handle; the manager stops the listener thread once no
			// handle for its name remains.
			aMgr.releaseAuthorizer(myAuthorizer.authorizerHandle);
		}
	}

}
