/*
 * Cuts a live stream of FLV-style packets (type 9 video, 8 audio, 18 data) into chunks and passes
 * them to an ISanJoseChunkWriter. handlePacket can hold packets briefly to reorder them by arrival
 * time. handlePacketSorted then parses codec config, drops packets whose timecode goes backwards,
 * and wraps the rest in SanJosePacketHolder objects. handleHolder runs each holder through
 * handleHolderInternal, which either writes it to the open chunk or defers it, and may ask for the
 * deferred queue to be replayed after a chunk decision. The codec, timecode and chunk fields are
 * shared by all these methods. setChunkWriter must be called before any holder reaches a chunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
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

public class SanJosePacketHandler
{
	// options
	private int waitForCodecTime = 9000;    // in milliseconds
	/**
	 * Target chunk length in milliseconds, compared with summed audio duration and used to round
	 * chunk windows up; e.g. a first key at PTS 23000 gives a window end of 30000.
	 */
	private int chunkDurationTarget = 10000; // in milliseconds
	private int chunkDurationTolerance = 500;
	/**
	 * Caps how many holders may wait for codec ids; while a break key is pending, a queue longer
	 * than this forces the break.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Once more key frames than this have been counted in a chunk, the next key frame is chosen as
	 * the break point even inside the window.
	 */
	private int maxChunkKeyCount = 50;

	/**
	 * When true, the video composition offset is added to the timecode, so window tests use
	 * presentation time rather than decode time.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less passes packets straight through; a positive value makes packetSorter hold
	 * packets for that long in wall-clock milliseconds.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	// state
	private boolean startPending = false; // true after stream reset
	private boolean awaitingKeyFrame = true; // true to wait for key frame after start
	/**
	 * The last accepted timecode for each packet type; -1 means none yet, so the first packet of a
	 * type is always accepted.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastMetaTimecode = -1;
	private boolean awaitingVideoConfig = true; // true to wait for video config packet
	private boolean awaitingAudioConfig = true; // true to wait for audio config packet
	/**
	 * The last decoded AAC config, supplying the samples per frame and the sample rate for the
	 * sample-offset tracking below.
	 */
	private AACFrame audioConfigFrame = null;
	/**
	 * Running AAC position in samples at audioSampleRate; it is reseeded from the packet timecode
	 * when the rate changes or the prediction drifts more than 1 ms.
	 */
	private int audioSampleRate = -1;
	private long audioSampleOffset = -1;
	private SanJosePacketHolder pendingHolder = null;

	/**
	 * Codec ids reported by the publishing stream, -1 until reported; codecReady is set once both
	 * are known or the wait runs out.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean codecReady = false;
	/**
	 * Timecode of the first holder seen while waiting for codecs, the start of the
	 * waitForCodecTime window.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to the writer with every startChunk call.
	 */
	private int chunkNumber = 1;
	/**
	 * Holders that handleHolderInternal deferred, kept in arrival order and replayed when a flush
	 * is signalled.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	// chunk state
	private long lastAudioEndTime = -1;
	/**
	 * Timecode of the key frame chosen to open the next chunk; audio is still written to the
	 * current chunk until it reaches this time.
	 */
	private long chunkKeyTimecode = -1;
	/**
	 * True once a break key has been chosen for the current chunk; later video is deferred until
	 * the break happens.
	 */
	private boolean chunkHasKey = false;
	private long chunkStartTimecode = -1;
	/**
	 * Start of the current chunk in the same time base as timecodePTS; a key frame earlier than
	 * this forces a break.
	 */
	private long chunkStartPts = -1;
	/**
	 * Window opened at the chunk's first key frame; key frames at or past chunkWindowEnd become
	 * break points.
	 */
	private long chunkWindowStart = -1;
	private long chunkWindowEnd = -1;
	/**
	 * Key frames seen since the last chunk reset, compared with maxChunkKeyCount.
	 */
	private long keyFrameCount = 0;
	/**
	 * Audio duration and packet count for the break rule; the count is zeroed by every video
	 * holder in the audio and video mode.
	 */
	private long audioDurationSum = 0;
	private long audioPacketCount = 0;
	/**
	 * True while the writer has a started chunk; ending it is deferred through chunkEndPending
	 * until the next holder arrives.
	 */
	private boolean chunkOpen = false;
	/**
	 * Set by a break decision and consumed at the start of the next handleHolderInternal call,
	 * which ends the chunk and resets chunk state.
	 */
	private boolean chunkEndPending = false;
	private boolean chunkBreakPending = false;

	// writer
	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Per-chunk counts by type; a zero count makes addHolderToChunk prepend codec config.
	 */
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	private int chunkDataCount = 0;

	// enabled
	private boolean enabledFlag = true;
	/**
	 * Latest codec info parsed from config packets or from an MP3 header, attached to every new
	 * holder of that type.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Codec info captured for the current chunk and sent to the writer once, as tracked by the
	 * matching Sent flag.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Latest metadata packet from the stream or from the metadata provider, attached to holders
	 * and sent once per chunk.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	/**
	 * Consecutive out-of-order drops per type; an accepted packet of that type zeroes its count.
	 */
	private int audioDroppedCount = 0;
	private int videoDroppedCount = 0;
	/**
	 * True means the next drop of that type is logged; after one warning it stays false until the
	 * stream is reset.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;

	/**
	 * Replaced on each reset, so packets held for sorting are discarded.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * addToQueue means the holder was not written and must be kept; flushQueue means codecs became
	 * ready or a chunk break was decided, so queued holders must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}

	/**
	 * Clears drop tracking, timecodes, the key-frame wait and the sorter, then logs the stream
	 * key; unlike resetStream it leaves startPending false.
	 */
	public void startStream(IMediaStream baseStream)
	{
		resetStreamState();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(Base64.getChars(61 * 7, "")+getStreamKey(baseStream)+"");
	}

	/**
	 * Same resets as resetStreamState plus startPending, which makes the next key frame, or the
	 * next data holder when there is no video codec, force a chunk break; called after more than
	 * 10 consecutive drops.
	 */
	public void resetStream(IMediaStream baseStream)
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingKeyFrame = true;
		startPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Touches only receive-side state; codec info and chunk state carry over.
	 */
	private final void resetStreamState()
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application name, instance name and stream name for log lines.
	 */
	private final String getStreamKey(IMediaStream baseStream)
	{
		return baseStream.getStreams().getAppInstance().getApplication().getName() + "" + baseStream.getStreams().getAppInstance().getName() + "" + baseStream.getName();
	}

	public void handlePacket(IMediaStream baseStream, AMFPacket amfPacket)
	{
		handlePacket(baseStream, amfPacket, false);
	}

	/**
	 * With sorting on, the packet is added with the current wall-clock time and whatever the
	 * sorter releases for that time and delay is handled in the order returned.
	 */
	public void handlePacket(IMediaStream baseStream, AMFPacket amfPacket, boolean isVideoFile)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(baseStream, amfPacket, isVideoFile);
		}
		else
		{
			long receiveTC = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, receiveTC);
			List<AMFPacket> packets = packetSorter.getPackets(receiveTC, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket packet : packets)
				{
					handlePacketSorted(baseStream, packet, isVideoFile);
				}
			}
		}

	}

	/**
	 * Handles one packet in order: metadata capture, codec id lookup, config parsing, the
	 * key-frame gate, the monotonic timecode filter and holder creation. Exceptions are logged so
	 * one bad packet does not stop the stream, and the drop check after the try still runs.
	 */
	public void handlePacketSorted(IMediaStream baseStream, AMFPacket amfPacket, boolean isVideoFile)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int packetType = amfPacket.getType();
			// Zero-size packets are skipped entirely, though the drop check at the end still runs.
			if (amfPacket.getSize() > 0)
			{
				boolean doHandle = true;
				boolean isKey = false;
				boolean isConfig = false;

				// handle metadata
				if (packetType == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int offset = 0;
							// A leading zero byte is skipped before AMF decoding.
							if (data[0] == 0x00)
							{
								offset = 1;
							}

							AMFDataList dataList = new AMFDataList(data, offset, data.length - offset);
							// Type 2 is an AMF string. A first string equal to one marker is
							// removed, and a following string matching another marker makes this
							// packet the stored metadata.
							if (dataList.size() > 1 && dataList.get(0).getType() == 2)
							{
								if (dataList.getString(0).equals(Base64.getChars(110 + 123, "")))
								{
									dataList.remove(0);
								}

								if (dataList.size() > 1 && dataList.get(0).getType() == 2)
								{
									if (dataList.getString(0).equalsIgnoreCase(Base64.getChars(-40 - -48, "")))
									{
										metaDataPacket = amfPacket;
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.getChars(757 / 152, ""), e);
					}
				}
				// Until a metadata packet is stored, the stream's provider is asked on every
				// packet for one.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = baseStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						
						metaDataProvider.onStreamStart(metaDataPackets, timecode);
						if (metaDataPackets.size() > 0)
						{
							AMFPacket metaDataPacket = metaDataPackets.get(0);
							if (metaDataPacket != null)
							{
								this.metaDataPacket = metaDataPacket;
							}
						}
					}
				}

				// Codec ids are polled from the publishing stream only until codecReady; an id
				// still -1 at that point stays -1.
				if (!codecReady)
				{
					if (videoCodecId == -1)
					{
						int codecId = baseStream.getPublishVideoCodecId();
						if (codecId != -1)
						{
							videoCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars(487 / 83, "")+getStreamKey(baseStream) +JSON.endsWith("", 23 + 86)+FLVUtils.videoCodecToString(codecId));
						}
					}

					if (audioCodecId == -1)
					{
						int codecId = baseStream.getPublishAudioCodecId();
						if (codecId != -1)
						{
							audioCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 248 / 42)+getStreamKey(baseStream) +Base64.getChars(49 + 30, "")+FLVUtils.audioCodecToString(codecId));
						}
					}
				}

				// parse
				int videoCodec = -1;
				int audioCodec = -1;
				if (packetType == 9)
				{
					isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKey = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

					if (isConfig)
					{
						H264CodecConfigInfo config = null;
						// Only codec 7 (H.264) config is parsed; the AVC config starts after the
						// 5-byte FLV video tag header.
						switch (videoCodecId)
						{
							case 7:
								config = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
								if (config != null)
								{
									byte configData[] = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, configData, 0, configData.length);

									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(config.levelIDC);
									videoCodecInfo.setVideoProfile(config.profileIDC);
									videoCodecInfo.setVideoWidth(config.width);
									videoCodecInfo.setVideoHeight(config.height);
									videoCodecInfo.setDisplayWidth(config.displayWidth);
									videoCodecInfo.setDisplayHeight(config.displayHeight);
									videoCodecInfo.setFrameRate(config.frameRate);
									videoCodecInfo.setCodecConfig(configData);

									if (awaitingVideoConfig)
									{
										awaitingVideoConfig = false;
									}
								}
								break;
						}
					}

					// After a start or reset, non-key video is dropped until a key frame arrives;
					// that key and all later video pass.
					if (awaitingKeyFrame)
					{
						if (isKey)
						{
							awaitingKeyFrame = false;
						}
						else
						{
							doHandle = false;
						}
					}

				}
				else if (packetType == 8)
				{
					isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
					if (isConfig)
					{
						// Codec 10 is AAC; its config follows the 2-byte FLV audio header, so at
						// least 4 bytes are needed to hold 2 config bytes.
						if (audioCodec == 10)
						{
							audioConfigFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
							if (audioConfigFrame != null)
							{
								byte configData[] = new byte[amfPacket.getSize() - 2];
								System.arraycopy(amfPacket.getData(), 2, configData, 0, configData.length);

								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(audioConfigFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(audioConfigFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(audioConfigFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(audioConfigFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(configData);

								if (awaitingAudioConfig)
								{
									awaitingAudioConfig = false;
								}
							}
						}
					}

					// MP3 (codec 2) has no config packet, so codec info is derived once from the
					// frame header that follows the 1-byte FLV audio flags.
					if (audioCodec == 2 && audioCodecInfo == null && amfPacket.getSize() >= 5)
					{
						byte mp3Header[] = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();

						System.arraycopy(amfPacket.getData(), 1, mp3Header, 0, 4);
						int headerDword = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, headerData);
						// syncHeader returns 0 when the 4 bytes are not a valid frame header, and
						// the packet then yields no codec info.
						if (headerDword != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerDword, 0, headerData);

							int channels = 2;
							// MPEG audio mode 3 is single channel; the other modes are two-channel
							// variants.
							switch (headerData.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

							if (awaitingAudioConfig)
							{
								String codecStr = audioCodecInfo.toCodecsStr();
								// Warns when the derived object type is not 34; this runs at most
								// once because awaitingAudioConfig is cleared just after.
								if (audioCodecInfo.getAudioObjectType() != 34)
								{
									WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.endsWith("", 2 + 104)+getStreamKey(baseStream) + Base64.getChars(351 / 111, "")+codecStr + JSON.endsWith("", 43 * 41));
								}

								awaitingAudioConfig = false;
							}
						}
					}
				}
				else if (packetType != 18)
				{
					doHandle = false;
				}

				if (doHandle)
				{
					if (packetType == 9)
					{
						// A video timecode lower than the last accepted one is dropped; an equal
						// one is accepted.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.endsWith("", 37 - 52)+getStreamKey(baseStream) + Base64.getChars(39 * 19, "")+timecode+"" +lastVideoTimecode);
								videoDropWarned = false;
							}
							videoDroppedCount++;

						}
						else
						{
							lastVideoTimecode = timecode;
							videoDroppedCount = 0;

							SanJosePacketHolder holder = null;

							if (doHandle)
							{
								holder = new SanJosePacketHolder(amfPacket, 9, videoCodec, isConfig, timecode);
								holder.setKey(isKey);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(baseStream, holder);
							}
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.getChars(47 + 42, "")+getStreamKey(baseStream) + Base64.getChars(554 / 170, "")+timecode+"" +lastAudioTimecode);
								audioDropWarned = false;
							}
							audioDroppedCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioDroppedCount = 0;
							
							long timecodePTS = timecode * 90;
						
							// Tracks AAC in samples. E.g. rate 44100, 1024 samples per frame and
							// offset 44100: newPTS 45124 gives 1023.2, rounded to 1023 ms. A
							// timecode of 1023 advances the offset to 45124, while 1100 reseeds it
							// to 48510.
							if (!isConfig && audioCodec == 10)
							{
								if (audioConfigFrame != null)
								{
									
									// A first AAC packet or a changed sample rate reseeds the
									// offset from the timecode.
									if (audioSampleRate != -1 && audioSampleRate == audioConfigFrame.getSampleRate())
									{
										long newPTS = audioSampleOffset + audioConfigFrame.getSampleCount();
										double calcSampleOffset = newPTS * 1000.0 / audioSampleRate;
										long calcSampleOffsetLong = Math.round(calcSampleOffset);
										int diff = (int) Math.abs(calcSampleOffsetLong - timecode);
										if (debugAACTimecodes)
											System.out.println(JSON.endsWith("", 74 + 97) + diff + Base64.getChars(99 - 91, "") + calcSampleOffsetLong + "" + timecode + "" + audioSampleRate);

										if (diff <= 1)
										{
											long ptsVal = Math.round((double) (newPTS * 90000L) / audioSampleRate);
											audioSampleOffset = newPTS;
										}
										else
										{
											audioSampleOffset = Math.round(timecode * audioSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println(Base64.getChars(5 + 10, "")+audioSampleOffset);
										}
									}
									else
									{
										audioSampleRate = audioConfigFrame.getSampleRate();
										audioSampleOffset = Math.round(timecode * audioSampleRate / 1000.0);
									}
								}
							}

							SanJosePacketHolder holder = null;

							if (doHandle)
							{
								holder = new SanJosePacketHolder(amfPacket, 8, audioCodec, isConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(baseStream, holder);
							}
						}
					}
					else if (packetType == 18)
					{
						// Metadata is accepted only when its timecode is not earlier than the last
						// accepted metadata.
						if (lastMetaTimecode < 0 || timecode >= lastMetaTimecode)
						{
							lastMetaTimecode = timecode;

							SanJosePacketHolder holder = null;

							if (doHandle)
							{
								holder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(baseStream, holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars(29 * 49, ""), e);
		}

		// More than 10 consecutive drops of either type zero both counts and call resetStream, so
		// the next key frame starts a fresh chunk.
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.endsWith("", 43 - 15)+getStreamKey(baseStream) + Base64.getChars(37 * 41, "")+audioDroppedCount+""+videoDroppedCount+JSON.endsWith("", 336 / 85));
			audioDroppedCount = 0;
			videoDroppedCount = 0;
			resetStream(baseStream);
		}
	}

	/**
	 * Classifies the new holder with the queue size as safetyCount. On a flush, the queued
	 * holders, including the new one if it was deferred, are replayed in order with safetyCount 0.
	 * Holders deferred again are collected, and each further flush puts them back in front so they
	 * are retried against the new chunk state.
	 */
	public void handleHolder(IMediaStream baseStream, SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult holderResult = handleHolderInternal(holder, false, pendingHolders.size());
			if (holderResult.addToQueue)
				pendingHolders.add(holder);

			if (holderResult.flushQueue)
			{
				List<SanJosePacketHolder> handleHolders = new ArrayList<SanJosePacketHolder>();

				handleHolders.addAll(pendingHolders);
				pendingHolders.clear();

				List<SanJosePacketHolder> addHolders = new ArrayList<SanJosePacketHolder>();
				int safetyCount = 0;
				// Bounds the replay at ten flushes per holder taken from the queue; past that the
				// state is logged and the loop stops, and the holders still in handleHolders and
				// addHolders are not requeued.
				int maxTries = handleHolders.size() * 10;
				while (handleHolders.size() > 0)
				{
					SanJosePacketHolder h = handleHolders.remove(0);
					holderResult = handleHolderInternal(h, true, 0);
					if (holderResult.addToQueue)
						addHolders.add(h);

					if (holderResult.flushQueue)
					{
						// re-add holders
						handleHolders.addAll(0, addHolders);
						addHolders.clear();

						// A flush with nothing left to retry ends the replay.
						if (handleHolders.size() <= 0)
							break;

						if (++safetyCount > maxTries)
						{
							addHolders.clear();

							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.getChars(15 - 36, "")+getStreamKey(baseStream) + JSON.endsWith("", 29 - -4)+h.getType()+Base64.getChars(77 + 37, "")+h.getCodec()+JSON.endsWith("", 35 - -2)+h.getTimecode());

							String dumpDebugInfo = "";

							dumpDebugInfo += Base64.getChars(82 + 118, "") + lastAudioEndTime;
							dumpDebugInfo += Base64.getChars(59 + 83, "") + chunkKeyTimecode;
							dumpDebugInfo += JSON.endsWith("", 3 * 13) + chunkStartTimecode;
							dumpDebugInfo += Base64.getChars(242 / 66, "") + chunkStartPts;
							dumpDebugInfo += Base64.getChars(-2 - 57, "") + chunkWindowStart;
							dumpDebugInfo += JSON.endsWith("", -57 - -64) + chunkWindowEnd;
							dumpDebugInfo += Base64.getChars(13 * 61, "") + chunkHasKey;
							dumpDebugInfo += JSON.endsWith("", 703 / 109) + chunkAudioCodecInfo;
							dumpDebugInfo += JSON.endsWith("", 969 / 189) + audioCodecInfoSent;
							dumpDebugInfo += JSON.endsWith("", 8 - -50) + chunkVideoCodecInfo;
							dumpDebugInfo += JSON.endsWith("", 47 * 47) + videoCodecInfoSent;
							dumpDebugInfo += Base64.getChars(63 * 35, "") + keyFrameCount;
							dumpDebugInfo += Base64.getChars(11 * 37, "") + audioPacketCount;
							dumpDebugInfo += JSON.endsWith("", 18 - -28) + audioDurationSum;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.getChars(-20 - -63, "")+getStreamKey(baseStream)+JSON.endsWith("", 15 + 18)+dumpDebugInfo);

							break;
						}
					}
				}
				// Holders still deferred after the replay become the new queue.
				pendingHolders.addAll(addHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars(-32 - -55, ""), e);
		}
	}

	/**
	 * Decides whether a holder is written to the current chunk or deferred, and whether the queue
	 * must be replayed. safetyCount is the queue size for a fresh holder and 0 during replay.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean flushing, int safetyCount)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();

		boolean addHolderToQueue = false;
		boolean flushHolderQueue = false;

		long timecode = 0;
		long timecodePTS = 0;

		timecode = holder.getTimecode();
		long endTimecode = timecode + holder.getDuration();
		int type = holder.getType();
		int codec = holder.getCodec();
		timecodePTS = holder.getTimecode();
		long pts = 0;

		// For video, the composition offset is read from the packet and added to timecodePTS when
		// chunkBreakOnPTS is true.
		if (type == 9 && holder.getPacket() != null)
			pts = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			timecodePTS = timecodePTS + pts;

		// wait for codecs
		if (!codecReady)
		{
			boolean waiting = false;

			if (firstTimecode == -1)
				firstTimecode = timecode;

			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecReady = true;
				addHolderToQueue = true;
				flushHolderQueue = true;
				waiting = true;
			}
			else if (safetyCount <= maxSaveHolderSize && (timecode - firstTimecode <= waitForCodecTime))
			{
				// wait for codecs
				addHolderToQueue = true;
				waiting = true;
			}
			else
			{
				codecReady = true;
				addHolderToQueue = true;
				flushHolderQueue = true;
				waiting = true;
			}
			if (waiting)
			{
				holderResult.addToQueue = addHolderToQueue;
				holderResult.flushQueue = flushHolderQueue;
				return holderResult;
			}
		}

		// start new chunk
		if (chunkEndPending || chunkBreakPending)
		{
			if (chunkEndPending)
				endChunk(timecode);

			lastAudioEndTime = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkWindowStart = -1;
			chunkWindowEnd = -1;
			chunkHasKey = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;

			keyFrameCount = 0;
			audioPacketCount = 0;
			audioDurationSum = 0;
			chunkBreakPending = false;
			chunkEndPending = false;
		}

		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = timecodePTS;
		}

		boolean breakChunk = false;

		// Audio and video mode: a break key frame is deferred, and the break itself waits until
		// audio catches up to the key's timecode.
		if (videoCodecId != -1 && audioCodecId != -1) // audio and video
		{
			boolean nextKey = false;

			if (type == 9)
			{
				audioPacketCount = 0;

				// With a break key already chosen, further video is deferred; a later key sets
				// nextKey, which forces the break below.
				if (chunkHasKey)
				{
					addHolderToQueue = true; // over time
					nextKey = holder.isKey(); // wait for key, but after target time
				}
				else if (holder.isKey())
				{
					boolean videoCodecChanged = false;

					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();

					if (videoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
							videoCodecChanged = true;
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}

					if (startPending) // force start of stream
					{
						videoCodecChanged = true;
						startPending = false;
					}

					// Integer division rounds the window end up to the next multiple of the
					// target; e.g. target 10000 and a key at PTS 23000 give 23000 to 30000, so the
					// first chunk can be shorter than the target.
					keyFrameCount++;
					if (chunkWindowStart < 0)
					{
						chunkWindowStart = timecodePTS;
						chunkWindowEnd = ((timecodePTS / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					// A qualifying key frame is deferred to open the next chunk. The reasons are a
					// codec change or forced start, too many keys, a PTS earlier than the chunk
					// start, or reaching the window end.
					if (videoCodecChanged || (keyFrameCount > maxChunkKeyCount || timecodePTS < chunkStartPts) ||
						timecodePTS >= chunkWindowEnd)
					{
						chunkKeyTimecode = timecode;
						chunkHasKey = true;
						addHolderToQueue = true; // over time
					}
				}
			}
			else if (type == 8)
			{
				audioPacketCount++;

				// Duration is the gap from the previous audio end; the first audio in a chunk adds
				// 0, and a negative gap counts as 47.
				long duration = 0;
				if (lastAudioEndTime >= 0)
					duration = endTimecode - lastAudioEndTime;
				if (duration < 0)
					duration = 47;
				audioDurationSum += duration;

				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				lastAudioEndTime = endTimecode;
			}

			// E.g. key at 30000 deferred: audio ending 29977 is written, and audio ending 30000
			// breaks and is deferred. On replay the key ends the old chunk, gets a window ending
			// at 40000 and opens the new chunk, followed by the audio.
			if (( audioPacketCount >= 100 && audioDurationSum >= chunkDurationTarget) ||
				(chunkHasKey && (safetyCount > maxSaveHolderSize || nextKey || lastAudioEndTime >= chunkKeyTimecode)))
			{
				breakChunk = true;
				if (type == 8)
				{
					addHolderToQueue = true;
				}
			}
		}
		else if (videoCodecId != -1) // video only
		{
			if (holder.isKey())
			{
				boolean videoCodecChanged = false;

				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();

				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
						videoCodecChanged = true;
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}

				if (startPending) // force start of stream
				{
					videoCodecChanged = true;
					startPending = false;
				}

				keyFrameCount++;
				if (chunkWindowStart < 0)
				{
					chunkWindowStart = timecodePTS;
					chunkWindowEnd = ((timecodePTS / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (videoCodecChanged || (keyFrameCount > maxChunkKeyCount || timecodePTS < chunkStartPts ||
														 timecodePTS >= chunkWindowEnd))
				{
					chunkKeyTimecode = timecode;
					chunkHasKey = true;
					breakChunk = true;
					addHolderToQueue = true; // over time
				}
			}
		}
		else // neither audio nor video, data or unknown
		{
			boolean tailRemoved = false;
			if (startPending)
			{
				tailRemoved = true;
				startPending = false;
			}

			if (tailRemoved || safetyCount > maxSaveHolderSize || endTimecode < chunkStartTimecode || (endTimecode - chunkStartTimecode >= chunkDurationTarget))
			{
				breakChunk = true;
			}
		}

		// The holder belongs to the current chunk: the chunk is opened lazily at
		// chunkStartTimecode, metadata and codec info are sent once per chunk, and the data goes
		// to the writer if it packetizes this type.
		if (!addHolderToQueue) // part of chunk
		{
			if (!chunkOpen)
			{
				startChunk(chunkStartTimecode);
				chunkOpen = true;
			}

			if (!metaDataSent)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder h = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(h);
					metaDataSent = true;
				}
			}

			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			// Types other than 8, 9 and 18 are always passed to addHolderToChunk.
			boolean addData = true;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addData = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addData = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addData = false;
					break;
			}
			if (addData)
				addHolderToChunk(holder);
		}

		// The writer's endChunk is deferred to the next holder, which supplies the end timecode; a
		// replay is requested so deferred holders are retried.
		if (breakChunk)
		{
			if (chunkOpen)
			{
				chunkEndPending = true;
				chunkOpen = false;
			}
			chunkBreakPending = true;

			flushHolderQueue = true;
		}

		holderResult.addToQueue = addHolderToQueue;
		holderResult.flushQueue = flushHolderQueue;

		return holderResult;
	}

	/**
	 * Zeroing the counters makes the first H.264 video and first AAC audio of the new chunk get
	 * config prepended.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkNumber, videoCodecId, audioCodecId, timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	/**
	 * Before the first H.264 video and first AAC audio of each chunk, the writer receives a config
	 * packet rebuilt from stored codec config, so each chunk carries its own decoder setup. The
	 * counters advance even when no writer is set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int type = holder.getType();
		int codec = holder.getCodec();

		if (chunkWriter != null)
		{
			long timecode = 0;
			timecode = holder.getTimecode();

			if (type == 9 && chunkVideoCount == 0 && codec == 7)
			{
				// prepend H.264 codec config
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					byte codecConfig[] = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte avcHeader[] = new byte[codecConfig.length + 5];

						// 0x17 marks an AVC key frame; byte 1 zero marks a sequence header, and
						// bytes 2 to 4 leave the composition time at zero.
						avcHeader[0] = (byte) 0x17;
						avcHeader[1] = (byte) 0x00;
						System.arraycopy(codecConfig, 0, avcHeader, 5, codecConfig.length);

						AMFPacket avcConfigPacket = new AMFPacket(9, 0, avcHeader.length);
						avcConfigPacket.setAbsTimecode(timecode);
						avcConfigPacket.addData(avcHeader, 0, avcHeader.length);

						SanJosePacketHolder h = new SanJosePacketHolder(avcConfigPacket, 9, codec, false, timecode);
						chunkWriter.addToChunk(h);
					}
				}
			}

			if (type == 8 && chunkAudioCount == 0 && codec == 10)
			{
				// prepend AAC codec config
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				if (audioCodecInfo != null)
				{
					byte codecConfig[] = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte aacHeader[] = new byte[codecConfig.length + 2];

						// 0xAF is the FLV flag byte for AAC; byte 1 zero marks the AAC sequence
						// header.
						aacHeader[0] = (byte) 0xAF;
						aacHeader[1] = (byte) 0x00;
						System.arraycopy(codecConfig, 0, aacHeader, 2, codecConfig.length);

						AMFPacket aacConfigPacket = new AMFPacket(8, 0, aacHeader.length);
						aacConfigPacket.setAbsTimecode(timecode);
						aacConfigPacket.addData(aacHeader, 0, aacHeader.length);

						SanJosePacketHolder h = new SanJosePacketHolder(aacConfigPacket, 8, codec, false, timecode);
						chunkWriter.addToChunk(h);
					}
				}
			}

			chunkWriter.addToChunk(holder);
		}

		if (type == 9)
			chunkVideoCount++;
		else if (type == 8)
			chunkAudioCount++;
		else
			chunkDataCount++;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Takes effect for holders that arrive before codecReady is set; it is measured in stream
	 * timecode milliseconds, not wall-clock time.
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
	 * Used as a divisor for chunk windows, so zero would throw ArithmeticException at the first
	 * key frame.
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
	 * Must be set before the first chunk opens; handleHolderInternal calls the writer without a
	 * null check.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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

	/**
	 * Read while waiting for codecs and in the break rules, against the queue size passed as
	 * safetyCount.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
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
	 * Read on each handlePacket call, so a change applies to the next packet.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Changes only how later holders compute timecodePTS; windows already opened keep their
	 * bounds.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
