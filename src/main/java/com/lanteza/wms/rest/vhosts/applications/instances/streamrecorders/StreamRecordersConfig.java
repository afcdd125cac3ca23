/*
 * Lists the stream recorders of an application instance on GET and creates a new one on POST.
 * loadObject resolves the vhost, application and instance, then asks the vhost's live stream
 * record manager for that instance's recorders. Each recorder is wrapped in a StreamRecorderConfig
 * named after its stream, and the list is sorted. post passes the request to a new
 * StreamRecorderConfig and copies its status, and any exception XML, onto this response.
 * getObjectFromREST fetches the list from the client side.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders",
		restVerbs = "GET,POST",
		xmlFilename = "")
@WMSDescription(
		text = "Application Instance Stream Recorders",
		get = "Retrieves the list of Stream Recorders for the specified Application Instance",
		post = "Creates a new Stream Recorder in the specified Application Instance and starts recording")
@XStreamAlias("StreamRecorders")
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
public class StreamRecordersConfig extends ApplicationConfigBase
{
	/**
	 * Serialized as "instanceName" in JSON and "InstanceName" in XML; loadObject overwrites it
	 * from a variable.
	 */
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	/**
	 * Null until loadObject runs, which replaces it with a new list on every call, including calls
	 * that fail.
	 */
	@JsonProperty("streamrecorder")
	@XStreamImplicit(
			itemFieldName = "streamRecorders")
	protected List<StreamRecorderConfig> streamRecorders = null;

	/**
	 * Sets no names and does not call initUrl; it only registers one field key, using the
	 * three-argument form with true.
	 */
	public StreamRecordersConfig()
	{
		String key = Severity.substring(-31 - -38, "");
		addFieldForKeyMap(key, key, true);
	}
	
	/**
	 * Stores the instance name before adding it to the toString key map, and calls initUrl last,
	 * once all three names are set.
	 */
	public StreamRecordersConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		String key = Utils.subSequence("", 3 * 13);
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Severity.substring(516 / 159, ""), instanceName);
		initUrl();
	}

	/**
	 * Returns the field itself, so callers see null before loadObject and the sorted list after
	 * it.
	 */
	public List<StreamRecorderConfig> getStreamRecorders()
	{
		return streamRecorders;
	}
	
	/**
	 * Load the stream recorders of the application instance.
	 * @return boolean - True if successful
	 */
	@Override
	public boolean loadObject()
	{
		boolean success = false;
		vhostName = getStringVariable(Utils.subSequence("", -48 - 41));
		appName = getStringVariable(Utils.subSequence("", -10 - -47));
		instanceName = getStringVariable(Severity.substring(111 / 32, ""));
		// Created before the try so that the sort and the getter get an empty list, not null or a
		// stale one, when any lookup fails; Collections.sort would throw on null.
		streamRecorders = new ArrayList<StreamRecorderConfig>();
		try
		{
			Class.forName(Utils.subSequence("", 18 - 9));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// The double cast converts the list the manager returns into a list of
						// IStreamRecorder; each entry's stream name becomes its recorder name.
						for (IStreamRecorder recorder : (List<IStreamRecorder>) (List) vhost.getLiveStreamRecordManager().getRecordersList(appInstance))
						{
							StreamRecorderConfig recorderConfig = new StreamRecorderConfig(vhostName, appName, instanceName, recorder.getStreamName());
							recorderConfig.loadObject(recorder);
							streamRecorders.add(recorderConfig);
						}
						// Set even when the instance has no recorders, so success with an empty
						// list means the instance exists but records nothing.
						success = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// The exception can only come from the class check before the loop, so the list is
			// still empty when this runs.
			this.logException(Utils.subSequence("", 708 / 209), e);
		}
		
		// sort the recorders
		Collections.sort(streamRecorders);
		// The sort runs on every path, so a failed load returns false with an empty, already
		// sorted list.
		return success;				
	}
	
	/**
	 * Creates a new stream recorder on the running application instance and starts recording (per the request parameters)
	 * @see StreamRecorderConfig#post
	 */
	@Override
	public Representation post(Representation entity)
	{
		// A fresh config takes its names from the request inside StreamRecorderConfig.post, so
		// this object's own names are not used.
		StreamRecorderConfig streamRecorder = new StreamRecorderConfig();
		Representation result = streamRecorder.post(entity, getRequest());
		// Copies the inner status to this response, so a failed create is not reported with this
		// resource's default status.
		setStatus(streamRecorder.getStatus());
		// When the inner config holds an exception, its XML replaces the response entity; the
		// returned representation is still the one from post.
		if (((ConfigBase) streamRecorder).currentException != null)
			getResponse().setEntity(((ConfigBase) streamRecorder).currentException.getXML(), MediaType.APPLICATION_XML);
		return result;
	}
	
	/**
	 * Retrieve the stream recorders configuration through the REST interface.
	 * @param vhostName
	 * @param appName
	 * @param security
	 * @return StreamRecordersConfig - the loaded configuration
	 */
	public static StreamRecordersConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		// Only vhostName and appName are put into the map before getUrl resolves this class's
		// location and the fetched object is cast back to this type.
		HashMap<String, String> pathValues = new HashMap<String,String>();
		pathValues.put(Utils.subSequence("", 865 / 134), vhostName);
		pathValues.put(Severity.substring(683 / 180, ""), appName);
		String restUrl = getUrl(pathValues, StreamRecordersConfig.class);
		return (StreamRecordersConfig) getObjectFromREST(restUrl, StreamRecordersConfig.class, security);
	}
}
