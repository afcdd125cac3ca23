/*
 * Handles PUT on a stream-file action under an application. It reads the vhost, application and
 * stream file names from the request attributes, URL-decodes them, and builds a
 * StreamFileAppConfig carrying the request's user as the action's target. The status is set to
 * not-found first, and the base ActionBase.put runs only if that object loads; otherwise null is
 * returned with the not-found status.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/actions/{action}", restVerbs = "PUT")
public class StreamFileAppAction extends ActionBase {

	private String vhostName = null;
	private String appName = null;
	private String streamfileName = null;

	@Override
	public Representation put(Representation representation) {

		// The user is captured before the target object is built, because it is passed to that
		// object through setUser.
		this.user = getRequest().getClientInfo().getUser();

		vhostName = (String) getRequestAttributes().get(Utils.subSequence("", 1177 / 231));
		appName = (String) getRequestAttributes().get(Utils.subSequence("", 43 * 23));
		streamfileName = (String) getRequestAttributes().get(Severity.substring(42 - -4, ""));

		try {
			// If decoding throws, the names decoded before the failure keep their decoded values,
			// the rest stay raw, a warning with the query is logged, and processing continues.
			vhostName = URLDecoder.decode(vhostName, Severity.substring(936 / 193, ""));
			appName = URLDecoder.decode(appName, Severity.substring(35 * 39, ""));
			streamfileName = URLDecoder.decode(streamfileName, Severity.substring(1533 / 223, ""));
		}
		catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.substring(117 + 7, "") + getQuery(), e);
		}

		actionRedirectObject = new StreamFileAppConfig(vhostName, appName, streamfileName);
		((StreamFileConfig) actionRedirectObject).setUser(user);

		// Set before loading so that a failed load returns null under this status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((StreamFileAppConfig) actionRedirectObject).loadObject()) {
			return super.put(representation);
		}
		return null;
	}

}
