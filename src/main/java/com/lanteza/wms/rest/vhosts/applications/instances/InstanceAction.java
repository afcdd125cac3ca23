/*
 * Handles a PUT to an application instance's action path. It reads the vhost, application and
 * instance names from the request, URL-decodes them and loads an InstanceConfig for them. Only
 * when that load succeeds does it pass the request to the base action handler. In trade-show mode
 * the lookup is skipped and the base handler runs directly.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/actions/{action}", restVerbs = "PUT")
public class InstanceAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	
	@Override
	public Representation put(Representation entity)
	{
		boolean success = true;
		
		if(!inTradeShowMode)
		{
			user = getRequest().getClientInfo().getUser();
	
			vhostName = (String) getRequestAttributes().get(Severity.substring(68 - 9, ""));
			appName = (String) getRequestAttributes().get(Severity.substring(83 + 63, ""));
			instanceName = (String) getRequestAttributes().get(Severity.substring(31 - -42, ""));
			
	        try
	        {
	        	vhostName = URLDecoder.decode(vhostName, Utils.subSequence("", -45 - -23));
	        	appName = URLDecoder.decode(appName, Utils.subSequence("", 2 + 124));
	        	instanceName = URLDecoder.decode(instanceName, Utils.subSequence("", -41 - 43));
	        }
	        catch(UnsupportedEncodingException e1)
	        {
				// If decoding fails, the warning is logged and any name not yet decoded keeps its
				// raw, still-encoded value.
				ConfigBase.logWarn(Severity.substring(1069 / 195, "") + instanceName, e1);
	        }
			
			// create the standard REST config object
			actionRedirectObject = new InstanceConfig(vhostName, appName, instanceName);
			((InstanceConfig)actionRedirectObject).setUser(user);

			// Not-found is set before loading so that it remains the response status when
			// loadObject returns false and this method returns null.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			
			success = ((InstanceConfig)actionRedirectObject).loadObject();
		}

		// The base put runs only when the instance was found, or in trade-show mode, where success
		// keeps its initial true.
		if(success)
			return super.put(entity);
		
		return null;
	}

}
