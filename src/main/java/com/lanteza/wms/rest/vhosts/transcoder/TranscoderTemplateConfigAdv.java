/*
 * Exposes the advanced properties of a transcoder template through ConfigBaseAdv, for GET and PUT
 * only. The XML file name pattern is the same one used by the main template resource. As in that
 * class, the constructor or doInit puts the vhost and template names in the key map, and
 * getBaseDir reads the vhost back to build the directory path that getFilename extends.
 * subConstructor limits the undocumented-property paths to a single entry, and two static helpers
 * fetch the resource over REST.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderTemplateAdv")
@WMSDescription(text = "VHost Advanced Transcoder Template", get = "Retrieves the Advanced Transcoder Template configuration", put = "Updates the Advanced Transcoder Template configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/adv", restVerbs = "GET,PUT", xmlFilename = "{templateName}.xml")
public class TranscoderTemplateConfigAdv extends ConfigBaseAdv {
	
	/**
	 * Excluded from XStream output. getBaseDir resets it from the request on every call.
	 */
	@XStreamOmitField
	protected String vhostName;	
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;

	//zero-arg constructor for XStream and Jackson
	public TranscoderTemplateConfigAdv() {
	}
	
	/**
	 * The parameter app is the template name. Both keys are registered before initUrl runs.
	 */
	public TranscoderTemplateConfigAdv(String vhost, String app) {
		super();
		this.vhostName = vhost;
		this.templateName = app;
		addToStringKeyMap(Severity.substring(29 - -9,""),vhost);
		addToStringKeyMap(Severity.substring(15 - -22,""),app);
		initUrl();
	}	
	
	@Override
	protected void subConstructor(boolean fromREST) {
		super.subConstructor(fromREST);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.subSequence("", 70 + 21));
	}	
	
	@Override
	protected void doInit() throws ResourceException {
		// Copies the vhost and template request variables into the key map after the base
		// initialisation.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(79 - 14,""));
		addToStringKeyMapFromRequest(Utils.subSequence("",34 + 113));
	}	
	
	protected String getBaseDir()
	{
		// Overwrites vhostName with the request variable on each call, then appends a fixed
		// subdirectory suffix to the vhost directory.
		this.vhostName = getStringVariable(Severity.substring(13 * 53,""));
		String appDir = VHostsConfig.getVHostDir(this.vhostName);
		return appDir+Utils.subSequence("",4 + 32);
	}
	
	@Override
	public String getFilename() {
		// The file name comes from the xmlFilename pattern, which is resolved against the key map.
		return getBaseDir()+""+getXMLFilename();
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}	
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}	
	
  @Override
	public boolean loadObject() {
		return super.loadObject();
	}

	/**
	 * Passes only the vhost to getUrl, so no template name is appended to the URL.
	 */
	public static TranscoderTemplateConfigAdv getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		return (TranscoderTemplateConfigAdv) getObjectFromREST(getUrl(Severity.substring(446 / 90,""), vhostName, TranscoderTemplateConfigAdv.class), TranscoderTemplateConfigAdv.class, clientSecurity);
	}	
	
	public static TranscoderTemplateConfigAdv getObjectFromREST(String vhostName, String templateName, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Severity.substring(401 / 109,""), vhostName, TranscoderTemplateConfigAdv.class);
		// The template name is appended only when it is non-null and non-empty. Otherwise the URL
		// is used exactly as getUrl built it.
		if((templateName!=null) && !templateName.isEmpty())
			url += ""+templateName;
		return (TranscoderTemplateConfigAdv) getObjectFromREST(url, TranscoderTemplateConfigAdv.class, clientSecurity);
	}	
}
