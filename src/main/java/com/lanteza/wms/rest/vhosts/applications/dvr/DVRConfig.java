/*
 * Holds the basic DVR settings of one application and serves them as a REST resource that supports
 * GET and PUT, stored in Application.xml. JSON and XStream see only the annotated fields. Some
 * fields map to the XML by xpath text and others by named properties with defaults. licenseType
 * and inUse have no XML mapping and are filled from the current thread's server status in
 * loadXMLNode. saveObject refreshes the host and application names and updates the applications
 * cache before the base save runs. getObjectFromREST builds the request URL from the host and
 * application names and fetches a copy through the base class.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias("DVR")
@WMSDescription(text="Application DVR", get="Retrieves the DVR configuration for the specified Application", put="Updates the DVR configuration for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class DVRConfig extends ApplicationConfigBase
{
	/**
	 * Has no XML annotation, so it is never read from or saved to Application.xml; loadXMLNode
	 * sets it from the server status.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;
	
	/**
	 * Also outside the XML and filled in loadXMLNode, from the server status's DVR in-use flag.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;
	
	/**
	 * Stored as a property under the Manager element rather than under DVR, and declared with a
	 * default of false.
	 */
	@JsonProperty("dvrEnable")
	@XStreamAlias("DVREnable")
 	@WMSXMLProperty(root="/Root/Application/Manager", name="DVREnable", defaultValue="false")
	protected boolean dvrEnable;
	
	/**
	 * Bound to the text content of the Recorders element under DVR, unlike the named properties.
	 */
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/Recorders/text()")
	protected String recorders;
	
	@JsonProperty("store")
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/Store/text()")
	protected String store;
	
	@JsonProperty("windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;
	
	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;
	
	@JsonProperty("archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;
	
	@JsonProperty("dvrOnlyStreaming")
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(root="/Root/Application/Manager", name="DVROnlyStreaming", defaultValue="false")
	protected boolean dvrOnlyStreaming;
	
	/**
	 * Unlike the Manager properties, this one sits under the DVR root with a lower-camel name, and
	 * its declared default is true.
	 */
	@JsonProperty("startRecordingOnStartup")
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(root = "/Root/Application/DVR", name="startRecordingOnStartup", defaultValue="true")
	protected boolean startRecordingOnStartup;
	
	/**
	 * Declared with an empty-string default.
	 */
	@JsonProperty("dvrEncryptionSharedSecret")
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(root = "/Root/Application/DVR", name="dvrEncryptionSharedSecret", defaultValue="")
	protected String dvrEncryptionSharedSecret;	
	
	@JsonProperty("dvrMediaCacheEnabled")
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(root = "/Root/Application/DVR", name="dvrMediaCacheEnabled", defaultValue="false")
	protected boolean dvrMediaCacheEnabled;	
	
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root = "/Root/Application/DVR", name="httpRandomizeMediaName", defaultValue="false")
	protected boolean httpRandomizeMediaName;
	
	public DVRConfig()
	{
		super();
	}

	public DVRConfig(String vhostName, String appName) 
	{
		super(vhostName, appName);
	}

	public String getLicenseType() 
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType) 
	{
		this.licenseType = licenseType;
	}

	public boolean isInUse() 
	{
		return inUse;
	}

	public void setInUse(boolean inUse) 
	{
		this.inUse = inUse;
	}

	public boolean isDvrEnable() 
	{
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable) 
	{
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders() 
	{
		return recorders;
	}

	public void setRecorders(String recorders) 
	{
		this.recorders = recorders;
	}	

	public String getStore() 
	{
		return store;
	}

	public void setStore(String store) 
	{
		this.store = store;
	}

	public int getWindowDuration() 
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) 
	{
		this.windowDuration = windowDuration;
	}

	public String getStorageDir() 
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir) 
	{
		this.storageDir = storageDir;
	}

	public String getArchiveStrategy() 
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) 
	{
		this.archiveStrategy = archiveStrategy;
	}

	public boolean isDvrOnlyStreaming() 
	{
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming) 
	{
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}
	
	public boolean isStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup)
	{
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret() 
	{
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret) 
	{
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled()
	{
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled)
	{
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}
	
	public boolean isHttpRandomizeMediaName()
	{
		return this.httpRandomizeMediaName;
	}
	
	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}
	
	/**
	 * Adds no rule of its own, so the result is exactly what the base validation returns.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
	
		return isValid;
	}

	/**
	 * Likewise returns the base class's warning state unchanged.
	 */
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();

		return hasWarnings;
	}	
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Both names are re-read through getStringVariable before the cache update, so the cache
		// entry is keyed by the current names and not by stale field values.
		this.vhostName = getStringVariable(Severity.substring(-20 - -38, ""));
		this.appName = getStringVariable(Severity.substring(557 / 85, ""));
		// The cache is updated before super.saveObject runs, so the update has already happened
		// even if the base save then throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node configNode, String variableProducerName)
	{
		try
		{
			// This is a class-loading probe. If the named class is missing, the
			// ClassNotFoundException skips the license and in-use fill, and those fields keep
			// their earlier values (null and false on a new object).
			Class.forName(Utils.subSequence("", 51 - -40));
			ServerStatusConfig serverStatusConfig = ServerStatusConfig.getThreadLocalObject();
			if(serverStatusConfig.isDvrLicensed())
				this.licenseType = serverStatusConfig.getLicenseType();
			else
				this.licenseType = Utils.subSequence("", 550 / 126);
			this.inUse = serverStatusConfig.isDvrInUse();
		}
		catch(ClassNotFoundException e)
		{
			
		}
		
		// The base load runs whether or not the probe succeeded, and its result is the method's
		// result.
		return super.loadXMLNode(configNode, variableProducerName);
	}	

	public static DVRConfig getObjectFromREST(String vHostName, String appName, WMSClientSecurity serverDetails)
	{
		HashMap<String, String> restFields = new HashMap<String, String>();
		// Each key is paired with its value, and getUrl joins the map with this class to form the
		// request URL.
		restFields.put(Utils.subSequence("", 19 * 19), vHostName);
		restFields.put(Severity.substring(-62 - 2, ""), appName);
		
		return (DVRConfig)DVRConfig.getObjectFromREST(DVRConfig.getUrl(restFields, DVRConfig.class),
		       DVRConfig.class, serverDetails);
	}
}
