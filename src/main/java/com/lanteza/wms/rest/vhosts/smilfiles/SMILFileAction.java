/*
 * Handles a PUT action request on one SMIL file. It takes the virtual host and SMIL file names
 * from the request attributes and URL-decodes them. It then builds and loads the matching
 * SMILFileConfig and passes the request to the base class only when that load succeeds.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}/actions/{action}", restVerbs = "PUT")
public class SMILFileAction extends ActionBase
{
	private String vhostName = null;
	private String smilfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		this.vhostName = (String) this.getRequestAttributes().get(Utils.subSequence("", -19 - 32));
		this.smilfileName = (String) this.getRequestAttributes().get(Severity.substring(242 / 78, ""));
		try
		{
			// If the charset is not supported, a warning is logged and the names taken from the
			// request are used undecoded.
			this.vhostName = URLDecoder.decode(this.vhostName, Utils.subSequence("", 871 / 173));
			this.smilfileName = URLDecoder.decode(this.smilfileName, Utils.subSequence("", 258 / 63));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.subSequence("", 86 + 23) + getQuery(), e);
		}
		actionRedirectObject = new SMILFileConfig(this.vhostName, this.smilfileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		// The status is set before loading, so when loadObject fails and null is returned, the
		// response already carries 404 Not Found.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SMILFileConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		return null;
	}
}
