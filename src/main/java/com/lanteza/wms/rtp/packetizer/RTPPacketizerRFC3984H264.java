/*
 * Turns FLV-wrapped H.264 video frames into RFC 3984 RTP payloads and builds the video part of the
 * session description. Each frame passes first through handleAMFPacket, which picks one of two
 * packing strategies. An AVC sequence header only updates the cached codec config, whose NAL
 * length size then guides how later frames are split into length-prefixed NAL units. Payloads are
 * queued as blocks with 12 bytes reserved in front for the fixed RTP header, then handed to
 * writePendingBlocks at the end of each frame.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Packetizes H.264 video for RTP as single NAL unit, STAP-A and FU-A packets.
 */
public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest payload size in bytes, not counting the 12-byte RTP header reserve; NAL units above
	 * it are FU-A fragmented and STAP-A aggregates must fit in it.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Small NAL units held across loop iterations by the multi strategy; pendingCount and
	 * pendingSize must match its contents when aggregatePendingFragments is called.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>(); // Used during the aggregation optimizations
	/**
	 * Chooses equal-sized FU-A fragments over fragments filled to maxPacketSize in the multi
	 * strategy.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1;
	/**
	 * Selects the strategy in handleAMFPacket; read once from the stream properties on the first
	 * call.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	/**
	 * Cached results of the last AVC sequence header; the info supplies the NAL length field size
	 * for later frames.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		super();
		// 97 lies in the dynamic RTP payload type range 96 to 127, as H.264 needs.
		sdpTypeId = 97;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long baseTs)
	{
		// The property is looked up only on the first packet, so later property changes are not
		// seen.
		if (inited == false)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				// If the stream or its properties are missing, the default of true stays.
				if (props != null)
					singleOptimization = props.getPropertyBoolean(JSON.endsWith("", 39 * 29), singleOptimization);
			}
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, rtpTrack, amfPacket, baseTs);
		else
			return handleAMFPacketMultiOptimization(outputStream, stream, rtpTrack, amfPacket, baseTs);
	}

	/**
	 * Walks the NAL units in one frame, packing runs of small ones into STAP-A packets, sending a
	 * lone small one as a single NAL unit packet, and FU-A fragmenting ones above maxPacketSize.
	 * Pending aggregates are flushed before a fragmented NAL and at frame end, so packet order
	 * follows NAL order and no aggregate spans two frames.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long baseTs)
	{
		int count = 0;
		count += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, baseTs);
		try
		{
			// Frames under 9 bytes cannot hold the 5-byte tag header plus a 4-byte length field,
			// so they produce only the RTCP output.
			if (amfPacket.getSize() >= 9)
			{
				byte[] dataBuffer = amfPacket.getData();
				int dataLen = amfPacket.getSize();

				int frameType = amfPacket.getFirstByte();
				int codecHeader = amfPacket.getSecondByte();
				
				FLVUtils.getVideoCodec(frameType);
				
				if (FLVUtils.isVideoCodecConfig(frameType, codecHeader))
				{
					// AVC sequence header; the FLV video tag header is 5 bytes
					if (codecHeader == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(dataBuffer, 5, dataLen-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(dataBuffer, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timeScale = rtpTrack.getTimescale();
					// Converts milliseconds to track clock units; with baseTs 2000, an offset of
					// 40 and a 90000 timescale this gives 2040 * 90000 / 1000 = 183600.
					long timecode = (baseTs + FLVUtils.getVideoTimecodeOffset(dataBuffer)) * timeScale / 1000L;
					lastTimecode = timecode;

					// Falls back to 4-byte length fields when no sequence header has been seen.
					int h264NaluLen = 4;
					if (h264CodecConfigInfo != null)
						h264NaluLen = h264CodecConfigInfo.getNALUnitLen();
					
					// Examine AVC data some more
					int offs = 5;
					while(offs+h264NaluLen <= dataLen)
					{
						int nalu_size = BufferUtils.byteArrayToInt(dataBuffer, offs, h264NaluLen);
						offs += h264NaluLen;
						
						// A zero, negative or overrunning length ends parsing; any bytes after it
						// in the frame are dropped.
						if (nalu_size <= 0 || offs+nalu_size > dataLen)
						{
							break;
						}

						if (nalu_size > maxPacketSize)
						{
							// Flushes smaller NAL units queued before this one so they go out
							// ahead of its fragments.
							if (pendingCount > 0)
							{
								aggregatePendingFragments(outputStream, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							if (isBalanced)
							{
								// split the NAL unit payload into equally sized FU-A fragments
								int fragmentCount = ((nalu_size-1)/(maxPacketSize-2)) + (((nalu_size-1)%(maxPacketSize-2)>0)?1:0);
								// For a 3000-byte NAL with maxPacketSize 1360, the 2999 payload
								// bytes after the header need 3 fragments of at most 1358, and
								// fragmentLen is 1000, giving pieces of 1000, 1000 and 999.
								int fragmentLen = ((nalu_size-1)/fragmentCount) + (((nalu_size-1)%fragmentCount>0)?1:0);

								int index = 1;
								// The original NAL header is not copied; its F and NRI bits go
								// into the FU indicator and its type into the FU header, which is
								// why index starts at 1.
								byte naluHeader = dataBuffer[offs];
								int fragmentIndex = 0;
								do
								{
									int len = fragmentLen;
									if (index+len > nalu_size)
										len = nalu_size-index;
									
									int blockLen = 12+2+len;
									byte[] block = new byte[blockLen];
									// The block is queued before it is filled; its bytes are
									// written in place afterwards.
									addPendingBlock(new PendingBlock(block, blockLen, timecode));
									
									// indicator
									block[12] = (byte)((naluHeader & 0xe0) + 28);	// FU_A_TYPE
									// header
									block[13] = (byte)((fragmentIndex == 0 ? 128 : 0) + (index+len == nalu_size ? 64 : 0) + (naluHeader & 0x1f));
									// NAL unit fragment data
									System.arraycopy(dataBuffer, offs+index, block, 14, len);
									
									fragmentIndex++;
									index += len;
								}
								while(index < nalu_size);
							}
							else
							{
								// max NAL size
								int index = 1;
								// Same FU-A layout as above, but every fragment except the last
								// carries maxPacketSize-2 bytes; the 3000-byte example gives 1358,
								// 1358 and 283.
								byte naluHeader = dataBuffer[offs];
								int fragmentIndex = 0;
								do
								{
									int len = maxPacketSize-2;
									if (index+len > nalu_size)
										len = nalu_size-index;
									
									int blockLen = 12+2+len;
									byte[] block = new byte[blockLen];
									addPendingBlock(new PendingBlock(block, blockLen, timecode));
									
									// indicator
									block[12] = (byte)((naluHeader & 0xe0) + 28);	// FU_A_TYPE
									// header
									block[13] = (byte)((fragmentIndex == 0 ? 128 : 0) + (index+len == nalu_size ? 64 : 0) + (naluHeader & 0x1f));
									// NAL unit fragment data
									System.arraycopy(dataBuffer, offs+index, block, 14, len);
									
									fragmentIndex++;
									index += len;
								}
								while(index < nalu_size);
							}
						}
						else
						{
							// Size of the STAP-A if this NAL joined it: one type byte plus a
							// 2-byte length per unit plus the data. Two pending units of 1300
							// bytes total plus a 50-byte one give 1 + 6 + 1350 = 1357, which still
							// fits.
							if (1 + (pendingCount+1)*2 + (pendingSize+nalu_size) > maxPacketSize)
							{
								aggregatePendingFragments(outputStream, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}
							// Only offset and length are kept, so dataBuffer must stay unchanged
							// until the fragment is aggregated later in this call.
							pendingFragments.add(new PacketFragment(dataBuffer, offs, nalu_size));
							pendingCount++;
							pendingSize += nalu_size;
						}
						
						offs += nalu_size;
						if (offs >= dataLen)
						{
							break;
						}
					}
					
					// Flushes what remains so the next frame starts with empty pending state.
					if (pendingCount > 0)
					{
						aggregatePendingFragments(outputStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}

					count += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.getChars(13 * 11, ""), e);
		} 
		return count;
	}

	/**
	 * Empties pendingFragments into one queued block; count and size must describe the list so the
	 * STAP-A block length is right. One fragment is sent as a plain single NAL unit packet with no
	 * STAP-A header.
	 */
	private final void aggregatePendingFragments(OutputStream outputStream, int count, int size, long timecode)
	{
		int pendingCount = pendingFragments.size();
		if (pendingCount > 0)
		{
			if (pendingCount == 1)
			{
				PacketFragment frag = pendingFragments.remove(0);

				int blockLen = frag.getLen()+12;
				byte[] block = new byte[blockLen];

				addPendingBlock(new PendingBlock(block, blockLen, timecode));
					
				System.arraycopy(frag.getBuffer(), frag.getOffset(), block, 12, frag.getLen());
			}
			else if (pendingCount > 0)
			{
				// For units of 20 and 30 bytes this is 1 + 4 + 50 + 12 = 67 bytes.
				int blockLen = 1+(count*2)+size+12; // 1 byte NAL header, 2 bytes per NAL size field, NAL data
				byte[] block = new byte[blockLen];
				
				addPendingBlock(new PendingBlock(block, blockLen, timecode));
				// STAPA header
				int len = 0;
				// STAP-A NAL type; the F and NRI bits are left zero.
				block[12 + len++] = 24;
				// The loop count comes from the list size, overwriting the parameter.
				count = pendingCount;
			
				while(count > 0)
				{
					PacketFragment frag = pendingFragments.remove(0);
					// NAL len
					BufferUtils.intToByteArray(frag.getLen(), block, 12 + len, 2);
					len += 2;
					// NAL data
					System.arraycopy(frag.getBuffer(), frag.getOffset(), block, 12 + len, frag.getLen());
					len += frag.getLen();
					count--;
				}
			}
		}
	}

	/**
	 * Returns zero; both handle paths write their queued blocks before returning.
	 */
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int count = 0;
		return count;
	}

	/**
	 * Builds the session description text for the video track from the codec config in
	 * sampleFrame, falling back to the stream's video track for size values. Any exception is
	 * logged and the text built so far is kept.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket fullFrame, AMFPacket sampleFrame, int videoTimeScale, int audioTimeScale)
	{
		StringBuffer sdpBfr = new StringBuffer();
		
		// A non-positive clock rate falls back to 90000, the usual H.264 RTP clock.
		if (audioTimeScale <= 0)
			audioTimeScale = 90000;
		
		try
		{
			String param = JSON.endsWith("", 632 / 154);

			String frameSize = null;
			String sizeAttribute = null;
			double actualFPS = 0;
			boolean displaySize = false;

			// The size values use the display dimensions when this application RTP property is
			// set.
			if (videoTrack != null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						displaySize = appInstance.getRTPProperties().getPropertyBoolean(JSON.endsWith("", 27 * 9), displaySize);
				}
			}

			long firstSampleTime = fullFrame == null ? 0 : fullFrame.getAbsTimecode();
			
			// SPS/PPS data
			H264CodecConfigParts h264CodecConfigParts = null;

			// Needs at least the 5-byte tag header plus two bytes of AVCC data to parse.
			if (sampleFrame != null && sampleFrame.getSize() >= 7)
			{	
				byte[] dataBuffer = sampleFrame.getData();
				int dataLen = sampleFrame.getSize();
				
				h264CodecConfigParts = H264Utils.breakApartAVCC(dataBuffer, 5, dataLen-5);
		
				if (h264CodecConfigParts != null)
				{
					try
					{
						// A decode failure only drops the frame rate and size lines; the profile
						// and parameter set values are still added.
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(dataBuffer, 5);
						if (h264CodecConfigInfo != null)
						{
							actualFPS = h264CodecConfigInfo.frameRate;
							if (displaySize)
							{
								frameSize = h264CodecConfigInfo.displayWidth + "-" + h264CodecConfigInfo.displayHeight;
								sizeAttribute = JSON.endsWith("", 39 * 43) + h264CodecConfigInfo.displayHeight + "," + h264CodecConfigInfo.displayWidth;
							}
							else
							{
								frameSize = h264CodecConfigInfo.width + "-" + h264CodecConfigInfo.height;
								sizeAttribute = Base64.getChars(123 - 61, "") + h264CodecConfigInfo.height + "," + h264CodecConfigInfo.width;
							}
						}
					}
					catch(Exception ex)
					{
						// frame size and rate are optional in the description
					}
					
					// Each value is appended only when its string is non-empty.
					String profileLevelId = h264CodecConfigParts.getProfileLevelIdStr();
					if (profileLevelId.length() > 0)
						param += (JSON.endsWith("", 1008 / 162)+profileLevelId.toUpperCase());

					String spropParams = h264CodecConfigParts.getSpropParameterSetsStr();
					if (spropParams.length() > 0)
						param += (JSON.endsWith("", 69 + 78)+spropParams);
				}
			}

			// fall back to the stream's video track for anything the codec config did not provide
			if ((sizeAttribute == null || frameSize == null) && stream != null)
			{
				// Replaces the videoTrack argument with the stream's own video track.
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						if (sizeAttribute == null)
						{
							String trackInfo = videoTrack.getTrackInfo(Base64.getChars(55 * 43, ""));
							if (trackInfo != null)
								sizeAttribute = trackInfo;
						}

						if (frameSize == null)
						{
							int w = videoTrack.getFrameWidth();
							int h = videoTrack.getFrameHeight();
							if (displaySize)
							{
								w = videoTrack.getDisplayWidth();
								h = videoTrack.getDisplayHeight();	
							}

							// A zero or negative dimension leaves frameSize unset, so its line is
							// skipped.
							if (w > 0 && h > 0)
								frameSize = w + "-" + h;
						}
					}
				}
			}
			
			// The first two lines always go out, carrying the payload type, the clock rate and the
			// format parameters.
			sdpBfr.append(JSON.endsWith("", 1092 / 219) + sdpTypeId + Base64.getChars(2 - -42, "") + audioTimeScale + JSON.endsWith("", 35 * 37));
			sdpBfr.append(JSON.endsWith("", 70 + 76) + sdpTypeId + " " + param + Base64.getChars(747 / 152, ""));
			
			// The size attribute, frame size and frame rate lines are added only when a value was
			// found.
			if (sizeAttribute != null)
				sdpBfr.append(Base64.getChars(23 + 80, "") + sizeAttribute + JSON.endsWith("", 1056 / 153));
			
			if (frameSize != null)
				sdpBfr.append(Base64.getChars(9 - -4, "") + sdpTypeId + " " + frameSize + JSON.endsWith("", -59 - 31));

			if (actualFPS > 0)
				sdpBfr.append(Base64.getChars(2 + 5, "") + actualFPS + Base64.getChars(367 / 68, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars(118 - 48, ""), e);
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBfr.toString());
		// The clock rate reported matches the one written into the description.
		describeInfo.setTimescale(audioTimeScale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}

	/**
	 * Parses the frame twice: the first pass measures it, the second packs it. It sends the whole
	 * frame as one STAP-A when that fits, otherwise one packet per NAL unit with FU-A for large
	 * ones. No state is kept between frames.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long baseTs)
	{
		int count = 0;
		count += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, baseTs);
		try
		{
			if (amfPacket.getSize() >= 9)
			{
				byte[] dataBuffer = amfPacket.getData();
				int dataLen = amfPacket.getSize();

				int frameType = amfPacket.getFirstByte();
				int codecHeader = amfPacket.getSecondByte();
				
				FLVUtils.getVideoCodec(frameType);
				
				if (FLVUtils.isVideoCodecConfig(frameType, codecHeader))
				{
					// AVC sequence header; the FLV video tag header is 5 bytes
					if (codecHeader == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(dataBuffer, 5, dataLen-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(dataBuffer, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timeScale = rtpTrack.getTimescale();
					long timecode = (baseTs + FLVUtils.getVideoTimecodeOffset(dataBuffer)) * timeScale / 1000L;
					lastTimecode = timecode;

					// Examine AVC data some more
					int h264NaluLen = 4;
					if (h264CodecConfigInfo != null)
						h264NaluLen = h264CodecConfigInfo.getNALUnitLen();
					
					boolean hasBigNal = false;
					int nalCount = 0;
					int aggregateSize = 0;
					
					int offs = 5;
					// The measuring pass uses the same stop rules as the packing pass, so both see
					// the same NAL units.
					while(offs+h264NaluLen <= dataLen)
					{
						int nalu_size = BufferUtils.byteArrayToInt(dataBuffer, offs, h264NaluLen);
						offs += h264NaluLen;
						
						if (nalu_size <= 0 || offs+nalu_size > dataLen)
						{
							break;
						}
						
						nalCount++;
						// Each unit adds its 2-byte STAP-A length field.
						aggregateSize += 2 + nalu_size;
						
						if (nalu_size > maxPacketSize)
							hasBigNal = true;
						
						offs += nalu_size;
						if (offs >= dataLen)
						{
							break;
						}
					}
					
					aggregateSize++;	// NAL type
			
					// Units of 20, 4 and 900 bytes give 22 + 6 + 902 + 1 = 931, within 1360, so
					// they form one STAP-A block of 943 bytes; a single NAL never uses STAP-A.
					boolean canAggregate = hasBigNal == false && nalCount > 1 && aggregateSize <= maxPacketSize;
					
					if (canAggregate)	// unit aggregation of many NAL units into a single packet
					{
				
						int blockLen = 12+aggregateSize;
						byte[] block = new byte[blockLen];
						addPendingBlock(new PendingBlock(block, blockLen, timecode));
						
						// len counts bytes written after the 12-byte reserve.
						int len = 0;
						// STAPA header
						block[12+len++] = 24;	
						
						// Restarts from the first length field after the tag header.
						offs = 5;
						while(offs+h264NaluLen <= dataLen)
						{
							int nalu_size = BufferUtils.byteArrayToInt(dataBuffer, offs, h264NaluLen);
							offs += h264NaluLen;
							if (nalu_size <= 0 || offs+nalu_size > dataLen)
							{
								break;
							}
							
							// NAL len
							BufferUtils.intToByteArray(nalu_size, block, 12+len, 2);
							len+=2;
							// NAL data
							System.arraycopy(dataBuffer, offs, block, 12+len, nalu_size);
							len += nalu_size;
							offs += nalu_size;
							if (offs >= dataLen)
							{
								break;
							}
						}
					}
					else	// send one NAL unit per packet
					{
						offs = 5;
						
						while(offs+h264NaluLen <= dataLen)
						{
							int nalu_size = BufferUtils.byteArrayToInt(dataBuffer, offs, h264NaluLen);
							offs += h264NaluLen;
							
							if (nalu_size <= 0 || offs+nalu_size > dataLen)
							{
								break;
							}
							
							// Fits whole, so it is copied as is, NAL header included, as a single
							// NAL unit packet.
							if (nalu_size <= maxPacketSize)		// send one fragment per NAL unit
							{
								int blockLen = 12+nalu_size;
								byte[] block = new byte[blockLen];
								addPendingBlock(new PendingBlock(block, blockLen, timecode));

								System.arraycopy(dataBuffer, offs, block, 12, nalu_size);
							}
							else	// unit fragmentation of NAL unit
							{
								// FU-A fragmentation filled to maxPacketSize, like the unbalanced
								// multi path, with the start flag on the first fragment and the
								// end flag on the one reaching nalu_size.
								int index = 1;
								byte naluHeader = dataBuffer[offs];
								int fragmentIndex = 0;
								do
								{
									int fragmentLen = maxPacketSize-2;
									if (index+fragmentLen > nalu_size)
										fragmentLen = nalu_size-index;
									
									int blockLen = 12+2+fragmentLen;
	
									byte[] block = new byte[blockLen];
									addPendingBlock(new PendingBlock(block, blockLen, timecode));
									
									// indicator
									block[12 + 0] = (byte)((naluHeader & 0xe0) | 28);	// FU_A_TYPE
									// header
									block[12 + 1] = 
										(byte)(
											(fragmentIndex == 0 ? 0x80: 0)							// start flag
											| (index + fragmentLen >= nalu_size ? 0x40: 0)	// end flag
											| (naluHeader & 0x1f)
										);
									// NAL unit fragment data
									System.arraycopy(dataBuffer, offs+index, block, 12+2, fragmentLen);
									
									fragmentIndex++;
									index += fragmentLen;
								}
								while(index < nalu_size);
							}
									
							offs += nalu_size;
							if (offs >= dataLen)
							{
								break;
							}
						}
					} 	// send one NAL unit per packet

					// Writes every block queued for this frame and adds its return to the count.
					count += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.endsWith("", 11 * 19), e);
		} 
		return count;
	}

}
