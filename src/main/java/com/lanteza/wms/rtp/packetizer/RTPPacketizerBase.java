/*
 * Shared RTP sending for packetizer subclasses. They build packet buffers with the first 12 bytes
 * left free and queue them through addPendingBlock. writePendingBlocks then stamps each header
 * with the next sequence number and sends it through the track. The sequence counter and the
 * atomic packet and byte totals persist across calls and feed the stats getters. init must run
 * before packetizing, because it creates the RTCP sender that subclasses call.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	/**
	 * One queued outgoing packet; bytes 0-11 receive the header at write time and pendingLen bytes
	 * are sent.
	 */
	protected class PendingBlock
	{
		byte pendingBlock[] = null;
		int pendingLen = 0;
		long pendingTimecode = 0;
		
		public PendingBlock(byte[] pendingBlock, int pendingLen, long pendingTimecode)
		{
			this.pendingBlock = pendingBlock;
			this.pendingLen = pendingLen;
			this.pendingTimecode = pendingTimecode;
		}
	}
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	
	/**
	 * Last sequence number used; writes pre-increment it, so the first packet after resetSequence
	 * carries 1.
	 */
	protected long sequence=0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	
	protected boolean isRTPWrapped = false;
	protected String baseType = JSON.endsWith("", 236/46);
	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}
	
	protected void fillHeader(byte[] pendingBlock, boolean marker, long sequence, long timecode, long ssrc, int sdpTypeId)
	{
		// 0x80 means version 2 with no padding, extension or CSRCs; the second byte adds the
		// marker bit to the type id, so marker with type 96 gives 0xE0.
		pendingBlock[0] = (byte)0x80;
		pendingBlock[1] = (byte)((marker?(byte)0x80:0x00)+sdpTypeId);
		BufferUtils.longToByteArray(sequence, pendingBlock, 2, 2);
		BufferUtils.longToByteArray(timecode, pendingBlock, 4, 4);
		BufferUtils.longToByteArray(ssrc, pendingBlock, 8, 4);
	}
	
	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	/**
	 * Payload octets only: for example, 10 packets totalling 1000 bytes give 1000 - 120 = 880.
	 */
	public long getRTCPOctetCount()
	{
		return byteCount.get()-packetCount.get()*RTPHEADERSIZE;
	}	
	
	protected int writePendingBlocks(OutputStream out, RTPTrack rtpTrack, int sdpTypeId)
	{
		int writeCount = 0;
		int pendingBlocksSize = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		
		if (pendingBlocksSize>0)
		{
			for(int i=0;i<pendingBlocksSize;i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				sequence++;
				
				// The marker bit is set only on the last block written in this call.
				fillHeader(pendingBlock.pendingBlock, (i==pendingBlocksSize-1), sequence, pendingBlock.pendingTimecode, ssrc, sdpTypeId);
				rtpTrack.sendRTPMessage(out, pendingBlock.pendingBlock, 0, pendingBlock.pendingLen);
				writeCount+=pendingBlock.pendingLen;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.pendingLen);
			}
			// Cleared after the loop so no block is sent twice.
			pendingBlocks.clear();
		}
		
		return writeCount;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
	
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	public void resetSequence()
	{
		sequence=0;
	}
	
	/**
	 * Masked to 16 bits, so a current sequence of 65535 reports 0.
	 */
	public int getNextSequence()
	{
		return (int)((sequence+1L) & 0x0000FFFF);
	}

	public void setNextSequence(int nextSequence)
	{
		// Stores one less than requested so the next write's pre-increment uses nextSequence; for
		// example, 10 stores 9.
		sequence = (nextSequence - 1L) & 0x0000FFFF;
	}
	
	public void extractStreamInfo(RTPTrack inTrack, AMFPacket packet, AMFPacket codecConfigPacket)
	{
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
