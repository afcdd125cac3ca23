/*
 * Serves the list of applications on one virtual host and accepts new ones. A static cache maps
 * each vhost name to its applications' configurations, keyed by app name. loadObject fills the
 * cache once per vhost and turns it into AppShortObject summaries sorted by name, while post hands
 * creation to ApplicationConfig. The static update and delete methods keep cached entries in step
 * with changes to an application's whole configuration or its DRM, DVR, transcoder, module or
 * stream settings, each loading the vhost's entry first when it is absent.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

/**
 * All Jackson auto-detection is off, so only fields marked with JsonProperty, here the application
 * list, appear in JSON.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Applications")
@WMSDescription(text = "Application Operations", get = "Retrieves the list of Applications for the specifed vhost", post = "Adds an Application to the list of Applications  for the specifed vhost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications", restVerbs = "GET,POST", xmlFilename = "")
public class ApplicationsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName; // Placed here to prevent XStream from capturing
								// field
	@JsonProperty("applications")
	@XStreamImplicit(itemFieldName = "Application")

	private List<AppShortObject> applicationsList = new ArrayList<AppShortObject>();

	/**
	 * Shared by every instance and by the static methods; the outer key is the vhost name and the
	 * inner key the app name. This class never removes a vhost entry once it exists.
	 */
	@XStreamOmitField
	protected static HashMap<String,HashMap<String,ApplicationConfig>> applicationInfoCache = new HashMap<String,HashMap<String,ApplicationConfig>>();


	public ApplicationsConfig()
	{
		super();
	}

	public ApplicationsConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Parse the key map items from the request

		addToStringKeyMapFromRequest(Utils.subSequence("", -52 - -28));
		// Reads the vhost name back from the key map filled just above.
		vhostName = getStringVariable(Severity.substring(737 / 142, ""));
	}

	public List<AppShortObject> getApplicationsList() {
		return applicationsList;
	}

	public void setApplicationsList2(List<AppShortObject> applicationsList) {
		this.applicationsList = applicationsList;
	}

	/**
	 * The list has no file of its own; loadObject builds it from the cache.
	 */
	public String getFilename() {
		return null;
	}
	
	public boolean loadObject()
	{
		// A vhost name given to the constructor takes precedence; otherwise it comes from the
		// request's key map.
		if (vhostName == null)
			vhostName = getStringVariable(Utils.subSequence("", -20 + 67));

		initApplicationInfoCache(vhostName);

		// Cleared first so a repeated load does not append duplicates.
		applicationsList.clear();
		HashMap<String, ApplicationConfig> appMap = applicationInfoCache.get(vhostName);
		// No entry means the vhost was not found or the class lookup failed; false is returned
		// with an empty list.
		if (appMap == null)
		{
			return false;
		}
		else
		{

			// Keys are copied and sorted because the HashMap keeps no order; each summary's URI is
			// restURI followed by the app name. Example: apps b and a give summaries for a, then
			// b.
			List<String> appNames = new ArrayList<String>(appMap.keySet());
			Collections.sort(appNames);

			for (String appName : appNames)
			{
				applicationsList.add(new AppShortObject(appName, applicationInfoCache.get(vhostName).get(appName), restURI + "" + appName));
			}
			
			return true;
		}
	}

	public Representation post(Representation data)
	{
		ApplicationConfig entity = new ApplicationConfig();

		// ApplicationConfig parses and handles the request; its status is copied, and any
		// exception it recorded replaces the response entity with that exception's XML.
		Representation response = entity.post(data, getRequest());
		setStatus(entity.getStatus());

		if (((ConfigBase) entity).currentException != null)
		{
			getResponse().setEntity(((ConfigBase) entity).currentException.getXML(), MediaType.APPLICATION_XML);
		}

		return response;
	}
	
	
	
	public static ApplicationsConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		// Builds the collection URL for this vhost, with a looked-up first argument, and fetches
		// and casts the result.
		return (ApplicationsConfig) getObjectFromREST(ApplicationsConfig.getUrl(Severity.substring(126 + 94, ""), vhostName, ApplicationsConfig.class), ApplicationsConfig.class, security);
	}

	
	@SuppressWarnings("unchecked")
	public static void initApplicationInfoCache(String vhostName)
	{
		
		try
		{
			// Each vhost is read from disk only once; later calls skip this block, so changes
			// after that point reach the cache only through the update and delete methods.
			if (!applicationInfoCache.containsKey(vhostName))
			{
				// A failed class lookup is caught below and leaves no entry for this vhost.
				Class.forName(Utils.subSequence("", 19 * 29));

				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost != null)
				{
					// The empty map is stored before the loop, so the update calls inside find the
					// vhost present and do not start loading it again.
					applicationInfoCache.put(vhostName, new HashMap<String,ApplicationConfig>());
					
					List<String> appNames = vhost.getApplicationFolderNames();
					// Sorts the returned list in place; loadObject still sorts again because the
					// HashMap does not keep this order.
					Collections.sort(appNames);

					for (String appName : appNames)
					{
						ApplicationConfig appInfo = new ApplicationConfig(vhostName, appName);
						// Applications whose configuration fails to load are left out of the
						// cache.
						if(appInfo.loadObject()){
							updateAppplicationInfoCache(vhostName, appName, appInfo);
						}
					}
				}
				
			}
		}
		catch (ClassNotFoundException e)
		{
			
		}
	}
	
	/**
	 * Inserts or replaces a whole application entry; an unknown vhost is loaded first, and nothing
	 * is stored if it still has no entry.
	 */
	public static void updateAppplicationInfoCache(String vhostName, String appName, ApplicationConfig appInfo){
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName)){
			HashMap<String, ApplicationConfig> appList = applicationInfoCache.get(vhostName);
			appList.put(appName, appInfo);			
		}
		
	}
	
	public static void updateAppplicationInfoCache(String vhostName, String appName, DRMConfig drmConfig){
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName)){
			HashMap<String, ApplicationConfig> appList = applicationInfoCache.get(vhostName);
			// Only an application already in the cache is changed; an unknown app name is ignored,
			// unlike the whole-entry overload, which inserts it.
			if(appList.containsKey(appName)){
				appList.get(appName).setDrmConfig(drmConfig);
			}
		}
	}
	
	public static void updateAppplicationInfoCache(String vhostName, String appName, DVRConfig dvrConfig){
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName)){
			HashMap<String, ApplicationConfig> appList = applicationInfoCache.get(vhostName);
			if(appList.containsKey(appName)){
				appList.get(appName).setDvrConfig(dvrConfig);
			}
		}
	}
	
	public static void updateAppplicationInfoCache(String vhostName, String appName, TranscoderAppConfig transcoderConfig){
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName)){
			HashMap<String, ApplicationConfig> appList = applicationInfoCache.get(vhostName);
			if(appList.containsKey(appName)){
				appList.get(appName).setTranscoderConfig(transcoderConfig);
			}
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String appName, ModulesConfig modulesConfig){
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName)){
			HashMap<String, ApplicationConfig> appList = applicationInfoCache.get(vhostName);
			if(appList.containsKey(appName)){
				appList.get(appName).setModules(modulesConfig);
			}
		}
	}

	public static void updateAppplicationInfoCache(String vhostName, String appName, StreamConfigurationConfig streamConfig){
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName)){
			HashMap<String, ApplicationConfig> appList = applicationInfoCache.get(vhostName);
			if(appList.containsKey(appName)){
				appList.get(appName).setStreamConfig(streamConfig);
			}
		}
	}

	/**
	 * Removing an absent app does nothing, and the vhost entry stays even when it becomes empty.
	 */
	public static void deleteAppplicationInfoCache(String vhostName, String appName){
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName)){
			HashMap<String, ApplicationConfig> appList = applicationInfoCache.get(vhostName);
			appList.remove(appName);			
		}
		
	}

}
