/*
 * Rebuilds whole video frames from RTP packets whose payload starts with a 4-byte header of flags,
 * optionally followed by padded description blocks. The first packets carrying a
 * payload-description block are joined across consecutive sequence numbers and parsed into the
 * track's codec configuration. Frame data fragments are collected in currentPacket until a packet
 * with the RTP marker bit arrives, and then the frame is passed to sendPacket. A sequence gap
 * flushes the partial frame and may drop packets until the next frame end. RTCP packets that pass
 * the SSRC check go to rtcpHandler, and getAdjTimecode uses its time sync; startup registers this
 * object as the timecode provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Extended sequence number of the packet being handled; compared with lastSequence to find
	 * gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	/**
	 * Description bytes gathered so far, and the sequence of the last packet added; -1 when no
	 * collection is in progress.
	 */
	private byte[] codecConfigBuffer = null;
	private long configStartSequence = -1;
	private Object configLock = new Object();

	/**
	 * Despite the name, this is overwritten with the timestamp of every accepted packet;
	 * getAdjTimecode reads it.
	 */
	private long firstTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until one carries the marker bit; startup replaces the value
	 * with the track's setting.
	 */
	private boolean waitForFirstEnd = true;

	private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Turns the 32-bit RTP timestamp into the long timecode used for frames.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	/**
	 * Once true it never resets, so collection of description blocks stops for the rest of the
	 * stream.
	 */
	private boolean codecConfigFound = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 86 + 118));
	}

	/**
	 * Only video tracks whose lower-cased sample type starts with a fixed prefix are accepted; a
	 * null sample type returns false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String codec = rtpTrack.getSampleType();
			if (codec != null)
			{
				codec = codec.toLowerCase(Locale.ENGLISH);
				if (codec.startsWith(JSON.endsWith("", 45 * 47)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(76 + 3, "") + rtpTrack.getTrackId() + "" + length + JSON.endsWith("", 1000 / 206) + DebugUtils.formatBytesShort(data, offset, ol) + "");
		}

		// Packets from an unexpected SSRC are dropped before they reach the RTCP time sync.
		if (!checkRTCPSSRC(socketAddress, rtpTrack, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, data, offset, length);
	}

	public void setCodecConfig(RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		synchronized (configLock)
		{
			// Copies the region so the stored config does not depend on the caller's buffer after
			// this returns.
			byte[] codecConfig = new byte[length];
			System.arraycopy(data, offset, codecConfig, 0, length);
			rtpTrack.setCodecConfig(codecConfig);
			codecConfigFound = true;
		}
	}

	/**
	 * The cached flag is checked first, so a config from setCodecConfig or the track ends
	 * collection at once.
	 */
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();
		return codecConfigFound;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	/**
	 * Log prefix of the stream name (or fixed text when the track is null) and the current time in
	 * the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String ctxStr = "";
		Date currentTimestamp = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(JSON.endsWith("", 27 * 37), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		ctxStr = (rtpTrack == null ? Base64.getChars(91 + 104, "") : rtpTrack.getStream().getStreamName()) + Base64.getChars(123 + 75, "") + formatter.format(currentTimestamp) + Base64.getChars(17 - -18, "");

		return ctxStr;
	}

	/**
	 * Expects a 4-byte type tag, then entries from byte 8, each a 2-byte size, a 2-byte type and
	 * size bytes of data. In the matching entry it skips the fixed sample-description fields and
	 * walks child atoms. The body of the matching child goes to setCodecConfig. An exception
	 * inside one entry is logged, and the loop goes on at the next entry.
	 */
	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] payloadDescription)
	{
		String type = "";

		if (payloadDescription.length >= 4)
			type = BufferUtils.byteArrayToString(payloadDescription, 0, 4);

		if (!type.equals(JSON.endsWith("", 43 * 35)))
			return;

		int offset = 8;
		while (offset < payloadDescription.length)
		{
			int size = BufferUtils.byteArrayToInt(payloadDescription, offset, 2);
			offset += 2;
			String type2 = BufferUtils.byteArrayToString(payloadDescription, offset, 2);
			offset += 2;
			// the next entry starts after this entry's payload
			int nextOffset = offset + size;
			try
			{
				if (type2.equals(Base64.getChars(38 - -39, "")))
				{
					int payloadDescriptionAtomSize = BufferUtils.byteArrayToInt(payloadDescription, offset, 4);
					offset += 4;
					// the atom size includes its own size field
					int endOffset = offset - 4 + payloadDescriptionAtomSize;
					String formatType = BufferUtils.byteArrayToString(payloadDescription, offset, 4);
					offset += 4;

					if (formatType.equals(JSON.endsWith("", 2 + 51)))
					{
						// skip the fixed-size sample description fields
						offset += 8;
						offset += 4;
						offset += 4;
						offset += 4;
						offset += 4;
						offset += 2;
						offset += 2;
						offset += 4;
						offset += 4;
						offset += 4;
						offset += 2;
						// A one-byte length, then that many bytes of a name that is skipped, then
						// 30 more fixed bytes before the child atoms.
						int timecodeLength = BufferUtils.byteArrayToInt(payloadDescription, offset, 1);
						offset += 1;
						BufferUtils.byteArrayToString(payloadDescription, offset, timecodeLength);
						offset += timecodeLength;
						offset += 30;

						while (true)
						{
							int configAtomSize = BufferUtils.byteArrayToInt(payloadDescription, offset, 4);
							// A child must cover its own 8-byte header and fit in the buffer;
							// otherwise the walk ends.
							if (configAtomSize < 8 || configAtomSize > payloadDescription.length - offset)
								break;
							offset += 4;

							String configAtomType = BufferUtils.byteArrayToString(payloadDescription, offset, 4);
							offset += 4;

							if (configAtomType.equals(Base64.getChars(41 * 55, "")))
							{
								setCodecConfig(rtpTrack, payloadDescription, offset, configAtomSize - 8);
							}

							offset += configAtomSize - 8;
							if (offset >= endOffset)
								break;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.getChars(886 / 193, ""), e);
			}
			offset = nextOffset;
			// Parsing goes on only while more than 4 bytes remain for another entry header.
			if (offset + 4 >= payloadDescription.length)
				break;
		}
	}

	/**
	 * Per packet: SSRC check, sequence and timestamp update, payload-header flags, optional
	 * description handling, gap handling, then fragment collection and frame send on the marker
	 * bit.
	 */
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int ol = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -36 - 31) + rtpTrack.getTrackId() + "" + length + Base64.getChars(17 - 61, "") + DebugUtils.formatBytesShort(data, offset, ol) + "");
		}

		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, offset, length);
		if (!checkRTPSSRC(socketAddress, rtpTrack, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(rtpTrack, data, offset, length);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timecodeRollover.set(timecode);
		long timestamp = timecodeRollover.get();
		setVideoCodecId(rtpTrack, 7);

		try
		{
			// The marker bit, the top bit of header byte 1, ends a frame.
			boolean isLastPacket = ((data[offset + 1] >> 7) & 0x01) == 1;
			// rtpOffset points past the 12-byte fixed header and any header extension.
			int rtpOffset = skipRTPExtensions(data, offset, length, 12);

			int hasOptionalHeader = 4;
			// Payload header byte 0, bit 1 is the key frame flag and bit 0 means a description
			// block follows. Byte 1, top bit, flags a second optional block.
			boolean isKeyFrame = ((data[offset + rtpOffset + 0] >> 1) & 0x01) == 1;
			boolean isInterLeaveHeader = ((data[offset + rtpOffset + 0]) & 0x01) == 1;
			boolean isDecodingOrderNumberHeader = ((data[offset + rtpOffset + 1] >> 7) & 0x01) == 1;

			if (isInterLeaveHeader)
			{
				boolean dependsOnStart = ((data[offset + rtpOffset + hasOptionalHeader + 0] >> 5) & 0x01) == 1;
				boolean depondsOnEnd = ((data[offset + rtpOffset + hasOptionalHeader + 0] >> 4) & 0x01) == 1;

				// Block length is big-endian in bytes 2 and 3 of the block and counts its 4-byte
				// block header.
				int configSize = ((data[offset + rtpOffset + hasOptionalHeader + 2] & 0xff) << 8) + (data[offset + rtpOffset + hasOptionalHeader + 3] & 0xff);
				// Rounds up to a multiple of 4, e.g. 10 gives padding 2 and paddedSize 12, and 12
				// gives padding 0.
				int padding = 4 - (configSize % 4);
				if (padding == 4)
					padding = 0;

				int paddedSize = configSize + padding;
				// A block too short for its own header, or running past the packet, drops the
				// partial collection and the whole packet.
				if (paddedSize < 4 || rtpOffset + hasOptionalHeader + paddedSize > length)
				{
					codecConfigBuffer = null;
					configStartSequence = -1;
					return;
				}

				if (!isCodecConfig(rtpTrack))
				{
					if (dependsOnStart)
					{
						// Stores the block body without its 4-byte header; the padding is kept.
						codecConfigBuffer = new byte[paddedSize - 4];
						System.arraycopy(data, offset + rtpOffset + hasOptionalHeader + 4, codecConfigBuffer, 0, codecConfigBuffer.length);
						configStartSequence = sequence.longValue();
					}
					else
					{
						// A continuation is appended only when it comes right after the last
						// piece; otherwise it is ignored.
						if (codecConfigBuffer != null && configStartSequence != -1 && sequence.longValue() == configStartSequence + 1)
						{
							byte[] tempBuffer = new byte[codecConfigBuffer.length + paddedSize - 4];
							System.arraycopy(codecConfigBuffer, 0, tempBuffer, 0, codecConfigBuffer.length);
							System.arraycopy(data, offset + rtpOffset + hasOptionalHeader + 4, tempBuffer, codecConfigBuffer.length, paddedSize - 4);
							codecConfigBuffer = tempBuffer;
							configStartSequence = sequence.longValue();
						}
					}
					// The end flag parses whatever was gathered and resets collection, even if no
					// start was seen.
					if (depondsOnEnd)
					{
						if (codecConfigBuffer != null)
						{
							parsePayloadDescription(rtpTrack, codecConfigBuffer);
							codecConfigBuffer = null;
						}
						configStartSequence = -1;
					}
				}
				// The skipped block lies between the 4-byte payload header and the data, so later
				// offsets move past it.
				rtpOffset += paddedSize;
			}

			if (isDecodingOrderNumberHeader)
			{
				int sprop = (data[offset + rtpOffset + hasOptionalHeader + 2] << 8) + (data[offset + rtpOffset + hasOptionalHeader + 3] & 0xff);
				// The second block is padded to 4 bytes the same way and skipped without parsing.
				int padding = 4 - (sprop % 4);
				if (padding == 4)
					padding = 0;

				rtpOffset += sprop + padding;
			}

			// The marker packet sets the baseline timestamp and sequence, so the next packet
			// starts a fresh frame. frameCount only counts dropped packets for debug output.
			if (waitForFirstEnd)
			{
				if (isLastPacket)
				{
					firstTimecode = timestamp;
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				frameCount++;
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.getChars(20 - 13, "") + frameCount);
				return;
			}

			long frameSequence = sequence.longValue();
			// Example with lastSequence 100: 101 is in order, 100 or lower is dropped, 102 is one
			// lost packet, and 105 forces a resync.
			if (lastSequence != -1 && lastSequence + 1 != frameSequence)
			{
				boolean isDelta = false;
				if (frameSequence <= lastSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.getChars(89 - 45, "") + frameSequence + JSON.endsWith("", 301 / 56) + lastSequence);
					return;
				}
				else if (lastSequence + 2 == frameSequence)
				{
					isDelta = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.getChars(47 * 51, "") + frameSequence + Base64.getChars(71 + 91, "") + lastSequence);

					// a single lost packet only resyncs when the pending frame cannot be completed
					if (firstTimecode == -1 || currentPacket == null || firstTimecode == timestamp)
					{
						waitForFirstEnd = true;
						frameCount = 0;
					}
				}
				else
				{
					waitForFirstEnd = true;
					isDelta = true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.endsWith("", 5 * 49) + frameSequence + JSON.endsWith("", 915 / 236) + lastSequence);
				}

				// On any gap the partial frame is sent with the flag true and then discarded.
				if (isDelta)
				{
					if (currentPacket != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.endsWith("", -59 - 49));
						sendPacket(rtpTrack, currentPacket, true);
					}
					currentPacket = null;
				}

				if (waitForFirstEnd)
				{
					currentPacket = null;
					return;
				}
			}

			// Accepts the packet as the new reference for gap detection and getAdjTimecode.
			firstTimecode = timestamp;
			lastSequence = sequence.longValue();

			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -56 - -53) + (length - (rtpOffset + hasOptionalHeader)) + JSON.endsWith("", 45 * 37) + timecodeRollover + Base64.getChars(1126 / 208, "") + isLastPacket + JSON.endsWith("", 512 / 125) + sequence.longValue());

			// A packet holding only headers adds no fragment, but its marker bit can still end the
			// frame.
			if ((rtpOffset + hasOptionalHeader) < length)
			{
				if (currentPacket == null)
				{
					// Frame type and timecode come from the frame's first data packet: 1 for key
					// frames, 2 otherwise.
					int frameType = 2;
					if (isKeyFrame)
						frameType = 1;

					currentPacket = new RTPPacket();
					currentPacket.setType(9);
					currentPacket.setCodec(7);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timestamp);
				}

				PacketFragment fragment = new PacketFragment(data, offset + rtpOffset + hasOptionalHeader, length - (rtpOffset + hasOptionalHeader));
				currentPacket.addFragment(fragment);
			}

			// A marker with no collected data sends nothing.
			if (isLastPacket && currentPacket != null)
			{
				sendPacket(rtpTrack, currentPacket, false);
				currentPacket = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.getChars(16 - 62, ""), e);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Must run before packets arrive so the RTCP event handler has this object as its timecode
		// provider.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns the latest accepted timestamp in time-sync units once RTCP sync is ready for it;
	 * otherwise -1.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (firstTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, firstTimecode))
			return rtcpHandler.convertTimeSyncTimecode(firstTimecode, rtpTrack.getTimescale());
		return -1;
	}

}
