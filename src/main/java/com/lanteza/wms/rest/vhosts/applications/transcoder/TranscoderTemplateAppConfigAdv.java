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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfigAdv;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderTemplateAdv")
@WMSDescription(text = "Application Advanced Transcoder Template", get = "Retrieves the Advanced Transcoder Template configuration", put = "Updates the Advanced Transcoder Template configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/adv", restVerbs = "GET,PUT", xmlFilename = "{templateName}.xml")
public class TranscoderTemplateAppConfigAdv extends TranscoderTemplateConfigAdv
{
	@XStreamOmitField
	protected String appName;

	public TranscoderTemplateAppConfigAdv()
	{
		
	}
	
	public TranscoderTemplateAppConfigAdv(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Utils.subSequence("+;<\u0003/\"5", 74),  appName);
		initUrl();
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("dvwFhgn", 5));
	}
	
	@Override
	protected String getBaseDir()
    {
    	vhostName = getStringVariable(Severity.substring(5, "snh{}Djah"));
    	appName = getStringVariable(Utils.subSequence("6()\u0014:18",-9));
    	
    	String tmplBaseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
    	
    	Map<String, String> keyMap = new HashMap<String, String>();
    	keyMap.put(Severity.substring(52, "wz{9ovma}3ir3o!,*1#?<g\u001c\u0003#>:"), vhostName);
    	keyMap.put(Utils.subSequence("`kh(pg~pj\"zc|>r}}`pnc6ORtoi]pngkdLjkb",3), VHostsConfig.getVHostDir(vhostName));
    	keyMap.put(Severity.substring(6, "ehe'}d{wo!g|a=wzxc}an5]mnsibcwmjh"), appName);
 
    	return SystemUtils.expandEnvironmentVariables(tmplBaseDir, keyMap);
   }

	public static TranscoderTemplateAppConfigAdv getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.subSequence("98>!'\u001a4;2",79), vhostName);
		keyMap.put(Utils.subSequence("n`a\\ryp",47), appName);
		keyMap.put(Utils.subSequence("1#*8%+?)\u0003/\"5",1989), templateName);
		String url = getUrl(keyMap, TranscoderTemplateAppConfigAdv.class);		
		return (TranscoderTemplateAppConfigAdv)getObjectFromREST(url, TranscoderTemplateAppConfigAdv.class, security);
	}		
}
