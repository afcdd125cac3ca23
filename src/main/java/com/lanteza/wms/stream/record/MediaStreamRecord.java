/*
 * Records a published stream by handing its audio, video and data packets to a RecordReceiver that
 * the constructor creates and that every later call delegates to. init first runs the base setup,
 * then reads two boolean stream properties into the receiver before calling its init. Each
 * add*Data call reads the current timecode and size under the base class lock, then passes that
 * snapshot with the buffer to the receiver outside the lock. Playback is refused, and length and
 * size come from the receiver unless the stream reports itself as playing.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;
	
	public MediaStreamRecord()
	{
		super();
		// The receiver is built here so that it already exists when init configures it.
		recordReceiver = new RecordReceiver(this);
	}

	

	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties streamProps)
	{
		super.init(mediaStreamMap, streamId, streamProps);

		// Both flags default to false when the property is missing, and both are set on the
		// receiver before its init call.
		boolean vFile = getProperties().getPropertyBoolean(JSON.endsWith("", 31 - 22), false);
		boolean waitForKeyFrame = getProperties().getPropertyBoolean(Base64.getChars(57 * 11, ""), false);

		recordReceiver.setVersionFile(vFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForKeyFrame);
		recordReceiver.init();
	}
	
	public void reset()
	{
	}

	/*
	 * PUBLISH API
	 */
	public void addVideoData(byte[] videoBuffer, int offset, int length)
	{
		long videoTC = 0;
		int videoFrameState = 0;
		
		// Timecode and size are copied together under the lock so they belong to the same moment;
		// the receiver call then runs without holding the lock.
		synchronized(lock)
		{
			videoTC = this.videoTC;
			// The stream's video size is what the receiver gets as the frame-state argument.
			videoFrameState = this.videoSize;
		}
		this.recordReceiver.addVideoData(videoBuffer, offset, length, videoFrameState, videoTC);
	}

	public void addDataData(byte[] dataBuffer, int offset, int length)
	{
		long dataTC = 0;
		int dataFrameState = 0;
		
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataFrameState = this.dataSize;
		}
		this.recordReceiver.addDataData(dataBuffer, offset, length, dataFrameState, dataTC);
	}

	public void addAudioData(byte[] audioBuffer, int offset, int length)
	{
		long audioTC = 0;
		int audioFrameState = 0;
		
		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioFrameState = this.audioSize;
		}
		recordReceiver.addAudioData(audioBuffer, offset, length, audioFrameState, audioTC);
	}

	public int getAudioMissing()
	{
		int audioFrameState = 0;
		
		synchronized(lock)
		{
			audioFrameState = this.audioSize;
		}
		
		// Only the size snapshot is needed here, and no timecode is read.
		return recordReceiver.getAudioMissing(audioFrameState);
	}
	
	public int getVideoMissing()
	{
		int videoFrameState = 0;
		
		synchronized(lock)
		{
			videoFrameState = this.videoSize;
		}
		return recordReceiver.getVideoMissing(videoFrameState);
	}

	public int getDataMissing()
	{
		int dataFrameState = 0;
		
		synchronized(lock)
		{
			dataFrameState = this.dataSize;
		}
		return recordReceiver.getDataMissing(dataFrameState);
	}
	
	public void publish()
	{
		// The receiver publishes first, and only then does the base reset clear the stream's
		// state.
		recordReceiver.publish();
		
		super.reset();
	}
	
	// record sessions cannot be played
	
	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
	}
	
	// publish API methods not supported by record publish sessions
	public void trim()
	{
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Receiver logging values are refreshed only on the publish side, not while playing.
		if(!this.isPlay())
			this.recordReceiver.updateLoggingValues();
	}
	
	public double length()
	{
		double length = 0;
		// A playing stream takes its length from the base class; a recording stream takes it from
		// the receiver.
		if(isPlay())
			length = super.length();
		else
			length = recordReceiver.length();
		return length;
	}
	
	public long size()
	{
		long size = 0;
		if(isPlay())
			size = super.size();
		else
			size = recordReceiver.size();
		return size;
	}
	
	public void startPublishing() {
		this.recordReceiver.startPublishing();
	}
	
	public void stopPublishing() {
		this.recordReceiver.stopPublishing();
	}
	
	/**
	 * This can override the flag that init read from the stream properties.
	 */
	public void setVersionFile(boolean versionFile) {
		this.recordReceiver.setVersionFile(versionFile);
	}
	
	public void startAudioPacket() {
		this.recordReceiver.startAudioPacket();
	}
	
	public void startVideoPacket() {
		this.recordReceiver.startVideoPacket();
	}
	
	public void startDataPacket() {
		this.recordReceiver.startDataPacket();
	}
	
	public int getPublishVideoCodecId() {
		return this.recordReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId() {
		return this.recordReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int id) {
		this.recordReceiver.setVideoCodecId(id);
	}
	
	public void setPublishAudioCodecId(int id) {
		this.recordReceiver.setAudioCodecId(id);
	}
}
