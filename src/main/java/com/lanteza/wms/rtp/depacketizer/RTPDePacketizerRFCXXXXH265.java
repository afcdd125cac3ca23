/*
 * Rebuilds H.265 frames from RTP packets. Each payload is a single NAL unit (types below 48), an
 * aggregation packet (48) or a fragmentation unit (49), and every unit is appended to the current
 * frame packet behind a 4-byte big-endian length prefix. A change of RTP timestamp closes the
 * current frame and hands it to sendPacket. sendPacket holds one frame back, so a held frame can
 * get a corrected timecode and time offset when the next frame has an earlier timecode. Sequence
 * gaps drop the partial frame and set waitForFirstEnd, which discards packets until the timestamp
 * next changes.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFCXXXXH265 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final Class<RTPDePacketizerRFCXXXXH265> CLASS = RTPDePacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";

	/**
	 * Fed every accepted packet; its longValue() is the sequence number that the gap checks
	 * compare with lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private long lastTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until the RTP timestamp changes, so output restarts on a
	 * frame boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int discardCount = 0;
	private boolean started = false;
	/**
	 * A fragmented unit's size is unknown until its last fragment arrives, so lengthPrefix is the
	 * 6-byte block already added to the frame and extraLength counts its bytes until
	 * flushLengthPrefix writes the count into its first four bytes.
	 */
	private int extraLength = 0;
	private byte[] lengthPrefix = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Set from header bytes 4-7 on each packet; get() is compared with lastRtpTimestamp to find
	 * frame boundaries.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfig = false;
	/**
	 * Timecode of the frame last forwarded by sendPacket, after any adjustment, used to average a
	 * corrected timecode.
	 */
	private long previousTimecode = -1;
	private long lastRtpTimestamp = -1;
	/**
	 * The frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket pendingPacket = null;
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	private boolean convertStartCodes = false;
	/**
	 * A value of zero or less disables the frame size limit.
	 */
	private long maxPacketSize = 0;

	private String streamContext = Base64.getChars(45 - 51, "");

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		// Both settings keep their defaults (false and 0) when the property is absent.
		convertStartCodes = properties.getPropertyBoolean(Base64.getChars(-45 - 44, ""), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(Base64.getChars(59 - 26, ""), maxPacketSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 46 - 43));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Matches on a case-insensitive prefix of the sample type, so longer sample type names
			// with the same start are accepted too.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.getChars(23 * 21, "")))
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
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars(809 / 131, "")+rtpTrack.getTrackId()+""+length+JSON.endsWith("", 43 - 17)+DebugUtils.formatBytesShort(buffer,offset,dumpSize));
		}

		// RTCP from a non-matching SSRC is dropped before it reaches rtcpHandler.
		if (!checkRTCPSSRC(fromAddress, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(fromAddress, rtpTrack, buffer, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Latches: once the track reports codec config, later calls return true without asking the
		// track again.
		if (!codecConfig)
			codecConfig = rtpTrack.isCodecConfig();
		return codecConfig;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	/**
	 * Completes a pending fragmented unit, e.g. extraLength 1402 writes 00 00 05 7A. With no
	 * pending unit it only resets, so it can be called before every new unit.
	 */
	private final void flushLengthPrefix()
	{
		if (lengthPrefix != null)
		{
			lengthPrefix[0] = (byte)((extraLength >> 24) & 0xFF);
			lengthPrefix[1] = (byte)((extraLength >> 16) & 0xFF);
			lengthPrefix[2] = (byte)((extraLength >> 8) & 0xFF);
			lengthPrefix[3] = (byte)((extraLength >> 0) & 0xFF);
		}

		lengthPrefix = null;
		extraLength = 0;
	}

	/**
	 * Creates the frame packet only when none exists, so all units of one timestamp share the
	 * first call's timecode.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;

			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(12);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Returns the stream name, or fixed text when the track is null, with the current time
	 * formatted between fixed text.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String dateStr = "";
		Date date = new Date();
		FastDateFormat to = FastDateFormat.getInstance(Base64.getChars(-21 - -37, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		String streamName = rtpTrack == null ? Base64.getChars(-6 - 60, "") : rtpTrack.getStream().getStreamName();
				
		return streamName+JSON.endsWith("", 41 - 9)+to.format(date)+JSON.endsWith("", 81 - 53);
	}

	/**
	 * Returns only the stream name, or fixed text when the track is null.
	 */
	public static String logContext(RTPTrack rtpTrack)
	{
		String dateStr = "";
		
		String streamName = rtpTrack == null ? Base64.getChars(7 * 31, "") : rtpTrack.getStream().getStreamName();
		
		return streamName;
	}

	@Override
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(fromAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int dumpSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars(815 / 208, "")+rtpTrack.getTrackId()+""+length+Base64.getChars(273 / 66, "")+DebugUtils.formatBytesShort(buffer,offset,dumpSize));
		}

		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(fromAddress, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(fromAddress, rtpTrack, buffer, offset, length))
			return;

		// Padding is stripped first so every later length check ignores it.
		length = removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		long timestampValue = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(timestampValue);
		setVideoCodecId(rtpTrack, 12); // H.265/HEVC codec

		try
		{
			boolean markerFlag = (((buffer[offset+1]>>7)&(0x01)) == 1);
			
			boolean newFrame = false;

			// A new timestamp is a frame boundary: the pending fragment length is written and the
			// finished frame sent. newFrame stays false for the very first timestamp, so it alone
			// does not end waitForFirstEnd.
			if (timestamp.get() != lastRtpTimestamp)
			{
				if (currentPacket != null)
				{
					flushLengthPrefix();
					sendPacket(rtpTrack, currentPacket, false);
				}
				currentPacket = null;
				if (lastRtpTimestamp >= 0)
					newFrame = true;

				lastRtpTimestamp = timestamp.get();
			}
			
			if (currentPacket != null)
			{
				// An oversized frame is dropped whole; later units with the same timestamp start a
				// fresh packet through startPacket.
				if (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 1 - -4)+streamContext+Base64.getChars(117 - 79, "")+currentPacket.getSize()+JSON.endsWith("", 63 * 5)+maxPacketSize);
					currentPacket = null;
				}
			}

			int rtpHeaderLength = 12;
			// index is the payload start relative to offset, past the fixed 12-byte header and any
			// extension.
			int index = skipRTPExtensions(buffer, offset, length, rtpHeaderLength);

			if (waitForFirstEnd)
			{
				// lastSequence is set one below the current number so this packet passes the gap
				// check and is parsed.
				if (newFrame)
				{
					lastTimecode = timestamp.get();
					lastSequence = sequence.longValue() - 1;
					waitForFirstEnd = false;
				}
				else
				{
					discardCount++;

					currentPacket = null;

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack)+JSON.endsWith("", 53 * 13)+discardCount);

					return;
				}
			}

			long modSequence = sequence.longValue();

			// Handles gaps. After more than 30 consecutive gaps, or on a forward jump, the frame
			// is reset; a repeated or older number is just ignored. E.g. last 100: packet 103
			// resets and waits for the next timestamp, while packet 99 is dropped.
			if (lastSequence != -1 && (lastSequence + 1) != modSequence)
			{
				outOfOrderCount++;

				boolean resetMode = false;
				if (outOfOrderCount > 30)
				{
					resetMode = true;
					waitForFirstEnd = true;
					discardCount = 0;

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack)+Base64.getChars(35 * 25, "")+modSequence+JSON.endsWith("", 530 / 124)+lastSequence+JSON.endsWith("", -5 - -17)+outOfOrderCount);
				}
				else if (modSequence > lastSequence)
				{
					resetMode = true;
					waitForFirstEnd = true;
					discardCount = 0;

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack)+Base64.getChars(-27 - -3, "")+modSequence+Base64.getChars(7 - 51, "")+lastSequence+Base64.getChars(41 * 61, "")+outOfOrderCount);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack)+Base64.getChars(21 - 50, "")+modSequence+Base64.getChars(162 / 36, "")+lastSequence+Base64.getChars(31 * 63, "")+outOfOrderCount);
					return;
				}

				// Drops the partial frame and re-bases lastSequence so the next consecutive packet
				// is accepted.
				if (resetMode)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			lastTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			// Only a packet that passes the gap check clears the gap count.
			outOfOrderCount = 0;

			if (index >= length)
				return;

			// when set, each unit carries two extra bytes after its header
			boolean hasExtraField = false;
			int nalLength = 0;
			int nalStart = 0;
			// Type is bits 1-6 of the first payload byte, e.g. 0x62 gives (0x62>>1)&0x3F = 49, a
			// fragmentation unit.
			int nalType = (buffer[offset+index+nalStart]>>1)&0x3F;

			/*
	0-47		 NALU packet (not fragmented) NALU payload
	48			 Aggregation packet (not fragmented) Aggregation units
	49			 Fragmentation unit (FU) Fragmentation unit
	50-63		 Reserved -
	64-65535	 PACI Payload
			 */

			if (index + nalStart + 2 > length)
				return;
			
			if (nalType < 48)
			{
				startPacket(timestamp.get());

				// Closes any fragmented unit still open in this frame before a new unit starts.
				flushLengthPrefix();

				if (hasExtraField)
				{
					if (index + nalStart + 2 + 2 <= length)
					{
						BufferUtils.byteArrayToInt(buffer, offset+index+nalStart+2, 2);

						// write prefix
						nalLength = length - (index + nalStart + 2);
						byte[] buf = new byte[4];
						buf[0] = (byte)((nalLength >> 24) & 0xFF);
						buf[1] = (byte)((nalLength >> 16) & 0xFF);
						buf[2] = (byte)((nalLength >> 8) & 0xFF);
						buf[3] = (byte)((nalLength >> 0) & 0xFF);
						PacketFragment packetFragment = new PacketFragment(buf,0,buf.length);
						currentPacket.addFragment(packetFragment);

						// write data
						packetFragment = new PacketFragment(buffer,offset+index+nalStart,2); // NAL unit header
						currentPacket.addFragment(packetFragment);
						nalStart += 4;

						if (length - (index + nalStart) > 0)
						{
							packetFragment = new PacketFragment(buffer,offset+index+nalStart,length-(index+nalStart));
							currentPacket.addFragment(packetFragment);
						}
					}
				}
				else
				{
					// The whole payload from the NAL header on is one unit, e.g. 1200 bytes gets
					// prefix 00 00 04 B0.
					nalLength = length - (index + nalStart);
					if (nalLength > 0)
					{
						// write prefix
						byte[] buf = new byte[4];
						buf[0] = (byte)((nalLength >> 24) & 0xFF);
						buf[1] = (byte)((nalLength >> 16) & 0xFF);
						buf[2] = (byte)((nalLength >> 8) & 0xFF);
						buf[3] = (byte)((nalLength >> 0) & 0xFF);
						PacketFragment packetFragment = new PacketFragment(buf,0,buf.length);
						currentPacket.addFragment(packetFragment);

						packetFragment = new PacketFragment(buffer,offset+index+nalStart,length-(index+nalStart));
						currentPacket.addFragment(packetFragment);
					}
				}
			}
			else if (nalType == 48) // aggregation packet
			{
				// Skips the 2-byte payload header; each aggregated unit is a 2-byte size followed
				// by that many bytes.
				nalStart += 2;

				// Stops on a truncated size field, a zero size or a unit running past the payload;
				// units already added stay in the frame. E.g. sizes 20 and 8 read units at 4-24
				// and 26-34.
				while (true)
				{
					if (hasExtraField)
					{
						if (index + nalStart + 2 > length)
							break;
						
						BufferUtils.byteArrayToInt(buffer, offset+index+nalStart, 2);
						nalStart += 2;
					}

					if (index + nalStart + 2 > length)
						break;
					
					nalLength = BufferUtils.byteArrayToInt(buffer, offset+index+nalStart, 2);
					if (nalLength == 0)
						break;
					nalStart += 2;

					if (index + nalStart + nalLength > length)
						break;
					
					startPacket(timestamp.get());
					
					flushLengthPrefix();
					
					// write prefix
					byte[] buf = new byte[4];
					buf[0] = (byte)((nalLength >> 24) & 0xFF);
					buf[1] = (byte)((nalLength >> 16) & 0xFF);
					buf[2] = (byte)((nalLength >> 8) & 0xFF);
					buf[3] = (byte)((nalLength >> 0) & 0xFF);
					PacketFragment packetFragment = new PacketFragment(buf,0,buf.length);
					currentPacket.addFragment(packetFragment);
					
					// write data
					packetFragment = new PacketFragment(buffer, offset+index+nalStart, nalLength);
					currentPacket.addFragment(packetFragment);
					nalStart += nalLength;
				}
			}
			else if (nalType == 49) // fu packet
			{
				// After the 2-byte payload header, the FU header byte holds the start bit (7), end
				// bit (6) and unit type (bits 0-5).
				nalStart += 2;

				if (index + nalStart + 1 > length)
					return;
				
				boolean startBit = ((buffer[offset+index+nalStart]>>7)&(0x01)) == 1;
				boolean endBit = ((buffer[offset+index+nalStart]>>6)&(0x01)) == 1;
				int fuhType = (int)buffer[offset+index+nalStart]&0x3F;
				nalStart += 1;

				startPacket(timestamp.get());
				
				if (startBit) // start
				{
					flushLengthPrefix();
					
					// Four length bytes, filled later, plus a rebuilt 2-byte NAL header. E.g.
					// payload header 62 01 with FU type 19 gives (0x62 & ~0x7E) | 19<<1 = 0x26,
					// then 01.
					lengthPrefix = new byte[4+2];
			
					// copy modified H265 header
					lengthPrefix[4+0] = buffer[offset+index+nalStart-3];
					lengthPrefix[4+0] &= ~0x7E;
					lengthPrefix[4+0] |= (fuhType << 1);
					lengthPrefix[4+1] = buffer[offset+index+nalStart-2];
					
					PacketFragment packetFragment = new PacketFragment(lengthPrefix,0,lengthPrefix.length);
					currentPacket.addFragment(packetFragment);
					
					extraLength += 2;
				}

				// write data
				if (length - (index + nalStart) > 0)
				{
					PacketFragment packetFragment = new PacketFragment(buffer,offset+index+nalStart,length-(index+nalStart));
					currentPacket.addFragment(packetFragment);
					
					// extraLength keeps growing across fragments; the total is written at the next
					// flushLengthPrefix, at the next unit start or timestamp change.
					extraLength += length - (index + nalStart);
				}
			}
			else
			{
				// Types 50-63 are warned once each, using bit nalType-49 of warnedTypes, e.g. type
				// 50 sets bit 1.
				long checkMask = ((long) 1)<<(nalType-49);
				if ((warnedTypes & checkMask) != checkMask)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 51 * 63)+streamContext+JSON.endsWith("", 1338 / 197)+nalType);
					warnedTypes |= checkMask;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception during parsing is logged and the packet dropped; frame and sequence
			// state are left as they were.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(3 * 41, "")+streamContext+JSON.endsWith("", 9 + 68), e);
		}
	}

	private long warnedTypes = 0;

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Registers this as the timecode provider for RTCP events and sets streamContext, used in
		// warnings, to the app context plus stream name when the stream exists.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		RTPStream rtpStream = rtpTrack.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			streamContext = stream.getStreams().getAppInstance().getContextStr()+""+rtpStream.getStreamName();

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{

	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Converts the last accepted RTP timestamp to a synced timecode; returns -1 before any
		// packet or while sync is not ready.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return -1;
	}

	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean keyFrame)
	{
		// Conversion runs on arrival, so every frame is converted before it is held.
		if (convertStartCodes)
			rtpPacket.h265StartCodesToLengths();

		RTPPacket nextPacket = null;
		// One-frame delay: each call forwards the previously held frame and holds the new one.
		if (pendingPacket != null)
		{
			nextPacket = pendingPacket;

			long pendingTimecode = nextPacket.getTimecode();
			long currentTimecode = rtpPacket.getTimecode();
			// When the new frame's timecode is earlier, the held frame takes the new timecode, or
			// the average with previousTimecode, and keeps the difference as its time offset. E.g.
			// previous 1000, held 4000, new 2000: held becomes 1500 with offset sync(4000) -
			// sync(1500).
			if (currentTimecode < pendingTimecode)
			{
				// attempt to set the timecode value from the previous packet
				long pendingTimeValue = currentTimecode;
				long currentTimeValue = pendingTimecode;

				if (previousTimecode != -1)
					pendingTimeValue = (previousTimecode + currentTimecode) / 2; // prefer the average

				int timescale = rtpTrack.getTimescale();
				long pendingTimeSync = rtcpHandler.convertTimeSyncTimecode(pendingTimeValue, timescale);
				long currentTimeSync = rtcpHandler.convertTimeSyncTimecode(currentTimeValue, timescale);

				// set the pending timecode value and adjust the timeOffset
				nextPacket.setTimecode(pendingTimeValue);
				nextPacket.setTimeoffset(currentTimeSync - pendingTimeSync);
			}
		}

		pendingPacket = rtpPacket;
		if (nextPacket != null)
		{
			previousTimecode = nextPacket.getTimecode();
			super.sendPacket(rtpTrack, nextPacket, keyFrame);
		}
	}
}
