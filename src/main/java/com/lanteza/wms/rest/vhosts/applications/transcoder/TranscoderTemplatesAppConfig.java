/*
 * Serves the REST resource for one application's transcoder templates on a virtual host, building
 * on TranscoderTemplatesConfig. The two-argument constructor records the vhost and app names
 * before it builds the URL. getBaseDir reads both names from the request and uses
 * TranscoderAppConfig's template directory when none is set. It then expands placeholders in that
 * directory. POST is handed to a fresh TranscoderTemplateAppConfig, and getObjectFromREST fetches
 * the list remotely from the vhost and app names.
 */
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplatesConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(
		fieldVisibility = Visibility.NONE, 
		getterVisibility = Visibility.NONE, 
		isGetterVisibility = Visibility.NONE, 
		setterVisibility = Visibility.NONE, 
		creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(text = "Application Transcoder Templates",
			    get = "Retrieves the list of Transcoder Template Configurations for the specified Application",
			    post = "Adds a Transcoder Templates Configuration to the specified Application")
@WMSConfig(
		   restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates",
		   restVerbs = "GET,POST", 
		   xmlFilename = "")
public class TranscoderTemplatesAppConfig extends TranscoderTemplatesConfig
{

	/**
	 * Not serialized by XStream; filled by the constructor, the setter or getBaseDir, which
	 * overwrites it from the request.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * Unexpanded template directory, which may hold placeholders; getBaseDir fills it only while
	 * it is null, so a value given to setTemplateDir wins over the application default.
	 */
	@XStreamOmitField
	protected String templateDir;

	public TranscoderTemplatesAppConfig()
	{
		super();
	}

	public TranscoderTemplatesAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		// Adds the app name to the string key map; initUrl() is called only after this entry
		// exists.
		addToStringKeyMap(Utils.subSequence("btuHfel", 128 / 36), appName);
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

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the superclass init, one more key is taken from the request variables into the
		// string key map.
		addToStringKeyMapFromRequest(Severity.substring(337 / 58, "dvwFhgn"));
	}

	@Override
	protected String getBaseDir()
	{
		// Both names are re-read from the request on every call, replacing any values from the
		// constructor or setters.
		this.vhostName = getStringVariable(Severity.substring(41 * 63, "apvioR|sz"));
		this.appName = getStringVariable(Severity.substring(755 / 154, "euvIido"));

		if (this.templateDir == null)
			this.templateDir = TranscoderAppConfig.getTemplateDir(this.vhostName, this.appName);

		// Three placeholder entries, for the vhost name, the vhost directory from VHostsConfig and
		// the app name; expandEnvironmentVariables substitutes them into templateDir to give the
		// returned path.
		Map<String, String> mapDirList = new HashMap<String, String>();
		mapDirList.put(Utils.subSequence("ehe'}d{wo!g|a=wzxc}an5JUqlt", 528 / 77), this.vhostName);
		mapDirList.put(Utils.subSequence("ehe'}d{wo!g|a=wzxc}an5JUqltBmmblaOgdo", 365 / 59), VHostsConfig.getVHostDir(this.vhostName));
		mapDirList.put(Utils.subSequence("`kh(pg~pj\"zc|>r}}`pnc6Xjkpt}~thmm", 590 / 196), this.appName);
		return SystemUtils.expandEnvironmentVariables(this.templateDir, mapDirList);
	}

	@Override
	public Representation post(Representation config)
	{
		// The POST body and current request go to a new TranscoderTemplateAppConfig; its status is
		// copied to this response, and if it recorded an exception, that exception's XML becomes
		// the response entity as application/xml.
		TranscoderTemplateAppConfig appConfig = new TranscoderTemplateAppConfig();

		Representation out = appConfig.post(config, getRequest());
		setStatus(appConfig.getStatus());
		if (appConfig.currentException != null)
			getResponse().setEntity(appConfig.currentException.getXML(), MediaType.APPLICATION_XML);

		return out;
	}

	public static TranscoderTemplatesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity credentials)
	{
		// Builds the resource URL from a map of the vhost and app names, then fetches and casts
		// the result through the inherited getObjectFromREST.
		Map map = new HashMap();
		map.put(Utils.subSequence("b}ydlW{vy", 67 + 81), vhostName);
		map.put(Severity.substring(-55 - -4, ",>?\u001e0?6"), appName);
		return (TranscoderTemplatesAppConfig) getObjectFromREST(TranscoderTemplatesAppConfig.getUrl(map, TranscoderTemplatesAppConfig.class), TranscoderTemplatesAppConfig.class, credentials);
	}
}
