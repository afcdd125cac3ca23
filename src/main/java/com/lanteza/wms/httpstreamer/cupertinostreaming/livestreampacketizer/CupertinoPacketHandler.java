/*
 * Splits a live stream of FLV-style packets (type 8 audio, 9 video, 18 data) into chunks and
 * writes them through an ICupertinoChunkWriter. handlePacket can reorder packets with a sorter
 * first. The three-argument handlePacket then reads codec configuration, drops packets that arrive
 * out of order, derives audio PTS from running sample counts and wraps each packet in a
 * CupertinoPacketHolder. handleHolder passes each holder to handleHolderInternal, which adds it to
 * the open chunk, keeps it in pendingHolders, or asks for a flush that replays the kept holders.
 * All chunk and codec state lives in instance fields that carry over from call to call, and
 * setChunkWriter must be called before the first chunk starts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{	
	private static final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;
	
	/**
	 * Result of handleHolderInternal. shouldSave means the holder was not written and must be kept
	 * in pendingHolders for a later replay. shouldFlush means the pending holders must be replayed
	 * now.
	 */
	class HandlerHolderResult
	{
		boolean shouldSave = false;
		boolean shouldFlush = false;
	}
	
	// Handler state
	private boolean firstVideoPending = false;
	/**
	 * While true, non-key video is dropped. The latest codec config packet seen in that time is
	 * kept in pendingKeyPacket.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Timecode of the last accepted packet of each type, or -1 before the first one. A packet
	 * older than its type's last timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	/**
	 * Decoded from the latest AAC config packet. Its sample rate and per-frame sample count drive
	 * the AAC PTS calculation, and it is null until a config packet decodes.
	 */
	private AACFrame aacConfigFrame = null;
	/**
	 * Each codec keeps its current sample rate and a running sample total at the start of the
	 * current frame. Both are -1 until the first frame of that codec.
	 */
	private int aacSampleRate = -1;
	private long aacSampleTotal = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleTotal = -1;
	private int ac3SampleRate = -1;
	private long ac3SampleTotal = -1;
	
	/**
	 * Collects audio holders until audioGroupCount is reached, then goes to handleHolder as one
	 * holder. It is null between groups.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;

	// Packet state
	private int videoCodecId = -1; 				// Expected codec
	private int audioCodecId = -1; 				// Expected codec
	/**
	 * startChunk uses these when the publish-time codec ids are still -1.
	 */
	private int detectedVideoCodec = -1;		// First codec encountered
	private int detectedAudioCodec = -1;		// First codec encountered
	
	// Chunk state
	private boolean codecsReady = false; 		// Have the audio/video codec config values been encountered? 
	/**
	 * Timecode of the first audio or video holder. The waitForCodecTime limit is measured from it.
	 */
	private long firstHolderTimecode = -1;
	private int packetizationMode = 1;			// 1 = audio+video, 2/3/4 = MP3/AAC/AC-3 audio only
	/**
	 * Holders not yet written, kept while codecs are awaited or a chunk break is pending.
	 * handleHolder replays them on a flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	/**
	 * Number of audio holders bundled into one group before it is handed on.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;		// ms to wait for audio/video codec configuration before starting without them
	private int chunkDurationTarget = 10000;	// milliseconds
	private int chunkDurationTolerance = 500;	// milliseconds
	private int maxSaveHolderSize = 500;		// limit on how many holders to save in pendingHolders before forcing commit
	private int maxChunkKeyCount = 50;			// limit on how many key frames can be in a chunk
	private int maxChunkAudioCount = 1000;		// limit on how many packets can be in a chunk
	private boolean chunkBreakOnPts = true;		// Use PTS or timecode to compute keyframe window
	private int packetSortTime = 0;				// Time in milliseconds to wait before sorting packets 
	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;
	private boolean debugAc3Timecodes = false;
	/**
	 * Reused for every MP3 packet header so that no new buffers are allocated per packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	private boolean enableDataEvents = true;
	
	/**
	 * Codec info taken up by the current chunk. The matching Sent flag records whether it has been
	 * given to the chunk writer yet, and all four fields are reset at every chunk boundary.
	 */
	private MediaCodecInfoAudio audioInfo = null;
	private boolean audioConfigSent = false;
	
	private MediaCodecInfoVideo videoInfo = null;
	private boolean videoConfigSent = false;
	
	// Chunk state
	private long chunkAudioEnd = -1;
	/**
	 * Presentation time in ms of the key frame that requested the break, or -1 if none did.
	 */
	private long chunkVideoKeyTime = -1;
	/**
	 * Set when a key frame asks for a break. Later video is then kept for the next chunk until the
	 * break happens.
	 */
	private boolean videoBreakPending = false;
	private long chunkStartTimecode = -1;	// First timecode in the chunk (whether audio or video)
	private long chunkStartPts = -1;		// PTS of the first packet in the chunk
	/**
	 * 90 kHz start value, passed to the chunk writer as the chunk's starting PCR.
	 */
	private long chunkStartTimecode90 = -1;
	private long keyWindowStart = -1;		// ms timecode when the current chunk could start
	private long keyWindowEnd = -1;			// ms timecode for the end of the current chunk, based on chunkDurationTarget
	/**
	 * Per-chunk counters. audioSinceVideo counts audio holders since the last video holder and is
	 * the only one reset by video.
	 */
	private long chunkKeyCount = 0;
	private long chunkPacketCount = 0;
	private long chunkAudioDuration = 0;
	private long audioSinceVideo = 0;

	/**
	 * chunkStarted means startChunk has run for the open chunk. chunkEndPending defers endChunk to
	 * the next holder processed, and chunkFlushPending makes that holder reset the chunk counters
	 * even when no chunk was started.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkFlushPending = false;
	
	private ICupertinoChunkWriter chunkWriter = null;
	private AMFPacket pendingKeyPacket = null;	// codec config packet saved while waitingForKeyFrame is true
	/**
	 * handlePacketSorted ignores packets while this is false.
	 */
	private boolean enabled = true;
	private String streamIdentity = null;		// app/instance/name for log messages
	
	// Packet order warning counters
	private int droppedAudioCount = 0;
	/**
	 * Counts consecutive out-of-order drops per type. More than 10 triggers resetStream, and the
	 * order warning is logged once until a reset.
	 */
	private int droppedVideoCount = 0;
	private boolean audioOrderWarningPending = true;
	private boolean videoOrderWarningPending = true;
	
	/**
	 * Latest codec info decoded from the stream's config data. It is attached to each new holder
	 * and passed to startChunk.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	/**
	 * Replaced on every reset or clear, which discards any packets it still held.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * If set and no video codec id was ever published, codec id 7 is taken as the video codec once
	 * the codec wait ends.
	 */
	private boolean assumeStreamHasVideo = false;
	/**
	 * If set, a chunk boundary uses the breaking key frame's time rather than the next holder's
	 * time.
	 */
	private boolean customChunkId = false;
	
	
	//
	// Lifecycle Methods
	//
	
	public void startStream(IMediaStream stream)
	{
		// Only the order-tracking and key-frame state is cleared. Chunk, codec and pending-holder
		// state stay as they are.
		clearState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.endsWith("", 1132 / 239) + buildStreamKey(stream) + "");
	}

	/**
	 * Restarts order checking and the key-frame wait after a burst of out-of-order packets. Unlike
	 * clearState it also sets firstVideoPending, so the next key frame (or next holder in
	 * audio-only mode) forces a chunk break.
	 */
	public void resetStream(IMediaStream stream)
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioOrderWarningPending = true;
		videoOrderWarningPending = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		firstVideoPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	

	private final void clearState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioOrderWarningPending = true;
		videoOrderWarningPending = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * The application, instance and stream names joined with empty separators.
	 */
	private final String buildStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	//
	// Packet Handling
	//
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// With a sort time of zero or less, packets are handled at once in arrival order.
		if(packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long cts = System.currentTimeMillis();
			// The packet is stamped with wall-clock time. Whatever the sorter releases for that
			// time and window is handled in the order returned.
			packetSorter.addPacket(packet, cts);
			List<AMFPacket> packets = packetSorter.getPackets(cts, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket packet2 : packets)
					handlePacketSorted(stream, packet2);
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// Refreshed on every packet, even when handling is disabled, so log messages from later
		// stages name the current stream.
		streamIdentity = buildStreamKey(stream);
		if (this.enabled)
			handlePacket(stream, packet, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean bForce)
	{
		try
		{
			// The timecode is in milliseconds. Later steps multiply it by 90 to get a 90 kHz PTS,
			// so 1000 ms gives 90000.
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			int packetSize = packet.getSize();
			// Empty packets are ignored completely, so they take no part in codec detection or
			// order checks.
			if (packetSize <= 0)
				return;
	
	
			boolean isKeyFrame = false;
			boolean isCodecConfig = false;
			boolean savePacket = true;
			int videoCodec = -1;
			int audioCodec = -1;
			
			// Get the published codecs
			if (!codecsReady)
			{
				if (videoCodecId == -1)
				{
					int videoCodecId = stream.getPublishVideoCodecId();
					if (videoCodecId != -1)
					{
						this.videoCodecId = videoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(54 + 120, "") + buildStreamKey(stream) + JSON.endsWith("", 646 / 146) + FLVUtils.videoCodecToString(videoCodecId) + Base64.getChars(52 - 35, "") + isValidVideoCodec(videoCodecId));
					}
				}
				
				if (audioCodecId == -1)
				{
					int audioCodecId = stream.getPublishAudioCodecId();
					if (audioCodecId != -1)
					{
						this.audioCodecId = audioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 67 + 7) + buildStreamKey(stream) + JSON.endsWith("", 60 - -23) + FLVUtils.audioCodecToString(audioCodecId) + Base64.getChars(599 / 162, "") + isValidAudioCodec(audioCodecId));
					}
				}
			}
	
			if (packetType == 9)	// video
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				// The codec id comes from the packet's first byte. Only codec 7 has its
				// configuration decoded.
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (detectedVideoCodec == -1 && videoCodec != -1)
					this.detectedVideoCodec = videoCodec;

				if (isCodecConfig)
				{
					switch (videoCodec)
					{
						case 7:	// H.264
							H264CodecConfigInfo h264ConfigInfo = null;
							// The AVC configuration record starts after five header bytes. A
							// packet of 5 bytes or fewer gives no config info.
							if (packet.getSize() > 5)
								h264ConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
							
							if (h264ConfigInfo != null)
							{
								// The raw configuration is copied without the header, so a 40-byte
								// packet gives 35 codec bytes.
								byte[] codecBytes = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecBytes, 0, codecBytes.length);
								
								videoConfigInfo = new MediaCodecInfoVideo();
								videoConfigInfo.setCodecId(7);
								videoConfigInfo.setVideoLevel(h264ConfigInfo.levelIDC);
								videoConfigInfo.setVideoProfile(h264ConfigInfo.profileIDC);
								videoConfigInfo.setVideoWidth(h264ConfigInfo.width);
								videoConfigInfo.setVideoHeight(h264ConfigInfo.height);
								videoConfigInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
								videoConfigInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
								videoConfigInfo.setFrameRate(h264ConfigInfo.frameRate);
								videoConfigInfo.setCodecConfig(codecBytes);

								// Log the configuration
								if (logVideoConfig)
								{
									String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 1);
									// Profile 77 or below with level 31 or below picks the first
									// log message, and anything else picks the second.
									if (videoConfigInfo.getVideoProfile() <= 77 && videoConfigInfo.getVideoLevel() <= 31)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 63 * 55) + buildStreamKey(stream) + JSON.endsWith("", 57 * 3) + codecsStr + Base64.getChars(36 + 32, "") + h264ConfigInfo.toString());
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(-11 - -17, "") + buildStreamKey(stream) + JSON.endsWith("", 51 * 11) + codecsStr + Base64.getChars(43 * 19, "") + h264ConfigInfo.toString());
	
									// The configuration is logged only once. Later config packets
									// still replace videoConfigInfo but are not logged.
									logVideoConfig = false;
								}
							}
							break;
					}
				}
	
				if (waitingForKeyFrame)
				{
					// The first key frame ends the wait and is kept itself. Every earlier non-key
					// frame is dropped, and only the latest config among them survives.
					if (isKeyFrame)
						waitingForKeyFrame = false;
					else
					{
						savePacket = false;
						
						if (isCodecConfig)
							pendingKeyPacket = packet;
					}
				}
			}
			else if (packetType == 8)	// audio
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (detectedAudioCodec == -1 && audioCodec != -1)
					this.detectedAudioCodec = audioCodec;

				if (isCodecConfig)
				{
					switch (audioCodec)
					{
						case 10:	// AAC
							this.aacConfigFrame = null;
							// The AAC config follows two header bytes, so at least 4 bytes are
							// needed to decode it. The stored codec bytes are size minus 2.
							if (packet.getSize() >= 4)
								this.aacConfigFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
							
							if (this.aacConfigFrame != null)
							{
								byte[] codecBytes = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecBytes, 0, codecBytes.length);

								audioConfigInfo = new MediaCodecInfoAudio();
								audioConfigInfo.setCodecId(10);
								audioConfigInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
								audioConfigInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
								audioConfigInfo.setAudioChannels(aacConfigFrame.getChannels());
								audioConfigInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
								audioConfigInfo.setCodecConfig(codecBytes);
								
								// Log the configuration
								if (logAudioConfig)
								{
									String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
									if (aacConfigFrame.getChannels() <= 2 && aacConfigFrame.getSampleRate() <= 48000)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(51 + 82, "") + buildStreamKey(stream) + JSON.endsWith("", 382 / 62) + codecsStr + Base64.getChars(850 / 128, "") + aacConfigFrame.toString());
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(70 + 105, "") + buildStreamKey(stream) + JSON.endsWith("", 40 + 81) + codecsStr + JSON.endsWith("", 37 * 51) + aacConfigFrame.toString());
	
									logAudioConfig = false;
								}
							}
							
							break;
					}
				}
				
				// The audio config is built once, from the first AC-3 packet that yields frames,
				// and only while no audio config exists yet.
				if (audioCodec == 1)	// AC-3
				{
					// Build the audio codec info from the first AC-3 frame
					if (audioConfigInfo == null)
					{
						List<AC3Frame> frames = AC3Utils.amfPacketToAC3Frames(packet);
						if (frames != null && frames.size() > 0)
						{
							this.audioConfigInfo = new MediaCodecInfoAudio();

							AC3Frame ac3Frame = frames.get(0);
							
							audioConfigInfo.setCodecId(1);
							audioConfigInfo.setAudioObjectType(0);
							audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
							audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(frames));
							
							if (logAudioConfig)
							{
								String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(52 - 34, "") + buildStreamKey(stream) + Base64.getChars(913 / 174, "") + codecsStr + Base64.getChars(93 + 36, "") + ac3Frame.toString());
								
								logAudioConfig = false;
							}
						}						
					}
				}
				else if (audioCodec == 2)	// MP3
				{
					// Build the audio codec info from the MP3 frame header
					if (audioConfigInfo == null)
					{
						// Five bytes are one FLV header byte plus the four-byte MP3 frame header.
						// Shorter packets leave the config unset.
						if (packetSize >= 5)
						{
							byte[] header = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, header, 0, 4);	// skip first header byte
							int headerSync = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
							if (headerSync != 0)
							{
								// decode the mp3 header
								MP3BufferedDecoder.decodeHeader(headerSync, 0, headerData);
								
								// Mode 3 gives one channel. Any other mode, including a value
								// outside 0 to 3, keeps two channels.
								int channels = 2;
								switch (headerData.h_mode)
								{
		 							case 0:		// stereo
									case 1:		// joint stereo
									case 2:		// dual channel
										channels = 2;
										break;
									case 3:		// mono
										channels = 1;
										break;
								}
								
								this.audioConfigInfo = new MediaCodecInfoAudio();
								
								audioConfigInfo.setCodecId(2);
								audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								audioConfigInfo.setAudioChannels(channels);
								audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							
								if (logAudioConfig)
								{
									String codecsStr = audioConfigInfo.toCodecsStr();
									// An object type other than 34 is logged as a warning, and
									// type 34 is logged as info.
									if (audioConfigInfo.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars(66 - 49, "") + buildStreamKey(stream) + JSON.endsWith("", 1016 / 165) + codecsStr + JSON.endsWith("", 710 / 221));
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(39 - 4, "") + buildStreamKey(stream) + JSON.endsWith("", 53 * 15) + codecsStr + Base64.getChars(98 - 61, ""));
	
									logAudioConfig = false;
								}
							}
						}
					}
				}
			}
			else if (packetType == 18)	// data
			{
				
			}
			else
				savePacket = false;	// Don't save unknown packets
	
			
			if (savePacket)
			{
				if (packetType == 9)
				{
					// Equal timecodes are accepted. Only a strictly earlier video timecode is
					// dropped and counted.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (videoOrderWarningPending)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.endsWith("", 27 * 21) + buildStreamKey(stream) + JSON.endsWith("", 9 * 47) + timecode + "" + lastVideoTimecode);
							videoOrderWarningPending = false;
						}
						droppedVideoCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						// The drop count is reset by any in-order packet, so only consecutive
						// drops lead to a reset.
						droppedVideoCount = 0;
						
						if (savePacket)
						{
							// Send the codec config packet saved while waiting for a key frame
							if (pendingKeyPacket != null)
							{
								// The config packet kept during the key-frame wait is sent first,
								// stamped with the key frame's timecode so it lands in the same
								// chunk.
								CupertinoPacketHolder pendingKeyHolder = new CupertinoPacketHolder(pendingKeyPacket, 9, videoCodec, true, timecode, (timecode * 90));
								pendingKeyPacket = null;
								handleHolder(stream, pendingKeyHolder);
							}
							
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, (timecode * 90));
							holder.setKey(isKeyFrame);
							holder.setCodecInfo(this.videoConfigInfo);
							handleHolder(stream, holder);
						}
					}
				}
				else if (packetType == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (audioOrderWarningPending)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.getChars(59 * 15, "") + buildStreamKey(stream) + Base64.getChars(201 / 41, "") + timecode + "" + lastAudioTimecode);
							audioOrderWarningPending = false;
						}
						droppedAudioCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						droppedAudioCount = 0;
						
						// The default PTS is the timecode in 90 kHz units. The codec blocks below
						// replace it only when the sample count agrees with the timecode.
						long pts = timecode * 90;
						
						// Derive the PTS from the accumulated sample count while it agrees with the timecode
						if (packetSize >= 9 && audioCodec == 1)
						{
							byte[] data = packet.getData();
							int offset = 1;
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, offset, packet.getSize() - offset);
							if (ac3Frame != null)
							{
								int sampleRate = ac3Frame.getSampleRate();
								int frameSize = ac3Frame.getSamplesPerFrame();
								
								// On the first frame or a sample-rate change, the total is
								// anchored to the timecode and the default PTS is kept.
								if (ac3SampleRate == -1 || ac3SampleRate != sampleRate)
								{
									ac3SampleRate = sampleRate;
									ac3SampleTotal = Math.round(timecode * ac3SampleRate / 1000.0);
								}
								else
								{
									// increment the total
									long totalWithIncrement = ac3SampleTotal + frameSize;
									
									// calculate the current frame timecode
									long totalAsMs = Math.round(totalWithIncrement*1000.0/ac3SampleRate);
									
									// check to see if the new time makes sense
									int diff = (int)Math.abs(totalAsMs-timecode);
									
									if (debugAc3Timecodes)
										System.out.println(JSON.endsWith("", -21 - -38)+diff+JSON.endsWith("", 57 * 45)+totalAsMs+""+timecode+""+ac3SampleRate);
									
									// A sample-based time within 1 ms of the timecode is accepted
									// and gives an exact 90 kHz PTS. A larger gap re-anchors the
									// total to the timecode and keeps the default PTS.
									if (diff <= 1)	// new timecode is ok
									{
										pts = Math.round((double)(totalWithIncrement*90000L)/ac3SampleRate);
										ac3SampleTotal = totalWithIncrement;	// save the new total
									}
									else	// The new total does not match theoretical timecode.
									{
										ac3SampleTotal = Math.round(timecode * ac3SampleRate / 1000.0);	// attempt to correct the total
										
										if (debugAc3Timecodes)
											System.out.println(JSON.endsWith("", 124 - 28)+ac3SampleTotal);
									}
								}
							}
						}
						else if (packetSize >= 5 && audioCodec == 2)
						{
							// Allocated on the first MP3 packet and reused after that.
							if (mp3HeaderBytes == null)
							{ 
								mp3HeaderBytes = new byte[4];
								mp3Header = new MP3HeaderData();
							}

							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);	// skip first header byte
							int headerSync = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (headerSync != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerSync, 0, mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								int freq = MP3BufferedDecoder.frequency(mp3Header);
																
								if (mp3SampleRate == -1 || mp3SampleRate != freq)
								{
									mp3SampleRate = freq;
									mp3SampleTotal = Math.round(timecode * mp3SampleRate / 1000.0);
								}
								else
								{
									// increment the total
									long totalWithIncrement = mp3SampleTotal + samplesPerFrame;
									
									// calculate the current frame timecode
									long totalAsMs = Math.round(totalWithIncrement*1000.0/mp3SampleRate);
									
									// check to see if the new time makes sense
									int diff = (int)Math.abs(totalAsMs-timecode);
									
									if (debugMp3Timecodes)
										System.out.println(JSON.endsWith("", 909 / 159)+diff+Base64.getChars(98 + 23, "")+totalAsMs+""+timecode+""+mp3SampleRate);
									
									if (diff <= 1)	// new timecode is ok
									{
										pts = Math.round((double)(totalWithIncrement*90000L)/mp3SampleRate);
										mp3SampleTotal = totalWithIncrement;	// save the new total
									}
									else	// The new total does not match theoretical timecode.
									{
										mp3SampleTotal = Math.round(timecode * mp3SampleRate / 1000.0);	// attempt to correct the total
										
										if (debugMp3Timecodes)
											System.out.println(JSON.endsWith("", 67 + 18)+mp3SampleTotal);
									}
								}
							}
						}
						else if ((!isCodecConfig) && (audioCodec == 10) && (this.aacConfigFrame != null))
						{
							if (aacSampleRate == -1 || aacSampleRate != this.aacConfigFrame.getSampleRate())
							{
								aacSampleRate = this.aacConfigFrame.getSampleRate();
								aacSampleTotal = Math.round(timecode * aacSampleRate / 1000.0);
							}
							else
							{
								// increment the total
								long totalWithIncrement = aacSampleTotal + this.aacConfigFrame.getSampleCount();
								
								// calculate the current frame timecode
								long totalAsMs = Math.round(totalWithIncrement*1000.0/aacSampleRate);
								
								// check to see if the new time makes sense
								int diff = (int)Math.abs(totalAsMs-timecode);
								
								if (debugAacTimecodes)
									System.out.println(Base64.getChars(51 * 59, "")+diff+JSON.endsWith("", 49 * 3)+totalAsMs+""+timecode+""+aacSampleRate);
								
								if (diff <= 1)	// new timecode is ok
								{
									pts = Math.round((double)(totalWithIncrement*90000L)/aacSampleRate);
									aacSampleTotal = totalWithIncrement;	// save the new total
								}
								else	// The new total does not match theoretical timecode.
								{
									aacSampleTotal = Math.round(timecode * aacSampleRate / 1000.0);	// attempt to correct the total
									
									if (debugAacTimecodes)
										System.out.println(JSON.endsWith("", 1186 / 232)+aacSampleTotal);
								}
							}
						}
						
	
						if (savePacket)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, pts);
							
							holder.setCodecInfo(this.audioConfigInfo);
	
							// Group audio packets before handing them on
							if (audioGroupHolder == null)
							{
								audioGroupHolder = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, pts);
								audioGroupHolder.setCodecInfo(this.audioConfigInfo);
							}

							audioGroupHolder.addHolder(holder);
							
							// For example, with the default of 3 the third audio holder sends the
							// group. A partial group waits for more audio and is not sent when
							// video arrives.
							if (audioGroupHolder.getPacketCount() >= audioGroupCount)
							{
								handleHolder(stream, audioGroupHolder);
								audioGroupHolder = null;
							}
						}
					}
				}
				else if (packetType == 18)
				{
					// Data packets older than the last data timecode are dropped silently and do
					// not count toward a reset.
					if (this.lastDataTimecode < 0 || timecode >= this.lastDataTimecode)
					{
						this.lastDataTimecode = timecode;
						
						if (savePacket)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, timecode, (timecode * 90));
							holder.setKey(isKeyFrame);
	
							handleHolder(stream, holder);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed, so the reset check below still runs for the
			// packet that failed.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 945 / 141), e);
		}

		// Reset for stream restart
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.getChars(19 - 45, "") + buildStreamKey(stream) + Base64.getChars(64 - 40, "") + droppedAudioCount + "" + droppedVideoCount + Base64.getChars(106 + 18, ""));

			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}
	}

	public boolean isValidVideoCodec(int videoCodec)
	{
		// Codec 7 (H.264) is the only video codec accepted.
		return (videoCodec == 7);
	}
	
	public boolean isValidAudioCodec(int audioCodec)
	{
		// The accepted audio ids are 10 (AAC), 2 (MP3) and 1 (AC-3), as labelled in the packet
		// code above.
		return (audioCodec == 10 || audioCodec == 2 || audioCodec == 1);
	}



	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
		try
		{
			// The pending count is measured before this holder is added. A holder that is both
			// saved and flushed is therefore queued first and replayed with the rest.
			HandlerHolderResult resultSave = handleHolderInternal(stream, holder, false, pendingHolders.size());
			if (resultSave.shouldSave)
				pendingHolders.add(holder);
			
			if (resultSave.shouldFlush)
			{
				// The pending list is moved to a local list so replayed holders that are saved
				// again collect separately and do not feed back into it.
				List<CupertinoPacketHolder> holdersToSend = new ArrayList<CupertinoPacketHolder>();
				holdersToSend.addAll(pendingHolders);
				pendingHolders.clear();
				
				List<CupertinoPacketHolder> holdersToSave = new ArrayList<CupertinoPacketHolder>();
				int holdersProcessed = 0;
				// This caps the re-flush loop at ten times the initial backlog. For example, 50
				// pending holders allow 500 re-flushes with holders still left.
				int holdersWarn = holdersToSend.size() * 10;
				while (holdersToSend.size() > 0)
				{
					CupertinoPacketHolder holder2 = holdersToSend.remove(0);
					// Replays pass a backlog size of 0, so the conditions that force a break on
					// too many saved holders never fire during a replay.
					HandlerHolderResult resultSend = handleHolderInternal(stream, holder2, true, 0);
					if (resultSend.shouldSave)
						holdersToSave.add(holder2);
					
					// A break during the replay means the holders saved so far belong to the next
					// chunk. They go back to the front and are replayed again in their original
					// order.
					if (resultSend.shouldFlush)
					{
						// Resend the holders saved so far into the next chunk
						holdersToSend.addAll(0, holdersToSave);
						holdersToSave.clear();
						if (holdersToSend.size() > 0)
						{
							holdersProcessed++;
							if (holdersProcessed > holdersWarn)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 16 - -28) + buildStreamKey(stream) + JSON.endsWith("", 719 / 155) + holder2.getType() + JSON.endsWith("", 14 - -46) + holder2.getCodec() + Base64.getChars(1003 / 190, "") + holder2.getTimecode());
								String msg = "";
								msg += Base64.getChars(341 / 95, "") + chunkAudioEnd;
								msg += JSON.endsWith("", 37 * 25) + chunkVideoKeyTime;
								msg += JSON.endsWith("", 1153 / 230) + chunkStartTimecode;
								msg += JSON.endsWith("", 111 + 108) + chunkStartPts;
								msg += Base64.getChars(-53 - -56, "") + chunkStartTimecode90;
								msg += Base64.getChars(-63 - 40, "") + keyWindowStart;
								msg += JSON.endsWith("", -57 - -33) + keyWindowEnd;
								msg += JSON.endsWith("", 26 + 33) + videoBreakPending;
								msg += Base64.getChars(63 * 61, "") + audioInfo;
								msg += Base64.getChars(21 - 62, "") + audioConfigSent;
								msg += Base64.getChars(-32 - 20, "") + videoInfo;
								msg += Base64.getChars(59 * 41, "") + videoConfigSent;
								msg += JSON.endsWith("", 897 / 152) + chunkKeyCount;
								msg += Base64.getChars(5 * 25, "") + chunkPacketCount;
								msg += JSON.endsWith("", -64 - -60) + audioSinceVideo;
								msg += JSON.endsWith("", 359 / 62) + chunkAudioDuration;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 19 * 7) + buildStreamKey(stream) + JSON.endsWith("", 22 + 32) + msg);
								// Past the cap, the state is logged and the loop stops. Holders
								// still in holdersToSend or holdersToSave are then discarded.
								holdersToSave.clear();
								break;
							}
						}
					}
				}
				
				// Holders saved in the last pass wait in pendingHolders for the next flush.
				pendingHolders.addAll(holdersToSave);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 103 - 33) + buildStreamKey(stream) + JSON.endsWith("", 9 * 43), e);
		}
	}
	
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean bFlush, int holderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		// Holder state
		long timecode			 	= holder.getTimecode();
		long timecode90 		  	= holder.getTimecode90();
		// ptsTimecode1k is a presentation time in ms. With chunkBreakOnPts, a video frame at 2000
		// ms with a 66 ms composition offset counts as 2066, and this value drives the key window
		// and break time.
		long ptsTimecode1k	  		= holder.getTimecode();
		int packetType 			= holder.getType();

		
		long ptsOffset = 0;
		if (packetType == 9 && holder.getPacket() != null)
		{
			// Get the composition time from the packet data for chunk duration calculations
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		
		if (chunkBreakOnPts)
		{
			// Use the presentation time for the keyframe window
			ptsTimecode1k += ptsOffset;
		}
		
		long packetEnd	 		= timecode + holder.getDuration();
		
		int packetCodec 		= holder.getCodec();
		
		// Detect first audio and video packets to init codecs and starting PTS
		if (!codecsReady)
		{
			boolean checkReady = false;
			if (packetType != 9 && packetType != 8)
			{
				result.shouldSave = true;	// always save non audio and video packets
				checkReady = true;
			}
			else
			{
				if (firstHolderTimecode == -1)
					firstHolderTimecode = timecode;
				
				// Check to see if the audio and video codecs are present if they are valid
				if (videoCodecId == -1 || audioCodecId == -1 ||
					(videoCodecId == 7 && this.videoConfigInfo == null) ||
					(audioCodecId == 10 && this.audioConfigInfo == null))
				{
					// For example, with a first holder at 5000 ms and the default 9000 ms wait, a
					// holder at 14001 ms, or a backlog over maxSaveHolderSize, ends the wait even
					// without codec config.
					if ((holderSize <= maxSaveHolderSize) && (timecode - this.firstHolderTimecode <= this.waitForCodecTime))
					{
						result.shouldSave = true;
						checkReady = true;
					}
					else
					{
						this.codecsReady = true;
						result.shouldSave = true;
						result.shouldFlush = true;
						checkReady = true;
						
						// The setting assumeStreamHasVideo overrides if the codec was never detected.
						if (this.assumeStreamHasVideo && this.videoCodecId == -1)
						{
							this.videoCodecId = 7;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars(55 * 31, ""), JSON.endsWith("", 790 / 214), StringUtils.valueOf(streamIdentity), FLVUtils.videoCodecToString(this.videoCodecId)));
						}
						
					}
				}
				else
				{
					// Readiness sets shouldFlush, so handleHolder replays every saved holder, this
					// one included, through the normal path below.
					this.codecsReady = true;
					result.shouldSave = true;
					result.shouldFlush = true;
					checkReady = true;
				}
			}

			if (checkReady)
			{				
				if (this.codecsReady)
				{
					if (this.videoCodecId != -1 && this.videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars(47 - 15, ""), Base64.getChars(89 + 78, ""), StringUtils.valueOf(streamIdentity), FLVUtils.videoCodecToString(this.videoCodecId)));
					
					if (this.videoCodecId == 7 && this.audioCodecId != -1 && this.audioCodecId != 10 && this.audioCodecId != 2 && this.audioCodecId != 1)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars(40 - 49, ""), JSON.endsWith("", 15 * 33), StringUtils.valueOf(streamIdentity), FLVUtils.videoCodecToString(this.videoCodecId) + Base64.getChars(39 * 11, "") + FLVUtils.audioCodecToString(this.audioCodecId)));
					
					if (this.audioCodecId != -1 && (this.audioCodecId != 10 && this.audioCodecId != 2 && this.audioCodecId != 1))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars(-48 - -54, ""), Base64.getChars(39 * 27, ""), StringUtils.valueOf(streamIdentity), FLVUtils.audioCodecToString(this.audioCodecId)));
				
					// Audio only modes when there is no video to packetize
					if (this.audioCodecId == 2 && (this.videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						this.packetizationMode = 2;
					else if (this.audioCodecId == 10 && (this.videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						this.packetizationMode = 3;
					else if (this.audioCodecId == 1 && (this.videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						this.packetizationMode = 4;
				}
				
				return result;
			}
		}
		
		
		// Skip holders with unsupported codecs
		if (
				((packetType == 8) && !isValidAudioCodec(packetCodec)) || 
				((packetType == 9) && !isValidVideoCodec(packetCodec))
			)
		{
			return result;
		}
		
		long curChunkTimecodeQualifier = timecode;
		long curPtsTimecodeQualifier = ptsTimecode1k;
		long curPcrTimecodeQualifier = timecode90;
		
		// Close out the previous chunk before this holder starts the next one
		if (this.chunkEndPending || this.chunkFlushPending)
		{
			// With custom chunk ids the new chunk starts at the key frame that caused the break
			if (customChunkId)
			{
				if (chunkVideoKeyTime >= 0)
				{
					curChunkTimecodeQualifier = chunkVideoKeyTime;
					curPtsTimecodeQualifier = chunkVideoKeyTime;
					curPcrTimecodeQualifier = chunkVideoKeyTime*90L;
				}
			}
			
			if (chunkEndPending)
				endChunk(curChunkTimecodeQualifier);
						
			// Reset the chunk counters
			this.chunkAudioEnd = -1;
			this.chunkVideoKeyTime = -1;
			this.chunkStartTimecode = -1;
			this.chunkStartPts = -1;
			this.chunkStartTimecode90 = -1;
			this.keyWindowStart = -1;
			this.keyWindowEnd = -1;
			this.videoBreakPending = false;
			this.audioInfo = null;
			this.audioConfigSent = false;
			this.videoInfo = null;
			this.videoConfigSent = false;
			this.chunkKeyCount = 0;
			this.chunkPacketCount = 0;
			this.audioSinceVideo = 0;
			this.chunkAudioDuration = 0;

			this.chunkFlushPending = false;
			this.chunkEndPending = false;
		}
		
		
		// Record the start of a new chunk
		if (this.chunkStartTimecode == -1)
		{
			this.chunkStartTimecode = curChunkTimecodeQualifier;
			this.chunkStartPts = curPtsTimecodeQualifier;
			this.chunkStartTimecode90 = curPcrTimecodeQualifier;
		}

		// listen for content break point
		boolean checkBreak = false;
		// Mixed audio and video break logic needs both a valid video and a valid audio codec id.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean isActualBreakPending = false;
			if (packetType == 9)
			{
				audioSinceVideo = 0;
				
				// Once a break is pending, every video frame is kept for the next chunk. A later
				// key frame makes the break happen at once.
				if (videoBreakPending)
				{
					// Finish the current chunk at the next key frame
					isActualBreakPending = holder.isKey();
					result.shouldSave = true;
				}
				else if (holder.isKey())
				{
					// Video break may begin on this frame
					boolean restartPackets = false;
					
					// Check for changes in MediaCodecInfo
					MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						if (videoInfo != null && !videoInfo.equals(codecInfoVideo))
						{
							// Configuration changed
							restartPackets = true;
						}

						if (videoInfo == null)
							this.videoInfo = codecInfoVideo;
					}

					if (firstVideoPending)
					{
						// Force a break on the first key frame after a reset
						restartPackets = true;
						firstVideoPending = false;
					}
					
					this.chunkKeyCount++;
					if (keyWindowStart < 0)
					{
						keyWindowStart = ptsTimecode1k;
						// The window ends at the next multiple of the target above the first key
						// frame. For example, 23500 ms with a 10000 ms target gives (2 + 1) ×
						// 10000 = 30000, so chunk ends line up with multiples of the target.
						keyWindowEnd = ((ptsTimecode1k / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					// Break if the key frame falls outside the chunk's window
					if (restartPackets || this.chunkKeyCount > this.maxChunkKeyCount || ptsTimecode1k < chunkStartPts || ptsTimecode1k >= keyWindowEnd)
					{
						this.chunkVideoKeyTime = ptsTimecode1k;
						this.videoBreakPending = true;
						result.shouldSave = true;
					}
				}
			}
			else if (packetType == 8)
			{
				// Audio is being added to the chunk
				audioSinceVideo++;
				
				long duration = 0;
				if (this.chunkAudioEnd >= 0)
					duration = packetEnd - this.chunkAudioEnd;
				
				// The first audio in a chunk adds 0. A negative gap counts as 1000 / 21 = 47 ms by
				// integer division.
				if (duration < 0)
					duration = (1000 / 21);
				
				this.chunkAudioDuration += duration;
				if (this.audioInfo == null)
					this.audioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				this.chunkAudioEnd = packetEnd;
				this.chunkPacketCount++;
			}
			
			// An audio-only break needs at least 100 audio holders since the last video and a
			// chunk audio duration of at least the target. A pending video break happens on a
			// backlog over the limit, on a key frame, or once audio reaches the key frame time.
			checkBreak = (this.audioSinceVideo >= 100 && this.chunkAudioDuration >= this.chunkDurationTarget) || 			// audio break point
					(this.videoBreakPending && 										// video wants to break
					(
						(holderSize > maxSaveHolderSize) || 						// force chunk break if max saved holders are queued
						isActualBreakPending ||										// break at key frame
						this.chunkAudioEnd >= this.chunkVideoKeyTime
					)
			);
			
			// Audio that triggers the break goes to the next chunk
			if (checkBreak && packetType == 8)
				result.shouldSave = true;
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Check for keyframes
			if (holder.isKey())
			{
				boolean restartPackets = false;
				
				// Check for config changes
				MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfoVideo != null)
				{
					if (videoInfo != null && !videoInfo.equals(codecInfoVideo))
					{
						// Configuration changed
						restartPackets = true;
					}
					if (videoInfo == null)
						this.videoInfo = codecInfoVideo;
				}
				
				if (firstVideoPending)
				{
					// Force a break on the first key frame after a reset
					restartPackets = true;
					firstVideoPending = false;
				}

				// check chunk duration
				this.chunkKeyCount++;
				if (this.keyWindowStart < 0)
				{
					keyWindowStart = ptsTimecode1k;
					keyWindowEnd = ((ptsTimecode1k / chunkDurationTarget) + 1) * chunkDurationTarget;
				}
					
				if (restartPackets || this.chunkKeyCount > this.maxChunkKeyCount || ptsTimecode1k < chunkStartPts || ptsTimecode1k >= keyWindowEnd)
				{
					// Flush
					this.chunkVideoKeyTime = ptsTimecode1k;
					this.videoBreakPending = true;
					checkBreak = true;
					
					result.shouldSave = true;
				}
			}
		}
		else
		{	
			// Audio only
			boolean restartPackets = false;
			if (firstVideoPending)
			{
				restartPackets = true;
				firstVideoPending = false;
			}
			
			this.chunkPacketCount++;
			if (this.keyWindowStart < 0)
			{
				keyWindowStart = ptsTimecode1k;
				keyWindowEnd = ((ptsTimecode1k / chunkDurationTarget) + 1) * chunkDurationTarget;
			}
			
			checkBreak = 
					(
							restartPackets || 
							holderSize > this.maxSaveHolderSize || 	// Force an audio break
							this.chunkPacketCount > this.maxChunkAudioCount ||
							packetEnd < this.chunkStartTimecode ||		// Packet ends before the chunk start
							ptsTimecode1k >= this.keyWindowEnd			// Duration threshold reached
					);
		}
		
		// Add the current packet
		if (!result.shouldSave)
		{
			// The chunk is started only when its first holder is actually written, using the start
			// times recorded when the chunk began.
			if (!chunkStarted)
			{
				startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
				chunkStarted = true;
			}

			// The codec info is sent at most once per chunk, after startChunk and before that
			// chunk's first holder.
			if (holder.getType() == 8 && this.audioInfo == null)
				this.audioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (this.audioInfo != null && !this.audioConfigSent)
			{
				chunkWriter.setCodecInfoAudio(this.audioInfo);
				this.audioConfigSent = true;
			}
			
			if (this.videoInfo != null && !this.videoConfigSent)
			{
				chunkWriter.setCodecInfoVideo(this.videoInfo);
				this.videoConfigSent = true;
			}
			
			// Save the data
			boolean saveData = true;
			// Holders are filtered by the writer's per-type flags, but they still count toward the
			// chunk's break logic.
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						saveData = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						saveData = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						saveData = false;
					break;
			}
			
			if (saveData)
				addToChunk(holder);
		}
		
		if (checkBreak)
		{
			if (chunkStarted)
			{
				// endChunk is deferred to the next holder processed. chunkFlushPending makes that
				// holder reset the counters even if this chunk never started.
				this.chunkEndPending = true;
				this.chunkStarted = false;
			}
			
			this.chunkFlushPending = true;
			result.shouldFlush = true;
		}
		return result;
	}

	
	
	//
	// Chunking Methods
	//

	private final void startChunk(IMediaStream stream, long startTimecode, long startPCR)
	{
		// Fall back to the first codecs seen in the packets
		int sendAudioCodecId = audioCodecId;
		if (sendAudioCodecId == -1)
			sendAudioCodecId = detectedAudioCodec;
		
		int sendVideoCodecId = videoCodecId;
		if (sendVideoCodecId == -1)
			sendVideoCodecId = detectedVideoCodec;
			
		// Once a valid video codec is known, audio-only output switches to mode 1. Nothing in this
		// code switches it back.
		if (this.packetizationMode != 1 && isValidVideoCodec(sendVideoCodecId))
		{
			// Switching the output from audio only to audio+video mode
			this.videoCodecId = sendVideoCodecId;
			this.packetizationMode = 1;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.getChars(380 / 88, "") + buildStreamKey(stream) + JSON.endsWith("", 25 * 33));
		}
		
		// The config info passed here may still be null if the codec wait timed out before any
		// config packet was decoded.
		chunkWriter.startChunk(this.packetizationMode, sendVideoCodecId, this.videoConfigInfo, sendAudioCodecId, this.audioConfigInfo, startTimecode, startPCR);
	}
	
	private final void endChunk(long curTimecode)
	{
		chunkWriter.endChunk(curTimecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A value of 1 or less hands each audio holder on alone, since the group count is checked
	 * after each add.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * This is in milliseconds, measured from the first audio or video holder's timecode.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * This must be positive, because it divides the presentation time when the key window is
	 * computed.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * This must be set before codecs become ready, since the mode selection and every chunk
	 * operation call it.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}	
	
	
	public boolean isDebugAACTimecodes()
	{
		return debugAacTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAacTimecodes)
	{
		this.debugAacTimecodes = debugAacTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * This also caps the backlog during the codec wait, and in live processing a larger backlog
	 * forces a chunk break.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMp3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMp3Timecodes)
	{
		this.debugMp3Timecodes = debugMp3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * A key frame that pushes the chunk's key count past this limit requests a break.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value of zero or less disables the packet sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPts;
	}

	/**
	 * When true, video composition offsets are added before the key window and break checks.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPts)
	{
		this.chunkBreakOnPts = chunkBreakOnPts;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	/**
	 * This limit applies only in audio-only mode, where the chunk's holder count past it forces a
	 * break.
	 */
	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	public boolean isCustomChunkId()
	{
		return customChunkId;
	}

	/**
	 * When true, the boundary between chunks uses the breaking key frame's time for both timecode
	 * and PTS.
	 */
	public void setCustomChunkId(boolean customChunkId)
	{
		this.customChunkId = customChunkId;
	}
}
