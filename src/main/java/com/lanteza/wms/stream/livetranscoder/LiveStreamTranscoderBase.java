package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of live stream transcoders: keeps the source stream's name, the application instance and the
 * transcoder's properties (those of its definition, overridden by the application's transcoder properties).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Never null. init adds to this map rather than replacing it, so keys from an earlier init
	 * call stay unless overwritten.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String extension, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderConfig)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;

		// Definition properties go in first and application properties after, so on a shared key
		// the application's value wins.
		if (transcoderConfig != null)
			properties.putAll(transcoderConfig.getProperties());
		if (appInstance != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
