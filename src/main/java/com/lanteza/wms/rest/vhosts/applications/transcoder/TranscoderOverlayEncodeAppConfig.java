package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayEncodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderOverlayEncode")
@WMSDescription(text="Application Trancoder Overlay Encode", get="Retrieves the specified Trancoder Overlay Encode configuration", put="Updates the specified Trancoder Overlay Encode configuration", delete="Deletes the specified Trancoder Overlay Encode configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}", restVerbs="GET,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderOverlayEncodeAppConfig extends TranscoderOverlayEncodeConfig
{
	@XStreamOmitField
	protected String appName;
	
	public TranscoderOverlayEncodeAppConfig() 
	{
		super();
	}

	public TranscoderOverlayEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName, String overlayName)
	{
		super(vhostName, templateName, encodeName, overlayName);
		this.appName = appName;
		addToStringKeyMap(Severity.substring(9 * 31, "vhiTzqx"), appName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("cstKgjm", -21 - -55));
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.substring(314 / 84, "uljusFhgn"));
		appName = getStringVariable(Severity.substring(48 - -56, ")9:\u0005- +"));
		String baseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		// now replace all environment variables
		Map<String, String> aliasMap = new HashMap<String, String>();
		aliasMap.put(Severity.substring(35 - 30, "fij&~e|vl x}b<p{{br`m4MTrmk"), vhostName);
		aliasMap.put(Utils.subSequence("|ol,tkr|f&~gx\"naadtjg:C^xkmYtr{wx\b./&", 3 * 53), VHostsConfig.getVHostDir(vhostName));
		aliasMap.put(Utils.subSequence("hc` x\u007ffhr:b{d6zuuhxfkn\u000023(,%&< %%", 19 * 9), appName);
		return SystemUtils.expandEnvironmentVariables(baseDir, aliasMap);
	}
	
	public static TranscoderOverlayEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, String overlayName, WMSClientSecurity security)
	{
		HashMap<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.put(Severity.substring(57 * 11, "%<:%#\u001687>"), vhostName);
		keyMap.put(Severity.substring(38 + 120, "\u007fopOcna"), appName);
		keyMap.put(Severity.substring(27 - 30, ");2pmcwaKgjm"), templateName);
		keyMap.put(Severity.substring(49 * 55, "bfjeoiCobu"), encodeName);
		keyMap.put(Severity.substring(3 * 35, "&<.>!/6\u001e0?6"), overlayName);
		String url = getUrl(keyMap, TranscoderOverlayEncodeAppConfig.class);
		
		// call the API and return the object
		return (TranscoderOverlayEncodeAppConfig)getObjectFromREST(url, TranscoderOverlayEncodeAppConfig.class, security);
		
	}
}
