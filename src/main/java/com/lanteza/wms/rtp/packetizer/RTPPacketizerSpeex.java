/*
 * Packs Speex audio (FLV audio codec id 11) into RTP blocks and describes it in SDP.
 * handleAMFPacket sends RTCP, then cuts the payload after the first byte into chunks of at most
 * maxPacketSize bytes. It pads each chunk to a multiple of 4, queues the chunks and writes them
 * together. getDescribeInfo stores the clock rate and channel count it reports in this instance's
 * fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;
	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		sdpTypeId = 96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream receiver, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long ts)
	{
		int nbytes = 0;
    	nbytes += rtcpSender.sendRTCP(receiver, this, stream, track, amfPacket, ts);
    	
		try
		{
			if (amfPacket.getSize() >= 2 && FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 11)
			{
				byte[] amfData = amfPacket.getData();
				int offset = 1;
				int packetSize = amfPacket.getSize() - offset;

				int timeDivider = track.getTimescale();

				int packetOffset = 0;

				// fragment with padding
				do
				{
					// A 3000-byte payload is cut into 1438, 1438 and 124 bytes. The do-while
					// always emits at least one chunk, since a size of at least 2 leaves 1 byte or
					// more.
					int packetLen = maxPacketSize;
					if (packetLen > packetSize-packetOffset)
					{
						packetLen = packetSize-packetOffset;
					}

					int padding = 0;
					
					// Padding rounds each chunk up to a multiple of 4: a 41-byte chunk gets 3
					// bytes, 0x7F then two 0xFF, giving a 56-byte block.
					if (packetLen%4 > 0)
						padding = 4 - packetLen%4;

					int totalLen = 12 + packetLen + padding;
					byte[] aOutData = new byte[totalLen];

					// All chunks of one packet share its timecode, converted from milliseconds to
					// the track rate: ts 500 at 16000 gives 8000.
					long timecode = (ts*timeDivider)/1000L;
					PendingBlock pendingBlock = new PendingBlock(aOutData, totalLen, timecode);
					this.addPendingBlock(pendingBlock);
					
					System.arraycopy(amfData, offset+packetOffset, aOutData, 12, packetLen);


					for (int z = 0; z < padding; z++)
					{
						int z1 = 0xFF;
						if (z == 0)
							z1 = 0x7F;
						
						aOutData[12+packetLen+z] = (byte)z1;
					}
					
					packetOffset += packetLen;
				}
				while (packetOffset < packetSize);

				nbytes += this.writePendingBlocks(receiver, track, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.endsWith("", (22+113)), e);
		}
		
    	return nbytes;
	}

	@Override
	public int flushPackets(OutputStream receiver, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int width, int sampleRate)
	{
		StringBuffer sb = new StringBuffer();
		// Defaults are 1 channel and the given sample rate; 16000 replaces a non-positive rate
		// only when audioPacket is present.
		channels = 1;
		timescale = sampleRate;
		
		try
		{
			if (audioPacket != null)
			{
				byte[] audioData = audioPacket.getData();
				int offset = 1;
				int audioSize = audioPacket.getSize() - offset;
				
				if (timescale <= 0)
					timescale = 16000;
				
				// Bit 0 of the first audio byte marks stereo and sets 2 channels.
				if ((audioData[0] & 1) == 1)
					channels = 2;

			}
			sb.append(JSON.endsWith("", (90-16)) + sdpTypeId +Base64.getChars(336/49, "")+timescale+"/"+channels+JSON.endsWith("",(-35-(-31))));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.endsWith("", (63*63)), e);
		}
		// The info is returned even after an exception, with whatever SDP text was built.
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sb.toString());
		info.setTimescale(timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);		
		return info;
	}
}
