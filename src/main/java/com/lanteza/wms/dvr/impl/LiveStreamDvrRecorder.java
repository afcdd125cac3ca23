/*
 * Records a live stream into DVR chunks by feeding each packet to a DvrPacketHandler, which calls
 * back into this same object through the IDvrPacketWriter methods startChunk, addToChunk and
 * endChunk. startChunk creates the pending audio, video and data holders, and addToChunk routes
 * holders into them by type and settles their start timecodes. endChunk checks the resulting
 * durations against length and audio/video drift limits, passes all three holders to the DVR
 * manager and clears them. init reads tuning values from the properties and copies them into the
 * handler, and a stream reset builds a new handler with the same settings. Packets and metadata
 * are ignored while the license holder is not valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;
	private static boolean debugLogging=false;
	
	/**
	 * Used by endChunk: 0 logs every stored chunk; otherwise logging stops once chunkLogCount
	 * exceeds the limit, so a limit of 10 gives 11 lines (counts 0 through 10).
	 */
	private int chunkLogLimit = 10;
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;		
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;	
	private int maxSaveHolderSize = 500;	// max number of holders to keep in your save holder
	private int maxChunkAudioCount = 1000;
	/**
	 * In endChunk, a computed audio or video duration above this value marks that timecode
	 * invalid, and the duration is then recomputed from the packet durations.
	 */
	private int maxChunkDurationMs = 60000;
	/**
	 * Largest allowed gap between the audio end time and the chunk's closing video timecode; a
	 * larger gap marks both media durations invalid.
	 */
	private int maxAvDriftMs = 500;
	/**
	 * A negative value removes the cap on timecode adjustment warnings.
	 */
	private int maxTimecodeWarnings = 30;
	/**
	 * Counts the adjustment warnings logged; resetStream does not clear it, so the cap applies
	 * across resets.
	 */
	private int timecodeAdjustmentCount = 0;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	/**
	 * Only logged when positive; otherwise it is just handed to the packet handler.
	 */
	private int packetSortTime = 0;
	
	/**
	 * Replaced by a new instance in internalResetStream, which drops whatever the old handler was
	 * buffering.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();		
	private int chunkLogCount = 0;
	
	/**
	 * The handler writes chunks back through this reference, so the chunk callbacks land on this
	 * recorder.
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * The pending holders are null between chunks: startChunk creates them, and endChunk and
	 * resetStream set them back to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Makes the codec summary log only at the first endChunk; resets do not set it again.
	 */
	private boolean codecLogPending = true;

	private LicenseHolder licenseHolder = new LicenseHolder();

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	/**
	 * Calls the base init first, then reads each tuning field from the recorder properties. The
	 * current field value is the default, so a missing property keeps the initialiser's value.
	 */
	@Override
	public void init(String recorderName, String streamName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		super.init(recorderName, streamName, appInstance, dvrRecorderItem);
		
		WMSProperties props = getProperties();
		
		this.chunkLogLimit = props.getPropertyInt(Base64.getChars(21 - -61, ""), chunkLogLimit);
		this.packetSortTime = props.getPropertyInt(JSON.endsWith("", 48 + 76), this.packetSortTime); 
		this.chunkDurationMinimum = props.getPropertyInt(Base64.getChars(703 / 194, ""), this.chunkDurationMinimum);
		this.packetDurationMaximum = props.getPropertyInt(Base64.getChars(853 / 252, ""), this.packetDurationMaximum);
		this.chunkTargetDuration = props.getPropertyInt(JSON.endsWith("", 206 / 55), this.chunkTargetDuration);
		this.waitForCodecTime = props.getPropertyInt(JSON.endsWith("", 52 - 12), this.waitForCodecTime);
		this.maxSaveHolderSize = props.getPropertyInt(Base64.getChars(33 * 53, ""), this.maxSaveHolderSize);
		this.maxChunkAudioCount = props.getPropertyInt(Base64.getChars(396 / 90, ""), this.maxChunkAudioCount);
		this.maxChunkDurationMs = props.getPropertyInt(Base64.getChars(58 + 79, ""), this.maxChunkDurationMs);
		this.maxAvDriftMs = props.getPropertyInt(JSON.endsWith("", 47 * 49), this.maxAvDriftMs);
		this.maxTimecodeWarnings = props.getPropertyInt(Base64.getChars(114 - 102, ""), this.maxTimecodeWarnings);

		// If audio and video are both disabled, an error is logged but init still completes.
		this.canRecordAudio = props.getPropertyBoolean(Base64.getChars(95 + 119, ""), this.canRecordAudio);
		this.canRecordVideo = props.getPropertyBoolean(Base64.getChars(-18 - -10, ""), this.canRecordVideo);
		this.canRecordData = props.getPropertyBoolean(Base64.getChars(43 * 15, ""), this.canRecordData);

		if (!this.canRecordAudio && !this.canRecordVideo)
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(651 / 160, ""), getContextStr()));

		// Raw packet debugging stays on only when its flag is set and, if a stream pattern is
		// given, the recorder name matches that pattern.
		String debugRecordStream = props.getPropertyStr(Base64.getChars(19 * 37, ""), null);
		this.debugRawPackets = props.getPropertyBoolean(Base64.getChars(-15 - 12, ""), this.debugRawPackets);
		if (this.debugRawPackets && !StringUtils.isEmpty(debugRecordStream))
		{
			this.debugRawPackets = matchesRecordPattern(recorderName, debugRecordStream);
		}
		
		this.debugRawPacketLimit = props.getPropertyInt(JSON.endsWith("", 58 - -52), this.debugRawPacketLimit);
		this.debugTossedHolders = props.getPropertyBoolean(JSON.endsWith("", 237 / 58), this.debugTossedHolders);

		// Two property lookups feed chunkBreakOnPts, and the second uses the first's result as its
		// default, so the second key wins when both are present.
		this.chunkBreakOnPts = props.getPropertyBoolean(JSON.endsWith("", -29 - 58), this.chunkBreakOnPts);
		this.chunkBreakOnPts = props.getPropertyBoolean(Base64.getChars(42 + 30, ""), this.chunkBreakOnPts);
		
		this.audioGroupCount = props.getPropertyInt(JSON.endsWith("", 32 + 89), this.audioGroupCount);
		
		// Must run after every field is read, because it copies the current values into the
		// handler.
		applyHandlerSettings();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		if (this.packetSortTime > 0)
			logger.info(JSON.endsWith("", 45 - -49)+getContextStr()+Base64.getChars(954 / 241, "")+packetSortTime+JSON.endsWith("", -9 - 25));
		logger.info(JSON.endsWith("", 62 - -3)+getContextStr()+Base64.getChars(7 * 19, "")+chunkTargetDuration+JSON.endsWith("", 105 + 12));
		logger.info(Base64.getChars(69 + 120, "")+getContextStr()+JSON.endsWith("", -49 - 29)+waitForCodecTime+JSON.endsWith("", 459 / 99));
		logger.info(JSON.endsWith("", 121 - 73)+getContextStr()+Base64.getChars(541 / 145, "")+canRecordAudio());
		logger.info(Base64.getChars(77 + 72, "")+getContextStr()+JSON.endsWith("", 816 / 121)+canRecordVideo());
		logger.info(Base64.getChars(22 - 59, "")+getContextStr()+JSON.endsWith("", 41 * 41)+canRecordData());
	}
	
	/**
	 * An empty pattern matches every name, and exact equality is tried before any regex. Otherwise
	 * String.matches needs the whole name to match, so "cam.*" matches "cam1" but "cam" does not.
	 * Any exception, such as from a malformed pattern, gives false.
	 */
	private final boolean matchesRecordPattern(String recorderName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;

		if (pattern.equals(recorderName))
			return true;

		try
		{
			if (!recorderName.matches(pattern))
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Pushes every setting and the record capabilities into the current handler. It runs from init
	 * and again after a reset, so a replacement handler is configured like the first one.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setContextString(getContextStr());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", -13 - 6)+stream.getContextStr()+"");
		packetHandler.startStream(stream);
	}

	/**
	 * Order matters: the new handler is created and configured before the pending holders are
	 * cleared, so no callback can reach a handler that has no chunk writer.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 37 * 45)+stream.getContextStr()+"");
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();
		resetStream();
	}

	/**
	 * Runs under the base lock so it cannot interleave with endChunk. It restarts chunk logging by
	 * zeroing chunkLogCount, but leaves the warning count and codec log flag alone.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;

			chunkLogCount = 0;
			
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	/**
	 * Activity is recorded before the handler runs, and the handler may call startChunk,
	 * addToChunk or endChunk in turn.
	 */
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		long systemTime = System.currentTimeMillis();
		touch(systemTime);
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * touch runs before the null check, so a null metadata packet still counts as activity.
	 */
	@Override
	public void sendOnMetadata(long timecode, AMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
			
		long systemTime = System.currentTimeMillis();
		
		touch(systemTime);
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(43 + 105, "")+timecode+JSON.endsWith("", 7 * 45)+amfPacket);
		
		if (amfPacket == null)
			return;
			
		synchronized(lock)
		{
			if (dvrManager != null)
			{
				// If the base class says recording should begin on startup, recording can start
				// here, triggered by metadata. Metadata is stored only while recording.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				
				if (isRecording())
					dvrManager.storeOnMetadata(timecode, systemTime, amfPacket);
			}
		}
	}
	
	/**
	 * Each holder is created only if none is pending. A second call without endChunk keeps the
	 * existing holders and ignores the new codec ids. The holders are stamped with wall-clock
	 * time, not the DVR timecode passed in.
	 */
	@Override
	public void startChunk(int chunkId, int videoCodecId, int audioCodecId, long dvrTimecode0, long systemTime0)
	{
		long systemTimecode = System.currentTimeMillis();

		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(58 - -40, "")+dvrTimecode0+Base64.getChars(391 / 103, "")+super.recordingStreamName+Base64.getChars(51 - 20, "")+videoCodecId+Base64.getChars(80 + 71, "")+audioCodecId);
		
		// holder types: 8 = audio, 9 = video, 18 = data
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(systemTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodecId);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(systemTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodecId);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(systemTimecode);
			pendingDataPackets.setType(18);
		}
	}

	/**
	 * A codec id of -1 means that media is absent. The method builds one video and one audio
	 * message, logs them with the decoder config for some codec ids, then adds warnings for codec
	 * ids or profile, level, channel and sample-rate values outside the bounds checked below.
	 */
	private final void logCodecInfo(DvrPacketHolder curAudioPackets, DvrPacketHolder curVideoPackets)
	{
		int audioCodecId = -1;
		MediaCodecInfoAudio audioCodecInfo= null;
		int videoCodecId = -1;
		MediaCodecInfoVideo videoCodecInfo= null;
		String newLine = "";
		String audioMsg;
		String videoMsg;
		
		if (curAudioPackets != null)
		{
			audioCodecId = curAudioPackets.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio)curAudioPackets.getCodecInfo();
		}
		
		if (pendingVideoPackets != null)
		{
			videoCodecId = pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}			

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		String msgPrefix = Base64.getChars(11 + 99, "")+getContextStr()+"";

		// The decoder config strings are blanked when the matching codec id is -1, so absent media
		// logs no config.
		String h264DecoderConfig = videoCodecInfo == null ? "" : Base64.getChars(17 - 8, "")+videoCodecInfo.toString();
		String aacDecoderConfig = audioCodecInfo == null ? "" : Base64.getChars(1051 / 237, "")+audioCodecInfo.toString();
		String h264Codec = null;
		String aacCodec = null;

		if (videoCodecId == -1)
		{
			videoMsg = msgPrefix+JSON.endsWith("", 445 / 116);
			h264DecoderConfig = "";
		}
		else
		{
			// 7 and 12 are the H.264 style video codec ids
			if ((videoCodecId == 7 || videoCodecId == 12) && videoCodecInfo != null)
				h264Codec = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
			videoMsg = msgPrefix+newLine + (h264Codec == null ? JSON.endsWith("", 101 - 66) + videoCodecId : h264Codec) + "";
		}
			
		if (audioCodecId == -1)
		{
			audioMsg = msgPrefix+JSON.endsWith("", 13 * 37);
			aacDecoderConfig = "";
		}
		else
		{
			if (audioCodecInfo != null)
				aacCodec = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
			audioMsg = msgPrefix+newLine + (aacCodec == null ? JSON.endsWith("", 43 * 21) + audioCodecId : aacCodec) + "";
		} 

		if (videoCodecId == 7)
			logger.info(videoMsg + Base64.getChars(882 / 165, "")+h264DecoderConfig);
		else
			logger.info(videoMsg);

		if (audioCodecId == 10)
			logger.info(audioMsg + JSON.endsWith("", 22 - 4)+aacDecoderConfig);
		else if (audioCodecId == 2)
			logger.info(audioMsg + Base64.getChars(3 + 111, "")+aacDecoderConfig);
		else
			logger.info(audioMsg);
				
		if (audioCodecId == 2)			
			if (audioCodecInfo != null && audioCodecInfo.getAudioObjectType() != 34)
				logger.warn(audioMsg + JSON.endsWith("", 35 - -36));

		if (audioCodecId == 10)
			if (audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
				logger.warn(audioMsg + Base64.getChars(36 - 17, "")+aacDecoderConfig);

		if (videoCodecId == 7)
			if (videoCodecInfo != null && (videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31)) 
				logger.warn(videoMsg + JSON.endsWith("", 7 * 7)+h264DecoderConfig);
		
		if (videoCodecId != -1 && videoCodecId != 7)
			logger.warn(videoMsg + Base64.getChars(1449 / 209, "")+h264DecoderConfig);
				
		if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
			logger.warn(audioMsg + JSON.endsWith("", 442 / 134)+aacDecoderConfig);
		
		// Only one "missing media" warning is logged: the audio one takes priority, and the video
		// one appears only when audio is present.
		if (audioCodecId == -1)
			logger.warn(audioMsg + Base64.getChars(15 - 9, ""));
		else if (videoCodecId == -1)
			logger.warn(videoMsg + Base64.getChars(19 - 60, ""));
	}
		
	// hands the pending packet holders to the dvr manager as one chunk and clears them
	@Override
	public void endChunk(long dvrTimecode1, long systemTimecode1)
	{		
		// Runs before the lock, using the holders as they stand at the first chunk end.
		if (codecLogPending)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecLogPending = false;
		}
		
		// Computed as the audio start timecode plus the holder duration, so with a start of 10000
		// and a duration of 2000 the result is 12000.
		long audioLastPacketEnd = getHolderEndTime(systemTimecode1, pendingAudioPackets);
		
		synchronized(lock)
		{
			DvrPacketHolder audioPackets = null;
			DvrPacketHolder videoPackets = null;
			DvrPacketHolder dataPackets = null;
			int audioDuration = -1;
			int videoDuration = -1;
			int dataDuration = -1;
			// A media counts as present only if its holder exists and has at least one packet.
			// Absent media keep a duration of -1 and pass a null holder to storeChunks.
			boolean havePendingVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean havePendingAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean havePendingData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			int recordingChunkId = 0;
					
			if (dvrManager != null)
			{						
				if (havePendingVideo)
				{
					videoPackets = pendingVideoPackets;
					// For example, a first video timecode of 10000 and a dvrTimecode1 of 12000
					// give 2000. The checks below mark the result invalid for a negative end, a
					// duration of zero or less, a duration over maxChunkDurationMs, an unknown
					// audio end, or drift. An audio end of 12600 against 12000 is a drift of 600,
					// which is over the default 500.
					videoDuration = (int)(dvrTimecode1 - pendingVideoPackets.getPacketTimecode());
					boolean invalidVideoTc = false;
					if (dvrTimecode1 < 0 || videoDuration <= 0) 
					{
						invalidVideoTc = true;
					}
					else if (videoDuration > maxChunkDurationMs)	 
					{
						invalidVideoTc = true;
					}
					else if (havePendingAudio && audioLastPacketEnd < 0)
					{	
						invalidVideoTc = true;
					}
					else if (havePendingAudio && Math.abs(audioLastPacketEnd - dvrTimecode1) > maxAvDriftMs)
					{															
						invalidVideoTc = true;
					}

					if (invalidVideoTc)
					{
						int oldVideoDuration = videoDuration;
						// An invalid duration is replaced by the summed packet durations only when
						// the two differ by more than 50. A warning is logged only when the value
						// changed and the cap allows it.
						videoDuration = resolveChunkDuration(pendingVideoPackets, oldVideoDuration);						
						if (videoDuration != oldVideoDuration && isTimecodeWarningAllowed())
						{
							timecodeAdjustmentCount++;
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(25 + 36, ""), JSON.endsWith("", 53 * 47), getContextStr(), oldVideoDuration, videoDuration));
						}
					}							
				}
						
				if (havePendingAudio)
				{
					audioPackets = pendingAudioPackets;
					// Because the audio end is the start plus the holder duration, this difference
					// equals the holder's own duration. The validity checks then compare it with
					// the sum of its parts.
					audioDuration = (int)(audioLastPacketEnd - pendingAudioPackets.getPacketTimecode());
					boolean invalidAudioTc = false;
					if (audioLastPacketEnd < 0 || audioDuration <= 0)
					{
						invalidAudioTc = true;
					}
					else if (audioDuration > maxChunkDurationMs)
					{
						invalidAudioTc = true;	
					}
					else if (havePendingVideo && dvrTimecode1 < 0)
					{
						invalidAudioTc = true;
					}
					else if (havePendingVideo && Math.abs(audioLastPacketEnd - dvrTimecode1) > maxAvDriftMs)
					{
						invalidAudioTc = true;	
					}
					
					if (invalidAudioTc)
					{
						int oldAudioDuration = audioDuration;
						audioDuration = resolveChunkDuration(pendingAudioPackets, oldAudioDuration);						
						if (audioDuration != oldAudioDuration && isTimecodeWarningAllowed())
						{
							timecodeAdjustmentCount++;
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 37 + 80), Base64.getChars(15 - -56, ""), getContextStr(), oldAudioDuration, audioDuration));
						}
					}
				}

				// Data has no timing of its own here, so it borrows the video duration, or else
				// the audio one. With data alone it stays -1.
				if (havePendingData)
				{
					dataPackets = pendingDataPackets;
					if (havePendingVideo)
						dataDuration = videoDuration;
					else if (havePendingAudio)
						dataDuration = audioDuration;
				}

				// Holders are assembled even when recording is off or paused, but they are stored
				// only while recording and not paused. Since they are cleared afterwards either
				// way, paused content is dropped.
				if (isRecording() && !isRecordingPaused())
				{
					DvrChunkStorageInfo chunkInfo = dvrManager.storeChunks(videoDuration, videoPackets, audioDuration, audioPackets, dataDuration, dataPackets);
													
					// A negative index means the manager stored nothing, and only the packet
					// counts and durations are logged.
					if (chunkInfo.index < 0)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(922 / 232, ""), JSON.endsWith("", 269 / 54), getContextStr(), audioPackets == null ? 0 : audioPackets.getPacketCount(), videoPackets == null ? 0 : videoPackets.getPacketCount(), dataPackets == null ? 0 : dataPackets.getPacketCount(), audioDuration, videoDuration, dataDuration));
					}
					else
					{
						if (chunkLogLimit == 0 || chunkLogCount <= chunkLogLimit)
						{
							chunkLogCount++;
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -64 - -38), JSON.endsWith("", 35 * 35), getContextStr(), chunkInfo.index, audioPackets == null ? 0 : audioPackets.getPacketCount(), videoPackets == null ? 0 : videoPackets.getPacketCount(), dataPackets == null ? 0 : dataPackets.getPacketCount(), audioDuration, videoDuration, dataDuration, chunkInfo.aDvrStartTime, chunkInfo.vDvrStartTime, chunkInfo.dDvrStartTime, chunkInfo.aPacketTime, chunkInfo.vPacketTime, chunkInfo.dPacketTime));
						}
					}
				}
			}
			
			// Cleared in every case, including when there is no manager, so the next startChunk
			// always builds fresh holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * With the default limit of 30, warnings 1 to 30 are allowed, and after that the count stays
	 * at 30 and no more are logged.
	 */
	private final boolean isTimecodeWarningAllowed()
	{
		if (maxTimecodeWarnings < 0 || timecodeAdjustmentCount < maxTimecodeWarnings)
			return true;
			
		return false;
	}
	
	/**
	 * For example, with a cached 2000 and a packet sum of 1980 the cached value stays; with a sum
	 * of 1900 the result becomes 1900.
	 */
	private final int resolveChunkDuration(DvrPacketHolder pendingPackets, int cachedDuration)
	{
		int packetDuration = getTotalDuration(pendingPackets);
		
		if (Math.abs(cachedDuration - packetDuration) > 50) // differences up to 50ms keep the cached duration
			cachedDuration = packetDuration;

		return cachedDuration;
	}
	
	/**
	 * Recurses through group holders and adds up only the leaf durations; a group's own duration
	 * is never read.
	 */
	private final int getTotalDuration(DvrPacketHolder pendingPackets)
	{
		int packetDuration = 0;

		if (pendingPackets.isGroup())
		{
			for(DvrPacketHolder pendingHolder : (List<DvrPacketHolder>)(List)pendingPackets.getHolders())
			{
				packetDuration += getTotalDuration(pendingHolder);
			}
		}
		else
		{
			packetDuration += pendingPackets.getDuration();
		}
		
		return packetDuration;
	}
	
	/**
	 * Routes a holder by its type into the pending holder for that media. startChunk must have run
	 * first, because the audio and video holders are used without null checks.
	 */
	@Override
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		long packetHolderTC = packetHolder.getPacketTimecode();
		long extTC = packetHolder.getPacketTimecode90();
		boolean updateAudioPacketTC = false;
		long newAudioPacketTC = -1;
				
		if (packetHolder.getType() == 8)
		{
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(packetHolder.getCodec());
			
			// The first holder with a nonzero timecode fixes the chunk's start timecode; later
			// holders never move it.
			if (pendingAudioPackets.getPacketTimecode() == -1 && packetHolderTC != 0)
				pendingAudioPackets.setPacketTimecode(packetHolderTC);

			if (pendingAudioPackets.getPacketTimecode90() == -1 && extTC != 0)
			{
				pendingAudioPackets.setPacketTimecode90(extTC);
				
				// For example, a ms timecode of 1000 and an extended one of 90180 differ by 180
				// units. Rounding 90180/90 gives 1002, which is within 3 of 1000, so both holders
				// take 1002. A bigger gap leaves the ms timecode as it was.
				if (Math.abs(packetHolderTC * 90 - extTC) > 90) // 1ms
				{
					updateAudioPacketTC = true;
					newAudioPacketTC = Math.round(extTC/90.0);
					if (Math.abs(packetHolderTC - newAudioPacketTC) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(newAudioPacketTC);
						packetHolder.setPacketTimecode(newAudioPacketTC);
					}
					else
						updateAudioPacketTC = false;
				}
			}

			addHolderPackets(packetHolder, pendingAudioPackets);
			
			// The rounded start is set again after the packets are added, so the pending holder
			// ends with the adjusted timecode.
			if (updateAudioPacketTC)
				pendingAudioPackets.setPacketTimecode(newAudioPacketTC);
		}
		else if (packetHolder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && packetHolderTC != 0)
				pendingVideoPackets.setPacketTimecode(packetHolderTC);
			
			if (pendingVideoPackets.getPacketTimecode90() == -1 && extTC != 0)
				pendingVideoPackets.setPacketTimecode90(extTC);
			
			// Codec config holders update the video codec info and id but are never added as
			// packets.
			if (packetHolder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packetHolder.getCodec());
			}
			else
			{
				addHolderPackets(packetHolder, pendingVideoPackets);
			}
		}
		else if (packetHolder.getType() == 18)
		{
			// keep data packets only at or after the start of the pending audio or video of this chunk
			boolean skipData = false;
			
			if (pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0)
				if (packetHolderTC >= pendingAudioPackets.getPacketTimecode())
					skipData = true;
			if (pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0)
				if (packetHolderTC >= pendingVideoPackets.getPacketTimecode())
					skipData = true;
			
			// When skipData is true the holder is kept and added; otherwise it is dropped. Data is
			// dropped whenever neither audio nor video has a start timecode yet.
			if (skipData)
			{
				if (pendingDataPackets.getPacketTimecode() == -1 && packetHolderTC != 0)
					pendingDataPackets.setPacketTimecode(packetHolderTC);
	
				if (pendingDataPackets.getPacketTimecode90() == -1 && extTC != 0)
					pendingDataPackets.setPacketTimecode90(extTC);
					
				addHolderPackets(packetHolder, pendingDataPackets);
			}
		}		
	}
	
	/**
	 * Group holders are opened one level and their children are added one by one, while a group
	 * with a null list adds nothing. Any other holder is added whole.
	 */
	private final void addHolderPackets(DvrPacketHolder packetHolder, DvrPacketHolder targetHolder)
	{
		if (packetHolder.isGroup())
		{
			List holders = packetHolder.getHolders();
			if (holders != null)
			{	for(DvrPacketHolder consolidatedHolder : (List<DvrPacketHolder>)holders)
					targetHolder.addHolder(consolidatedHolder);
			}
		}
		else
		{
			targetHolder.addHolder(packetHolder);
		}
	}

	/**
	 * Codec info that arrives between chunks, when no holder is pending, only counts as activity
	 * and is otherwise dropped.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		long systemTime = System.currentTimeMillis();
		touch(systemTime);
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfo);
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		long systemTime = System.currentTimeMillis();
		touch(systemTime);
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfo);
	}
	
	/**
	 * Returns the holder's first packet timecode plus its duration, which endChunk treats as the
	 * end of the audio.
	 */
	private final long getHolderEndTime(long timecode, DvrPacketHolder packetHolder)
	{
		return packetHolder.getPacketTimecode() + packetHolder.getDuration();
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Defaults to true, is overridden in init, and reaches the handler through
	 * applyHandlerSettings.
	 */
	private boolean chunkBreakOnPts = true;
}
