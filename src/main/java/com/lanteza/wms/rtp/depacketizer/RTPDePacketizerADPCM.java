/*
 * Depacketizes ADPCM audio RTP tracks, turning each RTP payload into one audio packet written to
 * the track once time sync is ready. Incoming RTP packets pass through several steps in order:
 * receiver-report statistics, SSRC filtering, padding removal, sequence tracking and timestamp
 * rollover. RTCP packets are checked for SSRC and then handed to the shared RTCP handler, which
 * provides the sync state used to convert timestamps. startup registers an SDES event handler so
 * source descriptions reach the stream.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();

	private long lastTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private RTPPacket packet = null;
	private int packetCount = 0;
	private boolean active = true;

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(96 + 113, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// Lowercasing with Locale.ENGLISH keeps the prefix match independent of the default
			// locale, such as Turkish dotted and dotless i.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 41 * 51)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] destBuffer, int sourceOffset, int sourceLen)
	{
		super.handleRTCPPacket(socketAddress, track, destBuffer, sourceOffset, sourceLen);

		if (debugLog)
		{
			int printLen = Math.min(sourceLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(1054 / 186, "") + track.getTrackId() + "" + sourceLen +
					Base64.getChars(11 * 17, "") + DebugUtils.formatBytesShort(destBuffer, sourceOffset, printLen) + "");
		}

		// RTCP packets from an unexpected SSRC never reach the RTCP handler.
		if (!checkRTCPSSRC(socketAddress, track, destBuffer, sourceOffset, sourceLen))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, destBuffer, sourceOffset, sourceLen);
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] destBuffer, int sourceOffset, int sourceLen)
	{
		super.handleRTPPacket(socketAddress, track, destBuffer, sourceOffset, sourceLen);

		if (debugLog)
		{
			int printLen = Math.min(sourceLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-4 - -10, "") + track.getTrackId() + "" + sourceLen +
					Base64.getChars(659 / 131, "") + DebugUtils.formatBytesShort(destBuffer, sourceOffset, printLen) + "");
		}

		// Receiver-report statistics see every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(socketAddress, track, destBuffer, sourceOffset, sourceLen);

		if (!checkRTPSSRC(socketAddress, track, destBuffer, sourceOffset, sourceLen))
			return;

		// Padding is trimmed first so the sequence tracker and the payload length exclude it.
		sourceLen = removeRTPPadding(destBuffer, sourceOffset, sourceLen);

		sequence.handleRTPPacket(track, destBuffer, sourceOffset, sourceLen);

		// RTP timestamp from header bytes 4-7, extended through the rollover tracker and kept for
		// getAdjTimecode.
		long timestampRTP = BufferUtils.byteArrayToLong(destBuffer, sourceOffset + 4, 4);

		timecodeRollover.set(timestampRTP);
		lastTimecode = timecodeRollover.get();

		int timescale = track.getTimescale();
		int channels = track.getChannelCount();
		setAudioCodecId(track, 0);
		try
		{
			// The payload starts after the 12-byte fixed RTP header plus any extensions skipped
			// here.
			int headerLen = 12;
			headerLen = skipRTPExtensions(destBuffer, sourceOffset, sourceLen, headerLen);

			int audioCmdLen = 0;

			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(0);
				// Flags start at 2 plus channels minus one, then get sample-rate bits. For
				// example, 16000 Hz mono gives 2 | 8 = 0x0A, 44100 Hz stereo gives 3 | 0xC = 0x0F,
				// and 8000 Hz adds no rate bits.
				int audioCodecFlags = 2;
				audioCodecFlags += (channels - 1);
				// sample rate bits of the audio codec flags
				if (timescale > 22050)
					audioCodecFlags = (byte) (audioCodecFlags | 0xc);
				else if (timescale > 11025)
					audioCodecFlags = (byte) (audioCodecFlags | 8);
				else if (timescale > 8000)
					audioCodecFlags = (byte) (audioCodecFlags | 4);

				System.out.println(Base64.getChars(1287 / 254, "") + timescale + "" + channels + "" + Integer.toHexString(audioCodecFlags & 0xff));
				packet.setFrameType(audioCodecFlags);
				packet.setTimecode(timecodeRollover.get());
			}

			PacketFragment fragment = new PacketFragment(destBuffer, sourceOffset + headerLen + audioCmdLen, sourceLen - (headerLen + audioCmdLen));
			packet.addFragment(fragment);

			packetCount += 1;

			// This call also feeds the packet's timecode into the handler's lowest-timecode
			// tracking.
			boolean isSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			// Until sync is ready, payloads are discarded, since the packet is cleared below
			// either way.
			if (!isSyncReady)
			{
				if (!isSyncReady)
				{
					// need to check if RTCP packets are ever coming...
					checkRTCPMissingWarning();
				}
			}
			else
			{
				// Converts the rollover-extended RTP timestamp to the stream timeline in
				// milliseconds.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);

				if (debugLog)
					packet.setDebugLog(true);

				packet.write(track, adjTimecode);
			}

			packet = null;
			packetCount = 0;
		}
		catch (Exception e)
		{
			// Failures are only logged at debug level.
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 82 + 118) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		// Registers the SDES event handler with the RTCP handler so SDES items are written to the
		// stream as data events.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 before any RTP packet or while sync is not ready. Calling it has the same side
	 * effects as isTimeSyncReady.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1;
	}

}
