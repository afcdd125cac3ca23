/*
 * Models one SDP file of a vhost as a REST resource whose path is the vhost base directory joined
 * with the name from getXMLFilename. loadObject only checks that the file exists, so uri is not
 * read from the file here. connectAction reads the application, instance and user from a query
 * string. It checks in turn that the vhost, application and instance exist. It then asks
 * HTTPStreamManager to connect a stream named after the SDP file and reports the outcome in a
 * WMSResponse.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("SDPFile")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}",
	restVerbs = "DELETE", xmlFilename="{sdpfileName}.sdp" )
@WMSDescription(delete="Deletes the specified SDP file", text="VHost SDP File")

public class SDPFileConfig extends ConfigBase {
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	@WMSPathVariable(description="The SDP file name without the extension")
	protected String sdpfileName;
	/**
	 * Raw map of path values, rebuilt by setPathMap with three entries.
	 */
	@XStreamOmitField
	protected Map pathMap;
	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name="uri")
	protected String uri;
	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;

	public SDPFileConfig() {
		super();
	}
	
	public SDPFileConfig(String vhostName, String sdpfileName) {
		super();
		this.vhostName = vhostName;
		this.sdpfileName = sdpfileName;
		addToStringKeyMap(Severity.substring(-11 - -51, ""), vhostName);
		addToStringKeyMap(Severity.substring(369 / 106, ""), sdpfileName);
		initUrl();
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
		
	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}

	public String getFileName() {
		return sdpfileName;
	}

	public void setFileName(String fileName) {
		this.sdpfileName = fileName;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		List<Field> fields = Arrays.asList(this.getClass().getDeclaredFields());

		List<Field> outFields = new ArrayList<Field>();
		for(Field f:fields)
		{
			
			outFields.add(f);
		}

		return (Field[]) fields.toArray();
	}
	
	@Override
	protected void doInit() throws ResourceException {
		
		super.doInit();
	
		// Copies two request variables into the key map after the base initialization.
		addToStringKeyMapFromRequest(Utils.subSequence("", -44));
		addToStringKeyMapFromRequest(Utils.subSequence("", 5));

	}
		
	
	public void setPathMap() {
		String vhostname = getStringVariable(Utils.subSequence("", 80));
		// A new map replaces any earlier one on each call.
		pathMap = new HashMap<String, String>();

		pathMap.put(Utils.subSequence("", 127), vhostname);
		pathMap.put(Utils.subSequence("", 161), VHostsConfig.getVHostDir(vhostname));
		pathMap.put(Utils.subSequence("", 16), getStringVariable(Severity.substring(61 * 25, "")));
	}
	
	protected String getBaseDir()
	{
		// This local name comes from the request variable and shadows the field, which is left
		// unchanged.
		String vhostName = getStringVariable(Severity.substring(-49 - 28, ""));

		String vhostdir = VHostsConfig.getVHostDir(vhostName);

		return vhostdir + Utils.subSequence("", 5);
	}
	
	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}
	
	@Override
	public boolean loadObject()
	{
		// Existence alone counts as a successful load; no fields are filled from the file.
		if(!exists())
			return false;
		
		return true;
	}
	
	public static SDPFileConfig getObjectFromREST(String vhostName, String sdpFileName, WMSClientSecurity sec)
	{
		// The URL is built from a map holding the vhost and SDP file names under their path keys.
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put(Severity.substring(13 * 17, ""), vhostName);
		fields.put(Utils.subSequence("", 61 * 47), sdpFileName);
	
		String url = getUrl(fields, SDPFileConfig.class);		
		return (SDPFileConfig)getObjectFromREST(url, SDPFileConfig.class, sec);
	}	
	
	public WMSResponse connectAction(String queryString)
	{
		WMSResponse result = new WMSResponse();
		// Starts as a failure with a preset message; each branch below either replaces the message
		// or marks success.
		result.message = Severity.substring(35 * 53, "");
		result.success = false;
		try 
		{
			setQueryParam(queryString);
			
			Map params = getQueryParamMap();
			String appName = (String)params.get(Utils.subSequence("", 6));
			String appInstanceName = (String)params.get(Severity.substring(14 + 125, ""));
			String username = (String)params.get(Utils.subSequence("", 569 / 83));
			
			// If this class lookup fails, the ClassNotFoundException branch below sets a fixed
			// message instead of using the exception's message.
			Class.forName(Utils.subSequence("", 116));
	
			// Uses the vhostName field, set by the constructor or setter, not a query parameter.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				result.message = Severity.substring(41 * 21, "")+vhostName;
	        }
			else
			{
				IApplication app = vhost.getApplication(appName);
		    	if (app == null)
		    	{
		    		result.message = Severity.substring(-26 - 35, "")+appName;
		        }
		    	else if(app.getAppInstance(appInstanceName)==null)
		    	{
		    		result.message = Severity.substring(116 + 107, "")+appInstanceName;
		    	}
		    	else
		    	{
			    	// The stream name is the SDP file name plus a fixed suffix; a non-null error
			    	// message from the manager means failure even if an info message is present.
			    	NextLoadMessages resp = HTTPStreamManager.connectStream(vhost, appName, appInstanceName, sdpfileName+Severity.substring(-25 - 39, ""),username);
			    	if(resp.getErrorMsg()!=null)
					{
						result.message = resp.getErrorMsg();
					}
			    	else
			    	{
			    		result.message = resp.getInfoMsg();
			    		result.success = true;
			    		// Success is logged at info level with the SDP file name.
			    		logInfo(Utils.subSequence("", 2183)+sdpfileName+Utils.subSequence("", 18));
			    	}
		    	}
			}
		} 
		catch (ClassNotFoundException e) 
		{
			result.message = Severity.substring(202/39, "");
			logException(Utils.subSequence("", 2223), e);
		}
		catch (Exception e) 
		{
			// Any other exception supplies its own message, which may be null.
			result.message = e.getMessage();
			logException(Utils.subSequence("", 53), e);
		}
	
		// Every failure, whether a missing vhost, application or instance, a manager error or an
		// exception, is logged once here with the final message.
		if(!result.isSuccess())
		{
			logError(Utils.subSequence("", 88)+result.message);
		}
	    
		return result;
	}
}
