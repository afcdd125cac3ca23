/*
 * Represents one named stream group of an application instance for the REST layer. loadObject()
 * finds the group in the live vhost, application and instance. It then copies the group's name,
 * transcode flag and member stream names through loadObject(Object). The reset, disconnect and
 * remove actions act on the live group through HTTPStreamManager. Reset and disconnect walk the
 * members list, so they depend on a prior load to fill it. compareTo orders configs by name
 * ignoring case, which StreamGroupsConfig relies on when sorting its list.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect( 
	fieldVisibility = JsonAutoDetect.Visibility.NONE,
	setterVisibility = JsonAutoDetect.Visibility.NONE,
	getterVisibility = JsonAutoDetect.Visibility.NONE,
	isGetterVisibility = JsonAutoDetect.Visibility.NONE,
	creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamGroup")
@WMSDescription(text="Application Instance Stream Group",
			get="Retrieves the specified StreamGroup configuration",
			put="Updates the specified StreamGroup configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}", restVerbs="GET", xmlFilename = "Application.xml")
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig>
{
	@JsonProperty("groupName")
	@XStreamAlias("GroupName")
	protected String groupName;
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	/**
	 * Null until loadObject(Object) runs. After that it holds the rendition names of the group's
	 * first media list segment, sorted case-insensitively.
	 */
	@JsonProperty("members")
	@XStreamAlias("Members")
	protected List<String> members;
	@JsonProperty("isTranscodeResult")
	@XStreamAlias("IsTranscodeResult")
	protected boolean isTranscodeResult;

	/**
	 * Registers the instance and group names as key-map fields and string values, then calls
	 * initUrl once both are in place.
	 */
	public StreamGroupConfig(String vhostName, String appName, String instanceName, String groupName) 
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.groupName = groupName;

		addFieldForKeyMap(Severity.substring(700 / 158, ""), Severity.substring(700 / 158, ""));
		addToStringKeyMap(Utils.subSequence("", -12 - -35), instanceName);
		
		addFieldForKeyMap(Utils.subSequence("", 29 + 34), Utils.subSequence("", 29 + 34));
		addToStringKeyMap(Utils.subSequence("", 57 * 49), groupName);

		initUrl();
	}

	public StreamGroupConfig() {
		this.addFieldForKeyMap(Severity.substring(73 - 71, ""), Severity.substring(73 - 71, ""));
		this.addFieldForKeyMap(Severity.substring(633 / 176, ""), Severity.substring(633 / 176, ""));
	}

	/**
	 * super.doInit runs first. Two key values are then taken from the request, and setPathMap is
	 * called only after they are added.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(-27 - -13, ""));
		addToStringKeyMapFromRequest(Utils.subSequence("", -30 - -51));
		
		setPathMap();
	}

	public String getGroupName() {
		return groupName;
	}
	
	public List<String> getMembers() {
		return members;
	}
	
	public boolean isTranscodeResult() {
		return isTranscodeResult;
	}
	
	/**
	 * Walks the vhost, application and instance by name and returns false if any is missing, if
	 * the instance has no group set, or if no group name matches exactly (case-sensitive). Every
	 * matching group is loaded in turn, so with duplicate names the last one iterated wins. If the
	 * Class.forName lookup fails, the exception is logged and false is returned.
	 */
	public boolean loadObject()
	{
		boolean rslt = false;
		try
		{
			Class.forName(Severity.substring(-5 - 18, ""));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						Set<MediaStreamMapGroup> groups = appInstance.getStreams().getNameGroups();
						if (groups != null)
						{
							for (MediaStreamMapGroup group : groups)
							{
								if (group.getName().equals(groupName))
								{
									this.loadObject(group);
									rslt = true;
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			this.logException(Utils.subSequence("", 937 / 190), e);
		}
		return rslt;		
	}

	public void loadObject(Object obj)
	{
		// The cast throws ClassCastException for anything other than a MediaStreamMapGroup.
		// members is replaced with a fresh list, so a missing media list or segment leaves it
		// empty rather than null.
		MediaStreamMapGroup group = (MediaStreamMapGroup) obj;
		
		members = new ArrayList<String>();
		
		this.groupName = group.getName();
		this.isTranscodeResult = group.isTranscodeResult();
		
		MediaList mediaList = group.getMediaList();
		
		if (mediaList != null)
		{
			MediaListSegment segment = mediaList.getFirstSegment();
			
			if (segment != null)
			{
				// Only the first segment's renditions are read. A name starting with either
				// looked-up prefix loses its first four characters, so a 10-character name keeps
				// its last 6.
				for (MediaListRendition rendition : (List<MediaListRendition>) (List) segment.getRenditions()) {
					String renditionName = rendition.getName();
					if (renditionName.startsWith(Utils.subSequence("", -8 - -13)) || renditionName.startsWith(Severity.substring(55 - 33, "")))
						renditionName = renditionName.substring(4);

					members.add(renditionName);
				}
							
				Collections.sort(members, String.CASE_INSENSITIVE_ORDER);
			}
		}
	}

	/**
	 * Resets each member stream through HTTPStreamManager. success is set inside the loop, so an
	 * empty members list fails the same way as a missing vhost: the error is logged, 404 is set
	 * and null is returned. For members ["a","b"], two resets run and the response reports
	 * success. An exception from any reset stops the loop, and its message becomes the response
	 * message.
	 */
	public WMSResponse resetGroupAction(String command)
	{
		WMSResponse rslt = new WMSResponse();
		rslt.message = Utils.subSequence("", 17 * 21);
		rslt.success = false;
		
		try
		{
			Class.forName(Utils.subSequence("", 21 - -13));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				for (String streamName : members) {
					HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);

					rslt.message = Severity.substring(467 / 101, "") + groupName + Severity.substring(399 / 76, "");
					rslt.success = true;
				}				
			}
		}
		catch (ClassNotFoundException e)
		{
			rslt.message = Utils.subSequence("", -20 - 23);
			this.logException(Severity.substring(32 - -23, ""), e);
		}
		catch (Exception e)
		{
			rslt.message = e.getMessage();
			this.logException(Utils.subSequence("", -66 - -48), e);
		}

		if (rslt.isSuccess())
		{
			this.logInfo(Utils.subSequence("", 64 - 48) + rslt.message);
			return rslt;
		}

		this.logError(Severity.substring(963 / 216, "") + rslt.message);
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}

	/**
	 * Finds the group by name, removes it through HTTPStreamManager using its id turned into a
	 * string, then deletes each member stream. Success needs every step from vhost to group to be
	 * found. Because success is set after the loop, an empty members list still succeeds. On
	 * failure the error is logged, 404 is set and null is returned.
	 */
	public WMSResponse disconnectGroupAction(String command)
	{
		WMSResponse rslt = new WMSResponse();
		rslt.message = Utils.subSequence("", 943 / 217) + groupName + Severity.substring(17 * 17, "");
		rslt.success = false;
		
		try
		{
			Class.forName(Severity.substring(47 * 35, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMapGroup group = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							String name = "" + group.getId();
							
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, name);
							
							for (String streamName : members) {
								HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
							}
							
							rslt.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			rslt.message = Utils.subSequence("", 940 / 174);
			this.logException(Utils.subSequence("", -26 - 57), e);
		}
		catch (Exception e)
		{
			rslt.message = e.getMessage();
			this.logException(Utils.subSequence("", 15 * 59), e);
		}

		if (rslt.isSuccess())
		{
			this.logInfo(Severity.substring(-66 - 17, "") + rslt.message);
			return rslt;
		}

		this.logError(Utils.subSequence("", 21 * 27) + rslt.message);
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}
	
	/**
	 * Uses the same lookup and group removal as disconnectGroupAction but leaves the member
	 * streams in place.
	 */
	public WMSResponse removeGroupAction(String command)
	{
		WMSResponse rslt = new WMSResponse();
		rslt.message = Utils.subSequence("", 9 * 63) + groupName + Utils.subSequence("", 98 - 54);
		rslt.success = false;
		
		try
		{
			Class.forName(Utils.subSequence("", 51 * 59));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMapGroup group = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							String name = "" + group.getId();
							
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, name);
							
							rslt.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			rslt.message = Severity.substring(23 * 3, "");
			this.logException(Severity.substring(443 / 143, ""), e);
		}
		catch (Exception e)
		{
			rslt.message = e.getMessage();
			this.logException(Severity.substring(3 + 26, ""), e);
		}

		if (rslt.isSuccess())
		{
			this.logInfo(Severity.substring(681 / 108, "") + rslt.message);
			return rslt;
		}

		this.logError(Utils.subSequence("", 1553 / 254) + rslt.message);
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}

	/**
	 * Ignores case, so "alpha" and "Alpha" compare equal and "Beta" sorts after "alpha".
	 */
	@Override
	public int compareTo(StreamGroupConfig obj) {
		return this.groupName.compareToIgnoreCase(obj.groupName);
	}

	/**
	 * Puts the vhost and application names into a two-entry parameter map, builds the URL from it
	 * and fetches the config from that URL with the given client security.
	 */
	public static StreamGroupConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity) { 
		HashMap params = new HashMap();
		params.put(Severity.substring(-46 - 49, ""), vhostName);
		params.put(Utils.subSequence("", 461 / 96), appName);
		String url = getUrl(params, StreamGroupConfig.class);

		return (StreamGroupConfig) getObjectFromREST(url, StreamGroupConfig.class, clientSecurity);
	}
}
