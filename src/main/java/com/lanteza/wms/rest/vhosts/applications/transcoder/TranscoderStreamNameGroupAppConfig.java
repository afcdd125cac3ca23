package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderStreamNameGroup")
@WMSDescription(text = "Application Trancoder Stream Name Group", get = "Retrieves the specified Trancoder StreamNameGroup configuration", put = "Updates the specified Trancoder StreamNameGroup configuration", post = "Adds the specified Trancoder StreamNameGroup configuration", delete = "Deletes the specified Trancoder StreamNameGroup configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderStreamNameGroupAppConfig extends TranscoderStreamNameGroupConfig
{
	@XStreamOmitField
	protected String appName;
	
	public TranscoderStreamNameGroupAppConfig()
	{
		
	}
	
	public TranscoderStreamNameGroupAppConfig(String vhostName, String appName, String templateName, String groupName)
	{
		super(vhostName, templateName, groupName);
		this.appName = appName;
		addToStringKeyMap(Severity.substring(357, "$67\u0006('."), appName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(-20, "-=>\u00011<7"));
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	protected String getBaseDir()
    {
    	vhostName = getStringVariable(Severity.substring(1125, "3.(;=\u0004*!("));
    	appName = getStringVariable(Severity.substring(212, "5%&\u001994?"));
    	
    	String tmplBaseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
    	
    	Map<String, String> keyMap = new HashMap<String, String>();
    	keyMap.put(Severity.substring(7, "dgd$|cztn>f\u007f`:vyyl|bo2KVpsu"), vhostName);
    	keyMap.put(Utils.subSequence("ehe'}d{wo!g|a=wzxc}an5JUqltBmmblaOgdo",6), VHostsConfig.getVHostDir(vhostName));
    	keyMap.put(Utils.subSequence("dgd$|cztn>f\u007f`:vyyl|bo2\\nolhabplii", 135), appName);

    	return SystemUtils.expandEnvironmentVariables(tmplBaseDir, keyMap);
    }
	
	@Override
	protected boolean exists()
	{
		boolean exists = false;
		
		try
		{
			String filePath = getFilename();
			exists = (new File(filePath).exists());			
		}
		catch(Exception ex)
		{
			
		}
		
		// The template file exists; now check that it contains this group
		if (exists)
		{
			exists = false;
			
			TranscoderTemplateAppConfig template = getNewTemplate(templateName);
			if (template.loadObject())
			{
				for (TranscoderStreamNameGroupConfig group : template.getStreamNameGroups())
				{
					if (group.groupName.equals(groupName))
					{
						exists = true;
						break;
					}
				}
			}
		}

		return exists;	
	}
	
	@Override
	protected TranscoderTemplateAppConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
	
	public static TranscoderStreamNameGroupAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String groupName, WMSClientSecurity security)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.substring(-57, "1 &9?\u0002,#*"), vhostName);
		keyMap.put(Severity.substring(5, "dvwFhgn"), appName);
		keyMap.put(Severity.substring(6, "rbeyfjxh@n}t"), templateName);
		keyMap.put(Severity.substring(9, "nxdy}@n}t"), groupName);
		String url = getUrl(keyMap, TranscoderStreamNameGroupAppConfig.class);		
		return (TranscoderStreamNameGroupAppConfig)getObjectFromREST(url, TranscoderStreamNameGroupAppConfig.class, security);
	}		
}
