/*
 * Exposes a single recording's controls and state to the helpers around it. A
 * LiveStreamRecorderWorker thread calls work about every 50 ms and calls workStop once when its
 * loop ends. A LiveStreamRecordActionNotifier forwards the stream's publish and unpublish events,
 * and a LiveStreamRecordCronEventWorker calls splitRecordingNow each time it runs. Listeners added
 * with addListener receive ILiveStreamRecordNotify callbacks.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import org.joda.time.DateTime;

import java.util.Map;

/**
 * Records the packets of a live stream to a file, whole or in segments split by size,
 * duration or schedule.
 */
public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);
	public void startRecording(IMediaStream stream, boolean append);
	public void startRecording(IMediaStream stream, String outputPath, boolean append);
	public void startRecording(IMediaStream stream, String outputPath, boolean append, Map<String, Object> metaData);
	public void startRecording(IMediaStream stream, String outputPath, boolean append, Map<String, Object> metaData, int splitMode);
	public void startRecordingSegmentBySize(IMediaStream stream, String outputPath, Map<String, Object> metaData, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String outputPath, Map<String, Object> metaData, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String outputPath, Map<String, Object> metaData, String segmentSchedule);
	public void stopRecording();
	/**
	 * LiveStreamRecordCronEventWorker calls this on each run, so a scheduled split arrives on that
	 * worker's thread rather than the recording thread.
	 */
	public void splitRecordingNow();
	/**
	 * LiveStreamRecordActionNotifier calls onPublish and onUnPublish with no arguments, so the
	 * recorder learns only that the publish state changed.
	 */
	public void onPublish();
	public void onUnPublish();
	/**
	 * LiveStreamRecorderWorker calls this again and again, sleeping 50 ms between passes. An
	 * exception thrown here ends that loop, but workStop still runs.
	 */
	public void work();
	/**
	 * LiveStreamRecorderWorker calls this exactly once, from a finally block, whether its loop
	 * ended by quit, by interruption or by an exception from work.
	 */
	public void workStop();
	public int getSplitType();
	public long getSegmentSize();
	public void setSegmentSize(long segmentSize);
	public long getSegmentDuration();
	public void setSegmentDuration(long segmentDuration);
	public CrontabEvent getSegmentSchedule();
	public int getSegmentNumber();
	public long getCurrentSize();
	public long getCurrentDuration();
	public String getBaseFilePath();
	public String getCurrentFile();
	public String getFilePath();
	public String getStreamName();
	public DateTime getStartTime();
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate);
	public boolean isStartOnKeyFrame();
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public boolean isAppendFile();
	public boolean isSplitOnTcDiscontinuity();
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity);
	public boolean isMoveFirstVideoFrameToZero();
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);
	public void setDebug(boolean debugEnabled);
	public Object getWriteLock();
	public int getRecorderState();
	public String getErrorString();
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	public boolean removeListener(ILiveStreamRecordNotify listener);
}
