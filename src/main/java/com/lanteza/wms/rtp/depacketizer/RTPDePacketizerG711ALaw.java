/*
 * Turns incoming RTP audio packets into RTPPacket objects written to the track, splitting each
 * payload into chunks of samplesPerPacket samples per channel. canHandle picks codecId from the
 * track's sample type. startup wires the RTCP event handler and reads per-item properties. After
 * that, handleRTPPacket runs for each data datagram and handleRTCPPacket for each control packet.
 * Payloads are dropped until the RTCP handler reports time sync ready; after that, each chunk's
 * timecode is mapped through that handler, and getAdjTimecode exposes the last RTP timestamp in
 * the same adjusted form.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * RTP timestamp of the most recent packet. It is -1 until one arrives, and getAdjTimecode
	 * returns -1 while it is unset.
	 */
	private long lastTimecode = -1;
	/**
	 * Takes the 32-bit RTP timestamp field of each packet, which is read back with get() as the
	 * packet's base timecode.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean started = true;
	
	private int codecId = 0;
	/**
	 * Chunk size in samples per channel; with one byte per sample, mono gives 160-byte chunks. A
	 * value of zero or less sends each payload whole. startup can override it.
	 */
	private int samplesPerPacket = 160;
	/**
	 * Used only by timing logs: a running byte count of chunks after the first, added to
	 * baseTimecode to form the expected timecode.
	 */
	private long sampleCount = 0;
	
	private long baseTimecode = -1;
	private long baseTimeMillis = -1;
	
	private boolean logTiming = false;
	
	public RTPDePacketizerG711ALaw()
	{
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.endsWith("", 47 * 13));
		}
	}
	
	/**
	 * Returns true only for audio tracks whose lower-cased sample type starts with one of two
	 * prefixes. As a side effect it stores codec id 7 or 8 for later packets.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				boolean handled = false;
				
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(com.lanteza.util.JSON.endsWith("", 38 + 106)))
				{
					codecId = 7;
					handled = true;
				}
				else if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(com.lanteza.util.Base64.getChars(-5 - -3, "")))
				{
					codecId = 8;
					handled = true;
				}
				
				return handled;
			}
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int maxLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.endsWith("", 27 * 25) + rtpTrack.getTrackId() + "" + length + com.lanteza.util.JSON.endsWith("", 57 * 53) + DebugUtils.formatBytesShort(data, offset, maxLen) + "");
		}

		// RTCP from a non-matching SSRC stops here, after the base class has already seen it.
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, data, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(remoteAddress, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int maxLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.endsWith("", 335 / 82) + rtpTrack.getTrackId() + "" + length + com.lanteza.util.Base64.getChars(44 + 19, "") + DebugUtils.formatBytesShort(data, offset, maxLen) + "");
		}
		
		// pass RTP to the receiver report handler
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, data, offset, length);

		// Receiver reports see every packet, but only packets passing the SSRC check go on to
		// sequencing and output.
		if (!checkRTPSSRC(remoteAddress, rtpTrack, data, offset, length))
			return;
		
		// The returned length excludes RTP padding, so padding bytes never reach the payload or
		// the sequence tracker.
		int packetLength = removeRTPPadding(data, offset, length);
		
		sequence.handleRTPPacket(rtpTrack, data, offset, packetLength);

		// Bytes 4 to 7 of the fixed RTP header are the timestamp field.
		long rtpTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(rtpTimestamp);

		int sampleRate = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();

		// A non-positive channel count is treated as mono, so chunk sizes and the per-chunk
		// timecode step never divide by zero.
		if (channels <= 0)
			channels = 1;

		// Frame type starts at 2, adds bit 1 for two or more channels, and adds 0xc, 8 or 4 by
		// rate band. For example, stereo at 44100 gives 2|1|0xc = 15, while mono at 8000 stays 2.
		int frameType = 2;

		if (channels >= 2)
		{
			frameType |= 1;
		}

		if (sampleRate > 22050)
		{
			frameType |= 0xc;
		}
		else if (sampleRate > 11025)
		{
			frameType |= 8;
		}
		else if (sampleRate > 8000)
		{
			frameType |= 4;
		}

		setAudioCodecId(rtpTrack, codecId);
		
		try
		{
			// 12 is the fixed RTP header size; the result is the payload start after any header
			// extension.
			int startOffset = skipRTPExtensions(data, offset, packetLength, 12);
			int extraOffset = 0;
			
			// if codec wasn't set earlier, try to set it based on sample type
			if (codecId <= 0)
			{
				// Fallback when codecId is still 0 or less: the sample type is matched against two
				// prefixes to pick 7 or 8.
				String sampleType = rtpTrack.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.getChars(53 * 31, "")))
					{
						codecId = 7;
					}
					else if (sampleType.toLowerCase().startsWith(Base64.getChars(798 / 191 , "")))
					{
						codecId = 8;
					}
				}
			}
			
			long timecode = timestamp.get();
			// Stored before splitting, so lastTimecode is the packet's first sample, not the start
			// of its last chunk.
			lastTimecode = timecode;
			
			int dataLen = packetLength - (startOffset + extraOffset);
			int dataOffset = offset + startOffset + extraOffset;
			
			// Until RTCP time sync is ready, the whole payload is discarded and only the
			// missing-RTCP warning check runs.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, timecode);
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
				{
					checkRTCPMissingWarning();
				}
			}
			else
			{
				// break large packets into smaller packets
				int currentDataOffset = 0;
				// A do-while, so at least one chunk is written; an empty payload yields a single
				// zero-length fragment. Example: an 800-byte stereo payload with 160 samples per
				// packet gives chunks of 320, 320 and 160 bytes, with the timecode advancing by
				// 160, 160 and 80.
				do
				{
					int partialLen;
					if (samplesPerPacket > 0)
					{
						// one byte per sample per channel
						partialLen = samplesPerPacket * channels; 
					}
					else
					{
						partialLen = dataLen;
					}
					
					// clamp to the remaining payload
					if (partialLen > (dataLen - currentDataOffset))
						partialLen = dataLen - currentDataOffset;
					
					currentPacket = new RTPPacket();
					currentPacket.setType(8);
					currentPacket.setCodec(codecId);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timecode);
					// Computed per chunk from the advancing timecode, so each chunk is written at
					// its own adjusted time.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, sampleRate);
					
					if (logTiming)
					{
						long nowMillis = System.currentTimeMillis();
						// The first chunk seen while logging fixes the baseline; later chunks add
						// their byte length to sampleCount.
						if (baseTimecode < 0)
						{
							baseTimecode = timecode;
							baseTimeMillis = nowMillis;
						}
						else
						{
							sampleCount += partialLen;
						}
						// Expected wall-clock time if the stream had played in real time at
						// sampleRate from the baseline.
						long expectedPlaybackMillis = baseTimeMillis + (sampleCount * 1000L / sampleRate);
						
						WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.endsWith("", 310 / 45) + rtpTrack.getStream().getStreamName() + com.lanteza.util.JSON.endsWith("", 6 - -44) + timecode + "" + (baseTimecode + sampleCount) + com.lanteza.util.Base64.getChars(64 - 17, "") + (timecode - (baseTimecode + sampleCount)) + "" + com.lanteza.util.Base64.getChars(59 * 53, "")  + nowMillis + "" + expectedPlaybackMillis + com.lanteza.util.Base64.getChars(100 + 81, "") + (nowMillis - expectedPlaybackMillis) + "");
					}
					
					// The fragment points into data at this chunk's offset and length.
					PacketFragment pFragment = new PacketFragment(data, dataOffset + currentDataOffset, partialLen);
					currentPacket.addFragment(pFragment);
					packetCount++;
					
					if (debugLog)
						currentPacket.setDebugLog(true);
					
					currentPacket.write(rtpTrack, adjTimecode);
					
					currentDataOffset += partialLen;
					// Advances by samples, not bytes: each channel contributes one byte per
					// sample.
					timecode += partialLen / channels;
					
				} while (currentDataOffset < dataLen);	
			}
			// Reset after every packet, whether or not anything was written, so no chunk state
			// carries over.
			currentPacket = null;
			packetCount = 0;
		}
		catch(Exception e)
		{
			// Any exception ends processing of this packet and is logged only at debug level.
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(15 - 48, "") + e.toString());
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// Registers this object as the timecode provider and attaches the handler to RTCP events.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
		
		// Property values override the field defaults; packets handled before startup use 160
		// samples and no timing logs.
		samplesPerPacket = properties.getPropertyInt(com.lanteza.util.JSON.endsWith("", 523 / 126), samplesPerPacket);
		logTiming = properties.getPropertyBoolean(com.lanteza.util.Base64.getChars(61 * 49, ""), logTiming);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 when no packet has been seen yet or when time sync is not ready for the last
		// timestamp.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			int timescale = rtpTrack.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
		}
		return -1;
	}

}
