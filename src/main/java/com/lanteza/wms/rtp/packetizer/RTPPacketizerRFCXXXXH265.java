/*
 * Turns H.265 video packets, carried as length-prefixed NAL units after 5 leading bytes, into RTP
 * payloads and builds the matching SDP description. handleAMFPacket reads a stream property once
 * and passes each packet to handleAMFPacketSingleOptimization. That method sends RTCP and stores
 * the decoder configuration from a sequence header. For each frame it either packs all NAL units
 * into one aggregation packet or sends each unit alone, splitting oversized ones into
 * fragmentation units. Blocks are queued with addPendingBlock and written together at the end of
 * the frame, and the stored configuration sets the length-field size used for later frames.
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
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFCXXXXH265 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final Class<RTPPacketizerRFCXXXXH265> CLASS = RTPPacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Type 0x30 (48) is the value the aggregation header writes as 0x6000, since 48 << 9 = 0x6000;
	 * 0x31 (49) is the type written into the fragmentation payload header.
	 */
	public static final int PAYLOADHEADERTYPE_MULTI = 0x30;
	public static final int PAYLOADHEADERTYPE_FRAG = 0x31;

	/**
	 * Bounds the payload after the 12-byte header: a lone NAL unit may be up to 1360 bytes, a
	 * fragment carries 2 + 1 + 1357 = 1360 bytes, and aggregation is used only when its payload
	 * also fits.
	 */
	protected int maxPacketSize = 1360;
	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    
    protected boolean isBalanced = true;
    protected int pendingCount = 0;
    protected int pendingSize = 0;
	/**
	 * Timecode of the last frame in track timescale units; it stays -1 until a frame has been
	 * handled.
	 */
	protected long lastTimecode = -1L;
	
	protected boolean singleOptimization = true;

	/**
	 * Guards the one-time property read in handleAMFPacket so it runs only on the first packet.
	 */
	protected boolean inited = false;
	
	protected H265CodecConfigParts h265CodecConfigPart = null;
	/**
	 * Replaced by each sequence header with packet type 0; while it is null, NAL length prefixes
	 * are taken as 4 bytes.
	 */
	protected H265CodecConfigInfo h265CodecConfigInfo = null;
    
	public RTPPacketizerRFCXXXXH265()
	{
		// 97 lies in the dynamic RTP payload type range 96-127 and is reported as the SDP payload
		// type.
		sdpTypeId = 97;
	}
	
	@Override
	public int handleAMFPacket(OutputStream receiver, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long ts)
	{
		if (inited == false)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					// Reads a boolean stream property and keeps the current value when the
					// property is absent.
					this.singleOptimization = props.getPropertyBoolean(JSON.endsWith(CLASSNAME, (12 + 59)), this.singleOptimization);
				}
			}
			inited = true;
		}

		return handleAMFPacketSingleOptimization(receiver, stream, track, amfPacket, ts);
	}
	
    public int handleAMFPacketSingleOptimization(OutputStream receiver, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long ts)
    {
		int nbytes = 0;
		// RTCP goes out before the payload, and its byte count is included even when the packet is
		// then skipped as too short.
		nbytes += rtcpSender.sendRTCP(receiver, this, stream, track, amfPacket, ts);
    	
		try
		{
			// Shorter packets cannot hold the 5 leading bytes plus a 4-byte length field, so they
			// produce no RTP data.
			if (amfPacket.getSize() >= 9)
			{
		        byte[] amfData = amfPacket.getData();
		        int amfPacketSize = amfPacket.getSize();
		        int byte0 = amfPacket.getFirstByte();
		        int byte1 = amfPacket.getSecondByte();
		        
		        FLVUtils.getVideoCodec(byte0);
		        if (FLVUtils.isVideoCodecConfig(byte0, byte1))
		        {
					// Packet type 0 is the sequence header: its configuration record starts at
					// offset 5 and replaces any earlier one.
					if (byte1 == 0)
					{
						H265CodecConfigParts h265CodecConfigPart = H265Utils.breakApartHVCC(amfData, 5, amfPacketSize - 5);
						H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(amfData, 5);
						
						this.h265CodecConfigPart = h265CodecConfigPart;
						this.h265CodecConfigInfo = h265CodecConfigInfo;
					}		        	
		        }
				else if (FLVUtils.isVideoCodecConfig(amfPacket))
				{
				}
		        else // is video frame
		        {
		        	int timecodeDivider = track.getTimescale();
		        	
	            	// Adds the frame's timecode offset, then scales milliseconds to the track
	            	// timescale. For example, ts 1000 plus offset 40 at 90000 gives 1040 * 90000 /
	            	// 1000 = 93600.
	            	long frameTimecode = ts + FLVUtils.getVideoTimecodeOffset(amfData);
	            	frameTimecode = frameTimecode * (long)timecodeDivider/1000;
	            	this.lastTimecode = frameTimecode;
	            	
	            	int unitsCount = 0;
	            	int unitsSize = 0;
	            	boolean bCanAggregate = true;
	            	
	            	// Width of the length prefix before each NAL unit, taken from the decoded
	            	// configuration once one has been seen.
	            	int nalUnitLenSize = 4;
		            
	            	if (h265CodecConfigInfo != null)
	            		nalUnitLenSize = h265CodecConfigInfo.getNALUnitLen();
	            	
	            	// ff, lid and tid gather, across all NAL units, whether any F bit is set and
	            	// the lowest layer id and temporal id; they become the aggregation packet's
	            	// own header.
	            	boolean ff = false;
	            	int lid = Integer.MAX_VALUE;
	            	int tid= Integer.MAX_VALUE;
	            	
	            	//  check if we can aggregate, fallback to single packets if it's too large for aggregation
	            	int offset = 5;
	            	// This first pass only measures the units. Each step reads a length prefix and
	            	// a 2-byte NAL header, and it stops at a zero, negative or overrunning length,
	            	// so a truncated tail is ignored.
	            	while (offset+nalUnitLenSize <= amfPacketSize)
		            {
		            	int nalUnitLen = BufferUtils.byteArrayToInt(amfData, offset, nalUnitLenSize);
		            	
		            	offset += nalUnitLenSize;
		            	
		            	if (nalUnitLen <= 0 || offset+nalUnitLen > amfPacketSize)
	                    	break;
		            	
		            	int unitData = BufferUtils.byteArrayToInt(amfData, offset, 2);
		            	// The 2-byte header splits into F (bit 15), type (bits 9-14), layer id
		            	// (bits 3-8) and temporal id (bits 0-2).
		            	int F = (unitData >> 15 & 1) == 1 ? 1 : 0;
		            	int layerid = (unitData >> 3 & 0x3F);
		            	int tlay = (unitData & 7);
		            	if (F != 0)
		            		ff = true;
		            	if (layerid < lid)
		            		lid = layerid;
		            	if (tlay < tid)
		            		tid = tlay;
	            		
	                    unitsCount++;
	                    // add 2 bytes per nal unit for multiple packettype
	            		unitsSize += 2+nalUnitLen;
	                    
	                    if (nalUnitLen > this.maxPacketSize)
	                    	bCanAggregate = false;
	                    
	                    offset += nalUnitLen;
	                    if (offset >= amfPacketSize)
	                    	break;
		            }

	            	unitsSize += 2; // payload header of the aggregation packet
	                // Single-unit mode is chosen when any NAL unit exceeds maxPacketSize, when
	                // there is at most one unit, or when the combined aggregation payload would be
	                // too large.
	                if (bCanAggregate == false || unitsCount <= 1 || unitsSize > this.maxPacketSize)
	                {
	                	// handle single
	                	
						offset = 5;
		            	// This second pass repeats the first pass's length parsing and stop
		            	// conditions, so both passes see the same units.
		            	while (offset+nalUnitLenSize <= amfPacketSize)
			            {
			            	int nalUnitLen = BufferUtils.byteArrayToInt(amfData, offset, nalUnitLenSize);
			            	offset += nalUnitLenSize;
			            	
			            	if (nalUnitLen <= 0 || offset+nalUnitLen > amfPacketSize)
		                    	break;
			            	
			            	boolean comfortablefit = true;
			            	
			                if (nalUnitLen > this.maxPacketSize)
			                {                	
			                    comfortablefit = false;
			                }

			                if (comfortablefit)
			                {
			                    // The NAL unit, header included, is copied unchanged after 12
			                    // bytes that are left unwritten here, the size of a fixed RTP
			                    // header.
			                    byte[] outData = new byte[12 + nalUnitLen];
	
			                    int totalsize = 12+nalUnitLen;
			                    this.addPendingBlock(new PendingBlock(outData, totalsize, frameTimecode));
	
			                    System.arraycopy(amfData, offset, outData, 12, nalUnitLen);
			                }
			                else
			                {
			                	// split into fragmentation units

			                	int packetpos = 0;
			                	
			                	// The original 2-byte NAL header is read and skipped; its type
			                	// moves into the FU header, and its other bits stay in the payload
			                	// header.
			                	int unitData = BufferUtils.byteArrayToInt(amfData, offset+packetpos, 2);
			                	
			                	packetpos += 2;
			                	
			    				int nUnitType = 49;
			    				int type = (unitData >> 9) & 0x3F;

			    				// Mask 0x7E00 clears bits 9-14, so only the type becomes 49 while
			    				// F, layer id and temporal id are kept.
			    				unitData = (unitData & ~0x7E00) | (nUnitType << 9);
			    				int fragmentIndex = 0;
			    				while (packetpos < nalUnitLen)
			    				{
			                    	// Each fragment carries up to maxPacketSize - 3 bytes, leaving
			                    	// room for the 2-byte payload header and the 1-byte FU header.
			                    	// A 3000-byte unit starting at position 2 yields 1357, 1357
			                    	// and 284 bytes.
			                    	int fupayloadsize = maxPacketSize - 3;
			                    	if (packetpos + fupayloadsize > nalUnitLen)
			                    		fupayloadsize = nalUnitLen - packetpos;
			                    	
			                    	int totalsize = 12+3+fupayloadsize;
			                    	
			                    	byte[] fraTmp = new byte[totalsize];
			                    	this.addPendingBlock(new PendingBlock(fraTmp, totalsize, frameTimecode));

			    					BufferUtils.intToByteArray(unitData, fraTmp, 12, 2);								                    	
			                    	
			    					// The FU header holds the original type in its low 6 bits,
			    					// with 0x80 on the first fragment and 0x40 on the fragment
			    					// that reaches the end of the unit.
			    					int fuHeader = (type)&0x3F;
			    					if (fragmentIndex == 0)
			    						fuHeader |= 0x80;
			    					if (packetpos + fupayloadsize >= nalUnitLen)
			    						fuHeader |= 0x40;

				                    fraTmp[12+2] = (byte)fuHeader;

				                    System.arraycopy(amfData, offset+packetpos, fraTmp, 12+3, fupayloadsize);
			    					
				                    fragmentIndex++;
			    	                packetpos += fupayloadsize;
			    				}
			                }

			                offset += nalUnitLen;
			            	if (offset >= amfPacketSize)
		                    	break;
			            }
	                }
	                else
	                {
	                	// handle multiple (aggregation)
	                	
	                    // create aggregation packet header
	                	int totalsize = 12+unitsSize;
	                    byte[] fuaTmp = new byte[totalsize];
	                    this.addPendingBlock(new PendingBlock(fuaTmp, totalsize, frameTimecode));

	                    int packetpos = 0;
	                    // 0x6000 places type 48 (48 << 9) in the type bits; the F bit, lowest
	                    // layer id and lowest temporal id from the first pass are ORed in.
	                    int unitData = 0x6000;
	                    
	                    if (ff)
	                    	unitData |= (1 << 15);
	                    
	                    unitData |= (lid << 3) | tid;
	                    BufferUtils.intToByteArray(unitData, fuaTmp, 12+packetpos, 2);								                    	
	                    packetpos+=2;

						offset = 5;
				    	while (offset+nalUnitLenSize <= amfPacketSize)
			            {
			            	int nalUnitLen = BufferUtils.byteArrayToInt(amfData, offset, nalUnitLenSize);
			            	offset += nalUnitLenSize;
			            	
			            	if (nalUnitLen <= 0 || offset+nalUnitLen > amfPacketSize)
		                    	break;

		                    // Each unit is written as a 2-byte size followed by its bytes, header
		                    // included, matching the 2 + nalUnitLen counted into unitsSize.
		                    BufferUtils.intToByteArray(nalUnitLen, fuaTmp, 12+packetpos, 2);
		                    packetpos+=2;
		                    
		                    System.arraycopy(amfData, offset, fuaTmp, 12+packetpos, nalUnitLen);							                    	
		                    packetpos += nalUnitLen;

		                    offset += nalUnitLen;
				    		if (offset >= amfPacketSize)
		                    	break;
			            }
	                }
	                
		        	// All blocks queued for this frame, whichever mode built them, are written in
		        	// one call, and that call's byte count is added to the total.
		        	nbytes += writePendingBlocks(receiver, track, sdpTypeId);		        	
		        }            
			}
		}
		catch (Exception e)
		{
			// Any exception is logged, and the bytes counted so far, including RTCP, are still
			// returned.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(21 - 9, ""), e);
		}
		
    	return nbytes;
    }

	@Override
	public int flushPackets(OutputStream receiver, IMediaStream stream, RTPTrack track)
	{
		// Returns 0 without writing; handleAMFPacket writes each frame's blocks before it returns.
		return 0;
	}

	/**
	 * Builds SDP lines from the payload type, the clock rate, a parameter string assembled from
	 * the HVCC record in videoPacket, and optional size and frame-rate values. Any size missing
	 * from the record falls back to the stream's video track.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int width, int timescale)
	{
		StringBuffer sb = new StringBuffer();
		int timecodeDivider = timescale;
		// A non-positive timescale falls back to 90000, which is also the value reported in the
		// returned info.
		if (timecodeDivider <= 0)
			timecodeDivider = 90000;
		String sprop = "";
		
		try
		{
			String size1 = null;
			String size2 = null;
			double frameRate = 0;
		
			boolean injectDisplaySize = false;
			// Whether to use display or coded frame dimensions comes from the application's RTP
			// properties; it stays false when any link in that chain is null.
			if (track != null)
			{
				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						injectDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(JSON.endsWith(CLASSNAME, (619/140)), injectDisplaySize);
				}
			}
			
			long initialTimecode = (audioPacket == null) ? 0 : audioPacket.getAbsTimecode();
	
	        // Video Codec initialization data
			if (videoPacket != null && videoPacket.getSize() >= 7)
	        {
				int offset = 5;
				H265CodecConfigParts parts = H265Utils.breakApartHVCC(videoPacket.getData(), offset, videoPacket.getSize() - offset);
	        	if (parts != null)
				{
	        		try
					{
	        			H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(videoPacket.getData(), offset);

	        			if (h265CodecConfigInfo != null)
	        			{
	        				frameRate = h265CodecConfigInfo.frameRate;

	        				// Size strings use either the display or the coded frame dimensions,
	        				// and size2 lists height before width.
	        				if (injectDisplaySize)
	        				{
		        				size1 = h265CodecConfigInfo.displayWidth + "-" + h265CodecConfigInfo.displayHeight;
		        				size2 = Base64.getChars(12 + 84, CLASSNAME) + h265CodecConfigInfo.displayHeight + "," + h265CodecConfigInfo.displayWidth;
	        				}
	        				else
	        				{
		        				size1 = h265CodecConfigInfo.getFrameWidth() + "-" + h265CodecConfigInfo.getFrameHeight();
		        				size2 = Base64.getChars(-64 + 117, CLASSNAME) + h265CodecConfigInfo.getFrameHeight() + "," + h265CodecConfigInfo.getFrameWidth();
	        				}
	        				
	        				// Profile space, profile id, tier and level are appended to sprop,
	        				// each after its own separator string.
	        				sprop += Base64.getChars(13 * 41, CLASSNAME) + h265CodecConfigInfo.getProfileSpace(-1);
	        				sprop += JSON.endsWith(CLASSNAME, (29 * 63)) + h265CodecConfigInfo.getProfileId(-1);
	        				sprop += JSON.endsWith(CLASSNAME, (3 * 43)) + h265CodecConfigInfo.getTierFlag(-1);
	        				sprop += JSON.endsWith(CLASSNAME, (43 - -46)) + h265CodecConfigInfo.getLevelId(-1);
	        				int[] interopConstraints = h265CodecConfigInfo.getInteropConstraints(-1);
	        				sprop += Base64.getChars(4 + 20, CLASSNAME);
	        				for (int i = 0; i < interopConstraints.length; i++)
	        				{
	        					// Only the low byte of each entry is printed, as lowercase hex.
	        					String v = Integer.toHexString(interopConstraints[i] & 0xFF);
	        					if (v.length() < 2)
	        						v = "" + v;
	        					sprop += v;
	        				}

	        				int[] profileCompatibilityFlag = h265CodecConfigInfo.getProfileCompatibilityFlag(-1);
	        				sprop += Base64.getChars(75 + 26, CLASSNAME);
	        				for (int i = 0; i < profileCompatibilityFlag.length; i++)
	        				{
	        					String v = Integer.toHexString(profileCompatibilityFlag[i] & 0xFF);
	        					if (v.length() < 2)
	        						v = "" + v;
	        					sprop += v;
	        				}
	        			}
					}
	        		catch (Exception e)
					{

					}

	        		
        			// A failure while decoding the record is swallowed above, so the VPS, SPS and
        			// PPS strings are still appended; each is skipped when empty.
        			String vsprop = parts.getSpropVPS();
        			if (vsprop.length() > 0)
        			{
            			sprop += Base64.getChars(224 / 66, CLASSNAME) + vsprop;
        			}
        			
	        		String sps = parts.getSpropSPS();
	        		if (sps.length() > 0)
	        		{
            			sprop += Base64.getChars(606 / 134, CLASSNAME) + sps;
	        		}
	        		
	        		String pps = parts.getSpropPPS();
	        		if (pps.length() > 0)
	        		{
            			sprop += Base64.getChars(336 / 72, CLASSNAME) + pps;
	        		}
				}
	        }

        	// Sizes missing from the record are taken from the stream's video track. size1 needs
        	// both dimensions positive: 1280 and 720 give 1280-720.
        	if ((size2 == null || size1 == null) && stream != null)
        	{
        		RTPStream rtpStream = stream.getRTPStream();
        		if (rtpStream != null)
        		{
        			RTPTrack videoTrack = rtpStream.getVideoTrack();
        			if (videoTrack != null)
        			{
        				if (size2 == null)
        				{
        					String sizeProp = videoTrack.getTrackInfo(Base64.getChars(58 - -61, CLASSNAME));
        					if (sizeProp != null)
        						size2 = sizeProp;
        				}

        				if (size1 == null)
        				{
        					int vNumerator = videoTrack.getFrameWidth();
        					int vDenominator = videoTrack.getFrameHeight();
        					if (injectDisplaySize)
        					{
        						vNumerator = videoTrack.getDisplayWidth();
        						vDenominator = videoTrack.getDisplayHeight();
        					}
        					
        					if (vNumerator > 0 && vDenominator > 0)
        						size1 = vNumerator + "-" + vDenominator;
        				}
        			}
        		}
        	}

        	if (sprop.startsWith(CLASSNAME))
        		sprop = sprop.substring(1);

        	int a_pt = this.sdpTypeId;
        	// The first line pairs the payload type with the clock rate, and the second carries
        	// the assembled sprop string for the same payload type.
        	sb.append(JSON.endsWith(CLASSNAME, (758 / 111)) + a_pt + Base64.getChars(39 * 41, CLASSNAME) + timecodeDivider + JSON.endsWith(CLASSNAME, (19 * 61)));
        	sb.append(Base64.getChars(55 * 33, CLASSNAME) + a_pt + " " + sprop + JSON.endsWith(CLASSNAME, (-1 - -58)));
        	
        	// Size and frame-rate lines are appended only when a value was found, so a call
        	// without packets still yields the first two lines.
        	if (size2 != null)
        		sb.append(JSON.endsWith(CLASSNAME, (1144 / 184)) + size2 + JSON.endsWith(CLASSNAME, (54 - 27)));

        	if (size1 != null)
        		sb.append(Base64.getChars(-9 - 9, CLASSNAME) + a_pt + " " + size1 + JSON.endsWith(CLASSNAME, (29 * 37)));

        	if (frameRate > 0)
        		sb.append(Base64.getChars(-49 - 28, CLASSNAME) + frameRate + Base64.getChars(45 - 18, CLASSNAME));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(72 + 113, CLASSNAME), e);
		}
		// The info is returned even after an exception, carrying whatever text was built plus the
		// timescale and payload type.
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sb.toString());
		info.setTimescale(timecodeDivider);
		info.setSDPTypeId(this.sdpTypeId);

		return info;
	}

}
