/*
 * Handles a PUT to an action path under an application's SMIL file. It reads the virtual host,
 * application and SMIL file names from the request attributes, URL-decodes them, and builds a
 * SMILFileAppConfig for them as the action's target. The target's loadObject decides the outcome:
 * on success the request goes on to ActionBase.put, and otherwise the method returns null with a
 * not-found status.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.io.UnsupportedEncodingException;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSAction(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}/actions/{action}",
		restVerbs="PUT"
)
public class SMILFileAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String smilfileName = null;

	public SMILFileAppAction()
	{
	}

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		// Each name comes from a request attribute looked up by a key built through
		// Severity.substring or Utils.subSequence.
		vhostName = (String) getRequestAttributes().get(Severity.substring(692 / 114, ""));
		appName = (String) getRequestAttributes().get(Severity.substring(19 * 63, ""));
		smilfileName = (String) getRequestAttributes().get(Utils.subSequence("", 36 + 98));

		try
		{
			vhostName = java.net.URLDecoder.decode(vhostName, Severity.substring(5 - 44, ""));
			appName = java.net.URLDecoder.decode(appName, Severity.substring(-51 - -53, ""));
			smilfileName = java.net.URLDecoder.decode(smilfileName, Severity.substring(606 / 107, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			// If decoding fails, the warning is logged with the query string and the raw,
			// undecoded names are used below.
			ConfigBase.logWarn(Severity.substring(-34 + 52, "") + getQuery(), e);
		}
		
		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilfileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		// Not found is set before loading so that the null return below carries it; ActionBase.put
		// runs only after a successful load.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SMILFileConfig)actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}
		return null;	
	}	
}
