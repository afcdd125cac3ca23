package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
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
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * Receives audio, video, and data packets from a publisher
 * and groups the packets into chunks.
 * 
 * The DvrPacketHandler hands the chunks to an IDvrPacketWriter, which
 * takes care of writing them.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> handlerClass = DvrPacketHandler.class;
	class HandlerHolderResult {
		boolean storeHolder = false;
		boolean flushChunk = false;
		public String toString() {
			return JSON.endsWith("", 27 * 17)+storeHolder+Base64.getChars(78 + 66, "")+flushChunk;
		}
	}

	private static boolean debugLogging = false;

	private boolean resetRequested = false;

	private boolean awaitingVideoKey = true;

	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private long lastAudioUnitTimecode = -1;
	private long lastVideoUnitTimecode = -1;

	private AACFrame aacConfig = null;
	private int aacSampleRate = -1;
	private long audioTimecodeSamples = -1;

	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;

	private DvrPacketHolder audioHolderGroup = null;

	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;
	private int packetVideoCodecId = -1;
	private int packetAudioCodecId = -1;
	private boolean codecsDetected = false;
	private long firstTimecode = -1;
	private int chunkReasonCode = 1;

	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>(); 

	private int audioGroupCount = 3;					// number of groups to bundle audio packets
	private int waitForCodecTime = 8000;				// total ms to wait for codecs
	private int chunkDurationMinimum = 1500;			// minimum size of chunk duration
	private int chunkTargetDuration = 2000;				// desired chunk duration (for non-keyframe chunks)
	private int maxSaveHolderSize = 500;				// max number of pending holders
	private int packetDurationMaximum = 5000;			// max duration allowed for packets
	private int maxChunkKeyCount = 50;					// a new video key will start a chunk (check maximum)
	private int maxChunkAudioCount = 1000;				// max limit for audio only chunks
	private boolean chunkBreakOnPts = true;				// base chunking on PTS and compOffset rather than timecode

	private boolean debugAacTimecodes = false;			// debug audio timecodes
	private boolean debugMp3Timecodes = false;			// debug audio timecodes

	// for mp3 processing - avoids a bunch of new allocations
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderInfo = null;

	// detect codec changes during the chunk
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioInfoSent = false;

	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoInfoSent = false;

	// audio end and key start tracking for the current chunk
	private long lastAudioPacketTimecode = -1;
	private long audioEndTimecode = -1;
	private long keyStartTimecode = -1;
	private boolean chunkKeyStarted = false;

	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtcTime = -1;
	private long videoKeyCount = 0;
	private long audioChunkCount = 0;
	private long audioChunkDuration = 0;
	private long audioPacketCount = 0;

	private boolean chunkStartSent = false;
	private boolean chunkEndPending = false;
	private boolean chunkBreakPending = false;

	private IDvrPacketWriter chunkWriter = null;

	private String contextString = "";

	// out-of-order packet tracking
	private int skippedAudioCount = 0;
	private int skippedVideoCount = 0;
	private boolean audioSkipWarned = true;
	private boolean videoSkipWarned = true;

	private MediaCodecInfoAudio streamAudioCodecInfo = null;
	private MediaCodecInfoVideo streamVideoCodecInfo = null;

	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	private AMFPacket metadataPacket = null;

	private boolean audioRecordable = true;
	private boolean videoRecordable = true;
	private boolean dataRecordable = true;

	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;

	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	
	public void initCapabilities(boolean audioRecordable, boolean videoRecordable, boolean dataRecordable)
	{
		this.audioRecordable = audioRecordable;
		this.videoRecordable = videoRecordable;
		this.dataRecordable = dataRecordable;
		this.awaitingVideoKey = canRecordVideo();
	}

	/**
	 * Call when a new stream starts to reinitialize the packet handler
	 * @param stream
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = getStreamPath(stream);
		resetState();

		if (debugLogging)
			WMSLoggerFactory.getLogger(handlerClass).info(Base64.getChars(-41 - -8, "")+getContextString()+"");
	}

	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = getStreamPath(stream);

		resetState();
		resetRequested = true;

		if (debugLogging)
			WMSLoggerFactory.getLogger(handlerClass).info(JSON.endsWith("", 17 - 6)+getContextString()+"");
	}


	private final void resetState()
	{
		skippedAudioCount = 0;
		skippedVideoCount = 0;
		audioSkipWarned = true;
		videoSkipWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioUnitTimecode = -1;
		lastVideoUnitTimecode = -1;
		awaitingVideoKey = canRecordVideo();
		metadataSent = false;

		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void logPacket(DvrAMFPacket packet)
	{
		String header = String.format(JSON.endsWith("", 226 / 61), getContextString());

		int type = packet.getType();
		if (type == 9)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(handlerClass).info(String.format(Base64.getChars(56 - 51, ""), header, packet.getAbsTimecode(), isKeyFrame ? JSON.endsWith("", 13 * 31) : Base64.getChars(126 - 113, ""), isConfig ? JSON.endsWith("", 1456 / 230) : Base64.getChars(44 + 46, "z{|}~"), videoCodecId, packet));
		}
		else if (type == 8)
		{
			boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(handlerClass).info(String.format(JSON.endsWith("", 29 * 47), header, packet.getAbsTimecode(), isConfig ? JSON.endsWith("", 49 * 15) : JSON.endsWith("defgh", -20 - 40), audioCodecId, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(handlerClass).info(String.format(JSON.endsWith("", 53 * 5), header, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(handlerClass).info(String.format(JSON.endsWith("", 756 / 179), packet.getAbsTimecode(), header, packet.getAbsTimecode(), packet));
		}
	}

	/**
	 * Called for each audio, video, and data packet. When a packet sort time is set,
	 * packets are sorted before they are passed on to handlePacketSorted.
	 * This method can be overridden to add additional processing.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(packet);
		}

		if (packetSortTime <= 0)
		{
			// this method can be overridden to add custom processing before
			// the packets are added to the holder for consideration as input to a chunk
			this.handlePacketSorted(stream, packet);
		}
		else
		{
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);
			List sortedPackets = packetSorter.getPackets(currentTime, packetSortTime);

			if (sortedPackets.size() > 0)
			{
				for(DvrAMFPacket sortedPacket : (List<DvrAMFPacket>)sortedPackets)
					this.handlePacketSorted(stream, sortedPacket);
			}
		}
	}

	/**
	 * Called after the packet is ready for further processing by DvrPacketHandler
	 * @param stream
	 * @param packet
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int type = packet.getType();

			// check what type of packet, immediately exit if we
			// can't record the given type
			if (shouldIgnorePacket(packet, type))
				return;

			long timecode = packet.getAbsTimecode();
			long pts = timecode * 90;			// milliseconds to MPEG2 clock ticks

			int size = packet.getSize();
			if (size > 0)
			{
				boolean recordPacket = true;

				boolean isKey = false;			// video keyframe
				boolean isConfig = false;

				if (type == 18)
				{
					try
					{
						byte[] byteBuffer = packet.getData();
						if (byteBuffer!=null && byteBuffer.length > 0)
						{
							int offset = 0;
							if (byteBuffer[0] == 0)
								offset++;

							AMFDataList dataList = new AMFDataList(byteBuffer, offset, byteBuffer.length - offset);

							if (dataList!=null && dataList.size()>1)
							{
								AMFData item1 = dataList.get(0);
								if (item1.getType()==2)
								{
									String method = dataList.getString(0);
									if (method.equals(Base64.getChars(19 - -3, "")))
									{
										dataList.remove(0);
									}

									// keep a matching data packet to send at the start of the chunk
									if (dataList.size()>1)
									{
										AMFData item2 = dataList.get(0);
										if (item2.getType()==2)
										{
											method = dataList.getString(0);
											if (method.equalsIgnoreCase(JSON.endsWith("", 44 + 75)))
												metadataPacket = packet;
										}
									}
								}
							}
						}
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(handlerClass).error(JSON.endsWith("", 119 + 56) + getContextString()+JSON.endsWith("", 567 / 145), ex);
					}
				}

				// record the published codec ids
				if (codecsDetected == false)
				{
					if (publishVideoCodecId==-1 && canRecordVideo())
					{
						int videoCodecId = stream.getPublishVideoCodecId();	
						if (videoCodecId != -1)
						{
							publishVideoCodecId = videoCodecId;
							WMSLoggerFactory.getLogger(handlerClass).info(Base64.getChars(47 * 51, "") + getContextString() + JSON.endsWith("", 22 - 32) + FLVUtils.videoCodecToString(publishVideoCodecId) + JSON.endsWith("", 21 * 33) + isValidVideoCodec(publishVideoCodecId));
						}
					}

					if (publishAudioCodecId==-1 && canRecordAudio())
					{
						int audioCodecId = stream.getPublishAudioCodecId();	
						if (audioCodecId != -1)
						{
							publishAudioCodecId = audioCodecId;
							WMSLoggerFactory.getLogger(handlerClass).info(Base64.getChars(-26 - 54, "") + getContextString() + Base64.getChars(43 * 5, "") + FLVUtils.audioCodecToString(publishAudioCodecId) + JSON.endsWith("", 41 * 35) + isValidAudioCodec(publishAudioCodecId));
						}
					}
				}

				// Check for configuration packets for the stream codec info
				// the first codec info packet sets the data in the initial chunk
				int videoCodecId = -1;
				int audioCodecId = -1;

				if (type == 9)
				{
					isConfig = FLVUtils.isVideoCodecConfig(packet);
					isKey = FLVUtils.isVideoKeyFrame(packet);
					videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

					// If the packetVideoCodecId is not set, then assign the first 
					// detected codec id.  

					if (packetVideoCodecId==-1 && videoCodecId != -1)
					{
						packetVideoCodecId = videoCodecId;
					}

					if (isConfig && videoCodecId == 7)
					{
						H264CodecConfigInfo configInfo = packet.getSize()>5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;

						if (configInfo != null)
						{
							byte[] codecConfig = new byte[packet.getSize()-5];
							System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

							streamVideoCodecInfo = new MediaCodecInfoVideo();

							streamVideoCodecInfo.setCodecId(7);
							streamVideoCodecInfo.setVideoLevel(configInfo.levelIDC);
							streamVideoCodecInfo.setVideoProfile(configInfo.profileIDC);
							streamVideoCodecInfo.setVideoWidth(configInfo.width);
							streamVideoCodecInfo.setVideoHeight(configInfo.height);
							streamVideoCodecInfo.setDisplayWidth(configInfo.displayWidth);
							streamVideoCodecInfo.setDisplayHeight(configInfo.displayHeight);
							streamVideoCodecInfo.setFrameRate(configInfo.frameRate);
							streamVideoCodecInfo.setCodecConfig(codecConfig);
						}
					}

					if (awaitingVideoKey)
					{
						if (isKey)
						{
							awaitingVideoKey = false;
						}
						else
						{
							recordPacket = false;

							if (isConfig)
								videoConfigPacket = packet;
						}
					}
				}
				else if (type == 8)
				{
					isConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

					// If the audioCodecId is not set, then assign the first 
					// detected codec id.  

					if (packetAudioCodecId==-1 && audioCodecId != -1)
					{
						packetAudioCodecId = audioCodecId;
					}


					if (isConfig && audioCodecId == 10)
					{
						aacConfig = packet.getSize()>=4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;

						if (aacConfig != null)
						{
							byte[] codecConfig = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

							streamAudioCodecInfo = new MediaCodecInfoAudio();

							streamAudioCodecInfo.setCodecId(10);
							streamAudioCodecInfo.setAudioObjectType(aacConfig.getProfileObjectType());
							streamAudioCodecInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
							streamAudioCodecInfo.setAudioChannels(aacConfig.getChannels());
							streamAudioCodecInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
							streamAudioCodecInfo.setCodecConfig(codecConfig);
						}
					}

					// AC3 and MP3 codec info is taken from the first audio frame
					if (audioCodecId == 1)
					{
						if (streamAudioCodecInfo == null && packet.getSize()>=(1+8))
						{
							byte[] frameDataBytes = packet.getData();
							int frameDataOffset = 1;
							int frameDataSize = packet.getSize() - frameDataOffset; 	 	// skip first byte (FLV codec header)

							AC3Frame ac3Config = AC3Utils.decodeAC3Frame(frameDataBytes, frameDataOffset, frameDataSize);

							if (ac3Config != null)
							{
								streamAudioCodecInfo = new MediaCodecInfoAudio();

								streamAudioCodecInfo.setCodecId(1);
								streamAudioCodecInfo.setAudioObjectType(0);
								streamAudioCodecInfo.setAudioSamplesPerFrame(ac3Config.getSamplesPerFrame());
								streamAudioCodecInfo.setAudioChannels(ac3Config.getChannels());
								streamAudioCodecInfo.setAudioSampleFrequency(ac3Config.getSampleRate());

								byte[] codecConfig = AC3Utils.getCodecConfig(ac3Config);
								streamAudioCodecInfo.setCodecConfig(codecConfig);
							}
						}
					}
					else if (audioCodecId == 2)
					{
						if (streamAudioCodecInfo == null && packet.getSize()>=(1+4))
						{
							byte[] mp3HeaderBytes = new byte[4];
							MP3HeaderData mp3HeaderInfo = new MP3HeaderData();

							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);

							int headerStatus = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderInfo);

							if (headerStatus != 0)
							{
								int maxHeaderBlockSize = 0;
								MP3BufferedDecoder.decodeHeader(headerStatus, maxHeaderBlockSize, mp3HeaderInfo);

								// Record the channels
								// STEREO    0
								// JOINT_STEREO    1
								// DUAL_CHANNEL   2
								// SINGLE_CHANNEL  3

								int channels = 2;
								switch(mp3HeaderInfo.h_mode)
								{
								case 0: //STEREO
									channels = 2;
									break;
								case 1: //JOINT_STEREO
									channels = 2;
									break;
								case 2: //DUAL_CHANNEL  
									channels = 2;
									break;
								case 3: //SINGLE_CHANNEL 
									channels = 1;
									break;

								default:
									break;
								}

								streamAudioCodecInfo = new MediaCodecInfoAudio();

								streamAudioCodecInfo.setCodecId(2);
								streamAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderInfo.h_layer));
								streamAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderInfo));
								streamAudioCodecInfo.setAudioChannels(channels);
								streamAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderInfo));
								streamAudioCodecInfo.setCodecConfig(mp3HeaderBytes);   						
							}
						}
					}
				}
				else if (type == 18)
				{
					// data packets are recorded as they are
				}
				else
				{
					recordPacket = false;		// other types not recorded
				}

				// finally, record the packet after re-stamping if needed
				if (recordPacket)
				{
					if (type == 9)
					{
						if (lastVideoTimecode>=0 && timecode < lastVideoTimecode)
						{
							if (videoSkipWarned)
							{
								WMSLoggerFactory.getLogger(handlerClass).warn(JSON.endsWith("", 122 + 19) + getContextString()+Base64.getChars(-34 - 45, "") + timecode + "" + lastVideoTimecode);
								videoSkipWarned = false;
							}

							skippedVideoCount++;
						}
						else if (!isConfig && packet.getTimecode() > packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(handlerClass).warn(Base64.getChars(417 / 66, "")+getContextString()+JSON.endsWith("", -51 - 22)+packet);
						}
						else
						{
							lastVideoTimecode = timecode;
							if (isConfig == false)
								this.lastVideoUnitTimecode = timecode;

							// we have at least one good packet, re-init
							skippedVideoCount = 0;								

							if (recordPacket)
							{
								sendStartMetadata(stream, timecode);

								if (!isConfig)
								{
									DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 9, videoCodecId, isConfig, timecode, pts);
									packetHolder.setUtcTimecode(packet.getUtcTime());
									packetHolder.setKey(isKey);
									packetHolder.setCodecInfo(streamVideoCodecInfo);

									handleHolder(packetHolder);
								}
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode>=0 && timecode < lastAudioTimecode)
						{
							if (audioSkipWarned)
							{
								WMSLoggerFactory.getLogger(handlerClass).warn(Base64.getChars(9 * 23, "") + getContextString()+JSON.endsWith("", 297 / 45) + timecode + JSON.endsWith("", 371 / 63) + lastAudioTimecode);
								audioSkipWarned = false;
							}
							skippedAudioCount++;
						}
						else if (!isConfig && packet.getTimecode() > packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(handlerClass).warn(Base64.getChars(35 * 9, "")+getContextString()+JSON.endsWith("", 17 * 15)+packet);
						}
						else
						{
							lastAudioTimecode = timecode;
							if (isConfig == false)
								lastAudioUnitTimecode = timecode;

							// we have at least one good packet, re-init
							skippedAudioCount = 0;

							// Smooth MP3 and AAC timecodes by counting samples; when the counted
							// time drifts more than 1ms from the packet timecode, the count restarts
							// from the packet timecode.

							if (size>=5 && audioCodecId == 2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderInfo = new MP3HeaderData();
								}

								byte[] byteBuffer = packet.getData();
								System.arraycopy(byteBuffer, 1, mp3HeaderBytes, 0, 4);

								int headerStatus = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderInfo);

								if (headerStatus != 0)
								{
									int maxHeaderBlockSize = 0;
									MP3BufferedDecoder.decodeHeader(headerStatus, maxHeaderBlockSize, mp3HeaderInfo);
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderInfo);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderInfo);

									if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
									{
										mp3SampleRate = sampleRate;
										mp3SampleCount =  Math.round((timecode * mp3SampleRate) / (double)1000);
									}
									else
									{
										mp3SampleCount += samplesPerFrame;
										long sampleTime = Math.round((mp3SampleCount * (double)1000) / (double)mp3SampleRate);
										long diffRate = Math.abs(sampleTime - timecode);

										if (debugMp3Timecodes)
										{
											System.out.println(Base64.getChars(53 * 35, "") + diffRate + JSON.endsWith("", 13 * 43) + sampleTime + "" + timecode + "" + mp3SampleRate);
										}

										// reset the sample count if the new timecode is far enough away...
										if (diffRate > 1)
										{
											mp3SampleCount = Math.round((timecode * mp3SampleRate) / (double)1000);
											if (debugMp3Timecodes)
											{
												System.out.println(Base64.getChars(52 + 67, "") + mp3SampleCount);
											}
										}
										else
										{
											long timecodeScale = 90000;
											pts = Math.round(((mp3SampleCount * timecodeScale) / (double)mp3SampleRate));
										}
									}
								} 
							}
							else if (isConfig == false && audioCodecId == 10)
							{
								if (aacConfig != null)
								{
									int sampleRate = aacConfig.getSampleRate();
									if (aacSampleRate == -1 || aacSampleRate != sampleRate)
									{
										aacSampleRate = sampleRate;
										audioTimecodeSamples = Math.round((timecode * aacSampleRate) / (double)1000);
									}
									else
									{
										audioTimecodeSamples += aacConfig.getSampleCount();

										long sampleTime = Math.round((audioTimecodeSamples * (double)1000) / (double)aacSampleRate);

										long diffRate = Math.abs(sampleTime - timecode);
										if (debugAacTimecodes)
										{
											System.out.println(JSON.endsWith("", -34 - 25) + diffRate + Base64.getChars(113 + 45, "") + sampleTime + "" + timecode + "" + aacSampleRate);
										}

										// reset the sample count if the new timecode is far enough away...
										if (diffRate > 1)
										{
											audioTimecodeSamples = Math.round((timecode * aacSampleRate) / (double)1000);
											if (debugAacTimecodes)
											{
												System.out.println(Base64.getChars(43 - -61, "") + audioTimecodeSamples);
											}
										}
										else
										{
											long timecodeScale = 90000;
											pts = Math.round(((audioTimecodeSamples * timecodeScale) / (double)aacSampleRate));
										}
									}
								}
							}

							// Enqueue for the chunk
							if (recordPacket)
							{
								sendStartMetadata(stream, timecode);

								// Group audio packets into group holders
								if (audioHolderGroup == null)
								{
									audioHolderGroup = new DvrPacketHolder(null, 8, audioCodecId, false, timecode, pts);
									audioHolderGroup.setCodecInfo(streamAudioCodecInfo);
									audioHolderGroup.setUtcTimecode(packet.getUtcTime());
								}

								// add packet to audio holder group
								DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 8, audioCodecId, isConfig, timecode, pts);
								packetHolder.setCodecInfo(streamAudioCodecInfo);
								packetHolder.setUtcTimecode(packet.getUtcTime());

								if (!isConfig)
									audioHolderGroup.addHolder(packetHolder);

								// add the audio holder to the packet list					
								if (audioHolderGroup.getPacketCount()>=this.audioGroupCount)
								{
									handleHolder(audioHolderGroup);
									audioHolderGroup = null;
								}
							}
						}
					}
					else if (type == 18 && (lastDataTimecode < 0 || timecode >= lastDataTimecode))
					{
						lastDataTimecode = timecode;
						
						sendStartMetadata(stream, timecode);
						if (recordPacket && isConfig == false)
						{
							DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 18, -1, isConfig, timecode, pts);
							packetHolder.setKey(isKey);
							packetHolder.setUtcTimecode(packet.getUtcTime());

							handleHolder(packetHolder);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(handlerClass).error(JSON.endsWith("", 738 / 149) + getContextString() + "", ex);
		}

		// too many out-of-order packets: start over
		if (skippedAudioCount>10 || skippedVideoCount>10)
		{
			WMSLoggerFactory.getLogger(handlerClass).warn(Base64.getChars(15 + 29, "") + getContextString() + JSON.endsWith("", 824 / 128) + skippedAudioCount + "" + skippedVideoCount + JSON.endsWith("", 15 * 63));

			skippedAudioCount = 0;
			skippedVideoCount = 0;

			resetStream(stream);
		}

	}

	/**
	 * Ignores packets if their type/codec is not recordable
	 * @param packet
	 * @param type
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && canRecordAudio() == false)
			return true;

		if (type == 9 && canRecordVideo() == false)
			return true;

		if (type == 18 && canRecordData() == false)
			return true;

		return false;
	}

	private final void sendStartMetadata(IMediaStream stream, long timecode)
	{
		if (metadataSent == false)
		{
			AMFPacket startMetadata = null;
			if (metadataPacket != null)
				startMetadata = metadataPacket;
			else
				startMetadata = fetchStartMetadata(stream, timecode);
			
			if (startMetadata != null)
				this.sendMetadata(timecode, startMetadata);
			
			metadataSent = true;
		}
	}

	private final AMFPacket fetchStartMetadata(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;

		// check for metadata provider
		IMediaStreamMetaDataProvider mediaStreamMetadataProvider = stream.getMetaDataProvider();
		if (mediaStreamMetadataProvider == null)
			return null;

		ArrayList<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
		mediaStreamMetadataProvider.onStreamStart(metadataPackets, timecode);

		return(metadataPackets != null && metadataPackets.size()>0) ? metadataPackets.get(0) : null;
	}

	/**
	 * Evaluates a packet holder, keeps it pending when needed, and re-runs the
	 * pending holders in order when a chunk is flushed.
	 * 
	 * @param packetHolder
	 */
	public void handleHolder(DvrPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult result = this.handleHolderInternal(packetHolder, pendingHolders.size());
			if (result.storeHolder)
				pendingHolders.add(packetHolder);

			// On a flush, re-run the pending holders in order. Holders that still have to wait
			// are kept; a further flush puts them back in front of the remaining holders so the
			// order of holders is preserved.
			if (result.flushChunk)
			{
				List<DvrPacketHolder> pendingCopy = new ArrayList<DvrPacketHolder>();
				pendingCopy.addAll(pendingHolders);
				pendingHolders.clear();

				List<DvrPacketHolder> newPendingHolders = new ArrayList<DvrPacketHolder>();

				int repeats = 0;
				int repeatLimit = pendingCopy.size() * 10;
				while (pendingCopy.size() > 0)
				{
					// Grab the next pending holder
					DvrPacketHolder pendingHolder = pendingCopy.remove(0);

					// run it again with no pending count
					result = this.handleHolderInternal(pendingHolder, 0);

					// if we couldn't complete work for the pending holders, then we need to save them off for
					// later processing.  These holders may be processed later and may need to force a flush	
					if (result.storeHolder)
						newPendingHolders.add(pendingHolder);

					// PROC the new holders on each flush
					if (result.flushChunk)
					{
						// reapply the saved pending holder to the copy and start over....
						pendingCopy.addAll(0, newPendingHolders);
						newPendingHolders.clear();

						// break out if we've got nothing left
						if (pendingCopy.size() <=0)
							break;

						if (++repeats > repeatLimit)
						{
							newPendingHolders.clear();

							WMSLoggerFactory.getLogger(handlerClass).warn(Base64.getChars(189 / 58, "") + getContextString()+Base64.getChars(876 / 243, ""));
							String strInfo = ""+JSON.endsWith("", 75 + 101)+audioEndTimecode;
							strInfo+=Base64.getChars(833 / 132, "")+keyStartTimecode;
							strInfo+=Base64.getChars(45 - 52, "")+chunkStartTimecode;
							strInfo+=JSON.endsWith("", 1297 / 206)+chunkStartPts;
							strInfo+=JSON.endsWith("", 43 * 23)+chunkKeyStarted;

							strInfo+=Base64.getChars(45 * 55, "")+chunkAudioCodecInfo;
							strInfo+=JSON.endsWith("", 25 - 26)+chunkAudioInfoSent;
							strInfo+=Base64.getChars(-46 - 44, "")+chunkVideoCodecInfo;
							strInfo+=Base64.getChars(69 + 60, "")+chunkVideoInfoSent;
							strInfo+=JSON.endsWith("", 11 * 35)+videoKeyCount;
							strInfo+=Base64.getChars(37 * 33, "")+audioChunkCount;

							strInfo+=Base64.getChars(62 + 103, "")+audioPacketCount;
							strInfo+=JSON.endsWith("", 78 + 28)+audioChunkDuration;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars(24 - -14, "")+getContextString()+Base64.getChars(62 + 119, "")+strInfo);

							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(handlerClass);
								logger.warn(Base64.getChars(119 - 90, "")+getContextString()+JSON.endsWith("", 23 * 55));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);

								logger.warn(Base64.getChars(17 + 73, ""));
								for(DvrPacketHolder pendingHolder2 : pendingHolders)
								{
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder2);
								}
							}

							break;
						}
					}
				}

				pendingHolders.addAll(newPendingHolders);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(handlerClass).error(JSON.endsWith("", -28 - 48) + getContextString()+"", ex);
		}
	}

	public boolean isValidVideoCodec(int videoCodec)
	{
		return (videoCodec == 7);
	}

	public boolean isValidAudioCodec(int audioCodec)
	{
		return audioCodec == 10 || audioCodec == 2;
	}

	/**
	 * Decides whether a holder is added to the current chunk, kept pending,
	 * or ends the current chunk.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(handlerClass);

		long timecode = packetHolder.getPacketTimecode();
		long utcTime = packetHolder.getUtcTimecode();
		long pts = packetHolder.getPacketTimecode();

		int type = packetHolder.getType();
		int codec = packetHolder.getCodec();
		long compOffset = 0;

		// estimate the presentation timecode
		if (type == 9 && packetHolder.getPacket() != null)
			compOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());

		// adjust PTS to base the chunk boundaries on PTS
		if (this.chunkBreakOnPts)
		{
			pts += compOffset;
		}

		// end of this holder
		long endTimecode = timecode + packetHolder.getDuration();

		// WAIT for codecs to be detected
		if (codecsDetected == false)
		{
			boolean handled = false;

			// Data holders are kept while waiting for codecs
			if (type == 18)
			{
				result.storeHolder = true;
				handled = true;
			}
			else
			{
				if (firstTimecode==-1)
					firstTimecode = timecode;

				// Both streams are going
				if (
						(canRecordAudio() && canRecordVideo() && publishVideoCodecId!=-1 && publishAudioCodecId!=-1)

						// Only audio is going
						||
						(canRecordAudio() && !canRecordVideo() && publishAudioCodecId!=-1)

						// Only video is going
						||
						(!canRecordAudio() && canRecordVideo() && publishVideoCodecId!=-1)
						)
				{
					codecsDetected = true;
					result.storeHolder = true;
					result.flushChunk = true;

					handled = true;
				}
				else
				{
					if (pendingHolderCount > this.maxSaveHolderSize || (timecode - firstTimecode) > this.waitForCodecTime)
					{
						codecsDetected = true;
						result.storeHolder = true;
						result.flushChunk = true;

						handled = true;
					}			
					else
					{
						// keep the holder until the codecs are known
						result.storeHolder = true;

						handled = true; 
					}
				}
			}

			// set the chunk reason for audio-only recordings
			if (handled)
			{
				if (codecsDetected)
				{
					if (publishAudioCodecId==2 && (publishVideoCodecId==-1 || !chunkWriter.canRecordVideo()))
						chunkReasonCode = 2;
					else if (publishAudioCodecId==10 && (publishVideoCodecId==-1 || !chunkWriter.canRecordVideo()))
						chunkReasonCode = 3;
					else if (publishAudioCodecId==1 && (publishVideoCodecId==-1 || !chunkWriter.canRecordVideo()))
						chunkReasonCode = 4;
				}

				return result;
			}
		}

		// skip unsupported formats (modify isValidAudioCodec and isValidVideoCodec to selectively support formats)
		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
			{
				return result;
			}
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec))
			{
				return result;
			}

			// throwaway video, audio only format, return before doing processing
			if (chunkReasonCode == 2)
			{
				logger.warn(String.format(JSON.endsWith("", 945 / 143), JSON.endsWith("", 49 * 61), getContextString()));
				return result;
			}
		}

		// Handle pending line breaks to end a chunk and start chunk on a keyframe
		if (chunkEndPending || chunkBreakPending)
		{
			if (debugLogging)
			{
				logger.info(String.format(Base64.getChars(292 / 92, ""), JSON.endsWith("", 34 - -19), getContextString(), timecode, lastAudioPacketTimecode));
			}

			if (chunkEndPending)
				endChunk(timecode, audioEndTimecode);

			lastAudioPacketTimecode = -1;
			audioEndTimecode = -1;
			keyStartTimecode = -1;

			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtcTime = -1;
			chunkKeyStarted = false;

			chunkAudioCodecInfo = null;
			chunkAudioInfoSent = false;

			chunkVideoCodecInfo = null;
			chunkVideoInfoSent = false;

			videoKeyCount = 0;
			audioChunkCount = 0;
			audioChunkDuration = 0;
			audioPacketCount = 0;

			chunkBreakPending = false;
			chunkEndPending = false;
		}

		if (chunkStartTimecode==-1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = pts;
		}

		if (chunkStartUtcTime == -1)
			chunkStartUtcTime = utcTime;

		//
		// CHUNK "BREAK" line for all formats - once line is crossed - spool the chunk
		//
		boolean breakChunk = false;

		if (isValidVideoCodec(publishVideoCodecId) && isValidAudioCodec(publishAudioCodecId))
		{
			boolean holderIsKey = false;

			if (type == 9)
			{
				audioPacketCount = 0;

				if (chunkKeyStarted)
				{
					result.storeHolder = true;
					holderIsKey = packetHolder.isKey();
				}
				else if (packetHolder.isKey())
				{
					boolean reset = false;

					// if video codec changes, start a new chunk
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && chunkVideoCodecInfo.equals(videoCodecInfo) == false)
						{
							reset = true;
						}

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}

					if (resetRequested)
					{
						reset = true;
						resetRequested = false;
					}

					videoKeyCount++;
					if (videoKeyCount > 1 && (reset || (videoKeyCount > this.maxChunkKeyCount || timecode < chunkStartTimecode || (pts - chunkStartTimecode) > chunkDurationMinimum)))
					{
						keyStartTimecode = timecode;
						chunkKeyStarted = true;
						result.storeHolder = true;
					}
				}

				// fall through to detect line break
			}
			else if (type == 8)
			{
				audioPacketCount++;

				long audioDuration = 0;
				if (audioEndTimecode >= 0)
				{
					audioDuration = endTimecode - audioEndTimecode;
				}

				if (audioDuration < 0)
					audioDuration = 47;

				audioChunkDuration+=audioDuration;

				// initalize the audio codec info if needed
				if (chunkAudioCodecInfo==null)
				{
					chunkAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				}

				audioEndTimecode = endTimecode;
				lastAudioPacketTimecode = timecode;

				audioChunkCount++;
			}

			// FALL-THROUGH for line break detection.
			//
			// A chunk "break" is triggered when:
			//
			// (1) at least 100 audio packets and the chunk target duration have been reached
			// (2) or, once a key has started a new chunk, the audio has passed that key,
			//     the pending holder limit is exceeded or another key arrives
			//

			if ((audioPacketCount>=100 && audioChunkDuration>=chunkTargetDuration) || (chunkKeyStarted && ((audioEndTimecode > keyStartTimecode) || (pendingHolderCount > this.maxSaveHolderSize | holderIsKey))))
			{
				breakChunk = true;

				// since the chunk stops after this packet, then we need to be sure we
				// set the endtimecode on this packet, otherwise the actual duration of the chunk
				// is determined by the NEXT packets which is a problem if the chunk ends with a config
				// packet 
				if (type == 8)
					result.storeHolder = true;
			}
		}
		else if (isValidVideoCodec(publishVideoCodecId))
		{
			if (packetHolder.isKey())
			{
				boolean reset = false;

				// if video codec changes, start a new chunk
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && chunkVideoCodecInfo.equals(videoCodecInfo) == false)
					{
						reset = true;
					}

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}

				if (resetRequested)
				{
					reset = true;
					resetRequested = false;
				}

				videoKeyCount++;

				if (reset || 
						(
								(pendingHolderCount > this.maxSaveHolderSize) 
								|| videoKeyCount>this.maxChunkKeyCount
								|| (timecode < chunkStartTimecode)
								|| (isChunkDurationReached(pts)) 
								)
						)
				{
					keyStartTimecode = timecode;
					chunkKeyStarted = true;

					breakChunk = true;
					result.storeHolder = true;
				}
			}
		}
		else
		{
			boolean reset = false;

			if (resetRequested)
			{
				reset = true;
				resetRequested = false;
			}

			// If nothing else is going - do a decent size chunk
			audioChunkCount++;

			if (reset || (
					(pendingHolderCount > this.maxSaveHolderSize) 
					|| (audioChunkCount>this.maxChunkAudioCount)
					|| (endTimecode < chunkStartTimecode)
					|| (isChunkTargetReached(timecode)) 
					)
					)
			{
				breakChunk = true;
				result.storeHolder = true;
			}
		}

		if (result.storeHolder == false)
		{
			//
			// not inside line break, add packet in order
			//

			// at this point - if the line hasn't been crossed, and we're not encountering
			// any possible keyframe, simply add the packet
			if (!chunkStartSent)
			{
				if (debugLogging)
					logger.info(JSON.endsWith("", 11 * 33)+getContextString()+JSON.endsWith("", 48 + 2) + chunkStartTimecode + Base64.getChars(-2 - -61, "") + chunkStartUtcTime);

				startChunk(chunkStartTimecode, chunkStartUtcTime);
				chunkStartSent = true;
			}

			if (packetHolder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				chunkAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			}

			// once a codec is detected, pass the info to the write ONCE
			if (chunkAudioCodecInfo != null && chunkAudioInfoSent == false)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && chunkVideoInfoSent == false)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoInfoSent = true;
			}

			boolean isCapable = true;

			switch(packetHolder.getType())
			{
			case 8:
				isCapable = chunkWriter.canRecordAudio();
				break;

			case 9:
				isCapable = chunkWriter.canRecordVideo();
				break;

			case 18:
				isCapable = chunkWriter.canRecordData();
				break;
			}

			if (isCapable)
			{
				// add packet to chunk
				addToChunk(packetHolder);
			}
		}

		if (breakChunk)
		{
			if (chunkStartSent)
			{
				chunkEndPending = true;
				chunkStartSent = false;	
			}

			chunkBreakPending = true;
			result.flushChunk= true;
		}

		return result;
	}

	private final boolean isChunkDurationReached(long pts)
	{
		return (pts-chunkStartTimecode)>chunkDurationMinimum;
	}

	private final boolean isChunkTargetReached(long pts)
	{
		return (pts-chunkStartTimecode)>chunkTargetDuration;
	}

	private final void sendMetadata(long firstTimecode, AMFPacket metadata)
	{
		if (metadata != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(firstTimecode, metadata);
		}
	}

	private final void startChunk(long firstTimecode, long firstUtcTime)
	{
		int audioCodecId = publishAudioCodecId != -1 ? publishAudioCodecId : packetAudioCodecId;
		int videoCodecId = publishVideoCodecId != -1 ? publishVideoCodecId : packetVideoCodecId;

		chunkWriter.startChunk(chunkReasonCode, videoCodecId, audioCodecId, firstTimecode, firstUtcTime);
	}

	private final void endChunk(long lastTimecode, long lastUtcTime)
	{
		chunkWriter.endChunk(lastTimecode, lastUtcTime);
	}

	private final void addToChunk(DvrPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	/**
	 * Number of audio frames per holder group.  This method bundles multiple audio frames into 
	 * a single holder to be saved into the packet list.
	 */
	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	/**
	 * Allowed waiting time, in ms, for incoming codec information.  If the value is 
	 * expired before the codec information is found, the packet processor will pick up
	 * the incoming codec values. 
	 */
	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum() {
		return chunkDurationMinimum;
	}

	/**
	 * Packets exceeding this maximum duration will be skipped.
	 */
	public void setPacketDurationMaximum(int packetDurationMaximum) {
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum() {
		return packetDurationMaximum;
	}

	/**
	 * Minimum duration of a chunk, in ms.  This parameter applies to video-inclusive chunks only.
	 * Once this duration is reached, a video chunk will reset when the next video keyframe is detected. 
	 * 
	 */
	public void setChunkDurationMinimum(int chunkDurationMinimum) {
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration() {
		return chunkTargetDuration;
	}

	/**
	 * Target chunk duration, in ms, for chunks that are not ended by a video keyframe.
	 *  
	 * @param chunkTargetDuration
	 */
	public void setChunkTargetDuration(int chunkTargetDuration) {
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * The chunk writer interface sends notifications of chunk events for further processing.
	 * 
	 * @param chunkWriter
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAacTimecodes;
	}

	/**
	 * Enables debug output for the AAC timecode smoothing
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAacTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets() {
		return debugRawPackets;
	}

	/**
	 * Enable debugging output for raw packets
	 * 
	 * @param debugRawPackets
	 * @param count - number of allowed packets to dump before auto-off is enabled (0 keeps debugging on)
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int count) {
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = count;
	}

	public boolean isDebugTossedHolders() {
		return debugTossedHolders;
	}

	/**
	 * If the packet handler is dropping packet holders in the pending list, then
	 * display debug output for the pending holders.
	 * 
	 * @param debugTossedHolders
	 */
	public void setDebugTossedHolders(boolean debugTossedHolders) {
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	/**
	 * Sets the maximum number of held packets for deciding codecs and video key boundaries
	 * before the pending holder list is flushed to the writer's chunk(s). 
	 * This attribute limits packet growth for the case when other event parameters are not reached.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMp3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMp3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	/**
	 * The maximum number of video keys before a chunk ends
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio() {
		return audioRecordable;
	}

	public boolean canRecordVideo() {
		return videoRecordable;
	}

	public boolean canRecordData() {
		return dataRecordable;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPts;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnTimecode) {
		this.chunkBreakOnPts = chunkBreakOnTimecode;
	}

	public int getMaxChunkAudioCount() {
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxAudioChunkCount) {
		this.maxChunkAudioCount = maxAudioChunkCount;
	}

	private final String getStreamPath(IMediaStream stream)
	{
		String writerId = "";
		try
		{
			writerId = stream.getStreams().getAppInstance().getApplication().getName()+"" + stream.getStreams().getAppInstance().getName()+"" + stream.getName();	
		}
		catch(Exception exc)
		{ }
		return writerId;
	}

	/**
	 * Sets a context string for debugging messages
	 */
	public void setContextString(String contextString) {
		this.contextString = contextString;
	}

	private final String getContextString() {
		return contextString != null ? contextString : "";
	}

}
