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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(text="Application Trancoder Overlay Decode", get="Retrieves the specified Trancoder Overlay Decode configuration", put="Updates the specified Trancoder Overlay Decode configuration", delete="Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs="GET,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig
{
	@XStreamOmitField
	protected String appName;
	
	public TranscoderOverlayDecodeAppConfig() 
	{
		super();
	}

	public TranscoderOverlayDecodeAppConfig(String vhostName, String appName, String templateName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
		this.appName = appName;
		addToStringKeyMap(Utils.subSequence("vhiTzqx", 116 + 67), appName);
		initUrl();
	}

	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig obj)
	{
		overlayName = obj.overlayName;
		description = obj.description;
		enable = obj.enable;
		imagePath = obj.imagePath;
		index = obj.index;
		checkForUpdates = obj.checkForUpdates;
		opacity = obj.opacity;
		xLocation = obj.xLocation;
		yLocation = obj.yLocation;
		width = obj.width;
		height = obj.height;
		align = obj.align;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("}mnQalg", 42 + 114));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}

	@Override
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.subSequence("pogz~Em`k", 1194 / 180));
		appName = getStringVariable(Severity.substring(631 / 181, "btuHfel"));
		String baseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		// now replace all environment variables
		Map<String, String> aliasMap = new HashMap<String, String>();
		aliasMap.put(Utils.subSequence("2=>z\"9 \"8t,1.p<oovf|q(Q@fy\u007f", 9 * 41), vhostName);
		aliasMap.put(Utils.subSequence("0;8x 7. :r*3,.bmmp`~s&_Bd\u007fyM`~w{t\\z{r", 55 * 37), VHostsConfig.getVHostDir(vhostName));
		aliasMap.put(Severity.substring(47 * 23, "zuv2jqh: l4)6h$''>.49`\u000e !>:74\">77"), appName);
		return SystemUtils.expandEnvironmentVariables(baseDir, aliasMap);
	}

	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String overlayName, WMSClientSecurity security)
	{
		HashMap<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.put(Utils.subSequence("i(.17\n$+\"", 9 * 7), vhostName);
		keyMap.put(Severity.substring(-21 - 36, "&89\u0004*!("), appName);
		keyMap.put(Severity.substring(47 * 41, "smdzgmykAq|w"), templateName);
		keyMap.put(Severity.substring(24 - 27, "2(:rmczJdkb"), overlayName);
		String url = getUrl(keyMap, TranscoderOverlayDecodeAppConfig.class);
		
		// call the API and return the object
		return (TranscoderOverlayDecodeAppConfig)getObjectFromREST(url, TranscoderOverlayDecodeAppConfig.class, security);
		
	}
}
