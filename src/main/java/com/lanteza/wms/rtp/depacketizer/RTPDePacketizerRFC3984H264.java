/*
 * Rebuilds H.264 video from RTP payloads, one output packet per RTP timestamp. handleRTPPacket
 * reads the RTP timestamp and sequence number and checks that packets arrive in order. It turns
 * single NAL units, STAP-A aggregates and FU-A fragments into NAL units, each preceded by a 4-byte
 * big-endian length, and collects them on currentPacket. A change of RTP timestamp closes the open
 * FU-A length and passes the finished packet to sendPacket, which holds one packet back so that a
 * later, earlier-timed packet can rewrite the held one's timecode and offset. startup registers
 * the RTCP listener and sets the initial sync state before packets arrive; getAdjTimecode converts
 * the last accepted timestamp through the RTCP handler.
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

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	private RTPSequence		sequence			= new RTPSequence();
	private RTPPacket		currentPacket		= null;
	private byte[]			pendingCodecConfig	= null;
	private byte[]			spareBuffer			= null;
	private Object			lock				= new Object();
	/**
	 * RTP timestamp of the last accepted packet; it stays -1 until a packet passes the sequence
	 * checks, and getAdjTimecode returns -1 while it does.
	 */
	private long			frameTimecode		= -1;
	/**
	 * -1 turns the sequence-gap check off until the first packet is accepted.
	 */
	private long			lastSequence		= -1;
	/**
	 * While true, every packet is dropped until the RTP timestamp changes, so output restarts on a
	 * frame boundary.
	 */
	private boolean			waitingForSync		= false;
	private int				skippedPackets		= 0;
	private boolean			pendingFlag			= false;
	/**
	 * Bytes of the open FU-A NAL unit: its rebuilt one-byte header plus every fragment payload so
	 * far.
	 */
	private int				fragmentSize		= 0;
	/**
	 * 5-byte prefix of the open FU-A NAL unit, or null when none is open; its first four bytes get
	 * the length only when finishFragment runs.
	 */
	private byte[]			fragmentHeader		= null;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	/**
	 * Holds the 32-bit RTP timestamp; get() is compared with lastRtpTimestamp to find frame
	 * boundaries.
	 */
	private RolloverLong	timestamp				= new RolloverLong(32);

	/**
	 * Latches true, so once the track reports codec config the track is not asked again.
	 */
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the packet last handed to the base class; sendPacket uses it to pick a midpoint
	 * timecode.
	 */
	private long lastTimecode = -1;
	/**
	 * -1 before the first packet, so the first timestamp change does not count as a new-frame
	 * boundary for resync.
	 */
	private long lastRtpTimestamp = -1;
	/**
	 * Packet held back by sendPacket until the next one arrives.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Count of irregular sequence numbers since the last accepted packet.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * When true, payloads are appended unparsed and start codes are rewritten to lengths in
	 * sendPacket.
	 */
	private boolean convertStartCodes = false;
	/**
	 * 0 turns the size limit off.
	 */
	private long maxPacketSize = 0;
	private String streamContext = Base64.getChars(19 - -11, "");
	/**
	 * One bit per unsupported packet type (0x01, 0x02, 0x04, 0x08), so each type warns only once
	 * per instance.
	 */
	private int warnedFlags = 0;

	/**
	 * Reads two properties that override the defaults of false and 0 for convertStartCodes and
	 * maxPacketSize.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		convertStartCodes = properties.getPropertyBoolean(Base64.getChars(5 * 49, ""), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(JSON.endsWith("", 79 + 14), maxPacketSize);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(113 - 39, ""));
	}
	
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpTrack.isVideo();
	}

	@Override
	public void handleRTCPPacket(SocketAddress ssrcFrom, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(ssrcFrom, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1068 / 212) + rtpTrack.getTrackId() + "" + length + JSON.endsWith("", 852 / 191) + DebugUtils.formatBytesShort(data, offset, dumpLength) + "");		
		}
		
		if (!checkRTCPSSRC(ssrcFrom, rtpTrack, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(ssrcFrom, rtpTrack, data, offset, length);		
		
	}
	
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!codecConfigFound)
		{
			codecConfigFound = rtpTrack.isCodecConfig();		
		}
		return codecConfigFound;
	}
	
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	/**
	 * Writes fragmentSize big-endian into the first four bytes of the open FU-A header. The header
	 * was added to the packet before its size was known, so it must run before a new NAL unit
	 * starts or the packet is sent. Example: fragmentSize 1401 gives 00 00 05 79. It clears the
	 * state afterwards, so a second call does nothing.
	 */
	private final void finishFragment()
	{
		if (fragmentHeader != null)
		{
			fragmentHeader[0] = (byte) ((fragmentSize >> 24) & 0xff);
			fragmentHeader[1] = (byte) ((fragmentSize >> 16) & 0xff);
			fragmentHeader[2] = (byte) ((fragmentSize >> 8) & 0xff);
			fragmentHeader[3] = (byte) ((fragmentSize) & 0xff);
		}
		
		fragmentHeader = null;
		fragmentSize = 0;
	}

	/**
	 * Creates the packet only when none is open, so every NAL unit of one timestamp goes into one
	 * packet carrying the first caller's timecode.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Gives the stream name, or fixed text when the track is null, followed by the current time.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String formatedTime = "";
		Date dt = new Date();
		FastDateFormat fmt = FastDateFormat.getInstance(Base64.getChars(1056 / 210, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		formatedTime = fmt.format(dt);
		return ((rtpTrack==null)?Base64.getChars(34 + 25, ""):rtpTrack.getStream().getStreamName()) + JSON.endsWith("", 982 / 234) + formatedTime + JSON.endsWith("", -28 + 117);
	}

	public static String logContext(RTPTrack rtpTrack)
	{
		String streamName = "";
		return (rtpTrack==null)?JSON.endsWith("", 7 * 21):rtpTrack.getStream().getStreamName();
	}
	
	public void handleRTPPacket(SocketAddress ssrcFrom, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(ssrcFrom, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(366 / 77, "") + rtpTrack.getTrackId() + "" + length + JSON.endsWith("", 51 * 3) + DebugUtils.formatBytesShort(data, offset, dumpLength) + "");		
		}
		
		// The receiver report handler sees every packet, including those the SSRC check rejects.
		receiverReportHandler.handleRTPPacket(ssrcFrom, rtpTrack, data, offset, length);

		if (!checkRTPSSRC(ssrcFrom, rtpTrack, data, offset, length))
			return;

		// Padding is removed first, so length covers only the header and payload for every later
		// step.
		length = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(rtpTrack, data, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTime = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(rtpTime);
		
		setVideoCodecId(rtpTrack, 7);
		
		try
		{
			boolean marker = ((data[offset+1]>>7) & 1) == 1;
			boolean resetNewFrame=false;
			
			// A new timestamp means a new frame: the open FU-A length is written and the previous
			// frame is sent. resetNewFrame becomes true only if an earlier timestamp existed.
			if (timestamp.get() != lastRtpTimestamp)
			{
				if (currentPacket != null)
				{
					finishFragment();
					sendPacket(rtpTrack, currentPacket, false);			
				}
				currentPacket = null;		
				
				resetNewFrame = lastRtpTimestamp >= 0;

				lastRtpTimestamp = timestamp.get();
			}
			
			// A frame that has grown past the limit is discarded instead of sent.
			if (currentPacket != null && (maxPacketSize>0 && currentPacket.getSize() > maxPacketSize))
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -21 - 58) + streamContext + Base64.getChars(-2 - -9, "") + currentPacket.getSize() + Base64.getChars(-11 + 77, "") + maxPacketSize);			
				currentPacket = null;
			}
			
			// Offset of the payload past the 12-byte fixed header and any extensions, relative to
			// offset.
			int packetOffset = skipRTPExtensions(data, offset, length, 12);
			
			// Packets are dropped until a timestamp change. At that boundary lastSequence is set
			// to one below the current number so the gap check below passes.
			if (waitingForSync)
			{
				if (!resetNewFrame)
				{
					skippedPackets++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.getChars(1060 / 169, "") + skippedPackets);
					return;
				}

				frameTimecode = timestamp.get();
				lastSequence = sequence.longValue() - 1;
				
				waitingForSync = false;
			}
			
			long sequenceLong = sequence.longValue(); 
			// Example: lastSequence 100 and sequence 103. A late or repeated number is dropped
			// alone while the count is 30 or less. A forward jump, or more than 30 irregular
			// packets in a row, discards the frame and waits for the next timestamp.
			if (lastSequence != -1 && (lastSequence + 1) != sequenceLong)
			{
				boolean outOfOrder = false;
				outOfOrderCount++;
				if (outOfOrderCount > 30)
				{
					outOfOrder = true;
					waitingForSync = true;
					skippedPackets = 0;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.getChars(47 - 40, "") + sequenceLong + JSON.endsWith("", -47 - -55) + lastSequence + JSON.endsWith("", 19 * 47) + outOfOrderCount);
				}
				else
				{
					if (sequenceLong <= lastSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.getChars(580 / 182, "") + sequenceLong + JSON.endsWith("", 57 * 55) + lastSequence + JSON.endsWith("", 45 + 10) + outOfOrderCount);
						return;
					}		
					
					outOfOrder = true;
					waitingForSync = true;
					skippedPackets = 0;
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.endsWith("", 1081 / 169) + sequenceLong + Base64.getChars(117 + 111, "") + lastSequence + JSON.endsWith("", 28 - -3) + outOfOrderCount);
				}
				
				if (waitingForSync)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			// The packet is accepted; its timestamp feeds getAdjTimecode and the irregular count
			// restarts.
			frameTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			outOfOrderCount = 0;

			if (packetOffset < length)
			{
				if (convertStartCodes)
				{
					startPacket(timestamp.get());
					PacketFragment fragment = new PacketFragment(data, offset + packetOffset, length - packetOffset);
					currentPacket.addFragment(fragment);
				}
				else
				{					
					int garbageSize = 0;
					// The NAL unit type is the low five bits of the first payload byte.
					int packetType = data[offset + packetOffset + garbageSize] & 0x1f;
					if (packetType == 30)
					{
						// type 30: skip a 12-byte prefix before the actual NAL unit
						packetOffset += 12;
						packetType = data[offset + packetOffset + garbageSize] & 0x1f;
					}
	
					// Each NAL unit is written as a 4-byte length and then its bytes. Example:
					// 1200 payload bytes gives 00 00 04 B0. finishFragment first closes an FU-A
					// left open in the same frame.
					if (packetType >= 0 && packetType <= 23) // Single NAL Unit Packet
					{
						
						int packetDataSize = length-packetOffset;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.getChars(52 - 12, "")+timestamp.get()+JSON.endsWith("", 41 - -45)+packetDataSize);
	
						if (packetDataSize > 0)
						{
							startPacket(timestamp.get());
	
							finishFragment();
							
							byte[] naluBuffer = new byte[4];
							naluBuffer[0] = (byte) ((packetDataSize >> 24) & 0xff);
							naluBuffer[1] = (byte) ((packetDataSize >> 16) & 0xff);
							naluBuffer[2] = (byte) ((packetDataSize >> 8) & 0xff);
							naluBuffer[3] = (byte) ((packetDataSize) & 0xff);
	
							PacketFragment fragment = new PacketFragment(naluBuffer, 0, naluBuffer.length);
							currentPacket.addFragment(fragment);
	
							fragment = new PacketFragment(data, offset + packetOffset, length - packetOffset);
							currentPacket.addFragment(fragment);
						}
					}
					else if (packetType == 24) // STAP-A Single time aggregation packet
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 27 * 49) + timestamp.get());
	
						// Skips the one-byte STAP-A header; each unit that follows carries a
						// 2-byte size. Example: nalUnitsSize 20 with sizes 8 and 8 reads units at
						// i=2 and i=12 and stops at i=20.
						int nalUnitsSize = length - packetOffset - 1;
						int naluOffset = offset + packetOffset + 1;
						int i = 0;
						do
						{
							// Fewer than two bytes left, or a zero size, ends the loop.
							if (nalUnitsSize - i < 2)
								break;
	
							int packetDataSize = BufferUtils.byteArrayToInt(data, naluOffset + i, 2);
	
							if (packetDataSize == 0)
								break;
	
							i += 2;
	
							// A unit larger than the remaining bytes is not copied, but i still
							// advances past it, so the loop exits.
							if (packetDataSize > 0 && packetDataSize <= (nalUnitsSize - i))
							{
								packetType = data[naluOffset + i] & 0x1f;
	
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-64 - -5, "") + timestamp.get() + JSON.endsWith("", 286 / 84) + packetDataSize);
	
								// Types 1 to 23 are kept, except 14; type 0 and others are
								// skipped.
								if (packetType >= 1 && packetType <= 23 && packetType != 14)
								{
									
									startPacket(timestamp.get());
	
									finishFragment();

									byte[] naluBuffer = new byte[4];
									naluBuffer[0] = (byte) ((packetDataSize >> 24) & 0xff);
									naluBuffer[1] = (byte) ((packetDataSize >> 16) & 0xff);
									naluBuffer[2] = (byte) ((packetDataSize >> 8) & 0xff);
									naluBuffer[3] = (byte) ((packetDataSize) & 0xff);
	
									PacketFragment fragment = new PacketFragment(naluBuffer, 0, naluBuffer.length);
									currentPacket.addFragment(fragment);
	
									fragment = new PacketFragment(data, naluOffset + i, packetDataSize);
									currentPacket.addFragment(fragment);
								}
							}
	
							i += packetDataSize;
						}
						while (i < nalUnitsSize);
					}
					else if (packetType == 28) // FU-A Fragmentation unit
					{
						// An FU-A needs both its indicator byte and its header byte.
						if (packetOffset+1 < length)
						{
							// The start bit is the top bit of the FU header. The end bit is never
							// read, because the length is written when the next NAL unit or frame
							// begins.
							boolean isFirstPacket = ((data[offset + packetOffset + 1] >> 7) & 1) == 1;
	
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.getChars(61 - -9, "") + timestamp.get() + JSON.endsWith("", 218 / 58) + isFirstPacket);
	
							startPacket(timestamp.get());
	
							if (isFirstPacket)
							{
								finishFragment();
								
								int fuIndicator = (data[offset + packetOffset + 0] & 0xFF);
								int fuHeader = (data[offset + packetOffset + 1] & 0xFF);
								// Rebuilds the original NAL header from the indicator's top three
								// bits and the header's type bits.
								int nalUnitHeader = (fuIndicator & 0xe0) | (fuHeader & 0x1f);
	
								fragmentHeader = new byte[5];
								// Payload after the two FU bytes, plus one for the rebuilt header
								// byte. Example: 1000 payload bytes gives 1001, and a later
								// 800-byte fragment makes it 1801.
								fragmentSize = length - packetOffset - 2 + 1;
								fragmentHeader[4] = (byte) (nalUnitHeader & 0xff);
	
								PacketFragment fragment = new PacketFragment(fragmentHeader, 0, fragmentHeader.length);
								currentPacket.addFragment(fragment);
							}
							else
							{
								fragmentSize += length - packetOffset - 2;
							}
	
							PacketFragment fragment = new PacketFragment(data, offset + packetOffset + 2, length - packetOffset - 2);
							currentPacket.addFragment(fragment);
						}
	
					}
					else if (packetType == 25) // STAP-B Single time aggregation packet
					{
						// STAP-B, MTAP-16, MTAP-24 and FU-B payloads are not unpacked; a warning
						// is logged only the first time each arrives.
						if ((warnedFlags & 0x01) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.endsWith("", 23 + 95) + streamContext + Base64.getChars(50 - 36, ""));		
							warnedFlags |= 0x01;
						}
					}
					else if (packetType == 26) // MTAP-16
					{
						if ((warnedFlags & 0x02) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.getChars(53 + 86, "") + streamContext + Base64.getChars(1456 / 210, ""));
							warnedFlags |= 0x02;
						}
					}
					else if (packetType == 27) // MTAP-24
					{
						if ((warnedFlags & 0x04) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.getChars(19 * 29, "") + streamContext + Base64.getChars(49 * 51, ""));
							warnedFlags |= 0x04;
						}
					}
					else if (packetType == 29) // FU-B Fragmentation unit
					{
						if ((warnedFlags & 0x08) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.endsWith("", 27 * 9) + streamContext + JSON.endsWith("", 49 + 118));
							warnedFlags |= 0x08;
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Any failure while parsing is logged, and the packet's bytes are not added;
			// currentPacket keeps what it already had.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.getChars(3 * 7, "") + streamContext + JSON.endsWith("", 1122 / 173), e);	
		}
	}
	
	
	
	/**
	 * With wait-for-first-end set, output starts at the first timestamp change after startup. The
	 * first timestamp cannot end the wait because lastRtpTimestamp is still -1.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		waitingForSync = rtpTrack.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		RTPStream rtpStream = rtpTrack.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
		{
			streamContext = stream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();
		}

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and the RTCP handler reports time sync ready for
	 * that timestamp.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, frameTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
		}
		
		return -1;
	}

	/**
	 * Output runs one frame behind: each new packet is held and the previous one is forwarded.
	 * Example: held timecode 3000, new 1500, lastTimecode 0. The held packet gets timecode 750 and
	 * timeoffset conv(3000) minus conv(750). With lastTimecode -1 it gets 1500.
	 */
	@Override
    protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean resetDropCount)
	{
		if (convertStartCodes)
			packet.h264StartCodesToLengths();

		RTPPacket lastPendingPacket = null;
		
		// if the timecode goes backwards, adjust the pending packet's timecode and offset
		if (pendingPacket != null)
		{
			lastPendingPacket = pendingPacket;
			long pendingTimecode = lastPendingPacket.getTimecode();
		    long timecode = packet.getTimecode();
		    if(timecode < pendingTimecode)
		    {
		    	// set timecode to middle and set timeoffset to differential
		    	long newTimecode = timecode;
		    	long newTimecodeOffset = pendingTimecode;
				if (lastTimecode!=-1)
					newTimecode = (lastTimecode + timecode)/2;

				int timescale = rtpTrack.getTimescale();

		    	long timecodeAdj1 = rtcpHandler.convertTimeSyncTimecode(newTimecode, timescale);
		    	long timecodeAdj2 = rtcpHandler.convertTimeSyncTimecode(newTimecodeOffset, timescale);
				
		    	lastPendingPacket.setTimecode(newTimecode);
		    	lastPendingPacket.setTimeoffset(timecodeAdj2 - timecodeAdj1);
		    }
		}
		
		pendingPacket = packet;
		
		if (lastPendingPacket != null)
		{
			lastTimecode = lastPendingPacket.getTimecode();
			super.sendPacket(rtpTrack, lastPendingPacket, resetDropCount);
		}
	}



}
