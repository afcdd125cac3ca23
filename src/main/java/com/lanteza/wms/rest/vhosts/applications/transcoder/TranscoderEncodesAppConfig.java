/*
 * Serves, as a REST resource, the list of transcoder encode configurations in one template of one
 * application, and lets a client add to that list. A read loads the matching template config for
 * the same vhost, application and template, then rebuilds the encodes list as name and URI pairs.
 * A POST is handed to a new single-encode config object, and that object's status and any error
 * are copied back. The application name sits beside the inherited vhost and template names in the
 * string key map.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodesConfig;

import java.util.HashMap;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderEncodes")
@WMSDescription(text="Application Transcoder Encodes", get="Retrieves the list of Transcoder Encode Configurations for the specified Application", post="Adds a Transcoder Encode Configuration to the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes", restVerbs="GET,POST", xmlFilename="")
public class TranscoderEncodesAppConfig extends TranscoderEncodesConfig
{
	/**
	 * Left out of XStream output; set by the four-argument constructor or by setAppName.
	 */
	@XStreamOmitField
	protected String appName;
	
	public TranscoderEncodesAppConfig() 
	{
		super();
		// Both constructors register one key-map field, using the same string as its name and its
		// key.
		String keyName = Severity.substring(635 / 105, "gwxGkfi");
		addFieldForKeyMap(keyName, keyName);
	}

	public TranscoderEncodesAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Severity.substring(-47 + 114, "\"45\b&%,"), appName);
		initUrl();
		String keyName = Severity.substring(589 / 106, "dvwFhgn");
		addFieldForKeyMap(keyName, keyName);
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
		// After the superclass has read its own keys from the request, one more key is read from
		// the request here.
		addToStringKeyMapFromRequest(Severity.substring(5 - 9, "=-.\u0011alg"));
    }

	@Override
	public boolean loadObject()
	{
		// get encodes config from template
		TranscoderTemplateAppConfig obj = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		// The template's encodes replace the current list, which is cleared first so a repeated
		// load does not duplicate entries; an encode named "hd" gets the URI restURI + "/hd". This
		// method returns true in every case.
		obj.loadObject();
		encodes.clear();
		for (TranscoderEncodeConfig value : obj.getEncodes())
			encodes.add(new ShortObject(value.encodeName, restURI + "/" + value.encodeName));
		return true;
	}
	
    @Override
	public Representation post(Representation entity)
    {
		// The new object handles the body with the current request; its status becomes this
		// resource's status, and if it recorded an exception, that exception's XML becomes the
		// response body.
		TranscoderEncodeAppConfig obj = new TranscoderEncodeAppConfig();
		Representation r = obj.post(entity, getRequest());
		setStatus(obj.getStatus());
		
		if (obj.currentException != null)
			getResponse().setEntity(obj.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return r;
    }
 
	public static TranscoderEncodesAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
	{
		// Puts the vhost, application and template values into a key map, resolves this class's
		// URL from them, then fetches the object and casts it.
		HashMap<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.put(Severity.substring(78 + 27, "?\"$?9\0.=4"), vhostName);
		keyMap.put(Utils.subSequence("*<=\0.=4", 120 - 45), appName);
		keyMap.put(Utils.subSequence("qcjxek\u007fiCobu", 416 / 81), templateName);
		String url = getUrl(keyMap, TranscoderEncodesAppConfig.class);
		
		// call the API and return the object
		return (TranscoderEncodesAppConfig)getObjectFromREST(url, TranscoderEncodesAppConfig.class, security);
		
	}

}
