/*
 * Converts FLV-style audio and video packets into 188-byte MPEG transport stream packets,
 * optionally wrapped in RTP, and sends them on a transport track. handleAMFPacket is the entry
 * point. It reads stream properties once and emits a PAT/PMT pair on a wall-clock interval. It
 * groups audio frames into one PES per group, and rewrites each H.264 or H.265 frame into
 * start-code NAL units before splitting it across PES and TS packets. All output goes through
 * prepareBlock, which hands out the next 188-byte slot of a shared block buffer and sends the
 * buffer once it is full. Stored codec configuration from earlier packets supplies AAC headers and
 * keyframe parameter sets.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Minimum wall-clock gap in milliseconds between PAT/PMT pairs; it is copied into patInterval,
	 * which a stream property may override.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;

	public static final int TS_PACKETLEN = 188;
	/**
	 * Bytes kept free at the front of each block for the RTP header when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;

	/**
	 * Default TS packets per block: 7 * 188 = 1316 bytes of transport data, or 1328 with the RTP
	 * header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames gathered before one PES packet is written.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Audio frames buffered until mpegtsAudioGroupCount is reached. For AAC each frame adds two
	 * fragments (header, then payload), so fragmentCount counts frames rather than list entries,
	 * and byteCount is the PES payload size.
	 */
	class WaitingAAC
	{
		/**
		 * The start fields come from the first buffered frame and give the group's PES PTS;
		 * startTimecode of -1 marks an empty group.
		 */
		long startTimecode = -1;
		long startPts = -1;
		long endTimecode = -1;
		long endPts = -1;
		int fragmentCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		/**
		 * Run after a group is written, so the next frame's timecode becomes the new group start.
		 */
		public void clear()
		{
			startTimecode = -1;
			endTimecode = -1;
			fragmentCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}

	/**
	 * Track that receives all TS output, looked up by name on the first packet; media is dropped
	 * while it is null.
	 */
	protected RTPTrack transportTrack = null;

	/**
	 * Wall-clock time of the last PAT/PMT; -1 forces a pair before the first media packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	protected boolean disablePCRPID = false;

	/**
	 * Current output buffer: pcount is the number of TS slots in use (1 to mpegtsPacketsPerBlock)
	 * and pptr is the byte offset of the slot being filled. Only prepareBlock and flushBlock
	 * change them.
	 */
	protected byte block[] = null;
	protected int pcount = 0;
	protected int pptr = 0;

	/**
	 * 0xe0 and 0xc0 are the first MPEG video and audio PES stream IDs; the PIDs and IDs can be
	 * overridden by properties.
	 */
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte)0xe0;
	/**
	 * videoCodec and audioCodec fields are set only by extractStreamInfo and stay -1 until then;
	 * handleAMFPacket declares locals with the same names that hide these fields inside the audio
	 * and video branches.
	 */
	protected int videoCodec = -1;

	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte)0xc0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	/**
	 * Continuity counters start at -1 so the first packet on each PID carries 1; only the low four
	 * bits are written, so the value seen wraps every 16 packets.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;

	/**
	 * Last AAC configuration from a sequence header; raw AAC frames are dropped until it is set.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Parameter sets and NAL length size from the last H.264 or H.265 configuration record, used
	 * to fill keyframes that lack them.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;
	/**
	 * Millisecond timecodes of the latest audio group and video frame; they seed
	 * computePCRTimecode.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	/**
	 * The first audio and the first video TS packet that carries a PCR also sets the discontinuity
	 * indicator (0x80).
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	protected WaitingAAC waitingAAC = new WaitingAAC();

	protected boolean inited = false;
	/**
	 * Milliseconds by which the PCR trails the latest media timecode, giving decoders that much
	 * buffering room.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;

	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When set, the PES length field is written as 0 and video PES packets are no longer capped at
	 * 65522 payload bytes.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	/**
	 * lastAACTimecode is a position counted in samples at lastAACSampleRate, used to derive
	 * sample-accurate AAC timestamps.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;

	/**
	 * Values of 0 or more replace the stream types derived from the codecs in the PMT.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;

	protected int nalUnitLen = 4;

	private boolean debugLog = false;
	/**
	 * Log prefix cached by getStreamDescription.
	 */
	private String streamDescription = null;

	public RTPPacketizerMPEGTS()
	{
		super();
		// 33 is the static RTP payload type for MPEG-2 transport streams, and getDescribeInfo
		// advertises it.
		this.sdpTypeId = 33;
	}

	/**
	 * Reserves the next 188-byte slot before the caller writes at block[pptr]. On the first call
	 * or when the block is full, it sends the full block stamped with this timecode and allocates
	 * a fresh zero-filled one. Example with 7 packets per block and RTP: slots start at 12, 200,
	 * ..., 1140, and the eighth call sends 1328 bytes and restarts at 12.
	 */
	private final void prepareBlock(OutputStream out, RTPTrack track, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(out, track, false, timecode, false);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends a partly filled block and drops it, so the next prepareBlock starts a new buffer; used
	 * when every packet is flushed.
	 */
	private final void flushBlock(OutputStream out, RTPTrack track, boolean discontinuity, long timecode, boolean mark)
	{
		if (block != null)
			sendBlock(out, track, discontinuity, timecode, mark);
		block = null;
	}

	/**
	 * Writes the RTP header over the first 12 bytes with the running sequence and the track's
	 * SSRC, then sends only the used slots. For example, three packets with RTP send 12 + 564 =
	 * 576 bytes. The sequence advances only when a header is written.
	 */
	private final void sendBlock(OutputStream out, RTPTrack track, boolean discontinuity, long timecode, boolean marker)
	{
		if (block == null)
			return;

		if (isRTPWrapped)
		{
			long ssrc = track.getSSRC();
			fillHeader(block, marker, sequence, timecode, ssrc, sdpTypeId);
			sequence++;
		}

		int len = (isRTPWrapped ? TS_RTPHEADER : 0) + pcount * TS_PACKETLEN;

		track.sendRTPMessage(out, block, 0, len);
	}

	/**
	 * Fills two consecutive slots, PAT then PMT, both using patCCounter as their continuity
	 * counter, which advances once per pair. Stream types come from the codec fields unless
	 * overridden. The returned byte count is added to handleAMFPacket's result.
	 */
	private final int writePATAndPMT(OutputStream out, IMediaStream stream, RTPTrack track, long timecode)
	{
		int plen = 0;

		prepareBlock(out, transportTrack, timecode);
		plen += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);

		plen += TS_PACKETLEN;

		int streamVideoCodec = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int streamAudioCodec = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		if (audioStreamType >= 0)
			streamAudioCodec = audioStreamType;

		if (videoStreamType >= 0)
			streamVideoCodec = videoStreamType;

		if (debugLog)
			logInfo(JSON.endsWith("", 49 - -57) + (streamVideoCodec & 0xff) + JSON.endsWith("", 10 - 23) + (streamAudioCodec & 0xff));

		prepareBlock(out, transportTrack, timecode);
		plen += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, -1, -1, streamVideoCodec, streamAudioCodec);

		plen += TS_PACKETLEN;

		patCCounter++;
		return plen;

	}

	/**
	 * Seeds from the video timecode when a video codec is known, otherwise from the audio
	 * timecode, then subtracts pcrBufferTime. Below the buffer the result is taken from 95443717
	 * instead: seed 500 with buffer 750 gives 95443717 - 250 = 95443467. The result is in
	 * milliseconds; callers multiply it by 90.
	 */
	private final long computePCRTimecode()
	{
		long seedTimecode = -1;
		if (videoCodec != -1)
			seedTimecode = lastVideoTimecode;
		else
			seedTimecode = lastAudioTimecode;
		// if no audio or video timecodes have been seen, use 0
		if (seedTimecode < 0)
			seedTimecode = 0;

		long ts = 0;
		// need to get above pcrBufferTime.
		// if seedTimecode is below.. we do some math to wrap around
		if (seedTimecode >= pcrBufferTime)
			ts = seedTimecode - pcrBufferTime;
		else
			ts = 95443717L - (pcrBufferTime - seedTimecode);

		lastPCRTimecode = ts;

		return ts;
	}

	/**
	 * The millisecond timecode becomes a 90 kHz PTS (1000 ms gives 90000). adjustedPTS holds the
	 * RTP timestamp of the last block prepared and is reused for the final flush. The result
	 * counts bytes of TS packets produced, and is 0 when a packet is only buffered or dropped.
	 */
	@Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int plen = 0;
		long pts = timecode;
		pts = timecode * 90L;
		long adjustedPTS = pts;

		// Properties are read once, on the first packet, and each falls back to the current field
		// value. When the caller passes no stream, the stream comes from the track's RTP stream.
		if (!inited)
		{
			if (stream == null)
			{
				stream = track.getRTPStream().getStream();
			}

			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(JSON.endsWith("", 338 / 69), pcrBufferTime);

					pcrBufferTime = props.getPropertyInt(JSON.endsWith("", 798 / 224), pcrBufferTime);

					// Read before the first prepareBlock call, so every block is sized with this
					// value.
					mpegtsPacketsPerBlock = props.getPropertyInt(JSON.endsWith("", -4 - -24), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(JSON.endsWith("", 284 / 74), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(JSON.endsWith("", 51 * 39), mpegtsFlushEveryPacket);

					debugAACTimecodes = props.getPropertyBoolean(JSON.endsWith("", 17 * 49), debugAACTimecodes);

					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.getChars(59 * 37, ""), mpegtsAlwaysSendZeroPacketLen);

					moreAccurateTimecodes = props.getPropertyBoolean(Base64.getChars(136 / 37, ""), moreAccurateTimecodes);

					videoPID = props.getPropertyInt(JSON.endsWith("", 104 + 29), videoPID);
					videoStreamID = (byte)(props.getPropertyInt(Base64.getChars(7 * 25, ""), videoStreamID) & 0xff);
					videoStreamType = props.getPropertyInt(Base64.getChars(587 / 142, ""), videoStreamType);

					audioPID = props.getPropertyInt(Base64.getChars(1305 / 210, ""), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(JSON.endsWith("", 34 + 79), audioStreamID) & 0xff);
					audioStreamType = props.getPropertyInt(JSON.endsWith("", 40 + 63), audioStreamType);

					patInterval = props.getPropertyInt(Base64.getChars(918 / 137, ""), patInterval);

					disablePCRPID = props.getPropertyBoolean(Base64.getChars(29 * 57, ""), disablePCRPID);

					debugLog = props.getPropertyBoolean(JSON.endsWith("", -6 - -7), debugLog);
					if (debugLog)
						logInfo(Base64.getChars(89 + 6, ""));
					if (mpegtsFlushEveryPacket)
						logInfo(JSON.endsWith("", 43 * 27) + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		// The resend interval is wall-clock time, not stream time. The pair is written before the
		// media packet, so it precedes that packet in the same block.
		long now = System.currentTimeMillis();
		if (lastPAT == -1 || now - lastPAT > patInterval)
		{
			lastPAT = now;
			plen += writePATAndPMT(out, stream, track, pts);
		}

		int packetType = amfPacket.getType();

		// Looked up only while still null; until it resolves, media output is skipped.
		if (transportTrack == null)
		{
			transportTrack = track.getRTPStream().getTrack(JSON.endsWith("", 19 + 57));
		}

		packetWrite:
		if (transportTrack != null)
		{
			track.getRTPStream();
			// Packets under two bytes lack the FLV codec byte and packet-type byte and are
			// skipped.
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();

				// audio packet
				if (packetType == 8)
				{
					byte[] data = amfPacket.getData();
					int packetlen = amfPacket.getSize();
					int audioCodec = FLVUtils.getAudioCodec(firstByte);

					// AAC (codec 10)
					if (audioCodec == 10 && secondByte != 1)
					{
						if (secondByte == 0)
						{
							aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
							if (debugLog && aacFrame != null)
								logInfo(JSON.endsWith("", 15 + 21) + aacFrame.toString());
						}
						// ignore.. is aac frame type 0.. or not 0 or 1.
						break packetWrite;
					}

					// Raw AAC frames that arrive before any sequence header cannot get an ADTS
					// header and are dropped.
					if (audioCodec == 10 && aacFrame == null)
						break packetWrite;

					if (audioCodec == 10)
					{

						// Each frame's position is the previous sample position plus its sample
						// count, and is accepted if it stays within 1 ms of the packet timecode.
						// Example at 44100 Hz with 1024 samples: timecode 1000 sets 44100; the
						// next frame at 1023 gives 45124 samples (1023 ms, diff 0), so pts =
						// round(45124 * 90000 / 44100) = 92090 rather than 92070.
						if (moreAccurateTimecodes)
						{
							// The first frame, or a change of sample rate, resyncs the sample
							// position from the packet timecode.
							if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000D);
							}
							else
							{
								long calcTimecode = lastAACTimecode + aacFrame.getSampleCount();
								long calc2 = Math.round((calcTimecode * 1000D) / lastAACSampleRate);
								int diff = (int)Math.abs(calc2 - timecode);
								if (debugAACTimecodes)
									logInfo(Base64.getChars(482 / 137, "") + diff + Base64.getChars(45 * 25, "") + calc2 + "" + timecode + "" + lastAACSampleRate);
								if (diff <= 1)
								{
									pts = Math.round((double)(calcTimecode * 90000L) / lastAACSampleRate);
									lastAACTimecode = calcTimecode;
								}
								else
								{
									// Drift over 1 ms resyncs the position to the timecode, and
									// this frame keeps the plain timecode * 90 PTS.
									lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000D);
									if (debugAACTimecodes)
										logInfo(Base64.getChars(63 * 17, "") + diff + Base64.getChars(122 - 29, "") + lastAACTimecode);
								}
							}
						}

						// The ADTS frame length covers the 7-byte header plus the payload after
						// the two FLV bytes; a 300-byte packet gives 305.
						aacFrame.setSize(packetlen - 2 + 7);
						byte[] ts_header = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, ts_header, 0);

						waitingAAC.fragments.add(new PacketFragment(ts_header, 0, ts_header.length));
						waitingAAC.byteCount += ts_header.length;
						waitingAAC.fragments.add(new PacketFragment(data, 2, packetlen - 2));
						waitingAAC.byteCount += packetlen - 2;
						waitingAAC.fragmentCount++;

						if (waitingAAC.startTimecode == -1)
						{
							waitingAAC.startTimecode = timecode;
							waitingAAC.startPts = pts;
						}

						waitingAAC.endTimecode = timecode;
						waitingAAC.endPts = pts;
					}
					else if (audioCodec == 2 || audioCodec == 1)
					{
						// These frames keep everything after the single FLV header byte and get no
						// added header.
						waitingAAC.fragments.add(new PacketFragment(data, 1, packetlen - 1));
						waitingAAC.byteCount += packetlen - 1;
						waitingAAC.fragmentCount++;

						if (waitingAAC.startTimecode == -1)
						{
							waitingAAC.startTimecode = timecode;
							waitingAAC.startPts = pts;
						}

						waitingAAC.endTimecode = timecode;
						waitingAAC.endPts = pts;
					}
					else
					{
						break packetWrite;
					}

					// Until the group is full nothing is written, and plen holds at most the
					// PAT/PMT bytes.
					if (waitingAAC.fragmentCount < mpegtsAudioGroupCount)
						break packetWrite;

					// write the grouped audio frames as one PES packet

					lastAudioTimecode = waitingAAC.startTimecode;
					// The whole group becomes one PES whose PTS is the first frame's PTS.
					int maxLen = waitingAAC.byteCount;
					long timecode1 = waitingAAC.startPts;
					long pts1 = timecode1;
					boolean hasDTS = false;

					int groupLen = 0;
					PacketFragment packet = waitingAAC.fragments.remove(0);
					int fragmentPos = 0;
					int packetOffset = packet.getOffset();
					int packetLen = packet.getLen();
					byte[] packetBuffer = packet.getBuffer();
					int audioPacketCount = 0;
					boolean needPCR = false;
					long pcrPTS = timecode1;

					// without video the audio stream carries the PCR
					if (this.videoCodec == -1)
					{
						// lastAudioTimecode was just set to the group start, so the PCR is that
						// start minus pcrBufferTime.
						pcrPTS = computePCRTimecode();
						needPCR = true;
					}

					// Each pass writes one TS packet; only the first carries the PES header.
					do
					{
						int ptr = 0;

						adjustedPTS = timecode1;

						prepareBlock(out, transportTrack, adjustedPTS);
						plen += TS_PACKETLEN;

						block[pptr + ptr] = TS_SYNCBYTE;
						ptr++;
						// 0x40 is payload_unit_start, set only on the PES's first TS packet, and
						// the low five bits hold the PID's upper bits.
						block[pptr + ptr] = (byte)((audioPacketCount > 0 ? 0 : 0x40) + (0x1f & (audioPID >> 8)));
						ptr++;
						block[pptr + ptr] = (byte)(audioPID & 0xff);
						ptr++;
						if (audioCCounter == -1)
							audioCCounter = 1;
						else
							audioCCounter++;
						// 0x10 marks payload present, and the low nibble is the continuity
						// counter.
						block[pptr + ptr] = (byte)(0x10 + (audioCCounter & 0x0f));
						ptr++;

						int headerlen = 0;

						if (audioPacketCount == 0)
						{
							// The first packet holds a 14-byte PES header (9 fixed bytes plus a
							// 5-byte PTS, or 19 with DTS), leaving 188 - 4 - 14 = 170 payload
							// bytes.
							headerlen = 9 + (hasDTS ? 10 : 5);
						}

						int remaining = TS_PACKETLEN - ptr - headerlen;
						if (remaining > maxLen - groupLen)
							remaining = maxLen - groupLen;
						// 0x20 marks an adaptation field. pcrLen counts its length byte, flag byte
						// and six PCR bytes, and stuffing pads out a short payload.
						if (needPCR)
						{
							block[pptr + 3] |= 0x20;
							int pcrLen = 8;

							int pcrRemaining = TS_PACKETLEN - ptr - headerlen - pcrLen;
							if (pcrRemaining > maxLen - groupLen)
								pcrRemaining = maxLen - groupLen;

							// Example: a 100-byte group in its first packet gives pad = 188 - (4 +
							// 100 + 14 + 8) = 62, so the length byte is 7 + 62 = 69 and the packet
							// fills exactly.
							int pad = TS_PACKETLEN - (ptr + pcrRemaining + headerlen + pcrLen);
							if (pad < 0)
								pad = 0;
							block[pptr + ptr] = (byte)((pcrLen - 1 + pad) & 0xff);
							ptr++;
							// 0x10 is the PCR flag, and 0x80 adds the discontinuity indicator on
							// the first audio packet.
							block[pptr + ptr] = (byte)(isFirstAudioPacket ? 0x90 : 0x10);
							ptr++;

							long pcr = pcrPTS * 90L;

							if (debugLog)
								logInfo(JSON.endsWith("", -10 - -7) + pcr);

							byte[] b = BufferUtils.longToByteArray(pcr << 7); // the 33 bit pcr base ends up in the top bits of bytes 3..7
							block[pptr + ptr + 4] = (byte)(0x7e + (b[7] & 0x80)); // low bit of the pcr base plus the reserved bits
							block[pptr + ptr + 3] = (byte)(b[6] & 0xff);
							block[pptr + ptr + 2] = (byte)(b[5] & 0xff);
							block[pptr + ptr + 1] = (byte)(b[4] & 0xff);
							block[pptr + ptr + 0] = (byte)(b[3] & 0xff);
							ptr += 6;

							if (pad > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ptr, pad);
								ptr += pad;
							}

							remaining = TS_PACKETLEN - ptr - headerlen;
							if (remaining > maxLen - groupLen)
								remaining = maxLen - groupLen;

						}
						else
						{
							// A short payload is padded with an adaptation field. For pad 84, the
							// length byte is 83, followed by a zero flag byte and 82 fill bytes.
							// For pad 1, a single zero length byte is written.
							if (ptr + remaining + headerlen < TS_PACKETLEN)
							{
								int pad = TS_PACKETLEN - (ptr + remaining + headerlen);
								block[pptr + 3] |= 0x20;
								if (pad > 1)
								{
									pad--;
									block[pptr + ptr] = (byte)(pad & 0xff);
									ptr++;
									block[pptr + ptr] = 0;
									ptr++;
									pad--;
									if (pad > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ptr, pad);
									}
									ptr += pad;
								}
								else
								{
									block[pptr + ptr] = 0;
									ptr++;
								}
							}
						}
						needPCR = false;

						if (audioPacketCount == 0)
						{
							block[pptr + ptr] = 0;
							ptr++;
							block[pptr + ptr] = 0;
							ptr++;
							block[pptr + ptr] = 1;
							ptr++;
							block[pptr + ptr] = audioStreamID;
							ptr++;

							int pesPacketHeaderLen = 5;
							if (hasDTS)
								pesPacketHeaderLen = 10;

							// The PES length counts the bytes after its own field: the payload,
							// the 3 flag and length bytes, and the PTS (and DTS). For example, a
							// 510-byte group gives 518.
							int size = maxLen + pesPacketHeaderLen + 3;
							if (mpegtsAlwaysSendZeroPacketLen)
								size = 0;
							BufferUtils.intToByteArray(size, block, pptr + ptr, 2);
							ptr += 2;
							// 0x80 holds the marker bits; the next byte is 0x80 for PTS only or
							// 0xc0 for PTS and DTS.
							block[pptr + ptr] = (byte)0x80;
							ptr++;
							block[pptr + ptr] = (byte)(hasDTS ? 0xc0 : 0x80);
							ptr++;
							block[pptr + ptr] = (byte)(pesPacketHeaderLen);

							ptr++;
							long value = pts1;

							if (debugLog)
								logInfo(Base64.getChars(381 / 91, "") + value);

							// The 33-bit PTS is spread over five bytes as 3-, 15- and 15-bit
							// pieces, each followed by a marker bit 1. The leading nibble is 0x2,
							// or 0x3 when a DTS follows.
							block[pptr + ptr + 4] = (byte)(((value & 0x7fl) << 1) + 1);
							value = value >> 7;
							block[pptr + ptr + 3] = (byte)(value & 0xff);
							value = value >> 8;
							block[pptr + ptr + 2] = (byte)(((value & 0x7fl) << 1) + 1);
							value = value >> 7;
							block[pptr + ptr + 1] = (byte)(value & 0xff);
							block[pptr + ptr + 0] = (byte)((((value >> 8) & 0x07l) << 1) + 1 + (hasDTS ? 0x30 : 0x20));
							ptr += 5;

							if (hasDTS)
							{
								value = timecode1;
								block[pptr + ptr + 4] = (byte)(((value & 0x7fl) << 1) + 1);
								value = value >> 7;
								block[pptr + ptr + 3] = (byte)(value & 0xff);
								value = value >> 8;
								block[pptr + ptr + 2] = (byte)(((value & 0x7fl) << 1) + 1);
								value = value >> 7;
								block[pptr + ptr + 1] = (byte)(value & 0xff);
								block[pptr + ptr + 0] = (byte)((((value >> 8) & 0x07l) << 1) + 1 + (hasDTS ? 0x10 : 0x20));
								ptr += 5;
							}
						}

						// Copies as much of the current fragment as fits and moves to the next
						// fragment when one runs out; it stops at 188 bytes or at the end of the
						// group.
						do
						{
							int copyLen = remaining;
							if (copyLen > packetLen - fragmentPos)
								copyLen = packetLen - fragmentPos;
							System.arraycopy(packetBuffer, packetOffset + fragmentPos, block, pptr + ptr, copyLen);
							fragmentPos += copyLen;
							ptr += copyLen;

							groupLen += copyLen;
							remaining -= copyLen;
							if (fragmentPos >= packetLen)
							{
								fragmentPos = 0;
								if (waitingAAC.fragments.size() > 0)
								{
									packet = waitingAAC.fragments.remove(0);
									packetOffset = packet.getOffset();
									packetLen = packet.getLen();
									packetBuffer = packet.getBuffer();
								}
							}
						} while (ptr < TS_PACKETLEN && groupLen < maxLen);

						audioPacketCount++;
						isFirstAudioPacket = false;
					} while (groupLen < maxLen);

					waitingAAC.clear();

				}
				// video packet
				if (packetType == 9)
				{

					// Set for every video packet, configuration records included, and seeds the
					// PCR of the frame being written.
					lastVideoTimecode = timecode;
					int videoCodec = FLVUtils.getVideoCodec(firstByte);

					byte[] data = amfPacket.getData();
					int packetlen = amfPacket.getSize();

					// The composition offset cts gives PTS = (timecode + cts) * 90 and DTS =
					// timecode * 90. For example, timecode 2000 with cts 80 gives PTS 187200 and
					// DTS 180000. A DTS is written only when cts is nonzero.
					if (!FLVUtils.isVideoCodecConfig(firstByte, secondByte))
					{
						int cts = FLVUtils.getVideoTimecodeOffset(data);
						long timecode1 = 0L;
						long pts1 = 0;

						timecode1 = timecode;
						timecode1 = timecode1 * 90L;

						pts1 = timecode1;
						if (cts != 0)
							pts1 = (timecode + cts) * 90L;

						boolean hasDTS = false;
						if (cts != 0)
							hasDTS = true;

						// convert the length prefixed NAL units to start code prefixed ones
						List<PacketFragment> fragments = new ArrayList<PacketFragment>();
						// The four-byte start code 00 00 00 01 is shared by every NAL fragment of
						// this frame.
						byte[] startCode = new byte[4];
						startCode[3] = 1;

						int nalLenSize = 4;
						if (h264CodecConfigInfo != null)
							nalLenSize = h264CodecConfigInfo.getNALUnitLen();
						else if (h265CodecConfigInfo != null)
							nalLenSize = h265CodecConfigInfo.getNALUnitLen();

						int totalLen = 0;
						int nalCount = 0;
						// NAL data begins after the FLV frame byte, the packet-type byte and the
						// three-byte composition offset.
						int pos = 5;
						boolean hasVPS = false;
						boolean hasSPS = false;
						boolean hasPPS = false;
						boolean hasAUD = false;
						// Walks the length-prefixed NAL units and stops at a zero, negative or
						// overrunning length, so a truncated tail is dropped.
						while (pos + nalLenSize <= packetlen)
						{
							int nalSize = BufferUtils.byteArrayToInt(data, pos, nalLenSize);
							int nalStart = pos + nalLenSize;
							if (nalSize <= 0 || nalStart + nalSize > packetlen)
								break;

							switch (videoCodec)
							{
							case 7: // H.264
							{
								// The H.264 type is the low five bits (7 SPS, 8 PPS, 9 AUD); for
								// H.265, bits 1 to 6 of the first header byte give 32 VPS, 33 SPS,
								// 34 PPS, 35 AUD.
								int nalType = data[nalStart] & 0x1f;
								if (nalType == 7)
									hasSPS = true;
								else if (nalType == 8)
									hasPPS = true;
								else if (nalType == 9)
									hasAUD = true;
								break;
							}
							case 12: // H.265
							{
								int nalType = data[nalStart] >> 1 & 0x3f;
								if (nalType == 32)
									hasVPS = true;
								else if (nalType == 33)
									hasSPS = true;
								else if (nalType == 34)
									hasPPS = true;
								else if (nalType == 35)
									hasAUD = true;
								break;
							}
							default:
								break;
							}

							fragments.add(new PacketFragment(startCode, 0, startCode.length));
							fragments.add(new PacketFragment(data, nalStart, nalSize));
							totalLen += nalSize + startCode.length;
							nalCount++;
							pos = nalStart + nalSize;
							if (pos >= packetlen)
								break;
						}

						// FLV frame type 1 is a keyframe and 3 a disposable inter frame.
						int frameType = FLVUtils.getFrameType(firstByte);
						// Index in fragments where the next parameter set goes; each NAL takes two
						// fragments, start code and body.
						int insertPos = 0;

						// prepend an access unit delimiter if the frame has none
						if (!hasAUD)
						{
							byte[] aud = null;
							switch (videoCodec)
							{
							case 7:
								// H.264 AUD: start code, NAL header 9, then primary_pic_type in
								// the top three bits plus a stop bit: 0x10 for keyframes, 0x50 for
								// disposable frames, 0x30 otherwise.
								aud = new byte[6];
								aud[3] = 1;
								aud[4] = 9;
								if (frameType == 1)
									aud[5] = 0x10;
								else if (frameType == 3)
									aud[5] = 0x50;
								else
									aud[5] = 0x30;
								break;
							case 12:
								// H.265 AUD: header bytes 70 and 1 (type 35 shifted left one bit,
								// temporal id plus one equal to 1), then the same pic_type byte as
								// H.264.
								aud = new byte[7];
								aud[3] = 1;
								aud[4] = 70;
								aud[5] = 1;
								if (frameType == 1)
									aud[6] = 0x10;
								else if (frameType == 3)
									aud[6] = 0x50;
								else
									aud[6] = 0x30;
								break;
							default:
								break;
							}
							if (aud != null)
							{
								fragments.add(insertPos, new PacketFragment(aud, 0, aud.length));
								insertPos++;
								totalLen += aud.length;
								nalCount++;
							}
						}
						else
						{
							// An existing AUD is taken to lead the frame, so insertion starts
							// after its two fragments.
							insertPos += 2;
						}

						// keyframes get the parameter sets from the codec config if they do not carry them
						switch (videoCodec)
						{
						case 7:
							// Keyframes missing an SPS or PPS get the stored ones inserted after
							// the AUD. An SPS already present is taken to come next and is skipped
							// over, and with no stored configuration nothing is inserted.
							if (frameType == 1 && (!hasSPS || !hasPPS))
							{
								if (hasSPS)
								{
									insertPos += 2;
								}
								else if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
								{
									byte[] prefix = new byte[4];
									prefix[3] = 1;
									fragments.add(insertPos, new PacketFragment(prefix, 0, prefix.length));
									insertPos++;
									fragments.add(insertPos, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
									insertPos++;
									totalLen += h264CodecConfigPart.sps.length + prefix.length;
									nalCount++;
								}

								if (hasPPS)
								{
									insertPos += 2;
									break;
								}
								if (h264CodecConfigPart == null || h264CodecConfigPart.ppss == null)
									break;
								for (byte[] pps : h264CodecConfigPart.ppss)
								{
									byte[] prefix = new byte[4];
									prefix[3] = 1;
									fragments.add(insertPos, new PacketFragment(prefix, 0, prefix.length));
									insertPos++;
									fragments.add(insertPos, new PacketFragment(pps, 0, pps.length));
									insertPos++;
									totalLen += pps.length + prefix.length;
									nalCount++;
								}
							}
							break;
						case 12:
							// Inserted H.265 parameter sets follow the order VPS, each SPS, then
							// each PPS.
							if (frameType == 1 && (!hasVPS || !hasSPS || !hasPPS))
							{
								if (hasVPS)
								{
									insertPos += 2;
								}
								else if (h265CodecConfigPart != null && h265CodecConfigPart.vps != null)
								{
									byte[] prefix = new byte[4];
									prefix[3] = 1;
									fragments.add(insertPos, new PacketFragment(prefix, 0, prefix.length));
									insertPos++;
									fragments.add(insertPos, new PacketFragment(h265CodecConfigPart.vps, 0, h265CodecConfigPart.vps.length));
									insertPos++;
									totalLen += h265CodecConfigPart.vps.length + prefix.length;
									nalCount++;
								}

								if (hasSPS)
								{
									insertPos += 2;
								}
								else if (h265CodecConfigPart != null && h265CodecConfigPart.psps != null)
								{
									for (byte[] sps : h265CodecConfigPart.psps)
									{
										byte[] prefix = new byte[4];
										prefix[3] = 1;
										fragments.add(insertPos, new PacketFragment(prefix, 0, prefix.length));
										insertPos++;
										fragments.add(insertPos, new PacketFragment(sps, 0, sps.length));
										insertPos++;
										totalLen += sps.length + prefix.length;
										nalCount++;
									}
								}

								if (hasPPS)
								{
									insertPos += 2;
									break;
								}
								if (h265CodecConfigPart == null || h265CodecConfigPart.ppss == null)
									break;
								for (byte[] pps : h265CodecConfigPart.ppss)
								{
									byte[] prefix = new byte[4];
									prefix[3] = 1;
									fragments.add(insertPos, new PacketFragment(prefix, 0, prefix.length));
									insertPos++;
									fragments.add(insertPos, new PacketFragment(pps, 0, pps.length));
									insertPos++;
									totalLen += pps.length + prefix.length;
									nalCount++;
								}
							}
							break;
						default:
							break;
						}

						// A frame with no NAL units and no added AUD produces no output.
						if (nalCount > 0)
						{
							int groupLen = 0;
							PacketFragment packet = fragments.remove(0);
							int fragmentPos = 0;
							int packetOffset = packet.getOffset();
							int packetLen = packet.getLen();
							byte[] packetBuffer = packet.getBuffer();
							// Every PES of this frame carries the same PCR, taken from this
							// frame's timecode minus the buffer.
							long pcrPTS = computePCRTimecode();
							int pesCount = 0;

							// largest payload that still fits the 16 bit PES packet length
							int maxPesLen = 65522;
							if (mpegtsAlwaysSendZeroPacketLen)
								maxPesLen = Integer.MAX_VALUE;

							// One PES per pass, each capped at maxPesLen; a 100000-byte frame
							// gives PES packets of 65522 and 34478 bytes, each with its own header
							// and PTS.
							do
							{
								boolean groupStarted = false;
								// Reset for each PES, so the first TS packet of every PES carries
								// a PCR.
								boolean needPCR = true;
								int pesWritten = 0;
								int maxLen = totalLen - groupLen;
								if (maxLen > maxPesLen)
									maxLen = maxPesLen;
								pesCount++;

								do
								{
									int ptr = 0;

									adjustedPTS = pts;

									prepareBlock(out, transportTrack, adjustedPTS);
									plen += TS_PACKETLEN;

									block[pptr + ptr] = TS_SYNCBYTE;
									ptr++;
									block[pptr + ptr] = (byte)((groupStarted ? 0 : 0x40) + (0x1f & (videoPID >> 8)));
									ptr++;
									block[pptr + ptr] = (byte)(videoPID & 0xff);
									ptr++;
									if (videoCCounter == -1)
										videoCCounter = 1;
									else
										videoCCounter++;
									block[pptr + ptr] = (byte)(0x10 + (videoCCounter & 0x0f));
									ptr++;

									int headerlen = 0;

									if (!groupStarted)
									{
										headerlen = 9 + (hasDTS ? 10 : 5);
									}

									int remaining = TS_PACKETLEN - ptr - headerlen;
									if (remaining > maxLen - pesWritten)
										remaining = maxLen - pesWritten;
									if (needPCR)
									{
										block[pptr + 3] |= 0x20;
										int pcrLen = 8;

										int pcrRemaining = TS_PACKETLEN - ptr - headerlen - pcrLen;
										if (pcrRemaining > maxLen - pesWritten)
											pcrRemaining = maxLen - pesWritten;

										int pad = 0;
										if (ptr + pcrRemaining + headerlen + pcrLen < TS_PACKETLEN)
											pad = TS_PACKETLEN - (ptr + pcrRemaining + headerlen + pcrLen);
										block[pptr + ptr] = (byte)((pcrLen - 1 + pad) & 0xff);
										ptr++;
										// 0x40 is the random access indicator, set on keyframes.
										block[pptr + ptr] = (byte)((isFirstVideoPacket ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0));
										ptr++;

										long pcr = pcrPTS * 90L;

										if (debugLog)
											logInfo(Base64.getChars(1407 / 250, "") + pcr);

										byte[] b = BufferUtils.longToByteArray(pcr << 7); // the 33 bit pcr base ends up in the top bits of bytes 3..7
										block[pptr + ptr + 4] = (byte)(0x7e + (b[7] & 0x80)); // low bit of the pcr base plus the reserved bits
										block[pptr + ptr + 3] = (byte)(b[6] & 0xff);
										block[pptr + ptr + 2] = (byte)(b[5] & 0xff);
										block[pptr + ptr + 1] = (byte)(b[4] & 0xff);
										block[pptr + ptr + 0] = (byte)(b[3] & 0xff);
										ptr += 6;

										if (pad > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ptr, pad);
											ptr += pad;
										}

										remaining = TS_PACKETLEN - ptr - headerlen;
										if (remaining > maxLen - pesWritten)
											remaining = maxLen - pesWritten;
									}
									else
									{
										if (ptr + remaining + headerlen < TS_PACKETLEN)
										{
											int pad = TS_PACKETLEN - (ptr + remaining + headerlen);
											block[pptr + 3] |= 0x20;
											if (pad > 1)
											{
												pad--;
												block[pptr + ptr] = (byte)(pad & 0xff);
												ptr++;
												block[pptr + ptr] = 0;
												ptr++;
												pad--;
												if (pad > 0)
												{
													System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ptr, pad);
												}
												ptr += pad;
											}
											else
											{
												block[pptr + ptr] = 0;
												ptr++;
											}
										}
									}
									needPCR = false;

									if (!groupStarted)
									{
										block[pptr + ptr] = 0;
										ptr++;
										block[pptr + ptr] = 0;
										ptr++;
										block[pptr + ptr] = 1;
										ptr++;
										block[pptr + ptr] = videoStreamID;
										ptr++;

										int pesPacketHeaderLen = 5;
										if (hasDTS)
											pesPacketHeaderLen = 10;

										int size = maxLen + pesPacketHeaderLen + 3;

										if (mpegtsAlwaysSendZeroPacketLen)
											size = 0;

										if (size >= 65536)
											System.out.println(JSON.endsWith("", 516 / 100) + size);

										BufferUtils.intToByteArray(size, block, pptr + ptr, 2);
										ptr += 2;
										// 0x84 sets the data alignment indicator on the frame's
										// first PES; continuation PES packets use 0x80.
										block[pptr + ptr] = (byte)(pesCount > 1 ? 0x80 : 0x84);
										ptr++;
										block[pptr + ptr] = (byte)(hasDTS ? 0xc0 : 0x80);
										ptr++;
										block[pptr + ptr] = (byte)(pesPacketHeaderLen);
										ptr++;
										long value = pts1;

										if (debugLog)
											logInfo(JSON.endsWith("", 84 - 35) + value);

										block[pptr + ptr + 4] = (byte)(((value & 0x7fl) << 1) + 1);
										value = value >> 7;
										block[pptr + ptr + 3] = (byte)(value & 0xff);
										value = value >> 8;
										block[pptr + ptr + 2] = (byte)(((value & 0x7fl) << 1) + 1);
										value = value >> 7;
										block[pptr + ptr + 1] = (byte)(value & 0xff);
										block[pptr + ptr + 0] = (byte)((((value >> 8) & 0x07l) << 1) + 1 + (hasDTS ? 0x30 : 0x20));
										ptr += 5;

										if (hasDTS)
										{
											value = timecode1;
											block[pptr + ptr + 4] = (byte)(((value & 0x7fl) << 1) + 1);
											value = value >> 7;
											block[pptr + ptr + 3] = (byte)(value & 0xff);
											value = value >> 8;
											block[pptr + ptr + 2] = (byte)(((value & 0x7fl) << 1) + 1);
											value = value >> 7;
											block[pptr + ptr + 1] = (byte)(value & 0xff);
											block[pptr + ptr + 0] = (byte)((((value >> 8) & 0x07l) << 1) + 1 + (hasDTS ? 0x10 : 0x20));
											ptr += 5;
										}
									}

									// The copy also stops at the PES boundary, so the next PES
									// header starts in a fresh TS packet.
									do
									{
										int copyLen = remaining;
										if (copyLen > packetLen - fragmentPos)
											copyLen = packetLen - fragmentPos;

										System.arraycopy(packetBuffer, packetOffset + fragmentPos, block, pptr + ptr, copyLen);
										fragmentPos += copyLen;
										ptr += copyLen;

										groupLen += copyLen;
										remaining -= copyLen;
										pesWritten += copyLen;
										if (fragmentPos >= packetLen)
										{
											fragmentPos = 0;
											if (fragments.size() > 0)
											{
												packet = fragments.remove(0);
												packetOffset = packet.getOffset();
												packetLen = packet.getLen();
												packetBuffer = packet.getBuffer();
											}
										}
									} while (ptr < TS_PACKETLEN && pesWritten < maxLen && groupLen < totalLen);

									groupStarted = true;
									isFirstVideoPacket = false;

								} while (pesWritten < maxLen && groupLen < totalLen);
							} while (groupLen < totalLen);
						}
					}
					else
					{
						// AVC or HEVC sequence headers (second byte 0) replace the stored
						// parameter sets and NAL length size; the record starts at byte 5.
						if (secondByte == 0)
						{
							switch (videoCodec)
							{
							case 7:
								h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, packetlen - 5);
								h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
								break;
							case 12:
								h265CodecConfigPart = H265Utils.breakApartHVCC(data, 5, packetlen - 5);
								h265CodecConfigInfo = H265Utils.decodeHVCC(data, 5);
								break;
							default:
								break;
							}
						}
					}
				}
			}
		}

		if (transportTrack != null)
		{
			// With per-packet flushing, a partly filled block is sent after each packet that
			// produced output, with the RTP marker set for video.
			if (plen > 0 && mpegtsFlushEveryPacket)
			{
				flushBlock(out, transportTrack, false, adjustedPTS, packetType == 9);
			}
		}

		return plen;
	}

	/**
	 * Sends nothing; a partly filled block stays buffered until later prepareBlock calls fill it.
	 */
	@Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{

		return 0;
	}

	/**
	 * Sets the codec fields from a sample packet. The AAC object type from the configuration
	 * packet feeds the PMT audio stream type, and a known video codec moves the PCR onto the video
	 * PID.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket packet, AMFPacket codecConfigPacket)
	{
		if (packet != null)
		{
			if (packet.getType() == 8)
			{
				this.audioCodec = FLVUtils.getAudioCodec(packet);
				if (audioCodec == 10 && codecConfigPacket != null && codecConfigPacket.getSize() > 2)
				{
					byte[] audioData = codecConfigPacket.getData();
					if (audioData != null)
					{
						AACFrame frame = AACUtils.decodeAACCodecConfig(audioData, 2);
						if (frame != null)
							audioObjectType = frame.getProfileObjectType();
					}
				}
				if (debugLog)
					logInfo(Base64.getChars(233 / 52, "") + audioCodec + Base64.getChars(-22 - -18, "") + audioObjectType);
			}
			else if (packet.getType() == 9)
			{
				this.videoCodec = FLVUtils.getVideoCodec(packet);
			}
		}
	}

	/**
	 * Builds an SDP fragment from the payload type and the 90000 clock. If building the text
	 * throws, the error is logged and whatever was appended is still returned.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int bw, int paks)
	{
		StringBuffer sout = new StringBuffer();
		int timebase = 90000;
		try
		{
			sout.append(Base64.getChars(10 - -7, "") + sdpTypeId + Base64.getChars(63 * 59, "") + timebase + Base64.getChars(39 * 35, ""));
		}
		catch (Exception e)
		{
			logError(JSON.endsWith("", 363 / 53), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sout.toString());
		describeInfo.setTimescale(timebase);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

	/**
	 * The prefix is cached once built. A failure while building it is swallowed and retried on the
	 * next call, and an empty string is used until the transport track is known.
	 */
	private final String getStreamDescription()
	{
		if (streamDescription == null && transportTrack != null)
		{
			try
			{
				streamDescription = "" + transportTrack.getStream().getAppName() + "" + transportTrack.getStream().getAppInstanceName() + "" + transportTrack.getStream().getStreamName() + JSON.endsWith("", 29 - 32);
			}
			catch (Exception e)
			{
			}
		}
		if (streamDescription == null)
			return "";
		return streamDescription;
	}

	/**
	 * Every log line is prefixed with the cached stream description.
	 */
	private final void logInfo(String logMessage)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).info(getStreamDescription() + logMessage);
	}

	private final void logError(String logMessage, Throwable t)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).error(getStreamDescription() + logMessage, t);
	}

}
