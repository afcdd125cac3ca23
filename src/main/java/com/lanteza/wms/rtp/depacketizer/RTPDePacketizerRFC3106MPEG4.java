/*
 * Rebuilds MPEG-4 video frames from RTP packets and writes them to the track, grouping packets by
 * RTP timestamp. A packet with a new timestamp closes the buffered frame, which MPEG4Utils formats
 * before it is written with a timecode converted by rtcpHandler. Each payload after the RTP header
 * is appended as is, with no payload header parsed. The codec configuration comes from the track's
 * config bytes or else from frame bytes, and is written once ahead of the next frame. The first
 * closed frame is discarded, no frame is written without a configuration, and startup registers
 * this object as the timecode provider used by getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Frame for the current timestamp; it is replaced whenever a packet with a different timestamp
	 * arrives.
	 */
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Extended timestamp of the latest packet, or -1 before any; getAdjTimecode reads it.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);

	/**
	 * True until the first buffered frame closes, and that frame is discarded without being
	 * written.
	 */
	private boolean firstFrame = true;
	private byte[] codecConfig = null;
	/**
	 * Cleared once the configuration has been written, so it is sent only once.
	 */
	private boolean codecConfigPending = true;

	public RTPDePacketizerRFC3106MPEG4()
	{
	}

	@Override
	public void init(RTPContext connectionInfo, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(connectionInfo, dePacketizerItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 20 + 78));
		}
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// detect mime-type
		if (!track.isVideo())
			return false;

		String codecName = track.getSampleType();

		if (codecName != null && codecName.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 122 - 105)) == true)
			return true;

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int off, int len)
	{
		super.handleRTCPPacket(remoteAddr, track, data, off, len);

		if (debugLog)
		{
			int readLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 41 - 31) + track.getTrackId() + "" + len + Base64.getChars(-59 - 47, "") + DebugUtils.formatBytesShort(data, off, readLen) + "");
		}

		// Only RTCP packets that pass the SSRC check reach rtcpHandler, the same handler that the
		// time-sync checks query.
		if (!checkRTCPSSRC(remoteAddr, track, data, off, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, track, data, off, len);
	}

	/**
	 * Frame type 2 is set here and nothing else in this class changes it; the timecode argument is
	 * used only when a frame is created.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(10);
			packet.setFrameType(2);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(63 * 55, "") + track.getTrackId() + "" + len + JSON.endsWith("", 370 / 83) + DebugUtils.formatBytesShort(data, off, readLen) + "");
		}

		// Every packet goes to the receiver report handler, including packets the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddr, track, data, off, len);

		if (!checkRTPSSRC(remoteAddr, track, data, off, len))
			return;

		int packetLen = removeRTPPadding(data, off, len);

		sequence.handleRTPPacket(track, data, off, packetLen);
		long timecode = BufferUtils.byteArrayToLong(data, off + 4, 4);
		timestampRollover.set(timecode);
		this.timecode = timestampRollover.get();
		int timescale = track.getTimescale();

		setVideoCodecId(track, 10);

		// For example, packets stamped 3000, 3000 and 6000 form one frame from the first two; the
		// 6000 packet closes that frame and starts the next.
		long newTimecode = timestampRollover.get();
		if (packet != null)
		{
			if (packet.getTimecode() != newTimecode)
			{
				if (!firstFrame)
				{
					// The closed frame's timecode is converted and used for both the configuration
					// and the frame.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

					// get the codec config out if we can
					if(codecConfig == null)
					{
						if(codecConfig == null)
							codecConfig = track.getConfigBytes();
						if(codecConfig == null)
							codecConfig = MPEG4Utils.extractCodecBytes(packet);
						if(codecConfig != null)
						{
							MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
							if(configInfo != null)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.getChars(707 / 140, "")+configInfo.toString());
							}
						}
					}

					// push out codec config at the beginning of the stream if we can get it
					if (codecConfig != null && codecConfigPending)
	            	{
						track.setCodecConfig(codecConfig);
		            	track.getStream().resetSentMetadataFlag();
	            		RTPUtils.writeCodecConfig(track, 10, adjTimecode, codecConfig);
	            		codecConfigPending = false;
	            	}

					// format and write out the completed frame
					boolean isWriteable = MPEG4Utils.formatPacket(packet, codecConfig);
					if (codecConfig != null && isWriteable)
					{
						packet.write(track, adjTimecode);
					}
				}

				// This runs for every closed frame, written or not, so the current packet always
				// starts a fresh frame.
				firstFrame = false;
				packet = null;
			}
		}

		// The new frame exists before its payload is added, so an error below still leaves it
		// buffered.
		if (packet == null)
			packet = getOrCreatePacket(newTimecode);

		try
		{
			int packetOffset = 12;
			packetOffset = skipRTPExtensions(data, off, packetLen, packetOffset);
			// readOffset stays 0 because this payload has no header of its own.
			int readOffset = 0;

			// the payload after the RTP header is taken as elementary stream data as is
			if (packet != null)
			{
				// Until time sync is ready, payloads are dropped, so closed frames from that
				// period carry none of their data.
				boolean isReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!isReady)
				{
					if (!isReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// Everything after the RTP header and extensions becomes the fragment; an
					// empty remainder adds nothing.
					int packetLength = (packetLen - (packetOffset + readOffset));
					if (packetLength > 0)
						packet.addFragment(new PacketFragment(data, off + packetOffset + readOffset, packetLength));
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(19 + 25, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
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
