/*
 * Reassembles MPEG audio frames from RTP packets that carry a four-byte MPEG audio header, and
 * writes each complete frame to the track. handleRTPPacket reads the fragment offset from that
 * header. Offset zero starts a new frame, whose byte length is decoded from the audio header that
 * follows. A nonzero offset appends to the frame in progress, but only while sequence values stay
 * contiguous. A frame is written once its buffered size reaches the decoded length and RTCP time
 * sync is ready, with a timecode converted by rtcpHandler; startup registers this object as the
 * timecode provider that getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Extended timestamp of the latest RTP packet, or -1 before any packet has been processed;
	 * getAdjTimecode returns -1 while it is -1.
	 */
	private long timecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Frame being assembled, or null when none is in progress; it is cleared after a write, after
	 * a failed time-sync check, or when the next offset-zero fragment arrives.
	 */
	private RTPPacket packet = null;

	public RTPDePacketizerRFC2250MP3()
	{
	}

	/**
	 * Sequence value of the previous processed packet, compared with the current one to find a gap
	 * between fragments.
	 */
	private long lastSequence = -1;
	/**
	 * True until an offset-zero fragment arrives, and set again on a sequence gap, so continuation
	 * fragments are dropped until a new frame begins.
	 */
	private boolean waitingForSync = true;

	/**
	 * Expected byte size of the current frame: the decoded frame size plus the four header bytes,
	 * or -1 when unknown, which keeps the frame from being written.
	 */
	private int frameSize = -1;

	@Override
	public void init(RTPContext connectionInfo, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(connectionInfo, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(308 / 63, ""));

	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// detect mime-type
		if (!track.isAudio())
			return false;

		String codecName = track.getSampleType();
		if (codecName != null && codecName.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 527 / 79)) == true)
		{
			// The track is accepted only when its sample type matches and its RTP map type is 14.
			if (track.getRTPMapType() == 14)
				return true;
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int off, int len)
	{
		super.handleRTCPPacket(remoteAddr, track, data, off, len);

		if (debugLog)
		{
			int readLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 93 + 117) + track.getTrackId() + "" + len + JSON.endsWith("", 45 - 14) + DebugUtils.formatBytesShort(data, off, readLen) + "");
		}

		// Only RTCP packets that pass the SSRC check reach rtcpHandler, the same handler that the
		// time-sync checks query.
		if (!checkRTCPSSRC(remoteAddr, track, data, off, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, track, data, off, len);
	}

	/**
	 * The timecode argument is used only when a new frame is created; an existing buffered frame
	 * keeps its own timecode.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
			packet.setTimecode(timecode);
		}

		return packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int off, int len)
	{
		super.handleRTPPacket(remoteAddr, track, data, off, len);

		if (debugLog)
		{
			int readLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 1143 / 214) + track.getTrackId() + "" + len + JSON.endsWith("", 40 - 14) + DebugUtils.formatBytesShort(data, off, readLen) + "");
		}

		// Every packet goes to the receiver report handler, including packets the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddr, track, data, off, len);

		if (!checkRTPSSRC(remoteAddr, track, data, off, len))
			return;

		// All later bounds use this length, which excludes RTP padding.
		int packetLen = removeRTPPadding(data, off, len);

		sequence.handleRTPPacket(track, data, off, packetLen);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, and the rollover tracker turns
		// it into the value stored in timecode.
		long timecode = BufferUtils.byteArrayToLong(data, off + 4, 4);
		timestampRollover.set(timecode);
		this.timecode = timestampRollover.get();
		int timescale = track.getTimescale();

		setAudioCodecId(track, 2);

		try
		{
			int packetOffset = 12;
			packetOffset = skipRTPExtensions(data, off, packetLen, packetOffset);
			int readOffset = 0;

			// MPEG audio-specific header: 16 bits MBZ followed by a 16-bit fragment offset
			readOffset += 2;

			int mp3Offset = BufferUtils.byteArrayToInt(data, off + packetOffset + readOffset, 2);
			readOffset += 2;

			// When set, this is the same object as the packet field, because getOrCreatePacket
			// stores its result there; it stays null for a dropped fragment.
			RTPPacket packet = null;

			if (mp3Offset > 0)
			{
				if (!waitingForSync)
				{
					// For example, lastSequence 41 and a fragment at 43 means a packet was lost,
					// so fragments are dropped until the next offset-zero fragment, which discards
					// the partial frame.
					if (sequence.longValue() != lastSequence + 1)
					{
						waitingForSync = true;
					}
					else
					{
						packet = getOrCreatePacket(timestampRollover.get());
						packet.addFragment(new PacketFragment(data, off + packetOffset + readOffset, packetLen - (packetOffset + readOffset)));
					}
				}
			}
			else
			{
				waitingForSync = false;

				// get packet frame length
				this.frameSize = -1;
				this.packet = null;

				byte[] syncBuffer = new byte[4];
				// A payload shorter than four bytes makes this copy throw into the catch below,
				// and lastSequence is then left unchanged.
				System.arraycopy(data, off + packetOffset + readOffset, syncBuffer, 0, syncBuffer.length);

				MP3HeaderData _mp3HeaderData = new MP3HeaderData();
				int syncResult = MP3BufferedDecoder.syncHeader((byte) 0, syncBuffer, _mp3HeaderData);
				// A zero result means no header was recognised, so frameSize stays -1 and no frame
				// is started.
				if (syncResult != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncResult, 0, _mp3HeaderData);

					this.frameSize = MP3BufferedDecoder.calculateFrameSize(_mp3HeaderData);
					this.frameSize += syncBuffer.length;

					packet = getOrCreatePacket(timestampRollover.get());
					packet.addFragment(new PacketFragment(data, off + packetOffset + readOffset, packetLen - (packetOffset + readOffset)));

				}
			}

			if (packet != null && frameSize != -1)
			{
				// Without time sync the whole frame is dropped rather than held until sync
				// arrives.
				boolean isReady = rtcpHandler.isTimeSyncReady(track, this.packet.getTimecode());
				if (!isReady)
				{
					this.packet = null;
					this.frameSize = -1;

					if (!isReady)
						checkRTCPMissingWarning();
				}
				else if (packet.getSize() >= this.frameSize)
				{
					// For example, with frameSize 420, fragments of 300 and 120 bytes trigger the
					// write on the second fragment.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
					if (debugLog)
						packet.setDebugLog(true);
					packet.write(track, adjTimecode);

					this.packet = null;
					this.frameSize = -1;
				}
			}

			// This is updated for dropped fragments as well, so contiguity is judged against the
			// previous packet and not the previous kept fragment.
			lastSequence = sequence.longValue();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(119 + 35, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{

	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// The latest packet's timecode is converted only once time sync is ready for it.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return -1;
	}

}
