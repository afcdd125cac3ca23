/*
 * Turns a live stream's FLV-style packets into Smooth Streaming fragments. Audio (AAC, MP3, AC-3)
 * and AVC video packets update per-track codec info. Each packet is stamped in 100-nanosecond
 * units and handed to the packetizer, while the handler also groups frames into pending fragments.
 * Video fragments close on key frames, and audio fragments close on elapsed time or at video key
 * frames. A closed fragment's moof header is built only after more than readAheadSize newer
 * fragments exist, because the header lists their times. A timer driven by media timecodes does
 * the same for data-track chunks, and `init` must run before `startStream` and any packet.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Parsed AVC decoder configuration. The parts feed the codec private data and NAL unit
	 * splitting, and the info supplies dimensions and the NAL length size. Both stay null until a
	 * sequence header arrives, though the parts can also come from the stream's stored config
	 * packet.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame from the last decoded codec header. -1 means unknown, which turns
	 * off sample-based timecode smoothing.
	 */
	protected int audioSamplesPerFrame = -1;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	/**
	 * The fragment currently collecting frames for each track. It is null between fragments, so
	 * the next accepted packet opens a new one stamped with its own timecode.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
    /**
     * Closed fragments still waiting for their moof header. A header is built only once more than
     * readAheadSize newer fragments follow it, because the header lists their start times and
     * durations.
     */
    protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
    protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	
	/**
	 * Video frames are dropped until the first key frame. Cleared by startStream but not by
	 * resetStream.
	 */
	protected boolean waitingForKeyFrame = true;
	
	/**
	 * Last accepted timecode per track, in 100-nanosecond units. A packet below it is dropped as
	 * going backwards, and -1 means none yet.
	 */
	protected long lastAdjAudioTimecode = -1L;
	protected long lastAdjVideoTimecode = -1L;
	/**
	 * One-shot flags, so each kind of warning is logged once per reset rather than once per
	 * packet.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	/**
	 * Consecutive backwards packets dropped on each track. More than 10 on either track triggers
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * videoExists turns on with the first AVC frame packet and switches audio to video-aligned
	 * cutting. videoHitKeyFrame records that a video key frame arrived since the last audio cut.
	 */
	protected boolean videoExists = false;
	protected boolean videoHitKeyFrame = false;
	/**
	 * Key frames in a row that did not close a too-short video fragment. The fourth one forces the
	 * cut.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Holds the durations of the first three video fragments for a single log line.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Reorders packets by timecode when packetSortTime is positive. Resets replace it with a new
	 * instance rather than clearing it.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Absolute millisecond timecode of the last data-track callback. -1 makes the next packet
	 * trigger one.
	 */
	protected long lastLiveDataRequestTimecode = -1L;
	
	/**
	 * Sample-clock state for audio smoothing: the sampling rate in use, the same rate as a
	 * BigInteger, and the running position counted in samples.
	 */
	protected long lastAudioAdjSampleRate = -1;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	protected long lastAudioAdjTimecode = -1;
	protected boolean debugAudioAdjTimecodes = false;
	/**
	 * Multiplier for the BigInteger path of the sample-to-100ns conversion. It replaces the long
	 * multiplier when the long product would overflow.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(JSON.endsWith("##$%&'()", 24 + 122));

	/**
	 * Stores the packetizer that receives every fragment call. Must run before startStream,
	 * because clearing state calls into the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Full reset for a new stream. Besides timing state, it drops all pending fragments and the
	 * packetizer's open fragments, and waits again for a key frame.
	 */
	public void startStream(IMediaStream stream)
	{
		clearStreamState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars(13 * 57, "") + smoothStreamingPacketizer.getContextStr() + "");
	}

	/**
	 * Light reset, used after too many backwards timecodes. It clears timing, warnings and the
	 * sorter but keeps pending fragments, key-frame state and codec info, so fragment building
	 * carries on across the time jump.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1L;
		lastAdjVideoTimecode = -1L;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1L;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void clearStreamState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1L;
		lastAdjVideoTimecode = -1L;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1L;
		packetSorter = new LiveReceiverPacketSorter();
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Sums the gaps between a fragment's frame timecodes, plus the gap from the last frame to
	 * absTimecode. A negative gap reuses the previous non-negative one. Example: frames at 0, 400
	 * and 300, ending at 700, give 400 + 400 + 400 = 1200. An empty fragment yields 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long absTimecode)
	{
		long totalDuration = 0L;
		long timecode = -1L;
		long lastTimecode = -1L;
		long lastDuration = 0L;
		long duration = 0L;
		for (IMP4MediaPacket packet : fragment.frames)
		{
			timecode = packet.getTimecode();
			if (lastTimecode >= 0L)
			{
				duration = timecode - lastTimecode;
				if (duration < 0L)
					duration = lastDuration;
				else
					lastDuration = duration;
				totalDuration += duration;
			}
			lastTimecode = timecode;
		}
		// The closing gap falls back to lastDuration when negative but does not update it.
		if (lastTimecode >= 0L)
		{
			duration = absTimecode - lastTimecode;
			if (duration < 0L)
				duration = lastDuration;
			totalDuration += duration;
		}
		return totalDuration;
	}
	
	/**
	 * With no sort window, packets pass straight through. Otherwise each packet enters the sorter,
	 * and whatever the sorter releases for this receivedTime is processed in order, all tagged
	 * with the same receivedTime.
	 */
	public void handlePacket(long receivedTime, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
			handlePacketSorted(receivedTime, stream, packet);
		else
		{
			packetSorter.addPacket(packet, receivedTime);
			List<AMFPacket> packets = packetSorter.getPackets(receivedTime, smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
				for (AMFPacket sortedPacket : packets)
					handlePacketSorted(receivedTime, stream, sortedPacket);
		}
	}
	
	/**
	 * Routes one packet by FLV tag type: 8 is audio, 9 is video, and 18 or 15 is data when data
	 * events are on. Media packets update codec info and get 100-ns timecodes. They are added to
	 * the open fragment, and a fragment boundary triggers header generation. Any exception is
	 * logged and that packet is skipped, but the backwards-timecode check at the end still runs.
	 */
	public void handlePacketSorted(long receivedTime, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		long absTimecode = packet.getAbsTimecode();
		// Milliseconds to 100-ns units, e.g. 1500 ms becomes 15,000,000. For audio, smoothing may
		// overwrite this value.
		long timecode = absTimecode * 10000L;

		try
		{
			// Data callbacks fire on the first packet and then each time absTimecode advances
			// dataEventFrequency ms. The marker moves even when no data-track handler is set.
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				if (lastLiveDataRequestTimecode == -1L
						|| (absTimecode >= (lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency)))
				{
					performDataTrackCallbacks(absTimecode);
					lastLiveDataRequestTimecode = absTimecode;
				}
			}

			if (packetType == 8)
			{
				// Needs at least the FLV audio header byte and, for AAC, the packet type byte.
				if (packetSize >= 2)
				{
					byte[] dataBuffer = packet.getData();

					int audioHeaderByte = (int) dataBuffer[0] & 0xff;
					int aacPackeType = (int) dataBuffer[1] & 0xff;
					int audioCodec = FLVUtils.getAudioCodec(audioHeaderByte);

					// Only codec ids 10 (AAC), 2 (MP3) and 1 are handled; id 1 is decoded here as
					// AC-3. Any other audio codec is ignored.
					if (audioCodec == 10 || audioCodec == 2 || audioCodec == 1)
					{
						// An AAC sequence header (type 0) only updates media info and produces no
						// sample. Other non-raw AAC types are ignored.
						if (audioCodec == 10 && aacPackeType != 1)
						{
							if (aacPackeType == 0)
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(dataBuffer, 2);

								if (aacFrame != null)
								{
									mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
									mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									// Packet size is channels times 2 bytes, matching the 16 bits
									// per sample set above.
									mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() * 2);
									audioSamplesPerFrame = aacFrame.getSampleCount();
								}

								mediaInfoAudio.setAudioFourCC(Base64.getChars(45 * 13, ""));
								mediaInfoAudio.setAudioTag(JSON.endsWith("", -26 - 52));

								// Storing the wave format is what later lets audio samples
								// through, since samples are emitted only once it is set.
								byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(dataBuffer, 2, packetSize - 2);
								mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
							}
						}
						else
						{
							// MP3 and AC-3 info is derived from the first usable frame only, while
							// no wave format is stored yet. Later frames skip this step.
							if (audioCodec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								if (packetSize >= 5)
								{
									// The 4-byte MP3 frame header follows the 1-byte FLV audio
									// header.
									byte[] mp3Header = new byte[4];
									System.arraycopy(dataBuffer, 1, mp3Header, 0, mp3Header.length);
									
									byte waveFormatEx[] = MP3Utils.mp3FrameToWaveFormatEX(mp3Header);
									if (waveFormatEx != null)
										mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);

									MP3HeaderData MP3Header = new MP3HeaderData();
								
									// Rate, channels and samples per frame are set only if a frame
									// sync is found. The wave format, FourCC and tag are set
									// regardless.
									int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, MP3Header);
									if (syncHeader != 0)
									{
										MP3BufferedDecoder.decodeHeader(syncHeader, 0, MP3Header);
										
										int audioSamplingRate = MP3BufferedDecoder.frequency(MP3Header);
										int mp3Channels = 2;
										// Mode 3 is single channel. Every other mode counts as two
										// channels.
										switch (MP3Header.h_mode)
										{
											case 3:
												mp3Channels = 1;
												break;
											case 0:
												mp3Channels = 2;
												break;
											case 1:
												mp3Channels = 2;
												break;
											case 2:
												mp3Channels = 2;
												break;
										}
										
										mediaInfoAudio.setAudioSamplingRate(audioSamplingRate);
										mediaInfoAudio.setAudioChannels(mp3Channels);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(mp3Channels * 2);
										audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(MP3Header);
									}

									mediaInfoAudio.setAudioFourCC(JSON.endsWith("", 25 * 13));
									mediaInfoAudio.setAudioTag(MP3Header.h_layer < 3 ? Base64.getChars(-11 - 19, "") : JSON.endsWith("", 79 + 54));
									// Layers below 3 get a one-time warning naming the object
									// type. Their samples are still packaged.
									if (MP3Header.h_layer < 3)
									{
										String audioCodecUnsupported = Base64.getChars(50 - 19, "") + MP3Utils.layerToObjectType(MP3Header.h_layer);
										if (lastAudioCodecWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars(1141 / 211, "") + stream.getContextStr() + JSON.endsWith("", 33 - -56) + audioCodecUnsupported + Base64.getChars(2 + 125, ""));
											lastAudioCodecWarning = false;
										}
									}
								}
							}
							else if(audioCodec == 1 && mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// Builds the AC-3 private data from the decoded frame and a box
								// made from it. Info is stored only if the frame, the box and the
								// private data are all non-null.
								if (packetSize > 8)
								{
									int offset = 1;	// skip the FLV audio header byte
									int length = dataBuffer.length - offset;
									AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(dataBuffer, offset, length);
									if (ac3Frame != null)
									{
									    boolean isEAC3 = ac3Frame.isEAC3();
									    byte[] boxBuffer = AC3Utils.ac3FrameToBox(ac3Frame);
									    if (boxBuffer != null)
									    {
									        byte[] privateData = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, boxBuffer);
									        if (privateData != null)
									        {
									            mediaInfoAudio.setAudioWaveFormatEx(privateData);
									            mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
									            mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
									            mediaInfoAudio.setAudioBitsPerSample(16);
									            mediaInfoAudio.setAudioPacketSize(length);
									            mediaInfoAudio.setAudioFourCC(isEAC3 ? Base64.getChars(489 / 142, "") : JSON.endsWith("", 371 / 90));
									            mediaInfoAudio.setAudioTag(Base64.getChars(526 / 107, ""));
									            audioSamplesPerFrame = ac3Frame.getSamplesPerFrame();
									        }
									    }
									}
								}
							}
							// Until codec info has produced a wave format, audio packets are
							// dropped without a log.
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								// Smoothing derives timecodes from a sample counter, so frames get
								// sample-accurate spacing instead of millisecond-rounded times.
								if(mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
								{
									// At an unchanged rate, the counter advances by one frame and
									// is accepted if it lands within 1 ms of the packet's own
									// time. Example at 44100 Hz with 1024 samples per frame: the
									// counter moves from 44100 (1000 ms) to 45124. A packet at
									// 1023 ms rounds to 1023, a diff of 0. The timecode becomes
									// 45124 * 10,000,000 / 44100 = 10,232,199 instead of
									// 10,230,000.
									if(lastAudioAdjSampleRate != -1 && lastAudioAdjSampleRate == mediaInfoAudio.getAudioSamplingRate())
									{
										long adjTimecode = lastAudioAdjTimecode + audioSamplesPerFrame;
										long newTimecode = Math.round((1000.0 * adjTimecode) / lastAudioAdjSampleRate);
										int diff = (int)(Math.abs(newTimecode - absTimecode));
										
										if(debugAudioAdjTimecodes)
											System.out.println(Base64.getChars(767 / 116, "")+diff+Base64.getChars(-43 - -59, "")+newTimecode+""+absTimecode+""+lastAudioAdjSampleRate);
										
										if(diff <= 1)
										{
											// large sample counts are scaled with BigInteger to avoid long overflow
											if (adjTimecode >= 922337203685L) {

												// Past this bound, adjTimecode * 10,000,000 would
												// exceed Long.MAX_VALUE (about 9.22e18), so the
												// product is computed in BigInteger.
												BigInteger adjtc = new BigInteger(adjTimecode+"");
												timecode = adjtc.multiply(audioAdjFactor).divide(lastAudioAdjSampleRateObj).longValue();
											}
											else
											{
												timecode = (adjTimecode * 10000000) / lastAudioAdjSampleRate;
											}

											lastAudioAdjTimecode = adjTimecode;
										}
										else
										{
											// Drift of more than 1 ms resyncs the counter to the
											// packet's own time. This packet keeps timecode =
											// absTimecode * 10000.
											lastAudioAdjTimecode = Math.round((absTimecode * lastAudioAdjSampleRate) / 1000.0);
											if(debugAudioAdjTimecodes)
												System.out.println(Base64.getChars(297 / 82, "")+lastAudioAdjTimecode);
										}
									}
									else
									{
										// On the first packet or a rate change, the counter starts
										// from the packet's time, e.g. 1000 ms at 44100 Hz gives
										// 44100 samples. This packet keeps its unsmoothed
										// timecode.
										lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
										lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
										lastAudioAdjTimecode = Math.round((absTimecode * lastAudioAdjSampleRate) / 1000.0);
									}
								}

								if (pendingAudioFragment != null)
								{
									// In aligned mode, audio is cut at the first audio packet
									// after a video key frame. It is also cut once the accumulated
									// audio duration passes the maximum (milliseconds scaled to
									// 100-ns), but only if the fragment already holds frames.
									boolean endVideoAligned = videoExists && smoothStreamingPacketizer.alignAudioWithVideo
											&& pendingAudioFragment.startTime >= 0L
											&& pendingAudioFragment.frames.size() > 0
											&& (videoHitKeyFrame
													|| (pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000))
												);

									// Without video, or with alignment off, audio is cut when the
									// time since the fragment start exceeds the target duration,
									// or when the timecode jumps before the start.
									boolean endFragment = !videoExists || !smoothStreamingPacketizer.alignAudioWithVideo
										? (pendingAudioFragment.startTime >= 0L)
												&& (timecode < (pendingAudioFragment.startTime)
												|| ((timecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000)))
										: endVideoAligned;
									
									if (endFragment)
									{
										// Clearing the flag makes the next aligned cut wait for a
										// newer video key frame.
										videoHitKeyFrame = false;
										
										// The fragment ends at the timecode of the packet that
										// starts the next one. A negative span falls back to
										// summing frame gaps.
										pendingAudioFragment.duration = timecode - pendingAudioFragment.startTime;
										if (pendingAudioFragment.duration < 0L)
											pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode);
										
										pendingAudioFragments.add(pendingAudioFragment);

										smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode);

										// Headers come back only for fragments that now have
										// enough newer followers. The rest stay queued.
										Map<Long, SmoothStreamingFragmentHeader> fragmentHeaderList = buildAudioHeaders(pendingAudioFragments);
										
										for (Long startTime : fragmentHeaderList.keySet())
										{
											SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaderList.get(startTime);
											smoothStreamingPacketizer.setFragmentAudioHeader(startTime, fragmentHeader, mediaInfoAudio);
										}
										fragmentHeaderList.clear();
										
										pendingAudioFragment = null;
									}
								}

								// A new fragment opens with the current timecode before the
								// backwards check runs, so a packet dropped as backwards can still
								// open a fragment.
								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();
									if (pendingAudioFragment.startTime == -1L)
										pendingAudioFragment.startTime = timecode;
									smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);

									// Sample encryption data is attached to the fragment only when
									// the packetizer has an audio encryptor.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
										pendingAudioFragment.playReadySampleData = new PlayReadySampleData();	
								}

								// Backwards packets are not added to any fragment. The count feeds
								// the reset check at the end of this method.
								if (lastAdjAudioTimecode >= 0L && timecode < lastAdjAudioTimecode)
								{
									if (lastAdjAudioTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 25 - 14) + smoothStreamingPacketizer.getContextStr() + Base64.getChars(1187 / 239, "") + timecode + "" + lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount++;
								}
								else
								{
									if (lastAdjAudioTimecode >= 0L)
									{
										// durationAccum sums the gaps between accepted packets. It
										// drives the maximum-duration cut in aligned mode.
										long duration = timecode - lastAdjAudioTimecode;
										// Only a zero gap reaches here, because backwards packets
										// were excluded above. It is replaced by samplingRate
										// divided by samples per frame (1024 if unknown), e.g.
										// 48000 / 1024 = 46.
										if (duration <= 0L)
										{
											int samplingRate = 48000;
											if (mediaInfoAudio != null)
												samplingRate = mediaInfoAudio.getAudioSamplingRate();
											duration = (samplingRate / (audioSamplesPerFrame > 0 ? audioSamplesPerFrame : 1024));
										}
										pendingAudioFragment.durationAccum += duration;
									}
									
									lastAdjAudioTimecode = timecode;
									lastAdjAudioTimecodeBackwardsCount = 0;

									// The payload starts after the FLV header: 2 bytes for AAC
									// (header plus packet type), 1 byte for MP3 and AC-3.
									int headerLen = (audioCodec == 10) ? 2 : 1;

									SmoothStreamingMediaPacket smoothStreamingPacket = new SmoothStreamingMediaPacket();
									smoothStreamingPacket.setType(8);
									smoothStreamingPacket.setTimecode(timecode);
									
									// With an encryptor, the sample's bytes come from the
									// encryption result, and its sample data is recorded for the
									// fragment header.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
										PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio
											(
												smoothStreamingPacketizer.playReadyEncryptorAudio, 
												dataBuffer,
												headerLen, 
												packetSize - headerLen
											);
										if (playReadyEncryptionResult != null)
										{
											PacketFragmentList audioFragmentList = playReadyEncryptionResult.getFragments();
											smoothStreamingPacket.setFragmentList(audioFragmentList);
											pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
										}
									}
									else
									{
										smoothStreamingPacket.getFragmentList().addPacketFragment(new PacketFragment(dataBuffer, headerLen, packetSize - headerLen));
									}

									// Frames go to the packetizer right away, keyed by fragment
									// start time. The pending fragment keeps them for the header
									// built later.
									smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, smoothStreamingPacket);

									pendingAudioFragment.frames.add(smoothStreamingPacket);
									pendingAudioFragment.size += smoothStreamingPacket.getSize();

								}
							}
						}
					}
				}
			}
			else if (packetType == 9)
			{
				// Needs the 5-byte FLV AVC header: the frame type and codec byte, the AVC packet
				// type, and a 3-byte composition offset.
				if (packetSize >= 5)
				{
					byte[] dataBuffer = packet.getData();
					int headerLen = 5;
					int dataSize = packetSize - headerLen;
					int videoHeaderByte = (int) dataBuffer[0] & 0xff;
					int avcPacketType = (int) dataBuffer[1] & 0xff;
					int videoCodec = FLVUtils.getVideoCodec(videoHeaderByte);

					// Only AVC (codec 7) is handled.
					if (videoCodec == 7)
					{
						if (videoCodec == 7 && avcPacketType != 1)
						{
							// A sequence header (type 0) refreshes the codec config, private data
							// and dimensions. Other non-NALU types are ignored.
							if (avcPacketType == 0)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(dataBuffer, headerLen, dataSize);
								h264CodecConfigInfo = H264Utils.decodeAVCC(dataBuffer, headerLen);

								if (h264CodecConfigPart != null)
								{
									byte codecPrivateData[] = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
								}

								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);

								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);

								mediaInfoVideo.setVideoFourCC(Base64.getChars(45 * 47, ""));
							}
						}
						else
						{
							int videoTimecodeOffset = 0;
							int videoFrameType = FLVUtils.getFrameType(videoHeaderByte);
							videoExists = true;

							if (videoCodec == 7 && packetSize >= 5)
								videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(dataBuffer) * 10000;

							if (!waitingForKeyFrame || videoFrameType == 1)
							{
								if (videoFrameType == 1)
									videoHitKeyFrame = true;

								waitingForKeyFrame = false;
								// If no sequence header has been seen, the stream's stored config
								// packet for this time supplies the parts, but not the info.
								// Frames are dropped until parts exist.
								if (h264CodecConfigPart == null)
								{
									AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(absTimecode);
									if (videoCodecConfigPacket != null)
										h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), 5, videoCodecConfigPacket.getSize() - 5);
								}

								if (h264CodecConfigPart != null)
								{
									if (pendingVideoFragment != null)
									{
										// A video fragment closes only at a key frame, and only if
										// it already holds frames.
										boolean endFragment = videoFrameType == 1 && pendingVideoFragment.frames.size() > 0;
										if(endFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
										{
											long duration = timecode - pendingVideoFragment.startTime;
											// A fragment shorter than the minimum is extended past
											// up to three key frames, and the fourth forces a cut.
											// Example: with a 2000 ms minimum and key frames every
											// 400 ms, breaks are skipped at 400, 800 and 1200, and
											// the cut comes at 1600.
											if(duration > 0 && duration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
											{
												videoMinDurationSkipBreakCount++;
												if(videoMinDurationSkipBreakCount < 4)
													endFragment = false;
											}
										}

										if (endFragment)
										{
											pendingVideoFragment.duration = timecode - pendingVideoFragment.startTime;
											if (pendingVideoFragment.duration < 0L)
												pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode);

											pendingVideoFragments.add(pendingVideoFragment);

											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode);
											
											videoMinDurationSkipBreakCount = 0;
											// The first three fragment durations are logged once.
											// The index keeps growing past the array length, so
											// this check fires only once per startStream.
											fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
											fragmentDurationIndex++;
											if(fragmentDurationIndex == fragmentDurations.length)
											{
	                                            String durationsStr = "";
	                                            boolean isOK = true;
												for(int i=0; i<fragmentDurations.length; i++)
												{
	                                                if (i > 0)
	                                                    durationsStr += "";
													
													// Integer division truncates to tenths of a second.
													// For example, 41,500,000 units gives 41 / 10 = 4.1
													// s, which takes the warning path.
													double durationSecs = (double) (fragmentDurations[i] / 1000000L) / 10.0;
													if(durationSecs >= 4.1)
															isOK = false;
	                                                durationsStr += durationSecs + "";
												}
												
												if(isOK)
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("", 1059 / 249) + smoothStreamingPacketizer.getContextStr() + Base64.getChars(871 / 155, "") + durationsStr + "");
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars(13 * 25, "") + smoothStreamingPacketizer.getContextStr() + JSON.endsWith("", 60 + 104) + durationsStr + "");
											}
											
											Map<Long, SmoothStreamingFragmentHeader> fragmentHeaderList = buildVideoHeaders(pendingVideoFragments);
											for(Long startTime : fragmentHeaderList.keySet())
											{
												SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaderList.get(startTime);
	                                            smoothStreamingPacketizer.setFragmentVideoHeader(startTime, fragmentHeader, mediaInfoVideo);
											}
											fragmentHeaderList.clear();
											
											pendingVideoFragment = null;
										}
									}

									// A fragment opens only at the first accepted frame or right
									// after a close. Both happen on key frames, so each fragment
									// starts at a key frame's timecode.
									if (pendingVideoFragment == null)
									{
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										if (pendingVideoFragment.startTime == -1L)
											pendingVideoFragment.startTime = timecode;
										smoothStreamingPacketizer.startFragmentVideo(timecode);
										
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();	
									}

									// Backwards video frames are dropped and counted the same way
									// as audio.
									if (lastAdjVideoTimecode >= 0L && timecode < lastAdjVideoTimecode)
									{
										if (lastAdjVideoTimecodeWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars(59 - 55, "") + smoothStreamingPacketizer.getContextStr() + Base64.getChars(75 + 121, "") + timecode + "" + lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;
										}
										lastAdjVideoTimecodeBackwardsCount++;
									}
									else
									{
										lastAdjVideoTimecode = timecode;
										lastAdjVideoTimecodeBackwardsCount = 0;

										// The default is 4-byte NAL length prefixes. If the AVCC
										// says otherwise, the frame is rewritten with 4-byte
										// prefixes. The new buffer has no FLV header, so the
										// offset becomes 0.
										int NALUnitLen = 4;
										if(h264CodecConfigInfo != null)
											NALUnitLen = h264CodecConfigInfo.getNALUnitLen();
											
										if(NALUnitLen != 4)
										{
											byte[] newDataBuffer = H264Utils.fixNALUnitSizeLen(dataBuffer, headerLen, dataSize, NALUnitLen, 4);
											if(newDataBuffer != null)
											{
												dataBuffer = newDataBuffer;
												headerLen = 0;
												dataSize = dataBuffer.length - headerLen;
											}
										}
										
										PacketFragmentList videoFragmentList = null;
										// Major version 2 and above keep length-prefixed NAL
										// units, optionally encrypted with a clear leading part of
										// smoothPlayReadyH264ClearSize. Older versions get
										// delimited NAL units built with the config parts, and are
										// never encrypted.
										if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
											if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											{
												PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo
													(
														smoothStreamingPacketizer.playReadyEncryptorVideo, 
														dataBuffer, 
														headerLen, 
														dataSize, 
														smoothStreamingPacketizer.smoothPlayReadyH264ClearSize
													);
												if (playReadyEncryptionResult != null)
												{
													videoFragmentList = playReadyEncryptionResult.getFragments();
													pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult); 
												}
											}
											else
											{
												videoFragmentList = new PacketFragmentList();
												videoFragmentList.addPacketFragment(new PacketFragment(dataBuffer, headerLen, dataSize));
											}
										}
										else
										{
											videoFragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(dataBuffer, headerLen, dataSize, videoFrameType, h264CodecConfigPart);
										}

										// A null list leaves the frame out of both the packetizer
										// and the pending fragment.
										if (videoFragmentList != null)
										{
											SmoothStreamingMediaPacket smoothStreamingPacket = new SmoothStreamingMediaPacket();
											smoothStreamingPacket.setType(9);
											smoothStreamingPacket.getFragmentList().addPacketFragments(videoFragmentList);
											smoothStreamingPacket.setTimecode(timecode);
											smoothStreamingPacket.setCTTS(videoTimecodeOffset);
											smoothStreamingPacket.setFrameType(videoFrameType);

											smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, smoothStreamingPacket);

											pendingVideoFragment.frames.add(smoothStreamingPacket);
											pendingVideoFragment.size += videoFragmentList.size();
										}
									}
								}
							}
						}
					}
				}
			}
			else if ((packetType == 18 ||
					  packetType == 15) && smoothStreamingPacketizer.enableDataEvents)
			{
				// Data messages go to the packetizer's data handler, if it has one, without any
				// fragmenting here.
				IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
				if(dataHandler != null)
				{
					dataHandler.onFillChunkDataPacket(packet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.getChars(603 / 120, ""), e);
		}

		// More than 10 consecutive backwards packets on either track is treated as a timeline
		// jump. After logging, resetStream clears the last timecodes so the new times are
		// accepted.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars(7 * 35, "") + smoothStreamingPacketizer.getContextStr() + Base64.getChars(126 + 48, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.getChars(45 * 17, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Average bits per second: bytes * 8 * 10,000,000 divided by the total duration in 100-ns
	 * units. Example: 500,000 bytes over 20,000,000 units (2 s) gives 2,000,000. Returns 0 when
	 * the total duration is 0.
	 */
	private final int estimateBitrate(List<SmoothStreamingPendingFragment> fragments)
	{
		int bitrate = 0;
		long totalDuration = 0L;
		long totalSize = 0L;
		
		for(SmoothStreamingPendingFragment fragment : fragments)
		{
			totalDuration += fragment.duration;
			totalSize += fragment.size;
		}
		
		if(totalDuration > 0L)
			bitrate = (int)((((totalSize * 8) * 10000000L) / totalDuration));
		
		return bitrate;
	}
	
    /**
     * Builds a moof header for each queued video fragment that has more than readAheadSize
     * followers, keyed by its start time. Each header lists the start times and durations of the
     * next readAheadSize fragments, which are also registered with the packetizer as read-ahead
     * times. The buffer is filled box by box, each writer returning the next offset. The mdat size
     * comes from getMediaSize.
     */
    private final Map<Long, SmoothStreamingFragmentHeader> buildVideoHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
    {
    	Map<Long, SmoothStreamingFragmentHeader> list = new HashMap<Long, SmoothStreamingFragmentHeader>();
    	while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
    	{
    		// Bitrate is estimated from all still-queued fragments only while none is set, so the
    		// first positive estimate sticks.
    		if(mediaInfoVideo.getVideoBitrate() <= 0)
    		{
				int estimatedBitrate = estimateBitrate(pendingFragments);
				if(estimatedBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("", 174 / 38) + smoothStreamingPacketizer.getContextStr() + Base64.getChars(861 / 239, "") + estimatedBitrate);
					mediaInfoVideo.setVideoBitrate(estimatedBitrate);
				}
    		}

    		try
    		{
    			// The following fragment's start becomes lastTimecode, which gives the last frame
    			// its duration.
    			SmoothStreamingPendingFragment chunk = pendingFragments.remove(0);
    			SmoothStreamingPendingFragment nextChunk = pendingFragments.get(0);

    			long nextChunkStartTime = nextChunk.startTime;
    			
    			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
    			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    			media.packets = chunk.frames;
    			media.lastTimecode = nextChunkStartTime;
    			media.timescaleAdjust = 1;
    			media.playReadySampleData = chunk.playReadySampleData;
    			// Flushes the collected encryption sample data before the boxes are written.
    			if (media.playReadySampleData != null)
    				media.playReadySampleData.flush();
    			
    			// build readAhead list
    			media.startTimecode = chunk.startTime;
    			media.duration = chunk.duration;
    			media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
    			media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
    			for(int i=0; i < smoothStreamingPacketizer.readAheadSize; i++)
    			{
    				media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
    				media.readAheadDurations[i] = pendingFragments.get(i).duration;
    				smoothStreamingPacketizer.addReadAheadTimecodeVideo(pendingFragments.get(i).startTime);
    			}

    			int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
    			int mdatSize = MP4FragmentWriter.getMediaSize(media);

    			byte[] buffer = new byte[fragmentSize];
    			int pos = MP4FragmentWriter.writeStartMOOF(buffer, 0, context);
    			pos = MP4FragmentWriter.writeAtomMFHD(buffer, pos, context, media);
    			pos = MP4FragmentWriter.writeStartTRAF(buffer, pos, context);
    			pos = MP4FragmentWriter.writeAtomTFHD(buffer, pos, context, media);
    			pos = MP4FragmentWriter.writeAtomTRUN(buffer, pos, context, media);
    			pos = MP4FragmentWriter.writeAtomSDTP(buffer, pos, context, media);
    			if (media.playReadySampleData != null)
    				pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, pos, context, media);
    			pos = MP4FragmentWriter.writeAtomUUID(buffer, pos, context, media);
    			pos = MP4FragmentWriter.writeStopTRAF(buffer, pos, context);
    			pos = MP4FragmentWriter.writeStopMOOF(buffer, pos, context);
    			pos = MP4FragmentWriter.writeStartMDAT(buffer, pos, context);
    			pos = MP4FragmentWriter.writeStopMDAT(buffer, pos, context, mdatSize);

    	        SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
    	        fragmentHeader.setHeaderData(new PacketFragment(buffer, 0, fragmentSize));

    	        // One entry per start time. A repeated start time replaces the earlier header.
    	        list.put(new Long(chunk.startTime), fragmentHeader);
    		}
    		catch (Exception e)
    		{
    			// A failure loses that fragment's header, because the fragment was already removed
    			// from the queue. The loop still moves on to the next fragment.
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.getChars(25 * 9, ""), e);
    		}
    	}
    	return list;
    }

    /**
     * Audio counterpart of buildVideoHeaders. It differs only in using the audio bitrate and audio
     * read-ahead registration.
     */
    private final Map<Long, SmoothStreamingFragmentHeader> buildAudioHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
    {
    	Map<Long, SmoothStreamingFragmentHeader> list = new HashMap<Long, SmoothStreamingFragmentHeader>();
    	while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
    	{
    		if(mediaInfoAudio.getAudioBitrate() <= 0)
    		{
				int estimatedBitrate = estimateBitrate(pendingFragments);
				if(estimatedBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars(435 / 144, "") + smoothStreamingPacketizer.getContextStr() + Base64.getChars(20 + 79, "") + estimatedBitrate);
					mediaInfoAudio.setAudioBitrate(estimatedBitrate);
				}    			
    		}
    		
    		try
    		{
    			SmoothStreamingPendingFragment chunk = pendingFragments.remove(0);
    			SmoothStreamingPendingFragment nextChunk = pendingFragments.get(0);

    			long nextChunkStartTime = nextChunk.startTime;
    			
    			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
    			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    			media.packets = chunk.frames;
    			media.lastTimecode = nextChunkStartTime;
    			media.timescaleAdjust = 1;
    			media.playReadySampleData = chunk.playReadySampleData;
    			if (media.playReadySampleData != null)
    				media.playReadySampleData.flush();
    			
    			// build readAhead list
    			media.startTimecode = chunk.startTime;
    			media.duration = chunk.duration;
    			media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
    			media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
    			for(int i=0; i < smoothStreamingPacketizer.readAheadSize; i++)
    			{
    				media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
    				media.readAheadDurations[i] = pendingFragments.get(i).duration;
    				smoothStreamingPacketizer.addReadAheadTimecodeAudio(pendingFragments.get(i).startTime);
    			}

    			int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
    			int mdatSize = MP4FragmentWriter.getMediaSize(media);

    			byte[] buffer = new byte[fragmentSize];
    			int pos = MP4FragmentWriter.writeStartMOOF(buffer, 0, context);
    			pos = MP4FragmentWriter.writeAtomMFHD(buffer, pos, context, media);
    			pos = MP4FragmentWriter.writeStartTRAF(buffer, pos, context);
    			pos = MP4FragmentWriter.writeAtomTFHD(buffer, pos, context, media);
    			pos = MP4FragmentWriter.writeAtomTRUN(buffer, pos, context, media);
    			pos = MP4FragmentWriter.writeAtomSDTP(buffer, pos, context, media);
    			if (media.playReadySampleData != null)
    				pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, pos, context, media);
    			pos = MP4FragmentWriter.writeAtomUUID(buffer, pos, context, media);
    			pos = MP4FragmentWriter.writeStopTRAF(buffer, pos, context);
    			pos = MP4FragmentWriter.writeStopMOOF(buffer, pos, context);
    			pos = MP4FragmentWriter.writeStartMDAT(buffer, pos, context);
    			pos = MP4FragmentWriter.writeStopMDAT(buffer, pos, context, mdatSize);

    	        SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
    	        fragmentHeader.setHeaderData(new PacketFragment(buffer, 0, fragmentSize));
    	        
    	        list.put(new Long(chunk.startTime), fragmentHeader);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("", 61 * 45), e);
    		}
    	}
    	return list;
    }

    /**
     * Builds text-track fragment headers for data chunks past the read-ahead window, with the
     * payload appended after the mdat start. No read-ahead times are registered with the
     * packetizer. A null payload becomes an empty string, and the string's length is used as the
     * mdat data size.
     */
    private final Map<Long, SmoothStreamingFragmentHeader> buildDataHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
    {
    	Map<Long, SmoothStreamingFragmentHeader> list = new HashMap<Long, SmoothStreamingFragmentHeader>();
    	while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
    	{
    		try
    		{
    			SmoothStreamingPendingDataFragment chunk = pendingFragments.remove(0);
    			String chunkPayload = chunk.dataPayload;
    			if(chunkPayload == null)
    				chunkPayload = "";
    			
    			long startTime = chunk.startTime;
    			long duration = chunk.duration;
    			
    			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
    			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    			media.timescaleAdjust = 1;

    			// build readAhead list
    			media.startTimecode = startTime;
    			media.duration = duration;
    			media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
    			media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
    			for(int i=0; i < smoothStreamingPacketizer.readAheadSize; i++)
    			{
    				media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
    				media.readAheadDurations[i] = pendingFragments.get(i).duration;
    			}

    			int dataSize = chunkPayload.length();
    			int fragmentSize = dataSize + MP4TextTrackFragmentWriter.getFragmentSize(media);
    			byte[] buffer = new byte[fragmentSize];
    			int pos = 0;
    			pos = MP4TextTrackFragmentWriter.writeStartMOOF(buffer, pos, context);
    			pos = MP4TextTrackFragmentWriter.writeAtomMFHD(buffer, pos, context, media);
    			pos = MP4TextTrackFragmentWriter.writeStartTRAF(buffer, pos, context);
    			pos = MP4TextTrackFragmentWriter.writeAtomTFHD(buffer, pos, context, media);
    			pos = MP4TextTrackFragmentWriter.writeAtomTRUN(buffer, pos, context, media);
    			pos = MP4TextTrackFragmentWriter.writeAtomSDTP(buffer, pos, context, media);
    			pos = MP4TextTrackFragmentWriter.writeAtomUUID(buffer, pos, context, media);
    			pos = MP4TextTrackFragmentWriter.writeStopTRAF(buffer, pos, context);
    			pos = MP4TextTrackFragmentWriter.writeStopMOOF(buffer, pos, context);
    			pos = MP4TextTrackFragmentWriter.writeStartMDAT(buffer, pos, context);
    			// the payload is copied in right after the mdat start
    			MP4TextTrackFragmentWriter.writeStopMDAT(buffer, pos, context, dataSize);
    			System.arraycopy(chunkPayload.getBytes(), 0, buffer, pos, chunkPayload.length());

    	        SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
    	        fragmentHeader.setHeaderData(new PacketFragment(buffer, 0, fragmentSize));

    	        list.put(new Long(chunk.startTime), fragmentHeader);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.getChars(27 * 43, ""), e);
    		}
    	}
    	return list;
    }

	/**
	 * Called at each data-event interval. It asks the data-track handler for the payload at this
	 * millisecond timecode and queues a chunk covering one interval. It then passes the packetizer
	 * headers for chunks that are past the read-ahead window.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if(dataTrackHandler == null)
			return;
		
		// get the right metadata for the current timecode if avail and add the packet 
		String dataPayload = dataTrackHandler.getTrackData(timecode);

		// pass the timecode in ms, duration in 100s of nanoseconds
		long duration = smoothStreamingPacketizer.dataEventFrequency * 10000;

		SmoothStreamingPendingDataFragment chunk = new SmoothStreamingPendingDataFragment();
		// Start time in 100-ns units, e.g. 2500 ms gives 25,000,000.
		chunk.startTime = timecode * 10000L;
		chunk.duration = duration;
		chunk.dataPayload = dataPayload;
    	
		pendingDataFragments.add(chunk);
		
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaderList = buildDataHeaders(pendingDataFragments);
		
		for(Long startTime : fragmentHeaderList.keySet())
		{
			SmoothStreamingFragmentHeader chunkHeader = fragmentHeaderList.get(startTime);
			// Every header published here is given this call's interval length as its duration.
			smoothStreamingPacketizer.addDataFragment(startTime, duration, chunkHeader);
		}
		fragmentHeaderList.clear();
	}

}
