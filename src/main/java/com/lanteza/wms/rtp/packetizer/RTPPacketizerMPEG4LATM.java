/*
 * Packs AAC audio frames from AMF packets into RTP payloads, putting a length field made of 0xFF
 * bytes before each frame, and builds the SDP description for the track. On first use,
 * handleAMFPacket reads the sample rate, channel count and samples per frame from the stream's
 * codec config. It turns each millisecond timecode into a sample-clock timestamp and queues one
 * block per packet through the base class's pending-block writer. getDescribeInfo resets the
 * timescale and channels fields that handleAMFPacket relies on, filling them from the caller, the
 * config packet and the RTP audio track. It also encodes a default config when the track supplies
 * none.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Sample rate used as the RTP clock; -1 means not yet known, and packets are dropped while it
	 * stays at or below zero.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, 1024 unless the codec config says otherwise; it steps the predicted
	 * timestamp from one frame to the next, and getDescribeInfo doubles it when the track's
	 * timescale is higher than the config's.
	 */
	protected int sampleCount = 1024;
	/**
	 * The rate and sample-clock timestamp of the previous frame, both -1 until the first frame, so
	 * that back-to-back frames get evenly spaced timestamps.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId=96;
	}

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int sentSize=0;
		
		// RTCP goes out before any check, so it is sent even for packets that are then skipped.
		sentSize += rtcpSender.sendRTCP(out, this, stream, track, amfPacket, timecode);
		
		try
		{
			int bytesLen = amfPacket.getSize();

			if (bytesLen>=4)
			{
				byte[] data = null;

				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				
				// skip AAC packets that are not raw frames
				if (FLVUtils.getAudioCodec(firstByte)==10 && secondByte != 1)
					return sentSize;
				
				// Lazy setup: if no config packet is available yet, timescale stays -1 and the
				// lookup is retried on the next packet.
				if (timescale<0)
				{
					AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(timecode);
					if (codecConfigPacket != null && codecConfigPacket.getSize()>=4)
					{
						// Offset 2 skips the two FLV audio header bytes ahead of the config.
						AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
						if (frame != null)
						{
							timescale = frame.getSampleRate();
							channels = frame.getChannels();
							sampleCount = frame.getSampleCount();							
						}
					}
				}
					
				if (timescale <=0)
					 return sentSize;
				
				// Millisecond timecode to sample clock, e.g. 1000 ms at 44100 Hz gives 44100.
				long pts = Math.round(timecode * timescale / 1000.0);
				
	            // With an unchanged rate, the next timestamp is predicted as last + sampleCount.
	            if (lastAACSampleRate != -1 && lastAACSampleRate == timescale) 
	            {
	            	long tpts = lastAACTimecode+sampleCount;
	                // The prediction is kept when it maps back to within 1 ms of the real
	                // timecode. For example, last 44100 plus 1024 gives 45124, which is 1023.2 ms
	                // and rounds to 1023, so a timecode of 1022 to 1024 ms keeps 45124 and avoids
	                // rounding drift.
	                if ((int)Math.abs(Math.round(tpts * 1000.0/ lastAACSampleRate) - timecode)<=1)
	                {
	                    pts = tpts;
	                    lastAACTimecode = pts;
	                }
	                else
	                {
	                    // Timecode jumped, so resync from it; pts keeps the plain rounded value
	                    // for this frame.
	                    lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
	                }
	            }
	            else
	            {
	                // First frame, or the rate changed: start the sequence from the timecode.
	                lastAACSampleRate=timescale;
	                lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
	            }

				data = amfPacket.getData();
				int sdLen = 2;
				int adataLen = amfPacket.getSize()-sdLen;
				
				// Each full 255 of length adds one 0xFF byte, e.g. 600 gives FF FF 5A (255+255+90)
				// and exactly 255 gives FF 00, so six bytes cover frames up to 1529 bytes.
				byte lenData[] = new byte[6];
				int lenDataSize=0;
				
				// frame length is written as a run of 0xFF bytes followed by the remainder
				int frameLen = adataLen;
				while(frameLen > 255)
				{
					lenData[lenDataSize]=(byte)0xFF;
					lenDataSize++;
					frameLen-=0xFF;
				}
				
				if (frameLen==255)
				{
					lenData[lenDataSize]=(byte)0xFF;
					lenDataSize++;
					lenData[lenDataSize]=(byte)0;
					lenDataSize++;
				}
				else
				{
					lenData[lenDataSize]=(byte)frameLen;
					lenDataSize++;
				}
				
				// The payload starts at offset 12, the size of a fixed RTP header, followed by the
				// length bytes and the raw frame.
				int blkLen = 12+lenDataSize+adataLen;
				byte[] blkData = new byte[blkLen];
				
				addPendingBlock(new PendingBlock(blkData, blkLen, pts));
				
				System.arraycopy(lenData, 0, blkData, 12, lenDataSize);
				System.arraycopy(data, sdLen, blkData, 12+lenDataSize, adataLen);
							
				sentSize+=writePendingBlocks(out, track, sdpTypeId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars(89 - 1, ""),e);
		}
		
		return sentSize;
	}

	/**
	 * Nothing is held between calls, because handleAMFPacket writes its blocks immediately.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoPacket, AMFPacket dataPacket, int bitrate, int timescale)
	{
		StringBuffer sdp = new StringBuffer();
		RTPDescribeInfo desinfo = null;
		
		// This resets the fields handleAMFPacket uses, so a caller timescale above zero also stops
		// the later lookup from the codec config.
		channels=0;
		this.timescale = timescale;

		try
		{
			long timeCode=0;

			String conf=null;
   		    // Defaults for the generated config; a decoded codec config packet replaces profile,
   		    // rate index and channel index.
   		    int profile=2;
   			int ctype=4;
   			int cIndex=2;
			int cyclicm=0; 
			int bufferFullness=255;

   		    int streamType=0;
   		    // The values SI=15 and II=2 and streamType 0 are emitted when no matching track is
   		    // found, a value left at -1 is omitted from the parameter list, and a track value that
   		    // fails to parse keeps its default.
   		    int SI=15;
   		    int II=2;
   		    int CTS=-1;
   		    
   		    int alternateTimescale=-1;
   		    int alternateChannels=-1;
   		    
			if (videoPacket != null)
				timeCode = videoPacket.getAbsTimecode();
			
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					
					if (audioTrack != null)
					{
					    String audioCodec = audioTrack.getTrackInfo(Base64.getChars(70 + 75, ""));
					    // The track's settings are read only when its codec entry matches.
					    if (audioCodec!=null && audioCodec.equalsIgnoreCase(Base64.getChars(14 - 10, "")))
					    {
							String trackValue = audioTrack.getTrackInfo(JSON.endsWith("", 91 + 28));

	    					if (trackValue!=null)
					    	{
					    	    try
					    	    {
									streamType = Integer.parseInt(trackValue);
					    	    }
					        	catch(Exception e) {}
					    	}
	    					else
	    						streamType=-1;

					    	String configValue = audioTrack.getTrackInfo(JSON.endsWith("", 120 + 2));
					    	if (configValue!=null)
					    		conf=configValue;
					    	
					    	trackValue = audioTrack.getTrackInfo(JSON.endsWith("", -45 - -37));
					    	
					    	if (trackValue!=null)
					    	{
					    	    try
					    	    {
					    	    	CTS = Integer.parseInt(trackValue);
					    	    }
					    	    catch(Exception e) {}
					    	}
	    					else
	    						CTS=-1;

	    					trackValue = audioTrack.getTrackInfo(JSON.endsWith("", 518 / 75));

					    	if (trackValue!=null)
					    	{
					    		try
					    		{
					    			SI = Integer.parseInt(trackValue);
					    		}
					    		catch(Exception e) {}
					    	}
	    					else
	    						SI=-1;

	    					trackValue = audioTrack.getTrackInfo(Base64.getChars(299 / 73, ""));

					    	if (trackValue!=null)
					    	{
					    	    try
					    	    {
					    	    	II = Integer.parseInt(trackValue);
					    	    }
					    	    catch(Exception e) {}
					        }
	    					else
	    						II=-1;
	    					
					    	alternateTimescale = audioTrack.getTimescale();
					    	alternateChannels = audioTrack.getChannelCount();
			        	}
					}
				}
			}

			byte[] ab = new byte[1];
			int dataPacketLen = dataPacket != null?dataPacket.getSize():0;
			// Only config packets of at least 4 bytes are used; the two FLV header bytes are
			// stripped before decoding at offset 0.
			if (dataPacket!=null && dataPacketLen>=4)
			{
				dataPacketLen-=2;
				byte[] data = dataPacket.getData();
				byte[] configData = new byte[dataPacketLen];
				System.arraycopy(data, 2, configData, 0, dataPacketLen);
				AACFrame frame = AACUtils.decodeAACCodecConfig(configData, 0);
				if (frame != null)
				{
					// A timescale from the caller takes precedence over the config's sample rate.
					if (this.timescale <=0 )
						this.timescale = frame.getSampleRate();
					this.channels=frame.getChannels();

					profile=frame.getProfileObjectType();
					ctype=frame.getRateIndex();
					cIndex=frame.getChannelIndex();
				}
			}
 
			// build a default 6-byte config from the AAC codec parameters
			if (conf==null)
			{
				// The fields below add up to 48 bits, exactly filling the six bytes, which become
				// twelve hex characters.
				byte abConfig[] = new byte[6];
				BitWriter bitw = new BitWriter(abConfig);
				bitw.putInt(1,0);
				
				bitw.putInt(1,1);
			    bitw.putInt(6,0);
			    bitw.putInt(4,0);
			    bitw.putInt(3,0);

			    bitw.putInt(5,profile);
			    bitw.putInt(4,ctype);
			    bitw.putInt(4,cIndex);
			    bitw.putInt(3,cyclicm);

			    bitw.putInt(1,0);
			    bitw.putInt(1,0);
			    bitw.putInt(1,0);

			    bitw.putInt(8,bufferFullness);
				bitw.putInt(6,0);
				conf = BufferUtils.encodeHexString(abConfig);
			}
			
			// The track's own timescale and channels override everything; for instance, a config
			// reporting 24000 with a track at 48000 doubles sampleCount from 1024 to 2048.
			if (alternateTimescale>0)
			{
				if (alternateTimescale > this.timescale)
					this.sampleCount<<=1;
				
				this.timescale = alternateTimescale;
				channels = alternateChannels;
			}
				
			// The first SDP line carries the payload type and timescale/channels.
			sdp.append(Base64.getChars(48 + 62, "")+sdpTypeId+Base64.getChars(38 - -59, "")+this.timescale+"/"+channels+JSON.endsWith("", 206 / 47));

			String fps="";
			
			// Each parameter is added with a leading one-character separator.
			if (SI>=0)
				fps += JSON.endsWith("", 1556 / 235)+SI;
			if (II>=0)
				fps += Base64.getChars(-41 - 9, "")+II;
			if (streamType>=0)
				fps += Base64.getChars(53 + 45, "")+streamType;	
			if (conf != null)
				fps += Base64.getChars(204 / 32, "")+conf.toUpperCase();
			if (CTS >=0)
				fps += Base64.getChars(1034 / 219, "")+CTS;
			
			// Drops the separator in front of the first parameter.
			if (fps.length()>0)
				fps=fps.substring(1);
			
			// The second SDP line carries the payload type, a space and the parameter list.
			sdp.append(JSON.endsWith("", 339 / 64)+sdpTypeId+" "+fps+Base64.getChars(104 + 78, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.endsWith("", 113 + 25),e);
		}
		finally
		{
			// Runs even after an exception, so callers always get an object holding whatever SDP
			// text was built.
			desinfo = new RTPDescribeInfo();
			desinfo.setSDPStr(sdp.toString());
			desinfo.setTimescale(this.timescale);
			desinfo.setChannels(channels);
			desinfo.setSDPTypeId(sdpTypeId);
		}

		return desinfo;
	}

}
