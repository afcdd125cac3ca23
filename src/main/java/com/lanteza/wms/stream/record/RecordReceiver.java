/*
 * Collects a published stream's audio, video and data packets as they arrive in chunks, and
 * records them through a MediaStreamRecordWriter that runs on a single-thread executor. The
 * add*Data methods build each packet in a ByteBuffer sized to packetSize. When the buffer is full,
 * a flush* method works out the packet's relative timestamp, appends it to that type's queue under
 * queueLock and calls commitBuffered. commitBuffered moves only packets that have aged past the
 * commit limit, plus any that are overdue, into a batch, and writeCommitData hands that batch to
 * the writer. publish ends the session: it commits every remaining packet, waits for the writer
 * and resets the recording state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Default chunk time in ms, which init may override. commitBuffered uses the larger of this
	 * and the stream buffer time as its commit limit.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap for each pending queue, which init may override. A packet that arrives while its
	 * queue is at the cap is dropped, not queued.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;

	IMediaStream stream = null;
	/**
	 * Buffers for the packet currently being assembled, one per type. Each is null between packets
	 * and is set back to null by its flush method.
	 */
	private ByteBuffer  audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	private int recordChunkTime = RECORD_CHUNKTIME;

	/**
	 * One complete packet. It holds its absolute timestamp and its delta from the previous packet
	 * of the same type, or the absolute timestamp if it is the first. createdAt is the wall-clock
	 * time that commitBuffered uses to age the packet.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int dataType = -1;
		long timestamp = -1;
		long relativeTimestamp = -1;
		long createdAt = -1;
		public RecordPacket(ByteBuffer buffer, long timestamp, long relativeTimestamp, int dataType)
		{
			this.buffer = buffer;
			this.timestamp = timestamp;
			this.relativeTimestamp = relativeTimestamp;
			this.dataType = dataType;
			createdAt = System.currentTimeMillis();
		}
		/**
		 * Audio and video packets carry dataType -1. Only flushData passes a real data type.
		 */
		public RecordPacket(ByteBuffer buffer, long timestamp, long relativeTimestamp)
		{
			this(buffer,timestamp,relativeTimestamp,-1);
		}
	}

	/**
	 * Pending packets per type, each kept in arrival order and guarded by queueLock. resetRecord
	 * replaces these lists with new ones instead of clearing them.
	 */
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	private Object queueLock = new Object();

	/**
	 * Last absolute timestamp seen per type. A value of -1 means no packet has arrived since the
	 * reset, so the next packet's relative timestamp is its absolute timestamp.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;

	/**
	 * Stays true until the first batch is written, and is passed to the writer so it can tell the
	 * first batch apart.
	 */
	private boolean firstCommit = true;

	/**
	 * Each flag is set once the first written packet of that type has had startTime subtracted.
	 * Later packets keep their deltas unchanged.
	 */
	private boolean audioOffsetApplied = false;
	private boolean videoOffsetApplied = false;
	private boolean dataOffsetApplied = false;
	/**
	 * Stays -1 until the first write, which sets it to the first timestamp of that batch.
	 */
	private long startTime = -1;
	private long duration = 0;
	
	private ThreadPoolExecutor executor =  null;
	private MediaStreamRecordWriter recordWriter = null;

	private IMediaWriter mediaWriter = null;
	
	/**
	 * Set to false by publish. startPublishing then sees false and resets the state before the new
	 * session starts.
	 */
	private boolean publishing = true;
	/**
	 * Both commit methods return without writing until startPublishing sets this to true.
	 */
	private boolean started = false;

	private boolean versionFile = false;

	private boolean waitForVideoKeyFrame = false;

	/**
	 * Guards the two codec ids, which add*Data sets and the getters may read from other threads.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean debugLog = false;
	
	/**
	 * The full-queue warning is logged once per reset, shared across all three queues.
	 */
	private boolean overflowLogPending = true;
	
	/**
	 * A batch taken from the queues in one commit pass. Its lists are created on the first add, so
	 * isInited reports whether any packet was taken. firstTimestamp is the timestamp of the first
	 * packet added, whatever its type.
	 */
	class CommitData
	{
		List<RecordPacket> audioPackets = null;
		List<RecordPacket> videoPackets = null;
		List<RecordPacket> dataPackets = null;
		boolean initialized = false;
		long firstTimestamp = -1;

		public CommitData()
		{
		}
		
		public void init()
		{
			if(!initialized)
			{
				audioPackets = new ArrayList<RecordPacket>();
				videoPackets = new ArrayList<RecordPacket>();
				dataPackets = new ArrayList<RecordPacket>();
				initialized = true;
			}
		}
		
		public void addAudio(RecordPacket rpd)
		{
			init();
			audioPackets.add(rpd);
			if(firstTimestamp < 0)
				firstTimestamp = rpd.timestamp;
		}
		
		public void addVideo(RecordPacket rpd)
		{
			init();
			videoPackets.add(rpd);
			if(firstTimestamp < 0)
				firstTimestamp = rpd.timestamp;
		}
		
		public void addData(RecordPacket rpd)
		{
			init();
			dataPackets.add(rpd);
			if(firstTimestamp < 0)
				firstTimestamp = rpd.timestamp;
		}
		
		public boolean isInited()
		{
			return initialized;
		}
	}
	
	
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	
	/**
	 * Reads three stream properties into the debug flag, the queue cap and the chunk time, passing
	 * the current values as the defaults.
	 */
	public void init()
	{
		publishing = true;
		
		WMSProperties props = stream.getProperties();
		if(props != null)
		{
			debugLog = props.getPropertyBoolean(Base64.getChars(31 * 47, ""),debugLog);
			maxWaitingPackets = props.getPropertyInt(JSON.endsWith("", 34 - 44),maxWaitingPackets);
			recordChunkTime = props.getPropertyInt(Base64.getChars(11 * 17, ""),recordChunkTime);
		}
	
	}
	
	/**
	 * Creates the executor on first use, with one thread and an unbounded task queue. The record
	 * writer is submitted to it as a task.
	 */
	private final ThreadPoolExecutor getExecutor()
    {
		if(executor == null)
		{		
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		return executor;
    }

	
	/**
	 * shutdown stops new tasks but lets tasks already submitted finish. The field is cleared so
	 * the next write creates a fresh executor.
	 */
	private final void shutdownExecutor()
    {
		if(executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 3 * 5) + e.toString());				
			}
		}
		executor = null;
    }


	/**
	 * Chooses the writer by the stream's lower-cased extension from the virtual host's registered
	 * writers, then copies the version-file and key-frame settings into it. Those setters must
	 * therefore be called before the first packet of a session.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
   		String ext = stream.getExt().toLowerCase();
    	IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
    	mediaWriter.setVersionFile(versionFile);
    	mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
    	return mediaWriter;
	}

	
	public void startPublishing()
	{ 		
		// a previous publish session has ended, so start from a clean recording state
		if(!publishing)
		{
			resetRecord();
		}		
		publishing = true;
		started = true;
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * Clears the queues, timestamps, offsets and writers. It does not touch buffers still being
	 * assembled, the codec ids or duration.
	 */
	public void resetRecord()
	{
		synchronized(queueLock)
		{			
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}
		overflowLogPending = true;
		
		lastAudioTime = lastVideoTime = lastDataTime = -1;

		firstCommit = true;

		audioOffsetApplied = videoOffsetApplied = dataOffsetApplied = false;
		
		startTime = -1;
		
		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * Creates the media writer and record writer once per session, and is a no-op while
	 * mediaWriter is set. While recordWriter is null, both commit methods return early and the
	 * packets stay queued.
	 */
	private final void ensureRecordWriter()
	{
		if(mediaWriter != null)
			return;
		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.getChars(143 / 41, ""),e);
		}
	}
	
	
	/**
	 * Drops a partial packet left over from before, with a warning, so a new packet starts in an
	 * empty buffer.
	 */
	public void startVideoPacket()
	{
		if(videoBuffer!=null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.warn(Base64.getChars(1 + 39, ""));
			videoBuffer = null;
		}
	}
	
	/**
	 * Appends each chunk until the buffer position equals packetSize. For example, packetSize 1000
	 * received as chunks of 400, 400 and 200 flushes after the third chunk. A chunk larger than
	 * the space left makes put throw BufferOverflowException, which the catch below logs.
	 */
	public void addVideoData(byte[] data, int dataOffset, int dataLength, int packetSize, long timestamp)
	{
		ensureRecordWriter();
		try
		{
			if(videoBuffer==null)
			{
				videoBuffer = ByteBuffer.allocate(packetSize);
			}
			videoBuffer.put(data, dataOffset,dataLength);
			if(videoBuffer.position()==packetSize)
			{
				if(packetSize>0)
				{
					// Takes the low four bits of the first byte as the video codec id, so a first
					// byte of 0x17 gives 7.
					int videoCodecId = (videoBuffer.get(0) & 0xf);
					synchronized(codecLock)
					{
						this.videoCodecId = videoCodecId;
					}
				}
				
				flushVideo(timestamp);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 53 * 25),e);
		}

	}
	
	public void startDataPacket()
	{
		if(dataBuffer!=null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.warn(JSON.endsWith("", 742 / 214));
			dataBuffer = null;
		}
	}
	
	/**
	 * Builds a data packet the same way as video. When it is complete, it is decoded as an AMF
	 * list. If the first two elements are strings that match two fixed values, the third element's
	 * entries go to the media writer as metadata and the packet is not recorded. Otherwise the
	 * packet is queued by flushData.
	 */
	public void addDataData(byte[] data, int dataOffset, int dataLength, int packetSize, long timestamp)
	{
		ensureRecordWriter();
		try
		{		
			if(dataBuffer==null)
			{
				dataBuffer = ByteBuffer.allocate(packetSize);
			}
			dataBuffer.put(data, dataOffset,dataLength);
			if(dataBuffer.position()==packetSize)
			{
                boolean isData = true;
                
				try
				{
	    			dataBuffer.flip();
					// array() returns the whole backing array, which is exactly packetSize bytes
					// because the buffer is full. The flip does not change what is decoded.
					byte[] dataBytes = dataBuffer.array();
					if(dataBytes != null && dataBytes.length > 0)
					{
						int stOffset = 0;
						// A leading zero byte is skipped before AMF decoding.
						if(dataBytes[0] == 0)
							stOffset++;
										
						AMFDataList amfData = new AMFDataList(dataBytes,stOffset,dataBytes.length-stOffset);
						if(amfData.size() >= 3)
						{
							if(amfData.get(0).getType() == AMFData.DATA_TYPE_STRING && amfData.get(1).getType() == AMFData.DATA_TYPE_STRING)
							{
								String action = amfData.getString(0);
								String function = amfData.getString(1);
								if(action.equals(Base64.getChars(61 * 41, "")) && function.equals(JSON.endsWith("", 59 + 120)))
								{
									// Once both strings match, the packet is dropped even if the
									// third element is neither an object nor a mixed array.
									isData = false;
									if(amfData.get(2).getType() == AMFData.DATA_TYPE_OBJECT)
									{
										// capture the metadata added by the source stream
										AMFDataObj metaData = (AMFDataObj)amfData.get(2);
										List<String> metaKeys = metaData.getKeys();
										for (String key : metaKeys) 
										{
											AMFData value = metaData.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, value);
										}
									}
									else if(amfData.get(2).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
									{
										// capture the metadata added by the source stream
										AMFDataMixedArray metaData = (AMFDataMixedArray)amfData.get(2);
										List<String> metaKeys = metaData.getKeys();
										for (String key : metaKeys) 
										{
											AMFData value = metaData.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, value);
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A decode failure leaves isData true, so the packet is still recorded as
					// ordinary data.
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.getChars(11 * 11, ""),e);
				}
				
					
                
                if(isData)
                	flushData(timestamp, stream.getDataType());
                else
                	dataBuffer = null;
            }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.getChars(49 * 41, ""),e);
		}
	}
	
	public void startAudioPacket()
	{
		if(audioBuffer!=null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.warn(JSON.endsWith("", 59 * 3));
			audioBuffer = null;
		}
	}
	
	/**
	 * Assembles an audio packet like video. With packetSize 0 the new empty buffer is already
	 * complete, so an empty packet is flushed at once.
	 */
	public void addAudioData(byte[] data, int dataOffset, int dataLength, int packetSize, long timestamp)
	{
		ensureRecordWriter();
		try
		{	
			if(audioBuffer==null)
			{
				audioBuffer = ByteBuffer.allocate(packetSize);
			}
			
			if(dataLength > 0)
				audioBuffer.put(data, dataOffset,dataLength);
			
			if(audioBuffer.position()==packetSize)
			{
				if(packetSize>0)
				{
					// Takes the high four bits of the first byte as the audio codec id, so a first
					// byte of 0xAF gives 10.
					int audioCodecId = ((audioBuffer.get(0)>>4)&0xf);
					synchronized(codecLock)
					{
						this.audioCodecId = audioCodecId;
					}
				}
				
				flushAudio(timestamp);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.getChars(33 + 119, ""),e);
		}
	}

	/**
	 * The relative timestamp is the delta from the previous video packet. Video timestamps 1000,
	 * 1033 and 1066 give 1000, 33 and 33. lastVideoTime advances even when not publishing, and the
	 * packet is queued only while publishing.
	 */
	private final void flushVideo(long timestamp)
	{
		boolean initializingTimestamps = (lastVideoTime == -1);
		long relativeTimestamp = lastVideoTime == -1 ? 0 : timestamp - lastVideoTime;
		if(initializingTimestamps)
			relativeTimestamp = timestamp;
		lastVideoTime = timestamp;
		if(publishing)
		{
			// rewind sets the position back to 0, so the writer reads the packet from its start.
			videoBuffer.rewind();
			
			// At the cap the packet is discarded. The warning logs the stream context, the cap and
			// the queue size, once per reset.
			if(maxWaitingPackets > 0 && videoPackets.size()>=maxWaitingPackets)
			{
				if(maxWaitingPackets > 0 && overflowLogPending)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.getChars(475 / 70, "") + stream.getContextStr()+JSON.endsWith("", -66 - 29)+maxWaitingPackets + ""+videoPackets.size());
					overflowLogPending = false;
				}
			}
			else
			{
				RecordPacket spd = new RecordPacket(videoBuffer,timestamp,relativeTimestamp);
				videoPackets.add(spd);
			}

			commitBuffered(-1,relativeTimestamp,-1);

		}
		// Always cleared, so the next chunk starts a new packet whether or not this one was
		// queued.
		videoBuffer = null;
	}

	/**
	 * Works like flushVideo, but also stores the stream's data type in the packet.
	 */
	private final void flushData(long timestamp,int dataType)
	{
		boolean initializingTimestamps = (lastDataTime == -1);
		long relativeTimestamp = lastDataTime == -1 ? 0 : timestamp - lastDataTime;
		if(initializingTimestamps)
			relativeTimestamp = timestamp;
		lastDataTime = timestamp;
		if(publishing)
		{
			dataBuffer.rewind();
			if(maxWaitingPackets > 0 && dataPackets.size()>=maxWaitingPackets)
			{
				if(maxWaitingPackets > 0 && overflowLogPending)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.endsWith("", 25 * 57) + stream.getContextStr()+JSON.endsWith("", 36 - 35)+maxWaitingPackets + ""+dataPackets.size());
					overflowLogPending = false;
				}
			}
			else
			{
				RecordPacket spd = new RecordPacket(dataBuffer,timestamp,relativeTimestamp,dataType);
				dataPackets.add(spd);
			}

			commitBuffered(-1, -1, relativeTimestamp);
		}
		dataBuffer = null;
	}

	/**
	 * Works like flushVideo, except that the cap check and the append run under queueLock.
	 */
	private final void flushAudio(long timestamp)
	{
		boolean initializingTimestamps = (lastAudioTime == -1);
		long relativeTimestamp = lastAudioTime == -1 ? 0 : timestamp - lastAudioTime;
		if(initializingTimestamps)
			relativeTimestamp = timestamp;
		lastAudioTime = timestamp;
		if(publishing)
		{
			audioBuffer.rewind();
			
			synchronized(queueLock)
			{
				if(maxWaitingPackets > 0 && audioPackets.size()>=maxWaitingPackets)
				{
					if(maxWaitingPackets > 0 && overflowLogPending)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.getChars(-42 - -63, "") + stream.getContextStr()+Base64.getChars(21 * 49, "")+maxWaitingPackets + ""+audioPackets.size());
						overflowLogPending = false;
					}
				}
				else
				{
					RecordPacket spd = new RecordPacket(audioBuffer,timestamp,relativeTimestamp);
					audioPackets.add(spd);
				}
			}
			
			commitBuffered(relativeTimestamp, -1, -1);
		}
		audioBuffer = null;
	}
	
	/**
	 * Drains every queued packet, whatever its age, into one batch marked complete, merging the
	 * three queues by absolute timestamp. Ties go to data, then audio, then video. For example,
	 * audio 0 and 23, video 0 and 33, and data 0 are taken as data 0, audio 0, video 0, audio 23,
	 * video 33.
	 */
	private final void commitReady()
	{
		ensureRecordWriter();
		MediaStreamRecordWriter writer = recordWriter;

		synchronized (queueLock) 
		{
			int aCnt = audioPackets.size();
			int vCnt = videoPackets.size();
			int dCnt = dataPackets.size();
			// if we havent started exit 
			if(!started)
				return;
			if(writer==null)
				return;
			// if we dont have packets no sense going further
			if(aCnt<=0 && vCnt<=0 && dCnt<=0)
				return;
		}

		// make copy of packet objects for writing out
		CommitData commitData = new CommitData();
		
		synchronized (queueLock) 
		{
			try
			{
				int aCnt = audioPackets.size();
				int vCnt = videoPackets.size();
				int dCnt = dataPackets.size();
	
				while(aCnt>0 || vCnt>0 || dCnt>0)
				{
					// get lowest timestamps of audio & video sample to see which
					// one should be written next.
					long aTs = aCnt > 0?audioPackets.get(0).timestamp:Long.MAX_VALUE;
					long vTs = vCnt > 0?videoPackets.get(0).timestamp:Long.MAX_VALUE;
					long dTs = dCnt > 0?dataPackets.get(0).timestamp:Long.MAX_VALUE;
	
					if(	dCnt>0 && dTs<=vTs && dTs<=aTs)
					{
						RecordPacket rpd = dataPackets.remove(0);
						dCnt--;
						commitData.addData(rpd);
						continue;
					}
	
					if(	aCnt>0 && aTs<=vTs && aTs<=dTs)
					{
						RecordPacket rpd = audioPackets.remove(0);
						aCnt--;
						commitData.addAudio(rpd);
						continue;
					}
	
					if(	vCnt>0 && vTs<=aTs && vTs<=dTs)
					{
						RecordPacket rpd = videoPackets.remove(0);
						vCnt--;
						commitData.addVideo(rpd);
						continue;
					}
					
					break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", -20 - 4),e);
			}			
		}
		
		if(commitData.isInited())
		{
			boolean complete = true;
			// Reads and clears the first-batch flag, so exactly one batch per session is flagged
			// first.
			boolean firstCommitData = firstCommit;
			firstCommit = false;
			writeCommitData(writer, commitData, firstCommitData, complete);
		}

	}
	
	/**
	 * First pass: takes packets in timestamp order while the earliest head is older than
	 * commitLimit, and stops at the first head that is still too young so the output stays
	 * ordered. With chunk time 5000 and buffer time 3000, commitLimit is 5000 and waitLimit is
	 * 7500.
	 */
	private final void commitBuffered(long latestAudioTs, long latestVideoTs, long latestDataTs)
	{
		ensureRecordWriter();
		MediaStreamRecordWriter writer = recordWriter;
		
		synchronized (queueLock) 
		{
			int aCnt = audioPackets.size();
			int vCnt = videoPackets.size();
			int dCnt = dataPackets.size();
			// if we havent started exit 
			if(!started)
				return;
			if(writer==null)
				return;
			// if we dont have packets no sense going further
			if(aCnt<=0 && vCnt<=0 && dCnt<=0)
				return;
		}
		
		// getBufferTime is taken in ms here, so a buffer longer than the chunk time raises the
		// limit.
		int commitLimit = Math.max(recordChunkTime, stream.getBufferTime());
		int waitLimit = commitLimit * 3 / 2;

		long currentTime = System.currentTimeMillis();

		// make copy of packet objects for writing out
		CommitData commitData = new CommitData();

		synchronized (queueLock) 
		{
			try
			{
				int aCnt = audioPackets.size();
				int vCnt = videoPackets.size();
				int dCnt = dataPackets.size();

				while(aCnt>0 || vCnt>0 || dCnt>0)
				{					
					// All ages are measured against one currentTime for the whole call. An empty
					// queue counts as age 0.
					long aSize = aCnt>0 ? currentTime - audioPackets.get(0).createdAt : 0;
					long vSize = vCnt>0 ? currentTime - videoPackets.get(0).createdAt : 0;					
					long dSize = dCnt>0 ? currentTime - dataPackets.get(0).createdAt : 0;

					long aTs = aCnt > 0?audioPackets.get(0).timestamp:Long.MAX_VALUE;
					long vTs = vCnt > 0?videoPackets.get(0).timestamp:Long.MAX_VALUE;
					long dTs = dCnt > 0?dataPackets.get(0).timestamp:Long.MAX_VALUE;
	
					if(	dCnt>0 && dTs<=vTs && dTs<=aTs)
					{
						if(dSize>commitLimit)
						{
							RecordPacket rpd = dataPackets.remove(0);
							dCnt--;
							commitData.addData(rpd);
							continue;
						}
						else
							break;
					}
	
					if(	aCnt>0 && aTs<=vTs && aTs<=dTs)
					{
						if(aSize>commitLimit)
						{
							RecordPacket rpd = audioPackets.remove(0);
							aCnt--;
							commitData.addAudio(rpd);
							continue;
						}
						else
							break;
					}
	
					if(	vCnt>0 && vTs<=aTs && vTs<=dTs)
					{
						if(vSize>commitLimit)
						{
							RecordPacket rpd = videoPackets.remove(0);
							vCnt--;
							commitData.addVideo(rpd);
							continue;
						}
						else
							break;
					}
					
					break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 31 * 35),e);
			}			
		}
		
		// packets that have waited too long are committed regardless of timestamp order
		synchronized (queueLock) 
		{
			try
			{
				int aCnt = audioPackets.size();
				int vCnt = videoPackets.size();
				int dCnt = dataPackets.size();

				while(aCnt>0 || vCnt>0 || dCnt>0)
				{					
					long aSize = aCnt>0 ? currentTime - audioPackets.get(0).createdAt : 0;
					long vSize = vCnt>0 ? currentTime - videoPackets.get(0).createdAt : 0;					
					long dSize = dCnt>0 ? currentTime - dataPackets.get(0).createdAt : 0;
	
					// Second pass: runs only while some head is older than waitLimit, and takes
					// the oldest head first, with ties going to data, then audio, then video. An
					// entry taken here may come before earlier timestamps left in other queues.
					if(aSize<=waitLimit && vSize<=waitLimit && dSize<=waitLimit)
						break;
					
					if(	dCnt>0 && dSize>=vSize && dSize>=aSize)
					{
						RecordPacket rpd = dataPackets.remove(0);
						dCnt--;
						commitData.addData(rpd);
						continue;
					}
	
					if(	aCnt>0 && aSize>=vSize && aSize>=dSize)
					{
						RecordPacket rpd = audioPackets.remove(0);
						aCnt--;
						commitData.addAudio(rpd);
						continue;
					}
	
					if(	vCnt>0 && vSize>=aSize && vSize>=dSize)
					{
						RecordPacket rpd = videoPackets.remove(0);
						vCnt--;
						commitData.addVideo(rpd);
						continue;
					}
					
					break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.getChars(33 * 13, ""),e);
			}		
		}
		
		if(commitData.isInited())
		{
			// complete is false, which marks the batch as partial for the writer.
			boolean complete = false;
			boolean firstCommitData = firstCommit;
			firstCommit = false;
			writeCommitData(writer, commitData, firstCommitData, complete);
		}
		
	}
	
	/**
	 * Splits a batch into per-type lists of buffers and relative timestamps, then adds them to the
	 * writer and starts the writer on the executor if it is not running. For example, with
	 * startTime 1000, the first audio packet's relative 1000 becomes 0, the first video packet's
	 * relative 1040 becomes 40, and later deltas pass through unchanged.
	 */
	private final void writeCommitData(MediaStreamRecordWriter writer, CommitData commitData, boolean firstCommit, boolean complete)
	{
		try
		{
			// startTime comes from the first batch of the session and is an absolute timestamp.
			if(startTime < 0)
				startTime = commitData.firstTimestamp;
				
		    List<ByteBuffer> aBufs = new ArrayList<ByteBuffer>();
		    List<ByteBuffer> vBufs = new ArrayList<ByteBuffer>();
		    List<ByteBuffer> dBufs = new ArrayList<ByteBuffer>();
		    List<Long> aTs = new ArrayList<Long>();
		    List<Long> vTs = new ArrayList<Long>();
		    List<Long> dTs = new ArrayList<Long>();
		    List<Integer> dataType = new ArrayList<Integer>();

		    for(int i=0; i<3; i++)
			{
		    	List<RecordPacket> packets = null;
		    	switch(i)
		    	{
					case 0:
						packets = commitData.audioPackets;
						break;
					case 1:
						packets = commitData.videoPackets;
						break;
					case 2:
						packets = commitData.dataPackets;
						break;
		    	}
		    	
		    	if(packets.size() > 0)
		    	{
			    	for(RecordPacket rpd : packets)
			    	{
		    			// adjust timestamp if offset not yet applied
			    		long ts = rpd.relativeTimestamp;
			    		
			    		switch(i)
				    	{
							case 0:
								if(!audioOffsetApplied)
								{
	    							ts-=startTime;
	    							// A first packet that is earlier than startTime is clamped to
	    							// 0. For example, relative 980 minus 1000 gives 0.
	    							if(ts<0)	ts=0;
	    							audioOffsetApplied = true;
								}
								aBufs.add(rpd.buffer);
								aTs.add(new Long(ts));
								break;
							case 1:
								if(!videoOffsetApplied)
								{
			    					ts-=startTime;
			    					if(ts<0)	ts=0;
			    					videoOffsetApplied = true;
								}
			    				vBufs.add(rpd.buffer);
			    				vTs.add(new Long(ts));
								break;
							case 2:
								if(!dataOffsetApplied)
								{
		    						ts-=startTime;
		    						if(ts<0)	ts=0;
		    						dataOffsetApplied = true;
								}
								dBufs.add(rpd.buffer);
								dTs.add(new Long(ts));
								// dataType is filled in step with dBufs, so index i of each list
								// describes the same packet.
								dataType.add(new Integer(rpd.dataType));
								break;
				    	}
			
			    	}
		    	}
	      	}

		    synchronized(queueLock)
		    {
				// The debug line reports the batch flags, the limits, the per-list counts and the
				// packets still queued.
				if(debugLog)
				{
					int commitLimit = Math.max(recordChunkTime, stream.getBufferTime());
					WMSLogger logger = WMSLoggerFactory.getLogger(RecordReceiver.class);
					logger.info(Base64.getChars(-14 - 45, "") +
							firstCommit + "" + complete +
							JSON.endsWith("", 276 / 68) + commitLimit + "" + stream.getBufferTime() +
							Base64.getChars(832 / 219, "") + aBufs.size() + "" + aTs.size() + "" +
							vBufs.size() + "" + vTs.size() + "" +
							dBufs.size() + "" + dTs.size() + "" + dataType.size() +
							Base64.getChars(662 / 157, "") + audioPackets.size() + "" + videoPackets.size() + "" + dataPackets.size());
				}
		    }
		    
			// Adding and the running check share the writer's monitor, which publish also waits
			// on. The running flag is set before execute, so a batch added while the writer runs
			// is not submitted again.
			synchronized(writer)
			{
				writer.add(aBufs,vBufs,dBufs,aTs,vTs,dTs,dataType, firstCommit, complete);
				
				if(!writer.isRunning())
				{
					writer.setRunning(true);	
					getExecutor().execute(writer);
				}
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.getChars(19 * 31, ""),e);
		}
	}
	
	/**
	 * Returns the bytes still needed to complete the current audio packet, or the whole packetSize
	 * if none is in progress. For example, packetSize 500 with 300 already received gives 200.
	 */
	public int getAudioMissing(int packetSize)
	{
		int missing = packetSize;
		if(audioBuffer!=null)
		{
			missing = packetSize - audioBuffer.position();
		}
		return missing;		
	}

	/**
	 * Same calculation as getAudioMissing, for the video buffer.
	 */
	public int getVideoMissing(int packetSize)
	{
		int missing = packetSize;
		if(videoBuffer!=null)
		{
			missing = packetSize - videoBuffer.position();
		}
		return missing;		
	}

	/**
	 * Same calculation as getAudioMissing, for the data buffer.
	 */
	public int getDataMissing(int packetSize)
	{
		int missing = packetSize;
		if(dataBuffer!=null)
		{
			missing = packetSize - dataBuffer.position();
		}
		return missing;		
	}
	
	
	/**
	 * Ends a session. It commits every remaining packet, waits on the writer's monitor while the
	 * writer runs, shuts down the executor and keeps the writer's duration. The finally block
	 * resets the state even when a step throws.
	 */
	public void publish()
	{
		try
		{
			// Read before commitReady, so a writer that commitReady creates now is neither waited
			// for nor asked for its duration.
			MediaStreamRecordWriter writer = recordWriter;

			if(publishing)
				commitReady();
			if(writer!=null)
			{
				synchronized(writer)
				{
					if(writer.isRunning())
					{
						writer.wait();
					}
				}
				
				shutdownExecutor();
				
				// duration survives resetRecord, so getDuration and length still report it after
				// publish.
				duration = writer.getDuration();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 33 - 57),e);
		}
		finally
		{
			publishing = false;
			started = false;
			resetRecord();
		}
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void updateLoggingValues()
	{
		// When a global log value equals a fixed value, the recorded file's path, last path
		// element, size and length in seconds are published as log values. Otherwise the size and
		// length are published as zero.
		String userloc = (String)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 5 * 3));
		if(userloc != null)
		{
			if(userloc.equals(JSON.endsWith("", 30 + 28)))
			{
				File streamFile = stream.getStreamFileForRead();
				String fullPath = streamFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 439 / 65),fullPath);
				String[] items = fullPath.split(JSON.endsWith("", -38 - 52));
				String name = "";
				if(items.length>0)
					name = items[items.length-1];
				if(name.length()>0)
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars(1179 / 219, ""),name);
					
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -12 - 55),new Long(streamFile.exists() ? streamFile.length() : 0));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 27 * 51),new Double(length()));				
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(3 * 63, ""),new Long(0));				
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-3 - -10, ""),new Double(0));				
			}
		}
	}

	/**
	 * Converts duration from ms to seconds, so 90500 gives 90.5.
	 */
	public double length()
	{
		return duration/1000.0;
	}

	/**
	 * Returns the recorded file's size in bytes, or 0 when there is no file or it does not exist.
	 */
	public long size()
	{
		long length = 0;
		File streamFile = stream.getStreamFileForRead();
		if(streamFile!=null)
		{
			length = streamFile.exists() ? streamFile.length() : 0; 
		}
		return length;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean isVersionFile)
	{
		versionFile = isVersionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * The codec ids stay -1 until a packet of that type completes or a setter is called.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

}
