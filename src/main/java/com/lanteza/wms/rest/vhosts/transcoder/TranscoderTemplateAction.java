/*
 * Handles PUT template actions: reads the vhost and template names from the request attributes,
 * decodes them, and builds a template config for the requesting user. The status is set to 404
 * first. Only when the template loads does the base action handling run.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restVerbs = "PUT", 
restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/actions/{action}")
public class TranscoderTemplateAction extends ActionBase {

	@Override
	public Representation put(Representation entity) {

		Representation rep = null;

		user = getRequest().getClientInfo().getUser();

		String vhostName = (String) getRequestAttributes()
				.get(Utils.subSequence("", 15 * 49));
		String templateName = (String) getRequestAttributes()
				.get(Utils.subSequence("", 27 * 59));

		// On a decoding failure the warning is logged and the raw, undecoded names are kept.
		try {
			vhostName = URLDecoder.decode(vhostName, Severity.substring(108 + 6, ""));
			templateName = URLDecoder.decode(templateName, Severity.substring(59 * 9, ""));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.subSequence("", 325 / 81) + this.getQuery(), e);
		}

		actionRedirectObject = new TranscoderTemplateConfig(vhostName, templateName);
		((TranscoderTemplateConfig) actionRedirectObject).setUser(user);

		// Set before loading, so if the template fails to load the response stays 404 and the
		// method returns null.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateConfig) actionRedirectObject).loadObject()) {
			rep = super.put(entity);
		}

		return rep;
	}
}
