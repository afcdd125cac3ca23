/*
 * Contract for turning AMF media packets into RTP for one track. It also reports the SDP
 * description, sequence state and the counters that RTCP needs. RTPPacketizerRTCPSender puts
 * getPacketCount and getRTCPOctetCount into its sender reports.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long baseTimecode);

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track);

	/**
	 * Returns an RTPDescribeInfo: payload type, SDP attribute lines, clock rate and channel count.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int videoTimescale, int audioTimescale);

	public void extractStreamInfo(RTPTrack track, AMFPacket packet, AMFPacket codecConfigPacket);

	public void setRTPWrapped(boolean isRTPWrapped);

	public void setSDPTypeId(int sdpTypeId);

	/**
	 * The sequence getter and setter let the next RTP sequence number be read and carried over.
	 */
	public int getNextSequence();

	public void setNextSequence(int nextSequence);

	public long getPacketCount();

	public long getRTCPOctetCount();
}
