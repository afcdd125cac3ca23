package com.lanteza.wms.livestreamrecord.model;

/**
 * Splits a recording when its segment schedule fires.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	/**
	 * Runs on each schedule firing and ends the current segment.
	 */
	public void run()
	{
		recorder.splitRecordingNow();
	}
}
