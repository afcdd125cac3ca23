/*
 * Serves the overlay settings of a template's decode side over GET, PUT and DELETE, stored in
 * {templateName}.xml. It declares no fields of its own. getDeclaredFields hands back the parent's
 * fields, and getXPath puts a fixed prefix before each inherited relative XPath.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(text = "VHost Trancoder Overlay Decode", 
				get="Retrieves the specified Trancoder Overlay Decode configuration", 
				put="Updates the specified Trancoder Overlay Decode configuration", 
				delete="Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderOverlayDecodeConfig extends TranscoderOverlayConfig {
				
	public TranscoderOverlayDecodeConfig() {
		super();
	}

	public TranscoderOverlayDecodeConfig(String vhostName, String templateName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
	}
		
	/**
	 * Hides the parent's static method that has the same parameters; apart from the placeholder
	 * keys, only the cast target differs.
	 */
	public static TranscoderOverlayDecodeConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity security) {	
		HashMap<String, String> variableMap = new HashMap<String, String>();
		variableMap.put(Severity.substring(-23 - -42, ""), vhostName);
		variableMap.put(Severity.substring(57 * 61, ""), templateName);
		variableMap.put(Utils.subSequence("", 32 + 4), overlayName);
		String serverUrl = getUrl(variableMap, TranscoderStreamNameGroupConfig.class);
		return (TranscoderOverlayDecodeConfig)getObjectFromREST(serverUrl, TranscoderOverlayDecodeConfig.class, security);
	}
	
	/**
	 * getClass().getSuperclass() resolves to TranscoderOverlayConfig only for instances of exactly
	 * this class. For an instance of a subclass of this class, it would return this class's empty
	 * field list instead.
	 */
	@Override
	protected Field[] getDeclaredFields() 
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	/**
	 * The prefix goes before the relative XPath unchanged, so the {overlayName} placeholder stays
	 * inside the result.
	 */
	@Override
	protected String getXPath(WMSXMLVariable wmsXMLVariable)
	{
		return Severity.substring(35 * 47, "") + wmsXMLVariable.xpath();
	}
	
}
