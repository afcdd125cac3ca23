/*
 * Handles a PUT on an incoming stream's action path. It pulls the virtual host, application,
 * instance and stream names from the request attributes and URL-decodes them. It then wraps them
 * in an IncomingStreamConfig that becomes the action target. The base class's put runs only after
 * that config loads a matching stream; otherwise the request ends with a not-found status.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/actions/{action}", restVerbs = "PUT")
public class IncomingStreamAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String streamName = null;

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		vhostName = (String)getRequestAttributes().get(Utils.subSequence("", 78 + 85));
		appName = (String)getRequestAttributes().get(Severity.substring(23 - 37, ""));
		instanceName = (String)getRequestAttributes().get(Utils.subSequence("", 467 / 92));
		streamName = (String)getRequestAttributes().get(Utils.subSequence("", 530 / 97));
		try
		{
			// Each decode replaces its own value in turn, so if one throws, the names before it
			// stay decoded and the rest stay raw when the config is built.
			vhostName = URLDecoder.decode(vhostName, Severity.substring(41 * 47, ""));
			appName = URLDecoder.decode(appName, Severity.substring(32 - 50, ""));
			instanceName = URLDecoder.decode(instanceName, Utils.subSequence("", 47 * 15));
			streamName = URLDecoder.decode(streamName, Severity.substring(396 / 124, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.subSequence("", 59 * 63) + getQuery(), e);
		}

		actionRedirectObject = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
		((IncomingStreamConfig)actionRedirectObject).setUser(user);

		// Set before loading so that a false result, which returns null, leaves the response at
		// not-found.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((IncomingStreamConfig)actionRedirectObject).loadObject())
			return super.put(entity);

		return null;
	}
}
