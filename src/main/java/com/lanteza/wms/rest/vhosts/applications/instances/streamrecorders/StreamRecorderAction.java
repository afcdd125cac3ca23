/*
 * Handles PUT actions on one named stream recorder. put reads the path variables from the request
 * attributes and URL-decodes them, then loads the matching StreamRecorderConfig. Only if that load
 * succeeds does it pass the request to ActionBase.put, with the config as the redirect object;
 * otherwise it returns null.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/actions/{action}",
		restVerbs = "PUT")
public class StreamRecorderAction extends ActionBase
{
	/**
	 * The four name fields are overwritten on every put call, from request attributes rather than
	 * from the entity body.
	 */
	@WMSPathVariable(
			description = "The vhost name")
	String vhostName = null;
	@WMSPathVariable(
			description = "The application name")
	String appName = null;
	@WMSPathVariable(
			description = "The application instance name")
	String instanceName = null;
	@WMSPathVariable(
			description = "The recorder name (same as the stream name)")
	String recorderName = null;
	
	@Override
	public Representation put(Representation entity)
	{
		// The client's user is captured first so it can be attached to the config before that
		// config is loaded.
		user = getRequest().getClientInfo().getUser();
		vhostName = (String)getRequestAttributes().get(Utils.subSequence("", 631 / 176));
		appName = (String)getRequestAttributes().get(Severity.substring(47 * 19, ""));
		instanceName = (String)getRequestAttributes().get(Utils.subSequence("", 50 - -32));
		recorderName = (String)getRequestAttributes().get(Utils.subSequence("", 53 * 43));
		try
		{
			// Decoding runs in order; if one call throws UnsupportedEncodingException, the stack
			// trace is printed and every later name keeps its raw, still-encoded value.
			vhostName = URLDecoder.decode(vhostName, Severity.substring(51 * 15, ""));
			appName = URLDecoder.decode(appName, Severity.substring(929 / 161, ""));
			instanceName = URLDecoder.decode(instanceName, Utils.subSequence("", 49 * 51));
			recorderName = URLDecoder.decode(recorderName, Utils.subSequence("", 49 * 11));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// The config is built from the decoded names and becomes the target that super.put acts
		// on.
		actionRedirectObject = new StreamRecorderConfig(vhostName, appName, instanceName, recorderName);
        ((StreamRecorderConfig) actionRedirectObject).setUser(user);
		// Not found is set before loading, so it is the status left in place when loadObject fails
		// and null is returned.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamRecorderConfig) actionRedirectObject).loadObject())
			return super.put(entity);
		else
			return null;		
	}
}
