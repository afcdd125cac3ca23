package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfigAdv;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderEncodeAdv")
@WMSDescription(text="Application Advanced Transcoder Encode", get="Retrieves the Advanced Transcoder Encode configuration", put="Updates the Advanced Transcoder Encode configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs="GET,PUT", xmlFilename="{templateName}.xml")
public class TranscoderEncodeAppConfigAdv extends TranscoderEncodeConfigAdv
{
	@XStreamOmitField
	protected String appName;
	
	public TranscoderEncodeAppConfigAdv() 
	{
		super();
	}

	public TranscoderEncodeAppConfigAdv(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		addToStringKeyMap(Utils.subSequence("dvwFhgn", 281 / 56), appName);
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
		addToStringKeyMapFromRequest(Utils.subSequence("hz{Blcj", 17 - -24));
	}
	
	@Override
	protected Field[] getDeclaredFields() 
	{
		Field[] fields = null;
		
		try
		{
			// only the fields declared by the direct superclass are used
			List<Field> list = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fields = list.toArray(new Field[list.size()]);
		}
		catch (Exception e)
		{
			ConfigBase.logWarn(Severity.substring(15 * 35, "]|`r}w~4rsclpt|<y{|l`pf`%`nmenx6-") + getQuery(), e);
		}
		
		return fields;
	}

	@Override
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.subSequence("q`fy\u007fBlcj", 59 * 5));
		appName = getStringVariable(Severity.substring(13 * 57, "$67\u0006('."));
		String baseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		// now replace all environment variables
		Map<String, String> aliasMap = new HashMap<String, String>();
		aliasMap.put(Utils.subSequence("\"-.j2)02(d<!>`,??&6,!x\u0001\u00106)/", 99 + 126), vhostName);
		aliasMap.put(Severity.substring(270 / 76, "`kh(pg~pj\"zc|>r}}`pnc6ORtoi]pngkdLjkb"), VHostsConfig.getVHostDir(vhostName));
		aliasMap.put(Severity.substring(-40 - -12, "'*+i?&=1-c9\"#\u007f1<:!3/,w\u001b+,17<auklj"), appName);
		return SystemUtils.expandEnvironmentVariables(baseDir, aliasMap);
	}

	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	public static TranscoderEncodeAppConfigAdv getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity security)
	{
		HashMap<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.put(Severity.substring(-20 - 32, ":%!<$\u001f3>1"), vhostName);
		keyMap.put(Utils.subSequence("euvIido", 270 / 62), appName);
		keyMap.put(Severity.substring(25 * 5, ");2pmcwaKgjm"), templateName);
		keyMap.put(Utils.subSequence("&*&)#-\u0007+&)", -15 - 14), encodeName);
		String url = getUrl(keyMap, TranscoderEncodeAppConfigAdv.class);
		
		// call the API and return the object
		return (TranscoderEncodeAppConfigAdv)getObjectFromREST(url, TranscoderEncodeAppConfigAdv.class, security);
		
	}
}
