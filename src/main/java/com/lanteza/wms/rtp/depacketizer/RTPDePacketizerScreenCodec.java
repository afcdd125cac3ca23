/*
 * Rebuilds screen-codec frames from RTP packets. The first payload byte holds a first-packet flag
 * (0x40), a flag read as keyFrame (0x20), a 2-bit frame type and a 2-bit codec id; the rest of the
 * payload after two header bytes is appended to the current frame. Any sequence gap stops
 * collection until a packet with the first flag arrives. The frame is written to the track on a
 * packet with the 0x20 bit, provided RTCP time sync is ready, and is discarded otherwise.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence 	sequence 		= new RTPSequence();
	private long			lastTimecode 	= -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong 	timestamp		= new RolloverLong(32);
	private boolean 		waitForFirstEnd = false;
	private RTPPacket 		currentPacket 	= null;
	private long 			lastSequence 	= -1;
	/**
	 * Starts true so collection begins only at a packet marked first.
	 */
	private boolean 		waitingForStart = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(59 * 31, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 65 + 62)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(fromAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int dumpSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(127 - 22, "")+rtpTrack.getTrackId()+""+length+Base64.getChars(-6 - -53, "")+DebugUtils.formatBytesShort(buffer,offset,dumpSize));
		}
		
		if (!checkRTCPSSRC(fromAddress, rtpTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddress, rtpTrack, buffer, offset, length);
	}

	private final void clearPacket()
	{
		currentPacket = null;
	}

	/**
	 * Codec id 0 maps to 3, any other to 6; later packets of the frame keep the first packet's
	 * timecode, codec and frame type.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codecId, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(codecId == 0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(fromAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int dumpSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 98 - 31)+rtpTrack.getTrackId()+""+length+Base64.getChars(33 * 13, "")+DebugUtils.formatBytesShort(buffer,offset,dumpSize));
		}
		
		receiverReportHandler.handleRTPPacket(fromAddress, rtpTrack,buffer,offset,length);

		if (!checkRTPSSRC(fromAddress, rtpTrack, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		long timestampValue = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(timestampValue);
		// Updated for every packet that passes the SSRC check, including ones later discarded, so
		// getAdjTimecode follows the newest timestamp.
		lastTimecode = timestamp.get();
		int timescale = rtpTrack.getTimescale();

		try
		{
			int rtpHeaderLength = 12;
			int index = skipRTPExtensions(buffer, offset, length, rtpHeaderLength);

			int nalStart = 0;

			// E.g. byte 0x6A: first and 0x20 bits set, frameType (0x6A>>3)&3 = 1, codecId
			// (0x6A>>1)&3 = 1.
			boolean first = (buffer[offset+index+nalStart+0]&0x40) == 0x40;
			boolean keyFrame = (buffer[offset+index+nalStart+0]&0x20) == 0x20;
			int frameType = ((buffer[offset+index+nalStart+0]>>3)&0x03);
			int codecId = ((buffer[offset+index+nalStart+0]>>1)&0x03);
			nalStart += 2;

			setVideoCodecId(rtpTrack, codecId == 0 ? 3 : 6);

			RTPPacket outPacket = null;
			long modSequence = sequence.longValue();
			// The very first packet, or any jump such as 10 then 12, sets waiting; a first-flagged
			// packet ends it at once.
			if (lastSequence == -1 || (lastSequence + 1) != modSequence)
				waitingForStart = true;

			if (waitingForStart && first)
				waitingForStart = false;

			if (waitingForStart)
				clearPacket();
			else
			{
				outPacket = getOrCreatePacket(timestamp.get(), codecId, frameType);
				PacketFragment fragment = new PacketFragment(buffer,offset+index+nalStart,length-(index+nalStart));
				outPacket.addFragment(fragment);
			}

			if (outPacket != null && keyFrame)
			{
				// Without time sync the frame cannot be placed on the track clock, so it is
				// dropped and the missing-RTCP warning check runs.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, outPacket.getTimecode());
				if (!timeSyncReady)
				{
					clearPacket();
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					if (debugLog)
						outPacket.setDebugLog(true);
					outPacket.write(rtpTrack, adjTimecode);
					clearPacket();
				}
			}

			// Set even for packets discarded while waiting, so only a new gap restarts waiting.
			lastSequence = modSequence;
		}
		catch (Exception e)
		{
			// After an exception lastSequence is not updated, so the next packet is treated as a
			// gap.
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 15 * 15), e);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before any packet or while RTCP time sync is not ready.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return -1;
	}
}
