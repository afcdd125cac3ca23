/*
 * Provides a read-only REST resource with the live statistics of one virtual host. loadObject
 * takes the vhost name from the request and finds the IVHost through VHostSingleton. It puts the
 * current value of connection counters 0 to 7 into connectionCount under eight keys and sums the
 * same eight counters into totalConnections. It then copies uptime and bytes in and out from the
 * host's IO performance counter. Saving always throws and exists() is always true, so the object
 * is only ever filled from the running host.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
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
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(
		fieldVisibility = Visibility.NONE, 
		getterVisibility = Visibility.NONE, 
		isGetterVisibility = Visibility.NONE, 
		setterVisibility = Visibility.NONE, 
		creatorVisibility = Visibility.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSDescription(text = "VHost Current Statistics",
				get = "Retrieves the current VHost statistics")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/current",
		restVerbs = "GET", 
		xmlFilename = "")
public class CurrentVHostStatistics extends ConfigBase
{
	/**
	 * Excluded from JSON; set by the constructor or, in loadObject, from the request.
	 */
	@JsonIgnore
	protected String vhostName;

	@JsonProperty(value = "uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;

	@JsonProperty(value = "bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;

	@JsonProperty(value = "bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	@JsonProperty(value = "totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;

	/**
	 * Starts as an empty HashMap so the puts in loadObject have a map to write to;
	 * setConnectionCount can replace it.
	 */
	@JsonProperty(value = "connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();

	/**
	 * Shared by every instance; used only for the optional info messages in loadObject.
	 */
	private static final WMSLogger currentStatisticsLogger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);

	public CurrentVHostStatistics()
	{
		// The no-argument form registers one key field, with the same string as field and key
		// name, using the two-argument addFieldForKeyMap.
		String name = Utils.subSequence("':<'!\u001865<", 63 - -50);
		addFieldForKeyMap(name, name);
	}

	public CurrentVHostStatistics(String vhostName)
	{
		this.vhostName = vhostName;

		String name = Severity.substring(416 / 100, "rmit|Gkfi");
		// Passes true as the third argument, unlike the no-argument constructor, then stores the
		// vhost name in the string key map before initUrl().
		addFieldForKeyMap(name, name, true);

		addToStringKeyMap(Severity.substring(62 - 45, "gz|gaXvu|"), vhostName);

		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("rmit|Gkfi", 1134 / 253));
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Always throws, because the resource only supports GET.
		throw new UnsupportedOperationException(Utils.subSequence("Gdhig}*xm{k/q\u007f2rdez~{xnrss>lt`vjwqod", 564 / 116));
	}

	@Override
	protected boolean exists()
	{
		// Always true, so the object counts as present whether or not the named vhost is running;
		// loadObject decides that.
		return true;
	}

	@Override
	public boolean loadObject()
	{
		this.vhostName = getStringVariable(Severity.substring(-10 - -42, "vimppKgjm"));

		// Logging happens only when a RestProperties flag is set.
		if (RestProperties.getBoolean(Utils.subSequence("}ubf@`tb~kmsxoY{}ufGmegjbl", 5 * 3)))
			currentStatisticsLogger.info(Utils.subSequence("\031)9;=>8<4t6#%*<4/|0;+2(!0d#)5h", 59 * 49) + this.vhostName);

		IVHost vhost = VHostSingleton.getInstance(this.vhostName);
		// An unknown or stopped vhost gives false, and the numeric fields stay as they were, null
		// on a new instance.
		if (vhost == null)
			return false;

		// Each counter index 0 to 7 gets its own key; HashMap keeps no order, so output order may
		// differ from this order.
		this.connectionCount.put(Utils.subSequence("TMI_IHTPP", 116 - 93), vhost.getConnectionCounter(2).getCurrent());
		this.connectionCount.put(Utils.subSequence("APUKA_EG^", 1377 / 233), vhost.getConnectionCounter(7).getCurrent());
		this.connectionCount.put(Severity.substring(218 / 64, "NT@ACIZB"), vhost.getConnectionCounter(6).getCurrent());
		this.connectionCount.put(Severity.substring(85 + 88, "^OAZ^AV"), vhost.getConnectionCounter(4).getCurrent());
		this.connectionCount.put(Utils.subSequence("PIJIS@", 231 / 62), vhost.getConnectionCounter(3).getCurrent());
		this.connectionCount.put(Severity.substring(10 + 123, "RCEE"), vhost.getConnectionCounter(5).getCurrent());
		this.connectionCount.put(Utils.subSequence("TSEY", 305 / 48), vhost.getConnectionCounter(0).getCurrent());
		this.connectionCount.put(Utils.subSequence("]DA", -48 - 33), vhost.getConnectionCounter(1).getCurrent());

		// Reset to zero before summing so a second load does not add to the old total. Each
		// counter is read again in the loop, so the total can differ from the map values if
		// connections change in between. For counters 3,0,1,0,0,0,0,2 the total is 6.
		this.totalConnections = 0L;

		for (int n = 0; n < 8; ++n)
		{
			this.totalConnections += vhost.getConnectionCounter(n).getCurrent();
		}

		// The running time in seconds is converted to long.
		this.uptime = (long) vhost.getTimeRunningSeconds();
		this.bytesIn = vhost.getIoPerformanceCounter().getMessagesInBytes();
		this.bytesOut = vhost.getIoPerformanceCounter().getMessagesOutBytes();

		// A second RestProperties flag controls logging of the whole result through toString().
		if (RestProperties.getBoolean(Utils.subSequence("sgppVrf|`y\u007fen}KusgtQ{wut|~", 51 - 18)))
			currentStatisticsLogger.info(Utils.subSequence("Gptumg~+zea|d1\177v`g\177tk#:", 285 / 63) + toString());

		return true;
	}

	public static CurrentVHostStatistics getObjectFromREST(String vhostName, WMSClientSecurity credentials)
	{
		// Builds the URL from one key name and the vhost name, then fetches and casts the remote
		// object.
		return (CurrentVHostStatistics) getObjectFromREST(getUrl(Severity.substring(21 * 9, "kvp35\f\") "), vhostName, CurrentVHostStatistics.class), CurrentVHostStatistics.class, credentials);
	}

	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}

	public Long getUptime()
	{
		return this.uptime;
	}

	public Long getBytesIn()
	{
		return this.bytesIn;
	}

	public Long getBytesOut()
	{
		return this.bytesOut;
	}

	public Map<String, Long> getConnectionCount()
	{
		return this.connectionCount;
	}

	public Long getTotalConnections()
	{
		return this.totalConnections;
	}

	public void setTotalConnections(Long totalConnections)
	{
		this.totalConnections = totalConnections;
	}

	public void setBytesIn(Long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	public void setConnectionCount(Map<String, Long> connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	@Override
	public String toString()
	{
		// Joins each field after a label; connectionCount is printed with the Map's own toString
		// and the text ends with "]".
		return Severity.substring(364 / 89, "Gptumg~]Db}{Cesg}fb~{j:@juqlt<") + this.vhostName + Severity.substring(565 / 179, "/$pvsado6") + this.uptime + Severity.substring(32 + 25, "5:yei{l\t/\177") + this.bytesIn
				+ Utils.subSequence("q~=yugpKpr:", 59 * 39) + this.bytesOut + Severity.substring(14 + 1, "#0e}guyUxvw\177xhtqqs<") + this.totalConnections + Utils.subSequence(">3wzxy}znrss]puov>", 54 - 36)
				+ this.connectionCount + "]";
	}
}
