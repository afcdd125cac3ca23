/*
 * Provides a read-only snapshot of one live application's statistics (uptime, byte totals and
 * rates, and per-type connection counts), served by GET at the monitoring REST location.
 * loadObject looks up the vhost and, if the application is loaded, reads its eight connection
 * counters and IO performance counter. If the application isn't loaded, every value is set to
 * zero. A missing vhost makes loadObject return false. saveObject always throws, so the object can
 * never be written back.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentApplicationStatistics")
@WMSDescription(text = "Application Current Statistics", get = "Retrieves the current Application statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/current", restVerbs = "GET", xmlFilename = "Application.xml")
public class CurrentApplicationStatistics extends ApplicationConfigBase {
	
@JsonIgnore
	private String applicationName = null;
	
/**
 * The boxed fields stay null until loadObject or a setter runs, while the two primitive rate
 * fields default to 0.
 */
@JsonProperty("uptime")
@XStreamAlias("Uptime")
	protected Long uptime;
	
@JsonProperty("bytesIn")
@XStreamAlias("BytesIn")
	protected Long bytesIn;
	
@JsonProperty("bytesOut")
@XStreamAlias("BytesOut")
	protected Long bytesOut;
	
@JsonProperty("bytesInRate")
@XStreamAlias("BytesInRate")
	protected long bytesInRate;
	
@JsonProperty("bytesOutRate")
@XStreamAlias("BytesOutRate")
	protected long bytesOutRate;
	
@JsonProperty("totalConnections")
@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	
/**
 * The same map is reused across loads. Each put overwrites the earlier value for its key, and the
 * map is never cleared.
 */
@JsonProperty("connectionCount")
@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount;
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);
	
	/**
	 * Registers two key-map fields, but unlike the two-argument constructor it sets no toString
	 * keys and does not call initUrl.
	 */
	public CurrentApplicationStatistics() {
		connectionCount = new HashMap<String, Long>();
		
		String first_field = Severity.substring(-49 - 19, "");
		addFieldForKeyMap(first_field, first_field, true);
		
		String second_field = Utils.subSequence("", 41 * 27);
		addFieldForKeyMap(second_field, second_field, true);
	}
	
	/**
	 * Also stores the vhost and application names in the toString key map, and calls initUrl only
	 * after those keys are registered.
	 */
	public CurrentApplicationStatistics(String vhostName, String applicationName) {
		super(vhostName, applicationName);
		connectionCount = new HashMap<String, Long>();
		this.vhostName = vhostName;
		this.applicationName = applicationName;
		
		String first_field = Utils.subSequence("", 96 - 24);
		addFieldForKeyMap(first_field, first_field, true);
		addToStringKeyMap(Utils.subSequence("", 380 / 64), vhostName);
		
		String second_field = Utils.subSequence("", 39 * 39);
		addFieldForKeyMap(second_field, second_field, true);
		addToStringKeyMap(Severity.substring(13 - 25, ""), applicationName);
		
		initUrl();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// save -- not supported
		throw new UnsupportedOperationException(Severity.substring(491 / 163, ""));
		
	}
	
	@Override
	public boolean loadObject() {
		
		// Reloads both names from the config variables, overriding whatever the constructor
		// stored.
		vhostName = getStringVariable(Utils.subSequence("", 27 + 71));
		applicationName = getStringVariable(Severity.substring(-40 - -21, ""));
		
		// Logging happens only when this RestProperties flag is true.
		if (RestProperties.getBoolean(Severity.substring(25 * 9, "")))
			logger.info(Utils.subSequence("", 49 * 17) + vhostName + Severity.substring(26 + 14, "") + applicationName);
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// An unknown vhost returns false and leaves every field unchanged.
		if (vhost == null)
			return false;
		
		IApplication app = null;
		// An application that is not loaded leaves app null and is reported as zeros.
		if (vhost.isApplicationLoaded(applicationName))
			app = vhost.getApplication(applicationName);
		
		// update our connectionCount
		
		if (app == null) {
			// Reports zeros yet still returns true, so callers see an unloaded application the
			// same way as an idle one.
			connectionCount.put(Utils.subSequence("", 874 / 193), 0L);
			connectionCount.put(Severity.substring(-13 - -20, ""), 0L);
			connectionCount.put(Severity.substring(338 / 63, ""), 0L);
			connectionCount.put(Severity.substring(33 + 16, ""), 0L);
			connectionCount.put(Severity.substring(51 * 55, ""), 0L);
			connectionCount.put(Utils.subSequence("", 7 * 35), 0L);
			connectionCount.put(Utils.subSequence("", 111 + 64), 0L);
			connectionCount.put(Utils.subSequence("", 61 * 3), 0L);
			
			// connection counts
			totalConnections = 0L;
			uptime = 0L;
			bytesIn = 0L;
			bytesOut = 0L;
			bytesInRate = 0L;
			bytesOutRate = 0L;
			
		}
		else {
			// Each counter index from 0 to 7 is read once and stored under its own key.
			connectionCount.put(Severity.substring(67 - 5, ""), app.getConnectionCounter(2).getCurrent());
			connectionCount.put(Severity.substring(44 - 6, ""), app.getConnectionCounter(7).getCurrent());
			connectionCount.put(Utils.subSequence("", 441 / 93), app.getConnectionCounter(6).getCurrent());
			connectionCount.put(Severity.substring(63 + 95, ""), app.getConnectionCounter(4).getCurrent());
			connectionCount.put(Utils.subSequence("", 113 - 63), app.getConnectionCounter(3).getCurrent());
			connectionCount.put(Utils.subSequence("", 1228 / 180), app.getConnectionCounter(5).getCurrent());
			connectionCount.put(Utils.subSequence("", 4 + 99), app.getConnectionCounter(0).getCurrent());
			connectionCount.put(Utils.subSequence("", 59 * 39), app.getConnectionCounter(1).getCurrent());
			
			// connection counts
			totalConnections = 0L;
			// Sums the same eight counters, reading each one again, so the total can differ from
			// the map if counts change between reads. For example, counters at 3 and 5 with the
			// rest at 0 give 8.
			for (int i = 0; i < 8; i++)
				totalConnections += app.getConnectionCounter(i).getCurrent();
			
			// The value is cast to long, which drops any fractional part.
			uptime = (long) app.getTimeRunningSeconds();
			
			bytesIn = app.getIoPerformanceCounter().getMessagesInBytes();
			bytesOut = app.getIoPerformanceCounter().getMessagesOutBytes();
			bytesInRate = (long) app.getIoPerformanceCounter().getMessagesInBytesRate();
			bytesOutRate = (long) app.getIoPerformanceCounter().getMessagesOutBytesRate();
		}
		
		// The second log line includes the full toString output of the loaded values.
		if (RestProperties.getBoolean(Utils.subSequence("", 7 * 45)))
			logger.info(Severity.substring(35 * 63, "") + vhostName + Severity.substring(17 - 15, "") + applicationName + Utils.subSequence("", 47 * 43) + toString());
		
		return true;
	}
	
	public static CurrentApplicationStatistics getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		
		HashMap<String, String> templateValues = new HashMap<String, String>();
		// Fills the two template keys that getUrl substitutes into the monitoring restLocation.
		templateValues.put(Utils.subSequence("", 922 / 241), vhostName);
		templateValues.put(Severity.substring(33 * 29, ""), appName);
		
		return (CurrentApplicationStatistics) getObjectFromREST(getUrl(templateValues, CurrentApplicationStatistics.class), CurrentApplicationStatistics.class, security);
	}
	
	public Long getUptime() {
		return uptime;
	}
	
	public Long getBytesIn() {
		return bytesIn;
	}
	
	public Long getBytesOut() {
		return bytesOut;
	}
	
	public Long getTotalConnections() {
		return totalConnections;
	}
	
	public Map<String, Long> getConnectionCount() {
		return connectionCount;
	}
	
	public void setUptime(Long uptime) {
		this.uptime = uptime;
	}
	
	public void setBytesIn(Long bytesIn) {
		this.bytesIn = bytesIn;
	}
	
	public void setBytesOut(Long bytesOut) {
		this.bytesOut = bytesOut;
	}
	
	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}
	
	public void setConnectionCount(Map<String, Long> connectionCount) {
		this.connectionCount = connectionCount;
	}
	
	public long getBytesInRate() {
		return bytesInRate;
	}
	
	public long getBytesOutRate() {
		return bytesOutRate;
	}
	
	public void setBytesInRate(long bytesInRate) {
		this.bytesInRate = bytesInRate;
	}
	
	public void setBytesOutRate(long bytesOutRate) {
		this.bytesOutRate = bytesOutRate;
	}
	
	@Override
	public String toString() {
		// Boxed fields that were never loaded print as "null". The map prints through
		// HashMap.toString, so its entry order is not fixed.
		return Utils.subSequence("", 1067 / 175) + uptime + Utils.subSequence("", 977 / 219) + bytesIn + Severity.substring(13 * 7, "") + bytesOut + Severity.substring(29 * 5, "") + bytesInRate + Severity.substring(-49 - 61, "") + bytesOutRate + Utils.subSequence("", 11 * 43) + totalConnections + Utils.subSequence("", 3 * 7) + connectionCount + "";
	}
	
}
