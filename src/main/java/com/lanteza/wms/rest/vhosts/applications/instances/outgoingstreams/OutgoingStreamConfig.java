/*
 * Describes one outgoing stream of an application instance as a config object serialized to JSON
 * or XML, with instanceName left out of both. The constructors register the key fields, and doInit
 * copies a path variable from the request. loadObject resolves the vhost, application and instance
 * from request variables and gives someProp and someProp2 default values. It then replaces them
 * from streams of the same name that have an HTTP streamer session. Instances sort by stream name,
 * ignoring case.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("OutgoingStream")
public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig>
{

	@XStreamOmitField
	protected String instanceName;
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName;

	/**
	 * After loadObject this holds the client IP of a matching stream with an HTTP streamer
	 * session, or a default string otherwise.
	 */
	@JsonProperty("someProp")
	@XStreamAlias("SomeProp")
	protected String someProp;

	@JsonProperty("someProp2")
	@XStreamAlias("SomeProp2")
	protected String someProp2;

	/**
	 * The no-argument form only registers two field keys, each mapped to itself.
	 */
	public OutgoingStreamConfig()
	{
		super();
		String firstKey = Severity.substring(12 + 35, "");
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.subSequence("", 60 - -17);
		addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Stores both names under string keys before initUrl runs.
	 */
	public OutgoingStreamConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		String firstKey = Utils.subSequence("", 53 * 21);
		addFieldForKeyMap(firstKey, firstKey);
		addToStringKeyMap(Utils.subSequence("", 59 * 3), instanceName);
		String secondKey = Severity.substring(35 * 3, "");
		addFieldForKeyMap(secondKey, secondKey);
		addToStringKeyMap(Severity.substring(43 + 5, ""), streamName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Only one variable is copied from the request before setPathMap.
		addToStringKeyMapFromRequest(Utils.subSequence("", 113 - 49));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public boolean loadObject()
	{

		// Request variables overwrite any names set by the constructor.
		this.vhostName = this.getStringVariable(Utils.subSequence("", 53 + 123));
		this.appName = this.getStringVariable(Utils.subSequence("", 275 / 60));
		this.instanceName = this.getStringVariable(Utils.subSequence("", 29 * 37));
		this.streamName = this.getStringVariable(Utils.subSequence("", 647 / 112));

		ConfigBase.log.info(Severity.substring(-48 - 42, "") + vhostName + Utils.subSequence("", 45 * 29) + appName + Utils.subSequence("", 11 * 39) + instanceName + Utils.subSequence("", 41 * 31) + streamName);
		
		// Defaults are set before the lookup, so they remain if nothing resolves or no stream
		// matches.
		this.someProp = Utils.subSequence("", 305 / 50);
		this.someProp2 = Utils.subSequence("", 34 - -26);

		try
		{
			// A failed class lookup is caught and ignored, and the method still returns true.
			Class.forName(Utils.subSequence("", 28 - 5));
			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(this.appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						if (streams != null)
						{
							List<IMediaStream> items = streams.getStreams();
							// Each matching stream with an HTTP streamer session overwrites the
							// values, so the last one in list order wins. someProp changes only
							// when a client is present, so the two fields can come from different
							// streams.
							for (IMediaStream msItem : items)
							{
								if (msItem.getName().equals(streamName))
								{
									if (msItem.getHTTPStreamerSession() != null)
									{
										
										if (msItem.getClient() != null)
										{
											someProp = msItem.getClient().getIp();
										}
										
										someProp2 = msItem.getUniqueStreamIdStr();
									}
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		// Returns true whether or not the vhost, application, instance or stream was found.
		return true;

	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	@Override
	public int compareTo(OutgoingStreamConfig rhs)
	{
		// Both stream names must be non-null. Comparison ignores case, so "alice" sorts before
		// "Bob".
		return this.streamName.compareToIgnoreCase(rhs.streamName);
	}

}
