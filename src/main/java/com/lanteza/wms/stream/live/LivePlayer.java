/*
 * Feeds buffered packets of a live source stream to one playing client stream, called repeatedly
 * by the player with the output stream, three per-type response objects and an eight-slot
 * byte/count array. Each call goes through play, which sends a single keyframe when the requested
 * length is 0, and otherwise through playAll and playAllInternal. playAllInternal resumes after
 * the last sent sequence number, applies buffer-fill waiting, instant-on start selection,
 * bandwidth throttling and frame filtering, and writes each packet with the needed start, status,
 * codec-config and marker packets. A pending live switch set by switchName is resolved inside the
 * same loop, and playAll then moves playback to the named stream. Most mutable state is guarded by
 * lock, which reset, resetNoLookup and close also take, so setLock must be called before playback
 * starts if the lock is to be shared.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Two streams appear in most methods: the method parameter stream is the source whose buffered
 * packets are read, while this.stream.getParent() is the client-facing stream that receives
 * output, status messages and play notifications.
 */
public class LivePlayer implements ILivePlayer
{
	/**
	 * Timing log state, created only when debug logging or the debug property is on; audio and
	 * video each keep their own baseline so drift can be measured per type.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartMillis = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioStartMillis = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastCallMillis = -1;
	}
	
    /**
     * Describes one batch of packets written by a single playAllInternal call: absolute timecodes
     * of its first and last sent packets and its byte total, stored on the client's pending write
     * tracker so a later call can see how much of it has reached the wire.
     */
    protected class LiveTracker {
    	public long totalLen = 0;
    	
    	public long firstTC = -1; // abs timecode
    	public long lastTC = -1; // abs timecode
    	public long trackerSeq = 0;
    	
    	public LiveTracker()
    	{
    		// Each tracker takes the next value from the player's counter, so tracker sequence
    		// numbers grow in creation order and can be compared against trackerStartSeq.
    		trackerSeq = ++trackerSeqSource;
    	}
    }

    /**
     * Counter shared by all LiveTracker instances of this player; starts at 0 so the first tracker
     * gets 1.
     */
    protected long trackerSeqSource = 0;
	/**
	 * The play wrapper this player serves; its getParent() is the client stream used for all
	 * output and state queries.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer passed to every packet write; checkWorkBuffer only grows it to the client's
	 * send chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last packet handled; -1 means start from the beginning of the
	 * buffered list, otherwise playAllInternal resumes at lastSeq - startSeq + 1.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent; later timecodes are sent relative to it unless
	 * original timecodes are requested.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the first packet of a play has been sent with its metadata and first keyframe;
	 * resetInternal sets it back.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	/**
	 * True while a play start has been sent without a matching stop; resetInternal does not clear
	 * it, so the next play start is preceded by a play stop.
	 */
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * When set, video packets are skipped until a keyframe arrives; set on a sequence gap, after
	 * heavy frame dropping, on video resume and at reset.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last computed lag in milliseconds behind the client, exposed through getLastTimecodeOffset.
	 */
	protected long  lastTCOffset = 0;
	/**
	 * Video filter chosen by the last throttle evaluation: 7 sends all frames, 3 drops disposable
	 * frames, 1 keeps keyframes only, 0 drops all video.
	 */
	protected int lastTCFilter = 7;
	/**
	 * Tracker of the most recent call that sent packets; its lastTC is the newest timecode handed
	 * to the client and is compared with what the client has received.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span in milliseconds between the newest buffered packet and the instant-on start point,
	 * subtracted from the lag so the intended buffer is not counted as being behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Sequence of the tracker that carried the first keyframe; trackers older than this are
	 * ignored when estimating lag.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	/**
	 * With waitForBufferFill, nothing is sent at play start until the buffered packets span the
	 * buffer time (capped by maximumLiveLatency) or the wait time passes; waitForBufferKeyFrame
	 * keeps waiting past that time, and waitForBufferFillStarTime records when waiting began.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in milliseconds on how much buffered span the buffer-fill wait may demand.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	
	/**
	 * Lag thresholds in milliseconds for throttling: above DFrames disposable frames are dropped,
	 * above PFrames only keyframes pass, above KFrames all video is dropped, above Audio audio is
	 * dropped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	protected double playStart = 0;
	/**
	 * Requested play length in milliseconds: 0 sends a single keyframe, a positive value stops
	 * once a packet timecode reaches it, and the -1 default plays without limit.
	 */
	protected double playLen = -1;
	protected int playTransition = 0;

	/**
	 * Set once playback has ended by reaching the play length or sending the single keyframe; both
	 * play paths return 0 while it is set.
	 */
	protected boolean playlistEnd = false;
	
	// boolean to track if the buffer was empty during a play invocation
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Guards playback state across play, reset and close; replaceable with setLock so callers can
	 * share one monitor.
	 */
	protected Object lock = new Object();
	
	/**
	 * Pending switch to another live stream, set by switchName and read without the lock; playAll
	 * clears it once the switch point has been reached.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	// send the source's original timecodes
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts every packet written; startPacketsSent is its value at the start of a
	 * play call, so equality means nothing has been written yet in this call.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Write mode passed to StreamUtils.packetOutput; recomputed after each call from the rolling
	 * packet-size average when the threshold is positive.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight sent packet sizes; avgPacketSizeTotal is kept equal to their sum and
	 * avgPacketSizeCount counts all insertions.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	/**
	 * When false, isBurstCapable keeps its current value instead of being queried from the client.
	 */
	private boolean checkBurstCapable = true;
	
	private PacketTimecodeDebug packetTimecodeDebug = null;
		
	public LivePlayer(IMediaStreamPlay stream) {
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Returns true only when the stream has a client and its version test returns a non-negative
	 * value; a null client gives false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean isCapable = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			//Check flash Version for Enhanced RTMP seek and burst mode support			
			if(client.testFlashVersion(new int[] {}) >= 0)	     		
				isCapable = true;
		}
		
		return isCapable;
	}
	
	/**
	 * Same client test as isEnhancedSeekCapable, kept separate so subclasses can override one
	 * without the other.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean isCapable = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			//Check flash Version for Enhanced RTMP seek and burst mode support			
			if(client.testFlashVersion(new int[] {}) >= 0)	     		
				isCapable = true;
		}
		
		return isCapable;
	}
	
	/**
	 * Writes the stream's burst start bytes before the first packet of a call; output streams
	 * reporting protocol 4 are written through their session's wrapWrite, others directly.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] bytesRead = stream.getBurstStartStop(true);
			
			try {
				if(IFasterByteArrayOutputStream.getProtocol(outputStream)==4)	    			
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, bytesRead, 0, bytesRead.length);								
				}
				else
				{
					outputStream.write(bytesRead);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart, called by playAll and playKeyFrame only when at least one
	 * packet was written during the call.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] bytesRead = stream.getBurstStartStop(false);
			
			try {
				if(IFasterByteArrayOutputStream.getProtocol(outputStream)==4)	    			
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, bytesRead, 0, bytesRead.length);								
				}
				else
				{
					outputStream.write(bytesRead);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Every packet written by this player goes through here, so the burst start is emitted lazily
	 * with the first packet of a call and packetsSent stays accurate for the matching burst end.
	 */
	protected int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket amfpacket, long offset, AMFObj responseObj, byte[] workBuffer, int chunkLen)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outputStream, stream);
		
		packetsSent++;
		
		return StreamUtils.packetOutput(outputStream, stream, amfpacket, offset, responseObj, workBuffer, chunkLen, referenceWrite);	
	}
	
	/**
	 * Writes a stream-switch sequence at a single timecode: an empty audio packet, an optional
	 * five-byte video packet, a play status and play start, the empty audio packet again, metadata
	 * preceded by a data function message, and then the first video keyframe with its markers and
	 * the optional extra packet. Returns the total bytes written and adds sizes and counts into
	 * the array.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outputStream, AMFObj amfObjA, AMFObj amfObjV, AMFObj amfObjD, long[] count, long offset, byte firstByte, AMFPacket metadata, AMFPacket firstAokf, AMFPacket firstVkf)
	{		
		int totalLen = 0;
		// The chunk size comes from the concrete Client, so the stream's client is expected to be
		// a Client instance.
		int chunkSize = ((Client)stream.getClient()).getSendChunkSize();

		checkWorkBuffer(chunkSize);

		int len = 0;			
		// Zero-length audio packet; it adds nothing to the audio byte count, only to the packet
		// count.
		AMFPacket audioHeader =  new AMFPacket(8, stream.getSrc(), 0);
		if (audioHeader != null)
		{
			count[0]+=0;
			count[1]++;
			len += packetOutput(outputStream, stream, audioHeader, offset, amfObjA, workBuffer, chunkSize);
			amfObjA.setNew(true);
		}
		
		AMFPacket videoHeader = null;
		// Only codec ids 7 and 12 in the low nibble get the extra video packet.
		if ((firstByte & 0x000F) == 7 || (firstByte & 0x000F) == 12)
		{
			videoHeader =  new AMFPacket(9, stream.getSrc(), 5);
			if (videoHeader != null)
			{
				byte[] data = new byte[5];
				// The first byte is the codec id plus 16, so codec 7 gives 0x17 and codec 12 gives
				// 0x1C.
				data[0] = (byte)((byte)(firstByte & 0xF) + 16);
				data[1] = 2;
				data[2] = 0x00;
				data[3] = 0x00;
				data[4] = 0x00;
				videoHeader.addData(data, 0, data.length);
			}
		}
		if (videoHeader != null)
		{
			count[2]+=videoHeader.getSize();
			count[3]++;
			len += packetOutput(outputStream, stream, videoHeader, offset, amfObjV, workBuffer, chunkSize);
			amfObjV.setNew(true);
		}
				
		totalLen += len;
		
		// Status and play start are written after the headers and before the metadata and
		// keyframe, so the client sees them between the two audio packets.
		len = stream.sendPlayStatus(outputStream, offset, 1, 0, 0);
		totalLen += len;

		len = stream.sendPlayStart(outputStream,stream.getName(), true, true, offset, null);
		totalLen += len;
		
		if (audioHeader != null)
		{
			count[0]+=0;
			count[1]++;
			len = packetOutput(outputStream, stream, audioHeader, offset, amfObjA, workBuffer, chunkSize);
			totalLen += len;
			amfObjA.setNew(true);
		}		

		// The data function message is written before the metadata packet, both on the data
		// response object.
		if (metadata != null)
		{
			OutputStream rtmpos = null;
			int channelId = 0x03;
			
			ResponseFunction functionData = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			functionData.createSeekMessage(Base64.getChars(61*0x17,""));		
			functionData.setSrc(stream.getSrc());
			functionData.setType(18);
			functionData.setTimecode(offset);
			AMFDataObj amfData = new AMFDataObj();
			amfData.put(Base64.getChars(93+78,""), new AMFDataItem(JSON.endsWith("",44-9)));
			functionData.addBody(amfData);
			len = functionData.write(outputStream, true, chunkSize);	
			totalLen += len;
			len = packetOutput(outputStream, stream, metadata, offset, amfObjD, workBuffer, chunkSize);	
			totalLen += len;
		}
		
		// The keyframe's own codec decides whether the extra video packet is built, independently
		// of firstByte.
		if (firstVkf != null)
		{	
			byte videoCodec = (byte)firstVkf.getFirstByte();				

			AMFPacket videoAckHeader = null;			
			if ((videoCodec & 0x000F) == 7 || (videoCodec & 0x000F) == 12)
			{				
				videoAckHeader =  new AMFPacket(9, stream.getSrc(), 5);
				if (videoAckHeader != null)
				{
					byte[] data = new byte[5];
					data[0] = (byte)((byte)(videoCodec & 0xF) + 16);
					data[1] = 2;
					data[2] = 0x00;
					data[3] = 0x00;
					data[4] = 0x00;
					videoAckHeader.addData(data, 0, data.length);
				}
			}

			//Send ACK header							
			if (isEnhancedSeekCapable && videoAckHeader != null)
			{
		        // With enhanced seek, the start marker goes before the extra video packet and the
		        // keyframe, and the end marker after them.
		        len = packetOutput(outputStream, stream, getEnhanceSeekPacket(stream,videoCodec, true), offset, amfObjV, workBuffer, chunkSize);	
				totalLen += len;
			}

			if (videoAckHeader != null)
			{
				count[2]+=videoAckHeader.getSize();
				count[3]++;
				len = packetOutput(outputStream, stream, videoAckHeader, offset, amfObjV, workBuffer, chunkSize);
				totalLen += len;
			}

			//Send video packet
			count[2]+=firstVkf.getSize();
			count[3]++;
			len = packetOutput(outputStream, stream, firstVkf, offset, amfObjV, workBuffer, chunkSize);
			totalLen += len;

			//Send END header	
			if (isEnhancedSeekCapable && videoAckHeader != null)
			{
		        len = packetOutput(outputStream, stream, getEnhanceSeekPacket(stream,videoCodec, false), offset, amfObjV, workBuffer, chunkSize);	
				totalLen += len;
			}

			if (firstAokf != null)
			{
				len = packetOutput(outputStream, stream, firstAokf, offset, amfObjV, workBuffer, chunkSize);
				totalLen += len;
			}
		}

		return totalLen;
	}
	
	/**
	 * Reads tuning values from the parent stream's properties, each defaulting to the field's
	 * current value, and decides whether timing debug state is kept; must run before play so
	 * thresholds and modes are in effect.
	 */
	@Override
	public void init(IMediaStream stream,MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			// Each getProperty call returns the stored value when present and the passed current
			// field value otherwise.
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.getChars(11*0x3b,""), disableLowBandwidthThrottling);
		    instantOn = props.getPropertyBoolean(JSON.endsWith("",1224/195), instantOn);
		    instantOnBufferTime = props.getPropertyInt(JSON.endsWith("",82+6), instantOnBufferTime);
		    waitForBufferFill = props.getPropertyBoolean(Base64.getChars(587/187,""), waitForBufferFill);
		    waitForBufferKeyFrame = props.getPropertyBoolean(Base64.getChars(39+100,""), waitForBufferKeyFrame);
		    behindDropDFrames = props.getPropertyInt(Base64.getChars(0x3a9/0xc2,""), behindDropDFrames);
		    behindDropPFrames = props.getPropertyInt(JSON.endsWith("",605/0xa1), behindDropPFrames);
		    behindDropKFrames = props.getPropertyInt(Base64.getChars(0x410/0xf7,""), behindDropKFrames);
		    // The audio threshold first copies the keyframe threshold, so without its own property
		    // audio is dropped at the same lag as all video.
		    behindDropAudio = behindDropKFrames;
		    behindDropAudio = props.getPropertyInt(Base64.getChars(172/46,""), behindDropAudio);
		    maximumLiveLatency = props.getPropertyInt(JSON.endsWith("",38+10), maximumLiveLatency);
		    sendOriginalTimecodes = props.getPropertyBoolean(Base64.getChars(26+110,""), sendOriginalTimecodes);
		    referenceWritePacketSizeThreshold = props.getPropertyInt(JSON.endsWith("",47*5), referenceWritePacketSizeThreshold);
		    referenceWrite = props.getPropertyBoolean(JSON.endsWith("",68+6), referenceWrite);
		    checkBurstCapable = props.getPropertyBoolean(JSON.endsWith("",62-60), checkBurstCapable);
		    // Timing debug is enabled by its own property or whenever debug logging is on.
		    if (props.getPropertyBoolean(Base64.getChars(-29 - -64,""), false) || isDebugLog)
		    {
		    	packetTimecodeDebug = new PacketTimecodeDebug();
		    }
		}
	}
	
	/**
	 * Maps bits 4–5 of the first byte to a frame type t and tests bit t-1 of the filter: 0x17
	 * gives t=1 and passes filters 1, 3 and 7; 0x27 gives t=2 and passes 3 and 7 but not 1; 0x37
	 * gives t=3 and passes only 7.
	 */
	protected boolean testVideoFrame(int filter, int frameType)
	{
		return (filter & (1 << (((frameType & 0x30) >> 4) - 1))) != 0;
	}

	
	/**
	 * Allocates a new buffer only when there is none or the current one is shorter than chunkSize,
	 * so the buffer never shrinks.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean curBufferNull = false;
		if (workBuffer == null)
			curBufferNull = true;
		else if (workBuffer.length < chunkSize)
			curBufferNull = true;

		if (curBufferNull)
			workBuffer = new byte[chunkSize];
	}
	
	/**
	 * Builds the two-byte video packet that brackets a keyframe for enhanced-seek clients: the
	 * first byte is 0x50 OR the codec nibble, the second is 0 for the start marker and 1 for the
	 * end marker.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int videoCodec, boolean isStart)
	{
        AMFPacket videoSeekHeader2 =  new AMFPacket(9, stream.getSrc(), 2);     			
		byte[] data = new byte[2];
		data[0] = (byte)(0x50|((byte)(videoCodec & 0xF) ));
		data[1] = (byte)(isStart ? 0 : 1);    
        videoSeekHeader2.addData(data, 0, data.length);
        
        return videoSeekHeader2;
	}
	
	/**
	 * Single-frame play used when the play length is 0: sends play start, metadata, codec config,
	 * the latest keyframe bracketed by markers, trailing headers, a play status and a play stop,
	 * all at timecode 0, then marks the playlist ended. Returns 0 with nothing sent when there is
	 * no keyframe yet, so a later call can retry.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj amfObjA, AMFObj amfObjV, AMFObj amfObjD, long[] count)
	{
		int totalLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		// Marks the packet count at the start of this call so packetOutput emits the burst start
		// once and the end check below knows whether anything went out.
		startPacketsSent = packetsSent;
		
		synchronized(lock)
		{
			int chunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();

			checkWorkBuffer(chunkSize);
			
			int videoCodec = -1;
			
			// Client capabilities are queried on every call here, unlike playAllInternal, which
			// checks them once per play.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if(checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			// The keyframe comes from the source stream passed in, not from the client stream.
			AMFPacket keyFrame = getLastKeyFrame(stream);
			if (keyFrame != null)
			{
				int len = 0;
				long offset = 0;
											
				videoCodec = FLVUtils.getVideoCodec(keyFrame.getFirstByte());
				
				// A play stop still pending from an earlier play is sent before the new start;
				// after the start, sendPlayStop is set so the stop can follow later.
				if (!sentPlayStart)
				{
					if(sendPlayStop)
					{
						len = this.stream.getParent().sendPlayStop(outputStream,offset,this.stream.getParent().getName());
						totalLen += len;
						sendPlayStop = false;
					}
					
					len = this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), offset, firstPacketTC);
					totalLen += len;
					sentPlayStart = true;
					sendPlayStop = true;
					
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars(702/113,""), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.getChars(-65 - -7,""), "", 200, this.stream.getParent().getName());
					
					// Notifying the play action and marking all three response objects new makes
					// the next packet on each channel start a fresh message header.
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					
					amfObjD.setNew(true);
					amfObjA.setNew(true);
					amfObjV.setNew(true);
				}
				
				// The whole frame sequence is sent only once per play; when the keyframe was
				// already sent, the call just ends the playlist.
				if (sendFirstKeyFrame)
				{
					// send meta data event
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> packets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(packets, 0);
						if (packets.size() > 0)
						{
							OutputStream rtmpos = null;
							int channelId = 0x03;
							
							ResponseFunction functionData = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							functionData.createSeekMessage(Base64.getChars(1158/245,""));		
							functionData.setSrc(this.stream.getParent().getSrc());
							functionData.setType(18);
							functionData.setTimecode(offset);
							AMFDataObj amfData = new AMFDataObj();	
							amfData.put(JSON.endsWith("",55*0x23), new AMFDataItem(Base64.getChars(229/0x39,""))); 
							functionData.addBody(amfData);
							len = functionData.write(outputStream, true, chunkSize);	
							totalLen += len;
							
							for (AMFPacket metadata : packets)
							{
								len = packetOutput(outputStream, this.stream.getParent(), metadata, offset, amfObjD, workBuffer, chunkSize);		
								totalLen += len;
							}
						}
					}

					boolean needsEndHeader = false;
					// Codec config is sent only with the first video frame of the play, and only
					// then is the keyframe wrapped in start and end markers.
					if (sendFirstVideoFrame)
					{					
						AMFPacket videoConfig = stream.getVideoCodecConfigPacket(keyFrame.getAbsTimecode());
						if(videoConfig != null)
						{
							len = packetOutput(outputStream, this.stream.getParent(), videoConfig, offset, amfObjV, workBuffer, chunkSize);
							totalLen += len;
						}

						sendFirstVideoFrame = false;
						needsEndHeader = true;
					}

					if (needsEndHeader && isEnhancedSeekCapable)
					{
				        len = packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFrame.getFirstByte(), true), offset, amfObjV, workBuffer, chunkSize);	
						totalLen += len;
					}

					count[2]+=keyFrame.getSize();
					count[3]++;	
					len = packetOutput(outputStream, this.stream.getParent(), keyFrame, offset, amfObjV, workBuffer, chunkSize);
					totalLen += len;

					if (needsEndHeader && isEnhancedSeekCapable)
					{
				        len = packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFrame.getFirstByte(), false), offset, amfObjV, workBuffer, chunkSize);	
						totalLen += len;
					}
					
					// The zero-length audio packet follows the keyframe and counts no bytes.
					AMFPacket audioHeader =  new AMFPacket(8, stream.getSrc(), 0);
					if (audioHeader != null)
					{
						count[0]+=0;
						count[1]++;
						len = packetOutput(outputStream, this.stream.getParent(), audioHeader, offset, amfObjA, workBuffer, chunkSize);
						totalLen += len;
						amfObjA.setNew(true);
					}		
					
					// For codec ids 7 and 12 a fixed five-byte video packet follows, counted as
					// five video bytes.
					if (videoCodec == 7 || videoCodec == 12)
					{
						AMFPacket videoAckHeader =  new AMFPacket(9, stream.getSrc(), 5);
						if (videoAckHeader != null)
						{
							count[2]+=5;
							count[3]++;
							byte[] data = new byte[5];
							data[0] = 0x17;
							data[1] = 2;
							data[2] = 0x00;
							data[3] = 0x00;
							data[4] = 0x00;
							videoAckHeader.addData(data, 0, data.length);
							len = packetOutput(outputStream, this.stream.getParent(), videoAckHeader, offset, amfObjV, workBuffer, chunkSize);
							totalLen += len;
						}
					}
					
					// The stop log event and stop notification fire only once, guarded by the flag
					// that the play start set.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.endsWith("",124-3), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
						
					// Status and play stop close the single-frame play, and clearing sendPlayStop
					// keeps a later start from sending a second stop.
					len = this.stream.getParent().sendPlayStatus(outputStream, offset, 2, 0, 0);
					totalLen += len;
					
					len = this.stream.getParent().sendPlayStop(outputStream,offset, this.stream.getParent().getName());
					totalLen += len;
					sendPlayStop = false;
				
				
					sendFirstKeyFrame = false;
				}
				
				// Set whenever a keyframe exists, even when it had already been sent, so every
				// later call returns 0 until a reset.
				playlistEnd = true;
			}
		}
		
		// The burst end is written only if packetOutput ran during this call.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());


		return totalLen;
	}
	
	/**
	 * These thin wrappers let subclasses change where packets, keyframes and the last packet come
	 * from without touching the play logic.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Walks the list from newest to oldest and returns the newest audio timecode in slot 0 and the
	 * newest video timecode in slot 1, with -1 for a type not present; stops as soon as both are
	 * found.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		long[] ret = new long[2];
		ret[0] = -1;
		ret[1] = -1;
		
		for(int i = packets.size()-1; i >= 0; i--)
		{
			AMFPacket packet = packets.get(i);
			int pType = packet.getType();
			long pSeq = packet.getAbsTimecode();

			if (pType== 8)
			{
				if (ret[0] == -1)
					ret[0] = pSeq;
			}
			else if (pType== 9)
			{
				if (ret[1] == -1)
					ret[1] = pSeq;
			}
			
			if (ret[0] >= 0 && ret[1] >= 0)
				break;
		}
	
		return ret;
	}
	
	/**
	 * Plays the current source and, when a pending switch reached its splice point during that
	 * pass, moves the client stream to the new name and continues with the new source in the same
	 * call, so the burst start and end wrap both passes.
	 */
	protected int playAll(IMediaStream stream, OutputStream outputStream, AMFObj amfObjA, AMFObj amfObjV, AMFObj amfObjD, long[] count)
	{
		int totalLen = 0;
		
		startPacketsSent = packetsSent;
		
		totalLen += playAllInternal(stream, outputStream, amfObjA, amfObjV, amfObjD, count);

		IMediaStream nextStream = null;		
		LivePlayerSwitch lpsw = liveSwitch.get();
		// switchTimecodeFound is set by playAllInternal when a video packet reaches the switch
		// target; until then this block is skipped and the switch stays pending.
		if (lpsw != null && lpsw.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// switchVideoKeyFrameSeq is one less than the new stream's chosen keyframe, so the
			// next pass starts exactly at that keyframe; resetting the first-frame flags resends
			// codec configs for the new source.
			lastSeq = lpsw.switchVideoKeyFrameSeq;
			
			((MediaStream)this.stream.getParent()).setJustName(lpsw.getName());
			// The client stream is renamed before looking up the next source, so the lookup uses
			// the new name.
			nextStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());		
			
			// Clearing the switch after switchPlay keeps it from being processed again on the next
			// call.
			this.stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}
		
		if (nextStream != null)
		{
			totalLen += playAllInternal(nextStream, outputStream, amfObjA, amfObjV, amfObjD, count);
		}
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());
		
		return totalLen;
	}
	
	/**
	 * Main live send loop for one call: picks the start index in the source's buffered packets,
	 * computes throttling from client feedback, resolves a pending switch, then filters, times and
	 * writes each packet. Returns the bytes written; packet sizes and counts go into count slots
	 * 0–1 for audio, 2–3 for sent video, 4–5 for data and 6–7 for filtered-out video.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream outputStream, AMFObj amfObjA, AMFObj amfObjV, AMFObj amfObjD, long[] count)
	{
		int totalLen = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int  receiveVideoFPS = -1;
		
		// The receive flags are read under the client stream's monitor so the three values come
		// from a consistent moment.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
    	long startTimeMillis = System.currentTimeMillis();

		// Logs the interval since the previous call; the first call logs 0.
		if (packetTimecodeDebug != null)
		{
			long videoAudioTimecodeDiff = 0;
			if (packetTimecodeDebug.lastCallMillis >= 0)
				videoAudioTimecodeDiff = startTimeMillis - packetTimecodeDebug.lastCallMillis;
			packetTimecodeDebug.lastCallMillis = startTimeMillis;
			String debugStr = JSON.endsWith("",43*23)+this.stream.getParent().getContextStr()+JSON.endsWith("",995/170)+videoAudioTimecodeDiff;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(debugStr);
			else
				WMSLoggerFactory.getLogger(null).info(debugStr);
		}
		
		
		// Everything from packet selection to storing the tracker runs under the player lock, so
		// reset and close cannot change the resume point mid-pass.
		synchronized(lock)
		{
			LivePlayerSwitch lpsw = liveSwitch.get();
			
			// get play packets (for play previous or live)
			List streamPackets = getPlayPackets(stream);
			
			// get last keyframe
			AMFPacket keyFrame = stream.getLastKeyFrame();
			
			// Client capabilities and the original-timecode rule are evaluated once per play;
			// resetInternal re-arms this check.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				// clients with live repeater capabilities get the original timecodes
				IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					if (client.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				}
				
				// Clients with live repeater capabilities are switched to original timecodes here,
				// overriding the property for the rest of the play.
				checkStreamProperties = false;
			}
			
			// key frame to start playback with, chosen by instant on
			AMFPacket firstKeyFrame = null;
			int len = 0;
		
			// live stream frame video filter state
			int vfilter = 7;
			// vfilter starts at 7 (all frames) and dropAudio at false, and only throttling or a
			// forced frame rate lowers them for this call.
			boolean dropAudio = false;
			
			// size of the packet list
			int plSize = 0;
			
			// get the list size
			plSize = streamPackets.size();
	
			int i = 0;		
			
			// Lag stays 0 when there is no usable client feedback, so no throttling applies.
			long behind = 0;
			
			// get client so we can access the ClientWriteListener to communicate max/last TC and buffer time for throttling
			Client client = (Client) this.stream.getParent().getClient();
			
			int sendChunkSize = client.getSendChunkSize();
			
			LiveTracker currentTracker = null;
			
			ClientWriteListener clientWriteListener = client.getWriteListener();
			
			// Key under which this player's tracker info is stored on the client's write trackers;
			// it includes the stream's src so several streams on one client keep separate entries.
			String trackerName = Base64.getChars(30+3,"")+this.stream.getParent().getSrc();
			
			// Labelled block so the buffer-fill checks can skip all sending with break while still
			// reaching the average-size, debug and tracker steps after it.
			checkPackets:
			{
			// check packets
			if (plSize == 0)
			{
				// set buffer empty flag to true for this
				bufferEmptyOnce = true;
			}
			else 
			{
				// An empty list only records that the buffer was empty; bufferEmptyOnce later
				// disables instant-on unless buffer-fill waiting is enabled.
				AMFPacket pkt_first = (AMFPacket) streamPackets.get(0);
				
				// client is waiting for buffer fill
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					// Buffer-fill waiting applies only before the first keyframe of a play; once
					// waiting has lasted longer than minLive it ends unless a keyframe is also
					// required.
					boolean waitForBuffering = true;
					
					// get the minimum of the bufferTime and the maxLiveLatency
					long minLive = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);
					
					// remember when waiting started
					if (waitForBufferFillStarTime == -1)
					{
						// The first call that sees packets only starts the wait clock; the
						// elapsed-time test applies from the next call.
						waitForBufferFillStarTime = startTimeMillis;
					}
					else
					{
						// past the wait time: stop waiting unless a keyframe is required
						if (startTimeMillis - waitForBufferFillStarTime > minLive)
						{
							if (!waitForBufferKeyFrame)
							{
								waitForBuffering = false;
							}
						}
					}
					
					// Example: a buffer time of 3000 and the default 8000 cap give minLive 3000,
					// so nothing is sent while the buffered packets span less than 3000 ms; a
					// minLive of 0 skips the wait.
					if (waitForBuffering && minLive > 0)
					{
						// get timecode of first packet
						long firstPktTC = pkt_first.getAbsTimecode();
						
						// timecode of last packets
						long lastPktTC = ((AMFPacket) streamPackets.get(plSize - 1)).getAbsTimecode();
						
						// if the duration of the packets in this packet list is less
						// than the specified time, don't send any packets yet
						if (lastPktTC - firstPktTC < minLive)
						{
							break checkPackets;
						}
						
						// When a keyframe is required and the source has none yet, sending is held
						// back once more than two video packets are buffered.
						if (waitForBufferKeyFrame && keyFrame == null)
						{
							// count the video packets, stopping after the third
							int sfkCount = 0;

							for (int j = 0; j < plSize; j++)
							{
								// get packet
								AMFPacket sfkPkt = (AMFPacket) streamPackets.get(j);
								
								// is it a video packet?
								if (sfkPkt.getType() == 9)
								{
									if (++sfkCount > 2) {
										break;
									}
								}
							}
							
							// more than two video packets and still no keyframe: don't send any packets
							if (sfkCount > 2)
							{
								break checkPackets;
							}
						}
					}
				}
				
		    	// set the sequence ID of the first packet in the current packet
		    	// list
		    	long startSeq = pkt_first.getSeq();
		    	
		    	// Resumes right after the last handled packet: with startSeq 100 and lastSeq 104
		    	// sending starts at index 5; a lastSeq older than the list gives a negative index,
		    	// clamped to 0.
		    	i = lastSeq == -1 ? 0 : (int)(lastSeq-startSeq+1);
				
				if (i < 0)
					i = 0;
				
				// start sending packets, if there are any
				if (i < plSize)
				{
			        // INSTANT ON ////////////////////////////////////////////////////////////////////////////////////////////////////////////
			        if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
			        {
						// Instant-on picks a start point about one buffer time behind the newest
						// packet. Walking back from the end, tcLatest is the newest audio or video
						// timecode, trackerBufferTime tracks the span reached so far, and bmin
						// becomes the first index whose span exceeds the buffer time.
						long tcLatest = -1;
						int bmin = -1;
						trackerBufferTime = 0;

						long bufferTime0 = this.stream.getParent().getBufferTime();
						int curPlayListIndex = plSize-1;
			        	
			        	// For enhanced-seek clients the walk continues past bmin to the nearest
			        	// keyframe at or before it, and further back until the span reaches
			        	// instantOnBufferTime; other clients stop at bmin and keep the oldest
			        	// keyframe seen on the way.
			        	for (; curPlayListIndex >= 0; curPlayListIndex--)
			        	{
			    			AMFPacket pktTemp = (AMFPacket)streamPackets.get(curPlayListIndex);
			    			int pktType = pktTemp.getType();

			    			if (pktType == 9 || pktType == 8)
			    			{
				    			long tcNext = pktTemp.getAbsTimecode();
				    			
				    			if (tcLatest == -1)
				    			{
				    				tcLatest = tcNext;
				    			}
				    			else
				    			{
				    				if (bmin == -1)
				    				{
				    					// trackerBufferTime is updated only until bmin is found,
				    					// so it ends at the span to the start point.
				    					trackerBufferTime = tcLatest - tcNext;
				    				}
				    				
					    			if (bmin == -1 && tcLatest - tcNext > bufferTime0)
					    			{
					    				bmin = curPlayListIndex;
					    			}
				    			}

			    				if (pktType == 9)
			    				{
			    					boolean isKeyFrame = FLVUtils.isVideoKeyFrame(pktTemp);
			    					if (isEnhancedSeekCapable)
			    					{
					    				if (bmin != -1 && isKeyFrame)
					    				{
					    					firstKeyFrame = pktTemp;
					    					if (instantOnBufferTime <= 0 || tcLatest - tcNext >= instantOnBufferTime)
					    						break;
					    				}
			    					}
			    					else if (isKeyFrame)
			    					{
			    						firstKeyFrame = pktTemp;
			    					}
			    				}
			    				
			    				if (!isEnhancedSeekCapable && bmin != -1)
			    				{
			    					break;
			    				}
			    			}
			        	}

			        	// Without a qualifying start point, sending starts from the oldest
			        	// buffered packet.
			        	i = bmin < 0 ? 0 : bmin;
					}
			        ////////////////////////////////////////////////////////////////////////////////////////////////////////////
					
					// check if the next packet sequence ID is strictly
					// increasing.
					// by flagging waitForKeyFrame, the next section of code
					// *WILL* look
					// for a keyframe before sending any subsequent packets.
					if (i == 0 && lastSeq != -1 && ((AMFPacket)streamPackets.get(i)).getSeq() != lastSeq + 1)
					{
						// A gap means packets were lost between calls, so video must restart on a
						// keyframe.
						waitForKeyFrame = true;
					}
					
					currentTracker = null;
					
		    		// get ClientResponseTracker for last sent tracker, if any
		    		ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();

		    		// if non-null, get tracker info and cast
					LiveTracker lastTrackerInfo = lastTracker == null ? null : (LiveTracker) lastTracker.getInfo(trackerName);

					
					// if we have non-null tracker
					if (lastTrackerInfo != null && lastSentLiveTracker != null)
					{
						// Lag is estimated only when the client has reported a tracker from this
						// player and a batch was sent before; trackers older than the one that
						// started playback are ignored.
						long lastTrackerSentCount = -1;
						long lastTrackerTotalLen = -1;
						if (trackerStartSeq <= lastTrackerInfo.trackerSeq)
						{
							// get sent portion
							lastTrackerSentCount = lastTracker.getSent();
							
							// get total length
							lastTrackerTotalLen = lastTracker.getSize();
							
							// get offset of tc
							long lastTrackerTCOffset = (lastTrackerInfo.lastTC-lastTrackerInfo.firstTC)*lastTrackerSentCount/lastTrackerTotalLen;
							
							// behind by this many millis
							behind = lastSentLiveTracker.lastTC - (lastTrackerInfo.firstTC+lastTrackerTCOffset)-trackerBufferTime;

							// The client's position is the last tracker's firstTC plus its span
							// scaled by the sent fraction. Example: firstTC 1000, lastTC 3000, 500
							// of 1000 bytes sent gives 2000; with the newest sent timecode 6000
							// and trackerBufferTime 500 the lag is 3500, so with default
							// thresholds audio is dropped and vfilter becomes 0.
							if (!disableLowBandwidthThrottling)
							{
								if (behind > behindDropAudio)
								{
									dropAudio = true;
								}
								
								// Only the first matching threshold applies, from the highest
								// down; lags at or below behindDropDFrames keep vfilter at 7.
								if (behind > behindDropKFrames) // drop all video frames
								{
									vfilter = 0;	
								}
								else if (behind > behindDropPFrames) // keyframes only
								{
									vfilter = 1;
								}
								else if (behind > behindDropDFrames) // drop disposable frames
								{
									vfilter = 3;										
								}
							}
							
							// A filter change is logged at debug level with the values that
							// produced it.
							if (lastTCFilter != vfilter)
							{
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.endsWith("",54-4)+trackerName+Base64.getChars(194/0x23,"")+lastTCFilter+""+vfilter+Base64.getChars(17*0xb,"")+behind+Base64.getChars(-59 - -3,"")+lastSentLiveTracker.lastTC+JSON.endsWith("",682/214)+lastTrackerInfo.lastTC+Base64.getChars(37+69,"")+trackerBufferTime+JSON.endsWith("",-57-38)+lastTC);
							}
							
							lastTCFilter = vfilter;
						}
					}
					
					// Recorded even when no feedback was available, in which case it is 0.
					lastTCOffset = behind;
					
		    		// force lower video framerates
		    		if (receiveVideoFPS < -1)
		    		{
		    			// Receive video frame rates below -1 force filtering: -2 drops disposable
		    			// frames, and -3 keeps keyframes only and waits for the next keyframe;
		    			// stronger throttle filters already set are kept.
		    			if (receiveVideoFPS == -2)
		    			{
		    				if (vfilter == 7) // start by dropping disposable frames
		    					vfilter = 3;
		    			}
		    			else if (receiveVideoFPS == -3)
	    				{
		    				if (vfilter == 7 || vfilter == 3)
		    				{
		    					vfilter = 1;
		    					waitForKeyFrame = true;
		    				}
	    				}
		    		}
					
		    		// switchTC is the timecode gap between the two streams' newest packets, used
		    		// as the splice offset in switch mode.
		    		long switchTC = 0;
		    		
		    		// Gaps of at most 300 ms in absolute value are treated as aligned, and the
		    		// stream is switched without an offset.
		    		int switchTCThreshold = 300;
					// check live switch status
		    		if (lpsw != null)
		    		{
		    			// Switch setup runs over several calls and reads the target stream's
		    			// buffered packets each time; a missing target stream leaves the switch
		    			// pending.
		    			IMediaStream nextStream = this.stream.getParent().getStreams().getStream(lpsw.getName());
		    			List nextStreamPackets = null;
		    			
		    			if (nextStream != null)
		    				nextStreamPackets = nextStream.getPlayPackets();
		    			
		    			// determine the switch mode if not yet set
		    			if (lpsw.switchMode == -1)
		    			{
			    			// transition type
			    			if (lpsw.getPlayerTransition() == 12)
			    				lpsw.switchMode = 1;
			    			
			    			// Transition 12 fixes switch mode 1 before the auto test, and then
			    			// switchTC stays 0, so the offset set below is 0.
			    			switchTC = 0;			    			
			    			// choose appropriate action
			    			if (lpsw.switchMode == -1)
			    			{
				    			// switch mode: -1 = auto, 0 = bypass, 1 = switch
				    			lpsw.switchMode = 1; // use switch mode by default
				    			
			    				// Auto mode defaults to switch mode and changes to bypass only
			    				// when the target has packets whose newest timecodes are within
			    				// the threshold.
			    				if (nextStreamPackets != null && nextStreamPackets.size() > 0)
			    				{					    			
			    	    			// Example: current stream's newest video at 5000 and audio at
			    	    			// 4980, target's at 5200 and 5380; the video gap 200 is
			    	    			// smaller than the audio gap 400, and 200 is within 300, so
			    	    			// bypass mode is used.
			    	    			long[] curStreamTCs = getLastPacketTimecodes(streamPackets);
			    	    			long[] nextStreamTCs = getLastPacketTimecodes(nextStreamPackets);
			    	    			
			    	    			boolean lastAudioPacketFound = false;
			    	    			long lastAudioPacketTCDiff = -1;
			    	    			
			    	    			boolean lastVideoPacketFound = false;
			    	    			long lastVideoPacketTCDiff = -1;
			    	    			
			    	    			// check if both last timecodes were found and determine if they're within the accepted threshold
			    	    			if (curStreamTCs[0] >= 0 && nextStreamTCs[0] >= 0)
			    	    			{
			    	    				lastAudioPacketFound = true;
			    	    				lastAudioPacketTCDiff = nextStreamTCs[0]-curStreamTCs[0];
			    	    			}
			    	    			
			    	    			if (curStreamTCs[1] >= 0 && nextStreamTCs[1] >= 0)
			    	    			{
			    	    				lastVideoPacketFound = true;
			    	    				lastVideoPacketTCDiff = nextStreamTCs[1]-curStreamTCs[1];
			    	    			}
			    	    			
			    	    			// handle both audio & video diff -- choose smallest
			    	    			if (lastAudioPacketFound && lastVideoPacketFound)
			    	    			{
			    	    				// When both gaps exist the one closer to zero is used;
			    	    				// ties go to audio.
			    	    				if (Math.abs(lastVideoPacketTCDiff) < Math.abs(lastAudioPacketTCDiff))
			    	    				{
			    	    					switchTC = lastVideoPacketTCDiff;
			    	    				}
			    	    				else
			    	    				{
			    	    					switchTC = lastAudioPacketTCDiff;
			    	    				}
			    	    			}
			    	    			else if (lastVideoPacketFound)
			    	    			{
			    	    				switchTC = lastVideoPacketTCDiff;
			    	    			}
			    	    			else // fallout to this case if neither are found
			    	    			{
			    	    				switchTC = lastAudioPacketTCDiff;
			    	    			}
			    	    			
			    	    			if (Math.abs(switchTC) <= switchTCThreshold)
			    	    				lpsw.switchMode = 0;
			    				}
			    			}
			    			
			    			// Bypass splices with no offset; switch mode carries the measured gap
			    			// into the target timecode.
			    			switch (lpsw.switchMode)
			    			{
			    				case 0:
			    					lpsw.switchTimecodeOffset =0;
			    					break;
			    				case 1:
			    					lpsw.switchTimecodeOffset = switchTC;
			    					break;
			    			}
		    			}
		    			
		    			// find RTMP lastSeq in next live stream
		    			if (lpsw.lastSeq == -1 && nextStreamPackets != null && nextStreamPackets.size() > 0)
		    			{
		    				// Chooses where to start reading the target stream: as far back from
		    				// its end as the current stream still has left to send.
		    				int pSize = nextStreamPackets.size();

			    			long audioPacketTC = -1;
			    			long audioPacketTCEnd = -1;
			    			long videoPacketTC = -1;  
			    			long videoPacketTCEnd = -1; 
			    			
			    			// time span still to be sent from the current stream
		    				for(int i0 = i; i0 < plSize; i0++)
		    				{
				    			// Measures, per type, the timecode span from index i to the end of
				    			// the current list.
				    			AMFPacket p0 = (AMFPacket) streamPackets.get(i0);
				    			int p0Type = p0.getType();
				    			long p0PacketTC = p0.getAbsTimecode();
				    			
				    			if (p0Type == 8)
				    			{
				    				if (audioPacketTC == -1)
				    					audioPacketTC = p0PacketTC;
					    			audioPacketTCEnd = p0PacketTC;
				    			}
				    			else if (p0Type == 9)
				    			{
				    				if (videoPacketTC == -1)
				    					videoPacketTC = p0PacketTC;
					    			videoPacketTCEnd = p0PacketTC;
				    			}							    			
		    				}
			    			
			    			// The larger of the audio and video spans is used; for example
			    			// remaining video 1000–1600 and audio 1010–1500 give tcMax 600.
			    			long tcMax = Math.max(videoPacketTCEnd - videoPacketTC, audioPacketTCEnd-audioPacketTC);
			    			
			    			// go back that far from the end of the next stream
			    			int pIndex = -1;
				    		audioPacketTC = -1;
				    		videoPacketTC = -1;
				    		
				    		// Walking back from the target's end, the first packet that is tcMax
				    		// or more older than the newest packet of its type becomes the start
				    		// point.
				    		for(int i1 = pSize-1; i1 >= 0; i1--)
			    			{	
		    					AMFPacket p1 = (AMFPacket) nextStreamPackets.get(i1);
				    			int p1Type = p1.getType();
				    			long p1PacketTC = p1.getAbsTimecode();
				    			
				    			if (p1Type == 8)
				    			{
				    				if (audioPacketTC == -1)
				    				{
				    					audioPacketTC = p1PacketTC;
				    				}
				    				else if (audioPacketTC - p1PacketTC >= tcMax)
				    				{
				    					pIndex = i1;
				    					break;
				    				}
				    			}
				    			else if (p1Type == 9)
				    			{
				    				if (videoPacketTC == -1)
				    				{
				    					videoPacketTC = p1PacketTC;
				    				}
				    				else if (videoPacketTC - p1PacketTC >= tcMax)
				    				{
				    					pIndex = i1;
				    					break;
				    				}
				    			}
			    			}
				    		
				    		// When the target does not hold that much history, its oldest packet
				    		// is used.
				    		if (pIndex < 0)
    							pIndex =  0;
		    					
		    		   		// Stored as a sequence number rather than an index so it stays valid
		    		   		// as the target's list moves between calls.
		    		   		lpsw.lastSeq = ((AMFPacket) nextStreamPackets.get(pIndex)).getSeq();					
		    			}
		    			
		    			// find next video keyframe after lastSeq (finds timecode & for later lastSeq filtering in next packet list target)
		    			if (lpsw.lastSeq >= 0 && lpsw.switchVideoKeyFrameSeq < 0 && nextStreamPackets != null)
		    			{
		    				// Looks for a keyframe after lpsw.lastSeq in the target stream to
		    				// splice at; runs on later calls until one is found.
		    				int pSize = nextStreamPackets.size();
		    				
		    				if (pSize > 0)
		    				{
					    		long startSeq1 = ((AMFPacket) nextStreamPackets.get(0)).getSeq();
					    		
					    		// Same resume arithmetic as for the current stream: one past
					    		// lpsw.lastSeq, clamped to 0.
					    		int ii = lpsw.lastSeq == -1 ? 0 : (int)(lpsw.lastSeq-startSeq1+1);
								
								if (ii < 0)
									ii = 0;
								
								if (ii < pSize)
								{
									// Every keyframe from ii onward overwrites the result, so the
									// latest keyframe in the list sets the splice values and
									// lpsw.lastSeq ends at the list's last sequence.
									for(int ik = ii; ik < pSize; ik++)
							    	{
										AMFPacket p = (AMFPacket) nextStreamPackets.get(ik);
										
										long curSeq = p.getSeq();

										int pType = p.getType();
										
										lpsw.lastSeq = curSeq;
								    	
										if (pType == 9)
								    	{											
											if (FLVUtils.isVideoKeyFrame(p))
											{
	    										long pTC = p.getAbsTimecode();

	    										// One less than the keyframe's sequence, so resuming
	    										// after it starts on the keyframe; the target
	    										// timecode in the current stream is the keyframe
	    										// time plus the offset.
	    										lpsw.switchVideoKeyFrameSeq = curSeq - 1;
	    										lpsw.switchTimecodeTarget = pTC + lpsw.switchTimecodeOffset;
											}
								    	}	
							    	}
								}
		    				}
		    			}
		    		}
					
					// Only after the first keyframe: turning video back on forces a wait for a
					// keyframe so decoding restarts cleanly.
					if (!sendFirstKeyFrame)
					{
						if (lastReceiveVideo != receiveVideo)
						{
							// if receive video has been paused, wait for the next keyframe after resuming
							if (receiveVideo)
								waitForKeyFrame = true;
							
							lastReceiveVideo = receiveVideo;
						}
					}
					
					// Ensures the scratch buffer fits the current chunk size before any packet is
					// written.
					checkWorkBuffer(sendChunkSize);
					
					// Stays -1 if the loop handles no packet, and lastSeq is then left unchanged.
					long lastPacketSeq = -1;
					
					// Each packet is first classified and timed; amfObj stays null for packets
					// that must not be sent, and only a non-null amfObj leads to a write.
					for (; i < plSize; i++)
			    	{
						// init audio obj
						AMFObj amfObj = null;
						
						// pull packet from list (make var for speed)
						AMFPacket packet = (AMFPacket) streamPackets.get(i);
						
				    	// current packet timecode... used often and remaining constant in extremely tight loops
						long packetAbsTC = packet.getAbsTimecode();
						
						// timecode the packet is sent with
						long packetTC = 0;
						
						// whether a video frame passes the filter
						boolean sendPacket = false;

						int pType = packet.getType();
						
						// init vars
						int firstByte = 0;
						int videoCodec = 0;
											
						int pSize = 0;
						
						// Once a video packet reaches the switch target the loop stops before that
						// packet, leaving the rest to playAll's switch handling.
						if (lpsw != null)
			    		{
			    			// check timecode for switching start at start of video packet
			    			// splice adjusted switchTimecode = next stream timecode + switchTimecodeOffset
			    	    	// test for video packet only
			    			if (pType == 9)
			    			{
			    				if (lpsw.switchVideoKeyFrameSeq >= 0 && (packetAbsTC >= lpsw.switchTimecodeTarget && !lpsw.switchTimecodeFound))
			    				{
			    					lpsw.switchTimecodeFound = true;
			    				}				    				
			    			}
			    			
			    			// detected time code, stop sending packets
			    			if (lpsw.switchTimecodeFound)
				    	    	break;
			    		}
						
						//*** Packet Preparation Loop ***
						
	                    switch (pType)
	                    {
	                        // Audio is sent only while the client accepts it and throttling does
	                        // not drop it.
	                        case 8: // audio
	                        	
								if (receiveAudio && !dropAudio)
								{
									// The first packet of any type sent in a play fixes the zero
									// point for all later relative timecodes.
									if (firstPacketTC == -1)
									{
										firstPacketTC = packetAbsTC;
										packetTC = 0;
									}
									else
									{
										packetTC = packetAbsTC - firstPacketTC;
									}
									
									if (sendOriginalTimecodes)
										packetTC = packetAbsTC;
									
								    // Negative relative timecodes come from packets older than the
								    // zero point; such audio is skipped.
								    if (packetTC < 0)
								    	break;
									
									amfObj = amfObjA;
									lastTC = packetTC;
									lastAudioTC = packetTC;
									
                                	pSize = packet.getSize();

									count[0]+=(long)pSize;
									count[1]++;	
								}
	                        	break;
	                        
	                        // Types 15 and 18 are data packets; unlike audio and video they are
	                        // never dropped, and a negative timecode is clamped to 0.
	                        case 15:							
	                        case 18:
							{							
								if (firstPacketTC == -1)
								{
									firstPacketTC = packetAbsTC;
									packetTC = 0;
								}
								else
								{
									packetTC = packetAbsTC - firstPacketTC;
								}
								
								if (sendOriginalTimecodes)
									packetTC = packetAbsTC;
								
							    if (packetTC < 0)
							    	packetTC = 0;
								
								amfObj = amfObjD;
								lastTC = packetTC;
								lastDataTC = packetTC;

								count[4]+=(long)packet.getSize();
								count[5]++;	
							}
	                        	break;
	                        
	                        // Video handling: receive-video, filter and keyframe-wait checks
	                        // decide whether the frame is sent or counted as filtered.
	                        case 9:
	                        		                        	
						        firstByte = packet.getFirstByte();
	                        	videoCodec = FLVUtils.getVideoCodec(firstByte);

	                        	// With video turned off, frames of codec 7 and 12 still continue
	                        	// on so their header-only form can be sent below; other codecs are
	                        	// skipped without counting.
	                        	if (!receiveVideo && videoCodec != 7 && videoCodec != 12)
	                        		break;
	                        	
								// Filter 7 passes every frame without the bit test.
								sendPacket = vfilter == 7;

								if (!sendPacket)
									sendPacket = testVideoFrame(vfilter, firstByte);

								if (sendPacket)
								{
									// wait for keyframe
									if (waitForKeyFrame)
									{
	    								// is the current packet a keyframe?
										if (FLVUtils.isVideoKeyFrame(packet))
	    								{
											// The first keyframe after a wait clears the wait;
											// earlier non-keyframes are skipped without counting.
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.getChars(71-11,""));
	   										waitForKeyFrame = false;
	    								}
	    								else
	    								{
	    									break;
	    								}
									}
									
									if (firstPacketTC == -1)
									{
										firstPacketTC = packetAbsTC;
										packetTC = 0;
									}
									else
									{
										packetTC = packetAbsTC - firstPacketTC;
									}
									
									if (sendOriginalTimecodes)
										packetTC = packetAbsTC;
									
								    // Video older than the zero point is skipped.
								    if (packetTC < 0)
								    	break;

								    amfObj = amfObjV;
									lastTC = packetTC;
									lastVideoTC = packetTC;
									
									// video is off: only the packet header of AVC/HEVC frames is sent
									boolean sendHeaderOnly = !receiveVideo && (videoCodec == 7 || videoCodec == 12);
									if (sendHeaderOnly)
									{
										int packetSize = packet.getSize();
										int size = Math.min(packetSize, 5);
										// The clone is truncated to at most five bytes, leaving
										// the packet in the source list unchanged.
										AMFPacket pcktClone = packet.clone(); 
										packet = pcktClone;
										packet.truncatePacket(size);
									}

									pSize = packet.getSize();

									count[2]+=(long)pSize;
									count[3]++;	
									break;
								}

	                        	// Video that fails the filter is counted in slots 6 and 7, apart
	                        	// from sent video.
	                        	pSize = packet.getSize();

								count[6]+=(long)pSize;
								count[7]++;	
	                        	break;
	                        
		                	// Unknown packet types are logged and not sent.
		                	default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.endsWith("",49*23)+packet.getType());
		                	break;
	                    }
	                    
	                    // Rolling average over the last eight sizes: the oldest slot's size is
	                    // subtracted, the new size added and stored in that slot, e.g. replacing
	                    // 300 with 700 raises the total by 400.
	                    if (pSize > 0)
	                    {
	                    	avgPacketSizeTotal -= avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)];
	                    	avgPacketSizeTotal += pSize;
	                    	avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)] = pSize;
	                    	avgPacketSizeCount++;
	                    }
						
						// packet is sent when a response object was chosen
						if (amfObj != null)
						{
							// Play start goes out with the first packet actually sent, at that
							// packet's timecode; a stop still pending from an earlier play goes
							// first.
							if (!sentPlayStart)
							{
								if(sendPlayStop)
								{
									len = this.stream.getParent().sendPlayStop(outputStream,packetTC,this.stream.getParent().getName());
									totalLen += len;
									sendPlayStop = false;
								}
				
								// The start carries the zero-point timecode, or 0 when original
								// timecodes are sent.
								len = this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), packetTC, sendOriginalTimecodes ? 0 : firstPacketTC);
								totalLen += len;
								sentPlayStart = true;
								sendPlayStop = true;
								
								this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(Base64.getChars(63*37,""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.endsWith("",816/117), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
								amfObjD.setNew(true);
								amfObjA.setNew(true);
								amfObjV.setNew(true);
							}
							
							// After a switch, the first packet from the new source is preceded by
							// a switch message and the new source's metadata.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								
								// send play switch and data packets
								len = this.stream.getParent().sendLivePlaySwitch(outputStream, stream.getName(), packetTC);
								totalLen += len;
								
								IMediaStreamMetaDataProvider metaDataProvider =  stream.getMetaDataProvider();
							    List<AMFPacket> packets = new ArrayList<AMFPacket>();
								// This path calls the new source's metadata provider without a
								// null check.
								metaDataProvider.onStreamStart(packets, packet.getAbsTimecode());
								
								if (packets.size() > 0)
								{							
									for (AMFPacket apacket : packets)
									{
								    	len = packetOutput(outputStream, this.stream.getParent(), apacket, packetTC, amfObjD, workBuffer, sendChunkSize);
								    	totalLen += len;
									}
								}
							}
						
							// save start timecode & seq for generating statuses, logs, etc.
							if (currentTracker == null)
							{
								// The tracker spans the absolute timecodes of the first and last
								// packets sent in this call.
								currentTracker = new LiveTracker();
								currentTracker.firstTC = packetAbsTC;
							}
							currentTracker.lastTC = packetAbsTC;
							
							boolean needsEndHeader = false;
															
							// first key frame checks
							if (sendFirstKeyFrame)
							{							
								// send meta data event
								IMediaStreamMetaDataProvider metaDataProvider =  stream.getMetaDataProvider();
								// Before the first packet of a play, a data function message
								// followed by the source's metadata packets is sent when the
								// provider returns any.
								if (metaDataProvider != null)
								{
								    List<AMFPacket> packets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(packets, packet.getAbsTimecode());
			
									if (packets.size() > 0)
									{							
										OutputStream rtmpos = null;
										int channelId = 0x03;
										
										ResponseFunction functionData = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										functionData.createSeekMessage(JSON.endsWith("",24+60));		
										functionData.setSrc(this.stream.getParent().getSrc());
										functionData.setType(18);
										functionData.setTimecode(packetTC);
										AMFDataObj amfData = new AMFDataObj();	
										amfData.put(JSON.endsWith("",126-77), new AMFDataItem(Base64.getChars(60+42,""))); 
										functionData.addBody(amfData);
										len = functionData.write(outputStream, true, sendChunkSize);	
										totalLen += len;
										
										for ( AMFPacket apacket : packets)
										{
											len = packetOutput(outputStream, this.stream.getParent(), apacket, packetTC, amfObjD, workBuffer, sendChunkSize);		
											totalLen += len;
										}
									}
								}
								
								// true when the keyframe was picked by instant on
								boolean isInstantOnKeyFrame = true;
								// Without an instant-on choice, the source's latest keyframe is
								// sent first.
								if (firstKeyFrame == null)
								{
									firstKeyFrame = getLastKeyFrame(stream); 
									isInstantOnKeyFrame = false;
								}

								// With video off, no keyframe is injected.
								if (!receiveVideo)
									firstKeyFrame = null;

								if (firstKeyFrame != null)
								{
									// When the injected keyframe is the first video of the play,
									// its codec config goes first and markers bracket the keyframe
									// and any resent frames.
									if (sendFirstVideoFrame)
									{															
										AMFPacket videoConfig = stream.getVideoCodecConfigPacket(firstKeyFrame.getAbsTimecode());
										if(videoConfig != null)
										{
											len = packetOutput(outputStream, this.stream.getParent(), videoConfig, packetTC, amfObj, workBuffer, sendChunkSize);		
											totalLen += len;
										}

										sendFirstVideoFrame = false;
										needsEndHeader = true;
									}

									if (needsEndHeader && isEnhancedSeekCapable)
						    		{
						    			len = packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), firstKeyFrame.getFirstByte(), true), packetTC, amfObj, workBuffer, sendChunkSize);	
										totalLen += len;
						    		}
						    		
									count[2]+=(long)firstKeyFrame.getSize();
									count[3]++;	
									// The injected keyframe goes out on the video object at the
									// current packet's timecode, ahead of the packet itself.
									len= packetOutput(outputStream, this.stream.getParent(), firstKeyFrame, packetTC, amfObjV, workBuffer, sendChunkSize);
									totalLen += len;
									amfObjV.setNew(true);
									
									videoCodec = FLVUtils.getVideoCodec(firstKeyFrame);
									
									if (isEnhancedSeekCapable)
									{
										// Index of the packet after the keyframe, relative to this
										// list: keyframe sequence 110 with startSeq 100 gives 11,
										// skipping the keyframe at index 10 that was just sent.
										int keyFrameIndex = (int)(firstKeyFrame.getSeq()-startSeq+1);

										if (isInstantOnKeyFrame)
										{
											waitForKeyFrame = false;
										}
									
										// Only an instant-on keyframe inside the current list is
										// followed by the frames between it and the current
										// packet, so the decoder has every reference frame.
										if (isInstantOnKeyFrame && keyFrameIndex >= 0 && keyFrameIndex < plSize)
										{
											// resend the video frames between the keyframe and the current packet
								    		for(int kfIndex = keyFrameIndex; kfIndex < i; kfIndex++)
							    			{
								    			AMFPacket vkf = (AMFPacket) streamPackets.get(kfIndex);
								    			if (vkf.getType() == 9)
								    			{
								    				// For codecs other than 7 and 12, or frames under
								    				// five bytes, disposable frames are skipped and the
								    				// rest resent unchanged.
								    				if ((videoCodec != 7 && videoCodec != 12) || vkf.getSize() < 5)
								    				{
								    					// skip disposable frames
								    					if (FLVUtils.getFrameType(vkf.getFirstByte()) == 3)
								    						continue;
								    				}
								    				else
								    				{
							    						// clone the packet so its composition time can be adjusted
							    						vkf = vkf.clone(true);
							    						byte[] vkfData = vkf.getData();
							    						// Resent frames share the current packet's timecode,
							    						// so their composition offset is shifted by the
							    						// timecode difference: offset 40, frame at 1000 and
							    						// current packet at 1200 give -160, written as three
							    						// bytes at offset 2 of the clone.
							    						int ts = (int) (FLVUtils.getVideoTimecodeOffset(vkfData) + (vkf.getAbsTimecode() - packet.getAbsTimecode()));
							    	    				BufferUtils.intToByteArray(ts, vkfData, 2, 3);
								    				}
								    				
	   												count[2]+=(long)vkf.getSize();
	   												count[3]++;
	     											len=packetOutput(outputStream, this.stream.getParent(), vkf, packetTC, amfObjV, workBuffer, sendChunkSize);
	   												totalLen += len;
								    			}
							    			}
										}
									}
								
									if (needsEndHeader && isEnhancedSeekCapable)
						    		{
										len = packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), firstKeyFrame.getFirstByte(), false), packetTC, amfObj, workBuffer, sendChunkSize);	
										totalLen += len;
						    		}
						    		needsEndHeader = false;
								}
								
								// From here on only trackers from this one onward are used to
								// estimate lag.
								trackerStartSeq = currentTracker.trackerSeq;
								// clear flag
								sendFirstKeyFrame = false;
								
								// The receive states at play start become the baseline for later
								// change detection.
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else
							{								
    							// A change in audio reception after the first keyframe sends a
    							// seek notice when audio resumes, and a zero-length audio packet
    							// in both directions.
    							if (lastReceiveAudio != receiveAudio)
    							{
    								if (receiveAudio)
    								{
    									len = this.stream.getParent().sendLivePlaySeek(outputStream, this.stream.getParent().getName(), packetTC);
    									totalLen += len;
    								}
    								
    								AMFPacket audioHeader =  new AMFPacket(8, stream.getSrc(), 0); 
    								if (audioHeader != null)
    								{
    									count[0]+=0;
    									count[1]++;
    									len = packetOutput(outputStream, this.stream.getParent(), audioHeader, packetTC, amfObjA, workBuffer, sendChunkSize);
    									totalLen += len;
    								}	

    								lastReceiveAudio =  receiveAudio;
    							}
							}
							
							// The first audio and first video packet of a play each get their
							// codec config first; video packets that were already preceded by the
							// injected keyframe skip this, since sendFirstVideoFrame is then
							// false.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{								
								// send audio and video codec configs
								if (pType == 8 && sendFirstAudioFrame)
								{
									// For audio the zero-length packet precedes the codec config.
									AMFPacket audioHeader =  new AMFPacket(8, stream.getSrc(), 0);
									if (audioHeader != null)
									{
										count[0]+=0;
										count[1]++;
										len = packetOutput(outputStream, this.stream.getParent(), audioHeader, packetTC, amfObjA, workBuffer, sendChunkSize);
										totalLen += len;
										amfObjA.setNew(true);
									}
									
									AMFPacket audioConfig = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if(audioConfig != null)
									{
								        len = packetOutput(outputStream, this.stream.getParent(), audioConfig, packetTC, amfObj, workBuffer, sendChunkSize);		
								        totalLen += len;
									}
									
									sendFirstAudioFrame = false;
								}
								else if (pType == 9 && sendFirstVideoFrame)
								{
							        // The first video packet of the play is bracketed by start and
							        // end markers for enhanced-seek clients.
							        needsEndHeader = true;
									
								    AMFPacket videoConfig = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
							    	if(videoConfig != null)
							        {
							        	len = packetOutput(outputStream, this.stream.getParent(), videoConfig, packetTC, amfObj, workBuffer, sendChunkSize);		
							        	totalLen += len;
							        }
							    	
	                                sendFirstVideoFrame = false;
								}
							}

							// Timing debug: the first 30 packets of each type keep resetting the
							// baseline, and afterwards each packet logs how far its timecode runs
							// ahead of wall-clock time since the baseline.
							if (packetTimecodeDebug != null) {
								
								long nowTC = System.currentTimeMillis();
								
								if (pType == 8)
								{
									if (packetTimecodeDebug.audioCount < 30)
									{
										packetTimecodeDebug.audioStartMillis = nowTC;
										packetTimecodeDebug.audioStartTC = packetTC;
										packetTimecodeDebug.audioCount++;
										packetTimecodeDebug.audioLastTC = packetTC;
									}
									else
									{
										String tcPct = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2);
										String tcSize = StringUtils.intToStr(packet.getSize(), 5);
										// Example: baseline at 10000 ms wall time and timecode
										// 2000, packet timecode 5000 sent at 12500 gives 500,
										// meaning the packet went out 500 ms before real time.
										long diff = packetTimecodeDebug.audioStartMillis + (packetTC - packetTimecodeDebug.audioStartTC) - nowTC;
										
										String diffStr = ((diff) + "");
										if (diff > 0)
											diffStr = " " + diff;
													
										long packetTCDiff = packetTC - packetTimecodeDebug.audioLastTC;

										String debugStr = JSON.endsWith("",-5 - -4)+this.stream.getParent().getContextStr()+JSON.endsWith("",706/221)+tcPct+Base64.getChars(-49 - -56,"")+tcSize+JSON.endsWith("",183/46)+packetTC+""+packetTCDiff+""+nowTC+""+diffStr; 
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(debugStr);
										else
											WMSLoggerFactory.getLogger(null).info(debugStr);
										
										packetTimecodeDebug.audioLastTC = packetTC;
									}
								}
								else if (pType == 9)
								{
									if (packetTimecodeDebug.videoCount < 30)
									{
										packetTimecodeDebug.videoStartMillis = nowTC;
										packetTimecodeDebug.videoStartTC = packetTC;
										packetTimecodeDebug.videoLastTC = packetTC;
										packetTimecodeDebug.videoCount++;
									}
									else
									{																					
										String tcPct = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2);
										String tcSize = StringUtils.intToStr(packet.getSize(), 5);
										long diff = packetTimecodeDebug.videoStartMillis + (packetTC - packetTimecodeDebug.videoStartTC) - nowTC;
										
										String diffStr = ((diff) + "");
										if (diff > 0)
											diffStr = " " + diff;
																				
										long packetTCDiff = packetTC - packetTimecodeDebug.videoLastTC;
										String debugStr = Base64.getChars(29-0x24,"")+this.stream.getParent().getContextStr()+Base64.getChars(675/154,"")+tcPct+Base64.getChars(399/0x73,"")+tcSize+Base64.getChars(35*0x9,"")+packetTC+""+packetTCDiff+""+nowTC+""+diffStr; 
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(debugStr);
										else
											WMSLoggerFactory.getLogger(null).info(debugStr);
										
										packetTimecodeDebug.videoLastTC = packetTC;
									}
								}
							}
							

							if (needsEndHeader && isEnhancedSeekCapable)
					    	{
								len = packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), packetTC, amfObj, workBuffer, sendChunkSize);	
								totalLen += len;
					    	}
							
							
							// The packet itself, between the optional markers, always goes out on
							// the object chosen for its type.
							len = packetOutput(outputStream, this.stream.getParent(), packet, packetTC, amfObj, workBuffer, sendChunkSize);		
							totalLen += len;

							if (needsEndHeader && isEnhancedSeekCapable)
					    	{
								len = packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), packetTC, amfObj, workBuffer, sendChunkSize);	
								totalLen += len;
					    	}
							needsEndHeader = false;	
						}

				    	// Recorded for every handled packet, sent or not, so skipped packets are
				    	// not revisited on the next call.
				    	lastPacketSeq = packet.getSeq();
				    	
				    	// A play length ends playback once a packet timecode reaches its rounded
				    	// value, for example 10000.4 gives 10000, sending stop log, status and
				    	// play stop before marking the playlist ended.
				    	if (playLen > 0 && packetTC >= Math.round(playLen))
				    	{
				    		if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.getChars(51*23,""), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
							
							len = this.stream.getParent().sendPlayStatus(outputStream, packetTC, 2, 0, 0);
							totalLen += len;
							
							len = this.stream.getParent().sendPlayStop(outputStream,packetTC, this.stream.getParent().getName());
							totalLen += len;
							playlistEnd = true;
				    		break;
				    	}
			    	} // end for
					
					// video frames were dropped, wait for a keyframe
					if (vfilter == 0 || vfilter == 1)
					{
						// After keyframe-only or no-video filtering, the stream must resume on a
						// keyframe once the filter relaxes.
						waitForKeyFrame = true;
					}
					
					// Updated only when packets were handled, so an empty or held-back call keeps
					// the resume point.
					if (lastPacketSeq != -1)
					{
						lastSeq = lastPacketSeq;
					}
				} // end if have packets to send
			} // end else has packets
			} // end checkPackets
			
    		long avgPacketSize = 0;
    		// The average is trusted only after more than sixteen insertions, once every slot
    		// holds a real size; for example an average of 400 with the default threshold of 500
    		// turns reference writes off.
    		if (avgPacketSizeCount > avgPacketSizes.length<<1) // must be at least one iteration through array
    		{
    			avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
    			if (referenceWritePacketSizeThreshold > 0 )
    			{
    				referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
    			}
    		}

    		// debugging
    		if (isDebugLog)
			{
				// Logs per-call statistics with the time since the previous logged call, 0 the
				// first time.
				long tempTime = System.currentTimeMillis();
	    		long deltaTime = lastSendTime == -1 ? 0 : (tempTime - lastSendTime);
	    		lastSendTime = tempTime;
	    		WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.getChars(44 - -33,"")+this.stream.getParent().getClientId()+Base64.getChars(57*17,"")+totalLen+""+avgPacketSize+Base64.getChars(45*5,"")+vfilter+JSON.endsWith("",576/136)+deltaTime+JSON.endsWith("",-12 - -17)+behind+JSON.endsWith("",57*0x3f)+referenceWrite);
			}
    		
    		// Storing the tracker on the client's pending write lets a later call compare the
    		// newest sent timecode with what the client received.
    		if (currentTracker != null)
    		{
    			currentTracker.totalLen = totalLen;
    			lastSentLiveTracker = currentTracker;
    			clientWriteListener.getPendingTracker().putInfo(trackerName, currentTracker);
    		}
		} // end synchronized
		
		return totalLen;		
	}
		
	/**
	 * A play length of 0, set through setName, selects single-keyframe play; any other value plays
	 * the live packet stream.
	 */
	@Override
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfObjA, AMFObj amfObjV, AMFObj amfObjD, long[] count)
	{
		if (playLen == 0)
			return playKeyFrame(stream, outputStream, amfObjA, amfObjV, amfObjD, count);
				
		return playAll(stream, outputStream, amfObjA, amfObjV, amfObjD, count);
	}

	/**
	 * Looks up the current source by the client stream's name on each call, so a rename after a
	 * switch takes effect; returns 0 when the stream is closed or the source is missing.
	 */
	@Override
	public int play(OutputStream outputStream, AMFObj amfObjA, AMFObj amfObjV, AMFObj amfObjD, long[] count)
	{
		int totalLen = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			totalLen += play(stream, outputStream, amfObjA, amfObjV, amfObjD, count);
		}
		
		return totalLen;
	}

	/**
	 * Only reports whether the client stream is open.
	 */
	@Override
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		
		return true;
	}

	/**
	 * Sends the not-found notice at most once until a reset re-arms sendStreamNotFound, and
	 * returns whether the source exists.
	 */
	@Override
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		
		sendStreamNotFound = false;
		
		return stream != null;
	}
	
	/**
	 * Clears only the resume point, so the next play pass starts from the oldest buffered packet.
	 */
	@Override
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}
	
	/**
	 * Returns all playback state to its start values under the lock and drops any pending switch.
	 * With doLookup the resume point is set to the source's newest packet, so playback starts with
	 * new packets instead of the buffered backlog.
	 */
	protected void resetInternal(boolean doWait, boolean doLookup)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (doLookup)
			{
				IMediaStream lastStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (lastStream != null)
				{
					AMFPacket lastPkt = getLastPacket(lastStream);
					if (lastPkt != null)
						lastSeq = lastPkt.getSeq();
				}
			}	
		}
	}
	
	/**
	 * Logs the stop event with the last sent timecode before resetInternal clears it, then resets
	 * without the resume-point lookup.
	 */
	@Override
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",49*0x9), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.endsWith("",786/193), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true, false);
	}
	
	/**
	 * Same stop logging as resetNoLookup, then resets with the resume-point lookup.
	 */
	@Override
	public void reset(boolean doWait)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(21*29,""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.endsWith("",44+44), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(doWait, true);
	}
	
	@Override
	public void interruptPlay()
	{
    	
	}
    		
	@Override
	public void startPlay()
	{
		
	}
    
	@Override
	public void pause(int pauseStart, long timecode)
	{
	}
	
	@Override
	public void pauseRaw(int pauseStart, long timecode)
	{

	}
	
	@Override
	public void seek(int offset)
	{
		
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		
	}

	@Override
	public void shutdown()
	{

	}

	@Override
	public void stopName(String name, String fname, String label, String param, double start, double len, int transition)
	{
	}

	@Override
	public void switchPlay()
	{
	}
	
	/**
	 * Maps the name through the media caster when the source stream type's definition enables it,
	 * then stores the pending switch; nothing changes until later play calls resolve it.
	 */
	@Override
	public void switchName(String name, String fname, String label, String param, double start, double len, int transition)
	{
		IMediaStream sourceStream = stream.getParent();
		IApplicationInstance appInstance = sourceStream.getStreams().getAppInstance();
		
		String sourceStreamType = stream.getParent().getStreamType();
		StreamItem streamItemSource = appInstance.getVHost().getStreamTypes().getStreamDef(sourceStreamType);
		
		// check to see if stream names are mapped through the media caster
		
		boolean mapNames = false;

		if(streamItemSource != null)
			mapNames = streamItemSource.getProperties().getPropertyBoolean(JSON.endsWith("",34+66), mapNames);
		
		if (mapNames)
		{
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, sourceStream.getClient(), name);
		}
		
		// Replacing the reference discards any switch still being set up.
		liveSwitch.set(new LivePlayerSwitch(name, fname, transition));
	}

	/**
	 * Stores start, length and transition for play notifications and for the length checks in play
	 * and playAllInternal; the other arguments are not kept.
	 */
	@Override
	public void setName(String name, String fname, String label, String param, double start, double len, int transition)
	{
		this.playStart = start;
		this.playLen = len;
		this.playTransition = transition;
	}

	/**
	 * Live playback has no known length or size, so both report 0.
	 */
	@Override
	public double length()
	{
		return (double)0;
	}
	
	@Override
	public long size()
	{
		return 0;
	}
	
	/**
	 * Puts the last sent timecode, clamped to at least 0, as a log value unless one is already
	 * set.
	 */
	@Override
	public void updateLoggingValues()
	{
		long duration = lastTC;
		if (duration < 0)
			duration = 0;
		
		// don't overwrite a previously set value
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.endsWith("",378/60)))
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(690/109,""), new Long(duration));
	}
	
	@Override
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	@Override
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	@Override
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	/**
	 * Lag in milliseconds from the last call that evaluated it; 0 when no client feedback was
	 * available.
	 */
	@Override
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}
	
	/**
	 * Returns the filter stored by the last throttle evaluation, not any forced frame-rate filter
	 * applied afterwards.
	 */
	@Override
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
