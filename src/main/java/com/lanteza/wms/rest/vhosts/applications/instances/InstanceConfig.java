/*
 * Represents one application instance for the REST API, serialized to JSON and XML through its
 * annotated fields only. loadObject resolves the vhost, application and instance on the running
 * server and fills four lists: incoming streams, outgoing (played) streams, stream groups and
 * recorders. Each entry is built from its own config class and loaded in turn. The by-name lookups
 * read those lists, so loadObject must run first. startAction starts the instance using the names
 * held in the fields, and compareTo orders instances for listing.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams.OutgoingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamgroups.StreamGroupConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}", restVerbs = "GET", xmlFilename = "Application.xml")
@WMSDescription(text = "Application Instance", get = "Retrieves the specified Application Instance information")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Instance")
public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String instanceName = null;
	
	/**
	 * This list and the three below are null until loadObject runs; it then replaces each with a
	 * fresh list, empty or sorted by the element class's natural order.
	 */
	@JsonProperty("incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;
	
	@JsonProperty("outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;
	
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	protected List<StreamRecorderConfig> recorders = null;
	
	@JsonProperty("streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;
	
	/**
	 * Registers one key in the field key map, mapped to itself.
	 */
	public InstanceConfig()
	{
		super();
		addFieldForKeyMap(Severity.substring(43 * 35, ""), Severity.substring(43 * 35, ""));
	}
	
	/**
	 * Stores the instance name, records it in the toString key map and builds the URL, so the
	 * object can be loaded or used for startAction without further setup.
	 */
	public InstanceConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName,appName);
		this.instanceName = instanceName;
		String fieldKey = Utils.subSequence("", 19 - -14);
		addFieldForKeyMap(fieldKey, fieldKey);
		addToStringKeyMap(Severity.substring(750 / 214, ""),instanceName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The base init runs first; then one request value is copied into the toString key map
		// before the path map is set.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("", 258 / 40));
        setPathMap();
	}
	
	public String getInstanceName() {
		return instanceName;
	}
	
	public List<IncomingStreamConfig> getIncomingStreams() {
		return incomingStreams;
	}
	
	public List<OutgoingStreamConfig> getOutgoingStreams() {
		return outgoingStreams;
	}
	
	public List<StreamRecorderConfig> getRecorders() {
		return recorders;
	}

	public List<StreamGroupConfig> getStreamGroups() {
		return streamGroups;
	}

	/**
	 * Returns the first incoming stream whose name matches exactly, or null. incomingStreams is
	 * null until loadObject runs, and iterating it before then throws NullPointerException.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName)
	{
		IncomingStreamConfig streamConfig = null;
		for(IncomingStreamConfig curStreamConfig : incomingStreams)
		{
			if(curStreamConfig.getStreamName().equals(streamName))
			{
				streamConfig = curStreamConfig;
				break;
			}
		}
		return streamConfig;
	}

	/**
	 * Searches the outgoing stream list, not instances, and returns the first entry with the given
	 * stream name, or null. It needs loadObject to have filled the list first.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName)
	{
		OutgoingStreamConfig streamConfig = null;
		for(OutgoingStreamConfig curStreamConfig : outgoingStreams)
			{
			if(curStreamConfig.getStreamName().equals(streamName))
			{
				streamConfig = curStreamConfig;
				break;
			}
		}
		return streamConfig;
	}

	/**
	 * Exact, case-sensitive match on the group name; returns the first match or null.
	 */
	public StreamGroupConfig getStreamGroupByName(String groupName)
	{
		StreamGroupConfig groupConfig = null;
		for(StreamGroupConfig curGroupConfig : streamGroups)
		{
			if(curGroupConfig.getGroupName().equals(groupName))
			{
				groupConfig = curGroupConfig;
				break;
			}
		}
		return groupConfig;
	}

	@Override
	public boolean loadObject()
	{
		boolean success = false;
		// The three names are re-read through getStringVariable, replacing the values the
		// constructor stored.
		vhostName = getStringVariable(Utils.subSequence("", 57 * 7));
		appName = getStringVariable(Severity.substring(22 + 43, ""));
		instanceName = getStringVariable(Utils.subSequence("", -62 - 3));
		
		// All four lists are recreated before the lookup. A failed lookup therefore leaves them
		// empty rather than null, and a repeated call does not accumulate entries.
		incomingStreams = new ArrayList<IncomingStreamConfig>();
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();
		
		// create the stream groups
		streamGroups = new ArrayList<StreamGroupConfig>();
		
		recorders = new ArrayList<StreamRecorderConfig>();
		
		try
		{
			// A ClassNotFoundException from this check skips the whole lookup and is logged below,
			// leaving success false.
			Class.forName(Utils.subSequence("", 71 + 13));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if(app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if(appInstance != null)
					{
						// add incoming streams
						MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
						
						// The caster's stream names are copied into a TreeSet. Incoming streams
						// are then created in name order, and the set is checked later so that no
						// stream is listed twice.
						SortedSet<String> subscribeMediaStreamList = new TreeSet<String>(streamManager.getStreamList());
						Iterator<String> subscribeMediaStreamsList = subscribeMediaStreamList.iterator();
						while (subscribeMediaStreamsList.hasNext()) {
							String streamName = subscribeMediaStreamsList.next();
							IncomingStreamConfig incomingStreamConfig = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
							// Only caster streams whose config loads successfully are kept.
							if (incomingStreamConfig.loadObject()) {
								this.incomingStreams.add(incomingStreamConfig);
							}
						}
						
						// get all of the streams
						MediaStreamMap streams = appInstance.getStreams();
						// Played streams become outgoing entries, added whether or not their load
						// succeeds. Other streams become incoming entries unless the caster list
						// already covered them. Example: caster names {a, b}, with streams a and c
						// not playing and d playing, give incoming a, b, c (each if its config
						// loads) and outgoing d.
						if (streams != null) {
							Iterator<IMediaStream> iter = streams.getStreams().iterator();
							while (iter.hasNext()) {
								IMediaStream stream = iter.next();
								if (stream.isPlay()) {
									OutgoingStreamConfig outStreamConfig = new OutgoingStreamConfig(vhostName, appName, instanceName, stream.getName());
									outStreamConfig.loadObject();
									this.outgoingStreams.add(outStreamConfig);
								} else {
									if (!subscribeMediaStreamList.contains(stream.getName())) {
										IncomingStreamConfig incomingStreamConfig = new IncomingStreamConfig(vhostName, appName, instanceName, stream.getName());
										if (incomingStreamConfig.loadObject()) {
											this.incomingStreams.add(incomingStreamConfig);
										}
									}
								}
							}
							
							// Each name group in the stream map becomes a StreamGroupConfig that
							// is filled directly from the group object.
							Set<MediaStreamMapGroup> mediaStreamMapGroups = streams.getNameGroups();
							if (mediaStreamMapGroups != null) {
								// loop over all mappings
								for (MediaStreamMapGroup group : mediaStreamMapGroups) {
									StreamGroupConfig streamGroupConfig = new StreamGroupConfig(vhostName, appName, instanceName, group.getName());
									streamGroupConfig.loadObject(group);
									streamGroups.add(streamGroupConfig);
								}							
							}
							
							// Recorders are fetched for this application instance. Each map key is
							// taken as the stream name, and its value is handed to the recorder
							// config to load from.
							Map liveStreamRecordMap = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
							
							streams.getPublishStreamNames();
							
							if (liveStreamRecordMap != null) {
								for (Map.Entry mapEntry : (Set<Map.Entry>) liveStreamRecordMap.entrySet()) {
									String mapStreamName = (String) mapEntry.getKey();
									StreamRecorderConfig streamRecorderConfig = new StreamRecorderConfig(vhostName, appName, instanceName, 
											mapStreamName);
									streamRecorderConfig.loadObject(mapEntry.getValue());
									
									recorders.add(streamRecorderConfig);
								}
							}
						}
						
						// Sorting uses each config class's natural order. It also runs when the
						// stream map is null, in which case only caster-based incoming streams can
						// be present.
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);
						
						// Success means the instance was found. Stream configs that failed to load
						// were dropped or kept as described above, and no failure is reported for
						// them.
						success = true;
					}
				}
			}
				
		} catch (ClassNotFoundException e) {
			logException(Severity.substring(51 * 9, ""), e);
		}
		
		return success;
	}
	
	@Override
	public int compareTo(InstanceConfig config)
	{
		// When this instance's name equals this fixed value it sorts first; all other names
		// compare case-insensitively, so "Alpha" against "alpha" gives 0.
		if(instanceName.equals(Utils.subSequence("", 31 * 61)))
	        return -1;

        return instanceName.compareToIgnoreCase(config.instanceName);
	}
	
	/**
	 * Only the vhost and application names go into the attribute map. The URL is built from this
	 * class's REST location, and the fetched result is cast to InstanceConfig.
	 */
	public static InstanceConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put(Utils.subSequence("", -2 - -39), vhostName);
		attrs.put(Severity.substring(35 * 35, ""), appName);
		return (InstanceConfig) getObjectFromREST(getUrl(attrs, InstanceConfig.class), InstanceConfig.class, security);
	}	
	
    /**
     * Starts the instance named by the fields on the vhost named by vhostName. Success is set only
     * when the vhost exists and the start call returns without throwing.
     */
    public WMSResponse startAction(String action)
    {
        WMSResponse response = new WMSResponse();
        try
        {
            Class.forName(Utils.subSequence("", 15 - 19));
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if(vhost != null)
            {
            	vhost.startApplicationInstance(appName,instanceName);
                response.success = true;
                response.message = Utils.subSequence("", 70 - 63) + appName + "" + instanceName + Utils.subSequence("", 125 - 48);
            }
            else
            {
                response.message = Severity.substring(1, "");
            }
        }
        catch(ClassNotFoundException e)
        {
			log.error(Utils.subSequence("", 835 / 145), e);
            // Any other exception's message becomes the response message, so a start failure is
            // returned to the caller instead of propagating.
            response.message = Severity.substring(21 * 45, "");
        }
        catch(Exception e)
        {
        	log.error(Severity.substring(-11 - -1, ""), e);
            response.message = e.getMessage();
        }

		// Only successful starts are logged at info level; the exception paths log errors above.
		if (response.isSuccess())
	        log.info(Severity.substring(869 / 166, "") + response.message);
		
        return response;
    }
}
