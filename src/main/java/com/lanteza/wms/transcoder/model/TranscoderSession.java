/*
 * Runs the transcoding of one incoming stream. For transcoder type 1, init creates a native
 * instance, an optional packet-sorter thread and, for each enabled destination, encoder workers, a
 * sort-adder worker and per-destination sessions; decoder and scaler workers are created only when
 * some destination needs them. handlePacket and handleOnMetadata then take each source packet, set
 * up the destinations on the first one, send audio and video to the decoders and data to the data
 * encoders, and refresh a lag-driven "behind" filter and overlay images on timers. Source bitrates
 * and codecs come from destination settings, metadata, RTP tracks or a calculator, and are read
 * and written under the shared lock. shutdown stops the sorter, then the destinations, then the
 * workers, and frees the native instance either at once or later from a background thread when
 * workers linger.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class TranscoderSession
{
    /**
     * Video filter levels rise with severity, and OFF (0xFF) is above all of them. The reset check
     * in updateBehindFilter relies on this order because it compares a level with "<".
     */
    public static final int BEHINDFILTER_VIDEO_UNKNOWN  = -1;
	public static final int BEHINDFILTER_VIDEO_ALL     	= 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY 	= 4;
	public static final int BEHINDFILTER_VIDEO_OFF 		= 0xFF;
	public static final int BEHINDFILTER_AUDIO_ALL 		= 0;
	public static final int BEHINDFILTER_AUDIO_OFF 		= 0xFF;
	
	/**
	 * Slot indexes in the same order as the array built by getEncoderCounts: audio only, video
	 * only, and both; TOTAL is the slot count.
	 */
	public static final int TRANSCODERCOUNT_AUDIO 		= 0;
	public static final int TRANSCODERCOUNT_VIDEO 		= 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO 	= 2;
	public static final int TRANSCODERCOUNT_TOTAL 		= 3;

	/**
	 * Guards the source bitrates and codecs, the packet counters, the last-received timecode, the
	 * active timeout and the behind window, average and filter snapshot.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds that shutdownWorkers waits for busy workers before it hands them to the delayed
	 * shutdown thread.
	 */
	private int waitForShutdownTimeout = 3000;
	/**
	 * 2 * 60 * 1000 = 120000 ms: how long DelayedTranscoderShutdown keeps polling lingering
	 * workers before it gives up.
	 */
	private int delayedShutdownTimeout = 2 * 60 * 1000;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle from createInstance; 0 means no native instance. It is reset to 0 after
	 * destroyInstance, so a second destroy is skipped.
	 */
	private long nativeObj = 0;
	private TranscoderStream transcoderStream = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * All five maps are keyed by destination name, so one name links a destination's encoders,
	 * sort adder and session.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();

	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);
	/**
	 * Whichever of handlePacket or handleOnMetadata runs first clears this flag and sets up the
	 * destinations with the live stream.
	 */
	private boolean firstMetadataPending = true;
	
	private TranscoderPacketSorterSession packetSorter = null;
	
	/**
	 * One behind sample is taken each time more than behindUpdateInterval ms have passed since the
	 * last one; -1 forces a sample on the first call.
	 */
	private long lastBehindUpdate = -1;
	private long behindUpdateInterval = 1000;
	/**
	 * Ring buffer of the last 10 samples. behindWindowSum is kept as a running total so the
	 * average costs one subtraction and one addition per sample.
	 */
	private long[] behindWindow = new long[10];
	private long behindWindowSum = 0;
	private long behindSampleCount = 0;
	private long behindAverage = 0;
	private int decoderVideoPendingFrameMax = 150;
	
	private boolean behindFilterDisabled = false;
	/**
	 * Lag thresholds in ms, compared with behindAverage from lowest (skip 1 frame) to highest
	 * (audio off); a value of 0 or less turns that level off.
	 */
	private int behindSkip1Threshold = 2500;
	private int behindSkip2Threshold = 3500;
	private int behindSkip4Threshold = 5000;
	private int behindKeyOnlyThreshold = 6500;
	private int behindOffThreshold = 8000;
	private int behindAudioOffThreshold = 12000;
	/**
	 * Minimum ms between overlay file checks; lastOverlayCheck at -1 marks that no check has run
	 * yet.
	 */
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheck = -1;
	
	/**
	 * When behindCycling is true, real lag is ignored and a synthetic value steps through the
	 * thresholds, moving one step every behindCycleInterval ms.
	 */
	private int behindCycleInterval = 20000;
	private long behindCycleStart = -1;
	private int behindCycleCount = 0;
	private boolean behindCycling = false;
	
	private boolean logBehindFilter = false;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();

	/**
	 * Filters currently applied; they change only when updateBehindFilter computes a different
	 * level.
	 */
	private int videoBehindFilter = BEHINDFILTER_VIDEO_ALL;
	private int audioBehindFilter = BEHINDFILTER_AUDIO_ALL;
	
	private boolean ready = true;
	
	/**
	 * -1 until a source bitrate is learned; the Available flags record that a value was set, so
	 * later sources do not overwrite it.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	/**
	 * -1 until the first packet or the publish info reveals a codec; after that the value is fixed
	 * for the session.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	/**
	 * True means the unsupported-codec warning may still be logged; isSupportedPacket clears it,
	 * so each warning appears once per session.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	
	/**
	 * Maps a key made of contextType followed by contextIndex to a readable name that
	 * doNativeLogging adds to native log prefixes.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	/**
	 * isSessionActive treats the session as active only when the last media packet arrived within
	 * this many ms.
	 */
	private long sessionActiveTimeout = 500;

	private boolean logOverlayUpdates = false;
	
	/**
	 * 300 * 24 = 7200 by default; it can be overridden by a property and is exposed through its
	 * getter and setter.
	 */
	private int maxPacketsWaiting = 300 * 24;
	
	private boolean multiThreadScaler = false;
	
	/**
	 * When not -1, reaching this video filter level raises resetDecoder, and resetOnFilterTimeout
	 * ms must pass before it can be raised again.
	 */
	private int resetOnFilterLevel = -1;
	private long resetOnFilterStart = -1;
	private int resetOnFilterTimeout = 30000;
	private AtomicBoolean resetDecoder = new AtomicBoolean(false);
	
	public TranscoderSession()
	{
	}

	/**
	 * Must run before any packet arrives. For transcoder type 1 it builds every worker and
	 * per-destination session that handlePacket and shutdown use later; other types only read
	 * settings.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		// Only type 1 starts the bitrate calculator, the native instance, the sorter and the
		// workers; every other type leaves those fields null or 0.
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		if (transcoderType == 1)
			bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		
	    WMSProperties props = liveStreamTranscoder.getProperties();
		// Each setting is read by a key built at runtime, and the field's current value is passed
		// as the default.
		behindFilterDisabled = props.getPropertyBoolean(JSON.endsWith("", 29 * 61), behindFilterDisabled);
		behindSkip1Threshold = props.getPropertyInt(JSON.endsWith("", 782 / 130), behindSkip1Threshold);
		behindSkip2Threshold = props.getPropertyInt(Base64.getChars(145 / 40, ""), behindSkip2Threshold);
		behindSkip4Threshold = props.getPropertyInt(Base64.getChars(1154 / 233, ""), behindSkip4Threshold);
		behindKeyOnlyThreshold = props.getPropertyInt(Base64.getChars(1167 / 171, ""), behindKeyOnlyThreshold);
		behindOffThreshold = props.getPropertyInt(JSON.endsWith("", 1520 / 234), behindOffThreshold);
		behindAudioOffThreshold = props.getPropertyInt(Base64.getChars(23 * 21, ""), behindAudioOffThreshold);
		
		maxPacketsWaiting = props.getPropertyInt(JSON.endsWith("", 39 * 49), maxPacketsWaiting);
		resetOnFilterLevel = props.getPropertyInt(JSON.endsWith("", 29 * 9), resetOnFilterLevel);
		resetOnFilterTimeout = props.getPropertyInt(JSON.endsWith("", 43 - 49), resetOnFilterTimeout);
		// The reset-on-filter settings are logged only when the feature is turned on.
		if (resetOnFilterLevel != -1)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars(47 * 47, "") +
					liveStreamTranscoder.getAppInstance().getContextStr() + "" +
					liveStreamTranscoder.getStreamName() +
					JSON.endsWith("", 22 - 29) + behindVideoFilterToString(resetOnFilterLevel) + Base64.getChars(698 / 169, "") + resetOnFilterTimeout);
					
		}
		
		logBehindFilter = props.getPropertyBoolean(Base64.getChars(11 + 37, ""), logBehindFilter);
		
		waitForShutdownTimeout = props.getPropertyInt(JSON.endsWith("", 29 * 59), waitForShutdownTimeout);
		delayedShutdownTimeout = props.getPropertyInt(Base64.getChars(63 - -7, ""), delayedShutdownTimeout);

		overlayCheckFrequency = props.getPropertyInt(Base64.getChars(808 / 158, ""), overlayCheckFrequency);

		logOverlayUpdates = props.getPropertyBoolean(JSON.endsWith("", 42 - 63), logOverlayUpdates);
		
		decoderVideoPendingFrameMax = props.getPropertyInt(JSON.endsWith("", 675 / 108), decoderVideoPendingFrameMax);
		
		multiThreadScaler = props.getPropertyBoolean(Base64.getChars(-58 - -44, ""), multiThreadScaler);
		
		if (transcoderType == 1)
		{
			try
			{
				// createInstance yields 0 on failure. Native log lines are drained right away so
				// setup messages appear even when the instance could not be made.
				nativeObj = nativeSession.createInstance();
				
				doNativeLogging();
				
				if (nativeObj == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 1043 / 226));
				}
				else
				{
					String ENCODEVERSION = (String)MediaStreamBase.sinfo.get("");
					byte[] rback = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
					String rs = RTMPRequestAdapter.fS(rback, ENCODEVERSION);
					// A challenge is answered only when the returned string contains the composed
					// marker. The challenge is eight bytes, XOR-mixed with a table from the start
					// offsets in bytes 3 and 5. For example, with offsets 3 and 5, step 0 mixes
					// byte 3 with table entry 5 and step 7 mixes byte 2 with entry 12; steps 8 to
					// 15 wrap, so each of the eight bytes is mixed twice.
					if (rs.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.getChars(51 * 35, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference reply = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeObj,reply);
						
						byte[] decthis = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] inthis = BufferUtils.longToByteArray(reply.value);
						
						int randomi = inthis[3] & 0xff;
						int randomj = inthis[5] & 0xff;

						for(int i=0; i<16; i++)
							inthis[(randomi+i)%8] ^= decthis[(randomj+i)%16];
						
						nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(inthis));
					}
		
					// The library path is passed before initInstance, which runs only when
					// createInstance returned a non-zero handle.
					nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
					nativeSession.initInstance(nativeObj);
				}
			}
			catch (Exception e)
			{
				// A native setup failure is logged and init carries on, so the sessions and
				// workers are still built.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(-65 - 36, ""), e);
			}
		}
		
		// The sorter thread is started before the destinations so that it exists when the first
		// packets submit timecodes.
		if (transcoderType == 1)
			startPacketSorter();

		if (transcoderType == 1)
		{
			// First pass: creates a worker and an encode session for each stream kind a
			// destination declares. Workers are not initialized yet, because the decoders they
			// depend on come later.
			List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
	
			int videoEncoderCount = 0;
			int audioEncoderCount = 0;
			int dataEncoderCount = 0;
			Iterator<TranscoderStreamDestination> l = destinations.iterator();
			
			// Collects the pixel-format codes of all video destinations; a set, so destinations
			// with the same format count once.
			Set<Integer> destinationFourCC = new HashSet<Integer>();
			while(l.hasNext())
			{
				TranscoderStreamDestination destination = l.next();
				if (!destination.isEnable())
					continue;
				
				// Disabled destinations get nothing. A repeated name replaces the earlier entry in
				// every map.
				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
				sessionDestinations.put(destination.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
	
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo != null)
				{
					TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkers.put(destination.getName(), videoEncoderWorker);
					
					TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(destination.getName());
					// The encode session shares its worker's lock, so both are serialized by one
					// monitor.
					sessionVideoEncode.setLock(videoEncoderWorker.getLock());
					
					destinationFourCC.add(new Integer(destinationVideo.getFourcc()));
					
					videoEncoderCount++;
					liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
				}
	
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if (destinationAudio != null)
				{
					TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkers.put(destination.getName(), audioEncoderWorker);
	
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(destination.getName());
					sessionAudioEncode.setLock(audioEncoderWorker.getLock());
					
					audioEncoderCount++;
					liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
				}
				
				TranscoderStreamDestinationData destinationData = destination.getData();
				if (destinationData != null)
				{
					TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
					dataEncoderWorkers.put(destination.getName(), dataEncoderWorker);
					
					TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(destination.getName());
					sessionDataEncode.setLock(dataEncoderWorker.getLock());
					
					dataEncoderCount++;
					liveStreamTranscoder.notifySessionDataEncodeCreate(sessionDataEncode);
				}
	
				// Every enabled destination gets a sort adder, even one with no video, audio or
				// data section.
				TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
				sortAdderWorkers.put(destination.getName(), sortAdderWorker);
			}
			
			// when all destinations share one pixel format, the decoder outputs that format
			if (destinationFourCC.size() == 1)
			{
				// The set holds exactly one element here; the loop just takes it.
				int fourcc = -1;
				Iterator<Integer> i = destinationFourCC.iterator();
				while(i.hasNext())
				{
					fourcc = i.next().intValue();
					break;
				}
				if (fourcc == 842094158) // NV12 -> YV12
					fourcc = 842094169;
				transcoderStream.getSource().getVideo().setFourcc(fourcc);
			}
			
			TranscoderStreamSource source = transcoderStream.getSource();
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			TranscoderStreamSourceAudio sourceAudio = source.getAudio();
				
			// The buffer counts and the true-encode and pass-through counts are set before any
			// worker's init runs.
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
	
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
			
			// Without a video encoder or a source video section, no decoder or scaler exists, and
			// handlePacket drops video packets without counting them.
			if (videoEncoderCount > 0 && sourceVideo != null)
			{
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				videoScalerWorker.setMultiThreadScaler(multiThreadScaler);
				videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
			}
			
			// Likewise, audio packets are dropped when no destination encodes audio or the source
			// has no audio section.
			if (audioEncoderCount > 0 && sourceAudio != null)
			{
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
			}
	
			// Second pass: now that the decoders exist, each destination's workers are initialized
			// and listeners are told the encode sessions are ready.
			l = destinations.iterator();
			while(l.hasNext())
			{
				TranscoderStreamDestination destination = l.next();
				if (!destination.isEnable())
					continue;

				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo != null)
				{
					TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkers.get(destination.getName());
					if (videoEncoderWorker != null)
						videoEncoderWorker.init(liveStreamTranscoder, destinationVideo);
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destination.getName()));
				}
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if (destinationAudio != null)
				{
					TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkers.get(destination.getName());
					if (audioEncoderWorker != null)
						audioEncoderWorker.init(liveStreamTranscoder, destinationAudio);
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destination.getName()));
				}
				TranscoderStreamDestinationData destinationData = destination.getData();
				if (destinationData != null)
				{
					TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkers.get(destination.getName());
					if (dataEncoderWorker != null)
						dataEncoderWorker.init(liveStreamTranscoder, destinationData);
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(destination.getName()));
				}
				
				TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkers.get(destination.getName());
				if (sortAdderWorker != null)
					sortAdderWorker.init(liveStreamTranscoder, destination);
			}
			
			// Only for a Windows service: warns when the source video or any non-pass-through
			// video destination uses implementation 1 or 4.
			boolean isServiceMode = Bootstrap.isRunModeService();
			if (Bootstrap.isNativeWindows() && isServiceMode)
			{	
				if (source.getVideo().getImplementation() == 1)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 50 + 15));
				
				l = destinations.iterator();
				while(l.hasNext())
				{
					TranscoderStreamDestination destination = l.next();
	
					if (!destination.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					
					if (destinationVideo == null)
						continue;
					
					if (destinationVideo.isPassThrough())
						continue;
					
					int implementation = destinationVideo.getDestination().getVideo().getImplementation();
					if (implementation == 1 || implementation == 4)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(41 + 73, "") + destination.getName() + Base64.getChars(-27 - -25, ""));
				}
			}
			
			// Drains any native log lines produced while the workers were initialized.
			doNativeLogging();
	
			// if we are a direct live stream....
			IMediaStream stream = liveStreamTranscoder.getStream();
			// Bitrates can be found this early only when the stream is already attached; otherwise
			// they are learned per packet by calculateBitrate.
			if (stream != null)
				extractStreamInfo(stream);
			
			// Loads every overlay image once before packets arrive; after that
			// checkForOverlayUpdates reloads only changed files.
			loadOverlays();
		}
	}
	
	public String getContextStr()
	{
		return liveStreamTranscoder.getContextStr();
	}
	
	/**
	 * Fetches pending log lines from the native instance and writes each through the logger at its
	 * level. When a line has a context, the placeholder in its text is replaced with the stream
	 * context plus the name registered in logContextMap; for example, contextType 2 and
	 * contextIndex 0 look up key "20".
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, statements);
		if (statements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			Iterator<TranscoderLogStatement> i = statements.iterator();
			while(i.hasNext())
			{
				TranscoderLogStatement statement = i.next();
				
				String statementPrefix = JSON.endsWith("", 115 / 36);
				
				if (statement.contextType >= 0)
				{
					statementPrefix = liveStreamTranscoder.getContextStr();
					
					String contextName = null;
					
					String contextKey = statement.contextType + "" + statement.contextIndex;
					synchronized(logContextMap)
					{
						contextName = logContextMap.get(contextKey);
					}

					if (contextName != null)
					{
						statementPrefix += "" + contextName;
					}
				}
				
				statement.statement = Base64.getChars(53 * 51, "") + statement.statement.replace(Base64.getChars(9 + 7, ""), statementPrefix);
				
				// Levels 1 to 5 map to debug through fatal; a line with any other level is
				// dropped.
				switch(statement.level)
				{
					case 1:
						logger.debug(statement.statement);
						break;
					case 2:
						logger.info(statement.statement);
						break;
					case 3:
						logger.warn(statement.statement);
						break;
					case 4:
						logger.error(statement.statement);
						break;
					case 5:
						logger.fatal(statement.statement);
						break;
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Runs only when sorting is enabled. The sorter is configured before start and made a daemon,
	 * so it cannot keep the JVM alive after shutdown.
	 */
	private final void startPacketSorter()
	{
		boolean isSortPackets = liveStreamTranscoder.isSortPackets();
		if (isSortPackets)
		{
			String name = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(name);
			packetSorter.setName(JSON.endsWith("", -5 - 48)+name);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}

	/**
	 * Each destination is handed the live stream; called once, from whichever of handlePacket or
	 * handleOnMetadata sees the first packet.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		Iterator<TranscoderSessionDestination> l = sessionDestinations.values().iterator();
		while(l.hasNext())
			l.next().init(stream);
	}
	
	private final void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> l = sessionDestinations.values().iterator();
		while(l.hasNext())
			l.next().shutdown();
	}
	
	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> l = sessionDestinations.values().iterator();
		while(l.hasNext())
			l.next().reset();
	}
	
	private final void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> l = sessionDestinations.values().iterator();
		while(l.hasNext())
			l.next().close();
	}
	
	/**
	 * The flag is cleared even when initDestinations throws, so a failed setup is not retried on
	 * later packets.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long absTimecode, boolean remix)
	{
		if (firstMetadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 41 * 37), e);
			}
			
			firstMetadataPending = false;
		}

		// The metadata timecode counts as a data submission for the sorter, like data packets in
		// handlePacket.
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(absTimecode);
		
		calculateBitrate(stream, packet);
			
		encodeOnMetadataPacket(stream, packet, absTimecode, remix);
	}
	
	/**
	 * Returns whether the packet type and codec are handled and logs a one-time warning for
	 * unsupported ones. handlePacket ignores the return value, so the warning is the only effect.
	 * Empty packets (size 0) never warn.
	 */
	private final boolean isSupportedPacket(AMFPacket packet)
	{
		boolean result = false;
		switch (packet.getType())
		{
			// Packet type 9 is video, 8 is audio, and 15 and 18 are data messages, as in the RTMP
			// message types.
			case 9:
			{
				int videoCodec = FLVUtils.getVideoCodec(packet);
				switch(videoCodec)
				{
					case 7:
					case 9:
					case 10:
					case 11:
					case 12:
						result = true;
						break;
					default:
						result = false;
						break;
				}

				if (packet.getSize() > 0 && !result && videoCodecWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 45 * 53)+liveStreamTranscoder.getAppInstance().getContextStr()+JSON.endsWith("", 482 / 86)+FLVUtils.videoCodecToString(videoCodec));
					videoCodecWarned = false;
				}
				break;
			}
			case 8:
			{
				int audioCodec = FLVUtils.getAudioCodec(packet);
				switch(audioCodec)
				{
					case 2:
					case 7:
					case 8:
					case 10:
					case 11:
						result = true;
						break;
					default:
						result = false;
						break;
				}

				if (packet.getSize() > 0 && !result && audioCodecWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 25 * 19)+liveStreamTranscoder.getAppInstance().getContextStr()+JSON.endsWith("", 2 + 2)+FLVUtils.audioCodecToString(audioCodec));
					audioCodecWarned = false;
				}
				break;
			}
			case 15:
			case 18:
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}
	
	/**
	 * Fills in source bitrates from known sources, in order of priority: a pass-through
	 * destination with a numeric bitrate and no bitrate string, then onMetaData data rates, then
	 * RTP track bitrates. For each kind, the first source found wins and later ones are skipped.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean audioBitrateCalculated = false;
		boolean videoBitrateCalculated = false;
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> l = destinations.iterator();
		while(l.hasNext())
		{
			TranscoderStreamDestination destination = l.next();

			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
			// A pass-through destination copies the source, so its configured minimum rate stands
			// in for the source rate.
			if (!videoBitrateCalculated && destinationVideo != null && destinationVideo.isPassThrough())
			{
				String destinationVideoBitrateStr = destinationVideo.getBitrateStr();
				int destinationVideoMinimumDataRate = destinationVideo.getBitrate();
				if (destinationVideoBitrateStr == null && destinationVideoMinimumDataRate > 0)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = destinationVideoMinimumDataRate;
						sourceVideoBitrateAvailable = true;
					}
					
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					videoBitrateCalculated = true;
				}
			}
			
			TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
			if (!audioBitrateCalculated && destinationAudio != null && destinationAudio.isPassThrough())
			{
				String destinationAudioBitrateStr = destinationAudio.getBitrateStr();
				int destinationAudioMinimumDataRate = destinationAudio.getBitrate();
				if (destinationAudioBitrateStr == null && destinationAudioMinimumDataRate > 0)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = destinationAudioMinimumDataRate;
						sourceAudioBitrateAvailable = true;
					}
					
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					audioBitrateCalculated = true;
				}
			}
		}
		
		// The stream's furthest timecode, clamped to 0, is the start time handed to the metadata
		// provider.
		long streamTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (streamTimecode < 0)
			streamTimecode = 0;

		IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
		if (provider != null)
		{
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			provider.onStreamStart(packets, streamTimecode);
			if (packets.size() > 0)
			{
				AMFPacket metaDataPacket = packets.get(0);
				OnMetadataBasic onMetadata = FLVUtils.getOnMetadataData(metaDataPacket);
				if (onMetadata != null)
				{
					if (onMetadata.audiodatarate > 0 && !audioBitrateCalculated)
					{
						synchronized(lock)
						{
							// Metadata rates are multiplied by 1024; for example, an audiodatarate
							// of 128 gives 131072.
							sourceAudioBitrate = (int)(1024 * onMetadata.audiodatarate);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						audioBitrateCalculated = true;
					}
					if (onMetadata.videodatarate > 0 && !videoBitrateCalculated)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(1024 * onMetadata.videodatarate);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						videoBitrateCalculated = true;
					}
				}
			}
		}

		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int bitrate = videoTrack.getBitrate();
				if (bitrate > 0 && !videoBitrateCalculated)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					videoBitrateCalculated = true;
				}
			}

			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int bitrate = audioTrack.getBitrate();
				if (bitrate > 0 && !audioBitrateCalculated)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					audioBitrateCalculated = true;
				}
			}
		}
		
		// Once both rates are known, the per-packet calculator is stopped, so calculateBitrate
		// does nothing from then on.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}

	/**
	 * Feeds each packet to the calculator while it runs. When it finishes, only the rates not
	 * already set are filled in. Listeners are notified after the lock is released, so their
	 * callbacks run without holding it.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		if (bitrateCalculator.isCalculating())
		{
			boolean videoBitrateUpdated = false;
			boolean audioBitrateUpdated = false;
			
			bitrateCalculator.handlePacket(stream, packet);

			if (!bitrateCalculator.isCalculating())
			{
				synchronized(lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						videoBitrateUpdated = true;
					}
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						audioBitrateUpdated = true;
					}
				}
				
				if (videoBitrateUpdated)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (audioBitrateUpdated)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	/**
	 * Main entry point for source packets. It sets up destinations on the first packet, updates
	 * the behind filter and overlays on their timers, records the source codecs, updates the
	 * bitrate estimate, then routes the packet by type.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		isSupportedPacket(packet);
		
		if (firstMetadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 81 - 79), e);
			}
			
			firstMetadataPending = false;
		}
		
		// One wall-clock reading serves as both the filter and overlay timer and the last-received
		// time.
		long systemTimecode = System.currentTimeMillis();
		updateBehindFilter(systemTimecode);
		checkForOverlayUpdates(systemTimecode);
		
		int packetType = packet.getType();
		
		synchronized(lock)
		{
			// The codec announced by the publisher is preferred; the packet's own codec is used
			// only when none is announced and the packet is of the matching type.
			if (sourceAudioCodec == -1)
			{
				int audioCodec = stream.getPublishAudioCodecId();
				if (audioCodec == -1 && packetType == 8)
					audioCodec = FLVUtils.getAudioCodec(packet);
				if (audioCodec != -1)
					sourceAudioCodec = audioCodec;
			}
	
			if (sourceVideoCodec == -1)
			{
				int videoCodec = stream.getPublishVideoCodecId();
				if (videoCodec == -1 && packetType == 9)
					videoCodec = FLVUtils.getVideoCodec(packet);
				if (videoCodec != -1)
					sourceVideoCodec = videoCodec;
			}
		}
		calculateBitrate(stream, packet);
		
		try
		{
			switch (packetType)
			{
				case 8:
					// The sorter is told every packet's timecode, even when no decoder exists to
					// take the packet.
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
					if (audioDecoderWorker != null)
					{
						// The counters and the received time advance only for packets that really
						// reach a decoder, so isSessionActive reflects decoded media.
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(systemTimecode);
						audioDecoderWorker.handlePacket(stream, packet);
					}
					break;
				case 9:
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(systemTimecode);
						videoDecoderWorker.handlePacket(stream, packet);
					}
					break;
				case 15:
				case 18:
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
					encodeDataPacket(stream, packet);
					break;
			}
		}
		catch(Exception e)
		{
			// Any failure while routing is logged with the packet type and swallowed, so one bad
			// packet does not stop the stream.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 124 - 63)+packetType+JSON.endsWith("", 59 - 44), e);
		}
	}
	
	
	/**
	 * Loads the images of all source and destination overlays with the flag set to false; the
	 * timed reload in checkForOverlayUpdates passes true instead.
	 */
	protected void loadOverlays()
	{
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();

		TranscoderStreamSource destinationSource = transcoderStream.getSource();
		if (destinationSource != null)
		{
			TranscoderStreamSourceVideo sourceVideo = destinationSource.getVideo();
			
			if (sourceVideo != null)
			{
				Map<Integer, TranscoderVideoOverlayFrame> overlayImages = sourceVideo.getOverlayImages();
				if (overlayImages != null)
				{
					Iterator<TranscoderVideoOverlayFrame> l = overlayImages.values().iterator();
					while(l.hasNext())
					{
						TranscoderVideoOverlayFrame videoOverlayFrame = l.next();
						videoOverlayFrame.loadImage(appInstance, false);
					}
				}
			}
		}

		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> l = destinations.iterator();
		while(l.hasNext())
		{
			TranscoderStreamDestination destination = l.next();

			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
			if (destinationVideo == null)
				continue;
			
			Map<Integer, TranscoderVideoOverlayFrame> overlayImages = destinationVideo.getOverlayImages();
			if (overlayImages == null)
				continue;
			
			Iterator<TranscoderVideoOverlayFrame> i = overlayImages.values().iterator();
			while(i.hasNext())
			{
				TranscoderVideoOverlayFrame videoOverlayFrame = i.next();
				videoOverlayFrame.loadImage(appInstance, false);
			}
		}
	}
	
	/**
	 * Reloads overlay images whose files changed, at most once per overlayCheckFrequency ms. The
	 * first call only records the time, because loadOverlays has just loaded everything. For
	 * example, with checks at 0 and then 500, 800 and 1500, only 800 and 1500 do work.
	 */
	protected void checkForOverlayUpdates(long systemTimecode)
	{
		if (lastOverlayCheck == -1 || (systemTimecode - lastOverlayCheck) >= overlayCheckFrequency)
		{
			boolean firstUpdate = lastOverlayCheck < 0 ? true : false;
			lastOverlayCheck = systemTimecode;
			WMSLogger logger = null;
			if (logOverlayUpdates)
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			if (firstUpdate)
				return;
			
			if (logger != null)
				logger.info(JSON.endsWith("", 3 * 23));

			IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
			TranscoderStreamSource destinationSource = transcoderStream.getSource();
			if (destinationSource != null)
			{
				TranscoderStreamSourceVideo sourceVideo = destinationSource.getVideo();
				if (sourceVideo != null)
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlayImages = sourceVideo.getOverlayImages();
					if (overlayImages != null)
					{
						Iterator<TranscoderVideoOverlayFrame> l = overlayImages.values().iterator();
						while(l.hasNext())
						{
							TranscoderVideoOverlayFrame videoOverlayFrame = l.next();
							// Frames not flagged for update checks keep their image; a frame is
							// reloaded only when it is flagged and its file changed.
							if (!videoOverlayFrame.isCheckForUpdates())
							{
								if (logger != null)
									logger.info(Base64.getChars(33 * 33, "") + videoOverlayFrame.getImagePath() + Base64.getChars(45 * 21, ""));
								continue;
							}
							boolean isUpdated = videoOverlayFrame.isImageFileUpdated(appInstance);
							if (!isUpdated)
							{
								if (logger != null)
									logger.info(Base64.getChars(319 / 59, "") + videoOverlayFrame.getImagePath() + Base64.getChars(119 + 95, ""));
								continue;
							}
							boolean loadResult = videoOverlayFrame.loadImage(appInstance, true);
							if (logger != null)
								logger.info(JSON.endsWith("", 94 - 93) + videoOverlayFrame.getImagePath() + JSON.endsWith("", 37 - -45) + loadResult);
							// A frame is registered again under its index only after a successful
							// load, so a failed reload leaves the previous image in use.
							if (loadResult)
								sourceVideo.addOverlay(videoOverlayFrame.getIndex(), videoOverlayFrame);
						}
					}
				}
			}
			
			List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
			Iterator<TranscoderStreamDestination> l = destinations.iterator();
			while(l.hasNext())
			{
				TranscoderStreamDestination destination = l.next();

				if (destination == null)
					continue;
				
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo == null)
					continue;
				
				Map<Integer, TranscoderVideoOverlayFrame> overlayImages = destinationVideo.getOverlayImages();
				if (overlayImages == null)
					continue;
				
				Iterator<TranscoderVideoOverlayFrame> i = overlayImages.values().iterator();
				while(i.hasNext())
				{
					TranscoderVideoOverlayFrame videoOverlayFrame = i.next();
					if (!videoOverlayFrame.isCheckForUpdates())
					{
						if (logger != null)
							logger.info(JSON.endsWith("", 8 + 39) + destination.getName() + "" + videoOverlayFrame.getImagePath() + JSON.endsWith("", 25 * 63));
						continue;
					}
					boolean isUpdated = videoOverlayFrame.isImageFileUpdated(appInstance);
					if (!isUpdated)
					{
						if (logger != null)
							logger.info(JSON.endsWith("", 1215 / 248) + destination.getName() + "" + videoOverlayFrame.getImagePath() + JSON.endsWith("", 106 + 106));
						continue;
					}
					boolean loadResult = videoOverlayFrame.loadImage(appInstance, true);
					if (logger != null)
						logger.info(JSON.endsWith("", 82 + 4) + destination.getName() + "" + videoOverlayFrame.getImagePath() + JSON.endsWith("", -44 - 39) + loadResult);
					if (loadResult)
						destinationVideo.addOverlay(videoOverlayFrame.getIndex(), videoOverlayFrame);
				}
			}

			if (logger != null)
				logger.info(JSON.endsWith("", 123 + 111));
		}
	}

	/**
	 * Snapshot of the behind state, copied under the lock so the three values are consistent with
	 * one another.
	 */
	public class TranscocderSesssionBehindData
	{
		public long offset = 0;
		public int videoFilter = 0;
		public int audioFilter = 0;
	}
	
	public TranscocderSesssionBehindData getBehindData()
	{
		TranscocderSesssionBehindData d = new TranscocderSesssionBehindData();
		synchronized(lock)
		{
			d.offset = behindAverage;
			d.videoFilter = videoBehindFilter;
			d.audioFilter = audioBehindFilter;
		}
		return d;
	}

	// determining if we're behind ...
	protected void updateBehindFilter(long systemTimecode)
	{
		// Samples lag about once a second. The update time advances even when the filter is
		// disabled, so the disabled check costs nothing on most packets.
		if (lastBehindUpdate < 0 || (systemTimecode - lastBehindUpdate) > behindUpdateInterval)
		{
			lastBehindUpdate = systemTimecode;

			if (behindFilterDisabled)
				return;
			
			long oldestSubmitTimecode = Long.MAX_VALUE;
			TranscoderAMFPacketHolder session;
	 	 	 	 		
			// Lag is measured from the oldest queued packet at the head of the video or audio
			// queue, using the system time at which it was queued.
			session = sessionVideo.peekPacket();
			if (session != null && session.systime < oldestSubmitTimecode)
				oldestSubmitTimecode = session.systime;
			session = sessionAudio.peekPacket();
			if (session != null && session.systime < oldestSubmitTimecode)
				oldestSubmitTimecode = session.systime;

			long behind = 0;
			if (behindCycling)
			{
				if (behindCycleStart < 0)
					behindCycleStart = systemTimecode;
				
				boolean logCycle = false;
				if (systemTimecode - behindCycleStart > behindCycleInterval)
				{
					behindCycleStart = systemTimecode;
					behindCycleCount++;
					logCycle = true;
				}
				
				// Steps 0 to 6 rise from no lag up to the audio-off threshold, steps 7 to 10 fall
				// back down, and the eleventh step wraps to 0.
				switch(behindCycleCount%11)
				{
					case 0:
						behind = 0;
						break;
					case 1:
						behind = behindSkip1Threshold;
						break;
					case 2:
						behind = behindSkip2Threshold;
						break;
					case 3:
						behind = behindSkip4Threshold;
						break;
					case 4:
						behind = behindKeyOnlyThreshold;
						break;
					case 5:
						behind = behindOffThreshold;
						break;
					case 6:
						behind = behindAudioOffThreshold;
						break;
					case 7:
						behind = behindKeyOnlyThreshold;
						break;
					case 8:
						behind = behindSkip4Threshold;
						break;
					case 9:
						behind = behindSkip2Threshold;
						break;
					case 10:
						behind = behindSkip1Threshold;
						break;
				}
				
				if (logCycle)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars(115 + 15, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.endsWith("", 33 * 23)+behind);
			}
			else
			{
				// An empty queue means no lag. Otherwise, for example, a head packet queued at
				// 97000 when now is 100000 gives behind = 3000.
				if (oldestSubmitTimecode == Long.MAX_VALUE) // no packets in queue
					behind = 0;
				else
					behind = systemTimecode - oldestSubmitTimecode;
			}
				
			long behind_temp = behind;  // used for logging
			
			int newVideoBehindFilter = BEHINDFILTER_VIDEO_ALL;
			int newAudioBehindFilter = BEHINDFILTER_AUDIO_ALL;
			synchronized(lock)
			{
				// Writes the sample into the ring and replaces the oldest one in the running sum
				// once the ring is full. For example, the 12th sample (count 11) overwrites slot
				// 1, and the value it replaces is subtracted first.
				int idx = (int)(behindSampleCount % behindWindow.length);
				if (behindSampleCount >= behindWindow.length)
					behindWindowSum -= behindWindow[idx];
				
				behindWindowSum += behind;
				behindWindow[idx] = behind;
				behindSampleCount++;
				
				// Leaves the method during the first 10 samples, before any filter change or reset
				// check. Filtering therefore starts only from the 11th sample, with a full window.
				if (behindSampleCount <= behindWindow.length)
					return;
				
				behindAverage = behindWindowSum/behindWindow.length;
				if (logBehindFilter)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 23 * 31)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.getChars(-80 + 92, "")+behind_temp+Base64.getChars(60 - -48, "")+behindAverage);
				
				// Picks the most severe video level the average reaches. For example, an average
				// of 3600 with the default thresholds is at least 3500 but below 5000, so it gives
				// SKIP2FRAME.
				if (behindOffThreshold > 0 && behindAverage >= behindOffThreshold)
					newVideoBehindFilter = BEHINDFILTER_VIDEO_OFF;
				else if (behindKeyOnlyThreshold > 0 && behindAverage >= behindKeyOnlyThreshold)
					newVideoBehindFilter = BEHINDFILTER_VIDEO_KEYONLY;
				else if (behindSkip4Threshold > 0 && behindAverage >= behindSkip4Threshold)
					newVideoBehindFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (behindSkip2Threshold > 0 && behindAverage >= behindSkip2Threshold)
					newVideoBehindFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (behindSkip1Threshold > 0 && behindAverage >= behindSkip1Threshold)
					newVideoBehindFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
				
				// Audio has only two states; with the defaults it turns off from an average of
				// 12000.
				if (behindAudioOffThreshold > 0 && behindAverage >= behindAudioOffThreshold)
					newAudioBehindFilter = BEHINDFILTER_AUDIO_OFF;
			}

		    // Decoder and encoder settings are pushed only on a change of level. OFF and KEYONLY
		    // act through the decoder filter; the skip levels keep full decoding and tell each
		    // encode how many frames to skip. SKIP4FRAME has the value 3 but sets a skip count of
		    // 4.
		    if (newVideoBehindFilter != videoBehindFilter)
		    {
		 	    switch(newVideoBehindFilter)
			    {
			    	case BEHINDFILTER_VIDEO_OFF:
			    		sessionVideo.setDecoderFilter(255);
			    		setEncodeSkipFrames(0);
			    		break;
			    	case BEHINDFILTER_VIDEO_KEYONLY:
			    		sessionVideo.setDecoderFilter(1);
			    		setEncodeSkipFrames(0);
			    		break;
			    	case BEHINDFILTER_VIDEO_SKIP4FRAME:
			    		sessionVideo.setDecoderFilter(0);
			    		setEncodeSkipFrames(4);
			    		break;
			    	case BEHINDFILTER_VIDEO_SKIP2FRAME:
			    		sessionVideo.setDecoderFilter(0);
			    		setEncodeSkipFrames(2);
			    		break;
			    	case BEHINDFILTER_VIDEO_SKIP1FRAME:
			    		sessionVideo.setDecoderFilter(0);
			    		setEncodeSkipFrames(1);
			    		break;
			    	case BEHINDFILTER_VIDEO_ALL:
			    		sessionVideo.setDecoderFilter(0);
			    		setEncodeSkipFrames(0);
			    		break;
			    }
			    
			    // The change is logged only after video has flowed, so start-up changes on a
			    // stream without video stay silent.
			    if (getMediaPacketsVideoProcessed() > 0)
			    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 1626 / 234) + liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName() + Base64.getChars(49 * 33, "") + behindVideoFilterToString(newVideoBehindFilter));
			    videoBehindFilter = newVideoBehindFilter;
		    }

		    if (newAudioBehindFilter != audioBehindFilter)
		    {
		 	    switch(newAudioBehindFilter)
			    {
			    	case BEHINDFILTER_AUDIO_OFF:
			    		sessionAudio.setDecoderFilter(255);
			    		break;
			    	case BEHINDFILTER_AUDIO_ALL:
			    		sessionAudio.setDecoderFilter(0);
			    		break;
			    }
			    
			    if (getMediaPacketsAudioProcessed() > 0)
			    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 15 * 37) + liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName() + JSON.endsWith("", 144 / 33) + behindAudioFilterToString(newAudioBehindFilter));
			    audioBehindFilter = newAudioBehindFilter;
		    }
		    
		    if (resetOnFilterLevel != -1)
		    {
		    	// After a reset is requested, a cooldown of resetOnFilterTimeout ms must pass
		    	// before another one can start.
		    	if (resetOnFilterStart >= 0)
		    	{
		    		if (systemTimecode - resetOnFilterStart > resetOnFilterTimeout)
		    			resetOnFilterStart = -1;
		    	}
		    	
		    	if (!resetDecoder.get())
		    	{
			    	// Requests a decoder reset when no request is pending, no cooldown is running,
			    	// and the video level has reached resetOnFilterLevel. For example, with level
			    	// 4 (KEYONLY), reaching KEYONLY or OFF raises the flag, and the default
			    	// cooldown is 30000 ms.
			    	if (resetOnFilterStart >= 0 || videoBehindFilter < resetOnFilterLevel)
			    		;
			    	else
			    	{
			    		resetDecoder.set(true);
			    		resetOnFilterStart = systemTimecode;
			    		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars(-17 - -44, "") + liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName() + JSON.endsWith("", 111 + 122));
			    	}
		    	}
		    }
		}
	}
	
	/**
	 * Applies one skip count to every video encode session in the session video's list.
	 */
	private final void setEncodeSkipFrames(int count)
	{
		Iterator<TranscoderSessionVideoEncode> l = sessionVideo.getEncodes().iterator();
		while(l.hasNext())
		{
			TranscoderSessionVideoEncode encode = l.next();
			encode.setSkipFrameCount(count);
		}
	}
	
	/**
	 * Readable name for a video filter level, used in logs; values outside the known levels get
	 * the default text.
	 */
	public String behindVideoFilterToString(int filter)
	{
		String result = JSON.endsWith("", 63 * 57);
		switch(filter)
		{
			case BEHINDFILTER_VIDEO_ALL:
				result = Base64.getChars(25 * 13, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				result = JSON.endsWith("", 7 * 21);
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				result = Base64.getChars(39 - 34, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				result = JSON.endsWith("", 7 - 15);
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				result = JSON.endsWith("", 49 * 43);
				break;
			case BEHINDFILTER_VIDEO_OFF:
				result = Base64.getChars(4 + 101, "");
				break;
		}
		return result;
	}
	
	public String behindAudioFilterToString(int filter)
	{
		String result = JSON.endsWith("", 56 + 59);
		switch(filter)
		{
			case BEHINDFILTER_AUDIO_ALL:
				result = Base64.getChars(-58 - -30, "");
				break;
			case BEHINDFILTER_AUDIO_OFF:
				result = JSON.endsWith("", 747 / 182);
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Sends onMetaData to every active data encoder as pass-through; inactive encoders skip it.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long absTimecode, boolean remix)
	{
		Iterator<TranscoderWorkerDataEncoder> l = dataEncoderWorkers.values().iterator();
		while(l.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = l.next();
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughOnMetadataPacket(packet, absTimecode, remix);
		}
	}

	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		Iterator<TranscoderWorkerDataEncoder> l = dataEncoderWorkers.values().iterator();
		while(l.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = l.next();
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughPacket(packet);
		}
	}
	
	/**
	 * Deactivates every worker: decoders first, then the scaler, then the encoders, then the sort
	 * adders. A worker whose deactivate returns false is destroyed at once; the others are kept as
	 * pending. When waitForAllWorkers is true, it polls them and destroys each one as it stops
	 * running, until none remain or waitForShutdownTimeout passes. It returns false and appends
	 * the ones still running to pendingWorkers. When waitForAllWorkers is false, pending workers
	 * are neither destroyed nor reported, and it returns true.
	 */
	public boolean shutdownWorkers(boolean waitForAllWorkers, List<ITranscoderWorker> pendingWorkers)
	{
		boolean result = true;

		List<ITranscoderWorker> localPendingWorkers = new ArrayList<ITranscoderWorker>();
		
		Iterator<? extends ITranscoderWorker> l = null;
		ITranscoderWorker tw;
		
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				localPendingWorkers.add(videoDecoderWorker);
			else
				videoDecoderWorker.destroy();
		}
		
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				localPendingWorkers.add(videoScalerWorker);
			else
				videoScalerWorker.destroy();
		}
		
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				localPendingWorkers.add(audioDecoderWorker);
			else
				audioDecoderWorker.destroy();
		}
		
		l = videoEncoderWorkers.values().iterator();
		while(l.hasNext())
		{
			tw = l.next();
			if (tw.deactivate())
				localPendingWorkers.add(tw);
			else
				tw.destroy();
		}

		l = audioEncoderWorkers.values().iterator();
		while(l.hasNext())
		{
			tw = l.next();
			if (tw.deactivate())
				localPendingWorkers.add(tw);
			else
				tw.destroy();
		}
		
		l = dataEncoderWorkers.values().iterator();
		while(l.hasNext())
		{
			tw = l.next();
			if (tw.deactivate())
				localPendingWorkers.add(tw);
			else
				tw.destroy();
		}
		
		l = sortAdderWorkers.values().iterator();
		while(l.hasNext())
		{
			tw = l.next();
			if (tw.deactivate())
				localPendingWorkers.add(tw);
			else
				tw.destroy();
		}

		if (waitForAllWorkers && localPendingWorkers.size() > 0)
		{
			long startTime = System.currentTimeMillis();
			long endTime = startTime;
			while(true)
			{
				// The loop walks a copy because finished workers are removed from the list while
				// it runs.
				List<ITranscoderWorker> twTemp = new ArrayList<ITranscoderWorker>();
				twTemp.addAll(localPendingWorkers);
				
				Iterator<ITranscoderWorker> i = twTemp.iterator();
				while(i.hasNext())
				{
					tw = i.next();
					if (!tw.isRunning())
					{
						localPendingWorkers.remove(tw);
						tw.destroy();
					}
				}
				
				endTime = System.currentTimeMillis();
				if (endTime - startTime > waitForShutdownTimeout)
					break;
				
				if (localPendingWorkers.size() > 0)
				{
					try
					{
						// Sleeps 1 ms between polls; an interrupt simply leads to the next poll.
						Thread.sleep(1);
					}
					catch (Exception e)
					{
					}
				}
				else
					break;
			}
			
			if (endTime - startTime > waitForShutdownTimeout)
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.getChars(387 / 119, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.getChars(245 / 56, "")+waitForShutdownTimeout);
			
			if (localPendingWorkers.size() > 0)
			{
				result = false;
				Iterator<ITranscoderWorker> i = localPendingWorkers.iterator();
				while(i.hasNext())
				{
					ITranscoderWorker worker = i.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.getChars(98 + 9, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.getChars(265 / 49, "")+worker.getContextStr());
				}
				
				if (pendingWorkers != null)
					pendingWorkers.addAll(localPendingWorkers);
			}
		}

		return result;
	}
	
	/**
	 * For the source and each destination whose video or audio asks for it, writes a stop entry
	 * with status 200 and the stream name.
	 */
	private final void logStopStatus()
	{
		TranscoderStreamSource source = transcoderStream.getSource();
		
		if (source.getVideo() != null && source.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.getChars(624 / 144, ""), "", 200, liveStreamTranscoder.getStreamName());

		if (source.getAudio() != null && source.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.endsWith("", 13 * 7), "", 200, liveStreamTranscoder.getStreamName());
			

		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> l = destinations.iterator();
		while(l.hasNext())
		{
			TranscoderStreamDestination destination = l.next();
		
			if (destination.getVideo() != null && destination.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.getChars(148 / 36, "") + destination.getName() + Base64.getChars(41 - 35, ""), null, JSON.endsWith("", 63 * 45), "", 200, liveStreamTranscoder.getStreamName());
			
			if (destination.getAudio() != null && destination.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.getChars(52 + 78, "") + destination.getName() + JSON.endsWith("", -50 - 46), null, Base64.getChars(45 * 17, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
		
	}
	
	/**
	 * Asks every destination to reset; a failure is logged and not rethrown.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars(55 * 3, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 125 - 84), e);
		}
	}
	
	/**
	 * Closes every destination; a failure is logged and not rethrown.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 71 + 59)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 23 - 5), e);
		}
	}
	
	/**
	 * Background cleanup for workers still running after shutdownWorkers gave up. It frees the
	 * outer session's native instance only if all of them finish within delayedShutdownTimeout.
	 */
	class DelayedTranscoderShutdown extends Thread
	{
		List<ITranscoderWorker> pendingWorkers = null;
		String sessionName = JSON.endsWith("", 723 / 185);
		
		@Override
		public void run()
		{
			Iterator<ITranscoderWorker> i;
			ITranscoderWorker worker;
			
			long startTime = System.currentTimeMillis();
			long endTime = startTime;
			// Polls every 250 ms, destroying each worker as soon as it stops running; the copy
			// allows removal during the loop.
			while(true)
			{
				List<ITranscoderWorker> twTemp = new ArrayList<ITranscoderWorker>();
				twTemp.addAll(pendingWorkers);
				
				i = twTemp.iterator();
				while(i.hasNext())
				{
					worker = i.next();
					if (!worker.isRunning())
					{
						pendingWorkers.remove(worker);
						worker.destroy();
					}
				}
				
				endTime = System.currentTimeMillis();
				if (endTime - startTime > delayedShutdownTimeout)
					break;
				
				if (pendingWorkers.size() > 0)
				{
					try
					{
						Thread.sleep(250);
					}
					catch (Exception e)
					{
					}
				}
				else
					break;
			}
			
			// The native instance is freed only once no worker is left, since a running worker may
			// still be using it.
			if (pendingWorkers.size() <= 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars(122 - 31, "")+sessionName+Base64.getChars(159 / 34, ""));
				try
				{
					if (nativeObj != 0)
						nativeSession.destroyInstance(nativeObj);
					nativeObj = 0;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 32 + 99)+sessionName+JSON.endsWith("", 3 + 89), e);
				}
			}
			else if (endTime - startTime > delayedShutdownTimeout)
			{
				// On timeout, the native instance is left in place and each worker still running
				// is logged by its context.
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars(52 + 93, "")+sessionName+Base64.getChars(4 + 89, "")+delayedShutdownTimeout);
				i = pendingWorkers.iterator();
				while(i.hasNext())
				{
					worker = i.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.getChars(52 - 40, "")+sessionName+JSON.endsWith("", 100 + 113)+ worker.getContextStr());
				}
			}
		}
	}
	
	/**
	 * Tears down in order: sorter, destinations, workers, then native instance. Each step catches
	 * its own failure so the later steps still run. If any worker outlives waitForShutdownTimeout,
	 * or shutdownWorkers throws, the native instance is freed later by a DelayedTranscoderShutdown
	 * daemon thread.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars(-48 - 4, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
		logStopStatus();
		try
		{
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 994 / 238), e);
		}
		try
		{
			shutdownDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(10 + 80, ""), e);
		}
		boolean cleanlyStopped = false;
		List<ITranscoderWorker> pendingWorkers = new ArrayList<ITranscoderWorker>();
		try
		{
			cleanlyStopped = shutdownWorkers(true, pendingWorkers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars(47 * 45, ""), e);
		}
		
		// Safe to free at once here, because every worker has been destroyed.
		if (cleanlyStopped)
		{
			try
			{
				if (nativeObj != 0)
					nativeSession.destroyInstance(nativeObj);
				nativeObj = 0;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 61 * 55), e);
			}
		}
		else
		{
			DelayedTranscoderShutdown delayedTranscoderShutdown = new DelayedTranscoderShutdown();
			delayedTranscoderShutdown.pendingWorkers = pendingWorkers;
			delayedTranscoderShutdown.sessionName = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
			delayedTranscoderShutdown.setDaemon(true);
			delayedTranscoderShutdown.start();
		}
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}
	
	/**
	 * Encoder map accessors lock the map itself and return copies, so callers can iterate without
	 * holding the lock.
	 */
	public void putVideoEncoderWorker(String destName, TranscoderWorkerVideoEncoder worker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(destName, worker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destName)
	{
		TranscoderWorkerVideoEncoder result = null;
		synchronized(videoEncoderWorkers)
		{
			result = videoEncoderWorkers.get(destName);
		}
		return result;
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destName)
	{
		TranscoderWorkerVideoEncoder result = null;
		synchronized(videoEncoderWorkers)
		{
			result = videoEncoderWorkers.remove(destName);
		}
		return result;
	}
	
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> result = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			result.addAll(videoEncoderWorkers.keySet());
		}
		return result;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> result = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			result.addAll(videoEncoderWorkers.values());
		}
		return result;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destName)
	{
		TranscoderWorkerDataEncoder result = null;
		synchronized(dataEncoderWorkers)
		{
			result = dataEncoderWorkers.get(destName);
		}
		return result;
	}
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String destName)
	{
		TranscoderWorkerSortAdder result = null;
		synchronized(sortAdderWorkers)
		{
			result = sortAdderWorkers.get(destName);
		}
		return result;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> result = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			result.addAll(dataEncoderWorkers.values());
		}
		return result;
	}
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> result = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkers)
		{
			result.addAll(sortAdderWorkers.values());
		}
		return result;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> result = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			result.addAll(audioEncoderWorkers.values());
		}
		return result;
	}

	public TranscoderSessionDestination getSessionDestination(String destName)
	{
		TranscoderSessionDestination result = null;
		synchronized(sessionDestinations)
		{
			result = sessionDestinations.get(destName);
		}
		return result;
	}
	
	public TranscoderSessionDestination removeSessionDestination(String destName)
	{
		TranscoderSessionDestination result = null;
		synchronized(sessionDestinations)
		{
			result = sessionDestinations.remove(destName);
		}
		return result;
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> result = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			result.addAll(sessionDestinations.keySet());
		}
		return result;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> result = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			result.addAll(sessionDestinations.values());
		}
		return result;
	}

	public long getNativeObj()
	{
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}
	
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}
	
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	/**
	 * Returns -1 until a bitrate is learned; isSourceVideoBitrateAvailable tells a real value from
	 * the default.
	 */
	public long getSourceVideoBitrate()
	{
		long result = -1;
		synchronized(lock)
		{
			result = sourceVideoBitrate;
		}
		return result;
	}

	public long getSourceAudioBitrate()
	{
		long result = -1;
		synchronized(lock)
		{
			result = sourceAudioBitrate;
		}
		return result;
	}
	
	public boolean isSourceVideoBitrateAvailable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = sourceVideoBitrateAvailable;
		}
		return result;
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = sourceAudioBitrateAvailable;
		}
		return result;
	}

	public int getSourceAudioCodec()
	{
		int sourceAudioCodec = -1;
		synchronized(lock)
		{
			sourceAudioCodec = this.sourceAudioCodec;
		}
		return sourceAudioCodec;
	}

	public int getSourceVideoCodec()
	{
		int sourceVideoCodec = -1;
		synchronized(lock)
		{
			sourceVideoCodec = this.sourceVideoCodec;
		}
		return sourceVideoCodec;
	}
	
	/**
	 * Registers the name that doNativeLogging adds to native log lines; the key must be
	 * contextType followed by contextIndex, joined with no separator.
	 */
	public void addLogContextMap(String key, String name)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, name);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		long result = 0;
		synchronized(lock)
		{
			result = mediaPacketsAudioProcessed;
		}
		return result;
	}
	
	/**
	 * Increments and returns the new count under the lock, so concurrent callers each get a
	 * distinct value.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		long result = 0;
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			result = mediaPacketsAudioProcessed;
		}
		return result;
	}
	
	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		long result = 0;
		synchronized(lock)
		{
			result = mediaPacketsVideoProcessed;
		}
		return result;
	}
	
	public long incMediaPacketsVideoProcessed()
	{
		long result = 0;
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			result = mediaPacketsVideoProcessed;
		}
		return result;
	}
	
	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}

	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}

	public void touchMediaPacketsReceived(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		long result = -1;
		synchronized(lock)
		{
			result = mediaPacketsLastReceivedTimecode;
		}
		return result;
	}
	
	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * Active only when a media packet reached a decoder within sessionActiveTimeout ms. For
	 * example, with the last packet at 10000, a check at 10400 is active and one at 10600 is not.
	 * Before any packet the session is never active.
	 */
	public boolean isSessionActive(long systemTimecode)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			return (systemTimecode - mediaPacketsLastReceivedTimecode) <= sessionActiveTimeout;
		}
	}
	
	public long getSessionActiveTimeout()
	{
		long result = 0;
		synchronized(lock)
		{
			result = sessionActiveTimeout;
		}
		return result;
	}
	
	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}
	
	public int getDestinationCount()
	{
		int result = 0;
		synchronized(sessionDestinations)
		{
			result = sessionDestinations.size();
		}
		return result;
	}

	// counts per destination: [0] audio only, [1] video only, [2] audio and video
	public int[] getEncoderCounts()
	{
		// The destination names are copied first, so the worker lookups below run without holding
		// the lock over the whole loop.
		int[] result = new int[3];
		List<String> destNames = new ArrayList<String>();
		synchronized(sessionDestinations)
		{
			destNames.addAll(sessionDestinations.keySet());
		}

		ITranscoderWorker tawTemp;
		ITranscoderWorker tvwTemp;
		Iterator<String> l = destNames.iterator();
		while(l.hasNext())
		{
			String destName = l.next();
			
			tawTemp = null;
			tvwTemp = null;
			
			// Each destination is looked up by name in the audio and video encoder maps, while
			// holding the sessionDestinations monitor.
			synchronized(sessionDestinations)
			{
				tawTemp = (ITranscoderWorker)audioEncoderWorkers.get(destName);
				tvwTemp = (ITranscoderWorker)videoEncoderWorkers.get(destName);
			}

			boolean isAEnc = false;
			if (tawTemp != null)
				isAEnc = tawTemp.isEncoderInUse();

			boolean isVEnc = false;
			if (tvwTemp != null)
				isVEnc = tvwTemp.isEncoderInUse();
					
			// A destination with audio and video encoders both in use counts in slot 2, one with
			// only audio in slot 0, and one with only video in slot 1. A destination with neither
			// is not counted.
			if (isAEnc && isVEnc)
				result[2]++;
			else if (isAEnc)
				result[0]++;
			else if (isVEnc)
				result[1]++;
		}

		return result;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}

	public int getMaxPacketsWaiting()
	{
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int maxPacketsWaiting)
	{
		this.maxPacketsWaiting = maxPacketsWaiting;
	}
	
	/**
	 * Collects the publisher of each destination that has one; destinations without a publisher
	 * are skipped.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> result = new ArrayList<Publisher>();
		List<TranscoderSessionDestination> liveStreamTranscoderDestinations = getSessionDestinations();
		if (liveStreamTranscoderDestinations != null)
		{
			Iterator<TranscoderSessionDestination> i = liveStreamTranscoderDestinations.iterator();
			while(i.hasNext())
			{
				TranscoderSessionDestination dest = i.next();
				Publisher publisher = dest.getPublisher();
				if (publisher == null)
					continue;
				result.add(publisher);
			}
		}
		return result;
	}
	
	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}
	
	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}
	
	/**
	 * Raises or clears the reset request that updateBehindFilter also raises.
	 */
	public void setResetDecoder(boolean reset)
	{
		resetDecoder.set(reset);
	}
	
	/**
	 * Reads and clears the request in one atomic step, so each request is seen by only one caller.
	 */
	public boolean getAndClearResetDecoder()
	{
		return resetDecoder.getAndSet(false);
	}
}
