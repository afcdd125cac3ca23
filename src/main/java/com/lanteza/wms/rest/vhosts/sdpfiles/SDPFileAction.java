/*
 * Handles PUT actions on one SDP file. The vhost and file names are taken from the request
 * attributes and URL-decoded. They are used to build an SDPFileConfig that carries the caller and
 * becomes the redirect target for the base action handling.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}/actions/{action}",
		restVerbs = "PUT")
public class SDPFileAction extends ActionBase {

	private String vhostName = null;
	private String sdpFileName = null;
	
	public SDPFileAction() {
		super();
	}
	
	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		vhostName = (String)getRequestAttributes().get(Utils.subSequence("", 29 * 39));
		sdpFileName = (String)getRequestAttributes().get(Severity.substring(120 - 93, ""));
		try {
			vhostName = URLDecoder.decode(vhostName, Utils.subSequence("", 74 - 54));
			sdpFileName = URLDecoder.decode(sdpFileName, Severity.substring(20 - -20, ""));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.substring(120 + 37, "")+getQuery(), e);
		}
		actionRedirectObject = new SDPFileConfig(vhostName, sdpFileName);
		((SDPFileConfig)actionRedirectObject).setUser(user);
		
		// Set before loading so that a missing file ends the request as not found with a null
		// body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SDPFileConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		
		return null;
	}

}
