/*
 * Turns live AMF packets (type 9 video, type 8 audio, type 18 data) into holders that carry a
 * millisecond timecode and a 90 kHz timestamp, and groups them into chunks sent to an
 * ILiveStreamPacketizerChunkWriter. The one-argument handlePacket can reorder packets through a
 * sorter. The three-argument handlePacket learns codecs, parses codec configuration, drops video
 * until a key frame, rejects timecodes that go backwards, smooths MP3/AAC timestamps and builds
 * holders. handleHolder passes each holder to handleHolderInternal, which adds it to the open
 * chunk, defers it in savedHolders, or ends the chunk, after which the deferred holders are
 * replayed. setChunkWriter must be called before any packet arrives, because codec validation and
 * all chunk output go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Stream mode values; audio-only is chosen once codecs lock with no video codec or a writer
	 * that does not packetize video, and video holders are then dropped.
	 */
	public final static int					STREAMMODE_AUDIOVIDEO	= 1;
	public final static int					STREAMMODE_AUDIO		= 2;

	protected static final Class<LiveStreamPacketizerPacketHandler>	CLASS	= LiveStreamPacketizerPacketHandler.class;
	protected static final String			CLASSNAME				= "";

	/**
	 * When set, the next key frame forces a chunk end (with no valid video codec, the next holder
	 * does); it is cleared when consumed.
	 */
	protected boolean						didStreamReset			= false;
	/**
	 * While true, video packets before the first key frame are dropped; doStreamReset sets it
	 * again.
	 */
	protected boolean						waitForKeyFrame			= true;

	/**
	 * Last accepted timecode per track; -1 means none yet, and packets below it are rejected.
	 */
	protected long							lastAudioTimecode		= -1;
	protected long							lastVideoTimecode		= -1;
	protected long							lastDataTimecode		= -1;

	/**
	 * Parsed from the latest AAC codec config; supplies the sample rate and per-frame sample count
	 * used to smooth AAC timestamps.
	 */
	protected AACFrame						aacFrame				= null;
	/**
	 * Running AAC position counted in samples at lastAACSampleRate, not in milliseconds.
	 */
	protected int							lastAACSampleRate		= -1;
	protected long							lastAACTimecode			= -1;

	/**
	 * Running MP3 position in samples, restarted whenever the sample rate changes.
	 */
	protected int							lastMP3SampleRate		= -1;
	protected long							lastMP3Timecode			= -1;

	/**
	 * Aggregate holder that collects audio holders until audioGroupCount of them are gathered.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket		= null;

	/**
	 * Codec ids reported by the publishing stream; -1 until known.
	 */
	protected int							videoCodec				= -1;
	protected int							audioCodec				= -1;

	/**
	 * Until locked, every holder is deferred; codecLockStartTimecode is the first deferred
	 * holder's timecode and is used to time out the wait.
	 */
	protected boolean						codecIsLocked			= false;
	protected long							codecLockStartTimecode	= -1;

	/**
	 * Starts as audio+video and can only be switched to audio-only by the codec lock step.
	 */
	protected int							streamMode				= STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders deferred during codec detection or after a chunk's end key was found; replayed by
	 * handleHolder.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders		= new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Values of 0 or 1 send each audio holder on its own.
	 */
	protected int							audioGroupCount			= 0;

	/**
	 * Milliseconds of holders to defer while waiting for both codec ids before locking anyway.
	 */
	protected int							waitForCodecTime		= 9000;
	/**
	 * Target chunk length in ms; key-frame boundaries fall on multiples of this value.
	 */
	protected int							chunkDurationTarget		= 10000;
	protected int							chunkDurationTolerance	= 500;

	/**
	 * Limit on deferred holders that forces the codec lock or a chunk end.
	 */
	protected int							maxSaveHolderSize		= 500;
	/**
	 * A chunk ends at the next key frame once it has seen more than this many key frames.
	 */
	protected int							maxChunkKeyCount		= 50;
	/**
	 * When true, chunk boundary tests use presentation time (timecode plus video composition
	 * offset).
	 */
	protected boolean						chunkBreakOnPTS			= true;

	/**
	 * Reorder window in ms; 0 or less disables the sorter.
	 */
	protected int							packetSortTime			= 0;

	protected boolean						debugAACTimecodes		= false;
	protected boolean						debugMP3Timecodes		= false;

	/**
	 * Reused buffer and header object for the per-packet MP3 timestamp parse.
	 */
	protected byte[]						mp3HeaderBuf			= null;
	protected MP3HeaderData					mp3HeaderData			= null;

	protected boolean						enableDataEvents		= true;

	/**
	 * Codec info for the current chunk, and whether it has been passed to the writer yet.
	 */
	protected MediaCodecInfoAudio 			chunkCodecInfoAudio		= null;
	protected boolean 						chunkCodecInfoAudioSent	= false;
	protected MediaCodecInfoVideo 			chunkCodecInfoVideo		= null;
	protected boolean 						chunkCodecInfoVideoSent	= false;

	/**
	 * End timecode of the last audio holder in this chunk; compared against the end key timecode.
	 */
	protected long							chunkLastAudioTimecode	= -1;
	/**
	 * Timecode of the key frame that will start the next chunk, and whether it has been seen.
	 */
	protected long							chunkHitEndKeyTimecode	= -1;
	protected boolean						chunkHitEndKey			= false;
	/**
	 * Chunk start from its first holder, in both timecode and presentation time.
	 */
	protected long							chunkStartTimecode		= -1;
	protected long							chunkStartTimecodePTS	= -1;
	/**
	 * First key frame's presentation time and the boundary computed from it.
	 */
	protected long                          chunkStartKeyTimecode	= -1;
	protected long                          chunkStopKeyTimecode	= -1;
	protected long							chunkKeyCount			= 0;
	/**
	 * Summed gaps between audio holder end timecodes in this chunk.
	 */
	protected long							chunkAudioDuration		= 0;
	/**
	 * Audio holders since the last video holder, used to end chunks when video stalls.
	 */
	protected long							chunkAudioInARowCount	= 0;
	/**
	 * Ending is deferred: sendEndChunk ends the open chunk and clearEndChunk resets chunk state
	 * when the next holder is processed.
	 */
	protected boolean						isChunkOpen				= false;
	protected boolean						sendEndChunk			= false;
	protected boolean						clearEndChunk			= false;
	protected ILiveStreamPacketizerChunkWriter chunkWriter				= null;

	/**
	 * Codec config seen while waiting for a key frame; emitted just before the first accepted
	 * video packet.
	 */
	protected AMFPacket						saveVideoCodecConfig	= null;

	/**
	 * Consecutive rejected backward timecodes per track; the warning flags allow one log line per
	 * reset.
	 */
	protected int							lastAdjAudioTimecodeBackwardsCount = 0;
	protected int							lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean						lastAdjAudioTimecodeWarning = true; 
	protected boolean						lastAdjVideoTimecodeWarning = true;

	/**
	 * Most recently parsed codec info, attached to each new holder.
	 */
	protected MediaCodecInfoAudio			codecInfoAudio			= null;
	protected MediaCodecInfoVideo			codecInfoVideo			= null;

	protected LiveReceiverPacketSorter		packetSorter			= new LiveReceiverPacketSorter();

	/**
	 * Fallback stream for getContextStr when called without a stream.
	 */
	protected IMediaStream lastStream  =null;
	
	private long						reservedTimecodeA		= 0;
	private long						reservedTimecodeB		= 0;
	private long						reservedTimecodeC		= 0;
	
	
	public LiveStreamPacketizerPacketHandler()
	{
		super();
	}

	/**
	 * Sets the current stream, resets timing state, then logs with the stream context.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 19 * 13) + getContextStr(stream) + "");
	}

	/**
	 * Same reset as startStream without logging; also used internally after too many backward
	 * timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}
	
	/**
	 * Resets only ordering and key-frame state; chunk state, codec lock and savedHolders are kept.
	 * Replacing the sorter discards packets it had not yet released.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		waitForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Builds the context from application name, instance name and stream name; a null stream falls
	 * back to lastStream.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;
		
		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName()
					+ "" + stream.getName();
		
		return Base64.getChars(113 + 88, "");
	}
	
	/**
	 * In sorting mode each packet is stamped with the current wall time, and only the packets the
	 * sorter releases for the packetSortTime window are processed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long packetSystemTime = System.currentTimeMillis();
			
			packetSorter.addPacket(packet, packetSystemTime);
			
			List<AMFPacket> packetList = packetSorter.getPackets(packetSystemTime, packetSortTime);
			if (packetList.size() > 0)
			{
				for(AMFPacket p : packetList)
					handlePacketSorted(stream, p);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}
	
	/**
	 * Exits through the packetHandling label skip the rest of the try but still reach the
	 * backward-timecode check at the end.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isRetry)
	{
		packetHandling:
		try
		{
			long packetTimecode = packet.getAbsTimecode();
			int packetType = packet.getType();

			int packetSize = packet.getSize();
			// Empty packets are ignored entirely.
			if (packetSize <= 0)
				break packetHandling;

			boolean saved = true;
			boolean isKeyFrame = false;
			boolean isCodecConfig = false;
			int videoCodecId = -1;
			int audioCodecId = -1;
			
			// Codec ids are polled from the stream on each packet until the lock, and each is
			// logged once when found.
			if (!codecIsLocked)
			{
				// check to see if codec has been determined yet
				if (videoCodec == -1)
				{
					int codec = stream.getPublishVideoCodecId();
					if (codec != -1)
					{
						videoCodec = codec;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(100 - 36, "") + getContextStr(stream)
								+ Base64.getChars(257 / 56, "") + FLVUtils.videoCodecToString(codec) + Base64.getChars(881 / 147, "")
								+ isValidVideoCodec(codec));
					}
				}

				if (audioCodec == -1)
				{
					int codec = stream.getPublishAudioCodecId();
					if (codec != -1)
					{
						audioCodec = codec;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 33 * 19) + getContextStr(stream)
								+ Base64.getChars(351 / 93, "") + FLVUtils.audioCodecToString(codec) + JSON.endsWith("", 17 * 39)
								+ isValidAudioCodec(codec));
					}
				}
			}

			if (packetType == 9)
			{
				// check for video codec config packet
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);

				// check for key frame
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				
				// The codec id comes from the flags in the first byte of the video tag.
				videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				if (!isValidVideoCodec(videoCodecId))
					break packetHandling;

				if (isCodecConfig)
				{
					switch(videoCodecId)
					{				
						// Codec id 8 is parsed as a WebM track starting after the 5-byte video tag
						// header.
						case 8:
						{
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(packet.getData(), 5, packet.getData().length-5);
							break;
						}
						case 12:
						{
							// The HEVC decoder configuration starts at byte 5, after the flags
							// byte, packet-type byte and 3-byte composition time; the bytes after
							// it are copied as the codec config.
							H265CodecConfigInfo h265ConfigInfo = packet.getSize() > 5 ? H265Utils.decodeHVCC(packet.getData(), 5) : null;
							if (h265ConfigInfo != null)
							{
								byte[] codecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
								
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(12);
								codecInfoVideo.setVideoLevel(h265ConfigInfo.getLevel());
								codecInfoVideo.setVideoProfile(h265ConfigInfo.getProfile());
								codecInfoVideo.setVideoWidth(h265ConfigInfo.getFrameWidth());
								codecInfoVideo.setVideoHeight(h265ConfigInfo.getFrameHeight());
								codecInfoVideo.setDisplayWidth(h265ConfigInfo.getDisplayWidth());
								codecInfoVideo.setDisplayHeight(h265ConfigInfo.getDisplayHeight());
								codecInfoVideo.setFrameRate(h265ConfigInfo.getFrameRate());
								codecInfoVideo.setCodecConfig(codecConfig);
							}
							
							break;
						}
						case 7:
						{
							// AVC is parsed the same way; a packet of 5 bytes or fewer has no
							// configuration and leaves codecInfoVideo unchanged.
							H264CodecConfigInfo configInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (configInfo != null)
							{
								byte[] codecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(configInfo.levelIDC);
								codecInfoVideo.setVideoProfile(configInfo.profileIDC);
								codecInfoVideo.setVideoWidth(configInfo.width);
								codecInfoVideo.setVideoHeight(configInfo.height);
								codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
								codecInfoVideo.setFrameRate(configInfo.frameRate);
								codecInfoVideo.setCodecConfig(codecConfig);
							}
						}
					}
				}
				
				// drop frames if we're waiting for a key frame before starting the stream
				if (waitForKeyFrame)
				{
					// The first key frame opens the gate; earlier frames are dropped, but a config
					// frame among them is kept for later.
					if (isKeyFrame)
						waitForKeyFrame = false;
					else
					{
						saved = false;
						if (isCodecConfig)
							saveVideoCodecConfig = packet;
					}
				}
			}
			else if (packetType == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				// The audio codec id comes from the first byte of the audio tag.
				audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (!isValidAudioCodec(audioCodecId))
					break packetHandling;
				
				if (isCodecConfig)
				{
					switch(audioCodecId)
					{
						case 9:
						{
							// Codec id 9 is parsed as a WebM track after the 2-byte audio header.
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(packet.getData(), 2, packet.getData().length-2);
							break;
						}
						
						case 10:
						{
							// AAC needs at least the 2 header bytes plus 2 config bytes; a null
							// result also turns off AAC timestamp smoothing below.
							aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[packet.getSize()-2];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfig);
							}
							break;
						}
					}
				}
				
				if (audioCodecId == 2)
				{
					// For MP3 without codec info, the first frame header (4 bytes after the 1-byte
					// audio tag header) supplies layer, samples per frame, channels and sample
					// rate.
					if (codecInfoAudio == null && packet.getSize() >= 5)
					{
						byte[] mh = new byte[4];
						MP3HeaderData mhd = new MP3HeaderData();
						
						System.arraycopy(packet.getData(), 1, mh, 0, 4);
						
						int mphHeaderBase = MP3BufferedDecoder.syncHeader((byte) 0x00, mh, mhd);
						if (mphHeaderBase != 0)
						{
							MP3BufferedDecoder.decodeHeader(mphHeaderBase, 0, mhd);
							int chans = 2;
							// MPEG audio channel mode 3 is single channel; the other modes are
							// counted as 2 channels.
							switch(mhd.h_mode)
							{
								case 0:
									chans = 2;
									break;
								case 1:
									chans = 2;
									break;
								case 2:
									chans = 2;
									break;
								case 3:
									chans = 1;
									break;
							}
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(2);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mhd.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mhd));
							codecInfoAudio.setAudioChannels(chans);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mhd));
						}
					}
				}
				else if (audioCodecId == 1)
				{
					// AC-3 codec info is taken from the first frame that decodes, starting after
					// the 1-byte tag header.
					if (codecInfoAudio == null && packet.getSize() >= 9)
					{
						AC3Frame frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
						if (frame != null)
						{
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(1);
							codecInfoAudio.setAudioObjectType(0);
							codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
							codecInfoAudio.setAudioChannels(frame.getChannels());
							codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
							codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
						}
					}
				}
			}
			else if (packetType != 18)
			{
				saved = false;
			}
			
			if (saved)
			{
				if (packetType == 9)
				{
					// Equal timecodes are accepted; only strictly smaller ones are rejected.
					if (lastVideoTimecode < 0 || packetTimecode >= lastVideoTimecode)
					{
						lastVideoTimecode = packetTimecode;
						lastAdjVideoTimecodeBackwardsCount = 0;
						
						if (saved)
						{
							if (saveVideoCodecConfig != null)
							{
								// The deferred config gets the same timecode as the key frame that
								// follows it, so it is placed just ahead of that frame. 90
								// converts ms to 90 kHz ticks, e.g. 1000 ms gives 90000.
								LiveStreamPacketizerPacketHolder savedVideoCodecConfigHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, packetTimecode, (packetTimecode * 90));
								saveVideoCodecConfig = null;
								handleHolder(stream, savedVideoCodecConfigHolder);
							}
					
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodecId, isCodecConfig, packetTimecode, (packetTimecode * 90));
							holder.setKey(isKeyFrame);
							holder.setCodecInfo(codecInfoVideo);
							handleHolder(stream, holder);
						}
					}
					else
					{
						// Backward video is dropped, logged once per reset and counted toward a
						// forced reset.
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -32 - -36) + getContextStr(stream) + Base64.getChars(53 * 7, "") + packetTimecode + "" + lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						lastAdjVideoTimecodeBackwardsCount++;
					}
				}
				else if (packetType == 8)
				{
					if (lastAudioTimecode < 0 || packetTimecode >= lastAudioTimecode)
					{
						lastAudioTimecode = packetTimecode;
						lastAdjAudioTimecodeBackwardsCount = 0;

						// Default timestamp is timecode × 90; MP3 and AAC may replace it with a
						// sample-exact value.
						long packetTimecodeTS = packetTimecode * 90;

						// MP3 smoothing: at 44100 Hz and 1152 samples per frame, a first packet at
						// 1000 ms sets position 44100. A packet at 1026 ms predicts 45252 samples
						// = 1026 ms, drift 0, so its timestamp becomes round(45252 × 90000 /
						// 44100) = 92351 instead of 92340.
						if (packetSize >= 5 && audioCodecId == 2)
						{
							// adjust MP3 audio timecode
							
							if (mp3HeaderBuf == null)
							{
								mp3HeaderBuf = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
							int mphHeaderBase = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3HeaderBuf, mp3HeaderData);
	
							if (mphHeaderBase != 0)
							{
								MP3BufferedDecoder.decodeHeader(mphHeaderBase, 0, mp3HeaderData);
	
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								
								// A new or changed sample rate restarts the sample position from
								// the packet's own timecode.
								if (lastMP3SampleRate == -1 || lastMP3SampleRate != sampleRate)
								{
									lastMP3SampleRate = sampleRate;
									lastMP3Timecode = Math.round(packetTimecode * lastMP3SampleRate / 1000.0);
								}
								else
								{
									long testMP3Timecode = lastMP3Timecode + samplesPerFrame;
									long testMP3TimecodeMS = Math.round(testMP3Timecode * 1000.0 / lastMP3SampleRate);
									
									int drift = (int)Math.abs(testMP3TimecodeMS - packetTimecode);
									if (debugMP3Timecodes)
										System.out.println(JSON.endsWith("", 10 - 2) + drift + JSON.endsWith("", 1411 / 212) + testMP3TimecodeMS + "" + packetTimecode + "" + lastMP3SampleRate);		
									// Drift over 1 ms means the stream jumped, so the position is
									// resynced to the packet timecode and the default timestamp is
									// kept.
									if (drift <= 1)
									{
										long ts = Math.round((double) (testMP3Timecode * 90000L) / lastMP3SampleRate);
										packetTimecodeTS = ts;
										lastMP3Timecode = testMP3Timecode;
									}
									else
									{
										lastMP3Timecode = Math.round(packetTimecode * lastMP3SampleRate / 1000.0);
										if (debugMP3Timecodes)											
											System.out.println(Base64.getChars(-3 - -49, "") + lastMP3Timecode);
									}
								}
							}
						}
						else if (!isCodecConfig && audioCodecId == 10 && aacFrame != null)
						{
							// AAC smoothing, skipping config packets: at 48000 Hz and 1024
							// samples, 2000 ms gives 96000; a packet at 2021 ms predicts 97024
							// (2021 ms), drift 0, so its timestamp becomes 181920 instead of
							// 181890.
							if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round(packetTimecode * lastAACSampleRate / 1000.0);
							}
							else
							{
								long testAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
								long testAACTimecodeMS = Math.round(testAACTimecode * 1000.0 / lastAACSampleRate);
								
								int drift = (int)Math.abs(testAACTimecodeMS - packetTimecode);
								if (debugAACTimecodes)
									System.out.println(Base64.getChars(1 - 19, "") + drift + JSON.endsWith("", 35 * 9) + testAACTimecodeMS + "" + packetTimecode + "" + lastAACSampleRate);		
								if (drift <= 1)
								{
									long ts = Math.round((double) (testAACTimecode * 90000L) / lastAACSampleRate);
									packetTimecodeTS = ts;
									lastAACTimecode = testAACTimecode;
								}
								else
								{
									lastAACTimecode = Math.round(packetTimecode * lastAACSampleRate / 1000.0);
									if (debugAACTimecodes)											
										System.out.println(Base64.getChars(100 + 10, "") + lastAACTimecode);
								}
							}
						}
						
						if (saved)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodecId, isCodecConfig, packetTimecode, packetTimecodeTS);
							holder.setCodecInfo(codecInfoAudio);
							
							// With audioGroupCount 3, three holders are collected and sent as one;
							// the group takes the first holder's timecodes and codec info.
							if (audioGroupCount > 1)
							{
								if (audioGroupPacket == null)
								{
									audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, packetTimecode, packetTimecodeTS);
									audioGroupPacket.setCodecInfo(codecInfoAudio);
								}
								
								audioGroupPacket.addHolder(holder);
								
								if (audioGroupPacket.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroupPacket);
									audioGroupPacket = null;
								}
							}
							else
								handleHolder(stream, holder);
						}
					}
					else
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 51 * 27) + getContextStr(stream) + JSON.endsWith("", 16 + 49) + packetTimecode + "" + lastAudioTimecode);							
							lastAdjAudioTimecodeWarning = false;
						}
						lastAdjAudioTimecodeBackwardsCount++;
					}
				}
				else if (packetType == 18)
				{
					// Data packets are ordered on their own timecode; backward ones are dropped
					// without counting.
					if (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode)
					{
						lastDataTimecode = packetTimecode;
						
						if (saved)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isCodecConfig, packetTimecode, (packetTimecode * 90));						
							holder.setKey(isKeyFrame);
							handleHolder(stream, holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(846 / 138, ""), e);
		}
		
		// More than 10 consecutive backward packets on either track force a stream reset, so the
		// timecode tests start fresh. This runs even after an exception or an early exit.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 709 / 112) + getContextStr(stream) + JSON.endsWith("", 61 * 29) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.endsWith("", 31 - -58));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * saveHolder means the holder was not added and belongs in savedHolders; reprocessSavedHolders
	 * means deferred holders must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean reprocessSavedHolders = false;
	}

	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			// The live size of savedHolders is passed so the internal step can test
			// maxSaveHolderSize.
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.saveHolder)
				savedHolders.add(holder);
	
			// The triggering holder is already saved, so it is replayed along with the earlier
			// ones, in arrival order, each with a saved count of 0.
			if (result.reprocessSavedHolders)
			{
				List<LiveStreamPacketizerPacketHolder> tempSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				tempSavedHolders.addAll(savedHolders);
				savedHolders.clear();
				List<LiveStreamPacketizerPacketHolder> newSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				int count = 0;
				int maxCount = tempSavedHolders.size() * 10;
				while(tempSavedHolders.size() > 0)
				{
					LiveStreamPacketizerPacketHolder h = tempSavedHolders.remove(0);
					HandlerHolderResult reResult = handleHolderInternal(h, true, 0);
					if (reResult.saveHolder)
					{
						newSavedHolders.add(h);
					}
					if (reResult.reprocessSavedHolders)
					{
						// When a replayed holder causes another break, holders deferred during
						// this pass go back to the front of the queue so they are retried in their
						// original order.
						tempSavedHolders.addAll(0, newSavedHolders);
						newSavedHolders.clear();
						if (tempSavedHolders.size() > 0)
						{
							// The number of such restarts is capped at ten times the initial queue
							// size; beyond that the chunk state is logged and the remaining queued
							// holders are discarded.
							if (++count > maxCount)
							{
								newSavedHolders.clear();
								WMSLoggerFactory.getLogger(CLASS).warn(
										Base64.getChars(523 / 121, "") + getContextStr(stream) + JSON.endsWith("", 35 - -49) + h.getType() + Base64.getChars(52 - 56, "") + h.getCodec() 
										+ JSON.endsWith("", 49 - -20)	+ h.getTimecode());
								
								String patentDebugStr = "";
								patentDebugStr += Base64.getChars(-46 - -16, "") + chunkLastAudioTimecode;
								patentDebugStr += JSON.endsWith("", 547 / 156) + chunkHitEndKeyTimecode;	
								patentDebugStr += JSON.endsWith("", 15 + 126) + chunkStartTimecode;
								patentDebugStr += JSON.endsWith("", 51 * 61) + chunkStartTimecodePTS;
								patentDebugStr += JSON.endsWith("", 609 / 107) + chunkStartKeyTimecode;
								patentDebugStr += Base64.getChars(25 + 65, "") + chunkStopKeyTimecode;
								patentDebugStr += Base64.getChars(59 * 41, "") + chunkHitEndKey;
								patentDebugStr += JSON.endsWith("", 417 / 87) + chunkCodecInfoAudio;
								patentDebugStr += Base64.getChars(1364 / 207, "") + chunkCodecInfoAudioSent;
								patentDebugStr += Base64.getChars(191 / 51, "") + chunkCodecInfoVideo;
								patentDebugStr += Base64.getChars(1436 / 212, "") + chunkCodecInfoVideoSent;
								patentDebugStr += JSON.endsWith("", 69 + 82) + chunkKeyCount;
								patentDebugStr += Base64.getChars(65 - 20, "") + chunkAudioInARowCount;
								patentDebugStr += JSON.endsWith("", 49 * 59) + chunkAudioDuration;
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(248 / 78, "") + getContextStr(stream) + JSON.endsWith("", 915 / 150)+patentDebugStr);
								
								break;
							}
						}
					}
				}
				// Holders still deferred after the replay become the new saved list.
				savedHolders.addAll(newSavedHolders);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(53 * 39, "") + getContextStr(stream) + JSON.endsWith("", 31 * 23), e);
		}
	}
	
	/**
	 * Returns a result whose flags tell handleHolder whether to keep this holder and whether to
	 * replay the saved ones.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean isSaved, int savedHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long holderTS = holder.getTimecode();		
		// holderTS is the decode timecode; holderPTS adds the video composition offset when
		// chunkBreakOnPTS is on.
		long holderPTS = holder.getTimecode();
		int holderType = holder.getType();
		long codecTimecodeOffset = 0;
		if (holderType == 9)
		{
			if (holder.getPacket() != null)
				codecTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		
		if (chunkBreakOnPTS)
			holderPTS = holderPTS + codecTimecodeOffset;
		// The end timecode includes the holder's duration and is used for audio and audio-only
		// duration checks.
		long holderEndTS = holderTS + holder.getDuration();
		int codec = holder.getCodec();

		// While unlocked, every holder is deferred and the method returns before any chunk logic.
		if (!codecIsLocked)
		{
			boolean checkValidCodec = false;
			
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = holderTS;
			
			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.reprocessSavedHolders = true;
				checkValidCodec = true;
			}			
			else
			{
				// Locks on overflow or timeout: with the first holder at 0 ms and the default
				// 9000, a holder at 9001 ms locks.
				if (savedHolderSize > maxSaveHolderSize || (holderTS - codecLockStartTimecode) > waitForCodecTime)
				{
					codecIsLocked = true;
					result.saveHolder = true;
					result.reprocessSavedHolders = true;
					checkValidCodec = true;
				}
				else
				{
					result.saveHolder = true;
					checkValidCodec = true;
				}
			}

			if (checkValidCodec)
			{
				// Depends on chunkWriter already being set.
				if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
					streamMode = STREAMMODE_AUDIO;

				return result;
			}
		}

		// drop holders based on stream mode or codec validation
		if (holder.getType() == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (holder.getType() == 9)
		{
			if (!isValidVideoCodec(codec) || streamMode == STREAMMODE_AUDIO)
				return result;
		}
		
		// A break requested by an earlier holder is carried out here; the chunk ends at this
		// holder's timecode, and chunk state is cleared even when no chunk was open.
		if (sendEndChunk || clearEndChunk)
		{
			if (sendEndChunk)
				endChunk(holderTS);
			
			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecodePTS = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;	
			
			chunkKeyCount = 0;
			chunkAudioInARowCount = 0;
			chunkAudioDuration = 0;
			
			clearEndChunk = false;
			sendEndChunk = false;
		}
		
		// set chunk start timecode
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = holderTS;			
			chunkStartTimecodePTS = holderPTS;
		}
		
		boolean breakChunk = false;
		
		// Audio+video path: video after the end key is deferred, and audio continues until it
		// catches up to the end key.
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean isFirstKey = false;
			
			if (holder.getType() == 9)
			{
				chunkAudioInARowCount = 0;
				
				// Once the end key is found, every later video holder is deferred; a further key
				// frame among them forces the break.
				if (chunkHitEndKey)
				{
					result.saveHolder = true;
					if (holder.isKey())
						isFirstKey = true;
				}
				else
				{
					// A key frame ends the chunk on codec info change, reset, too many keys,
					// presentation time before the chunk start, or reaching the boundary.
					if (holder.isKey())
					{
						boolean haveEndKey = false;
						
						MediaCodecInfoVideo tmpCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
						
						if (tmpCodecInfoVideo != null)
						{
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(tmpCodecInfoVideo))
								haveEndKey = true;
							
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = tmpCodecInfoVideo;
						}

						// reset trigger
						if (didStreamReset)
						{
							haveEndKey = true;
							didStreamReset = false;
						}

						chunkKeyCount++;
						
						// The boundary is the next multiple of the target after the first key:
						// target 10000 and first key at 23500 give 30000, so a key at 30040 ends
						// the chunk.
						if(chunkStartKeyTimecode < 0) {							
							chunkStartKeyTimecode = holderPTS;
							chunkStopKeyTimecode = ((holderPTS / chunkDurationTarget) + 1) * chunkDurationTarget;							
						}
						
						if (haveEndKey || chunkKeyCount > maxChunkKeyCount || holderPTS < chunkStartTimecodePTS || holderPTS >= chunkStopKeyTimecode)
						{
							// The end key is deferred so it opens the next chunk.
							chunkHitEndKeyTimecode = holderTS;
							chunkHitEndKey = true;
							result.saveHolder = true;
						}
					}
				}
			}
			else if (holder.getType() == 8)
			{
				chunkAudioInARowCount++;
				long audioTimecodeDifference = 0;
				// The first audio holder adds 0; a negative gap counts as 47 ms.
				if (chunkLastAudioTimecode >= 0)
					audioTimecodeDifference = holderEndTS - chunkLastAudioTimecode;
				if (audioTimecodeDifference < 0)
					audioTimecodeDifference = 47;
				chunkAudioDuration += audioTimecodeDifference;										
				
				if (chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				chunkLastAudioTimecode = holderEndTS;
			}

			// Breaks when audio runs alone for at least 100 holders and the target duration, or
			// when after the end key the saved list overflows, a second key arrives, or audio
			// reaches the end key. With the end key at 30040, the audio holder ending at or after
			// 30040 is deferred to the next chunk.
			if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || 					
					(chunkHitEndKey && (
							savedHolderSize > maxSaveHolderSize ||							
							isFirstKey ||
							chunkLastAudioTimecode >= chunkHitEndKeyTimecode)))
			{
				breakChunk = true;				
				if (holder.getType() == 8)
					result.saveHolder = true;
			}
		}
		else
		{
			// Video-only path: qualifying key frames break at once and are deferred to start the
			// next chunk.
			if (isValidVideoCodec(videoCodec))
			{
				if (holder.isKey())
				{
					boolean haveEndKey = false;
										
					MediaCodecInfoVideo tmpCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();					

 					if (tmpCodecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(tmpCodecInfoVideo))
							haveEndKey = true;
						
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = tmpCodecInfoVideo;
					}

					// reset trigger
					if (didStreamReset)
					{
						haveEndKey = true;
						didStreamReset = false;
					}

					chunkKeyCount++;

					if(chunkStartKeyTimecode < 0) {
						chunkStartKeyTimecode = holderPTS;
						chunkStopKeyTimecode = ((holderPTS / chunkDurationTarget) + 1) * chunkDurationTarget;
					}						
					
					if (haveEndKey || chunkKeyCount > maxChunkKeyCount || holderPTS < chunkStartTimecodePTS || holderPTS >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = holderTS;

						chunkHitEndKey = true;
						breakChunk = true;						
						result.saveHolder = true;
					}
				}
			}
			else
			{
				// check for stream reset
				boolean forceBreakChunk = false;
				if (didStreamReset)
				{
					forceBreakChunk = true;
					didStreamReset = false;
				}
				
				// Audio-only path: with start 0 and target 10000, the holder ending at 10000
				// breaks; since it is not deferred, it is still added to the current chunk.
				if (forceBreakChunk || savedHolderSize > maxSaveHolderSize || holderEndTS < chunkStartTimecode || (holderEndTS - chunkStartTimecode) >= chunkDurationTarget)
					breakChunk = true;
			}
		}
		
		// add the holder to the open chunk unless it was saved for later
		if (!result.saveHolder)
		{
			// Chunks are opened lazily by the first holder that is actually added.
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}

			// setup chunk codec info
			if (holder.getType() == 8)
			{
				if (chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			// Codec info is passed to the writer once per chunk, before its first added holder.
			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}

			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}

			
			// Holders the writer does not packetize are skipped, but they still count toward chunk
			// timing.
			boolean sendHolder = true;
			
			switch(holder.getType())
			{
				case 8:
				{
					if (!chunkWriter.isPacketizeAudio())
						sendHolder = false;

					break;
				}
				case 9:
				{
					if (!chunkWriter.isPacketizeVideo())
						sendHolder = false;

					break;
				}
				case 18:
				{
					if (!chunkWriter.isPacketizeData())
						sendHolder = false;

					break;
				}
			}

			if (sendHolder)
				addToChunk(holder);
		}
		
		// Only flags are set here; the end itself happens when the next holder arrives.
		if (breakChunk)
		{
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			
			clearEndChunk = true;
			result.reprocessSavedHolders = true;
		}

		return result;
	}
	
	protected void startChunk(long tsBegin)
	{
		// The chunk is started with the current stream mode and both codec ids.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, tsBegin, null, null);
	}

	protected void endChunk(long tsEnd)
	{
		chunkWriter.endChunk(tsEnd);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values above 1 turn on audio grouping.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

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
	 * Must be set before packets arrive, because codec checks and the codec lock use it.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value above 0 routes packets through the sorter with this window in ms.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Codec validity is delegated to the writer, so the writer decides which codecs are accepted.
	 */
	protected boolean isValidAudioCodec(int codec)
	{
		return chunkWriter.isValidAudioCodec(codec);
	}
	
	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}
}
