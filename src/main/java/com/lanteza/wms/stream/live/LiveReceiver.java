/*
 * Assembles live audio, video and data packets from chunked input, tracks codec configuration over
 * time, and publishes batches of finished packets as a play list that readers fetch with
 * getPlayPackets. Each add*Data method appends bytes until a packet is complete, then inspects its
 * header, stamps timecodes and a sequence number, and queues it either in pendingPackets or in the
 * optional sorter. It then hands the packet to the packetizer, transcoder and DVR runners through
 * newPacket and calls flushPackets. flushPackets decides, from timecode or wall-clock spacing,
 * when buildPlayPackets should copy, extend, trim and swap the shared list, so readers get either
 * the previous list or the new complete one. Runner calls are held in delayedCalls until the
 * stream has a name, and init must run before any data arrives.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Defaults for sortPacketsEnabled and sortBufferSize; init replaces them with stream property
	 * values when the stream has properties.
	 */
	public static final boolean DEFAULT_SORTPACKETS = false;
	public static final int DEFAULT_SORTBUFFERSIZE = 250;

	/**
	 * Per-track state for timecode debug logging. The first 30 packets of a track keep resetting
	 * the start wall time and start timecode. Later packets log the drift startWall + (tc -
	 * startTC) - now; for example startWall 1000, startTC 0, a packet at tc 500 arriving at now
	 * 1600 logs -100, meaning it arrived 100 ms later than real time would predict.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartWallTime = -1;
		long videoStartTC = -1; 
		int videoCount = 0;
		
		long audioStartWallTime = -1;
		long audioStartTC = -1;
		int audioCount = 0;

		long dataStartWallTime = -1;
		long dataStartTC = -1;
		int dataCount = 0;

		/**
		 * Wall time of the previous play list rebuild, used by buildPlayPackets to log the time
		 * between flushes; -1 until the first flush.
		 */
		long lastFlushTC = -1;
	}
	
	/**
	 * One deferred runner call recorded while delayActive is set. flushDelayedCalls dispatches on
	 * type: 1 metadata, 2 packet, 3 timecode reset, 4 transcoder close, 5 transcoder shutdown.
	 */
	private class PacketizerDelayHolder 
	{
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}
		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean hasSetDataFrame)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.hasSetDataFrame = hasSetDataFrame;
		}
		
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean hasSetDataFrame = false;
	}
	
	/**
	 * Set by init; almost every method dereferences it, so no other method may be called before
	 * init.
	 */
	private IMediaStream stream = null;
	/**
	 * Packets accepted since the last rebuild when sorting is off; buildPlayPackets appends them
	 * to the play list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest key frame among pendingPackets; it becomes lastKeyFramePacket at the next rebuild, so
	 * the published key frame is always one that is already in the play list.
	 */
	private AMFPacket pendingKeyFrame = null;

	/**
	 * Packets under assembly, one per track; null between packets. ensure*Packet creates them on
	 * the first chunk, and the add*Data methods set them back to null once the packet is complete.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	
	/**
	 * packetCount counts every accepted packet across all three tracks and serves as the sequence
	 * number in unsorted mode and as the window for maxTimecode; sequence numbers packets released
	 * by the sorter.
	 */
	private long packetCount = 0;
	private long sequence = 0;

	// latency threshold
	private int maxLatency = 8000;
	// add a packet count threshold (if > 0)
	private int maxPacketsPerSecond = 200;

	/**
	 * Passed as the source value to every AMFPacket this receiver creates.
	 */
	private int src = 0;
	
	/**
	 * Added to incoming audio and video timecodes before any other use, so config maps, deltas and
	 * flush logic all see the shifted channel timecode.
	 */
	private int audioTimecodeOffset = 0;
	private int videoTimecodeOffset = 0;
	
	/**
	 * Timecode of the last accepted packet per track, -1 when none; each new packet's delta is its
	 * timecode minus this value, or 0 for the first packet.
	 */
	private long lastRecvAudioTC = -1;
	private long lastRecvVideoTC = -1;
	private long lastRecvDataTC = -1;
	
	/**
	 * Copy of the lastFlush values taken when a reader calls getPlayPackets, so it records what a
	 * reader has been handed.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;

	/**
	 * Snapshot of the lastRecv values at each play list rebuild.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * Pool that runs ThreadedNotify; only used when threadedNotifyEnabled is true.
	 */
	private ThreadPool threadPool = null;
	private boolean threadedNotifyEnabled = false;
	
	private boolean sortPacketsEnabled = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
	/**
	 * Created by init only when sorting is enabled; resetTimecodes replaces it in either mode.
	 */
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Spacing in milliseconds, both in stream timecode and in wall time, that flushPackets waits
	 * for before rebuilding the play list.
	 */
	private int timecodeFlushLimit = 50;
	/**
	 * Highest channel timecode seen by flushPackets, with flushBaseTC and flushBaseWallTime
	 * holding the timecode and wall time of the last rebuild; all are -1 before the first packet.
	 */
	private long maxReceivedTC = -1;
	private long flushBaseTC = -1;
	private long flushWallTime = -1;
	private long flushBaseWallTime = -1;
	private boolean debugEnabled = false;
	/**
	 * timecodeBase and firstFlushTC anchor timecodeOffset to the first rebuild: wall time and
	 * timecode drift are both measured from there.
	 */
	private long timecodeBase = -1;
	private long firstFlushTC = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean debugTimecodes = false;
	private long timecodeOffset = 0;

	/**
	 * Number of consecutive trim calls that removed nothing from the front; at 3 trim runs a
	 * deeper backward scan.
	 */
	private int trimStreak = 0;
	private boolean trimmedRecently = false;
	/**
	 * Highest recent audio or video timecode and the packetCount at which it was set; see the
	 * update rule in addVideoData.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);

	/**
	 * Current published play list. It is only replaced as a whole, never edited after being set,
	 * which lets readers iterate without holding a lock.
	 */
	private AtomicReference<List>playPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> playPacketsBackup = new AtomicReference<List>(new ArrayList());
	/**
	 * Newest key frame that has been moved into the play list.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Most recent rebuilt onMetaData packet; onStreamStart prepends it for new players and
	 * addDataData merges new metadata into it.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * skipVideo suppresses video packets between the start and end markers handled in
	 * addVideoData; skipVideoEnded clears it after the end marker.
	 */
	private boolean skipVideo = false;
	private boolean skipVideoEnded = false;

	/**
	 * Audio config packets keyed by channel timecode. A null value marks a switch to a codec
	 * without a config, so lookups for later timecodes return null instead of a stale config.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Mirror of audioCodecConfigs.size() so trim can test it cheaply; updated under the map lock
	 * wherever the map changes.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * Make sure codec info is reported once for codecs that have no config packet; a config packet
	 * also clears these flags.
	 */
	private boolean firstAudioConfig = true;
	private boolean firstVideoConfig = true;
	
	private AtomicReference<AMFPacket> lastAudioConfigPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Video counterpart of audioCodecConfigs, with the same null-marker rule and a mirrored count.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfigPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Each runner stays null unless its init method found at least one configured entry; every use
	 * checks for null.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	
	/**
	 * Each flag lets initPacketizers build its runner once; close sets needsTranscoders again when
	 * closeOnReferrer applies, so transcoders are rebuilt on the next event.
	 */
	private boolean needsPacketizers = true;
	private boolean needsDvr = true;
	private boolean needsTranscoders = true;
	
	/**
	 * Runner calls held back while the stream has no name; see newOnMetadata for when delayActive
	 * turns off.
	 */
	private List<PacketizerDelayHolder> delayedCalls = new ArrayList<PacketizerDelayHolder>();
	private boolean delayActive = true;
	/**
	 * Codec ids from the latest packet header, -1 until the first packet of the track; guarded by
	 * the matching config map lock.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logAbsTimecode = false;

	private ThreadedNotify threadedNotify = null;

    /**
     * Options read in init that enable the H.264 repair steps in addVideoData; nalLengthParam is
     * passed through to the NAL length fix.
     */
    private boolean fixFrameType = false;
    private boolean fixNalLength = false;
    private int nalLengthParam = 3;
    private boolean rebuildParamSets = false;
	
	/**
	 * License obtained on the first data call. licenseChecked starts true, meaning a check is
	 * still due; the first add*Data call of any track flips it under licenseLock so only one call
	 * performs the check.
	 */
	private LicenseHolder license = null;
	private boolean licenseChecked = true;
	private Object licenseLock = new Object();
	/**
	 * Serialises flushPackets, and through it buildPlayPackets, across callers.
	 */
	private Object flushLock = new Object();
	
	/**
	 * Created in init only when timecode debugging is enabled; debugStreamName, when set, limits
	 * the logging to the stream with that name.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	private String debugStreamName =null;

	/**
	 * keepMetadataPacket keeps wrapped metadata packets in the play list, rewriteMetadata replaces
	 * their payload with the merged metadata, and logDataPackets logs data packet handling.
	 */
	private boolean keepMetadataPacket = false;
	private boolean rewriteMetadata = false;
	private boolean logDataPackets = false;
	
	/**
	 * Extra data collected by the add*ExtraData methods and attached once to the next packet
	 * created for that track.
	 */
	private Map<String,IAMFPacketExtraData> audioExtraData = null;
	private Map<String,IAMFPacketExtraData> videoExtraData = null;
	private Map<String,IAMFPacketExtraData> dataExtraData = null;

	/**
	 * shutdownGuard is a one-shot permit: each getAndSet(false) succeeds once, so transcoder
	 * shutdown is queued or run at most once until initPacketizers sets it back to true.
	 */
	private boolean logVideoNal = false;
	private boolean closeOnReferrer = false;
	private AtomicBoolean shutdownGuard = new AtomicBoolean(true);

	/**
	 * Background task that, for each queued marker, calls doIdle on every play stream with this
	 * stream's name and on every RTP session playing it, so players pick up newly published
	 * packets.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		public void run()
		{
			// Runs until the queue is found empty; processingCompleted is set inside the same lock
			// queueNotify uses, so a marker added just after the empty check makes queueNotify
			// schedule a new run.
			while (true)
			{
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					else
					{
						// Entries are null markers; only the number of entries matters, each
						// causing one pass.
						notifyQueue.remove(0);
					}
				}
				
				// Looked up on every pass because play streams may join or leave between flushes.
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					for (Iterator iter = playStreams.iterator(); iter.hasNext(); )
					{
						IMediaStream mediaStream = (IMediaStream)iter.next();
						((Client)mediaStream.getClient()).doIdle();
					}
				}
				
				// Only sessions whose RTSP stream is in play mode and has the same stream name are
				// woken.
				List rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					for (Iterator iter = rtpSessions.iterator(); iter.hasNext(); )
					{
						RTPSession rtpSession = (RTPSession)iter.next();
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null && rtpStream.isModePlay())
						{
							String clientStream = rtpStream.getStreamName();
							if (clientStream != null && clientStream.equals(streamName))
							{
								rtpSession.doIdle();
							}
						}
					}
					
				}
			}
		}
	}
	
	
	/**
	 * Splits the stream's transcoder list into names and, for each name that the application's
	 * control accepts and the vhost defines, creates a transcoder when transcoding is available.
	 * Transcoders that have a license holder go through license accounting and server registration
	 * and are stored both in the stream and in a local map. A runner on the vhost handler pool is
	 * created only when at least one transcoder was added.
	 */
	private final void initTranscoders()
	{
		int transcoderCount = 0;
		IVHost vhost = null;
		Map transcoders = new HashMap();
		
		String transcoderListName = stream.getLiveStreamTranscoderList();
		if (transcoderListName != null && transcoderListName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList list = vhost.getLiveStreamTranscoderList();

	    		// Names are split on a separator, trimmed, and skipped when empty, so stray
	    		// separators or spaces in the list do no harm.
	    		String[] transcoderArray = transcoderListName.replace("", "").replace("", "").split(Base64.getChars(1243 / 227, ""));
	    		for(int x=0; x<transcoderArray.length; x++)
	    		{
	    			String transcoderName = transcoderArray[x].trim();
	    			if (transcoderName.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
	    			{
	    				LiveStreamTranscoderItem transcoderItem = list.getLiveStreamTranscoderDef(transcoderName);
	    				if (transcoderItem != null)
	    				{
		    				if (LiveStreamTranscoder.isTranscoderAvailable())
		    				{
				    			ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderItem, 1);
				    			if (transcoder != null)
				    			{
				    				LicenseHolder transcoderLicense = transcoder.getLicenseHolder();
				    				// Transcoders without a license holder are not stored or
				    				// counted.
				    				if (transcoderLicense != null)
				        			{
				    					boolean addedLicense = false;
					    				// License accounting only runs for a loaded template;
					    				// otherwise addedLicense stays false and the transcoder is
					    				// shut down below.
					    				if(transcoder.isTemplateLoaded())
					    				{
					    					try 
					    					{
												int licenseType = 1;
					    						   		    				
				    		    				// Key bytes come from two BigInteger values in
				    		    				// MediaStreamBase.sinfo and are mixed byte by byte
				    		    				// into copies of ModuleConnect.lc with XOR at
				    		    				// rotating offsets, wrapping with modulo so keys of
				    		    				// any length cover the whole array.
				    		    				BigInteger keyA = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(-32 - -33, "")));
                                                BigInteger keyB = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 1221 / 187)));
				    		    				
                                                byte[] keyBytesA = keyA.toByteArray();
                                                byte[] keyBytesB = keyB.toByteArray();
			    		    					
				    		    				byte[] validateKey = new byte[ModuleConnect.lc.length];
                                                byte[] acceptKey = new byte[ModuleConnect.lc.length];
                	    		    			 
				    		    				System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
                                                System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
               	    		    			 
	    		    							// acceptKey[i] = lc[i] XOR keyBytesA[(i+11) mod
	    		    							// keyBytesA.length]; validateKey stays a plain copy
	    		    							// of lc.
	    		    							for(int i=0; i<acceptKey.length; i++) acceptKey[i] ^= keyBytesA[(i+11) % keyBytesA.length];
				    		    				Server server = Server.getInstance();
				    		    				boolean isLicenseAccepted = false;

							    				LicenseCounter serverCounter = server.getLicenseCounter(licenseType);
							        			LicenseCounter hostCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);

												// Validation and the following accept or reject run
												// under the server counter's lock, so concurrent
												// callers locking the same counter cannot interleave
												// between the check and the booking.
												synchronized (serverCounter) 
					    						{
					    							isLicenseAccepted = hostCounter.validateNewConnection(transcoderLicense, validateKey);
					    							if (isLicenseAccepted)
					    							{
		    					        				hostCounter.acceptConnection(transcoderLicense, acceptKey);	
		    					        				addedLicense = true;
					    							}
					    							else
					    							{
					    					            hostCounter.rejectConnection(transcoderLicense, 0, acceptKey);	
					    							}
					    						}
				    		    				
                        						// Each byte is recomputed from lc and the key bytes
                        						// and compared with the key passed to the counter;
                        						// on the first differing byte an error is logged and
                        						// the process ends through System.exit(1).
                        						if (validateKey != null) 
                        						{
                                                    byte[] checkKey = new byte[ModuleConnect.lc.length];
                                                    System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length);
                                                    for (int i = 0 ; i < ModuleConnect.lc.length; i++){
                                                    	checkKey[i] = (byte) (checkKey[i] ^ keyBytesB[(i + 3) % keyBytesB.length]);
                                                    	checkKey[i] = (byte) (checkKey[i] ^ keyBytesA[(i + 8) % keyBytesA.length]);
                                                    	checkKey[i] = (byte) (checkKey[i] ^ keyBytesB[(i + 2) % keyBytesB.length]);
                                                    	checkKey[i] = (byte) (checkKey[i] ^ keyBytesA[(i + 1) % keyBytesA.length]);
                                                        if (checkKey[i] != validateKey[i]){
                                                            WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.endsWith("", 21 * 51)+validateKey[i]+""+checkKey[i]);
                                                            System.exit(1);
                                                        }
                                                    }
                        						}
                        						if (acceptKey != null) 
                        						{
                                                    byte[] checkKey = new byte[ModuleConnect.lc.length];
                                                    System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length);
                                                    for (int i = 0 ; i < ModuleConnect.lc.length; i++){
                                                    	byte backup0 = checkKey[i];
                                                    	checkKey[i] = (byte) (checkKey[i] ^ keyBytesA[(i + 11) % keyBytesA.length]);
                                                    	byte backup1 = checkKey[i];
                                                    	checkKey[i] = (byte) (checkKey[i] ^ keyBytesB[(i + 8) % keyBytesB.length]);
                                                    	byte backup2 = checkKey[i];
                                                        if (acceptKey[i] != checkKey[i]){
                                                            WMSLoggerFactory.getLogger(null).error(Base64.getChars(38 + 102, "")+i+JSON.endsWith("", -18 - -58)+acceptKey[i]+Base64.getChars(68 + 26, "")+checkKey[i]+Base64.getChars(235 / 34, "")+backup0+""+backup1+""+backup2+""+Base64.getChars(5 * 7, "")+keyBytesA.length+""+keyBytesB.length+Base64.getChars(513 / 82, "")+acceptKey.length+""+ModuleConnect.lc.length+""+checkKey.length+"");
                                                            System.exit(1);
                                                        }
                                                    }
                        						}
                        						// A rejected license only logs a warning naming the
                        						// application context and stream; the transcoder is
                        						// then shut down in the next block.
                        						if (!isLicenseAccepted)
	               							    {
	               				    				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.endsWith("", -11 - 24), appInstance.getContextStr()+""+stream.getName()));
	               							    }

                					    	} catch (Exception e) {}
					    				}
					    				// Shutdown also sends the application's transcoder-destroy
					    				// notification; exceptions from either call are swallowed.
					    				if (addedLicense == false)
					    				{
					    					try 
					    					{
					    						transcoder.shutdown(stream);
					    						stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, stream);
											} catch (Exception e) {}
					    				}
					    				
				    					// The registration key uses the same lc XOR keyBytesA
				    					// derivation as acceptKey, followed by the same
				    					// byte-by-byte recheck that exits the process on mismatch.
				    					try 
				    					{
				    						BigInteger keyA = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 20 - 51)));
                                            BigInteger keyB = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 69 - 4)));
				    						byte[] keyBytesA = keyA.toByteArray();
                                            byte[] keyBytesB = keyB.toByteArray();
				    						byte[] registerKey = new byte[ModuleConnect.lc.length];
		    		    					
				    						System.arraycopy(ModuleConnect.lc, 0, registerKey, 0, ModuleConnect.lc.length); 
				    						for(int i=0; i<registerKey.length; i++) registerKey[i] ^= keyBytesA[(i+11) % keyBytesA.length];
		    		    	    			Server.getInstance().registerLiveStreamTranscoder(transcoder, registerKey);
		    		    	    			if (registerKey != null) 
		    		    	    			{
			    		    	    			byte[] checkKey = new byte[ModuleConnect.lc.length];
				    						    System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length); 
				    						    for(int i=0; i<ModuleConnect.lc.length; i++) 
				    						    { 
				    						    	checkKey[i] ^= keyBytesA[(i+11) % keyBytesA.length];
				    						    	checkKey[i] ^= keyBytesB[(i+13) % keyBytesB.length];
                                                    if (checkKey[i] != registerKey[i])
                                                    {
    		    		    	    					WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.endsWith("", 31 + 29)+registerKey[i]+""+checkKey[i]);
    		    		    	    					System.exit(1);
                                                    }
				    						    }
		    		    	    			}
	
					    				} catch (Exception e) {}

					    				// The transcoder is kept both on the stream under its name
					    				// and in the map handed to the runner.
					    				stream.putLiveStreamTranscoder(transcoderName, transcoder);
					    				transcoders.put(transcoderName, transcoder);
				    					transcoderCount++;
				        			} 					
				    			}
				    			
		    				}
				    			
	    				}
	    			}
	    		}
			}
		}
		
		// vhost is non-null here because transcoderCount only grows inside the branch that assigns
		// it.
		if (transcoderCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}

	}
	
	/**
	 * Collects the names of packetizers to run for this stream: each name in the stream's list
	 * that the control accepts, whose definition exists, is not a repeater, and does not have a
	 * certain boolean property set. Map values are null, so only the names go to the runner, which
	 * is created on the vhost handler pool when at least one name qualifies.
	 */
	private final void initPacketizerRunner()
	{
		int packetizerCount = 0;
		IVHost vhost = null;
		Map packetizers = new HashMap();
		
		String packetizerListName = stream.getLiveStreamPacketizerList();
		if (packetizerListName != null && packetizerListName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList list = vhost.getLiveStreamPacketizerList();
	
	    		String[] packetizerArray = packetizerListName.replace("", "").replace("", "").split(JSON.endsWith("", -39 + 85));
	    		for(int x=0; x<packetizerArray.length; x++)
	    		{
	    			String packetizerName = packetizerArray[x].trim();
	    			if (packetizerName.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
	    			{
	    				LiveStreamPacketizerItem packetizerItem = list.getLiveStreamPacketizerDef(packetizerName);
	    				if (packetizerItem != null && packetizerItem.isRepeater() == false)
	    				{
	    					// Definitions with this property set to true are skipped; a missing
	    					// property counts as false.
	    					if (packetizerItem.getProperties().getPropertyBoolean(Base64.getChars(45 * 25, ""), false) == false)
	    					{
	    						packetizers.put(packetizerName, null);
	    						packetizerCount++;
	    					}
	    				}
	    			}
	    		}
			}
		}
		
		if (packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}
	
	/**
	 * Builds the DVR runner: each listed name that the control approves and the vhost defines gets
	 * a recorder from the stream collection, with the create flag set to true, and that recorder
	 * is stored on the stream and in the runner's map.
	 */
	private final void initDvrRunner()
	{
		int dvrCount = 0;
		IVHost vhost = null;
		Map dvrs = new HashMap();
		
		String dvrListName = stream.getDvrRecorderList();
		if (dvrListName != null && dvrListName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList list = vhost.getDvrRecorderList();
	
	    		String[] dvrArray = dvrListName.replace("", "").replace("", "").split(Base64.getChars(59 * 41, ""));
	    		for(int x=0; x<dvrArray.length; x++)
	    		{
	    			String dvrName = dvrArray[x].trim();
	    			if (dvrName.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrName, stream))
	    			{
	    				if (list.getDvrRecorderDef(dvrName) != null)
	    				{
	    					ILiveStreamDvrRecorder recorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrName, true);
		    				if (recorder != null)
		    				{
		    					stream.putDvrRecorder(dvrName, recorder);
		    					dvrs.put(dvrName, recorder);
				    			dvrCount++;
		    				}
	    				}
	    			}
	    		}
			}
		}
		
		if (dvrCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrs);
		}
	}	
	
	/**
	 * Asks ThreadedNotify to wake players after a rebuild. A marker is always added, but the task
	 * is only submitted when the previous run has finished; for example three flushes during one
	 * run add three markers and no new submissions, and the running loop drains all three.
	 */
	private final void queueNotify()
	{
		boolean processQueue = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted == true)
				processQueue = true;
			threadedNotify.processingCompleted = false;
		}
		
		if (processQueue)
			threadPool.execute(threadedNotify);
		
		// Debug output includes the play list size and the milliseconds since the previous notify,
		// 0 for the first one.
		if (debugEnabled)
		{
			long now = System.currentTimeMillis();
			long delta = lastNotifyTime == -1 ? 0 : now - lastNotifyTime;
			lastNotifyTime = now;
			
			String msg = JSON.endsWith("", 9 * 55) + stream.getContextStr() + JSON.endsWith("", -3 - 35) + playPackets.get().size() + Base64.getChars(-66 - 32, "") + delta;
			WMSLoggerFactory.getLogger(null).debug(msg);
		}
	}
	
	/**
	 * Binds the receiver to its stream, prepares the notify task and thread pool, and reads tuning
	 * options from the stream properties, each falling back to the field's current value when the
	 * property is absent. Must be called before any data or control method, since they all use
	 * stream.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;

		this.threadedNotify = new ThreadedNotify(this.stream);
		threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			this.threadedNotifyEnabled = props.getPropertyBoolean(JSON.endsWith("", 802 / 120), this.threadedNotifyEnabled);
			this.timecodeFlushLimit = props.getPropertyInt(JSON.endsWith("", 325 / 105), this.timecodeFlushLimit);
			this.debugTimecodes = props.getPropertyBoolean(Base64.getChars(-47 + 59, ""), this.debugTimecodes);

			this.sortPacketsEnabled = props.getPropertyBoolean(JSON.endsWith("", 59 * 21), this.sortPacketsEnabled);
			this.sortBufferSize = props.getPropertyInt(Base64.getChars(3 * 7, ""), this.sortBufferSize);
			
			this.audioTimecodeOffset = props.getPropertyInt(Base64.getChars(1203 / 240, ""), this.audioTimecodeOffset);
			this.videoTimecodeOffset = props.getPropertyInt(Base64.getChars(-64 - -14, ""), this.videoTimecodeOffset);
			this.logAbsTimecode = props.getPropertyBoolean(JSON.endsWith("", -17 - 32), this.logAbsTimecode);

			this.fixFrameType = props.getPropertyBoolean(JSON.endsWith("", 19 * 35), this.fixFrameType);			
			this.fixNalLength = props.getPropertyBoolean(JSON.endsWith("", -11 - 63), this.fixNalLength);
			this.nalLengthParam = props.getPropertyInt(Base64.getChars(178 / 32, ""), this.nalLengthParam);
			this.rebuildParamSets = props.getPropertyBoolean(JSON.endsWith("", 63 * 21), this.rebuildParamSets);

			this.keepMetadataPacket = props.getPropertyBoolean(JSON.endsWith("", 11 + 60), this.keepMetadataPacket);
			this.rewriteMetadata = props.getPropertyBoolean(Base64.getChars(865 / 176, ""), this.rewriteMetadata);
			this.logDataPackets = props.getPropertyBoolean(Base64.getChars(2 - -2, ""), this.logDataPackets);

			this.logVideoNal = props.getPropertyBoolean(JSON.endsWith("", 112 + 9), this.logVideoNal);
			
			// Timecode debugging is on when its own property is set, or when debug logging is
			// enabled together with debugTimecodes.
			if (props.getPropertyBoolean(Base64.getChars(8 - 1, ""), false) || (debugEnabled && this.debugTimecodes))
			{
				timecodeDebug = new PacketTimecodeDebug();
				debugStreamName = props.getPropertyStr(JSON.endsWith("", 33 - 1), null);
			}
			
			if (this.audioTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.getChars(1 - 35, "")+stream.getSrc()+Base64.getChars(50 - 25, "")+this.audioTimecodeOffset);
			if (this.videoTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.endsWith("", 868 / 240)+stream.getSrc()+JSON.endsWith("", 21 * 15)+this.videoTimecodeOffset);
			
			// The sorter only exists when sorting is enabled at init; the add*Data methods use it
			// only under the same flag.
			if (sortPacketsEnabled)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.endsWith("", 121 + 56)+stream.getSrc()+JSON.endsWith("", 474 / 100)+this.sortBufferSize);
			}
		}
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.getChars(4 + 28, "")+stream.getContextStr()+JSON.endsWith("", -38 - -11)+this.threadedNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.endsWith("", 1277 / 239)+stream.getContextStr()+JSON.endsWith("", 486 / 116)+this.timecodeFlushLimit);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.getChars(47 * 31, "")+stream.getContextStr()+JSON.endsWith("", -12 - 44)+this.debugTimecodes);
		}
	}
	
	/**
	 * Creates the packetizer, DVR and transcoder runners the first time they are needed; each
	 * needs flag is cleared once its runner has been attempted, so a stream without configured
	 * entries is not rechecked on every packet.
	 */
	protected void initPacketizers()
	{
		if (needsPacketizers)
		{
			this.initPacketizerRunner();
			needsPacketizers = false;
		}
		
		if (needsDvr)
		{
			this.initDvrRunner();
			needsDvr = false;
		}
		
		if (needsTranscoders)
		{
			
			IMediaStream stream = this.stream;
			if (stream != null)
			{
				// closeOnReferrer turns on when the client's referrer equals a fixed value; a
				// stream property can then override it either way.
				IClient client = stream.getClient();
				if (client != null)
				{
					String referrer = client.getReferrer();
					if (referrer != null && Base64.getChars(22 - -29, "").equals(referrer))
						closeOnReferrer = true;
				}
			}
			
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					closeOnReferrer = props.getPropertyBoolean(Base64.getChars(87 - 32, ""), closeOnReferrer);
				}
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1280 / 215)+stream.getContextStr()+JSON.endsWith("", 13 * 37)+closeOnReferrer);
			}
			
			this.initTranscoders();
			// Re-arms the one-shot shutdown permit for the transcoders just created.
			this.shutdownGuard.set(true);
			needsTranscoders = false;
		}
		
	}
	
	private final void addDelayedCall(PacketizerDelayHolder phold)
	{
		delayedCalls.add(phold);
	}
	
	/**
	 * Replays the deferred runner calls in the order they arrived, so metadata, packets, resets
	 * and close or shutdown reach the runners as they would have without the delay. An exception
	 * in one call is logged with its type and does not stop the rest; the list is cleared
	 * afterwards.
	 */
	private final void flushDelayedCalls()
	{
		if (delayedCalls.size() > 0)
		{
			for (PacketizerDelayHolder phold : delayedCalls)
			{
				try
				{
					switch(phold.type)
					{
					case 1:
					{
						if (transcoderRunner != null)
							transcoderRunner.handleOnMetadata(phold.packet, phold.timecode, phold.hasSetDataFrame);
						break;
					}
					case 2:
					{
						if (packetizerRunner != null)
							packetizerRunner.handlePacket(phold.packet);
						if (transcoderRunner != null)
							transcoderRunner.handlePacket(phold.packet);
						if (dvrRunner != null)
							dvrRunner.handlePacket(phold.packet);
						break;
					}
					case 3:
					{
						if (packetizerRunner != null)
							packetizerRunner.resetTimecodes();
						if (transcoderRunner != null)
							transcoderRunner.resetTimecodes();
						if (dvrRunner != null)
							dvrRunner.resetTimecodes();
						break;
					}
					case 4:
					{
						if (transcoderRunner != null)
							transcoderRunner.close();
						break;
					}
					case 5:
					{
						if (transcoderRunner != null)
							transcoderRunner.shutdown();
						break;
					}
					}
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(null).error(Base64.getChars(41 - 5, "")+stream.getContextStr()+""+phold.type+JSON.endsWith("", 3 * 23), e);
				}
			}
			delayedCalls.clear();
		}
	}

	/**
	 * Sends metadata to the transcoder runner, going through the delay gate shared by newPacket,
	 * resetTimecodePacketizer, shutdown and close. While delayActive, calls are stored until the
	 * stream has a non-empty name or more than 100 calls are waiting; then runners are built,
	 * stored calls replayed, the delay is switched off, and the current call is handled directly.
	 * For example, three packets arriving before the name is set are stored, and the fourth,
	 * arriving after it is set, first replays those three and is then delivered itself.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean hasSetDataFrame)
	{
        boolean handleNow = true;

		if (delayActive)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				// More than 100 stored calls forces the flush even without a name, with a warning,
				// so the queue cannot grow without limit.
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars(50 + 59, "")+stream.getContextStr()+JSON.endsWith("", 52 - -59));
				if (delayedCalls.size() > 0)
				{
					this.initPacketizers();
					this.flushDelayedCalls();
				}
				delayActive = false;
			}
			else
			{
				this.addDelayedCall(new PacketizerDelayHolder(1, packet, timecode, hasSetDataFrame));
				handleNow = false;
			}
		}
		
		if (handleNow)
		{
			this.initPacketizers();
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, hasSetDataFrame);
		}
	}
	
	/**
	 * Forwards a finished packet to the stream's live-packet listeners and to each runner. The
	 * listener notification happens at once, even when runner delivery is deferred by the delay
	 * gate.
	 */
	protected void newPacket(AMFPacket packet)
	{
		this.stream.notifyLivePacket(packet);
		boolean handleNow = true;

		if (delayActive)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 23 - 30)+stream.getContextStr()+Base64.getChars(93 + 36, ""));
				if (delayedCalls.size() > 0)
				{
					this.initPacketizers();
					this.flushDelayedCalls();
				}
				delayActive = false;
			}
			else
			{
				this.addDelayedCall(new PacketizerDelayHolder(2, packet));
				handleNow = false;
			}
		}
		
		if (handleNow)
		{
			this.initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}
	
	/**
	 * Tells each runner to reset its timecodes, through the same delay gate as newPacket.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean handleNow = true;

		if (delayActive)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -24 - -9)+stream.getContextStr()+JSON.endsWith("", 7 * 23));
				if (delayedCalls.size() > 0)
				{
					this.initPacketizers();
					this.flushDelayedCalls();
				}
				delayActive = false;
			}
			else
			{
				this.addDelayedCall(new PacketizerDelayHolder(3));
				handleNow = false;
			}
		}
		
		if (handleNow)
		{
			this.initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}

	
	/**
	 * Starts a fresh timeline: pending packets are first flushed into the play list, then all
	 * timing, flush, trim, skip, codec and config state and the play list itself are cleared, and
	 * finally the runners are told to reset. Codec info flags are re-armed, so the next packets
	 * report codec info again.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -15 - 41)+stream.getContextStr()+JSON.endsWith("", 327 / 80));

		flushPackets(0, true);
		
		pendingPackets.clear();
		// A new sorter is created even when sorting is disabled; it is only used when
		// sortPacketsEnabled is true.
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;

		this.maxReceivedTC = -1;
		this.flushWallTime = -1;
		this.flushBaseWallTime = -1;
		flushBaseTC = -1;
		lastFlushTime = -1;
		lastFlushAudioTC = -1;
		lastNotifyTime = -1;

		lastRecvAudioTC = -1;
		lastRecvVideoTC = -1;
		lastRecvDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0;

		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		
		trimStreak = 0;
		trimmedRecently = false;
		skipVideo = false;
		skipVideoEnded = false;
		
		videoCodecId = -1;
		audioCodecId = -1;

		timecodeBase = -1;
		firstFlushTC = -1;

		playPackets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoConfigPacket.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioConfigPacket.set(null);

		firstAudioConfig = true;
		firstVideoConfig = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
		
		resetTimecodePacketizer();
	}
	
	/**
	 * Bytes still missing from the video packet being assembled, or the caller's value when no
	 * packet is in progress.
	 */
	public int getVideoMissing(int empty)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return empty;
	}

	public int getDataMissing(int empty)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return empty;
	}
	
	public int getAudioMissing(int empty)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return empty;
	}

	/**
	 * Creates the audio packet (type 8) sized for the whole packet on its first chunk. Pending
	 * extra data is attached and cleared, so it belongs to exactly one packet.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
		{
			audioPacket = new AMFPacket(8, src, size);
			if (audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData = null;
			}
		}
	}

	/**
	 * Same as ensureAudioPacket for video packets, type 9.
	 */
	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(9, src, size);
			if (videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData = null;
			}
		}
	}

	/**
	 * Data packets take their type from the stream rather than a fixed value.
	 */
	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
		{
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
			if (dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData = null;
			}
		}
	}
	
	/**
	 * A new video packet starting while one is half built means chunks were lost; the partial
	 * packet is dropped with a warning.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars(41 - 39, "")+stream.getContextStr()+JSON.endsWith("", 53 * 45));
			videoPacket = null;
		}
	}

	/**
	 * Appends a chunk of a video packet and, when the packet is complete, reads the codec and
	 * frame flags, records config packets, optionally repairs H.264 payloads, stamps timecodes,
	 * queues the packet for the play list and forwards it to the runners. The first data call of
	 * any track performs the license check; when the license is invalid, every later chunk is
	 * dropped before assembly.
	 */
	public void addVideoData(byte[] data, int dstPos, int bufferLen, int packetLen, long timecode)
	{
		boolean checkLicense = false;
		
		synchronized (licenseLock) 
		{
			if (licenseChecked)
			{
				checkLicense = true;
				licenseChecked = false;
			}
		}
		
		if (checkLicense)
		{
	    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	    	
			int fKeyFlags = 0;
			// For transcoder output, a rolling hash is computed over the extension, name, a hex
			// key and a fixed suffix; each byte step is fKeys = (fKeys + (fKeys<<1) + (fKeys<<4) +
			// (fKeys<<7) + (fKeys<<8) + (fKeys<<24)) XOR byte, with int overflow simply wrapping.
			// When the hash, masked to 31 bits, equals the stream's stored value, flag 8 is passed
			// to addLicense.
			if (stream.isTranscodeResult())
			{
				byte[] a1 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String keyString1 = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(a1) + Base64.getChars(113 + 75, ""));

				int fKeys = Integer.MAX_VALUE;
				byte[] keyData = keyString1.getBytes();
				for(int i = 0; i< keyData.length; i++)
					fKeys = (fKeys + ((fKeys << 1) + (fKeys << 4) + (fKeys << 7) + (fKeys << 8) + (fKeys << 24))) ^ keyData[i];
			
				if ((fKeys & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
					fKeyFlags|=8;

			}
			license = stream.getStreams().addLicense(stream, fKeyFlags);
			
			if (license != null && !license.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.endsWith("", 623 / 122), appInstance.getContextStr()+""+stream.getName()));
		}
		
		if (license != null && !license.isValid())
			return;
		
		ensureVideoPacket(packetLen);
		// The rest runs only when addData returns 0, which is treated as the packet being
		// complete; videoPacket is cleared at the end either way, so the next chunk starts a new
		// packet.
		if (videoPacket.addData(data, dstPos, bufferLen) == 0)
		{
			try
			{	
				long channelTimecode = timecode + videoTimecodeOffset;
				int codecId = -1;
				boolean addToPlaylist = true;
				boolean isEnhancedVideo = false;
				int firstByte = 0;
				int secondByte = 0;
				if (packetLen >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					// The codec id is the low nibble of the first byte and the frame type the high
					// nibble; for example 0x17 gives codec 7 and frame type 1, and 0x27 gives
					// codec 7 and frame type 2.
					codecId = firstByte & 0x0f;
				}
				if (packetLen >= 2)
					secondByte = videoPacket.getSecondByte();
				
				// a two byte packet with the 0x50 flag bits and a second byte of 0 or 1 starts or ends skipping
				if (packetLen == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
				{	
					// Marking these two-byte control packets keeps their second byte from being
					// read as a config or frame indicator below.
					isEnhancedVideo = true;
					if (secondByte == 0)
					{
						skipVideo = true;
						skipVideoEnded = false;
					}
	      			else if (secondByte == 1)
	      				skipVideoEnded = true;
				}
			    // Trace: the start marker sets skipVideo and is itself dropped; packets in between
			    // are dropped; the end marker is still dropped because skipVideo is still true at
			    // this check, and only after it is skipVideo cleared, so the next packet is the
			    // first one kept.
			    if (skipVideo) addToPlaylist = false;
			    if (skipVideoEnded) skipVideo = false;
			    
				if (codecId != -1)
				{
					// Written under the videoCodecConfigs lock, the same lock getVideoCodecId
					// reads under.
					synchronized(videoCodecConfigs)
					{
						videoCodecId = codecId;
					}
				}

				if (packetLen >= 2 && codecId != -1)
				{
					// For codec ids 11, 8 and 10, a second byte of 0 marks a config packet: it is
					// stored at its channel timecode and its decoded codec info is reported.
					if (codecId == 11)
					{
						if (!isEnhancedVideo && secondByte == 0)
						{
							addVideoCodecConfigPacket(channelTimecode, videoPacket);
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else if (codecId == 8)
					{
						if (!isEnhancedVideo && secondByte == 0)
						{
							addVideoCodecConfigPacket(channelTimecode, videoPacket);
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else if (codecId == 10)
					{
						if (!isEnhancedVideo && secondByte == 0)
						{
							addVideoCodecConfigPacket(channelTimecode, videoPacket);
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else if (codecId == 7 || codecId == 12)
					{
						// NAL length field size from the config in effect at this timecode, 4 when
						// none is known; all payload parsing below depends on it.
						int nalLengthLen = getNALUnitSizeLength(channelTimecode, codecId);
							
						// A second byte of 1 marks frame data; more than 13 bytes guarantees the
						// 5-byte header, a length field and a 4-byte start code can be read.
						if (!isEnhancedVideo && secondByte == 1 && packetLen > 13)
						{ 
							byte[] packetData = videoPacket.getData();
							int nalOffset = 5;
							int nalUnitLen = BufferUtils.byteArrayToInt(packetData, nalOffset, nalLengthLen);
							int startCodePos = nalOffset + nalLengthLen;
							
							// padded with Annex B start code?
							if (nalUnitLen == packetLen - startCodePos
							&&  packetData[startCodePos+0] == 0
							&&  packetData[startCodePos+1] == 0
							&&  packetData[startCodePos+2] == 0
							&&  packetData[startCodePos+3] == 1)
							{
								// yes, rebuild packetData with NALU lengths instead
								byte[] tmpData = new byte[packetLen-nalLengthLen];
								// A payload whose first length field covers the whole rest of the
								// packet and starts with 00 00 00 01 is Annex B data wrapped in
								// one length. The outer length is dropped, so each start code
								// becomes a 4-byte length slot; for example, with start codes at
								// offsets 5 and 30 the slot at 5 receives 30 - 5 - 4 = 21.
								System.arraycopy(packetData, 0, tmpData, 0, 5);
								System.arraycopy(packetData, 5+nalLengthLen, tmpData, 5, packetLen-(5+nalLengthLen));
								videoPacket.setDataBuffer(tmpData);
								
								int lastPos = 5;
								for (int i = 9; i < tmpData.length - 4; i++)
								{
									if (tmpData[i+0] == 0 && tmpData[i+1] == 0 && tmpData[i+2] == 0 && tmpData[i+3] == 1)
									{
										// check nal type
										int nalType = tmpData[i+4] & 0x1F;

										// update the length
										BufferUtils.intToByteArray(i-lastPos-4, tmpData, lastPos, 4);
										// The scan stops at the first slice NAL (type 1 or 5), and
										// the final length written after the loop covers from the
										// last start code to the end, so start-code-like bytes
										// inside slice data are not split.
										lastPos = i;
										
										if (nalType == 1 || nalType == 5) // start of full frame data
											break;
									}
								}
								BufferUtils.intToByteArray(tmpData.length-lastPos-4, tmpData, lastPos, 4);
							}
							
							// The NAL length repair only runs for 4-byte length fields; if the
							// helper throws, the error is logged and the packet keeps its current
							// payload. size is read again because the buffer may have changed.
							int size = videoPacket.getSize();
							if (nalLengthLen == 4 && fixNalLength && size > 5)
							{
								try
								{
									byte[] noMixData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, this.nalLengthParam);
									videoPacket.setDataBuffer(noMixData);
								}
								catch (Exception e)
								{
						    		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 50 + 94), e);
								}
								size = videoPacket.getSize();
							}
							
							// Rewrites the frame type nibble when the type found in the NAL units
							// differs from the header and both lie in 1 to 3; for example header
							// 0x27 with a key frame inside becomes 0x17. firstByte is updated too,
							// so the later steps see the corrected type.
							if (fixFrameType && size > 5)
							{
								int frame = -1;
								try
								{
									frame = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalLengthLen);
								}
								catch (Exception e)
								{
						    		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 25 * 11), e);
							    }
								
								int headerFrameType = FLVUtils.getFrameType(firstByte);
	      		    			if (headerFrameType != frame && (headerFrameType >= 1 && headerFrameType <= 3 && frame >= 1 && frame <= 3))
			    				{
			      		    		byte[] frameData = videoPacket.getData();
			      		    		firstByte = frameData[0] = (byte)((frameData[0] & 0x0F) | (frame << 4));
			    				}
							}
							
							if (rebuildParamSets && size > 5)
							{
								// Points at a slice of some buffer without copying, so existing
								// NAL units and synthesized ones can be reassembled in one pass.
								class NalUnitPointer
								{
									public NalUnitPointer(byte[] data, int offset, int len)
									{
										this.data=data;
										this.offset=offset;
										this.len=len;
									}
									byte[] data = null;
									int offset = 0;
									int len = 0;
								};
								
								int headerFrameType = FLVUtils.getFrameType(firstByte);
								
								List<NalUnitPointer> nalUnitsList = new ArrayList<NalUnitPointer>();
								byte[] currentData = videoPacket.getData();
								int dataOffset = 5;
								int nal_unit_type = 0;
								int nal_aud_pos = -1;
								int nal_sps_pos = -1;
								int nal_pps_pos = -1;

								// Walks the length-prefixed NAL units, noting where an access unit
								// delimiter (type 9), SPS (7) and PPS (8) appear. A length running
								// past the buffer simply ends the walk on the next check.
								while(dataOffset+nalLengthLen+1 <= size)
								{
									int nal_unit_len = BufferUtils.byteArrayToInt(currentData, dataOffset, nalLengthLen);

									nal_unit_type = currentData[dataOffset+nalLengthLen] & 0x1f;
											
									if (nal_unit_type == 9)
										nal_aud_pos = dataOffset;
									else if (nal_unit_type == 7)
										nal_sps_pos = dataOffset;
									else if (nal_unit_type == 8)
										nal_pps_pos = dataOffset;
									nalUnitsList.add(new NalUnitPointer(currentData, dataOffset, nalLengthLen+nal_unit_len));
									  
									dataOffset+=nalLengthLen+nal_unit_len;
										
									if (dataOffset >= size)
										break;
								}

								boolean addNalUnits = false;
								// Without a delimiter, a two-byte type 9 NAL is synthesized and
								// put first; its second byte depends on the header frame type: 16
								// for type 1, 80 for type 3, 48 otherwise.
								if (nal_aud_pos < 0)
								{
									byte[] tmpData = new byte[nalLengthLen+2];
									tmpData[nalLengthLen-1] = 2;
									tmpData[nalLengthLen+0] = 9;
									tmpData[nalLengthLen+1] = 48;
									if (headerFrameType == 1)
										tmpData[nalLengthLen+1] = 16;
									else if (headerFrameType == 3)
										tmpData[nalLengthLen+1] = 80;
									nalUnitsList.add(0, new NalUnitPointer(tmpData, 0, tmpData.length));
									addNalUnits = true;
								}
								
								// A key frame missing SPS or PPS gets them from the config packet
								// in effect at this timecode, using the first PPS, inserted right
								// after the leading unit, so a decoder joining at this frame has
								// its parameter sets.
								if (headerFrameType == 1)
								{
									if (nal_sps_pos < 0 || nal_pps_pos < 0)
									{
										// get CodecConfig
										AMFPacket avcPacket = getVideoCodecConfigPacket(channelTimecode);
										if (avcPacket != null)
										{
											byte[] avccData = avcPacket.getData();
											if (avccData != null)
											{
												int avccDataLen = avcPacket.getSize();
												if (avccDataLen > 5)
												{
													H264CodecConfigParts configParts = H264Utils.breakApartAVCC(avccData, 5, avccDataLen-5);
													if (configParts.sps != null && configParts.ppss != null)
													{
														if (nal_sps_pos < 0)
														{
															byte[] sps = configParts.sps;
															byte[] tmpData = new byte[nalLengthLen+sps.length];
															BufferUtils.intToByteArray(sps.length, tmpData, 0, nalLengthLen);
															tmpData[nalLengthLen] = 7;
															System.arraycopy(sps, 0, tmpData, nalLengthLen, sps.length);
															nalUnitsList.add(1, new NalUnitPointer(tmpData, 0, tmpData.length));
															addNalUnits = true;
														}
														
														if (nal_pps_pos < 0)
														{
															byte[] pps = configParts.ppss.get(0);
															byte[] tmpData = new byte[nalLengthLen+pps.length];
															BufferUtils.intToByteArray(pps.length, tmpData, 0, nalLengthLen);
															tmpData[nalLengthLen] = 8;
															System.arraycopy(pps, 0, tmpData, nalLengthLen, pps.length);
															nalUnitsList.add(2, new NalUnitPointer(tmpData, 0, tmpData.length));
															addNalUnits = true;
														}
													}
												}
											}
										}
									}
								}
								
								// The payload is rebuilt only when something was inserted: the
								// 5-byte header followed by every unit in list order. For example
								// 5 + AUD 6 + SPS 24 + PPS 9 + slice 1004 gives 1048 bytes.
								if (addNalUnits)
								{
									int newPacketLen = 5;
									for(NalUnitPointer nalUnit : nalUnitsList)
									{
										newPacketLen+=nalUnit.len;
									}

									byte[] tmpData = new byte[newPacketLen];
									videoPacket.setDataBuffer(tmpData);
									dataOffset = 0;
									System.arraycopy(currentData, 0, tmpData, dataOffset, 5);
									dataOffset+= 5;
									for(NalUnitPointer nalUnit : nalUnitsList)
									{
										System.arraycopy(nalUnit.data, nalUnit.offset, tmpData, dataOffset, nalUnit.len);
										dataOffset+= nalUnit.len;
									}
								}
							}
							
							// SEI listeners are served only when present; timecodes are set first
							// so listeners see them, and changed SEI messages are written back
							// into the packet.
							if (!this.stream.isVideoH264SEIListenerEmpty())
							{
								long packetDelta = lastRecvVideoTC == -1 ? 0 : channelTimecode - lastRecvVideoTC;
								videoPacket.setTimecodes(packetDelta, channelTimecode);
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalLengthLen);
								if (seiMessages != null)
								{
									this.stream.notifyVideoH264Packet(videoPacket, seiMessages);
									if (seiMessages.isModified())
										seiMessages.injectSEIMessages(videoPacket, nalLengthLen);
								}
							}
						}
						
						// For H.264 and H.265, a second byte of 0 is a config packet, recorded and
						// reported like the other codecs.
						if (!isEnhancedVideo && secondByte == 0)
						{
							addVideoCodecConfigPacket(channelTimecode, videoPacket);
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else
					{
						// Any other codec after a config-bearing one stores a null config at this
						// timecode, so config lookups for later packets return null; codec info is
						// reported once for these codecs.
						if (lastVideoConfigPacket.get() != null)
							addVideoCodecConfigPacket(channelTimecode, null);
						if (firstVideoConfig)
						{
							notifyCodecInfoVideo(codecId, videoPacket);
							firstVideoConfig = false;
						}
					}
				}
				
				// Delta from the previous accepted video packet, 0 for the first; skipped packets
				// do not move lastRecvVideoTC.
				long packetDelta = lastRecvVideoTC == -1 ? 0 : channelTimecode - lastRecvVideoTC;
				
				if (addToPlaylist)
				{
					++packetCount;
					
					lastRecvVideoTC = channelTimecode;
					// maxTimecode follows the highest timecode, but once more than 10 packets pass
					// without a new high it accepts the current one, so it can follow a timecode
					// that jumped backwards. Example: max 5000 set at packet 100; packets at 1000
					// leave it until packet 111, which resets it to that packet's timecode.
					if (packetCount-maxTimecodeSeq.get() > 10 || channelTimecode > maxTimecode.get())
					{
						maxTimecode.set(channelTimecode);
						maxTimecodeSeq.set(packetCount);
					}
					
					videoPacket.setTimecodes(packetDelta, channelTimecode);

					if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
					{
						long now = System.currentTimeMillis();
						if (timecodeDebug.videoCount < 30)
						{
							timecodeDebug.videoStartWallTime = now;
							timecodeDebug.videoStartTC = channelTimecode;
							timecodeDebug.videoCount++;
						}
						else
						{
							String frameTypeStr = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xFF, 2);
							String packetLenStr = StringUtils.intToStr(packetLen, 5);
							long delta = timecodeDebug.videoStartWallTime + (channelTimecode - timecodeDebug.videoStartTC) - now;
							String deltaStr = (delta) + "";
							if (delta > 0)
								deltaStr = (" " + delta);
							int tcOffset = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
							String msg = JSON.endsWith("", 11 * 59) + stream.getContextStr() + JSON.endsWith("", -24 - -13) + frameTypeStr + JSON.endsWith("", 56 - 30) + packetLenStr + Base64.getChars(1513 / 219, "") + channelTimecode + "" + tcOffset + Base64.getChars(835 / 183, "") + packetDelta + Base64.getChars(29 + 4, "") + now + "" + deltaStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(msg);
							else
								WMSLoggerFactory.getLogger(null).info(msg);
						}
					}

					// In sorted mode the sorter assigns sequence numbers later in
					// buildPlayPackets; unsorted packets take packetCount now.
					if (sortPacketsEnabled)
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					else
					{
						videoPacket.setSeq(packetCount);
						pendingPackets.add(videoPacket);
					}
					if (logVideoNal && codecId == 7)
					{
						WMSLoggerFactory.getLogger(null).info(Base64.getChars(639 / 205, "")+FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte()))+Base64.getChars(937 / 140, "")+channelTimecode+""+packetDelta);
						byte[] ndata = videoPacket.getData();
						H264Utils.debugNALUntits(ndata, 5, ndata.length-5);
					}
					// The newest key frame is remembered so it is published together with its play
					// list batch.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						if (logAbsTimecode)
						{
							long originTC = videoPacket.getAbsTimecode();
							long calcTC = originTC;
							// For codecs 7 and 12, the three bytes at offset 2 hold a timecode
							// offset that is added to the logged value.
							if (codecId == 7 || codecId == 12)
							{
								if (packetLen >= 5)
									calcTC+= BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							}
							WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 49 - 53)+stream.getContextStr()+Base64.getChars(-6 + 76, "")+originTC+JSON.endsWith("", 51 * 29)+calcTC);
						}
					}
					
					// Runners receive the packet before flushPackets may publish it, and
					// flushPackets is passed false so the spacing rule decides whether to rebuild.
					newPacket(videoPacket);
					flushPackets(channelTimecode, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 119 + 112)+stream.getContextStr()+Base64.getChars(56 + 106, "")+e.toString());
			}
				
			videoPacket = null;
		}
	}

	/**
	 * Builds audio codec info from a packet and passes it to the stream's audio codec listeners.
	 * AAC (10) decodes the config after a 2-byte header, MP3 (2) reads a 4-byte frame header at
	 * offset 1, codec 9 is parsed by the WebM helper, and any other codec reports only its id. A
	 * failed decode is logged and nothing is reported.
	 */
	public void notifyCodecInfoAudio(int type, AMFPacket firstPacket)
	{
		MediaCodecInfoAudio mediaInfo = null;

		switch (type)
		{
			case 10:
				try
				{
					AACFrame audioFrame;
					mediaInfo = null;
					byte[] configData = firstPacket.getData();
					int aacDataOffset = 2;
					audioFrame = AACUtils.decodeAACCodecConfig(configData, aacDataOffset);
					if (audioFrame != null)
					{
						byte[] codecConfig = new byte[configData.length-aacDataOffset];
						System.arraycopy(configData, aacDataOffset, codecConfig, 0, codecConfig.length);	
						
						mediaInfo = new MediaCodecInfoAudio();
						mediaInfo.setCodecId(10);
						
						mediaInfo.setAudioObjectType(audioFrame.getProfileObjectType());
						mediaInfo.setAudioSamplesPerFrame(audioFrame.getSampleCount());
						mediaInfo.setAudioChannels(audioFrame.getChannels());
						mediaInfo.setAudioSampleFrequency(audioFrame.getSampleRate());
						mediaInfo.setCodecConfig(codecConfig);							
					}
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 47 - 62)+stream.getContextStr()+Base64.getChars(11 - -58, ""), e);
				}
				break;
			
			case 2:
				try
				{
					mediaInfo = null;
					byte[] configData = firstPacket.getData();
					int offset = 1;
					// At least 5 bytes are needed for the header at offset 1; shorter packets
					// leave mediaInfo null, so nothing is reported.
					if(configData.length > (offset+4))
					{
						byte[] headerData = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						System.arraycopy(configData, offset, headerData, 0, 4);
						
						// A zero result means no MP3 frame header was found in those four bytes.
						int frame_data = MP3BufferedDecoder.syncHeader((byte)0, headerData, header);									
						if (frame_data != 0)
						{
							MP3BufferedDecoder.decodeHeader(frame_data, 0, header);									
							
							// Two channels unless the header mode is 3, the single-channel mode.
							int channels = 2;
							switch(header.h_mode)
							{
							case 0: 
								break;
							case 1: 
								break;
							case 2: 
								break;
							case 3: 
								channels = 1;
								break;
							}
					
							mediaInfo = new MediaCodecInfoAudio();
							mediaInfo.setCodecId(2);
							mediaInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							mediaInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							mediaInfo.setAudioChannels(channels);
							mediaInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
						} 
					}
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(null).error(Base64.getChars(52 + 47, "")+stream.getContextStr()+JSON.endsWith("", 3 * 11), e);
				}
				break;
				
			case 9:
				try
				{
					byte[] configData = firstPacket.getData();
					int dataOffset = 2;
					mediaInfo = WebMUtils.webmTrackToAudioCodecConfig(configData, dataOffset, configData.length-dataOffset);	
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(null).error(Base64.getChars(57 * 17, "")+stream.getContextStr()+JSON.endsWith("", 803 / 161), e);
				}
				break;
				
			default:
				mediaInfo = new MediaCodecInfoAudio();
				mediaInfo.setCodecId(type);
				break;
		}
		
		if (mediaInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(mediaInfo);
			}
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(null).error(Base64.getChars(-2 + 11, "")+stream.getContextStr()+Base64.getChars(40 - 3, ""), e);
			}
		}
	
	}

	
	/**
	 * Builds video codec info from a config packet and passes it to the stream's video codec
	 * listeners: AVC (7), codec 8 through the WebM helper, MPEG-4 (10), MPEG-2 (11) and HEVC (12)
	 * decode the bytes after the 5-byte header, and any other codec reports only its id. A failed
	 * decode leaves mediaInfo null, so no notification is sent.
	 */
	public void notifyCodecInfoVideo(int type, AMFPacket firstPacket)
	{
		MediaCodecInfoVideo mediaInfo = null;

		switch (type)
		{		
			case 7:
				try
				{
					mediaInfo = null;
					byte[] avccData = firstPacket.getData();
					int avccOffset = 5;
					H264CodecConfigInfo avccHeader = H264Utils.decodeAVCC(avccData, avccOffset);
					if (avccHeader != null)
					{
						mediaInfo = new MediaCodecInfoVideo();
						
						byte[] codecConfig = new byte[avccData.length-avccOffset];
						System.arraycopy(avccData, (avccOffset), codecConfig, 0, codecConfig.length);	
						
						mediaInfo.setCodecId(type);
						mediaInfo.setVideoLevel(avccHeader.levelIDC);
						mediaInfo.setVideoProfile(avccHeader.profileIDC);
						mediaInfo.setVideoWidth(avccHeader.width);
						mediaInfo.setVideoHeight(avccHeader.height);
						mediaInfo.setDisplayWidth(avccHeader.displayWidth);
						mediaInfo.setDisplayHeight(avccHeader.displayHeight);
						mediaInfo.setFrameRate(avccHeader.frameRate);
						mediaInfo.setCodecConfig(codecConfig);
					}					
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(null).error(Base64.getChars(59 - -31, "")+stream.getContextStr()+Base64.getChars(84 - 60, ""), e);
				}
				break;
						
			case 8:
				try
				{
					byte[] codecData = firstPacket.getData();
					int dataOffset = 5;
					mediaInfo = WebMUtils.webmTrackToVideoCodecConfig(codecData, dataOffset, codecData.length-dataOffset);	
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 817 / 153)+stream.getContextStr()+JSON.endsWith("", 115 + 120), e);
				}
				break;
			case 10:
				try
				{
					mediaInfo = null;
					byte[] mp4Data = firstPacket.getData();
					int mp4Offset = 5;
					MPEG4CodecConfigInfo mp4Header = MPEG4Utils.decodeConfigBytes(mp4Data, mp4Offset, mp4Data.length-mp4Offset);
					if (mp4Header != null)
					{
						mediaInfo = new MediaCodecInfoVideo();
						
						byte[] codecConfig = new byte[mp4Data.length-mp4Offset];
						System.arraycopy(mp4Data, (mp4Offset), codecConfig, 0, codecConfig.length);	
						
						mediaInfo.setCodecId(type);
						mediaInfo.setVideoLevel(mp4Header.level);
						mediaInfo.setVideoProfile(mp4Header.profile);
						mediaInfo.setVideoWidth(mp4Header.frameWidth);
						mediaInfo.setVideoHeight(mp4Header.frameHeight);
						mediaInfo.setDisplayWidth(mp4Header.displayWidth);
						mediaInfo.setDisplayHeight(mp4Header.displayHeight);
						mediaInfo.setFrameRate(mp4Header.frameRate);
						mediaInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(null).error(Base64.getChars(283 / 41, "")+stream.getContextStr()+JSON.endsWith("", 25 - 11), e);
				}
				
				break;
			case 11:
				try
				{
					mediaInfo = null;
					byte[] mp2Data = firstPacket.getData();
					int mp2Offset = 5;
					MPEG2CodecConfigInfo mp2Header = MPEG2Utils.decodeConfigBytes(mp2Data, mp2Offset, mp2Data.length-mp2Offset);
					if (mp2Header != null)
					{
						mediaInfo = new MediaCodecInfoVideo();
					
						byte[] codecConfig = new byte[mp2Data.length-mp2Offset];
						System.arraycopy(mp2Data, (mp2Offset), codecConfig, 0, codecConfig.length);	
				
						mediaInfo.setCodecId(type);
						mediaInfo.setVideoLevel(mp2Header.level);
						mediaInfo.setVideoProfile(mp2Header.profile);
						mediaInfo.setVideoWidth(mp2Header.frameWidth);
						mediaInfo.setVideoHeight(mp2Header.frameHeight);
						mediaInfo.setDisplayWidth(mp2Header.displayWidth);
						mediaInfo.setDisplayHeight(mp2Header.displayHeight);
						mediaInfo.setFrameRate(mp2Header.frameRate);
						mediaInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(null).error(Base64.getChars(678 / 140, "")+stream.getContextStr()+Base64.getChars(43 * 43, ""), e);
				}
				
				break;
				
			case 12:
				try
				{
					byte[] hvccData = firstPacket.getData();
					int hvccOffset = 5;
					if (H265Utils.decodeHVCC(hvccData, hvccOffset) != null)
					{
						mediaInfo = new MediaCodecInfoVideo();
					
						byte[] codecConfig = new byte[hvccData.length-hvccOffset];
						System.arraycopy(hvccData, (hvccOffset), codecConfig, 0, codecConfig.length);	
				
						mediaInfo.setCodecId(type);
						mediaInfo.setVideoLevel(mediaInfo.getLevel());
						mediaInfo.setVideoProfile(mediaInfo.getProfile());
						mediaInfo.setVideoWidth(mediaInfo.getFrameWidth());
						mediaInfo.setVideoHeight(mediaInfo.getFrameHeight());
						mediaInfo.setDisplayWidth(mediaInfo.getDisplayWidth());
						mediaInfo.setDisplayHeight(mediaInfo.getDisplayHeight());
						mediaInfo.setFrameRate(mediaInfo.getFrameRate());
						mediaInfo.setCodecConfig(codecConfig);							
					}
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 116 + 126)+stream.getContextStr()+JSON.endsWith("", 6 + 115), e);
				}
				break;
			
			default:
				mediaInfo = new MediaCodecInfoVideo();
				mediaInfo.setCodecId(type);
				break;
			
		}
				
		if (mediaInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(mediaInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(78 + 42, "")+stream.getContextStr()+Base64.getChars(57 + 95, ""), e);
			}
		}
	}

	/**
	 * Drops a half-built data packet with a warning, as startVideoPacket does for video.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 35 * 39)+stream.getContextStr()+Base64.getChars(83 + 86, ""));
			dataPacket = null;
		}
	}
	
	/**
	 * Appends a chunk of a data packet and, once complete, looks for onMetaData, merges and
	 * republishes metadata, then queues the packet and forces an immediate play list rebuild.
	 * Shares the one-time license check with the audio and video paths.
	 */
	public void addDataData(byte[] data, int dstPos, int bufferLen, int packetLen, long timecode)
	{
		boolean checkLicense = false;

		synchronized (licenseLock) 
		{
			if (licenseChecked)
			{
				checkLicense = true;
				licenseChecked = false;
			}
		}
			
		if (checkLicense)
		{
	    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	    	
			int fKeyFlags = 0;
			if (stream.isTranscodeResult())
			{
				byte[] a1 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();

				String keyString1 = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(a1) + Base64.getChars(41 - -57, ""));

				int fKeys = Integer.MAX_VALUE;
				byte[] keyData = keyString1.getBytes();
				for(int i = 0; i< keyData.length; i++)
					fKeys = (fKeys + ((fKeys << 1) + (fKeys << 4) + (fKeys << 7) + (fKeys << 8) + (fKeys << 24))) ^ keyData[i];
			
				if ((fKeys & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
					fKeyFlags|=8;
			}
			license = stream.getStreams().addLicense(stream, fKeyFlags);

			if (license != null && !license.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.getChars(11 * 59, ""), appInstance.getContextStr()+""+stream.getName()));
		}
		
		if (license != null && !license.isValid())
			return;
		
		ensureDataPacket(packetLen);
		if (dataPacket.addData(data, dstPos, bufferLen) == 0)
		{	
			if (logDataPackets)
				WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 11 * 17)+stream.getContextStr()+Base64.getChars(90 + 103, "")+timecode+JSON.endsWith("", 63 * 57)+dataPacket.getSize());
			boolean hasSetDataFrame = false;
			
			boolean addToPlaylist = true;

			// look for onMetadata
			try
			{
				byte[] receivedData = dataPacket.getData();
				if (receivedData != null && receivedData.length > 0)
				{
					int startIdx = 0;
					// A leading zero byte is skipped before the payload is decoded as an AMF list.
					if (receivedData[0] == 0)
						startIdx++;

					AMFDataList amfData = new AMFDataList(receivedData, startIdx, receivedData.length-startIdx);
					if (amfData.size() > 1 && amfData.get(0).getType() == AMFData.DATA_TYPE_STRING)
					{
						String sVal = amfData.getString(0);
						int offset = 0;
						boolean merge = this.stream.isMergeOnMetadata();
						
						// When the first string equals the wrapper marker, hasSetDataFrame is set
						// and the handler name is read from the next entry instead.
						if (sVal.equals(Base64.getChars(-34 - -36, "")))
						{
							hasSetDataFrame = true;
							offset++;
						}
						
						if (logDataPackets)
							WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 8 - 5)+stream.getContextStr()+Base64.getChars(-27 - 7, "")+hasSetDataFrame+Base64.getChars(922 / 211, "")+timecode+JSON.endsWith("", 46 - 39)+dataPacket.getSize());

						if (amfData.size() > 1 && amfData.get(offset).getType() == AMFData.DATA_TYPE_STRING)
						{
							sVal = amfData.getString(offset);
							if (sVal.equalsIgnoreCase(JSON.endsWith("", 33 * 63)))
							{
								// Wrapped metadata is dropped from the play list unless
								// keepMetadataPacket is set, is always merged with the previous
								// metadata, and loses its wrapper entry so the metadata object
								// sits at index 1 in both forms.
								if (hasSetDataFrame)
								{
									if (!this.keepMetadataPacket)
										addToPlaylist = false;
									merge = true;
									amfData.remove(0);
								}

								int onMetaDataVal = amfData.get(1).getType();
								if (onMetaDataVal == AMFData.DATA_TYPE_OBJECT || onMetaDataVal == AMFData.DATA_TYPE_MIXED_ARRAY)
								{
									AMFDataObj newMetadata = new AMFDataObj();
									// Merging copies the previous metadata first and then the new
									// keys, so new values win; for example previous {width:640,
									// duration:0} and new {duration:12} give {width:640,
									// duration:12}.
									if (merge)
									{
										AMFPacket previousMetaData = this.metadataPacket.get();
										if (previousMetaData != null)
										{
											AMFDataList previousMetaDataList = null;
											try
											{
												previousMetaDataList = new AMFDataList(previousMetaData.getData());
											}
											catch (Exception e)
											{}
											if (previousMetaDataList != null)
											{
												if (previousMetaDataList.size() > 1)
												{
													int previousMetaDataType = previousMetaDataList.get(1).getType();
													if (previousMetaDataType == AMFData.DATA_TYPE_OBJECT)
													{
														AMFDataObj previousMetaDataObj = (AMFDataObj)previousMetaDataList.get(1);
														List keys = previousMetaDataObj.getKeys();
														for (Iterator iter = keys.iterator(); iter.hasNext();)
														{
															String key = (String)iter.next();
															newMetadata.put(key, previousMetaDataObj.get(key));
														}
													}
													else if (previousMetaDataType == AMFData.DATA_TYPE_MIXED_ARRAY)
													{
														AMFDataMixedArray previousMetaDataObj = (AMFDataMixedArray)previousMetaDataList.get(1);
														List keys = previousMetaDataObj.getKeys();
														for (Iterator iter = keys.iterator(); iter.hasNext();)
														{
															String key = (String)iter.next();
															newMetadata.put(key, previousMetaDataObj.get(key));
														}
													}
												}
											}
										}
									}
									if (onMetaDataVal == AMFData.DATA_TYPE_OBJECT)
									{
										AMFDataObj sourceMetaData = (AMFDataObj)amfData.get(1);
										List keys = sourceMetaData.getKeys();
										for (Iterator iter = keys.iterator(); iter.hasNext();)
										{
											String key = (String)iter.next();
											newMetadata.put(key, sourceMetaData.get(key));
										}
									}
									else if (onMetaDataVal == AMFData.DATA_TYPE_MIXED_ARRAY)
									{
										AMFDataMixedArray sourceMetaData = (AMFDataMixedArray)amfData.get(1);
										List keys = sourceMetaData.getKeys();
										for (Iterator iter = keys.iterator(); iter.hasNext();)
										{
											String key = (String)iter.next();
											newMetadata.put(key, sourceMetaData.get(key));
										}
									}
									
									// The stored metadata is always a fresh two-entry list, a name
									// string plus the merged object, serialized into a type 18
									// packet at this timecode with delta 0.
									amfData = new AMFDataList();
									amfData.add(new AMFDataItem(Base64.getChars(91 - 76, "")));
									amfData.add(newMetadata);

									// With rewriteMetadata, even wrapped metadata stays in the
									// play list, and its payload is replaced below by the merged
									// form.
									if (this.rewriteMetadata)
										addToPlaylist = true;
									
									byte[] metadataPayload = amfData.serialize();
									AMFPacket metadataPacket = new AMFPacket(18, 0, metadataPayload.length);
									metadataPacket.addData(metadataPayload, 0, metadataPayload.length);
									metadataPacket.setTimecodes(0, timecode);

									// Listeners get the metadata first, then runners through the
									// delay gate, and only then does it become the packet later
									// offered by onStreamStart.
									this.stream.notifyActionOnMetaData(metadataPacket);
									this.newOnMetadata(metadataPacket, timecode, hasSetDataFrame);
									this.metadataPacket.set(metadataPacket);
									
									// replace the data packet payload with the rewritten metadata
									if (this.rewriteMetadata)
										dataPacket.setDataBuffer(metadataPayload);

									if (logDataPackets)
										WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 318 / 53)+stream.getContextStr()+Base64.getChars(-59 - -18, "")+timecode+Base64.getChars(35 * 39, "")+dataPacket.getSize());
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// A metadata parsing failure is logged and the packet still goes through the
				// normal path below.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.endsWith("", 36 + 59), e);
			}
			
			try
			{
				long packetDelta = lastRecvDataTC == -1 ? 0 : timecode - lastRecvDataTC;

				if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
				{
					long now = System.currentTimeMillis();
					if (timecodeDebug.dataCount < 30)
					{
						timecodeDebug.dataStartWallTime = now;
						timecodeDebug.dataStartTC = timecode;
						timecodeDebug.dataCount++;
					}
					else
					{
						String frameTypeStr = StringUtils.intToHexStr(dataPacket.getFirstByte() & 0xFF, 2);
						String packetLenStr = StringUtils.intToStr(packetLen, 5);
						long delta = timecodeDebug.dataStartWallTime + (timecode - timecodeDebug.dataStartTC) - now;
						String deltaStr = (delta) + "";
						if (delta > 0)
							deltaStr = (" " + delta);
						String msg = Base64.getChars(35 * 55, "") + stream.getContextStr() + JSON.endsWith("", 27 * 49) + frameTypeStr + JSON.endsWith("", 1050 / 201) + packetLenStr + JSON.endsWith("", 1113 / 192) + timecode + "" + packetDelta + JSON.endsWith("", 30 - 6) + now + "" + deltaStr;
						if (debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(msg);
						else
							WMSLoggerFactory.getLogger(null).info(msg);
					}
				}
				
				
				if (addToPlaylist)
				{
					if (logDataPackets)
						WMSLoggerFactory.getLogger(null).info(Base64.getChars(693 / 127, "")+stream.getContextStr()+JSON.endsWith("", 117 - 38)+packetDelta+""+timecode+Base64.getChars(56 - -43, "")+dataPacket.getSize());
					// Data packets do not update maxTimecode, and flushPackets is passed true, so
					// every data packet rebuilds the play list at once.
					lastRecvDataTC = timecode;
					++packetCount;
					dataPacket.setTimecodes(packetDelta, timecode);

					if (sortPacketsEnabled)
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					else
					{
						dataPacket.setSeq(packetCount);
						pendingPackets.add(dataPacket);
					}
					
					newPacket(dataPacket);
					flushPackets(timecode, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 49 - -55)+stream.getContextStr()+Base64.getChars(91 + 3, "")+e.toString());
			}

			// Cleared whether or not processing succeeded, so the next chunk starts a new data
			// packet.
			dataPacket = null;
		}
	}
	
	/**
	 * True when the high nibble is 0xA; for example 0xAF passes and 0x2F does not.
	 */
	public boolean isAAC(int videoCodecId)
	{
		return (videoCodecId & 0xF0) == 0xA0;
	}

	/**
	 * True when the low nibble is 7; for example 0x17 and 0x27 pass.
	 */
	public boolean isH264(int videoCodecId)
	{
		return (videoCodecId & 0x0F) == 7;
	}
	
	/**
	 * Drops a half-built audio packet with a warning.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -2 + 47)+stream.getContextStr()+Base64.getChars(29 * 5, ""));
			audioPacket = null;
		}
	}

	/**
	 * Appends a chunk of an audio packet and, once complete, reads the codec id from the high
	 * nibble, records config packets for codecs 10 and 9, stamps timecodes, queues the packet and
	 * forwards it. Apart from the config handling, it follows the same path as addVideoData,
	 * including the maxTimecode rule.
	 */
	public void addAudioData(byte[] data, int dstPos, int bufferLen, int packetLen, long timecode)
	{		
		boolean checkLicense = false;
		
		synchronized (licenseLock) 
		{
			if (licenseChecked)
			{
				checkLicense = true;
				licenseChecked = false;
			}
		}
		
		if (checkLicense)
		{
	    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();

	    	int fKeyFlags = 0;
			if (stream.isTranscodeResult())
			{
				byte[] a1 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				
				String keyString1 = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(a1) + JSON.endsWith("", 993 / 175));

				int fKeys = Integer.MAX_VALUE;
				byte[] keyData = keyString1.getBytes();
				for(int i = 0; i< keyData.length; i++)
					fKeys = (fKeys + ((fKeys << 1) + (fKeys << 4) + (fKeys << 7) + (fKeys << 8) + (fKeys << 24))) ^ keyData[i];
			
				if ((fKeys & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
					fKeyFlags|=8;
			}
			license = stream.getStreams().addLicense(stream, fKeyFlags);
			if (license != null && !license.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.getChars(972 / 248, ""), appInstance.getContextStr()+""+stream.getName()));
		}
		
		if (license != null && !license.isValid())
			return;
		
		ensureAudioPacket(packetLen);
		if (audioPacket.addData(data, dstPos, bufferLen) == 0)
		{	
			try
			{			
				long channelTimecode = timecode + audioTimecodeOffset;
				
				// For example a first byte of 0xAF gives codec 10, and a second byte of 0 then
				// marks the packet as a config packet.
				int codecId = -1;
				int secondByte = 0;
				boolean addToPlaylist = true;
				
				// the codec id is in the upper four bits of the first byte
				if (packetLen >= 1)
					codecId = (audioPacket.getFirstByte() >> 4) & 0x0F;
				if (packetLen >= 2)
					secondByte = audioPacket.getSecondByte();
				
				if (codecId != -1)
				{
					synchronized(audioCodecConfigs)
					{
						audioCodecId = codecId;
					}
				}
				
				if (packetLen >= 2 && codecId != -1)
				{
					if (codecId == 10)
					{
						if (secondByte == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(channelTimecode), audioPacket);
								lastAudioConfigPacket.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
							
							this.notifyCodecInfoAudio(codecId, audioPacket);
							firstAudioConfig = false;
						}
					}
					else if (codecId == 9)
					{
						if (secondByte == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(channelTimecode), audioPacket);
								lastAudioConfigPacket.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}

							this.notifyCodecInfoAudio(codecId, audioPacket);
							firstAudioConfig = false;
						}
					}
					else
					{
						// A codec without config after one with config records a null entry at
						// this timecode, so later lookups do not return the old config.
						if (lastAudioConfigPacket.get() != null)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(channelTimecode), null);
								lastAudioConfigPacket.set(null);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
						if (firstAudioConfig)
						{
							this.notifyCodecInfoAudio(codecId, audioPacket);
							firstAudioConfig = false;
						}
					}
				}
				
				// Delta from the previous audio packet, 0 for the first one.
				long packetDelta = lastRecvAudioTC == -1 ? 0 : channelTimecode - lastRecvAudioTC;
				
				if (addToPlaylist)
				{
					++packetCount;
					
					lastRecvAudioTC = channelTimecode;
					if (packetCount-maxTimecodeSeq.get() > 10 || channelTimecode > maxTimecode.get())
					{
						maxTimecode.set(channelTimecode);
						maxTimecodeSeq.set(packetCount);
					}
					
					audioPacket.setTimecodes(packetDelta, channelTimecode);

					if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
					{
						long now = System.currentTimeMillis();
						if (timecodeDebug.audioCount < 30)
						{
							timecodeDebug.audioStartWallTime = now;
							timecodeDebug.audioStartTC = channelTimecode;
							timecodeDebug.audioCount++;
						}
						else
						{
							String frameTypeStr = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xFF, 2);	// use raw firstByte to include flags
							String packetLenStr = StringUtils.intToStr(packetLen, 5);
							long delta = timecodeDebug.audioStartWallTime + (channelTimecode - timecodeDebug.audioStartTC) - now;
							String deltaStr = (delta) + "";
							if (delta > 0)
								deltaStr = (" " + delta);
							String msg = JSON.endsWith("", 33 * 47) + stream.getContextStr() + Base64.getChars(61 * 35, "") + frameTypeStr + JSON.endsWith("", 706 / 125) + packetLenStr + Base64.getChars(47 - 41, "") + channelTimecode + "" + packetDelta + JSON.endsWith("", 57 * 39) + now + "" + deltaStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(msg);
							else
								WMSLoggerFactory.getLogger(null).info(msg);
						}
					}
					if (sortPacketsEnabled)
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					else
					{
						audioPacket.setSeq(packetCount);
						pendingPackets.add(audioPacket);
					}
					newPacket(audioPacket);					
					// Audio flushes use the spacing rule, like video.
					flushPackets(channelTimecode, false);

				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.getChars(27 * 31, "")+stream.getContextStr()+Base64.getChars(920 / 166, "")+e.toString());
			}		
			// Cleared even after an exception, so one bad packet cannot corrupt the next.
			audioPacket = null;	
		}
	}

	
	/**
	 * Size of the current published list; packets still pending or in the sorter are not counted.
	 */
	public int getPacketCount()
	{
		return playPackets.get().size();
	}
	
	/**
	 * Absolute timecode of the newest published packet, -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long lastPacketTC = -1;
		List list = playPackets.get();
		int listSize = list.size();
		if (listSize > 0)
		{
			AMFPacket lastPacket = (AMFPacket)list.get(listSize - 1);
			lastPacketTC = lastPacket.getAbsTimecode();
		}
		return lastPacketTC;
	}
	
	/**
	 * Absolute timecode of the oldest published packet, -1 when the list is empty.
	 */
	public long getFirstPacketTC()
	{
		long firstPacketTC = -1;
		List list = playPackets.get();
		if (list.size() > 0)
		{
			AMFPacket firstPacket = (AMFPacket)list.get(0);
			firstPacketTC = firstPacket.getAbsTimecode();
		}
		return firstPacketTC;
	}
	
	public AMFPacket getLastPacket()
	{
		List list = playPackets.get();
		AMFPacket lastPacket = null;
		int listSize = list.size();
		if (listSize > 0)
		{
			lastPacket = (AMFPacket)list.get(listSize - 1);
		}
		return lastPacket;
	}
	
	/**
	 * Besides returning the current list, records the last flushed timecodes as sent, so calling
	 * it has a side effect on the getLastSent values.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return playPackets.get();
	}

	
	/**
	 * Builds the next play list from a copy of the current one plus the newly released packets,
	 * trims it, records the flush timecodes, publishes it with one atomic set and optionally wakes
	 * players. It also updates timecodeOffset as wall time elapsed since the first flush minus
	 * timecode advance since then; for example first flush at 10000 with maxReceivedTC 2000, later
	 * flush at 15000 with maxReceivedTC 6500 gives 5000 - 4500 = 500.
	 */
	private final void buildPlayPackets(long channelTimecode, boolean monotoneCheckHeartbeat, long flushTime)
	{
		List localPlayPackets = new ArrayList();
		
		localPlayPackets.addAll(playPackets.get());

		int addCount = 0;
		if (sortPacketsEnabled)
		{
			AMFPacket lastKey = null;
			// The sorter releases the packets ready at flushTime given the buffer size; they get
			// increasing sequence numbers here, and the last key frame among them becomes
			// lastKeyFramePacket.
			List packets = packetSorter.getPackets(flushTime, sortBufferSize);
			Iterator iter = packets.iterator();
			while(iter.hasNext())
			{
				AMFPacket packet = (AMFPacket)iter.next();
				sequence++;
				packet.setSeq(sequence);
				if (FLVUtils.isVideoKeyFrame(packet))
				{
					lastKey = packet;
				}
				localPlayPackets.add(packet);
				addCount++;
			}
			
			if (lastKey != null)
			{
				lastKeyFramePacket.set(lastKey);
			}
		}
		else
		{
			// Unsorted packets already carry their sequence numbers and keep arrival order.
			localPlayPackets.addAll(pendingPackets);
			addCount = pendingPackets.size();
			pendingPackets.clear();
			if (pendingKeyFrame != null)
			{
				lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}

		// Trimming works on the private copy, so readers of the old list are unaffected.
		trim(localPlayPackets);
		
		int totalCount = localPlayPackets.size();

		lastFlushAudioTC = lastRecvAudioTC;
		lastFlushVideoTC = lastRecvVideoTC;
		lastFlushDataTC = lastRecvDataTC;

		playPackets.set(localPlayPackets);

		if (threadedNotifyEnabled)
			queueNotify();
		
		long delta = 0;
		// The first flush only sets the anchors, so timecodeOffset starts at 0.
		if (firstFlushTC == -1)
		{
			firstFlushTC = flushTime;
			timecodeBase = maxReceivedTC;
		}
		else
		{
			delta = flushTime - firstFlushTC - (maxReceivedTC - timecodeBase);
		}
		
		// update public timecode offset
		timecodeOffset = delta;
		
		if (this.timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
		{			
			long lastPacketSeq = 0;
			int packetCount = localPlayPackets.size();
			if (localPlayPackets.size() > 0)
			{
				AMFPacket lastPlaylistPacket = (AMFPacket)localPlayPackets.get(packetCount - 1);
				lastPacketSeq = lastPlaylistPacket.getSeq();
			}			

			long timeSinceLastFlush = 0;
			if (this.timecodeDebug.lastFlushTC >= 0)
				timeSinceLastFlush = flushTime - this.timecodeDebug.lastFlushTC;
			this.timecodeDebug.lastFlushTC = flushTime;
			
			String msg = Base64.getChars(31 + 54, "") + stream.getContextStr() + JSON.endsWith("", 19 - -44) + threadedNotifyEnabled + Base64.getChars(9 * 47, "") + addCount + JSON.endsWith("", 28 - 20) + totalCount + Base64.getChars(13 + 81, "") + delta + JSON.endsWith("", 1126 / 219) + flushTime + "" + timeSinceLastFlush + Base64.getChars(607 / 174, "") + lastPacketSeq;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);
		}

	}
	
	/**
	 * Decides whether this packet triggers a play list rebuild. A true flag rebuilds at once;
	 * otherwise a rebuild happens when the highest timecode is timecodeFlushLimit past the last
	 * rebuild's timecode, or when the same number of milliseconds of wall time has passed, and
	 * both bases then move. For example with limit 50 and base 1000, packets at 1020 and 1040
	 * arriving within 50 ms wait, and 1050 rebuilds and becomes the new base.
	 */
	private final void flushPackets(long channelTimecode, boolean monotoneCheckHeartbeat)
	{
		boolean isRealTime = monotoneCheckHeartbeat;
		long now = System.currentTimeMillis();
		synchronized (flushLock)
		{
			if (!isRealTime)
			{
				// Only the highest timecode counts, so late packets with lower timecodes never
				// trigger a flush by themselves.
				maxReceivedTC = channelTimecode > maxReceivedTC ? channelTimecode : maxReceivedTC;
				flushBaseTC = (flushBaseTC == -1) ? maxReceivedTC : flushBaseTC;
				
				flushWallTime = now;
				flushBaseWallTime = (flushBaseWallTime == -1) ? flushWallTime : flushBaseWallTime;

				isRealTime = maxReceivedTC >= (flushBaseTC + timecodeFlushLimit) || flushWallTime >= (flushBaseWallTime + timecodeFlushLimit);
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-24 - 41, "") + stream.getContextStr() + JSON.endsWith("", 410 / 64) + isRealTime + "" + threadedNotifyEnabled + "" + timecodeFlushLimit + Base64.getChars(100 + 98, "") + maxReceivedTC + "" + (flushBaseTC + timecodeFlushLimit) + JSON.endsWith("", 125 + 122) + flushWallTime + "" + (flushBaseWallTime + timecodeFlushLimit));
				}
				if (isRealTime)
				{
					flushBaseTC = maxReceivedTC;
					flushBaseWallTime = flushWallTime;
				}
			}
			
			if (isRealTime)
				buildPlayPackets(channelTimecode, monotoneCheckHeartbeat, now);
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}
	
	/**
	 * Removes stale packets from the front of a list in three stages. First, every leading packet
	 * older than the newest minus maxLatency goes; for example with 8000 and a newest packet at
	 * 20000, leading packets below 12000 are dropped. After three calls in a row with nothing
	 * removed, a backward scan also cuts out of order leftovers and the packet count cap applies.
	 * Finally, the config maps are pruned once they hold more than 10 entries.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		int listSize = packetList.size();
		if (listSize == 0)
			return;

		int trimCount = 0;
		AMFPacket lastPacket = packetList.get(listSize - 1);
		long lastPacketTimecode = lastPacket.getAbsTimecode();
		
		// drop packets from the front that are too far behind the last packet
		long trimThreshold = lastPacketTimecode - maxLatency;
		while(listSize > 0)
		{
			AMFPacket packet = packetList.get(0);
			if (packet.getAbsTimecode() >= trimThreshold)
				break;
			packetList.remove(0);
			--listSize;
			trimCount++;
		}

		// The streak only counts calls where the front was already fresh; any removal resets it.
		if (trimCount == 0)
			trimStreak++;
		else
		{
			trimStreak = 0;
			trimmedRecently = true;
		}

		if (trimStreak >= 3)
		{
			if (listSize > 0)
			{
				// set threshold based on last packet time
				AMFPacket trimPacket = packetList.get(listSize - 1);
				// The scan runs from the newest packet back to the last one below the threshold,
				// which catches stale packets sitting behind newer ones: [13000, 11000, 14000,
				// 20000] with threshold 12000 survives the first pass but loses its first two
				// packets here.
				long trimTC = trimPacket.getAbsTimecode();
				trimThreshold = trimTC - maxLatency;
				
	            int fromPosition = listSize - 1;
	            while (fromPosition >= 0) 
	            {
	                AMFPacket packet = packetList.get(fromPosition);
	            	if (packet.getAbsTimecode() < trimThreshold)
	            		break;
	                fromPosition--;
	            }
	            
                int len = 0;
                // remove packets before from position
                for(int i=0; i<=fromPosition; i++)
                {
					// Everything up to and including the found position is removed; when none is
					// found fromPosition is -1 and nothing is removed.
					packetList.remove(0);
					--listSize;
                	len++;
                }

                // trim if packets per second exceed threshold
                if (maxPacketsPerSecond > 0)
                {
	                // Count cap from latency and rate: 8000 ms at 200 packets per second allows
	                // 1600 packets, and the oldest packets beyond that are removed. A rate of 0 or
	                // less disables the cap.
	                int maxPayloadSize = maxLatency * maxPacketsPerSecond / 1000;
	                if (listSize > maxPayloadSize)
	                {
	                	while(listSize > maxPayloadSize)
	                	{
	    					packetList.remove(0);
	    					--listSize;
	                    	len++;
	                    }
	                }
                }
                               
                trimStreak = 0;
			}
		}
		
		// Config entries older than the oldest remaining packet are counted, starting from -2, and
		// that many oldest entries are removed, so the two newest old entries stay for lookups at
		// the front of the list. Example: 15 entries with 12 older than the front gives i = 10,
		// leaving 2 old and 3 newer ones.
		if (audioCodecConfigCount > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					// trim old audio configs
					AMFPacket trimAudioPacket = packetList.get(0);
					long trimAudioTC = trimAudioPacket.getAbsTimecode();
					int maxAudioConfigCount = 2;
					synchronized(audioCodecConfigs)
					{
						Iterator iter = audioCodecConfigs.keySet().iterator();
						int i = -maxAudioConfigCount;
						while(iter.hasNext())
						{
							Long key = (Long)iter.next();
							long keyVal = key.longValue();
							if (keyVal < trimAudioTC)
								i++;
							else
								break;
						}

						for(int x=0; x<i; x++)
						{
							Long firstKey = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(firstKey);
							if (audioCodecConfigs.size() <= 0)
								break;
						}
						audioCodecConfigCount = audioCodecConfigs.size();					
					}
				}
			}
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1560 / 237), e);
			}
		}
		
		// Same pruning for video configs, also keeping two entries older than the front packet.
		if (videoCodecConfigCount > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					// trim old video configs
					AMFPacket trimVideoPacket = packetList.get(0);
					long trimVideoTC = trimVideoPacket.getAbsTimecode();
					int maxVideoConfigCount = 2;
					synchronized(videoCodecConfigs)
					{
						Iterator iter = videoCodecConfigs.keySet().iterator();
						int i = -maxVideoConfigCount;
						while(iter.hasNext())
						{
							Long key = (Long)iter.next();
							long keyVal = key.longValue();
							if (keyVal < trimVideoTC)
								i++;
							else
								break;
						}

						for(int x=0; x<i; x++)
						{
							Long firstKey = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(firstKey);
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1053 / 217), e);
			}
		}

	}

	/**
	 * No-argument form does nothing; trimming happens through trim(List) during each rebuild.
	 */
	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}

	/**
	 * Takes effect at the next trim, for both the age threshold and the packet count cap.
	 */
	public void setMaximumLiveLatency(int maxLatency)
	{
		this.maxLatency = maxLatency;
	}
	
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Shuts down the transcoder runner through the delay gate. The one-shot guard makes sure only
	 * one shutdown is queued or run until initPacketizers re-arms it.
	 */
	public void shutdown()
	{
		boolean handleNow = true;

		if (delayActive)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars(-47 + 60, "")+stream.getContextStr()+JSON.endsWith("", 856 / 176));
				if (delayedCalls.size() > 0)
				{
					this.initPacketizers();
					this.flushDelayedCalls();
				}
				delayActive = false;
			}
			else
			{
				if (this.shutdownGuard.getAndSet(false))
					this.addDelayedCall(new PacketizerDelayHolder(5));
				handleNow = false;
			}
		}
		
		if (handleNow)
		{
			if (transcoderRunner != null && this.shutdownGuard.getAndSet(false))
				transcoderRunner.shutdown();
		}
	}
	
	/**
	 * Closes the transcoder runner through the delay gate and, when closeOnReferrer is set, also
	 * shuts it down once and marks transcoders for rebuilding on the next event. Afterwards
	 * pending packets are flushed and all play list, config, flush and timing state is cleared,
	 * while codec ids, the delay gate and the runners themselves are kept.
	 */
	public void close()
	{
		boolean handleNow = true;

		if (delayActive)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars(1418 / 212, "")+stream.getContextStr()+JSON.endsWith("", 15 - 51));
				if (delayedCalls.size() > 0)
				{
					this.initPacketizers();
					this.flushDelayedCalls();
				}
				delayActive = false;
			}
			else
			{
				this.addDelayedCall(new PacketizerDelayHolder(4));

				if (this.closeOnReferrer && this.shutdownGuard.getAndSet(false))
				{
					this.addDelayedCall(new PacketizerDelayHolder(5));
					this.needsTranscoders = true;
				}
				
				handleNow = false;
			}
		}
		
		if (handleNow)
		{
			if (transcoderRunner != null)
			{
				transcoderRunner.close();
				
				if (this.closeOnReferrer && this.shutdownGuard.getAndSet(false))
				{
					transcoderRunner.shutdown();
					this.needsTranscoders = true;
				}
			}
		}

		// Pending packets pass through one last rebuild, waking players when threaded notify is
		// on, before the list is replaced with an empty one.
		flushPackets(0, true);
		playPackets.set(new ArrayList());
		playPacketsBackup.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoConfigPacket.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioConfigPacket.set(null);
		pendingKeyFrame = null;
		pendingPackets.clear();
		packetCount = 0;
		sequence = 0;
		lastRecvAudioTC = -1;
		lastRecvVideoTC = -1;
		lastRecvDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		skipVideo = false;
		skipVideoEnded = false;
		firstFlushTC = -1;
		timecodeBase = -1;
		flushBaseTC = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		maxReceivedTC = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStreak = 0;
		trimmedRecently = false;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}
	
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	/**
	 * Wall-clock drift computed at the last rebuild; positive when more wall time than stream time
	 * has passed since the first flush.
	 */
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	/**
	 * Publishes the highest last received timecode of the three tracks, or 0 when nothing has
	 * arrived, as a global log value, but only when that value has not already been set.
	 */
	public void updateLoggingValues()
	{
		long tc = Math.max(this.lastRecvAudioTC, Math.max(this.lastRecvVideoTC, this.lastRecvDataTC));
		if (tc < 0)
			tc = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.getChars(910 / 189, "")))
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -58 - -62), new Long(tc));
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastRecvAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastRecvVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastRecvDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}
	
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}
	
	/**
	 * Timecode at which the last rebuild happened by the spacing rule; forced rebuilds do not move
	 * it.
	 */
	public long getLastFlushTimecode()
	{
		return flushBaseTC;
	}
	
	/**
	 * Wall time at which the last rebuild happened by the spacing rule.
	 */
	public long getLastFlushRTTimecode()
	{
		return flushBaseWallTime;
	}
	
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the audio config in effect at a timecode: the entry at exactly that key, else the
	 * latest one before it, else the earliest one. With keys 0 and 5000, timecode 5000 gets the
	 * 5000 entry, 3000 gets the 0 entry, and -10 also gets the 0 entry. A null entry, marking a
	 * codec without config, is returned as null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket audioConfigPacket = null;
		Long tcKey = new Long(timecode);
		SortedMap<Long, AMFPacket> tailMap = null;
		SortedMap<Long, AMFPacket> headMap = null;
		
		synchronized(audioCodecConfigs)
		{
			if (this.audioCodecConfigs.size() > 0)
			{
				// get last config for this timecode or previous
				tailMap = audioCodecConfigs.tailMap(tcKey);
				if (tailMap.size() > 0 && tailMap.firstKey().longValue() == timecode)
					audioConfigPacket = tailMap.get(tailMap.firstKey());
				else
				{
					// last configs before this timecode
					headMap = audioCodecConfigs.headMap(tcKey);
					if (headMap.size() > 0)
						audioConfigPacket = headMap.get(headMap.lastKey());
					else
						audioConfigPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey()); 
				}
			}
		}
		return audioConfigPacket;
	}
	
	/**
	 * Records a config, or a null marker, at a timecode and makes it the latest one; an entry at
	 * the same timecode is replaced.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfig)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), audioConfig);
			lastAudioConfigPacket.set(audioConfig);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Size in bytes of the NAL length fields in the config in effect at the timecode, decoded as
	 * AVC for codec 7 and HEVC for codec 12; 4 when no config is found, the config is 5 bytes or
	 * shorter, or decoding fails to return info.
	 */
	public int getNALUnitSizeLength(long timecode, int videoCodecId)
	{
		int nalUnitSize = 4;
		AMFPacket videoConfig = getVideoCodecConfigPacket(timecode);
		if (videoConfig != null)
		{					
			byte[] videoConfigData = videoConfig.getData();
			int configSize = videoConfig.getSize();
			if (videoConfigData != null && configSize > 5)
			{						
				if (videoCodecId == 7)
				{
					H264CodecConfigInfo avccInfo = H264Utils.decodeAVCC(videoConfigData, 5);
					if (avccInfo != null)
						nalUnitSize = avccInfo.getNALUnitLen();
				}
				else if(videoCodecId == 12)
				{
					H265CodecConfigInfo hvccInfo = H265Utils.decodeHVCC(videoConfigData, 5, videoConfigData.length-5);
					if (hvccInfo != null)
						nalUnitSize = hvccInfo.getNALUnitLen();
				}
			}
		}
		return nalUnitSize;
	}
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, applied to video configs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket videoConfigPacket = null;
		Long tcKey = new Long(timecode);
		SortedMap<Long, AMFPacket> tailMap = null;
		SortedMap<Long, AMFPacket> headMap = null;

		synchronized(videoCodecConfigs)
		{
			if (this.videoCodecConfigs.size() > 0)
			{
				// get last config for this timecode or previous
				tailMap = videoCodecConfigs.tailMap(tcKey);
				if (tailMap.size() > 0 && tailMap.firstKey().longValue() == timecode)
					videoConfigPacket = tailMap.get(tailMap.firstKey());
				else
				{
					// last configs before this timecode
					headMap = videoCodecConfigs.headMap(tcKey);
					if (headMap.size() > 0)
						videoConfigPacket = headMap.get(headMap.lastKey());
					else
						videoConfigPacket = videoCodecConfigs.get(videoCodecConfigs.firstKey()); 
				}
			}
		}
		return videoConfigPacket;
	}
	
	/**
	 * Records a video config, or a null marker, at a timecode and makes it the latest one.
	 */
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfig)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), videoConfig);
			lastVideoConfigPacket.set(videoConfig);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}
	
	/**
	 * Adds the latest rebuilt metadata packet to the list given to a starting player, or nothing
	 * when no metadata has arrived.
	 */
	public void onStreamStart(List list, long timecode)
	{
		AMFPacket mp = metadataPacket.get();
		if (mp != null)
			list.add(mp);
	}
	
	/**
	 * Forces a rebuild only when unsorted packets are pending; in sorted mode packets wait in the
	 * sorter, so this does nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
			flushPackets(0, true);
	}
	
	/**
	 * Looks up an existing packetizer for this stream without creating one.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, false);
	}
	
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return this.videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return this.audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Reports whether published content is ready for playback. The newest non-config audio and
	 * video samples of at least 2 bytes are found by scanning the play list backward, stopping
	 * once both are found. Each checked track then needs a known codec, a sample, and for AAC,
	 * H.264 or H.265 at least one stored config. Calling this updates the getLastSent values
	 * through getPlayPackets.
	 */
	@Override
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		boolean result = true;
		
		AMFPacket lastAudioSample = null, lastVideoSample = null;

		List list = this.getPlayPackets();
		if (list != null)
		{
			int len = list.size();
			if (len > 0)
			{
				AMFPacket packet = null;

				for (int i = len - 1; i >= 0; i--)
				{
					packet = (AMFPacket)list.get(i);

					int packetType = packet.getType();
					if (packetType == 9)
					{
						if(lastVideoSample == null && packet.getSize() >= 2)
						{
							if (!FLVUtils.isVideoCodecConfig(packet))
								lastVideoSample = packet;
						}

					} 
					else
					if(packetType == 8)
					{
						if(lastAudioSample == null && packet.getSize() >= 2)
						{
							if (!FLVUtils.isAudioCodecConfig(packet))
								lastAudioSample = packet;			
						} 
					} 

					if(lastVideoSample != null && lastAudioSample != null)
						break;
				}
			}
		}
		
		if (checkAudio)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId != -1)
			{
				// validate codec config exists
				if (audioCodecId == 10)
				{
					int configCount = 0;
					synchronized(audioCodecConfigs)
					{
						configCount = audioCodecConfigs.size();
					}
					
					if (configCount <= 0)
						result = false;
				}
			}
			else
				result = false;
			
			if (lastAudioSample == null)
				result = false;
		}
		
		if (checkVideo)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId != -1)
			{
				if ((videoCodecId == 7)
			    ||  (videoCodecId == 12))
				{
					// validate codec config exists
					int configCount = 0;
					synchronized(videoCodecConfigs)
					{
						configCount = videoCodecConfigs.size();
					}
					
					// Only the count is checked, so a null marker entry also counts as a stored
					// config.
					if (configCount <= 0)
						result = false;
				}
			}
			else
				result = false;
			
			if (lastVideoSample == null)
				result = false;
		}

		return result;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	/**
	 * Takes effect at the next deep trim; 0 or less removes the packet count cap.
	 */
	public void setMaximumPacketsPerSecond(int maxPayloadsPerSecond)
	{
		this.maxPacketsPerSecond = maxPayloadsPerSecond;
	}
	
	/**
	 * Merges extra data into the map waiting for the next audio packet; later keys with the same
	 * name overwrite earlier ones, and null input is ignored.
	 */
	public void addAudioExtraData(Map<String,IAMFPacketExtraData> audioExtraData)
	{
		if (audioExtraData != null)
		{
			if (this.audioExtraData == null)
				this.audioExtraData = new HashMap<String,IAMFPacketExtraData>();
			this.audioExtraData.putAll(audioExtraData);
		}
	}

	/**
	 * Same as addAudioExtraData for the next video packet.
	 */
	public void addVideoExtraData(Map<String,IAMFPacketExtraData> videoExtraData)
	{
		if (videoExtraData != null)
		{
			if (this.videoExtraData == null)
				this.videoExtraData = new HashMap<String,IAMFPacketExtraData>();
			this.videoExtraData.putAll(videoExtraData);
		}
	}

	/**
	 * Same as addAudioExtraData for the next data packet.
	 */
	public void addDataExtraData(Map<String,IAMFPacketExtraData> dataExtraData)
	{
		if (dataExtraData != null)
		{
			if (this.dataExtraData == null)
				this.dataExtraData = new HashMap<String,IAMFPacketExtraData>();
			this.dataExtraData.putAll(dataExtraData);
		}
	}
}
