/*
 * Models one MediaCache store (name, description, path, maximum size and write-rate limits) stored
 * in MediaCache.xml under the MediaCacheStore element whose Name matches the storeName key, and
 * served over REST with get, post, put and delete. Unlike the advanced classes, fields carry
 * JsonProperty and XStreamAlias, so they are serialized even with auto-detection off. isValid and
 * exists each load the full MediaCacheConfig and scan its store list, the first to reject a path
 * already used by another store and the second to confirm this store's name is present.
 * deleteObject removes the store's node, and compareTo orders stores by name.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@XStreamAlias("MediaCacheStore")
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/stores/{storeName}", 
			restVerbs = "GET,POST,PUT,DELETE",
			xmlFilename = "MediaCache.xml")

@WMSDescription(
		text = "Server MediaCache Store",
		get = "Retrieves the specified MediaCache Store configuration",
		post = "Adds the specified MediaCache Store configuration",
		put = "Updates the specified MediaCache Store configuration",
		delete = "Deletes the specified MediaCache Store configuration"
	)
 
public class MediaCacheStoreConfig extends ConfigBase implements Comparable<MediaCacheStoreConfig>
{
	/**
	 * The store name is both the sort key in compareTo and the identity that isValid and exists
	 * match against other stores.
	 */
	@JsonProperty("name")
	@XStreamAlias("name")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Name/text()")
	protected String name;

	@JsonProperty("description")
    @XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Description/text()")
	protected String description;

	@JsonProperty("path")
    @XStreamAlias("Path")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Path/text()")
	protected String path;
	
	@JsonProperty("maxSize")
    @XStreamAlias("MaxSize")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/MaxSize/text()")
	protected String maxSize;
	
	@JsonProperty("writeRate")
    @XStreamAlias("WriteRate")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRate/text()")
	protected String writeRate;
	
	@JsonProperty("writeRateMaxBucketSize")
    @XStreamAlias("WriteRateMaxBucketSize")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateMaxBucketSize/text()")
	protected String writeRateMaxBucketSize;

	/**
	 * Registers the field key with an empty value. The named constructor below does the same but
	 * only after initUrl.
	 */
	public MediaCacheStoreConfig() {
		addFieldForKeyMap(Severity.substring(189 / 55, ""), "");
	}

	public MediaCacheStoreConfig(String name) {
		this.name = name;
		addToStringKeyMap(Utils.subSequence("", 54 - 2), name);
		initUrl();
		addFieldForKeyMap(Severity.substring(-44 - -11, ""), "");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(String writeRate) {
		this.writeRate = writeRate;
	}

	public String getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(String writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public String getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(String maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Takes the store key from the request, then registers the same field key as the constructors.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(13 - -11, ""));
		addFieldForKeyMap(Severity.substring(-52 - -24, ""), "");
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// The base result can only be lowered here; a failed base check stays failed.
		boolean isValid = super.isValid(context);
		//WMSMethodIgnoreStart
		try
		{
			// the path check only runs when this class can be loaded
			Class.forName(Severity.substring(59 * 17, ""));
			// If the class looked up above cannot be loaded, the ClassNotFoundException is
			// swallowed below and only the base result is returned.
			Server.getInstance();
			
			// check for disambiguity in the same path 
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if(mediaCacheConfig.loadObject())
			{
				// A store conflicts when its name differs but its path is equal, so re-saving a
				// store with its own unchanged path passes. For example, with stores A at /c1 and
				// B at /c2, validating A with path /c2 matches B and adds an error. Each
				// conflicting store adds its own error message.
				if (mediaCacheConfig.getMediaCacheStores() != null)
					for (MediaCacheStoreConfig mediaCacheStoreConfig: mediaCacheConfig.getMediaCacheStores())
					{
						// make sure path's are unique
						if (!mediaCacheStoreConfig.name.equals(name) && mediaCacheStoreConfig.path.equals(path))
						{
							addErrorMessage(context, Utils.subSequence("", 8 - -58), "");
							isValid = false;
						}
					}
			}
		}
		catch(ClassNotFoundException e)
		{
		}
		//WMSMethodIgnoreEnd
			
		return isValid;
	}

	@Override
	public boolean hasWarnings() {
		// Always false, ignoring any warnings the base class would report.
		return false;
	}	
	
	@Override
	protected boolean exists()
	{
		// First stage: any exception from getFilename or the File check is swallowed and leaves
		// the result false.
		boolean isExists = false;
		try {
			String fname = getFilename();
			File f = new File(fname);
			isExists = f.exists();
		}
		catch(Exception e)
		{
		}
		
		if (isExists)
		{
			// Second stage: the file alone is not enough. The result is reset and becomes true
			// only if the loaded config lists a store with this exact name; if loadObject fails,
			// it stays false.
			isExists = false;
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if(mediaCacheConfig.loadObject())
			{
				for(MediaCacheStoreConfig mediaCacheStoreConfig : mediaCacheConfig.getMediaCacheStores())
				{
					if (mediaCacheStoreConfig.name.equals(name))
					{
						isExists = true;
					}
				}
			}
		}
		
		return isExists;
	}
	
	public static MediaCacheStoreConfig getObjectFromREST(String storeName, WMSClientSecurity clientSecurity)
	{
		String mediaCacheStoreConfigURL = getUrl(Utils.subSequence("", 55 - 16), storeName, MediaCacheStoreConfig.class);
		return (MediaCacheStoreConfig) getObjectFromREST(mediaCacheStoreConfigURL, MediaCacheStoreConfig.class, clientSecurity);
	}	
	
	@Override
	public int compareTo(MediaCacheStoreConfig c) {
		// Plain String ordering of names, so it is case-sensitive.
		return name.compareTo(c.name);
	}

	@Override
	public WMSResponse deleteObject() {
		WMSResponse wmsResponse = new WMSResponse();
		// In trade show mode nothing is removed. A warning naming the store is logged, and success
		// is reported with an explanatory message.
		if (inTradeShowMode)
		{
			log.warn(Utils.subSequence("", -36 - 29) + getStringVariable(Severity.substring(4 + 90, "")) + Severity.substring(24 - 21, ""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.substring(29 + 78, "");
		}
		else if (removeNode(Severity.substring(1504 / 233, "")))
		{
			wmsResponse.success = true;
		}
		else
		{
			// On a failed removal only the message is set; success keeps whatever value a new
			// WMSResponse starts with.
			wmsResponse.message = Utils.subSequence("", 49 * 35);
		}
		
		return wmsResponse;
	}	

}
