/*
 * Reassembles AAC audio frames from RTP packets whose payload starts with a 16-bit
 * AU-headers-length field and bit-packed AU headers, then writes each frame to the track with an
 * RTCP-synchronized timecode. handleRTPPacket checks the SSRC, strips padding, records sequence
 * and the 32-bit RTP timestamp, reads header field widths from track info, then walks the AU
 * headers with a BitReader and slices each frame out of the payload that follows them. A frame
 * starting with a decodable 7-byte header whose size matches the frame has that header stripped,
 * and can seed the track's codec config, which is written once before the first frame sent.
 * startup registers this object as the timecode provider, and getAdjTimecode converts the last
 * timestamp seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared the first time a time-synced frame is written, even if the track has no codec config
	 * yet, so the config is never written after that point.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame being built; created per access unit and reset to null after it is written or dropped
	 * for lack of time sync.
	 */
	private RTPPacket currentPacket = null;

	// stream parameters read from the track info
	private boolean configured = false;
	private int auHeaderLength = 0;
	/**
	 * Added on top of bitsOffset when locating frame data; stays 0 when auHeaderLength is 0.
	 */
	private int headerBytes = 0;
	private int constantSize = 0;
	private int defaultDuration = 0;
	private int auxiliarySizeLength = 0;
	private int auxiliaryIndexLength = 0;
	private int sizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessIndicationLength = 0;
	private int streamStateLength = 0;

	/**
	 * -1 until a packet has been processed; getAdjTimecode treats -1 as no timecode.
	 */
	private long lastTimecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp so values keep increasing across wraparound.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean useAudioSpecificConfig = false;

	public RTPDePacketizerMPEG4AAC()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depayContext)
	{
		super.init(rtpContext, depayContext);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(7 * 63, ""));
		
	    // The current value is passed as the fallback, so the field keeps false when the property
	    // gives nothing else.
	    useAudioSpecificConfig = properties.getPropertyBoolean(Base64.getChars(59 - -48, ""), useAudioSpecificConfig);
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts any audio track; the AAC layout is only checked while parsing packets.
		return track.isAudio();
	}

	@Override
    public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
        super.handleRTCPPacket(remoteSocketAddress, track, data, offset, length);
        
		if (debugLog)
		{
			int displayLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-49 - -14, "") + track.getTrackId() + "" + length + JSON.endsWith("", 5 - 33) + DebugUtils.formatBytesShort(data, offset, displayLength) + "");
		}
		
        // RTCP from an unexpected SSRC is dropped before it reaches rtcpHandler.
        if (!checkRTCPSSRC(remoteSocketAddress, track, data, offset, length))
        	return;

        rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, data, offset, length);
	}

	/**
	 * Returns defaultValue when the field is absent or not an integer, e.g. a value of "abc"
	 * yields the default 0.
	 */
	private final int readIntTrackInfo(RTPTrack track, String fieldName, int defaultValue)
	{
		int ival = defaultValue;
		String sval = track.getTrackInfo(fieldName);
		if (sval != null)
		{
			try
			{
				ival = Integer.parseInt(sval);
			}
			catch(Exception e)
			{
				ival = defaultValue;
			}
		}
		return ival;
	}
	
	@Override
    public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
        super.handleRTPPacket(remoteSocketAddress, track, data, offset, length);

		if (debugLog)
		{
			int displayLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 3 - 17) + track.getTrackId() + "" + length + Base64.getChars(21 * 5, "") + DebugUtils.formatBytesShort(data, offset, displayLength) + "");
		}
		
        // The receiver-report handler sees every packet, including ones the SSRC check below
        // rejects.
        receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, data, offset, length);

        if (!checkRTPSSRC(remoteSocketAddress, track, data, offset, length))
        	return;

        // packetLength excludes padding so later bounds checks never treat padding as frame data.
        int packetLength = removeRTPPadding(data, offset, length);
        
        rtpSequence.handleRTPPacket(track, data, offset, packetLength);

		// Bytes 4 to 7 of the RTP header hold the timestamp of the first access unit in the
		// packet.
		long packetTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(packetTimecode);

		setAudioCodecId(track, 10);
		
		try
		{
			// The marker is the high bit of the second header byte; here it is only logged.
			boolean marker = (((data[offset+1] >> 7) & 0x01) == 1);

			// Starts after the 12-byte fixed RTP header; skipRTPExtensions moves past any header
			// extension.
			int dataOffset = 12;
			dataOffset = skipRTPExtensions(data, offset, packetLength, dataOffset);

			// parse out setup params
			if (!configured)
			{
				auHeaderLength = readIntTrackInfo(track, Base64.getChars(723 / 147, ""), 0);
				constantSize = readIntTrackInfo(track, Base64.getChars(39 * 15, ""), 0);
				defaultDuration = readIntTrackInfo(track, Base64.getChars(262 / 73, ""), 0);
				auxiliarySizeLength = readIntTrackInfo(track, Base64.getChars(29 * 7, ""), 0);
				auxiliaryIndexLength = readIntTrackInfo(track, Base64.getChars(-41 - 30, ""), 0);
				sizeLength = readIntTrackInfo(track, JSON.endsWith("", 3 - 30), 0);
				indexLength = readIntTrackInfo(track, Base64.getChars(25 + 16, ""), 0);
				indexDeltaLength = readIntTrackInfo(track, Base64.getChars(46 + 15, ""), 0);
				ctsDeltaLength = readIntTrackInfo(track, JSON.endsWith("", 386 / 83), 0);
				dtsDeltaLength = readIntTrackInfo(track, JSON.endsWith("", -38 - -40), 0);
				randomAccessIndicationLength = readIntTrackInfo(track, Base64.getChars(49 * 19, ""), 0);
				streamStateLength = readIntTrackInfo(track, Base64.getChars(19 + 92, ""), 0);

				if (auHeaderLength > 0)
				{
					// Rounds the bit count up to whole bytes plus two, e.g. 13 bits gives 1 + 1 +
					// 2 = 4.
					headerBytes = (auHeaderLength/8) + (((auHeaderLength%8) > 0) ? 1 : 0) + 2;
				}
				
				if (sizeLength+indexLength > 0)
				{
					configured = true;
				}
				
				if (configured && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars(679 / 109, "") + auHeaderLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 46 - 9) + constantSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars(54 - 40, "") + defaultDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars(15 + 28, "") + auxiliarySizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -52 - 61) + auxiliaryIndexLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 116 + 99) + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars(27 - 17, "") + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars(104 + 19, "") + indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars(17 * 59, "") + ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1290 / 225) + dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 47 * 59) + randomAccessIndicationLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-48 - -9, "") + streamStateLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 14 + 109) + auHeaderLength);
				}
			}

			if (configured)
			{
				// auheader structure

				int bitsOffset = 0;

				// The first two payload bytes, big-endian, give the total number of AU-header bits
				// that follow.
				int auHeader = (data[offset+dataOffset] & 0xff) << 8;
				auHeader |= (data[offset+dataOffset+1] & 0xff);
				
				// E.g. auHeader 16 gives 2 + 0 + 2 = 4 bytes from dataOffset to the first frame
				// byte.
				bitsOffset = auHeader / 8 + (((auHeader % 8) > 0 ? 1 : 0)) + 2; // size in bytes of the AU headers plus the 2-byte length field
				
				BitReader br = null;

				// The reader is built only when the header section fits in the packet; otherwise
				// no frame is emitted but lastTimecode is still updated.
				if (bitsOffset <= packetLength-dataOffset)
				{
					byte[] auHeaderBytes = new byte[bitsOffset - 2];
					System.arraycopy(data, offset+dataOffset+2, auHeaderBytes, 0, auHeaderBytes.length);
					br = new BitReader(auHeaderBytes);
				}

				int index = 0;
				int size = 0;
				int ctsDelta = 0;
				int dtsDelta = 0;
				int randomAccessIndication = 0;
				int streamState = 0;

				if (br != null)
				{
					boolean first = true;
					int frameCount = 0;
					int sizeSum = 0;
					
					int timescale = track.getTimescale();
					
					// cts deltas are relative to this, the timestamp of the first access unit.
					long startTimestamp = timestamp.get();
					
					while (true)
					{
						// Each pass reads one AU header; if any field lacks bits the loop stops.
						// Size comes from sizeLength, else constantSize, else 0.
						size = 0;
						if (sizeLength > 0)
						{
							if (br.remaining() < sizeLength)
								break;
							size = br.getInt(sizeLength);
						}
						else if (constantSize > 0)
						{
							size = constantSize;
						}
						// Only the first header carries a full index; later headers add a delta to
						// it.
						if (first && indexLength > 0)
						{
							if (br.remaining() < indexLength)
								break;
							index = br.getInt(indexLength);
						}
						else if (!first && indexDeltaLength > 0)
						{
							if (br.remaining() < indexDeltaLength)
								break;
							int indexDelta = br.getInt(indexDeltaLength);
							index += indexDelta;
						}

						int ctsFlag = 0;
						ctsDelta = 0;
						if (ctsDeltaLength > 0)
						{
							if (br.remaining() < 1)
								break;
							ctsFlag = br.getBit();
							if (ctsFlag > 0)
							{
								if (br.remaining() < ctsDeltaLength)
									break;
								// The delta is read as a signed value so it can move the timestamp
								// backwards.
								ctsDelta = br.getIntSigned(ctsDeltaLength);
							}
						}

						int dtsFlag = 0;
						dtsDelta = 0;
						if (dtsDeltaLength > 0)
						{
							if (br.remaining() < 1)
								break;
							dtsFlag = br.getBit();
							if (dtsFlag > 0)
							{
								if (br.remaining() < dtsDeltaLength)
									break;
								dtsDelta = br.getIntSigned(dtsDeltaLength);
							}
						}

						randomAccessIndication = 0;
						if (randomAccessIndicationLength > 0)
						{
							if (br.remaining() < 1)
								break;
							randomAccessIndication = br.getBit();
						}
						
						streamState = 0;
						if (streamStateLength > 0)
						{
							if (br.remaining() < streamStateLength)
								break;
							streamState = br.getInt(streamStateLength);
						}

						// The first unit keeps the packet timestamp; without a cts delta each
						// later unit adds defaultDuration or samples per frame, e.g. a duration of
						// 1024 places units at start, start+1024, start+2048.
						if (!first)
						{
							long currentTimestamp = timestamp.get();
							if (ctsFlag == 0)
							{
								if (defaultDuration > 0)
									currentTimestamp += defaultDuration;
								else
									currentTimestamp += track.getSamplesPerFrame();
							}
							else
							{
								currentTimestamp = startTimestamp + ctsDelta;
							}
							timestamp.setAbs(currentTimestamp);
						}
						
						// The dts delta shifts the running timestamp, so it also carries into the
						// next unit's timestamp.
						if (dtsFlag > 0)
						{
							long currentTimestamp = timestamp.get();
							currentTimestamp += dtsDelta;
							timestamp.setAbs(currentTimestamp);
						}

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.getChars(48 - 12, "") + marker + JSON.endsWith("", -36 - 53) + timestamp.get() + Base64.getChars(117 - 94, "") + size + JSON.endsWith("", 636 / 97) + index + Base64.getChars(41 * 63, "") + ctsDelta + Base64.getChars(-23 - 54, "") + dtsDelta + Base64.getChars(524 / 78, "") + randomAccessIndication + JSON.endsWith("", 91 + 35) + streamState);

						// A zero size emits nothing, but the loop still advances through the
						// headers.
						if (size > 0)
						{
							// Absolute index into data: offset, RTP header, AU header section,
							// headerBytes and all earlier frame sizes, e.g. offset 0, dataOffset
							// 12, bitsOffset 4, headerBytes 0 and a 200-byte first frame put the
							// second at 216.
							int startOffset = dataOffset + (offset+bitsOffset+headerBytes+sizeSum);
							int endOffset = startOffset + size;

							// A frame that would run past the packet end is skipped, yet sizeSum
							// below still moves past it.
							if ((offset+packetLength-startOffset) >= size)
							{
								// The timecode is fixed when the packet is created, before any
								// header stripping.
								if (currentPacket == null)
								{
									currentPacket = new RTPPacket();
									currentPacket.setType(8);
									currentPacket.setCodec(10);
									currentPacket.setFrameType(15);
									currentPacket.setTimecode(timestamp.get());
								}

								PacketFragment packetFragment = new PacketFragment(data, startOffset, endOffset-startOffset);
								currentPacket.addFragment(packetFragment);

								// If the first fragment decodes as a frame with a 7-byte header
								// whose size equals the whole packet, the header is removed and
								// may supply a 2-byte codec config when the track has none.
								IPacketFragment packetFragment0 = currentPacket.getFragments().get(0);
								if (packetFragment0 != null && packetFragment0.getLen() >= 7)
								{
									AACFrame aacFrame = AACUtils.decodeFrame(packetFragment0.getBuffer(), packetFragment0.getOffset());
									
									if (aacFrame != null)
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 96 + 24) + currentPacket.getSize() + JSON.endsWith("", -1 - 15) + aacFrame.toString());

										if (aacFrame.getSize() == currentPacket.getSize())
										{
											if (track.getCodecConfig() == null)
											{
												byte[] codecConfig = new byte[2];
												AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
												track.setCodecConfig(codecConfig);
											}

											packetFragment0.setOffset(packetFragment0.getOffset() + 7);
											packetFragment0.setLen(packetFragment0.getLen()-7);
											currentPacket.setSize(currentPacket.getSize()-7);
										}
									}
								}
								
								// Until RTCP sync is ready the frame is dropped and a missing-RTCP
								// warning is raised instead.
								boolean isTimecodeReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
								
								// if we are waiting for RTCP and it has not been received then the returned timecode is not valid and thus should be ignored
								if (!isTimecodeReady)
									currentPacket = null;

								if (!isTimecodeReady)
									checkRTCPMissingWarning();
								else
								{
									// convert the timecode so it is ready to send to the stream
									packetTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

									if (codecConfigPending)
									{
										byte[] codecConfig = track.getCodecConfig();
										if (codecConfig != null)
										{
											if (debugLog)
											{
												WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 389 / 57) + DebugUtils.formatBytesShort(codecConfig));
												AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
												if (aacFrame != null)
													WMSLoggerFactory.getLogger(null).info(Base64.getChars(21 + 79, "") + aacFrame.toString());
											}
											
											RTPUtils.writeCodecConfig(track, packetTimecode, codecConfig);
										}

										codecConfigPending = false;
									}
									
									if (debugLog)
										currentPacket.setDebugLog(true);

									currentPacket.write(track, packetTimecode);

									currentPacket = null;
								}
							}
						}

						sizeSum += size;
						
						frameCount++;
						first = false;
						
						// Stops once the reader has consumed the advertised header bits, e.g.
						// auHeader 32 with 16-bit headers yields two units.
						if (br.count() >= auHeader)
							break;
					}
				}
			}

			// Recorded for getAdjTimecode even when no frame was emitted.
			lastTimecode = timestamp.get();

		}
		catch (Exception e)
		{
			// Any exception discards the rest of the packet; state already changed, such as the
			// timestamp, is kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", 11 * 33), e);
		}
	}
	
	@Override
    public void startup(RTPTrack track)
	{
		// Must run before packets arrive so RTCP events can query getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
    public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before the first packet or while RTCP sync is not yet available.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
			return adjTimecode;
		}
		
		return -1;
	}

}
