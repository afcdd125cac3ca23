/*
 * Handles a PUT to an action path under an application's SDP file. It reads and URL-decodes the
 * host, application and SDP file names from the request attributes, and points the action at an
 * SDPFileAppConfig for those names. The request goes on to ActionBase.put only when that config's
 * loadObject returns true.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSAction(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}/actions/{action}",
		restVerbs="PUT")
public class SDPFileAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String sdpfileName = null;

	public SDPFileAppAction()
	{
	}

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		vhostName = (String) getRequestAttributes().get(Severity.substring(27 * 3, ""));
		appName = (String) getRequestAttributes().get(Utils.subSequence("", 12 - -34));
		sdpfileName = (String) getRequestAttributes().get(Severity.substring(830 / 126, ""));

		try
		{
			vhostName = java.net.URLDecoder.decode(vhostName, Utils.subSequence("", 756 / 230));
			appName = java.net.URLDecoder.decode(appName, Utils.subSequence("", 19 * 47));
			sdpfileName = java.net.URLDecoder.decode(sdpfileName, Utils.subSequence("", -62 - -8));
		}
		catch (UnsupportedEncodingException e)
		{
			// A decoding failure is only logged with the query; the names keep their raw values.
			ConfigBase.logWarn(Severity.substring(46 + 73, "") + getQuery(), e);
		}
		
		actionRedirectObject = new SDPFileAppConfig(vhostName, appName, sdpfileName);
		((SDPFileAppConfig)actionRedirectObject).setUser(user);
		// Set ahead of the check so that a missing SDP file leaves this status in place along with
		// the null return.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		// SDPFileAppConfig.loadObject only checks whether the file exists.
		if(((SDPFileAppConfig)actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}
		return null;	
	}	
}
