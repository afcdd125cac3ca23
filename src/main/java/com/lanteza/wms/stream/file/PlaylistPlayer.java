package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{	
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	public static final String DEFAULT_SEEKTARGETSTR = "";
	public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";

	class PlaylistTracker
	{
		long count = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		boolean counted = false;
		int sendBufferTime = 0;
		PlaylistTracker previous = null;
		
		public PlaylistTracker()
		{
			trackerId = ++trackerCounter;
		}
	}
	
	/**
	 * Defines a class that has all of the relevant properties of a stream name change operation encapsulated
	 */
	class PlaylistSwitch
	{
		String name = null;
		String streamPath = null;
		String streamExt = null;
		String query = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String streamPath, String streamExt, String query, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.streamPath = streamPath;
			this.streamExt = streamExt;
			this.query = query;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			return Base64.getChars(48 - 9, "") + name + Base64.getChars(16 - 12, "");
		}
	}
	
	private Playlist playlist = null;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	private int nodeIndex = 0;
	private boolean playEnded = false;
	private byte[] chunkBuffer = null;
	private int headerBuffer[] = null;
	private Object bufferLock = null;
	private int bufferTime = 0;
	private boolean running = true;
	private boolean adaptive = true;
	private boolean playStopPending = false;

	private boolean ignoreSeqCount = false;
	private int burstThresholdMs = 1000;
	private int seekThresholdMs = 2000;
	private int maxLagMs = 3000;
	private int maxLagAdjMs = 3000;
	private int minSeqCount = 2;
	private int bufferFillMs = 2000;
	private int bufferLowMs = 2000;
	private int bufferMinMs = 1000;
	private int effectiveBufferMs = 0;
	private int effectiveBufferLowMs = 0;
	private int effectiveBufferMinMs = 0;
	private int maxTimecodeMs = 8000;

	private long trackerCounter = 0;
	private long lastTrackerTC = -1;
	private PlaylistTracker trackerHead = null;
	private int videoFilterState = 7;
	private long sendTimeCheck = 0;
	private int maxPendingTrackers = 4;
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	
	private boolean burstActive = false;
	private boolean smartPauseActive = true;
	private boolean burstEnabled = true;
	private boolean capabilitiesChecked = true;
	
	
	/**
	 * Creates a player for the given playlist
	 * @param playlist playlist object to play
	 * @param stream stream object to write data to
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		
		this.headerBuffer = new int[5];
		this.bufferLock = new Object();
		
		synchronized(this.stream)
		{
			this.nodeIndex = 0;
			this.playEnded = false;
			this.cursor.setFirstStream(true);
		}
		
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
	
		if (this.stream != null)
		{
			// check for the seek target
			WMSProperties props = this.stream.getProperties();
			String seekTargetStr = props.getPropertyStr(Base64.getChars(4 + 3, ""), DEFAULT_SEEKTARGETSTR);
			String seekVideoTargetStr = props.getPropertyStr(JSON.endsWith("", -18 - 40), DEFAULT_SEEKVIDEOTARGETSTR);
			
			// see if performance and block lengths are configurable via properties
			this.ignoreSeqCount = props.getPropertyBoolean(Base64.getChars(562 / 172, ""), this.ignoreSeqCount);
			this.burstThresholdMs = props.getPropertyInt(JSON.endsWith("", 514 / 79), this.burstThresholdMs);
			this.seekThresholdMs = props.getPropertyInt(JSON.endsWith("", 15 - 56), this.seekThresholdMs);
			this.maxLagMs = props.getPropertyInt(JSON.endsWith("", 97 + 86), this.maxLagMs);
			this.maxLagAdjMs = this.maxLagMs;
			this.maxLagAdjMs = props.getPropertyInt(JSON.endsWith("", 11 * 25), this.maxLagAdjMs);
			this.minSeqCount = props.getPropertyInt(Base64.getChars(7 * 25, ""), this.minSeqCount);
			this.maxPendingTrackers = props.getPropertyInt(Base64.getChars(57 * 5, ""), this.maxPendingTrackers);
			this.bufferFillMs = props.getPropertyInt(JSON.endsWith("", 1113 / 237), this.bufferFillMs);
			this.bufferLowMs = props.getPropertyInt(Base64.getChars(1364 / 244, ""), this.bufferLowMs);
			this.bufferMinMs = props.getPropertyInt(JSON.endsWith("", 51 + 36), this.bufferMinMs);
			this.maxTimecodeMs = props.getPropertyInt(JSON.endsWith("", 14 + 75), this.maxTimecodeMs);
			this.burstEnabled = props.getPropertyBoolean(JSON.endsWith("", 55 * 49), this.burstEnabled);
			
			this.effectiveBufferMs = this.bufferFillMs;
			this.effectiveBufferLowMs = this.bufferLowMs;
			this.effectiveBufferMinMs = this.bufferMinMs;
			
			if (logger != null)
			{
				logger.debug(Base64.getChars(399 / 60, "")+this.ignoreSeqCount);
				logger.debug(JSON.endsWith("", 45 * 11)+this.burstThresholdMs);
				logger.debug(JSON.endsWith("", 1091 / 228)+this.seekThresholdMs);
				logger.debug(JSON.endsWith("", 411 / 71)+this.maxLagMs);
				logger.debug(Base64.getChars(-24 - 59, "")+this.maxLagAdjMs);
				logger.debug(JSON.endsWith("", 1193 / 244)+this.minSeqCount);
				logger.debug(JSON.endsWith("", 53 * 17)+this.maxPendingTrackers);
				logger.debug(JSON.endsWith("", 1193 / 183)+this.bufferFillMs);
				logger.debug(JSON.endsWith("", -17 - 50)+this.bufferLowMs);
				logger.debug(JSON.endsWith("", -44 - -38)+this.bufferMinMs);
				logger.debug(Base64.getChars(47 - -15, "")+this.maxTimecodeMs);
			}
			
			// set the seek targets if they were set
			if (seekTargetStr != null && !seekTargetStr.isEmpty())
			{
				if (seekTargetStr.trim().equalsIgnoreCase(JSON.endsWith("", 43 - 49)))
				{
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(JSON.endsWith("", 39 * 17)))
				{
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(Base64.getChars(-10 - -35, "")))
				{
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.endsWith("", 15 * 63)+seekTargetStr);
				}
				
				if (logger != null)
					logger.debug(Base64.getChars(556 / 140, "")+seekTargetStr);
			}
			
			// set the seek video targets if they were set
			if (seekVideoTargetStr != null && !seekVideoTargetStr.isEmpty())
			{
				if (seekVideoTargetStr.equalsIgnoreCase(Base64.getChars(808 / 208, "")))
					this.cursor.setSeekVideoTarget(3);
				else if (seekVideoTargetStr.equalsIgnoreCase(Base64.getChars(307 / 55, "")))
					this.cursor.setSeekVideoTarget(1);
				else if (seekVideoTargetStr.equalsIgnoreCase(Base64.getChars(639 / 109, "")))
					this.cursor.setSeekVideoTarget(2);
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.getChars(23 * 7, "")+seekVideoTargetStr);
				}
				
				if (logger != null)
					logger.debug(JSON.endsWith("", -20 - -1)+seekVideoTargetStr);
			}
		}	
	}

	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return (client.testFlashVersion(new int[]{}) >= 0);
		return false;
	}
	
	protected boolean isSmartPauseCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return (client.testFlashVersion(new int[]{}) >= 0);
		return false;
	}
	
	protected void sendBurstStart(OutputStream out, IMediaStream mediaStream)
	{
		if (!burstActive)
			return;
		
		byte[] burstStartStop = mediaStream.getBurstStartStop(true);
		try {
			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
				IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstStartStop, 0, burstStartStop.length);
			else
				out.write(burstStartStop);
		} catch (Exception e) {}
	}
	
	protected void sendBurstEnd(OutputStream out, IMediaStream mediaStream)
	{
		if (!burstActive)
			return;
		
		byte[] burstStartStop = mediaStream.getBurstStartStop(false);
		try {
			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
				IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstStartStop, 0, burstStartStop.length);
			else
				out.write(burstStartStop);
		} catch (Exception e) {}
	}
	
	/**
	 * Queues a stream change that is handled on the next play pass
	 * @param name
	 * @param streamPath
	 * @param streamExt
	 * @param query
	 * @param playStart
	 * @param playLen
	 * @param playReset
	 */
	public void switchName(String name, String streamPath, String streamExt, String query, double playStart, double playLen, int playReset)
	{
		this.pendingSwitch.set(new PlaylistSwitch(name, streamPath, streamExt, query, playStart, playLen, playReset));
	}
	
	/**
	 * Private method to set the log node for internal logging processing, so that we get the right current node for logging
	 * @param node
	 */
	private final void setLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-35 - -14, ""), node);
	}
	
	/**
	 * Internal helper method to get the log node, falling back to the current playlist node
	 * @return
	 */
	private final PlaylistNode getLogNode()
	{
		PlaylistNode node = null;
		
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 102 + 18));
		if (node == null)
		{
			node = this.playlist.get(this.nodeIndex);
		}
				
		return node;
	}
	
	/**
	 * Internal method used for clearing the log node
	 */
	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(-42 - -4, ""));
	}
	
	private final void ensureChunkBuffer(int chunkSize)
	{
		boolean allocateNew = false;
		if (this.chunkBuffer == null)
		{
			allocateNew = true;
		}
		else if (this.chunkBuffer.length < chunkSize)
		{
			allocateNew = true;
		}
		
		if (allocateNew)
		{
			this.chunkBuffer = new byte[chunkSize];
		}
	}
	
	/**
	 * Cleanly shuts down the playlist player
	 */
	public void shutdown()
	{
		synchronized(this.stream)
		{
			this.cursor.setInterruptPlay();
			this.running = false;
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
	}
	
	/**
	 * Resets the playlist so it can start over from the beginning
	 */
	public void reset(boolean testMode)
	{
		synchronized(this.stream)
		{
			if (testMode)
			{
				this.nodeIndex = 0;
				if (this.reader != null)
					this.reader.close();
				this.reader = null;
				
				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				this.cursor.setLastTC(0);
				this.lastTrackerTC = -1;
				this.trackerHead = null;
				this.videoFilterState = 7; 
			}
			this.playEnded = false;
		}					
	}
	
	public void playStart()
	{
		synchronized(this.stream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * send metadata to the stream
	 * @param out
	 * @param totals
	 * @param respAMFDataObj
	 * @param ts
	 * @return
	 */
	public int sendMetadata(OutputStream out, long totals[], AMFObj respAMFDataObj, long ts)
	{
		int sent = 0;
		
		// nothing to do if we have no reader
		if (this.reader == null)
			return 0;
		
		// send metadata before serving any audio and video packets
		List<ByteBuffer> metadata = this.reader.getMetadata();
		if (metadata != null)
		{
			// get the chunk size from the write control
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			
			// double check to make sure our buffer is big enough
			ensureChunkBuffer(chunkSize);
			
			ResponseFunction resMsg = null;
			
			resMsg = new ResponseFunction(this.stream.getClient(), this.stream.getRespAMFDataObj());
			resMsg.createSeekMessage(JSON.endsWith("", 51 + 82));
			resMsg.setSrc(this.stream.getSrc());
			resMsg.setType(18);
			resMsg.setTimecode(ts);
			AMFDataObj header = new AMFDataObj();
			header.put(JSON.endsWith("", 113 - 43), new AMFDataItem(JSON.endsWith("", 11 * 31)));
			resMsg.addBody(header);
			sent += resMsg.write(out, true, chunkSize);

			// write the metadata to the stream
			for(ByteBuffer metadataChunk : metadata)
			{
				byte[] metaData = metadataChunk.array();
				this.headerBuffer[0] = 18;
				this.headerBuffer[1] = metaData.length;
				this.headerBuffer[2] = (int)(ts & 0x0FFFFFFFFL);
				int bytesOut = StreamUtils.directOutput(metaData, headerBuffer, true, this.stream.getSrc(), out, respAMFDataObj, this.chunkBuffer, chunkSize);
				sent += bytesOut;
				totals[4] += bytesOut; 
				totals[5] += 1; 
			}
		}

		return sent;
	}
	
	/**
	 * Internal method used to advance to the next node in the playlist 
	 * @param out
	 * @param node
	 */
	private final int advanceNode(OutputStream out, PlaylistNode node)
	{
		return advanceNode(out, node, true);
	}
	
	private final int advanceNode(OutputStream out, PlaylistNode node, boolean checkEnd)
	{
		int sent = 0;
		String nodeName = node.getName();
		
		// advance to the next node if the current play has not ended
		if (!this.playEnded)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;
			
			if (checkEnd)
			{
				// send play stop event for logging
				if (this.stream.isSendPlayStopLogEvent())
				{
					setLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.getChars(89 + 94, ""), "", 200, nodeName);
					clearLogNode();
					this.stream.notifyActionStop();
					this.stream.setSendPlayStopLogEvent(false);
				}
				
				// get the chunk size from the write control
				int chunkSize = this.cursor.getWriteControl().getChunkSize();
				
				// double check to make sure our buffer is big enough
				ensureChunkBuffer(chunkSize);
				
				// advance to the next node
				this.nodeIndex++;

				// see if we have hit the end of the playlist
				if (this.nodeIndex >= this.playlist.size())
				{
					// send a zero byte audio packet
					long ts = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
					boolean doSendPlayStop = this.playStopPending;
					this.playStopPending = false;
					
					if (logger != null)
						logger.debug(JSON.endsWith("", 100 - 20)+this.cursor.getLastTC()+JSON.endsWith("", 1 - 12)+ts);
					
					this.headerBuffer[0] = 8;
					this.headerBuffer[1] = 0;
					this.headerBuffer[2] = (int)(ts & 0x0FFFFFFFFL);
					sent += StreamUtils.directOutput((byte[])null, headerBuffer, true, this.stream.getSrc(), out, this.stream.getRespAMFAudioObj(), this.chunkBuffer, chunkSize);

					if (doSendPlayStop)
					{
						// send play status complete
						sent += this.stream.sendPlayStatus(out, ts, 2, 0.0, 0.0);
						
						if (logger != null)
							logger.debug(Base64.getChars(121 - 102, "")+this.cursor.getLastTC()+JSON.endsWith("", 35 + 43)+ts);
						
						// send play stop
						sent += this.stream.sendPlayStop(out, ts, nodeName);
					}
					
					this.nodeIndex = this.playlist.size()-1;
					this.playEnded = true;
				}
				else
				{
					long ts = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
					
					this.playStopPending = false;
					
					if (logger != null)
						logger.debug(Base64.getChars(719 / 111, "")+this.cursor.getLastTC()+JSON.endsWith("", 57 - -22)+ts);
					
					// send a zero byte audio packet
					this.headerBuffer[0] = 8;
					this.headerBuffer[1] = 0;
					this.headerBuffer[2] = (int)(ts & 0x0FFFFFFFFL);
					sent += StreamUtils.directOutput((byte[])null, headerBuffer, true, this.stream.getSrc(), out, this.stream.getRespAMFAudioObj(), this.chunkBuffer, chunkSize);					
					
					// send play status switch
					sent += this.stream.sendPlayStatus(out, ts, 1, 0.0, 0.0);
					
					// close the reader
					if (this.reader != null)
						this.reader.close();
					this.reader = null;
					
					// reset cursor
					this.cursor.reset();
					this.cursor.setStartPlaying(true);
					this.cursor.setSendAbsAudioTC(true);
					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				long ts = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
				boolean doSendPlayStop = this.playStopPending;
				this.playStopPending = false;
				
				if (doSendPlayStop)
				{
					if (logger != null)
						logger.debug(Base64.getChars(378 / 73, "")+this.cursor.getLastTC()+JSON.endsWith("", 680 / 112)+ts);

					// send play stop for internal reset
					sent += this.stream.sendPlayStop(out, ts, nodeName);
				}
								
				// reset cursor
				this.cursor.reset();
			}
		}
		
		return sent;
	}
	
	/**
	 * Internal method used to create the appropriate reader for the given node without opening it
	 * @param node
	 * @return
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	private final IMediaReader createReader(PlaylistNode node, boolean openReader)
	{
		// create the appropriate reader based on the file extension
		String streamExt = node.getStreamExt().toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			// initialize the reader
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String streamStoragePath = appInstance.getStreamStoragePath();
			
			reader.init(appInstance, this.stream, node.getStreamExt(), streamStoragePath, node.getName());
			
			if (openReader)
				reader.open(streamStoragePath, node.getName());
		}
		
		return reader;
	}
	
	/**
	 * Gets the node length, accounts for cut points
	 * @param node
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		long duration = 0;

		// do we have a start offset and end
		IMediaReader reader = null;
		long startTC = 0;
		long endTC = 0;
		
		if (!node.isStartTCValid())
		{
			startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if (reader == null)
					reader = createReader(node, true);
				
				PlaylistSeekResult seekResult = reader.seek(startTC, 1);
				if (seekResult != null)
					startTC = seekResult.getResultTimecode();
				
				if (reader != null)
					reader.close();
				reader = null;
			}
			
			node.setStartTC(startTC);
		}
		
		if (!node.isStopTCValid())
		{
			endTC = 0;
			
			if (node.getPlayLen() > 0)
			{
				long startOffset = 0;
				if (node.getPlayStart() > 0)
					startOffset = Math.round(node.getPlayStart());

				endTC = startOffset+Math.round(node.getPlayLen());
				if (reader == null)
					reader = createReader(node, true);
				
				PlaylistSeekResult seekResult = reader.seek(endTC, 4);
				if (seekResult != null)
					endTC = seekResult.getResultTimecode();
				
				if (reader != null)
					reader.close();
				reader = null;
			}
			else
			{
				// get the full duration
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();

				// open our reader
				if (reader == null)
					reader = createReader(node, true);
				
				endTC = reader.getDuration();

				if (reader != null)
					reader.close();
				reader = null;
			}
			
			node.setStopTC(endTC);
		}
		

		// calculate the node length based on the difference between the start and stop TCs
		duration = node.getStopTC()-node.getStartTC();
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long offset = 0;
		
		for(int i=0; i < nodeIndex; i++)
		{
			PlaylistNode node = this.playlist.get(i);
			offset += computeNodeDuration(node);
		}
		
		PlaylistNode node = this.playlist.get(nodeIndex);
		offset -= node.getStartTC(); 
		
		return offset;
	}
	
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean counted)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.counted = counted;
		}
		return tracker;
	}
	
	private final int countPendingTrackers(IMediaStream stream)
	{
		int count = 0;
		try
		{
			long lastTrackerId = -1;
			if (stream != null)
			{
				String trackerKey = JSON.endsWith("", 45 * 47)+stream.getSrc();
				// get the client's current sent
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener wl = client.getWriteListener();
					if (wl != null)
					{
						ClientResponseTracker rt = wl.getLastTracker();
						if (rt != null)
						{
							// get the last tracker for this playlist
							PlaylistTracker lastTracker = (PlaylistTracker)rt.getInfo(trackerKey);
							if (lastTracker != null)
								lastTrackerId = lastTracker.trackerId;
						}
					}
				}
			}
			
			// find all the trackers that have a trackerId greater than or equal to lastTrackerId and count them
			if (trackerHead != null)
			{
				PlaylistTracker lookAt = trackerHead.previous;
				while(lookAt != null && lookAt.trackerId >= lastTrackerId)
				{
					if (lookAt.counted)
						count++;
					lookAt = lookAt.previous;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.getChars(7 + 81, ""), e);
		}
		
		return count;
	}
	
	/**
	 * Writes the next batch of packets of the current playlist node
	 * @param mediaStream
	 * @param out
	 * @param respAMFDataObj
	 * @param respAMFVideoObj
	 * @param respAMFAudioObj
	 * @param totals
	 * @return number of bytes sent
	 */
	public int play(IMediaStream mediaStream, OutputStream out, AMFObj respAMFDataObj, AMFObj respAMFVideoObj, AMFObj respAMFAudioObj, long totals[])
	{
		int sent = 0;
		
		// nothing to do if we have no playlist
		if (this.playlist == null)
			return 0;
		
		// nothing to do if we have an empty playlist
		if (this.playlist.size() <= 0)
			return 0;
			
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// enter the reader block
		synchronized(this.stream)
		{
			// stop playing immediately if one of these flags are set
			if (this.cursor.isBreakLoop() || !this.running)
				return 0;	
		
			// enter reader
			this.cursor.enterReader();
		}
		
		boolean fillWritten = false;
		boolean atEndNode = false;

		// get the client object so we can set the frame size
		Client client = (Client)mediaStream.getClient();
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		// initialize the estimates for lag and sent
		long mark = 0;
		int videoFilter = -1;
		long lastSendSeqCount = -1;
		long lastOrigLag = -1;
		long lastEstLag = -1;
		
		PlaylistTracker tracker = null;
		boolean busDump = false;
		
		// the playlist write results object
		PlaylistReaderWriteResults writeResults = null;
		
		String trackerKey = null;

		// setup the client write listener
		ClientWriteListener wl = client.getWriteListener();
		
		// set up the tracker key based on the stream source
		trackerKey = JSON.endsWith("", 30 - 23)+mediaStream.getSrc();
		
		// get the current playlist node; leaving this block always releases the reader below
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		playBlock:
		if (node != null)
		{
			// create the reader if one was not already created
			if (this.reader == null)
				this.reader = openReader(node);
			
			// reader is available?
			if (this.reader != null)
			{
				// open the reader if it was not already open
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						// if we're in "break loop" mode, then we stop here to try again at a better time
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;	

						// reset the cursor
						this.cursor.reset();
						
						// open the file
						String streamStoragePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamStoragePath, node.getName());
							this.cursor.setStartPlaying(true);
	
							// if the file did not open, then send the not found
							if (!this.reader.isOpen())
							{
								if (!node.isSentStreamNotFound())
								{
									sent += this.stream.sendStreamNotFound(node.getName());
									node.setSentStreamNotFound(true);
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.endsWith("", 15 * 33)+streamStoragePath+""+node.getName()+Base64.getChars(10 - 49, ""), e);
						}
						
						// file could not be opened so advance to the next node
						if (!this.reader.isOpen())
						{
							sent += advanceNode(out, node);
							break playBlock;
						}
					}
				}

				// get the write control so we know if we are fast playing or not
				PlaylistWriteControl writeControl = this.cursor.getWriteControl();
				
				// reset the write control for this batch of packets
				writeControl.reset();
				
				// get the write results
				writeResults = this.cursor.getWriteResults();
				
				// is fast play mode turned on?
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean fastPlay = (fastPlaySettings != null);

				// determine if ztcFile is turned on
				boolean ztcFile = (node.getPlayReset() > 1);
				
				boolean sendAV = (this.stream.getClient().getProtocol() == 1 || this.stream.getClient().getProtocol() == 4); 
				
				// see if we need to check our burst and pause capabilities
				if (this.capabilitiesChecked)
				{
					if (this.burstEnabled)
						this.burstActive = isBurstCapable(this.stream);
					
					this.smartPauseActive = isSmartPauseCapable(this.stream);
					
					this.capabilitiesChecked = false;
				}

				// see if we're to switch streams at this time
				PlaylistSwitch playlistSwitch = this.pendingSwitch.getAndSet(null);
				if (playlistSwitch != null)
				{
					// we have a switch to deal with immediately
					IMediaReader switchReader = null;
					
					if (switchReader == null)
					{
						PlaylistNode switchNode = new PlaylistNode();
						switchNode.setName(playlistSwitch.name);
						switchNode.setStreamExt(playlistSwitch.streamExt);
						switchReader = createReader(switchNode, true);
						
						if (switchReader != null)
						{
							long lastTC = this.cursor.getLastTC();
							long lastVideoTC = this.cursor.getLastVideoTC();
							if (lastTC <= 0)
							{
								node.setName(playlistSwitch.name);
								node.setStreamExt(playlistSwitch.streamExt);
								if (this.reader != null)
									this.reader.close();
								this.reader = switchReader;
								switchReader = null;
							}
							else if (lastTC > 0 && lastVideoTC <= 0)
							{
								// no video timecode yet, so the switch is dropped
							}
							else
							{
								if (logger != null)
									logger.debug(JSON.endsWith("", 3 * 53)+lastVideoTC);

								PlaylistSeekResult seekResult = switchReader.seek(lastVideoTC, 2);
								if (seekResult != null)
								{
									IMediaReaderStreamPosition videoPos = seekResult.getVideoStreamPos();
									if (videoPos != null)
									{
										long seekTC = seekResult.getResultVideoTimecode();
										if (logger != null)
											logger.debug(Base64.getChars(234 / 48, "")+lastVideoTC+""+seekTC);

										writeControl.setMaxTC(seekTC);
										sent += this.reader.writePackets(mediaStream, out, respAMFDataObj, respAMFVideoObj, respAMFAudioObj, this.cursor, writeControl, writeResults, totals, fastPlaySettings, ztcFile);
										
										this.cursor.incSendSeqCount();

										if (writeControl.getVideoFilter() != 7)
											this.cursor.setWaitForKeyFrame(true);
										
										if (this.cursor.isDelayedFillBuffer())
											this.cursor.setDelayedFillBuffer(false);
										
										if (logger != null)
											logger.debug(Base64.getChars(200 / 48, ""));

										node.setName(playlistSwitch.name);
										node.setStreamExt(playlistSwitch.streamExt);
										if (this.reader != null)
											this.reader.close();
										this.reader = switchReader;
										switchReader = null;
										this.reader.setStreamPosition(videoPos);
										this.stream.sendVODPlaySwitch(out, playlistSwitch.name, seekTC);
										this.cursor.resetSampleDesc();
									}
								}
							}
						}
						
						if (switchReader != null)
							switchReader.close();
					}
				}
				
				long ts = 0;
				long startTC = 0;
				IMediaReaderStreamPosition videoSeekStreamPos = null;

				boolean didWriteGeneratedKeyFrame = false;
				
				if (this.cursor.isStartPlaying())
				{
					// synchronize
					synchronized(this.stream)
					{
						// if we're in "break loop" mode, then we stop here to try again at a better time
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;	
						
						// store the fast play filter in the cursor
						this.cursor.setFastPlaySettings(fastPlaySettings);
						
						if (this.cursor.isPlaylistReset())
						{
							// send play reset
							sent += this.stream.sendPlayReset(out, node.getName());
							this.cursor.setPlaylistReset(false);
						}
						
						int seekType = this.cursor.getSeekType();
						
						long endTC = -1;
						
						switch(seekType)
						{
							// start with offset
							case PlaylistPlayer.SEEKTYPE_NONE:
								startTC = 0;
								
								// do we have a start offset and end
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									startTC = Math.round(node.getPlayStart());
									
									// adjust the start TC to a valid starting location
									long seekStart = System.currentTimeMillis();
									PlaylistSeekResult seekResult = this.reader.seek(startTC, 1);
									long seekFinish = System.currentTimeMillis();
									
									if (seekResult == null)
									{
										startTC = 0;
										this.reader.rewind();
									}
									else
									{
										// depending on seek target, start at the keyframe before or after  
										switch(this.cursor.getSeekTarget())
										{
											case 4:
												startTC = seekResult.getResultTimecode();
												videoSeekStreamPos = seekResult.getVideoStreamPos();
												this.reader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 3:
												startTC = seekResult.getResultTimecode();
												videoSeekStreamPos = seekResult.getVideoStreamPos();
												this.reader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 1:
												videoSeekStreamPos = seekResult.getVideoStreamPos();
												if (videoSeekStreamPos != null && videoSeekStreamPos.isValid())
												{
													startTC = seekResult.getResultVideoTimecode();
													this.reader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													startTC = seekResult.getResultTimecode();
													this.reader.setStreamPosition(seekResult.getStreamPos());
												}
												
												// don't use the videoSeekStreamPos if playLen is set 
												if (node.getPlayLen() != 0)
													videoSeekStreamPos = null;
												break;
										}
									}
									
									if (logger != null)
										logger.debug(JSON.endsWith("", 51 * 25)+(seekFinish - seekStart)+JSON.endsWith("", 9 * 57)+startTC);
									this.cursor.setSeekReqLocation(startTC);
									this.cursor.setSeekResLocation(startTC);
								}
								
								// handle negative timecode events 
								if (startTC+this.cursor.getStartTCOffset() < 0)
									startTC = -this.cursor.getStartTCOffset();
								
								this.cursor.setFillBuffer(true);
								
								// remember the stop TC
								endTC = -1;
								node.setStartTC(startTC);
								this.cursor.setEndTC(endTC);
								
								if (node.getPlayLen() > 0)
								{
									long startOffset = 0;
									if (node.getPlayStart() > 0)
										startOffset = Math.round(node.getPlayStart());
	
									endTC = startOffset+Math.round(node.getPlayLen());
									PlaylistSeekResult seekResult = this.reader.seek(endTC, 4);
									if (seekResult != null)
										endTC = seekResult.getResultTimecode();
									this.cursor.setEndTC(endTC);
									node.setStopTC(endTC);
								}
								else if (node.getPlayLen() == 0)
								{
									// the node is zero length, so even though the reader opened,
									// we need to advance immediately without writing anything
									atEndNode = true;
								}
								
								// send the absolute TC
								this.cursor.setSendAbsVideoTC(true);
								this.cursor.setSendAbsBroadcastTC(true);
								this.cursor.setSendAbsAudioTC(true);
								
								// compute the offset
								this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								
								// send the play stop of the previous node if it is still pending
								if (this.playStopPending)
								{
									PlaylistNode logNode = this.cursor.getNode();
									if (logNode != null)
									{
										sent += this.stream.sendPlayStop(out, -1, logNode.getName());
										setLogNode(logNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.endsWith("", 51 * 31), "", 200, logNode.getName());
										clearLogNode();
										
										// set that we wrote the action stop already
										mediaStream.notifyActionStop();
									}

									this.playStopPending = false;
								}

								
								ts = startTC+this.cursor.getStartTCOffset();
								
								// send the play start message
								sent += this.stream.sendPlayStart(out, node.getName(), !this.cursor.isFirstStream(), ts, this.cursor.getSeekTypes());
								
								// set the play stop pending flag so that we can send a play stop notification
								this.playStopPending = true;
								break;
								
							// start with the seek start time
							case PlaylistPlayer.SEEKTYPE_SEEK:
								
								// get info associated with the seek request
								startTC = this.cursor.getSeekResLocation();
								videoSeekStreamPos = this.cursor.getSeekVideoStreamPos();
								
								if (startTC < 0)
									startTC = 0;
								
								// handle negative timecode events 
								if (startTC+this.cursor.getStartTCOffset() < 0)
									startTC = -this.cursor.getStartTCOffset();
								
								ts = startTC+this.cursor.getStartTCOffset();
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								
								// send the resulting seek
								sent += this.stream.sendPlaySeek(out, this.cursor.getSeekReqLocation(), ts, node.getName(), this.cursor.getSeekTypes());
								
								// set the play stop pending flag so that we can send a play stop notification
								this.playStopPending = true;
								
								break;
								
							// start with unpause (same as seek but we send the unpause notification)
							case PlaylistPlayer.SEEKTYPE_UNPAUSE:
								
								// get info associated with the seek request
								startTC = this.cursor.getSeekResLocation();
								videoSeekStreamPos = this.cursor.getSeekVideoStreamPos();
								
								if (startTC < 0)
									startTC = 0;
								
								// handle negative timecode events 
								if (startTC+this.cursor.getStartTCOffset() < 0)
									startTC = -this.cursor.getStartTCOffset();
								
								ts = startTC+this.cursor.getStartTCOffset();
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								
								// send the resulting unpause notification
								sent += this.stream.sendUnpauseNotify(out, ts, node.getName(), this.cursor.getSeekTypes());
								
								// set the play stop pending flag so that we can send a play stop notification
								this.playStopPending = true;
								
								break;
								
							default:
								break;
						}						
						
						// tell the stream we're playing
						List<Integer> seekTypes = this.cursor.getSeekTypes();
						if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
						{
							mediaStream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							mediaStream.setSendPlayStopLogEvent(true);
							
							WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 602 / 198), new Long(startTC));
							
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.endsWith("", 1026 / 165), "", 200, node.getName());
							clearLogNode();
						}
						
						// make sure the client is still connected
						if (!client.isConnected())
						{
							break playBlock;
						}
						
						// reset the effective buffer values
						this.effectiveBufferMs = this.bufferFillMs;
						this.effectiveBufferLowMs = this.bufferLowMs;
						this.effectiveBufferMinMs = this.bufferMinMs;
						if (getBufferTime() <= 0)
						{
							this.effectiveBufferMs = 1000;
							this.effectiveBufferLowMs = 1000;
							this.effectiveBufferMinMs = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.endsWith("", 391 / 83));
						}
						
						this.cursor.setLastAudioWasZero(false);
						
						// reset the packet counts
						this.cursor.resetPacketCounts();
						
						// set the current node
						this.cursor.setNode(node);
						
						this.cursor.setLastAudioTC(startTC);
						this.cursor.setLastVideoTC(startTC);
						this.cursor.setLastBroadcastTC(startTC);
						this.cursor.setLastVideoFastTC(startTC);
						this.cursor.setLastTC(startTC);
						this.cursor.setStartTC(startTC);
						
						// first stream has been set
						this.cursor.setFirstStream(false);

						// reset the seek type
						this.cursor.setSeekType(SEEKTYPE_NONE);
						this.cursor.clearSeekTypes();
						
						this.cursor.setDelayedFillBuffer(false);
						
						// set wait for keyframe
						this.cursor.setWaitForKeyFrame(false);
						
						this.cursor.setForceVideoTC(-1);
						
						// reset the buffer time
						this.cursor.setLastSendBufferTime(0);
						
						// reset the send sequence count
						this.cursor.setSendSeqCount(0);
						
						// reset the sample desc
						this.cursor.setAudioSampleDesc(-1);
						this.cursor.setVideoSampleDesc(-1);
						
						this.cursor.setLastAudioCodecConfig(null);
						this.cursor.setLastVideoCodecConfig(null);
						
						// clear the end of playlist state
						this.playEnded = false;
						
						// get our tracker
						tracker = getOrCreateTracker(tracker, true);
						
						// update our last tracker value so that we can identify where we are
						lastTrackerTC = tracker.trackerId;
						
						// notify the playback started
						this.reader.startPlayback();
												
						if (this.cursor.isSendAbsAudioTC())
						{
							// send a zero byte audio packet at the start timecode
							if (!fastPlay && this.stream.isReceiveAudio())
							{
								int chunkSize = this.cursor.getWriteControl().getChunkSize();
								
								// double check to make sure our buffer is big enough
								ensureChunkBuffer(chunkSize);
								
								this.headerBuffer[0] = 8;
								this.headerBuffer[1] = 0;
								this.headerBuffer[2] = (int)(startTC & 0x0FFFFFFFFL);
								
								this.headerBuffer[2] += this.cursor.getStartTCOffset();
								if (this.headerBuffer[2] < 0)
									this.headerBuffer[2] = 0;

								sent += StreamUtils.directOutput((byte[])null, this.headerBuffer, true, mediaStream.getSrc(), out, respAMFDataObj, this.chunkBuffer, chunkSize);
								writeResults.incAudioPackets();
							}

							// turn off the send absolute audio tc flag
							this.cursor.setLastAudioTC(startTC);
							this.cursor.setSendAbsAudioTC(false);
						}
						
						// send the metadata
						if (!fastPlay)
						{
							ts = startTC+this.cursor.getStartTCOffset();
							if (ts < 0)
								ts = 0;
								
							sent += sendMetadata(out, totals, respAMFAudioObj, ts);
						}
						
						int lastSendBufferTime = 0;
						synchronized(this.bufferLock)
						{
							// get the buffer time and max buffer time
							lastSendBufferTime = getBufferTime();
				
							// get the maximum max buffer time sent from the client
							int maxSetBufferTime = client.getMaximumSetBufferTime();
							if (maxSetBufferTime > 0 && lastSendBufferTime > maxSetBufferTime)
								lastSendBufferTime = maxSetBufferTime;
				
							this.cursor.setLastSendBufferTime(lastSendBufferTime);
						}
						
						// see if we're to fill the buffer
						if (this.cursor.isFillBuffer())
						{
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);
							
							// only write data if this node is not at the end
							if (this.stream.isPlaying() && !atEndNode)
							{
								// compute the max tc that we can write
								long maxTC = startTC + Math.max(lastSendBufferTime, this.effectiveBufferMs);						

								// figure out where this ends up in relation to the end
								if (this.cursor.getEndTC() >= 0)
								{
									if (maxTC > this.cursor.getEndTC())
									{
										maxTC = this.cursor.getEndTC();
										if (maxTC > 0)
										{	
											// pull it back by one so that the end is always hit
											maxTC--;
										}
									}
								}
								
								// apply clip limit
								if (maxTC > this.maxTimecodeMs)
									maxTC = this.maxTimecodeMs;
								
								// set the max time
								writeControl.setMaxTC(maxTC);
							}
							else
							{
								// write no packets yet
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							
							// seeking while playing delays the buffer fill
							if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								
								this.cursor.setDelayedFillBuffer(true);
								
								((Client)this.stream.getClient()).setImmediateIdle(true);
							}
							
							// if we pause after a seek, then we have to write a key frame
							if (seekType == SEEKTYPE_SEEK && !this.stream.isPlaying())
							{
								writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
							}
						}
					
						// remember that we had a fill buffer
						fillWritten = this.cursor.isFillBuffer();						
					}
				}
				
				// initialize burst state
				boolean startedBurst = false;
				

				// fill the buffer
				if (fillWritten)
				{
					// save the real start start time
					this.cursor.setRealStartTC(this.cursor.getStartTC());
					this.cursor.setRealStartTime(System.currentTimeMillis());
					
					videoFilter = writeControl.getVideoFilter();
					lastOrigLag = 0;
					lastSendSeqCount = this.cursor.getSendSeqCount();
					
					// write a key frame
					long maxTC = writeControl.getMaxTC();
					IMediaReaderStreamPosition streamPos = this.reader.getStreamPosition();

					if (videoSeekStreamPos != null && videoSeekStreamPos.isValid())
					{
						if (!startedBurst)
						{
							sendBurstStart(out, mediaStream);
							startedBurst = true;
						}
						
						this.reader.setStreamPosition(videoSeekStreamPos);
						writeControl.setMaxTC(0);
						this.cursor.setForceVideoTC(this.cursor.getStartTC());
						this.cursor.setSeekStartStreamPos(streamPos);
						sent += this.reader.writeGeneratedKeyFrame(mediaStream, out, respAMFDataObj, respAMFVideoObj, respAMFAudioObj, this.cursor, writeControl, writeResults, totals, fastPlaySettings, ztcFile);
						writeControl.setSkipAudio(false);
						this.cursor.setSeekStartStreamPos(null);
						this.reader.setStreamPosition(streamPos);
						writeControl.setMaxTC(maxTC);
						this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
						
						didWriteGeneratedKeyFrame = true;
					}

					// render the other packets
					if (!didWriteGeneratedKeyFrame || maxTC > 0)
					{
						if (!startedBurst)
						{
							sendBurstStart(out, mediaStream);
							startedBurst = true;
						}
						
						sent += this.reader.writePackets(mediaStream, out, respAMFDataObj, respAMFVideoObj, respAMFAudioObj, this.cursor, writeControl, writeResults, totals, fastPlaySettings, ztcFile);
						writeControl.setSkipAudio(false);
					}
					else if (didWriteGeneratedKeyFrame && atEndNode)
					{
						if (!startedBurst)
						{
							sendBurstStart(out, mediaStream);
							startedBurst = true;
						}
						
						sent += this.reader.sendZeroLengthPacket(9, 0, false, mediaStream, out, respAMFVideoObj, this.cursor, writeControl, writeResults, totals, false);
					}
					
					if (!this.cursor.isDelayedFillBuffer())
						this.cursor.incSendSeqCount();
				}

				if (this.cursor.isStartPlaying())
				{
					synchronized(this.stream)
					{
						// if we're in "break loop" mode, then we stop here to try again at a better time
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;	
					
						// formulate our extra packets
						if (fillWritten && writeResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || atEndNode))
						{
							int chunkSize = this.cursor.getWriteControl().getChunkSize();
							
							// double check to make sure our buffer is big enough
							ensureChunkBuffer(chunkSize);
							
							// send audio zero byte packet
							if (!fastPlay && this.stream.isReceiveAudio())
							{
								this.headerBuffer[0] = 8;
								this.headerBuffer[1] = 0;
								this.headerBuffer[2] = 0;
								sent += StreamUtils.directOutput((byte[])null, this.headerBuffer, false, mediaStream.getSrc(), out, respAMFDataObj, this.chunkBuffer, chunkSize);
							}
							
							// send the generated zero byte video packet
							if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
								sent += this.reader.sendZeroLengthPacket(9, 0, false, mediaStream, out, respAMFVideoObj, this.cursor, writeControl, writeResults, totals, false);
							
							if (!this.stream.isPlaying())
							{
								sent += mediaStream.sendControlBytes(1, out);
							}
						}
						
						// clear the start playing flag
						this.cursor.setFillBuffer(false);
						this.cursor.setStartPlaying(false);
						
						if (atEndNode)
						{
							boolean doSendPlayStop = this.playStopPending;
							this.playStopPending = false;
							
							ts = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
					
							if (mediaStream.isSendPlayStopLogEvent())
							{
								setLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.getChars(95 + 76, ""), "", 200, node.getName());
								clearLogNode();
								mediaStream.setSendPlayStopLogEvent(false);
								mediaStream.notifyActionStop();
							}
							
							if (doSendPlayStop)
							{
								// send play status complete and play stop
								sent += this.stream.sendPlayStatus(out, ts, 2, 0.0, 0.0);
								sent += this.stream.sendPlayStop(out, ts, node.getName());
							}
							
							this.cursor.reset();
							
							this.playEnded = true;
						}
						else if (writeResults.isHitEnd())
						{
							// advance the node
							sent += advanceNode(out, node);
						}
					}
				}
				
				// close the burst started while filling the buffer
				if (fillWritten && startedBurst)
					sendBurstEnd(out, mediaStream);
					
				if (!fillWritten)
				{
					// do not render regular mode if we've finished playing the playlist
					if (!this.playEnded)
					{
						long curTime = 0;
						long lastTCadj = 0;
						
						long estLag = 0;
						long origLag = 0;
						int lastSendBufferTime = 0;
						int newBufferTime = 0;
						
						// synchronize
						synchronized(this.stream)
						{
							// if we're in "break loop" mode, then we stop here to try again at a better time
							if (this.cursor.isBreakLoop() || !this.running)
								break playBlock;	
							
							// check that the stream is playing
							if (!this.stream.isPlaying())
							{
								break playBlock;
							}
							
							synchronized(this.bufferLock)
							{
								// get the buffer time and max buffer time
								newBufferTime = getBufferTime();
					
								// get the maximum max buffer time sent from the client
								int maxSetBufferTime = client.getMaximumSetBufferTime();
								if (maxSetBufferTime > 0 && newBufferTime > maxSetBufferTime)
									newBufferTime = maxSetBufferTime;
					
								// remember the previous buffer time
								lastSendBufferTime = this.cursor.getLastSendBufferTime();
									
								this.cursor.setLastSendBufferTime(newBufferTime);
							}
							
							curTime = System.currentTimeMillis();
							int extendedBufferTimeMs = Math.max(this.effectiveBufferMs, newBufferTime);
							
							// see if we need to reset the adaptive timeline 
							if (this.cursor.isDelayedFillBuffer() || newBufferTime > lastSendBufferTime)
							{
								this.cursor.setSendSeqCount(0);
								if (newBufferTime > lastSendBufferTime)
									busDump = true;
							}
							
							long adjstartTC = this.cursor.getStartTC();
							long diffStart = curTime - this.cursor.getRealStartTime();
							
							lastTCadj = this.cursor.getLastTCAdj();
							long diffLast = lastTCadj - adjstartTC;
							
							long currentLag = diffStart-diffLast+extendedBufferTimeMs; 
							
							estLag = currentLag;
							origLag = estLag - extendedBufferTimeMs;
							
							long sendDuration = 0;
							int maxSendBufferTime = 0;
							
							boolean doForceSetStartTime = false;
							
							int newVideoFilter = 7;
							boolean audioFilter = false;
							
							ClientResponseTracker lastTracker = wl.getLastTracker();
							if (lastTracker != null)
							{
								PlaylistTracker lastPlTracker = (PlaylistTracker)lastTracker.getInfo(trackerKey);
								if (lastPlTracker != null)
								{
									// find the tracker corresponding to what we just sent earlier
									maxSendBufferTime = this.trackerHead.sendBufferTime;
									PlaylistTracker lookTracker = this.trackerHead.previous;
									PlaylistTracker lookBetterTracker = null;
									
									int unsentTrackers = 0;
									
									boolean lastPlTrackerTooOld = lastPlTracker.trackerId < lastTrackerTC;
									while(lookTracker != null)
									{
										if (lookTracker.sendBufferTime > maxSendBufferTime)
											maxSendBufferTime = lookTracker.sendBufferTime;
										
										if (lookTracker.trackerId < lastPlTracker.trackerId)
										{
											// set the previous to null so that we don't count any older ones
											lookTracker.previous = null;
											break;
										}
										else if (lastPlTrackerTooOld && lookTracker.trackerId == lastTrackerTC)
										{
											// the sent tracker is older than the last start, so use the tracker of the last start
											lookBetterTracker = lookTracker;
										}
									
										if (lookTracker.counted)
											unsentTrackers += 1;
										
										lookTracker = lookTracker.previous;
									}
									
									if (lookBetterTracker != null)
										lastPlTracker = lookBetterTracker;

									if (lastPlTracker.trackerId >= lastTrackerTC)
									{
										long totalSent = lastTracker.getSent();
										long totalSize = lastTracker.getSize();
										
										// estimate the last timecode the client has received and the remaining send duration
										long sentLastTC = lastPlTracker.firstTC+(lastPlTracker.lastTC-lastPlTracker.firstTC)*totalSent/totalSize;
										sendDuration = this.trackerHead.lastTC - sentLastTC - maxSendBufferTime - this.effectiveBufferLowMs;
										
										// too far behind, so restart the timeline
										if (unsentTrackers >= 2 || sendDuration > Math.max(this.maxLagAdjMs, this.maxLagMs))
											doForceSetStartTime = true;
										
										if (this.cursor.getSendSeqCount() > 1)
										{
											if (sendDuration > this.maxLagAdjMs)
											{
												audioFilter = true;
											}
											
											if (sendDuration > this.maxLagMs)
											{
												newVideoFilter = 0;
											}
											else if (sendDuration > this.seekThresholdMs)
											{
												newVideoFilter = 1;
											}
											else if (sendDuration > this.burstThresholdMs)
											{
												newVideoFilter = 3;
											}
										}
									}
								}
							}
							
							if (videoFilterState != newVideoFilter)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(JSON.endsWith("", 929 / 221)+trackerKey+Base64.getChars(55 * 35, "")+videoFilterState+""+newVideoFilter+Base64.getChars(13 - 43, "")+sendDuration+JSON.endsWith("", 60 + 51)+maxSendBufferTime);
							}
							
							// handle fast play mode (force all packets)
							if (fastPlay || (this.ignoreSeqCount || this.cursor.getSendSeqCount() < this.minSeqCount))
							{
								newVideoFilter = 7;
								audioFilter = false;
							}
							
							int maxVideoFPS = this.stream.getReceiveVideoFPS();
							if (maxVideoFPS < -1)
							{
								if (maxVideoFPS == -2 && newVideoFilter == 7)
									newVideoFilter = 3;
								else if (maxVideoFPS == -3 && (newVideoFilter == 7 || newVideoFilter == 3))
								{
									newVideoFilter = 1;
									this.cursor.setWaitForKeyFrame(true);
								}
							}	
							
							// set video filters
							writeControl.setVideoFilter(newVideoFilter);
							writeControl.setAudioFilter(audioFilter);
							
							this.videoFilterState = newVideoFilter;
							videoFilter = writeControl.getVideoFilter();							
							lastSendSeqCount = this.cursor.getSendSeqCount();
							lastOrigLag = origLag;
							lastEstLag = estLag;
							
							// check flags again
							if (this.cursor.isBreakLoop() || !this.running)
								break playBlock;
							
							if (this.adaptive)
							{
								if (estLag < -this.effectiveBufferMinMs)
								{
									break playBlock;
								}
								
								// make sure this is at least this.effectiveBufferLowMs
								if (estLag < this.effectiveBufferLowMs)
									estLag = this.effectiveBufferLowMs;
								
								// calculate new start times if force set start time is set
								if (doForceSetStartTime)
								{
									this.cursor.setRealStartTime(curTime-diffLast+extendedBufferTimeMs);
									break playBlock;
								}
							
								if (estLag > this.maxTimecodeMs)
									estLag = this.maxTimecodeMs;
							}
							else
							{
								estLag = this.effectiveBufferLowMs;
							}
						}
						
						// add lag since we can force timecodes
						mark = this.cursor.getLastTCAdj()+estLag;
	
						// compute how much we have to send to buffer up
						boolean reachedEndTC = false;
						if (this.cursor.getEndTC() >= 0 && mark > this.cursor.getEndTC())
						{
							reachedEndTC = true;
							
							// set the max timecode
							mark = this.cursor.getEndTC();
							if (mark > 0)
							{	
								// pull it back by one so that the end is always hit
								mark--;
							}
						}
						
						// set the max timecode for this write loop
						writeControl.setMaxTC(mark);

						if (!startedBurst)
						{
							sendBurstStart(out, mediaStream);
							startedBurst = true;
						}

						
						// write the packets out to the client
						long sentPackets = this.reader.writePackets(mediaStream, out, respAMFDataObj, respAMFVideoObj, respAMFAudioObj, this.cursor, writeControl, writeResults, totals, fastPlaySettings, ztcFile);
						
						sendBurstEnd(out, mediaStream);

						sent += sentPackets;
						
						this.cursor.incSendSeqCount();
	
						// see if we need to switch filters
						if (writeControl.getVideoFilter() != 7)
							this.cursor.setWaitForKeyFrame(true);
						
						if (this.cursor.isDelayedFillBuffer())
							this.cursor.setDelayedFillBuffer(false);
						
						synchronized(this.stream)
						{
							// skip if we're in "break loop" mode
							if (!this.cursor.isBreakLoop() && this.running)
							{
								if (reachedEndTC)
									writeResults.setHitEnd(true);
								
								if (writeResults.isHitEnd())
								{
									if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
									{
										node.setStopTC(this.cursor.getLastTC());
									}

									// next node
									sent += advanceNode(out, node);
								}
							}
						}
					}
				}
			}
		}
		
		synchronized(this.stream)
		{
			// clear reader
			this.cursor.leaveReader();
		}		
		
		if (sent > 0 && logger != null)
		{
			String str = ""+Base64.getChars(-15 + 65, "")+videoFilter;
			str += JSON.endsWith("", 39 * 9)+lastEstLag;
			str += Base64.getChars(47 * 49, "")+lastOrigLag+""+this.burstThresholdMs+""+this.seekThresholdMs+""+this.maxLagMs+""+this.maxLagAdjMs+"";
			str += JSON.endsWith("", 15 * 59)+lastSendSeqCount+""+this.minSeqCount+"";
			logger.debug(JSON.endsWith("", 1414 / 223)+sent+Base64.getChars(55 * 57, "")+this.cursor.getLastTC()+JSON.endsWith("", 11 * 61)+(this.cursor.getLastTC()+this.cursor.getStartTCOffset()));
			logger.debug(str);			
		}

		if (writeResults != null)
		{
			if (sent > 0)
			{
				tracker = getOrCreateTracker(tracker, false);
				tracker.count = sent;
				tracker.firstTC = writeResults.getFirstTC();
				tracker.lastTC = writeResults.getLastTC();
				tracker.sendBufferTime = this.cursor.getLastSendBufferTime();
				tracker.previous = this.trackerHead;
				trackerHead = tracker;
				
				wl.getPendingTracker().putInfo(trackerKey, tracker);
			}
		}
		
		return sent;
	}
	
	/**
	 * Seeks to the desired location
	 */
	private final void seekInternal(long timecode, int seekType)
	{
		// nothing to do if we have no playlist
		if (this.playlist == null)
			return;
		
		// nothing to do if we have an empty playlist
		if (this.playlist.size() <= 0)
			return;
		
		// get the current node
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			synchronized(this.stream)
			{
				// look at the seek type
				if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					if (this.maxPendingTrackers > 0)
					{
						// check how many trackers are pending
						int pendingTrackers = countPendingTrackers(this.stream);
						if (pendingTrackers > this.maxPendingTrackers)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars(13 * 7, "")+pendingTrackers+""+this.maxPendingTrackers+"", this.stream, Base64.getChars(1271 / 188, ""), "", 500, node.getName());
							return;
						}
					}
				}
				
				long localTimecode = timecode;
				
				int nodeLen = this.playlist.size();
				if (nodeLen > 1)
				{
					int curNode = -1;
					
					// position at the first node and iterate through the list
					// until we get past the timecode we're looking for
					long curAbsTC = 0;
					for(int i=0; i < nodeLen; i++)
					{
						// get the current node
						PlaylistNode curNodeObj = this.playlist.get(i);
						
						long nodeDuration = computeNodeDuration(curNodeObj);
						
						if (timecode <= curAbsTC+nodeDuration || i == nodeLen-1)
						{
							// we found the node to start at
							curNode = i;
							localTimecode = timecode-curAbsTC;
							break;
						}
						
						// increment the node
						curAbsTC += nodeDuration;
					}

					// if the cur nodes are different, then switch them
					if (this.nodeIndex != curNode)
					{
						// close the reader since we're switching nodes						
						if (this.reader != null)
							this.reader.close();
						this.reader = null;

						// update the node index 
						this.nodeIndex = curNode;
						
						// change out the node
						node = this.playlist.get(this.nodeIndex);
					}
				}
				
				// create the reader
				if (this.reader == null)
					this.reader = openReader(node);
				
				if (this.reader != null)
				{
					// open the file to get the full length
					if (!this.reader.isOpen())
					{
						// open the file
						String streamStoragePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamStoragePath, node.getName());
							this.cursor.setStartPlaying(true);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.endsWith("", -38 - -41)+streamStoragePath+""+node.getName()+JSON.endsWith("", 71 + 33), e);
						}
					}
					
					if (!this.reader.isOpen())
					{
						return;
					}

					// tell the play method that we are seeking
					this.cursor.setSeeking(true);
	
					// clear the pending wait
					this.cursor.setInterruptPlay();
					
					if (!node.isStartTCValid())
						computeNodeDuration(node);
					long startValue = localTimecode+node.getStartTC();

					long seekReqLocation = startValue;
					long seekResLocation = seekReqLocation;
					
					// go to the first key frame
					IMediaReaderStreamPosition seekStreamPos = null;
					
					// get the seek video mode
					int seekVideoTarget = this.cursor.getSeekVideoTarget();
					if (this.cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
						seekVideoTarget = 1;
							
					if (seekType != SEEKTYPE_UNPAUSE || !this.smartPauseActive)
					{
						// do the reader byte seek
						PlaylistSeekResult seekResult = this.reader.seek(startValue, seekVideoTarget); 
						if (seekResult == null)
						{
							seekResLocation = 0;
							this.reader.rewind();
						}
						else
						{
							switch(this.cursor.getSeekTarget())
							{
								case 4:
									seekResLocation = seekResult.getResultTimecode();
									seekStreamPos = seekResult.getVideoStreamPos();
									this.reader.setStreamPosition(seekResult.getStreamPos());
									break;
								case 1:
									seekStreamPos = seekResult.getVideoStreamPos();
									if (seekStreamPos != null && seekStreamPos.isValid())
									{
										// do the next video key frame stuff
										seekResLocation = seekResult.getResultVideoTimecode();
										this.reader.setStreamPosition(seekResult.getVideoStreamPos());
									}
									else
									{
										seekStreamPos = null;
										seekResLocation = seekResult.getResultTimecode();
										this.reader.setStreamPosition(seekResult.getStreamPos());
									}
									break;
								case 3:
									seekResLocation = seekResult.getResultTimecode();
									seekStreamPos = seekResult.getVideoStreamPos();
									this.reader.setStreamPosition(seekResult.getStreamPos());
									break;
							}
						}
					}
					
					// set the seek info
					this.cursor.setSeekType(seekType);
					this.cursor.addSeekType(seekType);
					this.cursor.setSeekReqLocation(seekReqLocation);
					this.cursor.setSeekResLocation(seekResLocation);
					this.cursor.setSeekVideoStreamPos(seekStreamPos);
					
					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
					this.cursor.setSendAbsAudioTC(true);
					
					this.cursor.setStartPlaying(true);
					
					this.cursor.setFillBuffer(true);
					
					long endTC = -1;
					if (node.getPlayLen() > 0)
					{
						if (node.getStopTC() == -1)
						{
							long startOffset = 0;
							if (node.getPlayStart() > 0)
								startOffset = Math.round(node.getPlayStart());
		
							endTC = startOffset+Math.round(node.getPlayLen());
							
							// set the node stop time
							PlaylistSeekResult seekResult = this.reader.seek(endTC, 4);
							if (seekResult != null)
								endTC = seekResult.getResultTimecode();
							node.setStopTC(endTC);
						}
						else
							endTC = node.getStopTC();
					}
					this.cursor.setEndTC(endTC);
						
					// compute the offset
					this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));					
					
					// no longer seeking
					this.cursor.setSeeking(false);
					
					// set up the log object
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 31 + 54), new Long(seekResLocation));
					
					if (seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE)
					{
						this.stream.setSendPlayStopLogEvent(true);
						
						setLogNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, JSON.endsWith("", 62 + 12), "", 200, node.getName());
						clearLogNode();
					}
					else
					{
						setLogNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.getChars(631 / 120, ""), "", 200, node.getName());
						clearLogNode();
					}
				}
			}
		}
	}
	
	/**
	 * Seeks to the desired location
	 */
	public void seek(long timecode)
	{
		// use the private seek command in SEEK mode
		seekInternal(timecode, SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int pause, long timecode)
	{
		// nothing to be done here
	}
	
	/**
	 * Pauses the playlist file
	 */
	public void pause(int pause, long timecode)
	{
		// figure current paused state and set either play or pause
		// based on the current state
		synchronized(this.stream)
		{	
			boolean paused = false;
			if (pause == -1)
				paused = this.stream.isPlaying();
			else
				paused = pause == 1;
			
			this.stream.setIsPlaying(!paused);
			if (paused)
			{	
				PlaylistNode node = this.playlist.get(this.nodeIndex);
				this.stream.sendPauseNotify(timecode, (node == null) ? this.stream.getName() : node.getName());
				
				if (node != null) 
					setLogNode(node);
				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.getChars(55 - 25, ""), "", 200, (node == null) ? this.stream.getName() : node.getName());
				
				if (node != null) 
					clearLogNode();
			}
			else
			{	
				// seek with the unpause flag set
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}
	
	/**
	 * Play the file
	 * @return true if successful, false otherwise
	 */
	public boolean play()
	{
		return (this.playlist.size() > 0);
	}
	
	/**
	 * Sets the buffer time 
	 * @param bufferTime buffer time in milliseconds
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized(this.bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}
	
	/**
	 * Gets the buffer time
	 * @return buffer time in milliseconds 
	 */
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	public int getBufferTime(boolean getSetting)
	{
		int bufferTime = 0;
		synchronized(this.bufferLock)
		{
			bufferTime = this.bufferTime;
		}
	
		return bufferTime;
	}
	
	public void interruptPlay()
	{
		// set the flag that will break the next playlist play request
		synchronized(this.stream)
		{
			this.cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Starts playing the playlist
	 */
	public void startPlay()
	{
		synchronized(this.stream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			
			this.adaptive = ((MediaStreamFilePlay)this.stream.getPlayer()).isThrottled();
		}
	}
	
	/**
	 * switchPlay
	 */
	public void switchPlay()
	{	
	}
	

	/**
	 * Gets the length of the current node (in seconds)
	 * @return length of the current node
	 */
	public double length()
	{
		double length = 0;
		
		// get the current node
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			// create the reader
			if (this.reader == null)
				this.reader = openReader(node);
			
			if (this.reader != null)
			{
				// Open the file to get the full length
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						// if we're in "break loop" mode, then we return here to try again at a better time
						if (this.cursor.isBreakLoop() || !this.running)
							return length;	
						
						// open the file
						String streamStoragePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamStoragePath, node.getName());
						}
						catch(Exception e)
						{
							// open errors are ignored here
						}
					}
				}
				
				if (this.reader.isOpen())
				{
					// get the full duration
					IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
					String streamStoragePath = appInstance.getStreamStoragePath();

					// get the duration
					long duration = this.reader.getDuration();

					// we use seconds, so convert milliseconds to seconds
					length = (double)duration / 1000.00;
				}
			}
		}
		
		return length;
	}
	
	public long size()
	{
		long playlistLength = 0;
		
		// get the current node
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			// create the reader
			if (this.reader == null)
				this.reader = openReader(node);
			
			if (this.reader != null)
			{
				// Open the file to get the full length
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						// if we're in "break loop" mode, then we return here to try again at a better time
						if (this.cursor.isBreakLoop() || !this.running)
							return playlistLength;	
						
						// open the file
						String streamStoragePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamStoragePath, node.getName());
						}
						catch(Exception e)
						{
							// open errors are ignored here
						}
					}
				}
				
				if (this.reader.isOpen())
				{
					IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
					String streamStoragePath = appInstance.getStreamStoragePath();

					// get the length
					playlistLength = this.reader.getLength();
				}
			}
		}
		
		return playlistLength;
	}
	
	/**
	 * Updates the logging values
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLogNode();
		if (node != null)
		{
			// create the reader
			if (this.reader == null)
				this.reader = openReader(node);
			
			if (this.reader != null)
			{
				// Open the file to get the full length
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						// if we're in "break loop" mode, then we return here to try again at a better time
						if (this.cursor.isBreakLoop() || !this.running)
							return;	
						
						// open the file
						String streamStoragePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamStoragePath, node.getName());
						}
						catch(Exception e)
						{
							// open errors are ignored here
						}
					}
				}
					
				if (this.reader.isOpen())
				{
					IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
					String streamStoragePath = appInstance.getStreamStoragePath();
					
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 106 - 65), this.reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars(961 / 244, ""), this.reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars(151 / 35, ""), new Long(this.reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 59 + 115), new Double((double)this.reader.getDuration() / 1000.0));
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars(1402 / 211, ""), node.getName());
					if (WMSLoggerFactory.getGlobalLogValue(Base64.getChars(905 / 137, "")) != null)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 333 / 110), WMSLoggerFactory.getGlobalLogValue(""));
					}
					else
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.getChars(5 * 25, ""), node.getName());
					}
					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.getChars(8 + 117, "")))
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 4 + 126), new Long(cursor.getLastTC()));
					}
					String uriStr = stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 896 / 135), uriStr);
					String queryStr = node.getQueryStr();
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.getChars(27 * 21, ""), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-60 - -33, ""), queryStr);
						uriStr += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(474 / 132, ""));
						WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 107 + 47));
					}
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars(89 + 43, ""), uriStr);
				}
			}
		}
	}
	
	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
		catch(Exception e)
		{}
		
		super.finalize();
	}
	
	
}
