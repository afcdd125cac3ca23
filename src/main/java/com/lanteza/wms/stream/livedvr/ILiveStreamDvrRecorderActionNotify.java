/*
 * Listener for a live stream DVR recorder's create, init and destroy callbacks; create and init
 * also get the stream name.
 */
package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String streamName);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder);
}
