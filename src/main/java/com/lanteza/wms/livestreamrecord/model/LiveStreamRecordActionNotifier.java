/*
 * Adapts stream action events to a recorder: only publish and unpublish are passed on, while play,
 * pause, seek and stop are ignored.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Tells a recorder when its stream is published and unpublished.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	/**
	 * Must not be null, because both publish callbacks call it without a check.
	 */
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordActionNotifier(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	/**
	 * The stream, its name and the record and append flags are dropped here; the recorder is told
	 * only that publishing began.
	 */
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	public void onSeek(IMediaStream stream, double location)
	{
	}

	public void onStop(IMediaStream stream)
	{
	}
}
