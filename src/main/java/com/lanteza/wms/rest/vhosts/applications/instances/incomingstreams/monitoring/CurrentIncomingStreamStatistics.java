/*
 * Builds a read-only snapshot of traffic and connection counts for one incoming stream of an
 * application instance, served on a GET REST route. It is serialized as JSON or XML through the
 * annotated fields only. After doInit registers path variables, loadObject resolves the vhost,
 * application and instance by name and sums per-protocol session counts into connectionCount and
 * totalConnections. It then reads input bytes and uptime from the named stream and output bytes
 * from play streams sharing its name. A LiveMediaStreamReceiver caster with a connection can
 * replace the input figures, and getObjectFromREST fetches the same snapshot from a remote server.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

@XStreamAlias("CurrentIncomingStreamStatistics")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text = "IncomingStreams Current Incoming Stream Statistics", get = "Retrieves the Current Incoming Stream statistics for the specifed Incoming Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/monitoring/current", restVerbs = "GET", xmlFilename = "Application.xml")
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase
{
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected long uptime = 0;
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected long bytesIn = 0;
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected long bytesOut = 0;
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate = 0;
	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate = 0;
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections = 0;
	/**
	 * One entry per counted session kind, keyed by strings from Utils and Severity; after
	 * loadObject its values add up to totalConnections.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Integer> connectionCount = new HashMap<String, Integer>();

	/**
	 * The no-argument form registers two field keys, each mapped to itself, and leaves every name
	 * null until loadObject reads them from the request.
	 */
	public CurrentIncomingStreamStatistics()
	{
		super();
		String firstKey = Severity.substring(3 * 33, "");
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Severity.substring(45 * 23, "");
		addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Besides the two field keys, this form stores the instance and stream names under string
	 * keys, and only then calls initUrl.
	 */
	public CurrentIncomingStreamStatistics(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		String firstKey = Severity.substring(7 * 27, "");
		addFieldForKeyMap(firstKey, firstKey);
		addToStringKeyMap(Severity.substring(47 - -17, ""), instanceName);
		String secondKey = Utils.subSequence("", 37 * 59);
		addFieldForKeyMap(secondKey, secondKey);
		addToStringKeyMap(Utils.subSequence("", 381 / 85), streamName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The parent is initialized first; then two variables are copied from the request before
		// setPathMap runs.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(11 * 9, ""));
		addToStringKeyMapFromRequest(Utils.subSequence("", 118 - 19));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getUptime()
	{
		return uptime;
	}

	public long getBytesIn()
	{
		return bytesIn;
	}

	public long getBytesOut()
	{
		return bytesOut;
	}

	public long getBytesInRate()
	{
		return bytesInRate;
	}

	public long getBytesOutRate()
	{
		return bytesOutRate;
	}

	public long getTotalConnections()
	{
		return totalConnections;
	}

	public Map<String, Integer> getConnectionCount()
	{
		return connectionCount;
	}

	@Override
	public boolean loadObject()
	{
		// ret stays false unless vhost, application and instance all resolve; if any is missing,
		// every counter keeps its previous value.
		boolean ret = false;
		// Request variables overwrite whatever names the constructor stored.
		this.vhostName = this.getStringVariable(Utils.subSequence("", 111 + 8));
		this.appName = this.getStringVariable(Severity.substring(-22 - -8, ""));
		this.instanceName = this.getStringVariable(Severity.substring(-63 - -5, ""));
		this.streamName = this.getStringVariable(Utils.subSequence("", 1594 / 235));

		try
		{
			// If this class lookup fails, control jumps to the catch block, the error is logged
			// and false is returned.
			Class.forName(Utils.subSequence("", 520 / 78));
			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(this.appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						// connection sessions
						totalConnections = 0;
						// totalConnections is zeroed just above, then each of six counts (four
						// HTTP streamer session counts with type arguments 1, 4, 2 and 0, the play
						// stream count and the RTP session count) is stored and added. For
						// example, counts 3, 0, 2, 1, 5 and 0 give totalConnections 11.
						int count = appInstance.getHTTPStreamerSessionCount(1, streamName);
						connectionCount.put(Utils.subSequence("", 14 + 69), count);
						totalConnections += count;
						count = appInstance.getHTTPStreamerSessionCount(4, streamName);
						connectionCount.put(Severity.substring(424 / 101, ""), count);
						totalConnections += count;
						count = appInstance.getHTTPStreamerSessionCount(2, streamName);
						connectionCount.put(Utils.subSequence("", 15 * 29), count);
						totalConnections += count;
						count = appInstance.getHTTPStreamerSessionCount(0, streamName);
						connectionCount.put(Utils.subSequence("", 42 - 28), count);
						totalConnections += count;
						count = appInstance.getPlayStreamCount(streamName);
						connectionCount.put(Utils.subSequence("", 13 * 13), count);
						totalConnections += count;
						count = appInstance.getRTPSessionCount(streamName);
						connectionCount.put(Severity.substring(826 / 135, ""), count);
						totalConnections += count;
						
						// A null stream map skips the byte counters and the caster lookup, yet ret
						// still becomes true.
						MediaStreamMap streams = appInstance.getStreams();
						if (streams != null)
						{
							IMediaStream mediaStream = streams.getStream(streamName);
							if (mediaStream != null)
							{
								// in bytes
								bytesIn = mediaStream.getMediaIOPerformance().getMessagesInBytes();
								// The cast drops the fraction of the rate, so 1234.9 becomes 1234.
								bytesInRate = (long) mediaStream.getMediaIOPerformance().getMessagesInBytesRate();
								ElapsedTimer et = mediaStream.getElapsedTime();
								// Without an elapsed timer, uptime keeps its previous value; the
								// cast truncates to whole seconds.
								if (et != null)
									uptime = (long) et.getTimeSeconds();
								// out bytes
								// shared play streams
								List<IMediaStream> items = streams.getStreams();
								// Output is summed over every stream in the map that has this name
								// and is a play stream. On a fresh object, two such streams with
								// 1000 and 500 bytes out give bytesOut 1500.
								for (IMediaStream msItem : items)
								{
									if (msItem.getName().equals(streamName))
										if (msItem.isPlay())
										{
											bytesOut += msItem.getMediaIOPerformance().getMessagesOutBytes();
											bytesOutRate += msItem.getMediaIOPerformance().getMessagesOutBytesRate();
										}
								}
								ConfigBase.log.debug(Utils.subSequence("", 544 / 155) + streamName + Utils.subSequence("", 39 * 57) + bytesIn + "" + bytesInRate + Utils.subSequence("", 553 / 84) + bytesOut + "" + bytesOutRate);
							}
							// MediaCaster
							MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
							// This block runs even when the named stream was not found. When a
							// live receiver has a stream and a connection, its connection counters
							// replace the bytesIn and bytesInRate read above.
							if (mediaCasterStreams != null)
							{
								MediaCasterStreamItem casterItem = mediaCasterStreams.getMediaCaster(streamName);
								if (casterItem != null)
								{
									IMediaCaster mediaCaster = casterItem.getMediaCaster();
									if (mediaCaster != null)
									{
										if (mediaCaster instanceof LiveMediaStreamReceiver)
										{
											LiveMediaStreamReceiver liveStreamReceiver = (LiveMediaStreamReceiver) mediaCaster;
											IMediaStream stream = mediaCaster.getStream();
											if (stream != null)
											{
												NetConnection nc = liveStreamReceiver.getNetConnection();
												if (nc != null)
												{
													bytesIn = nc.getMediaIOPerformanceCounter().getMessagesInBytes();
													bytesInRate = (long) nc.getMediaIOPerformanceCounter().getMessagesInBytesRate();
												}
											}
										}
									}
								}
							}
						}
						// Reached whenever the instance resolved, even if no stream matched, in
						// which case the byte counters keep their earlier values.
						ret = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Only a failed class lookup is caught here; the method then returns false.
			ConfigBase.log.error(Severity.substring(1387 / 254, "") + e);
		}
		return ret;
	}

	/**
	 * Fills the URL template with the four names under their template keys, then requests the
	 * snapshot and casts the result to this type.
	 */
	public static CurrentIncomingStreamStatistics getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity security)
	{
		HashMap<String, String> idMap = new HashMap<String, String>();
		idMap.put(Utils.subSequence("", 55 * 17), vhostName);
		idMap.put(Utils.subSequence("", 89 + 71), appName);
		idMap.put(Utils.subSequence("", 7 * 11), instanceName);
		idMap.put(Utils.subSequence("", -7 + 58), streamName);
		String url = getUrl(idMap, CurrentIncomingStreamStatistics.class);
		return (CurrentIncomingStreamStatistics) getObjectFromREST(url, CurrentIncomingStreamStatistics.class, security);
	}

}
