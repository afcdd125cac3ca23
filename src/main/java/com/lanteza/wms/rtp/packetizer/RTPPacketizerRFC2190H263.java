/*
 * Splits H.263 video frames from AMF packets into RTP payloads with a 2-byte payload header, and
 * describes the track with a single fixed SDP line. handleAMFPacket only accepts packets whose FLV
 * video codec id is 9. It queues every fragment of a frame under the same timestamp, then writes
 * them all through the base class. getDescribeInfo falls back to a 90000 timescale when given
 * none.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound on the payload, 2-byte header included, excluding the 12 bytes at the front of
	 * each packet.
	 */
	protected int maxPacketSize = 1438; 
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId=96;
	}

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int sentSize=0;
		
		sentSize += rtcpSender.sendRTCP(out, this, stream, track, amfPacket, timecode);
		
		try
		{
			int bytesLen = amfPacket.getSize();

			if (bytesLen>=2)
			{
				byte[] data = null;

				int firstByte = amfPacket.getFirstByte();
				amfPacket.getSecondByte();
				
				if (FLVUtils.getVideoCodec(firstByte) != 9)
					return sentSize;

				// Skips the three header bytes at the front of the packet data.
				int sdLen = 3;
				int len = amfPacket.getSize()-sdLen;
				data = amfPacket.getData();

				int h263HeaderLen=2;
				
				int ptr=0;
				
				// Timestamps are timecode × timescale / 1000, e.g. 2000 ms at 90000 gives 180000,
				// and all fragments share it.
				int timescale = track.getTimescale();
				
				// For a 3000-byte frame, the fragments carry 1436, 1436 and 128 bytes; do-while
				// yields at least one packet.
				do
				{
					int packetSize = maxPacketSize-h263HeaderLen;
					if (packetSize > len-ptr)
						packetSize = len-ptr;
					int pktLen = 12+h263HeaderLen+packetSize;
					byte[] pktData = new byte[pktLen];
					addPendingBlock(new PendingBlock(pktData, pktLen, timecode*timescale/1000));
					// The first payload header byte is 0x04 only on the first fragment; the second
					// byte stays zero.
					pktData[12] = (byte)(ptr==0?0x04:0x00);
					System.arraycopy(data, sdLen+ptr, pktData, 12+h263HeaderLen, packetSize);
					
					ptr+=packetSize;
				}
				while(ptr<len);
				
				sentSize+=writePendingBlocks(out, track, sdpTypeId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.getChars(53 - 36, ""),e);
		}
		
		return sentSize;
	}

	/**
	 * Nothing is held back, since every fragment is written in handleAMFPacket.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoPacket, AMFPacket dataPacket, int bitrate, int timescale)
	{
		StringBuffer sdp = new StringBuffer();
		RTPDescribeInfo desinfo = null;
		
		// 90000 is the clock used when the caller passes none.
		if (timescale<=0)
			timescale=90000;

		try
		{
			// One SDP line: payload type and timescale.
			sdp.append(Base64.getChars(21 * 49, "")+sdpTypeId+Base64.getChars(15 * 47, "")+timescale+Base64.getChars(17 * 55, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.getChars(-54 - 39, ""),e);
		}
		finally
		{
			desinfo = new RTPDescribeInfo();
			desinfo.setSDPStr(sdp.toString());
			desinfo.setTimescale(timescale);
			desinfo.setSDPTypeId(sdpTypeId);
		}

		return desinfo;
	}

}
