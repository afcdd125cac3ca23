/*
 * Holds an application's stream settings (stream type, storage and key directories, packetizer
 * list and a media-name randomizing flag) and maps them to JSON, XStream XML and XPath locations
 * in Application.xml. Loading first fills sorted option lists of stream types and packetizer names
 * from the virtual host returned by VHostSingleton, then defers to the base class. After an XML
 * load, storageDirExists is recomputed by expanding storageDir and checking the file system.
 * Validation trims streamType and each packetizer and checks them against those option lists, then
 * rewrites the packetizer list in place without blanks or duplicates. Saving re-reads vhostName
 * and appName, updates the application info cache, can create the storage directory, and then runs
 * the base save.
 */
package com.lanteza.wms.rest.vhosts.applications.streamconfiguration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamConfiguration")
@WMSDescription(text = "Application Stream Configuration", get = "Retrieves the Stream configuration for the specified Application", put = "Updates the Stream configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamconfiguration", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class StreamConfigurationConfig extends ApplicationConfigBase {

	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StreamType/text()")
	protected String streamType;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StorageDir/text()")
	protected String storageDir;

	/**
	 * Has no XML mapping and is only read by saveObject, where true makes it try to create the
	 * expanded storageDir.
	 */
	@JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
	protected boolean createStorageDir;

	/**
	 * Derived rather than stored: loadXMLNode sets it to false first and sets it true only when
	 * the expanded storageDir exists on disk.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists;

	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/KeyDir/text()")
	protected String keyDir;

	/**
	 * isValid clears and refills this list in place, so it must be a mutable list.
	 */
	@JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/LiveStreamPacketizers/text()")
	protected List<String> liveStreamPacketizer;

	/**
	 * Read as a named property under the LiveStreamPacketizer root and taken as false when the
	 * property is absent.
	 */
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "httpRandomizeMediaName", defaultValue = "false")
	protected boolean httpRandomizeMediaName;

	/**
	 * Filled only by loadOptions; it stays null on a fresh object if the vhost is missing or the
	 * class lookup fails, and isValid then skips the stream type check.
	 */
	@XStreamOmitField
	protected List<String> streamTypeOptions;

	/**
	 * Same lifecycle as streamTypeOptions; when it is null, isValid leaves liveStreamPacketizer
	 * exactly as given.
	 */
	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;

	public StreamConfigurationConfig() {
	}

	/**
	 * StreamFileAppConfig and StreamFileAppConfigAdv use this form to load an application's
	 * storageDir when they resolve their base directory.
	 */
	public StreamConfigurationConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}

	/**
	 * @return the streamType
	 */
	public String getStreamType() {
		return streamType;
	}

	/**
	 * @param streamType the streamType to set
	 */
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	/**
	 * @return the storageDir
	 */
	public String getStorageDir() {
		return storageDir;
	}

	/**
	 * @param storageDir the storageDir to set
	 */
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	/**
	 * @param createStorageDir the createStorageDir to set
	 */
	public void setCreateStorageDir(boolean createStorageDir) {
		this.createStorageDir = createStorageDir;
	}

	/**
	 * @return the storageDirExists
	 */
	public boolean isStorageDirExists() {
		return storageDirExists;
	}

	/**
	 * @param storageDirExists the storageDirExists to set
	 */
	public void setStorageDirExists(boolean storageDirExists) {
		this.storageDirExists = storageDirExists;
	}

	/**
	 * @return the keyDir
	 */
	public String getKeyDir() {
		return keyDir;
	}

	/**
	 * @param keyDir the keyDir to set
	 */
	public void setKeyDir(String keyDir) {
		this.keyDir = keyDir;
	}

	/**
	 * @return the liveStreamPacketizer
	 */
	public List<String> getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	/**
	 * @param liveStreamPacketizer the liveStreamPacketizer to set
	 */
	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	/**
	 * @return the liveStreamPacketizerOptions
	 */
	public List<String> getLiveStreamPacketizerOptions() {
		return liveStreamPacketizerOptions;
	}

	/**
	 * @param liveStreamPacketizerOptions the liveStreamPacketizerOptions to set
	 */
	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions) {
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	/**
	 * @return the streamTypeOptions
	 */
	public List<String> getStreamTypeOptions() {
		return streamTypeOptions;
	}

	/**
	 * @param streamTypeOptions the streamTypeOptions to set
	 */
	public void setStreamTypeOptions(List<String> streamTypeOptions) {
		this.streamTypeOptions = streamTypeOptions;
	}

	/**
	 * @return the httpRandomizeMediaName
	 */
	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	/**
	 * @param httpRandomizeMediaName the httpRandomizeMediaName to set
	 */
	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Each successful pass builds both option lists from new ArrayLists, so repeated calls from
	 * loadObject and isValid replace the lists rather than adding to them. On
	 * ClassNotFoundException, or when the vhost is null, both lists keep whatever they held
	 * before.
	 */
	private final void loadOptions() {
		try {
			// options are only loaded when this class can be found
			Class.forName(Utils.subSequence("", 25 * 15));
			IVHost vhost = VHostSingleton.getInstance(Utils.subSequence("", 23 * 7));
			if (vhost != null) {
				streamTypeOptions = new ArrayList<String>();
				liveStreamPacketizerOptions = new ArrayList<String>();
				// The raw Set cast turns the untyped key set into Set<String>; a key that is not a
				// String would throw ClassCastException inside this loop.
				for (String packetizerName : (Set<String>) (Set) vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet()) {
					liveStreamPacketizerOptions.add(packetizerName);
				}
				// Sorting gives a stable alphabetical order, e.g. keys "b" and "a" come out as
				// ["a", "b"].
				Collections.sort(liveStreamPacketizerOptions);
				for (String streamType : (Set<String>) (Set) vhost.getStreamTypes().getStreamDefs().keySet()) {
					streamTypeOptions.add(streamType);
				}
				Collections.sort(streamTypeOptions);

			}
		}
		catch (ClassNotFoundException e) {
		}
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Overwrites the fields with values from getStringVariable before anything else, so the
		// cache update and the path map below both use those values.
		vhostName = getStringVariable(Utils.subSequence("", 744 / 153));
		appName = getStringVariable(Severity.substring(481 / 125, ""));

		// Runs before the base save, so the cache already holds this object if super.saveObject
		// later throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		// create storage dir if it doesnt exist
		if (createStorageDir) {
			// A local map with three entries (vhost name, the vhost directory from VHostsConfig,
			// app name) drives expansion here instead of the inherited pathMap that loadXMLNode
			// uses.
			Map<String, String> tmpPathMap = new HashMap<String, String>();
			tmpPathMap.put(Severity.substring(95 + 49, ""), vhostName);
			tmpPathMap.put(Severity.substring(-64 - -31, ""), VHostsConfig.getVHostDir(vhostName));
			tmpPathMap.put(Severity.substring(281 / 87, ""), appName);
			try {
				File storageDirFile = new File(SystemUtils.expandEnvironmentVariables(storageDir, tmpPathMap));
				// File.mkdir creates only the last path element and returns false, which is not
				// checked, when a parent is missing or the directory already exists; only a thrown
				// exception reaches the log.
				storageDirFile.mkdir();
			}
			catch (Exception e) {
				logException(Severity.substring(-23 - 52, ""), e);
			}
		}

		// The base save runs whether or not the directory was created.
		return super.saveObject();
	}

	@Override
	public boolean loadObject() {

		// The option lists are filled before the base load, so they are in place by the time
		// loading completes.
		loadOptions();

		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node node, String propertyRoot) {
		// The base load sets storageDir, so it must run before the existence check.
		boolean retVal = super.loadXMLNode(node, propertyRoot);

		storageDirExists = false;
		// setPathMap refreshes pathMap first so that expandEnvironmentVariables can substitute its
		// entries into storageDir.
		if (retVal && storageDir != null) {
			setPathMap();
			String expandedPath = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
			File f = new File(expandedPath);
			storageDirExists = f.exists();
		}
		return retVal;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {

		// The base result is carried forward and the checks below can only turn it to false.
		boolean valid = super.isValid(context);

		// Reloaded here so the checks use the vhost's current definitions even on an instance
		// where loadObject was never called.
		loadOptions();

		// A null saveFieldList means every field is being saved; otherwise the check runs only
		// when the looked-up field name is in the list.
		if (saveFieldList == null || saveFieldList.contains(Utils.subSequence("", 912 / 254))) {
			if (streamType != null) {
				// The trimmed value is stored back even if it fails the check, e.g. " live " is
				// saved as "live" and "live" is what gets looked up.
				streamType = streamType.trim();
				if (streamTypeOptions != null) {
					if (!streamTypeOptions.contains(streamType)) {
						addErrorMessage(context, Utils.subSequence("", 81 + 3), Severity.substring(127 + 54, "") + streamType);
						valid = false;
					}
				}
			}
		}

		if (saveFieldList == null || saveFieldList.contains(Utils.subSequence("", 674 / 160))) {
			// Skipped entirely when the options are unavailable, which leaves the list untrimmed
			// and possibly duplicated.
			if (liveStreamPacketizer != null && liveStreamPacketizerOptions != null) {
				List<String> tmpPacketizers = new ArrayList<String>();
				for (String lsp : liveStreamPacketizer) {
					if (lsp.trim().length() > 0 && liveStreamPacketizerOptions != null) {
						// An unknown name adds an error but is still kept. For example, [" a",
						// "a", "", "z"] with options [a] gives one error for "z" and ends as [a,
						// z].
						if (!liveStreamPacketizerOptions.contains(lsp.trim())) {
							addErrorMessage(context, Severity.substring(1156 / 228, ""), Severity.substring(-14 - -38, "") + lsp);
							valid = false;
						}
						if (!tmpPacketizers.contains(lsp.trim())) {
							tmpPacketizers.add(lsp.trim());
						}
					}
				}
				// The list object is rewritten in place, so any caller holding a reference sees
				// the cleaned, sorted list.
				liveStreamPacketizer.clear();
				liveStreamPacketizer.addAll(tmpPacketizers);
				Collections.sort(liveStreamPacketizer);
			}
		}

		return valid;
	}

	@Override
	public boolean hasWarnings() {

		boolean hasWarnings = super.hasWarnings();

		if (saveFieldList == null || saveFieldList.contains(Utils.subSequence("", 108 + 119))) {
			// A warning is raised when streamType begins with the looked-up prefix; it is an added
			// message and does not change the result of isValid.
			if (streamType != null && streamType.startsWith(Severity.substring(75 + 73, ""))) {
				addWarningMessage(Severity.substring(-55 + 67, ""), "");
				hasWarnings = true;
			}
		}

		return hasWarnings;
	}

	/**
	 * Puts the vhost and app names into a key map, builds the URL for this class with getUrl,
	 * fetches the object over REST and casts the result.
	 */
	public static StreamConfigurationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity) {
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.subSequence("", 117 + 112), vhostName);
		keyMap.put(Severity.substring(-35 - -53, ""), appName);
		String url = getUrl(keyMap, StreamConfigurationConfig.class);
		return (StreamConfigurationConfig) getObjectFromREST(url, StreamConfigurationConfig.class, clientSecurity);
	}

}
