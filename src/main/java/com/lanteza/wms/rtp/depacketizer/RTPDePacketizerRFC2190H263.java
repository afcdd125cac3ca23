/*
 * Rebuilds video frames from RTP packets by grouping them on RTP timestamp: a new timestamp sends
 * the frame built so far and starts another. Each packet's payload header is read for its flags
 * and a skip count, and the rest is appended as a fragment. The first data of each frame is
 * decoded to get its frame type. If no intra frame has been seen by the 300th sent frame, every
 * 48th frame from then on is marked intra. Data is dropped until RTCP time sync is ready for the
 * frame's timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; its timecode decides which packets belong to it.
	 */
	private RTPPacket currentPacket = null;

	private byte[] unusedBuffer = null;

	private BitWriter bitWriter = null;
	private long lastSequence = -1;
	private int gobCount = 0;
	private int mbCount = 0;
	private H263Frame lastFrame = null;

	private byte[] pictureHeaderBuffer = null;
	private byte[] frameBuffer = null;
	private Object lock = new Object();
	/**
	 * Overwritten with the timestamp of every packet; getAdjTimecode reads it.
	 */
	private long firstTimecode = -1;

	private long lastTimecode = -1;

	private boolean waitForFirstEnd = false;
	private int quantizer = 0;

	private boolean sawPictureStart = false;
	private int temporalRef = 0;

	private byte[] scratchBuffer = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private boolean keyFrameSeen = false;
	private long lastKeyTimecode = -1;
	private RTPPacket pendingPacket = null;
	private boolean firstPacket = true;
	private byte[] modeHeader = null;
	/**
	 * Number of frames sent so far; it drives the intra-refresh schedule.
	 */
	private long packetCount = 0;
	/**
	 * Value of packetCount when a frame last decoded as intra, or -1 if none has.
	 */
	private long lastIntraPacket = -1;
	private boolean intraRefresh = false;
	private int intraRefreshStart = 300;
	private int intraRefreshPeriod = 48;

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 120 - 105));

		// Two-byte fragment inserted ahead of the data whenever a packet sets the mode flag.
		modeHeader = new byte[2];
	}

	/**
	 * Only video tracks whose lower-cased sample type starts with a fixed prefix are accepted;
	 * null returns false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String codec = rtpTrack.getSampleType();
			if (codec != null)
			{
				codec = codec.toLowerCase(Locale.ENGLISH);
				if (codec.startsWith(JSON.endsWith("", -60 - 62)))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, data, offset, length);
		if (debugLog)
		{
			int ol = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -61 - -8) + rtpTrack.getTrackId() + "" + length + JSON.endsWith("", -28 - -43) + DebugUtils.formatBytesShort(data, offset, ol) + "");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, data, offset, length);
	}

	/**
	 * Frame type starts at 2 and is replaced once the first data of the frame is decoded.
	 */
	private final RTPPacket ensurePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int ol = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 644 / 129) + rtpTrack.getTrackId() + "" + length + Base64.getChars(297 / 73, "") + DebugUtils.formatBytesShort(data, offset, ol) + "");
		}

		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, offset, length);
		if (!checkRTPSSRC(socketAddress, rtpTrack, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(rtpTrack, data, offset, length);
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 9);

		timecodeRollover.set(timecode);
		long timestamp = timecodeRollover.get();
		firstTimecode = timestamp;

		// Example: a frame at 9000 followed by a packet at 12000 sends the 9000 frame, raises
		// packetCount and starts a new one at 12000. No marker bit is used.
		if (currentPacket != null)
		{
			if (currentPacket.getTimecode() != timestamp)
			{
				sendPacket(rtpTrack, currentPacket, false);
				packetCount++;
				currentPacket = null;
			}
		}

		if (currentPacket == null)
			currentPacket = ensurePacket(timestamp);

		try
		{

			int skippedBytes = skipRTPExtensions(data, offset, length, 12);
			int startByteOffset = 0;
			// First payload byte, bit 1 adds one optional header byte, bit 2 asks for the mode
			// fragment, and bit 0 feeds the skip count.
			boolean optionalHeader = ((data[offset + skippedBytes + startByteOffset] >> 1) & 0x01) == 1;
			boolean mode_header = ((data[offset + skippedBytes + startByteOffset] >> 2) & 0x01) == 1;
			int startBitOffset = ((data[offset + skippedBytes + startByteOffset]) & 0x01);
			int fbit = startBitOffset;
			startByteOffset++;
			// the low bit of the first byte is the high bit of the skip count
			int sbit = (fbit << 5) + ((data[offset + skippedBytes + startByteOffset] >> 3) & 31);
			startBitOffset = (data[offset + skippedBytes + startByteOffset]) & 0x07;
			int ebit = startBitOffset;

			// Two fixed header bytes, plus one more when the optional flag is set.
			startByteOffset++;
			if (optionalHeader)
				startByteOffset++;

			if (currentPacket != null)
			{
				// The packet is dropped while sync is not ready, but the frame object stays, so
				// later packets with this timestamp are checked again.
				if (!rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode()))
				{
					checkRTCPMissingWarning();
					return;
				}

				startByteOffset += sbit;

				// True when nothing has been added to the frame yet; it is computed before the
				// mode fragment is added.
				boolean isNewFrame = currentPacket.getSize() <= 0;

				if (mode_header)
				{
					currentPacket.addFragment(new PacketFragment(modeHeader));
				}

				int size = (length - (skippedBytes + startByteOffset));
				if (size > 0)
				{
					// Decoding needs at least 5 bytes; a null result leaves type 2.
					if (isNewFrame && size >= 5)
					{
						int frameType = 2;
						H263Frame h263Frame = H263Utils.decodeH263Header(data, offset + skippedBytes + startByteOffset, size);
						if (h263Frame != null)
						{
							frameType = h263Frame.frameType;
						}
						if (frameType == 1)
						{
							lastIntraPacket = packetCount;
						}
						// Example: with no intra frame seen, packetCount 300 turns refresh on; 300
						// and 348 are then forced intra, and 349 is not.
						if (lastIntraPacket < 0 && packetCount == intraRefreshStart)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 9 * 45) + intraRefreshStart);
							intraRefresh = true;
						}
						if (intraRefresh && ((packetCount - intraRefreshStart) % intraRefreshPeriod) == 0)
						{
							frameType = 1;
						}

						currentPacket.setFrameType(frameType);
					}

					PacketFragment fragment = new PacketFragment(data, offset + skippedBytes + startByteOffset, size);
					currentPacket.addFragment(fragment);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(-41 + 127, ""), e);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Must run before packets arrive so the RTCP event handler uses this object as its
		// timecode provider.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns the latest packet timestamp in time-sync units once RTCP sync is ready; otherwise
	 * -1.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (firstTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, firstTimecode))
			return rtcpHandler.convertTimeSyncTimecode(firstTimecode, rtpTrack.getTimescale());
		return -1;
	}

}
