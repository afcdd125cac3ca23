/*
 * Holds the description of one video track and converts it to and from a binary form. The layout
 * is a version byte, bitrate, width and height (ints), duration (long), FourCC (modified UTF-8), a
 * short length with that many codec private data bytes, then display width and height. serialize
 * always writes version 2. deserialize also accepts a version-1 payload, which ends after the
 * codec data, by using the coded size as the display size.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	/**
	 * Display width and height also start at -1.
	 */
	private int videoBitrate = -1;									// Bitrate is not known, set it to -1
	private int videoWidth = -1;									// Frame width and height is not known, set it to -1
	private int videoHeight = -1;
	private int displayWidth = -1;											
	private int displayHeight = -1;											
	private long videoTrackDuration = 0;							// Duration is 0 
	private String videoFourCC = "";												// The FourCC name of the video codec
	private byte[] videoCodecPrivateData = null;					// Codec private data of the video track
	
	/**
	 * Never returns null. If a read fails, the error is logged and the object keeps whatever
	 * fields were read before the failure.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] payload, int offset, int length)
	{
		SmoothStreamingMediaInfoVideo videoInfo = new SmoothStreamingMediaInfoVideo();
		try
		{
	        ByteArrayInputStream in = new ByteArrayInputStream(payload, offset, length);
	        DataInputStream ois = new DataInputStream(in);
	        byte version = ois.readByte();
	        videoInfo.videoBitrate = ois.readInt();
	        videoInfo.videoWidth = ois.readInt();
	        // Display size starts as the coded size, so version-1 data with 1280x720 also reports
	        // a 1280x720 display.
	        videoInfo.displayWidth = videoInfo.videoWidth;
	        videoInfo.videoHeight = ois.readInt();
	        videoInfo.displayHeight = videoInfo.videoHeight;
	        videoInfo.videoTrackDuration = ois.readLong();
	        videoInfo.videoFourCC = ois.readUTF();
	        short codecLength = ois.readShort();
	        // A length of zero or less leaves videoCodecPrivateData null, matching serialize,
	        // which writes 0 for null.
	        if (codecLength > 0)
	        {
	        	videoInfo.videoCodecPrivateData = new byte[codecLength];
	        	ois.read(videoInfo.videoCodecPrivateData);
	        }
	        
	        // Only a version above 1 carries the display size after the codec data.
	        if (version > 1)
	        {
		        videoInfo.displayWidth = ois.readInt();
		        videoInfo.displayHeight = ois.readInt();
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.getChars(43 + 44, ""), e);
		}
		return videoInfo;
	}
	
	/**
	 * Returns null only when writing throws. A null FourCC is written as an empty string, and the
	 * codec data length is written as a short.
	 */
	public byte[] serialize()
	{
		byte[] videoBytes = null;
		
		try
		{
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        DataOutputStream oos = new DataOutputStream(out);
	        
	        oos.writeByte(2);
	        oos.writeInt(this.videoBitrate);
	        oos.writeInt(this.videoWidth);
	        oos.writeInt(this.videoHeight);
	        oos.writeLong(this.videoTrackDuration);
	        oos.writeUTF(this.videoFourCC != null ? this.videoFourCC : "");
	        if (this.videoCodecPrivateData != null)
	        {
	            oos.writeShort((short)this.videoCodecPrivateData.length);
	            oos.write(this.videoCodecPrivateData);
	        }
	        else
	        	oos.writeShort(0);
	            
	        // The display size must come after the codec data, because deserialize reads it last
	        // and only for a version above 1.
	        oos.writeInt(this.displayWidth);
	        oos.writeInt(this.displayHeight);

	        videoBytes = out.toByteArray();			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.getChars(362 / 78, ""), e);
		}
        
		return videoBytes;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	

	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
	
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
	
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
}
