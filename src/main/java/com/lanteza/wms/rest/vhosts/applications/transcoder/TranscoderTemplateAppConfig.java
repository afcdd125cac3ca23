package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(text = "Application Trancoder Template", get = "Retrieves the specified Trancoder Template configuration", put = "Updates the specified Trancoder Template configuration", post = "Adds the specified Trancoder Template configuration", delete = "Deletes the specified Trancoder Template configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{
	@XStreamOmitField
	protected String appName;
	@WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
	protected List<TranscoderEncodeAppConfig> encodesApp = null;
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
	protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp = null;
	@WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp = null;

	public TranscoderTemplateAppConfig()
	{
		
	}
	
	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Severity.substring(97, " 23\n$+\""), appName);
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
	
	public List<TranscoderEncodeAppConfig> getEncodesApp()
	{
		return encodesApp;
	}

	public List<TranscoderStreamNameGroupAppConfig> getStreamNameGroupsApp()
	{
		return streamNameGroupsApp;
	}
	
	public List<TranscoderOverlayDecodeAppConfig> getDecodeOverlaysApp()
	{
		return decodeOverlaysApp;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("fxyDjah", 7));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		
		try
		{
			List<Field> list = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			list.add(this.getClass().getDeclaredField(Severity.substring(125, "80<oegpEuv")));
			list.add(this.getClass().getDeclaredField(Utils.subSequence("ppwcfeGkfiJ|`eaaRde", 3)));
			list.add(this.getClass().getDeclaredField(Utils.subSequence("gaficmF|n~aovcPbc", 3)));
			fields = list.toArray(new Field[list.size()]);	
		}
		catch(Exception ex)
		{
			ConfigBase.logWarn(Utils.subSequence("\u0004'954<7{;8*+ioe#``eki{oo,kgj|ua)4", 116) + getQuery(), ex);
		}

		return fields;
	}
	
	@Override
	protected String getBaseDir()
    {
    	vhostName = getStringVariable(Utils.subSequence("apvioR|sz", 151));
    	appName = getStringVariable(Utils.subSequence("scd[wz}", 18));
    	
    	String tmplBaseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
    	
    	Map<String, String> keyMap = new HashMap<String, String>();
    	keyMap.put(Severity.substring(-25, "$'$d<#:4.~&? z699,<\"/r\u000b\u00160su"), vhostName);
    	keyMap.put(Severity.substring(10, "ida#y`gks=cxe9{vtoyej1VImppFiin`mCc`k"), VHostsConfig.getVHostDir(vhostName));
    	keyMap.put(Severity.substring(6, "ehe'}d{wo!g|a=wzxc}an5]mnsibcwmjh"), appName);

    	return SystemUtils.expandEnvironmentVariables(tmplBaseDir, keyMap);
    }
	
	@Override
	public boolean loadXMLNode(Node node, String configPath)
	{
		Boolean result = super.loadXMLNode(node, configPath);
		
		// Move the application-level lists into the base template lists
		if (result)
		{
			encodes = new ArrayList<>();
			encodes.addAll(encodesApp);
			encodesApp.clear();
			encodesApp = null;
			
			streamNameGroups = new ArrayList<>();
			streamNameGroups.addAll(streamNameGroupsApp);
			streamNameGroupsApp.clear();
			streamNameGroupsApp = null;
			
			decodeOverlays = new ArrayList<>();
			decodeOverlays.addAll(decodeOverlaysApp);
			decodeOverlaysApp.clear();
			decodeOverlaysApp = null;			
		}
		
		return result;
	}

	@Override
	protected boolean updateXML(Document document)
	{
		if (decodeOverlays != null)
		{
			decodeOverlaysApp = new ArrayList<TranscoderOverlayDecodeAppConfig>();
			for(TranscoderOverlayDecodeConfig decodeOverlay : decodeOverlays)
			{
				TranscoderOverlayDecodeAppConfig decodeOverlayApp = new TranscoderOverlayDecodeAppConfig(decodeOverlay);
				decodeOverlaysApp.add(decodeOverlayApp);
			}
			decodeOverlays.clear();		
			decodeOverlays = null;
		}

		return super.updateXML(document);
	}
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
	
	public static TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.substring(3, "uljusFhgn"), vhostName);
		keyMap.put(Utils.subSequence("scd[wz}",18), appName);
		keyMap.put(Utils.subSequence("dt\u007fcxtbrVxw~",144), templateName);
		String url = getUrl(keyMap, TranscoderTemplateAppConfig.class);		
		return (TranscoderTemplateAppConfig)getObjectFromREST(url, TranscoderTemplateAppConfig.class, security);
	}		
}
