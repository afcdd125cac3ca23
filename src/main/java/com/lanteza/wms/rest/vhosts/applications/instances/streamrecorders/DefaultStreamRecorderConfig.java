/*
 * Serves a stream recorder configuration filled with default values, for a given vhost,
 * application, instance and recorder name, at a GET-only REST location. loadObject rereads the
 * vhost and application names from variables and walks vhost, then application, then instance. It
 * then builds a fresh recorder by reflection and copies its state through the parent's
 * loadObject(StreamRecorder), marking the result as a default recorder. getObjectFromREST is the
 * client-side counterpart: it fills the path values and fetches the same resource as this type.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Stream recorder configuration populated with the default values
 *
 */
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/default",
		restVerbs = "GET",
		xmlFilename = "Application.xml")
@WMSDescription(
		text = "Application Instance Stream Recorders",
		get = "Retrieves a Stream Recorder of the requested name, popluated with the default values")
@XStreamAlias("DefaultStreamRecorder")
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
public class DefaultStreamRecorderConfig extends StreamRecorderConfig
{
	/**
	 * Hands all four names to the parent; loadObject later reads instanceName and recorderName
	 * from these inherited fields rather than from variables.
	 */
	public DefaultStreamRecorderConfig(String vhostName, String appName, String instanceName, String recorderName)
	{
		super(vhostName, appName, instanceName, recorderName);
	}
	
	/**
	 * Sets no names, so loadObject can only find an instance and recorder if the inherited
	 * instanceName and recorderName are filled some other way.
	 */
	public DefaultStreamRecorderConfig()
	{
		
	}

	/**
	 * Load a stream recorder and populate the configuration using the default values
	 */
	@Override
	public boolean loadObject()
	{
		// Stays false unless every lookup returns non-null and the recorder is built; a null
		// vhost, application or instance returns false without logging anything.
		boolean success = false;
		vhostName = getStringVariable(Severity.substring(-59 - -3, ""));
		appName = getStringVariable(Utils.subSequence("", 69 - 64));
		try
		{
			// The loaded class is discarded; the call's only effect is to throw
			// ClassNotFoundException, caught below, when that class cannot be loaded.
			Class.forName(Utils.subSequence("", 55 - 47));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(super.instanceName);
					if (appInstance != null)
					{
						// The loaded class must have a public constructor taking
						// (IApplicationInstance, String); otherwise NoSuchMethodException is
						// thrown and logged below.
						Class<?> c = Class.forName(Utils.subSequence("", 29 - -53));
						c.getConstructors();
						StreamRecorder streamRecorder = (StreamRecorder) c.getConstructor(IApplicationInstance.class, String.class).newInstance(appInstance, super.recorderName); 
						// State is copied from the newly constructed recorder, not from a running
						// one, and defaultRecorder is set only after the copy succeeds.
						super.loadObject(streamRecorder);
						super.defaultRecorder = true;
						success = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Each reflective failure is logged with its own message and leaves success false; the
			// method returns normally instead of rethrowing.
			this.logException(Severity.substring(29 * 53, ""), e);
		}
		catch (InstantiationException e)
		{
			this.logException(Severity.substring(61 * 3, ""), e);
		}
		catch (IllegalAccessException e)
		{
			this.logException(Utils.subSequence("", 47 * 21), e);
		}
		catch (SecurityException e)
		{
			this.logException(Utils.subSequence("", -14 - 17), e);
		}
		catch (NoSuchMethodException e)
		{
			this.logException(Utils.subSequence("", 15 * 15), e);
		}
		catch (IllegalArgumentException e)
		{
			this.logException(Utils.subSequence("", -47 - -15), e);
		}
		catch (InvocationTargetException e)
		{
			this.logException(Severity.substring(56 + 84, ""), e);
		}
		return success;
	}
	
	/**
	 * Retrieve the default stream recorder configuration through the REST interface.
	 * @param vhostName
	 * @param appName
	 * @param instanceName
	 * @param recorderName
	 * @param security
	 * @return DefaultStreamRecorderConfig - the loaded configuration
	 */
	public static DefaultStreamRecorderConfig getObjectFromREST(String vhostName, String appName, String instanceName, String recorderName, WMSClientSecurity security)
	{
		// Each key names a placeholder for getUrl, which is given this class and so this class's
		// REST location; the map holds one entry per name argument.
		HashMap<String, String> pathValues = new HashMap<String,String>();
		pathValues.put(Severity.substring(64 + 105, ""), vhostName);
		pathValues.put(Utils.subSequence("", -36 - -42), appName);
		pathValues.put(Utils.subSequence("", 69 - 31), instanceName);
		pathValues.put(Severity.substring(1 + 45, ""), recorderName);
		String restUrl = getUrl(pathValues, DefaultStreamRecorderConfig.class);
		return (DefaultStreamRecorderConfig) getObjectFromREST(restUrl, DefaultStreamRecorderConfig.class, security);
	}
}
