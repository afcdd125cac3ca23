/*
 * Builds a status snapshot of the running server, exposed through GET on the server status REST
 * path and serialized under the name ServerStatus. loadObject gathers values from several sources:
 * the tuning and virtual host configs, license lookups, JVM system properties, the platform memory
 * beans and the Server singleton. It then walks each virtual host's applications to list those
 * with DVR, DRM or transcoding enabled. Debug override fields, read from the server XML, replace
 * the live values at the end. getThreadLocalObject keeps one loaded instance per thread, while
 * getObjectFromREST fetches an instance from the REST endpoint instead.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang.SystemUtils;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerStatus")
@WMSDescription(text = "Server Status", get = "Retrieves the server Status")
@WMSConfig(restLocation = "/v2/servers/{serverName}/status", restVerbs = "GET", xmlFilename = "Server.xml")
public class ServerStatusConfig extends ConfigBase
{

	/**
	 * These initializers, built from Severity.substring and Utils.subSequence lookups, stay in
	 * place whenever loadObject returns before overwriting the fields, for example when its
	 * Class.forName check fails.
	 */
	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected String WSEName = Severity.substring(19 * 7, "");

	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected String serverVersion = Utils.subSequence("", 40 - 4);
	
	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected String serverBuild = Utils.subSequence("", 563 / 113);

	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType = Severity.substring(11 * 29, "");

	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected String licenseExpireDate = Severity.substring(9 * 17, "");

	@JsonProperty("serverMode")
	@XStreamAlias("ServerMode")
	protected String serverMode;

	@JsonProperty("osName")
	@XStreamAlias("OSName")
	protected String osName;

	@JsonProperty("osVersion")
	@XStreamAlias("OSVersion")
	protected String osVersion;

	@JsonProperty("osArchitecture")
	@XStreamAlias("OSArchitecture")
	protected String osArchitecture;

	@JsonProperty("osBitness")
	@XStreamAlias("OSBitness")
	protected String osBitness;

	/**
	 * Filled from BootstrapOperatingSystemUtils' physical memory total, in whatever unit that call
	 * returns.
	 */
	@JsonProperty("totalMemory")
	@XStreamAlias("TotalMemory")
	protected long totalMemory;

	@JsonProperty("availableMemory")
	@XStreamAlias("AvailableMemory")
	protected long availableMemory;

	@JsonProperty("processorCores")
	@XStreamAlias("ProcessorCores")
	protected int processorCores;

	@JsonProperty("gpuAcceleration")
	@XStreamAlias("GPUAcceleration")
	protected String gpuAcceleration;

	@JsonProperty("javaVersion")
	@XStreamAlias("JavaVersion")
	protected String javaVersion;

	@JsonProperty("javaVMVersion")
	@XStreamAlias("JavaVMVersion")
	protected String javaVMVersion;

	@JsonProperty("javaBitness")
	@XStreamAlias("JavaBitness")
	protected String javaBitness;

	@JsonProperty("javaName")
	@XStreamAlias("JavaName")
	protected String javaName;
	
	@JsonProperty("javaVendor")
	@XStreamAlias("JavaVendor")
	protected String javaVendor;

	@JsonProperty("javaHome")
	@XStreamAlias("JavaHome")
	protected String javaHome;
	
	/**
	 * Holds the JVM's maximum heap as a whole number of mebibytes with a suffix string appended,
	 * not a raw byte count.
	 */
	@JsonProperty("javaMaxHeapSize")
	@XStreamAlias("JavaMaxHeapSize")
	protected String javaMaxHeapSize;

	/**
	 * Copied from the Server singleton's getTimeRunningSeconds, so the value is in seconds.
	 */
	@JsonProperty("timeRunning")
	@XStreamAlias("TimeRunning")
	protected double timeRunning;

	@JsonProperty("currentConnections")
	@XStreamAlias("CurrentConnections")
	protected long currentConnections;

	@JsonProperty("maxConnections")
	@XStreamAlias("MaxConnections")
	protected long maxConnections;

	@JsonProperty("maxIncommingStreams")
	@XStreamAlias("MaxIncommingStreams")
	protected long maxIncommingStreams;
	
	@JsonProperty("restAPIAvailable")
	@XStreamAlias("")
	protected boolean restAPIAvailable;

	@JsonProperty("httpOriginAvailable")
	@XStreamAlias("HTTPOriginAvailable")
	protected boolean httpOriginAvailable;

	/**
	 * Derived in loadObject as transcoderLicenses != 0, so any nonzero count, negative ones
	 * included, reads as licensed.
	 */
	@JsonProperty("transcoderLicensed")
	@XStreamAlias("TranscoderLicensed")
	public boolean transcoderLicensed;

	@JsonProperty("transcoderAvailable")
	@XStreamAlias("TranscoderAvailable")
	public boolean transcoderAvailable;
	
	@JsonProperty("transcoderWatermark")
	@XStreamAlias("TranscoderWatermark")
	public boolean transcoderWatermark;

	/**
	 * Narrowed to int by a cast from the Server's transcoder license total.
	 */
	@JsonProperty("transcoderLicenses")
	@XStreamAlias("TranscoderLicenses")
	public int transcoderLicenses;

	@JsonProperty("transcoderLicensesInUse")
	@XStreamAlias("TranscoderLicensesInUse")
	public int transcoderLicensesInUse;
	
	/**
	 * Null until loadObject reaches its application scan; each entry is a virtual host id joined
	 * directly to an application id.
	 */
	@JsonProperty("transcoderApplications")
	@XStreamAlias("TranscoderApplications")
	public List<String> transcoderApplications;
	
	@JsonProperty("dvrLicensed")
	@XStreamAlias("DVRLicensed")
	public boolean dvrLicensed;
	
	@JsonProperty("dvrInUse")
	@XStreamAlias("DVRInUse")
	public boolean dvrInUse;
	
	@JsonProperty("dvrApplications")
	@XStreamAlias("DVRApplications")
	public List<String> dvrApplications;

	@JsonProperty("drmLicensed")
	@XStreamAlias("DRMLicensed")
	public boolean drmLicensed;
	
	@JsonProperty("drmInUse")
	@XStreamAlias("DRMInUse")
	public boolean drmInUse;
	
	@JsonProperty("drmApplications")
	@XStreamAlias("DRMApplications")
	public List<String> drmApplications;
	
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String nativeBase = Utils.subSequence("", 51 * 59);
	
	//parameters for debugging only
	@XStreamOmitField
	@WMSFieldName(name = "overrideServerVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideServerVersion")
	private String overrideServerVersion = null;

	/**
	 * Like every override below, this value replaces the live field only when its key is absent
	 * from the inherited missingVariables set.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensed")
	private boolean overrideTranscoderLicensed = false;
	
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderAvailable")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderAvailable")
	private boolean overrideTranscoderAvailable = false;
	
	/**
	 * -99 is the default for both integer overrides; it is still copied over the live count
	 * whenever the override key is not in missingVariables.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicenses")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicenses")
	private int overrideTranscoderLicenses = -99;
	
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensesInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensesInUse")
	private int overrideTranscoderLicensesInUse = -99;
	
	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRLicensed")
	private boolean overrideDVRLicensed = false;
	
	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRInUse")
	private boolean overrideDVRInUse = false;
	
	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMLicensed")
	private boolean overrideDRMLicensed = false;
	
	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMInUse")
	private boolean overrideDRMInUse = false;
	
	@XStreamOmitField
	@WMSFieldName(name = "overrideNativeBase")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideNativeBase")
	private String overrideNativeBase = null;
	
	
	
	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseType")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseType")
	private String overrideLicenseType = null;
	
	public String getWSEName()
	{
		return WSEName;
	}
	public String getServerVersion()
	{
		return serverVersion;
	}
	public String getServerBuild()
	{
		return serverBuild;
	}
	public String getLicenseType()
	{
		return licenseType;
	}
	public String getServerMode()
	{
		return serverMode;
	}
	public String getOsArchitecture()
	{
		return osArchitecture;
	}
	public String getOsBitness()
	{
		return osBitness;
	}
	public long getTotalMemory()
	{
		return totalMemory;
	}
	public long getAvailableMemory()
	{
		return availableMemory;
	}
	public int getProcessorCores()
	{
		return processorCores;
	}
	public String getGpuAcceleration()
	{
		return gpuAcceleration;
	}
	public String getJavaVersion()
	{
		return javaVersion;
	}
	public String getJavaBitness()
	{
		return javaBitness;
	}
	public String getNativeBase()
	{
		return nativeBase;
	}
	public boolean isTranscoderAvailable()
	{
		return transcoderAvailable;
	}
	public boolean isOverrideTranscoderAvailable()
	{
		return overrideTranscoderAvailable;
	}
	public boolean isTranscoderLicensed()
	{
		return transcoderLicensed;
	}
	public int getTranscoderLicenses()
	{
		return transcoderLicenses;
	}
	public int getTranscoderLicensesInUse()
	{
		return transcoderLicensesInUse;
	}
	/**
	 * Returns the same field as isOverrideTranscoderLicensed.
	 */
	public boolean isOverrideLicensed()
	{
		return overrideTranscoderLicensed;
	}
	/**
	 * Returns the same field as getOverrideTranscoderLicenses.
	 */
	public int getOverrideLicenses()
	{
		return overrideTranscoderLicenses;
	}
	public int getOverrideLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}
	public String getOverrideNativeBase()
	{
		return overrideNativeBase;
	}
	public String getLicenseExpireDate()
	{
		return licenseExpireDate;
	}
	public long getCurrentConnections()
	{
		return currentConnections;
		
	}
	public double getTimeRunning()
	{
		return timeRunning;
	}
	public boolean isDvrLicensed()
	{
		return dvrLicensed;
	}

	public boolean isDvrInUse()
	{
		return dvrInUse;
	}

	public boolean isDrmLicensed()
	{
		return drmLicensed;
	}

	public boolean isDrmInUse()
	{
		return drmInUse;
	}
	public boolean isOverrideTranscoderLicensed()
	{
		return overrideTranscoderLicensed;
	}
	public int getOverrideTranscoderLicenses()
	{
		return overrideTranscoderLicenses;
	}
	public int getOverrideTranscoderLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}
	public boolean isOverrideDVRLicensed()
	{
		return overrideDVRLicensed;
	}
	public boolean isOverrideDVRInUse()
	{
		return overrideDVRInUse;
	}
	public boolean isOverrideDRMLicensed()
	{
		return overrideDRMLicensed;
	}
	public boolean isOverrideDRMInUse()
	{
		return overrideDRMInUse;
	}
	public String getOsName()
	{
		return osName;
	}
	public String getOsVersion()
	{
		return osVersion;
	}
	public String getJavaVMVersion()
	{
		return javaVMVersion;
	}
	public String getJavaName()
	{
		return javaName;
	}
	public String getJavaVendor()
	{
		return javaVendor;
	}
	public String getJavaHome()
	{
		return javaHome;
	}
	public String getJavaMaxHeapSize()
	{
		return javaMaxHeapSize;
	}
	public long getMaxConnections()
	{
		return maxConnections;
	}
	public long getMaxIncommingStreams()
	{
		return maxIncommingStreams;
	}
	public String getOverrideServerVersion()
	{
		return overrideServerVersion;
	}
	public String getOverrideLicenseType()
	{
		return overrideLicenseType;
	}
	public String getOverrideLicenseExpireDate()
	{
		return overrideLicenseExpireDate;
	}
	/**
	 * Declared after the getters, but Java field order does not matter here; it pairs with the
	 * licenseExpireDate override check in loadObject.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseExpireDate")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseExpireDate")
	private String overrideLicenseExpireDate = null;

	public ServerStatusConfig()
	{
		super();
		// Sets up this config's REST location once the base constructor has run.
		initUrl();
	}

	public List<String> getTranscoderApplications()
	{
		return transcoderApplications;
	}
	
	public List<String> getDvrApplications()
	{
		return dvrApplications;
	}

	public List<String> getDrmApplications()
	{
		return drmApplications;
	}
	
	public boolean isRestAPIAvailable()
	{
		return restAPIAvailable;
	}
	
	public boolean isHttpOriginAvailable()
	{
		return httpOriginAvailable;
	}
	
	public boolean isTranscoderWatermark()
	{
		return transcoderWatermark;
	}
	
	
	@Override
	public boolean loadObject()
	{
		// The inherited load runs before anything else in this method, ahead of the override
		// checks at the end that read the inherited missingVariables set.
		super.loadObject();

		// Only ClassNotFoundException is caught below, so any other exception from the config
		// loads or the Server calls propagates to the caller.
		try
		{
			// If this class lookup fails, control jumps straight to the catch. Every field then
			// keeps its initializer or earlier value, and the method still returns true.
			Class.forName(Utils.subSequence("", 827 / 132));

			ServerTuneConfig tune = new ServerTuneConfig();
			tune.loadObject();

			VHostsConfig vhosts = new VHostsConfig();
			vhosts.loadObject();
			
			// The lowercased heap size is tested against two lookup strings in order; the first
			// match picks the mode, and the third value applies when neither matches. getHeapSize
			// must return non-null here, or toLowerCase throws.
			if (tune.getHeapSize().toLowerCase().contains(Utils.subSequence("", 11 * 63)))
				this.serverMode = Utils.subSequence("", 686 / 123);
			else if (tune.getHeapSize().toLowerCase().contains(Severity.substring(328 / 62, "")))
				this.serverMode = Severity.substring(9 * 23, "");
			else
				this.serverMode = Severity.substring(94 - 29, "");

			this.licenseType = ServerLicensesConfig.getServerLicenseType();
			
			
			MediaStreamBase.sinfo.get(Utils.subSequence("", 31 * 63));

			MediaStreamBase.sinfo.get(Severity.substring(5 * 5, ""));
			
			
			// expireDate stays null when the license info lookup yields null; licenseExpireDate
			// then keeps its prior value.
			String expireDate = null;
			if (MediaStreamBase.sinfo.get(Severity.substring(-116 + 125, "")) != null)
				expireDate = MediaStreamBase.sinfo.get(Utils.subSequence("", 97 + 106)).toString();

			// At least six characters are required, since substring(4, 6) would throw on shorter
			// input. Example: "123456" yields the prefix string followed by "12", "34" and "56",
			// and any characters past the sixth are ignored.
			if (expireDate != null && expireDate.length()>=6){
				this.licenseExpireDate = Severity.substring(452 / 91, "") + expireDate.subSequence(0,2)+""+ expireDate.substring(2,4)+""+ expireDate.substring(4, 6);
			}
					
			
			this.WSEName = MediaStreamBase.p;

			this.serverVersion = ReleaseInfo.getVersion();
			// Concatenating with "" turns the numeric build number into a String.
			this.serverBuild = ReleaseInfo.getBuildNumber()+"";
			// If fetching the platform MBean server throws, the exception is dropped and
			// mBeanServer stays null, and null is then what the two memory lookups receive.
			MBeanServer mBeanServer = null;
			try
			{
				mBeanServer = ManagementFactory.getPlatformMBeanServer();
			}
			catch (Exception e1)
			{
			}
			long systemMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mBeanServer, 0L);
			long availableMemory = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mBeanServer, 0L);
			
			this.osName = System.getProperty(Utils.subSequence("", -44 + 81));
			this.osVersion = System.getProperty(Severity.substring(51 - 24, ""));
			this.osArchitecture = System.getProperty(Utils.subSequence("", 125 - 66));
			// osBitness comes from a fixed lookup string, not from a system property.
			this.osBitness = Utils.subSequence("", 15 * 35);

			this.totalMemory = systemMemory;
			this.availableMemory = availableMemory;
			// Reports the processors available to this JVM, which can be fewer than the machine's
			// physical cores.
			this.processorCores = Runtime.getRuntime().availableProcessors();
			this.gpuAcceleration = Severity.substring(45 * 49, "");

			this.javaVersion = System.getProperty(Utils.subSequence("", 1 - 11));
			this.javaVMVersion = System.getProperty(Utils.subSequence("", 57 * 51));
			this.javaBitness = System.getProperty(Severity.substring(1088 / 188, ""));
			this.javaName = System.getProperty(Utils.subSequence("", 205 / 44));
			this.javaVendor = System.getProperty(Severity.substring(-43 - 47, ""));
			this.javaHome = System.getProperty(Utils.subSequence("", -5 - 11));
			// Integer division truncates. Example: a maxMemory of 2147483648 bytes gives 2048, and
			// a max of 1.5 MiB gives 1, before the suffix is appended.
			this.javaMaxHeapSize = (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + Severity.substring(-31 - -61, "");

			Server instance = Server.getInstance();
			// All four counters are read from the single Server instance at the time of this call,
			// so the snapshot does not update later.
			this.currentConnections = instance.getConnectionCounter().getCurrent();
			this.maxConnections = instance.getConnectionsMaximum();
			this.maxIncommingStreams = instance.getPublishersMaximum();
			this.timeRunning = instance.getTimeRunningSeconds();
			
			// Only Windows, Linux and macOS are matched; on any other OS, nativeBase keeps its
			// field initializer.
			if(SystemUtils.IS_OS_WINDOWS)
			{
				this.nativeBase = Severity.substring(-37 - 31, "");
			}
			else if(SystemUtils.IS_OS_LINUX)
			{
				this.nativeBase = Utils.subSequence("", 2 + 84);
			}
			else if(SystemUtils.IS_OS_MAC_OSX)
			{
				this.nativeBase = Severity.substring(1617 / 247, "");
			}
			
				
			this.httpOriginAvailable = instance.isHTTPOriginAvailable();
			this.restAPIAvailable = instance.isRESTAPIAvailable();
			this.transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			this.transcoderWatermark = instance.isTranscoderWatermark();
			// The cast to int drops the high bits of any total beyond int range.
			transcoderLicenses = (int)instance.getTranscoderLicenseTotal();
			transcoderLicensed = transcoderLicenses != 0;
			transcoderLicensesInUse = (int)instance.getTranscoderLicenseInUse();
			
			dvrLicensed = instance.isDVRAvailable();
			dvrInUse = instance.isDVRInUse();
			
			drmLicensed = instance.isDRMAvailable();
			drmInUse = instance.isDRMInUse();
		
			// The lists are rebuilt on every load, so calling loadObject again does not append
			// duplicates to earlier results.
			dvrApplications = new ArrayList<>();
			drmApplications = new ArrayList<>();
			transcoderApplications = new ArrayList<>();
			
			// Each virtual host's application list is loaded separately, so this loop issues one
			// ApplicationsConfig load per host.
			for(VHostShortObject vhost : vhosts.getVhosts2()){
				ApplicationsConfig appList = new ApplicationsConfig(vhost.getId());
				appList.loadObject();
				for(AppShortObject appObject : appList.getApplicationsList()){
					// One application can appear in all three lists. Entries join ids with an
					// empty separator: host "vh1" and app "live" become "vh1live".
					if(appObject.getDvrEnabled()){
						dvrApplications.add(vhost.getId() +"" +appObject.getId());
					}
					
					if(appObject.getDrmEnabled()){
						drmApplications.add(vhost.getId() +"" +appObject.getId());
					}
					if(appObject.getTranscoderEnabled()){
						transcoderApplications.add(vhost.getId() +"" +appObject.getId());
					}
				}
				
			}
			
		
			// debug overrides from the server configuration
			if (!super.missingVariables.contains(Severity.substring(23 - -5, "")))
				this.transcoderAvailable = this.overrideTranscoderAvailable;
			
			// As with the transcoderAvailable check above, each override block replaces a live
			// value computed earlier in this method, so these checks must stay after all live
			// values are set.
			if (!super.missingVariables.contains(Severity.substring(489 / 152, "")))
				this.transcoderLicensed = this.overrideTranscoderLicensed;
		
			if (!super.missingVariables.contains(Severity.substring(744 / 120, "")))
				this.transcoderLicenses = this.overrideTranscoderLicenses;
			
			if (!super.missingVariables.contains(Severity.substring(-50 - -40, "")))
				this.transcoderLicensesInUse = this.overrideTranscoderLicensesInUse;
			
			if (!super.missingVariables.contains(Severity.substring(23 * 5, "")))
				this.dvrLicensed = this.overrideDVRLicensed;
			
			if (!super.missingVariables.contains(Severity.substring(37 * 37, "")))
				this.dvrInUse = this.overrideDVRInUse;
			
			if (!super.missingVariables.contains(Severity.substring(49 * 9, "")))
				this.drmLicensed = this.overrideDRMLicensed;
			
			if (!super.missingVariables.contains(Severity.substring(3 * 43, "")))
				this.drmInUse = this.overrideDRMInUse;
			
		
			if (!super.missingVariables.contains(Severity.substring(758 / 174, "")))
				this.licenseType = this.overrideLicenseType;
			
			if (!super.missingVariables.contains(Severity.substring(-56 - -13, "")))
				this.licenseExpireDate = this.overrideLicenseExpireDate;
				
			// When the override key is present but overrideNativeBase was never set, nativeBase
			// becomes null; the same holds for the other String overrides.
			if (!super.missingVariables.contains(Utils.subSequence("", 29 * 21)))
				this.nativeBase = this.overrideNativeBase;
			
			if (!super.missingVariables.contains(Severity.substring(-62 - -55, "")))
				this.serverVersion = this.overrideServerVersion;
		} 
		catch (ClassNotFoundException	e1)
		{
			//no licensed class - ok
		}
		// Returns true both after a full load and after the ClassNotFoundException early exit.
		return true;
	}
	
	
	
	
public static ServerStatusConfig getObjectFromREST(WMSClientSecurity clientSecurity)
{
	// Requests this class's REST URL with the given client security, then casts the generic result
	// back to ServerStatusConfig.
	return (ServerStatusConfig)getObjectFromREST(getUrl(ServerStatusConfig.class), ServerStatusConfig.class, clientSecurity);
}


/**
 * Caches one loaded instance per thread, keyed by the simple class name in a thread-local map. The
 * first call on a thread constructs it and runs loadObject, and later calls on that thread return
 * the same snapshot without reloading.
 */
public static ServerStatusConfig getThreadLocalObject()
	{
		@SuppressWarnings("unchecked")
		HashMap<String, Object> hm = (HashMap<String, Object>) getUserthreadlocal().get();
		// A thread with no map yet gets an empty HashMap installed, which is then read back so hm
		// refers to the stored map.
		if (hm == null)
		{
			getUserthreadlocal().set(new HashMap<String, Object>());
			hm = (HashMap<String, Object>) getUserthreadlocal().get();
		}
		String title = ServerStatusConfig.class.getSimpleName();
		// Only a missing key triggers a load; an existing entry is returned as is, however old its
		// values.
		if (!hm.containsKey(title))
		{
			ServerStatusConfig vhconfig = new ServerStatusConfig();
			vhconfig.loadObject();
			hm.put(title, vhconfig);
		}
		return (ServerStatusConfig) hm.get(title);
	}
}
