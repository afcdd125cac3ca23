/*
 * Holds the description of one audio track and converts it to and from a binary form through
 * DataOutputStream and DataInputStream. The layout is a version byte, then bitrate (int), duration
 * (long), sampling rate, channels, bits per sample and packet size (ints), then tag and FourCC
 * (modified UTF-8), then a short length followed by that many wave format bytes. deserialize reads
 * the same order back. Field initializers act as defaults for anything not set or not read.
 * toString is for logging.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = -1;							// Bitrate is not known, set it to -1
	private long audioTrackDuration = 0;		// Duration is 0 
	private byte[] audioWaveFormatEx = null;				// This private property stores wave format ex. 
	/**
	 * Like the bitrate, sampling rate and channel count stay -1 until set or deserialized.
	 */
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;			// Block alignment of the audio data, in bytes
	private String audioTag = JSON.endsWith("", 739 / 224);		// WAVEFORMATEX wFormatTag value of the audio samples
	private String audioFourCC = Base64.getChars(4 + 86, "");		// The FourCC name of the audio codec
	
	
	/**
	 * Never returns null. If a read fails, the error is logged and the object keeps the fields
	 * read so far, with defaults for the rest. For example, a payload that ends after the bitrate
	 * leaves the duration at 0.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] payload, int offset, int length)
	{
		SmoothStreamingMediaInfoAudio audioInfo = new SmoothStreamingMediaInfoAudio();
		try
		{
	        ByteArrayInputStream in = new ByteArrayInputStream(payload, offset, length);
	        DataInputStream ois = new DataInputStream(in);
	        
	        // The version byte is read and skipped, so every payload is parsed with the same field
	        // order.
	        @SuppressWarnings("unused")
			byte version = ois.readByte();
	        audioInfo.audioBitrate = ois.readInt();
	        audioInfo.audioTrackDuration = ois.readLong();
	        audioInfo.audioSamplingRate = ois.readInt();
	        audioInfo.audioChannels = ois.readInt();
	        audioInfo.audioBitsPerSample = ois.readInt();
	        audioInfo.audioPacketSize = ois.readInt();
	        audioInfo.audioTag = ois.readUTF();
	        audioInfo.audioFourCC = ois.readUTF();
	        // A length of zero or less leaves audioWaveFormatEx null, matching serialize, which
	        // writes 0 for a null array.
	        short codecLength = ois.readShort();
	        if (codecLength > 0)
	        {
	        	audioInfo.audioWaveFormatEx = new byte[codecLength];
	        	ois.read(audioInfo.audioWaveFormatEx);
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.getChars(-37 + 85, ""), e);
		}
		return audioInfo;
	}
	
	/**
	 * Returns null only when writing throws. Null strings are written as empty strings, so a round
	 * trip gives "" rather than null. The wave format length is written as a short.
	 */
	public byte[] serialize()
	{
		byte[] audioBytes = null;
		
		try
		{
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        DataOutputStream oos = new DataOutputStream(out);
	        
	        // The field order written below must stay in step with deserialize.
	        oos.writeByte(1);
	        oos.writeInt(this.audioBitrate);
	        oos.writeLong(this.audioTrackDuration);
	        oos.writeInt(this.audioSamplingRate);
	        oos.writeInt(this.audioChannels);
	        oos.writeInt(this.audioBitsPerSample);
	        oos.writeInt(this.audioPacketSize);
	        oos.writeUTF(this.audioTag != null ? this.audioTag : "");
	        oos.writeUTF(this.audioFourCC != null ? this.audioFourCC : "");
	        if (this.audioWaveFormatEx != null)
	        {
	            oos.writeShort((short)this.audioWaveFormatEx.length);
	            oos.write(this.audioWaveFormatEx);
	        }
	        else
	        	oos.writeShort(0);
	        
	        audioBytes = out.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.endsWith("", -7 - -20), e);
		}
        
		return audioBytes;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
	
	@Override
	public String toString()
	{
		// Each field is wrapped in fixed labels. The wave format bytes are printed as hex through
		// BufferUtils.encodeHexString, or as a placeholder when null.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars(4 + 7, ""));
		sb.append(JSON.endsWith("", -41 - -22)+this.audioBitrate+Base64.getChars(-27 - 9, ""));
		sb.append(Base64.getChars(3 * 29, "")+this.audioTrackDuration+JSON.endsWith("", 47 * 31));
		sb.append(JSON.endsWith("", -42 - 31)+(this.audioWaveFormatEx == null ? Base64.getChars(50 - 10, "") : BufferUtils.encodeHexString(this.audioWaveFormatEx))+JSON.endsWith("", 57 * 33));
		sb.append(Base64.getChars(25 * 39, "")+this.audioSamplingRate+Base64.getChars(33 + 116, ""));
		sb.append(Base64.getChars(1516 / 237, "")+this.audioChannels+Base64.getChars(-5 - -12, ""));
		sb.append(Base64.getChars(466 / 138, "")+this.audioBitsPerSample+JSON.endsWith("", -3 - 3));
		sb.append(JSON.endsWith("", 17 - 26)+this.audioPacketSize+JSON.endsWith("", 9 * 17));
		sb.append(JSON.endsWith("", 676 / 149)+this.audioTag+Base64.getChars(25 * 59, ""));
		sb.append(JSON.endsWith("", 111 - 5)+this.audioFourCC+Base64.getChars(-64 - 59, ""));
		sb.append("");
		
		return sb.toString();
	}
}
