/*
 * Handles a PUT to a stream group's action URL. It reads the vhost, application, instance and
 * group names from the request attributes and URL-decodes them. It then builds a StreamGroupConfig
 * for them and passes the request on to ActionBase.put only if that group is found in the running
 * instance. Otherwise it returns null with a 404 status.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}/actions/{action}",
		restVerbs="PUT"
)

public class StreamGroupAction extends ActionBase {
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String groupName = null;
	
	@Override
	public Representation put(Representation entity) 
	{
		// The client's user is kept so it can be attached to the config built below.
		user = getRequest().getClientInfo().getUser();
		
		vhostName = (String)this.getRequestAttributes().get(Utils.subSequence("", 32 - 29));
		appName = (String)this.getRequestAttributes().get(Severity.substring(1061 / 234, ""));
		instanceName = (String)this.getRequestAttributes().get(Severity.substring(-2 - -62, ""));
		groupName = (String)this.getRequestAttributes().get(Utils.subSequence("", 812 / 145));
		
		// If a decode fails partway, names already decoded keep their decoded form and the rest
		// stay as received. The warning is logged and processing continues.
		try {
			vhostName = URLDecoder.decode(vhostName, Utils.subSequence("", 115 - 62));
			appName = URLDecoder.decode(appName, Utils.subSequence("", 126 + 120));
			instanceName = URLDecoder.decode(instanceName, Severity.substring(961 / 187, ""));
			groupName = URLDecoder.decode(groupName, Severity.substring(53 - 48, ""));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.subSequence("", 11 * 51) + getQuery(), e);
		}
		
		this.actionRedirectObject = new StreamGroupConfig(this.vhostName, this.appName, this.instanceName, this.groupName);
		((StreamGroupConfig)this.actionRedirectObject).setUser(user);

		// The status is set before loading, so a failed group lookup returns null with 404 already
		// in place.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((StreamGroupConfig)this.actionRedirectObject).loadObject())
			return super.put(entity);

		return null;
	}

}
