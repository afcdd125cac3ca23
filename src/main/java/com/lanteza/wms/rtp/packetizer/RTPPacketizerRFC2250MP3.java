/*
 * Splits MP3 frames from AMF packets into RTP payloads, each with a 4-byte header whose last two
 * bytes give the fragment's byte offset within the frame. Payload type is 14. handleAMFPacket
 * takes the timescale from the track and queues all fragments of a frame under one timestamp
 * before writing them through the base class. getDescribeInfo decodes the 4 bytes after the
 * one-byte FLV header with the javazoom decoder to find the sample rate and channel count for the
 * SDP line.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on the payload, 4-byte header included, excluding the 12 bytes at the front of
	 * each packet.
	 */
	protected int maxPacketSize = 1360;
	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Only getDescribeInfo sets these; handleAMFPacket uses the track's timescale instead.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId=14;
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
				
				// Only packets with FLV audio codec id 2 are sent.
				if (FLVUtils.getAudioCodec(firstByte)!=2)
					return sentSize;

				// Skips the one FLV audio header byte.
				int sdLen = 1;
				int len = amfPacket.getSize()-sdLen;
				data = amfPacket.getData();
				
				int mp3HeaderLen=4;
				
				int ptr=0;
				
				int timescale = track.getTimescale();
				
				do
				{
					// For a 3000-byte frame, the fragments carry 1356, 1356 and 288 bytes at
					// offsets 0, 1356 and 2712.
					int packetSize = maxPacketSize-mp3HeaderLen;
					if (packetSize > len-ptr)
						packetSize = len-ptr;
					int pktLen = 12+mp3HeaderLen+packetSize;
					byte[] pktData = new byte[pktLen];
					
					addPendingBlock(new PendingBlock(pktData, pktLen, timecode*timescale/1000));
					
					// Writes the fragment offset into the last two header bytes, leaving the first
					// two zero.
					BufferUtils.intToByteArray(ptr, pktData, 12+mp3HeaderLen-2, 2);
					System.arraycopy(data, sdLen+ptr, pktData, 12+mp3HeaderLen, packetSize);
					
					ptr+=packetSize;
				}
				while(ptr<len);
				
				sentSize+=writePendingBlocks(out, track, sdpTypeId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars(48 - 5, ""),e);
		}
		return sentSize;
	}

	/**
	 * Nothing is buffered between calls.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoPacket, AMFPacket dataPacket, int bitrate, int timescale)
	{
		StringBuffer sdp = new StringBuffer();
		RTPDescribeInfo desinfo = null;
		
		// Reset, so a packet without a decodable header yields zero channels and the caller's
		// timescale.
		channels=0;
		this.timescale = timescale;

		try
		{
			// The packet passed as videoPacket is read here as an MP3 audio packet, skipping its
			// one-byte FLV header.
			if (videoPacket!=null)
			{
				byte[] data = null;
				byte[] head=null;

				int sdLen = 1;
				int len = videoPacket.getSize()-sdLen;
				data = videoPacket.getData();
						
				int mp3DataLen=4;
				
				int headSize=0;
				
				head = new byte[mp3DataLen];
				System.arraycopy(data, sdLen, head, 0, head.length);
				MP3HeaderData mp3Data = new MP3HeaderData();
				// A result of 0 means no frame header was found, and the defaults above are kept.
				headSize = MP3BufferedDecoder.syncHeader((byte)0, head, mp3Data);
				
				if (headSize!=0)
				{
					MP3BufferedDecoder.decodeHeader(headSize, 0, mp3Data);
					
					// A caller timescale above zero takes precedence over the header's frequency.
					if (this.timescale<=0)
						this.timescale = MP3BufferedDecoder.frequency(mp3Data);
					
					// channel count from the header mode: 3 is mono, the rest are two channels
					channels=0;
					// Any other mode value leaves channels at 0.
					switch(mp3Data.h_mode)
					{
						case 0:
							channels=2;
							break;
						case 1:
							channels=2;
							break;
						case 2:
							channels=2;
							break;
						case 3:
							channels=1;
							break;
					}
				}
			}

			// One SDP line: payload type and timescale/channels.
			sdp.append(JSON.endsWith("", 3 * 39)+sdpTypeId+JSON.endsWith("", 420 / 89)+this.timescale+"/"+channels+JSON.endsWith("", -10 + 114));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.endsWith("", 75 + 42),e);
		}
		finally
		{
			// Runs even after an exception, so a result is always returned.
			desinfo = new RTPDescribeInfo();
			desinfo.setSDPStr(sdp.toString());
			desinfo.setTimescale(this.timescale);
			desinfo.setChannels(channels);
			desinfo.setSDPTypeId(sdpTypeId);
		}

		return desinfo;
	}

}
