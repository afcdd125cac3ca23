/*
 * Feeds audio, video and data packets into a server-side stream that has no client connection. A
 * factory method registers each instance with an application instance while holding the vhost's
 * application write lock. publish creates the clientless stream on first use and names it, or
 * tears it down when the name is null. The add and start methods then push packets into it, either
 * whole in one call or as a start call followed by incremental calls that append bytes. The
 * private lock object guards the stream reference and the timecode counters, and close removes the
 * stream and unregisters the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public class Publisher
{
	/**
	 * Replaced by every non-null publish with the extension decoded from the stream name, so the
	 * value carries over into the next publish.
	 */
	private String fileExtension = MediaStream.BASE_STREAM_EXT;
	private IMediaStream stream = null;
	/**
	 * Read only when createStream builds the stream, so changing it after the stream exists has no
	 * effect on that stream.
	 */
	private String streamType = JSON.endsWith("", (-29-22));
	private IApplicationInstance appInstance = null;

	/**
	 * Guards the stream field and the timecode counters; it is separate from the vhost application
	 * lock taken by the factories and close.
	 */
	private Object lock = new Object();

	/**
	 * Highest timecode seen across audio, video and data; the three per-type values stay -1 until
	 * the first packet of that type.
	 */
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * When true, data packets are also handed to the stream's data callback; the fields below
	 * collect a packet delivered in chunks until it reaches the size given to startDataData.
	 */
	private boolean publishDataEvents = true;
	private int dataBufferPos = 0;
	private int dataType = 18;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;
	
	static public Publisher createInstance(IVHost vhost, String appName)
	{
		// Delegates to the three-argument factory with a fixed default instance name.
		return createInstance(vhost, appName, Base64.getChars((63+53), ""));
	}
	
	static public Publisher createInstance(IVHost vhost, String appName, String instanceName)
	{
		// Returns null when the application or its instance is not found, or when an exception is
		// logged; the lookup and addPublisher run together under the write lock, which finally
		// releases even on failure.
		Publisher publisher = null;
		
		IApplication app = null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(instanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", (1559/247))+appName+Base64.getChars(41*25, ""));
			
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", (-9 - -33)), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return publisher;
	}
	
	static public Publisher createInstance(IApplicationInstance appInstance)
	{
		// Registers a new publisher with the given instance under its vhost's application write
		// lock and returns null if an exception is logged.
		Publisher publisher = null;
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error((JSON.endsWith("", (-44-19))), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return publisher;
	}

	/**
	 * Private, so instances come only from the factories, which always set appInstance before
	 * returning.
	 */
	private Publisher()
	{
	}
	
	public IMediaStream getStream()
	{
		IMediaStream retStream = null;
		// Read under the lock because close sets the field to null.
		synchronized(lock)
		{
			retStream = stream;
		}
		return retStream;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		publish(streamName, Base64.getChars((9 - -45), ""));
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Has an effect only when the stream implements IMediaStreamTimecodeControl; other streams
	 * keep their timecodes.
	 */
	private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.getChars(950/171, ""));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}
	
	public void unpublish()
	{
		// A null name selects the teardown branch of publish; the stream object itself is kept for
		// reuse.
		publish(null, null);
	}
	
	public void createStream()
	{
		// Not synchronized itself; publish calls it while holding the lock, and a stream is
		// created only once per publisher.
		MediaStreamMap streams = appInstance.getStreams();

		if (stream == null)
		{
			// Takes a fresh index from the stream map and marks the stream as a publisher stream
			// with metadata merging off.
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.getChars(646/128, ""), "", 200, null);
		}
	}

	/**
	 * A non-null name starts publishing under that name and a null name stops it; both branches
	 * run under the lock.
	 */
	public void publish(String streamName, String streamMode)
	{
		synchronized(lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars((52 - -54), ""));
				return;
			}
			MediaStreamMap streams = appInstance.getStreams();

			createStream();
			
			if (streamName == null)
			{
				// Teardown order: close the stream, notify unpublish listeners, stop publishing,
				// drop the name mapping, log, and notify the unpublish action. Timecodes are reset
				// last, so the next publish on the same stream starts fresh.
				stream.close();
				streams.notifyPlayUnpublish(stream);

				stream.publish();
				stream.stopPublishing();		
				streams.clearStreamName(stream.getName(), stream);
				
				if (stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.endsWith("", 953/183), "", 200, stream.getName());
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.endsWith("", 68+44), "", 200, stream.getName());
				
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				resetTimecodes();
				
			}
			else
			{
				String queryStr = "";
				String srcFilePath = streamName;
				
				// Splits the name into a path and an extension; element 0 is the path and element
				// 1 replaces the extension field.
				String playbackItems[] = ModuleUtils.decodeStreamExtension(srcFilePath, fileExtension);
				srcFilePath = playbackItems[0];
				fileExtension = playbackItems[1];
				
				boolean hasDirsInName = false;
				// Names that contain this separator skip the query-string split and keep the whole
				// path as the stream name.
				hasDirsInName = srcFilePath.indexOf(Base64.getChars((883/197), "")) >= 0;
				
				int queryStrPos = srcFilePath.indexOf("");
				if (hasDirsInName == false && queryStrPos >= 0)
				{
					// Splits at the found position; for "live1?x=1" with position 5, the name
					// becomes "live1" and the query string "x=1".
					queryStr = srcFilePath.substring(queryStrPos+1);
					srcFilePath = srcFilePath.substring(0, queryStrPos);	
				}
				
				boolean isRecord = false;
				// Append starts from the stream's current flag and is only ever set to true here,
				// so once on it stays on for later publishes on this stream.
				boolean isAppend = stream.isAppend();

				// Modes are compared case-insensitively: two values turn recording on and one
				// turns appending on, while a null mode leaves record off and append unchanged.
				if (streamMode != null)
				{
					if (streamMode.compareToIgnoreCase(JSON.endsWith("", (63*43))) == 0 || streamMode.compareToIgnoreCase(JSON.endsWith("", (48+96))) == 0)
						isRecord = true;
					
					if (streamMode.compareToIgnoreCase(JSON.endsWith("", (47-63))) == 0)
						isAppend = true;	
				}			
				
				// A stream already holding this name only causes a warning; publishing still goes
				// ahead.
				if (streams.getStream(srcFilePath) != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.getChars((45*23), "")+srcFilePath);
				
				// Name, extension, query string and flags are all set before startPublishing and
				// the notifications run, so those calls see the new values.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(isRecord);
				stream.setAppend(isAppend);
				stream.setName(srcFilePath);	
				stream.setExt(fileExtension);	
				stream.setQueryStr(queryStr);

				stream.startPublishing();
				streams.notifyPlayPublish(stream);				
				stream.notifyActionPublish(srcFilePath, isRecord, isAppend);
				
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, (JSON.endsWith("", (8+92))), "", 200, srcFilePath);
				if (isRecord)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.getChars(183/36, ""), "", 200, srcFilePath);
				
			}
			
		}
	}

	public void addVideoData(byte[] buffer, long timecode)
	{
		// Sends the whole array as one packet from offset 0.
		addVideoData(buffer, 0, buffer.length, timecode);
	}

	public void addVideoData(byte[] buffer, int sz, long timecode)
	{
		addVideoData(buffer, 0, sz, timecode);
	}
	
	public void addVideoData(byte[] buffer, int offset, int size, long timecode)
	{
		addVideoData(buffer, offset, size, timecode, null);
	}
	
	/**
	 * Sends a complete packet in one call: timecode and size first, then extra data, then
	 * startVideoPacket, then the bytes. maxTimecode never decreases, so timecodes 1000 then 900
	 * leave max at 1000 and last video at 900.
	 */
	public void addVideoData(byte[] buffer, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraDataMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars(57*13, ""));
			return;
		}
		
		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			
			if (extraDataMap != null)
				stream.addVideoExtraData(extraDataMap);
			
			stream.startVideoPacket();
			stream.addVideoData(buffer, offset, size);
			stream.incrementMediaInBytes(size);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	public void startVideoData(int size, long timecode)
	{
		startVideoData(size, timecode, null);
	}
	
	/**
	 * Opens a packet of the given size without adding bytes; addVideoDataInc must then supply the
	 * bytes.
	 */
	public void startVideoData(int size, long timecode, Map<String, IAMFPacketExtraData> extraDataMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars(303/51, ""));
			return;
		}
		
		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);

			if (extraDataMap != null)
				stream.addVideoExtraData(extraDataMap);
			
			stream.startVideoPacket();

			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the packet opened by startVideoData and leaves the timecodes untouched.
	 */
	public void addVideoDataInc(byte[] buffer, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars(41-(46+9), ""));
			return;
		}
		
		synchronized (lock)
		{
			stream.addVideoData(buffer, offset, size);
			stream.incrementMediaInBytes(size);
		}
	}

	public void startAudioData(int size, long timecode)
	{
		startAudioData(size, timecode, null);
	}
	
	/**
	 * Audio counterpart of startVideoData; follow it with addAudioDataInc.
	 */
	public void startAudioData(int size, long timecode, Map<String, IAMFPacketExtraData> extraDataMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars((21+6), ""));
			return;
		}
		
		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);

			if (extraDataMap != null)
				stream.addAudioExtraData(extraDataMap);
			
			stream.startAudioPacket();

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	/**
	 * Appends to the audio packet opened by startAudioData and leaves the timecodes untouched.
	 */
	public void addAudioDataInc(byte[] buffer, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", (471/88)));
			return;
		}
		
		synchronized (lock)
		{
			stream.addAudioData(buffer, offset, size);
			stream.incrementMediaInBytes(size);
		}
	}
	
	public void addAudioData(byte[] buffer, long timecode)
	{
		addAudioData(buffer, 0, buffer.length, timecode);
	}

	public void addAudioData(byte[] buffer, int sz, long timecode)
	{
		addAudioData(buffer, 0, sz, timecode);
	}
	
	public void addAudioData(byte[] buffer, int offset, int size, long timecode)
	{
		addAudioData(buffer, offset, size, timecode, null);
	}
	
	/**
	 * Sends a complete audio packet in the same order as addVideoData and updates only the audio
	 * and max timecodes.
	 */
	public void addAudioData(byte[] buffer, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraDataMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars(57*53, ""));
			return;
		}
		
		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			
			if (extraDataMap != null)
				stream.addAudioExtraData(extraDataMap);
			
			stream.startAudioPacket();
			stream.addAudioData(buffer, offset, size);
			stream.incrementMediaInBytes(size);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	public void addDataData(byte[] buffer, long timecode)
	{
		addDataData(buffer, 0, buffer.length, timecode);
	}

	public void addDataData(byte[] buffer, int sz, long timecode)
	{
		addDataData(buffer, 0, sz, timecode);
	}
	
	/**
	 * Casts the stream to MediaStream; any exception, including a failed cast, is logged and
	 * swallowed so packet delivery goes on.
	 */
	private final void sendDataCallback(int dataType, long timecode, byte[] buffer, int offset, int size)
	{
		try
		{
			((MediaStream)stream).sendDataToCallback(dataType, timecode, buffer, offset, size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", (21*49)), e);
		}
	}
	
	public void addDataData(byte[] buffer, int offset, int size, long timecode)
	{
		addDataData(buffer, offset, size, timecode, null);
	}
	
	public void addDataData(byte[] buffer, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraDataMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", (196/47)));
			return;
		}
		
		// The stream always receives data type 18, whatever the dataType field holds.
		int dataTypeName = 18;
		
		synchronized (lock)
		{
			stream.setDataType(dataTypeName);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			
			if (extraDataMap != null)
				stream.addDataExtraData(extraDataMap);
			
			stream.startDataPacket();
			stream.addDataData(buffer, offset, size);
			stream.incrementMediaInBytes(size);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		// Runs outside the lock, after the bytes are already in the stream.
		if (publishDataEvents)
			sendDataCallback(dataTypeName, timecode, buffer, offset, size);
	}
	
	public void startDataData(int size, long timecode)
	{
		startDataData(size, timecode, null);
	}
	
	public void startDataData(int size, long timecode, Map<String, IAMFPacketExtraData> extraDataMap)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars(70+63, ""));
			return;
		}
		
		int dataTypeName = 18;

		synchronized (lock)
		{
			stream.setDataType(dataTypeName);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);

			if (extraDataMap != null)
				stream.addDataExtraData(extraDataMap);
			
			stream.startDataPacket();

			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		// collect the incoming packet so the complete data can be passed to callbacks
		if (publishDataEvents)
		{
			// Starts a new collection buffer of the announced size; an earlier buffer that never
			// filled is dropped.
			dataBufferPos = 0;
			dataType = dataTypeName;
			dataTimecode = timecode;
			dataBuffer = new byte[size];
		}
	}

	public void addDataDataInc(byte[] buffer, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars((43*45), ""));
			return;
		}
		
		synchronized (lock)
		{
			stream.addDataData(buffer, offset, size);
			stream.incrementMediaInBytes(size);
		}
		
        // A chunk that would overflow the buffer is left out of the callback copy, though it was
        // already added to the stream. With size 10, chunks of 4 and 6 fill it and fire one
        // callback, but chunks of 4, 4, 4 skip the third and no callback fires.
        if (publishDataEvents && dataBuffer != null)
        {
            if (dataBufferPos + size > dataBuffer.length)
                return;

            System.arraycopy(buffer, offset, dataBuffer, dataBufferPos, size);
        	dataBufferPos += size;
        	if (dataBufferPos >= dataBuffer.length)
        	{
				sendDataCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
				// Clearing the buffer makes later chunks skip collection until the next
				// startDataData.
				dataBufferPos = 0;
        		dataBuffer = null;
        	}
        }
	}

	public void flush()
	{
		// Does nothing when no stream exists, for example after close.
		synchronized(lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	public void close()
	{
		synchronized(lock)
		{
			// Removes the stream from the map by its source and clears the field, so later add
			// calls log an error and return.
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());

				stream = null;			
			}
		}

		// Taken after the object lock is released; the stream lock is never held while the vhost
		// lock is acquired.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error((JSON.endsWith("", (-53-32))), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}

	/**
	 * Returns -1 until an audio packet arrives; the video and data getters below follow the same
	 * rule.
	 */
	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}

	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	/**
	 * Takes effect on the next data call; startDataData allocates a buffer only while this is
	 * true.
	 */
	public void setPublishDataEvents(boolean flag)
	{
		this.publishDataEvents = flag;
	}
}
