package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Listener for the push publish sessions of an application instance.
 */
public interface IPushPublishSessionNotify
{
	public void onPushPublishSessionCreate(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession);
	/**
	 * ModulePushPublish sends destroy after the push's disconnect, even when disconnect threw.
	 */
	public void onPushPublishSessionDestroy(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession);
}
