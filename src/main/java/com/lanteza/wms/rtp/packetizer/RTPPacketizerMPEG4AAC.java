/*
 * Turns AAC audio packets into RTP packets that carry AU headers. handleAMFPacket first sends
 * RTCP. On first need it reads the sample rate, channels and frame length from the stream's codec
 * config, then maps the millisecond time onto that clock. A frame too large for one packet is
 * split into fragments and sent at once. Smaller frames collect in pendingFragments until the
 * group count or size limit is reached; flushPendingFragments then packs them into one queued
 * block, and the base writePendingBlocks sends it. flushPackets sends a partial group, and
 * getDescribeInfo builds the SDP text and sets the same timescale and channel fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Size limit for AU section plus audio data, not counting the 12-byte RTP header.
	 */
	protected int maxPacketSize = 1360; 

	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Frames per grouped packet; may be replaced from stream properties on the first call.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP timestamp of the first frame in the current group, or -1 when the group is empty.
	 */
	protected long pendingTimecode = -1;

	/**
	 * Stays -1 until a codec config is decoded; audio frames are skipped while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;

	protected int lastAACSampleRate = -1;
	/**
	 * Last RTP timestamp assigned, used to chain successive frames by sampleCount.
	 */
	protected long lastAACTimecode = -1;

	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream out, IMediaStream inStream, RTPTrack rtpTrack, AMFPacket inPacket, long inTimecode)
    {
		int sendCount = 0;
		
		if (!inited)
		{
			if (inStream!=null)
			{
				WMSProperties properties = inStream.getProperties();
				if (properties!=null)
				{
					maxAudioGroupSize=properties.getPropertyInt(JSON.endsWith("", -9), maxAudioGroupSize);
				}
			}
			inited = true;
		}
		
		// send RCTP packet
		sendCount+=rtcpSender.sendRTCP(out, this, inStream, rtpTrack, inPacket, inTimecode);
    	
    	try
    	{
	    	// Needs the 2 leading header bytes plus some audio data.
	    	if (inPacket.getSize()>=4)
	    	{
	    		int audioCodec=inPacket.getFirstByte();
	    		inPacket.getSecondByte();
	    		FLVUtils.getAudioCodec(audioCodec);
    			// Codec-config packets are not sent as audio.
    			if (!FLVUtils.isAudioCodecConfig(inPacket))
    			{
    				// Runs on each frame until a usable config packet is found.
    				if (timescale<0)
    				{
    					AMFPacket configPacket = inStream.getAudioCodecConfigPacket(inTimecode);
    					if (configPacket!=null && configPacket.getSize()>=4)
    					{
    						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
    						if (aacFrame!=null)
    						{
    			    			timescale = aacFrame.getSampleRate();
    			    			channels = aacFrame.getChannels();
    		        			sampleCount = aacFrame.getSampleCount();
    						}
    					}
    				}
    				
					if (timescale>0)
					{
		    	    	// Converts milliseconds to the sample clock: 1000 ms at 44100 Hz gives
		    	    	// 44100.
		    	    	long timecode = Math.round((double)inTimecode*(double)timescale/1000.0);
	        			if (lastAACSampleRate==-1 || lastAACSampleRate!=timescale)
	        			{
	        				lastAACSampleRate = timescale;
	        				lastAACTimecode = Math.round((double)inTimecode*(double)lastAACSampleRate/1000.0);
	        			}
	        			else
	        			{
	        				long nextTC = lastAACTimecode+sampleCount;
	        				// If the chained timestamp is within 1 ms of the incoming time, it is
	        				// kept, so steps stay exactly sampleCount. For example, at 44100 Hz
	        				// with 1024 samples, 44100 chains to 45124, about 1023 ms, which is
	        				// accepted for an input of 1023 or 1024.
	        				if ((int)Math.abs(Math.round((double)nextTC*1000.0/(double)lastAACSampleRate)-inTimecode)<=1)
	        				{
			    		    	timecode=nextTC;
			    		    	lastAACTimecode = timecode;
	        				}
	        				else
	        				{
	        					// Resynchronizes the chain, and this frame keeps the directly
	        					// computed timestamp.
	        					lastAACTimecode = Math.round((double)inTimecode*(double)lastAACSampleRate/1000.0);
	        				}
	        			}
	        			
    	    	    	byte[] inarray = inPacket.getData();
    					int inpos=2; // skip past codec information
    					int incount=inPacket.getSize()-inpos;

    					// Frame size in bits, written into every fragment's AU header; a 2000-byte
    					// frame gives 16000.
    					int outBits = incount*8; // bits
    					
    					// Adds 2 bytes of AU-headers-length and one 2-byte AU header.
    					int outLen = 4+incount;
		    	    		       		
    					// Flushes the current group first so frames stay in order ahead of the
    					// fragments.
    					if (outLen>maxPacketSize)
	    	    		{
    						flushPendingFragments(out, pendingCount, pendingSize, pendingTimecode);
    						sendCount+=writePendingBlocks(out, rtpTrack, sdpTypeId); // send any packetized blocks
    			    		pendingCount = 0;
    			    		pendingSize = 0;
    			    		pendingTimecode = -1;
    			    		
	    	    			// Payload room per fragment after the 4 AU bytes: 1356 with the
	    	    			// default limit.
	    	    			int fragmentSize = maxPacketSize - 2 - 2;
    						// Rounds up, then spreads bytes evenly: a 3000-byte frame gives 3
    						// fragments of 1000 bytes.
    						int fragmentCount = incount/fragmentSize+(((incount%fragmentSize)>0)?1:0);
    						int avgFragmentSize = incount/fragmentCount+(((incount%fragmentCount)>0)?1:0);
    						int fillInSize = 0;
    						int i=0;
    				    	int outInPos=0;
    						
    				    	do
    						{	
    				    		outInPos=fillInSize;

    				    		fragmentSize = avgFragmentSize;
    				    		// The last fragment takes only what remains.
    				    		if (fillInSize+fragmentSize>incount)
    				    			fragmentSize=incount-fillInSize;
    			    			fillInSize+=fragmentSize;
    			    			
    			    			// 12 header bytes, 4 AU bytes and the data; the timestamp here
    			    			// uses integer division rather than the chained value.
    			    			int pendingBlockSize = 12 + 4 + fragmentSize; 

	    	    				byte[] pendingBlock = new byte[pendingBlockSize];
		    					PendingBlock pb = new PendingBlock(pendingBlock, pendingBlockSize, (inTimecode*timescale)/1000L);
		    					addPendingBlock(pb);

		    					int optr = 12;

		    					// AU-headers-length
		    					BufferUtils.intToByteArray(16, pendingBlock, optr, 2);optr+=2;

		    					// AU-header
		    					BufferUtils.intToByteArray(outBits, pendingBlock, optr, 2);optr+=2;

		    					System.arraycopy(inarray, inpos+outInPos, pendingBlock, optr, fragmentSize);
		    					
		    					i++;
    						} while(fillInSize<incount);

    						// All fragments go out together, so only the last carries the marker.
    						sendCount+=writePendingBlocks(out, rtpTrack, sdpTypeId);
	    	    		}
    					else
    					{
        					// Size if this frame joined the group: 2 bytes of headers-length, 2
        					// per AU, and the data. With 3 pending frames totalling 1200 bytes
        					// plus 200 more, that is 2 + 8 + 1400 = 1410, over 1360, so the group
        					// is flushed first.
        					int wouldBeSize = 2 + 2*(pendingCount+1) + (pendingSize+incount);

        					// time to send
        					if (pendingCount>=maxAudioGroupSize || wouldBeSize>maxPacketSize)
        					{
        						flushPendingFragments(out, pendingCount, pendingSize, pendingTimecode);
        						sendCount+=writePendingBlocks(out, rtpTrack, sdpTypeId);
    				    		pendingCount = 0;
    				    		pendingSize = 0;
    				    		pendingTimecode = -1;
        					}
	    		    		pendingFragments.add(new PacketFragment(inarray, inpos, incount));
	    		    		pendingCount++;
	    		    		pendingSize+=incount;
	    		    		
	        				// The group's timestamp comes from its first frame.
	        				if (pendingTimecode<0)
	    		    			pendingTimecode = timecode;
        				}
					}
    			}
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars(31*37, ""), e);
    	}
    	
    	return sendCount;
    }
	
	/**
	 * The parameters shadow the same-named fields; callers pass the fields and reset them
	 * afterwards.
	 */
	private final void flushPendingFragments(OutputStream out, int pendingCount, int pendingSize, long pendingTimecode)
	{
		int sendCount = pendingFragments.size();
		if (sendCount>0)
		{
			// 12 header bytes, 2 bytes of headers-length, 2 per AU header, then the data.
			int pendingBlockSize = 12 + 2 + 2*pendingCount + pendingSize; 
			byte[] pendingBlock = new byte[pendingBlockSize];
			PendingBlock pb = new PendingBlock(pendingBlock, pendingBlockSize, pendingTimecode);
			addPendingBlock(pb);
			
			// optr counts from byte 12; the headers-length is in bits, so 3 frames give 2*3*8 =
			// 48.
			int optr = 0;
			
			// AU-headers-length
			BufferUtils.intToByteArray(2*pendingCount<<3, pendingBlock, 12+optr, 2);optr+=2;
			for(int i=0;i<sendCount;i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				// Each AU header is the frame size shifted left 3 bits: 300 bytes gives 2400.
				BufferUtils.intToByteArray(fragment.getLen()<<3, pendingBlock, 12+optr, 2);optr+=2;
			}
				
			for(int i=0;i<sendCount;i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), pendingBlock, 12+optr, fragment.getLen());
				optr += fragment.getLen();
			}						    				
			pendingFragments.clear();
		}
	}
	
	/**
	 * Does nothing when no frames are waiting.
	 */
	public int flushPackets(OutputStream out, IMediaStream inStream, RTPTrack rtpTrack)
	{
		int sendCount = 0;
		if (pendingCount>0)
		{
			flushPendingFragments(out, pendingCount, pendingSize, pendingTimecode);
			sendCount += writePendingBlocks(out, rtpTrack, sdpTypeId); // send any packetized blocks
			pendingCount = 0;
    		pendingSize = 0;
    		pendingTimecode = -1;
		}
		
		return sendCount;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream inStream, AMFPacket sMData, AMFPacket firstAACPacket, int maxPacketSize, int baseTimescale)
	{
		StringBuffer infoStr = new StringBuffer();
		
		// Also sets the timescale used by handleAMFPacket; a positive value there skips its config
		// lookup.
		channels = 0;
		timescale = baseTimescale;
				
		try
		{
			long timecode = 0;
			
			if (sMData!=null)
				timecode = sMData.getAbsTimecode();
			
			// A single zero byte is what gets hex-encoded when there is no usable config packet.
			byte[] aacinfo = new byte[1];
			if (firstAACPacket!=null && firstAACPacket.getSize()>=4)
			{
				// Drops the 2 leading header bytes, leaving only the config bytes for decoding and
				// hex output.
				aacinfo = new byte[firstAACPacket.getSize()-2];
				System.arraycopy(firstAACPacket.getData(), 2, aacinfo, 0, aacinfo.length);

				AACFrame decodedAAC = AACUtils.decodeAACCodecConfig(aacinfo, 0);
				if (decodedAAC!=null)
				{
					// A positive baseTimescale takes precedence over the decoded sample rate.
					if (timescale<=0)
						timescale = decodedAAC.getSampleRate();
					
					channels = decodedAAC.getChannels();
				}
			}

			// write frame info
			infoStr.append(Base64.getChars(19 + 79, "")+this.sdpTypeId+Base64.getChars(104-65, "")+timescale+"/"+channels+Base64.getChars(106-39, ""));
			// The text combines the type id, timescale/channels and the hex-encoded config.
			infoStr.append(Base64.getChars(3-24, "")+this.sdpTypeId+Base64.getChars(53*45, "")+BufferUtils.encodeHexString(aacinfo)+JSON.endsWith("", 418/85));
		}
		catch(Exception e)
		{
    		// After a failure, the text built so far and the current fields are still returned.
    		WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars(460/104, ""),e);
		}
		
		RTPDescribeInfo result = new RTPDescribeInfo();
		result.setSDPStr(infoStr.toString());
		result.setTimescale(timescale);
		result.setChannels(channels);
		result.setSDPTypeId(sdpTypeId);

		return result;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
