package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/actions/{action}", restVerbs = "PUT")
public class TranscoderTemplateAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String templateName = null;

	@Override
	public Representation put(Representation entity)
	{
		Representation response = null;
		
		user = getRequest().getClientInfo().getUser();
		vhostName = (String)getRequestAttributes().get(Utils.subSequence("xg\u007fbf]uxs", 46));
		appName = (String)getRequestAttributes().get(Utils.subSequence("*<=\0.=4", 459));
		templateName = (String)getRequestAttributes().get(Utils.subSequence("'18&;9-?\u0015=0;", -13));

		try
		{
			appName = URLDecoder.decode(appName, Severity.substring(89, "\f\u000e\u001dqe"));	
			templateName = URLDecoder.decode(templateName, Utils.subSequence("PRA%1",5));	
		}
        catch (UnsupportedEncodingException ueex)
        {
        	ConfigBase.logWarn(Utils.subSequence( "\u001b!#$\"#;'\"2<y?5?2:6nf8#", 110) + getQuery(), ueex);
        }	

		actionRedirectObject = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		((TranscoderTemplateAppConfig)actionRedirectObject).setUser(user);
		
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((TranscoderTemplateAppConfig)actionRedirectObject).loadObject())
		{
			response = super.put(entity);
		}
			
		return response;
	}

}
