package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderStreamNameGroups")
@WMSDescription(text = "Application Transcoder Stream Name Groups", get = "Retrieves the list of Transcoder Stream Name Groups for the specified Template", post = "Adds a Transcoder Stream Name Groups Configuration to the specified Template")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs = "GET,POST", xmlFilename = "")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{
	@XStreamOmitField
	protected String appName;
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public TranscoderStreamNameGroupsAppConfig()
	{
		String fieldName = Utils.subSequence("%56\t)$/",-60);
		addFieldForKeyMap(fieldName, fieldName);
	}

	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Utils.subSequence("dvwFhgn", 5), appName);
		initUrl();
		
		String fieldName = Utils.subSequence("zlmP~-$",315);
		addFieldForKeyMap(fieldName, fieldName);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence(",>?\u001e0?6", 77));
	}
	
	
	@Override
	public boolean loadObject()
	{
		
		TranscoderTemplateAppConfig template = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		template.loadObject();
		
		streamNameGroups.clear();
		
		for (TranscoderStreamNameGroupConfig group : template.getStreamNameGroups())
		{
			streamNameGroups.add(new ShortObject(group.groupName, restURI + "/" + group.groupName));

		}

		return true;
	}

	@Override
	public Representation post(Representation entity)	
	{
		TranscoderStreamNameGroupAppConfig obj = new TranscoderStreamNameGroupAppConfig();
		Representation response = obj.post(entity, getRequest());
		setStatus(obj.getStatus());

		if (((ConfigBase)obj).currentException != null)
		{
			getResponse().setEntity(((ConfigBase)obj).currentException.getXML(), MediaType.APPLICATION_XML);
		}
			
		return response;
	}	
		
	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.subSequence("rmit|Gkfi",4), vhostName);
		keyMap.put(Severity.substring(104, ")9:\u0005- +"), appName);
		keyMap.put(Utils.subSequence("#=4*7=);\u0011alg",247), templateName);
		String url = getUrl(keyMap, TranscoderStreamNameGroupsAppConfig.class);		
		return (TranscoderStreamNameGroupsAppConfig)getObjectFromREST(url, TranscoderStreamNameGroupsAppConfig.class, security);
	}		

}
