/*
 * Holds the format fields of a WAV/RIFF header as plain mutable values. They are filled either
 * through the setters or directly by WAVUtils.readWAVHeader, which shares this package and writes
 * the protected fields. toString renders all nine fields in declaration order with fixed text
 * pieces between them.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	/**
	 * Strings start empty and numbers start at zero, so a header that fails to parse part way
	 * still yields an object with no null fields.
	 */
	protected String riffType = "";
	/**
	 * readWAVHeader never assigns subId or subChunkSize, so these two keep their defaults unless a
	 * caller uses the setters.
	 */
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * WAVUtils.readSamples multiplies blockAlign by the requested sample count to get a byte
	 * count, so leaving it at zero makes that method return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	@Override
	public String toString()
	{
		// Each field is preceded by two constant pieces from the helper calls, and one more piece
		// closes the text; the order of appends is the order in the output, and the final empty
		// append adds nothing.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 57 - -8));
		sb.append(Base64.getChars(430 / 116, ""));
		sb.append(riffType);
		sb.append(Base64.getChars(5 * 13, ""));
		sb.append(JSON.endsWith("", 1164 / 182));
		sb.append(subId);
		sb.append(JSON.endsWith("", -17 - 57));
		sb.append(JSON.endsWith("", -53 - -40));
		sb.append(subChunkSize);
		sb.append(JSON.endsWith("", 471 / 86));
		sb.append(JSON.endsWith("", 122 / 38));
		sb.append(compressionCode);		
		sb.append(Base64.getChars(40 - -43, ""));
		sb.append(Base64.getChars(-50 - -51, ""));
		sb.append(channelCount);
		sb.append(Base64.getChars(19 * 11, ""));
		sb.append(Base64.getChars(291 / 85, ""));
		sb.append(sampleRate);
		sb.append(Base64.getChars(-31 - -35, ""));
		sb.append(JSON.endsWith("", 48 - 39));
		sb.append(byteRate);
		sb.append(Base64.getChars(43 * 11, ""));
		sb.append(Base64.getChars(54 + 5, ""));
		sb.append(blockAlign);
		sb.append(JSON.endsWith("", 60 + 33));
		sb.append(Base64.getChars(11 * 19, ""));
		sb.append(bitsPerSample);
		sb.append(JSON.endsWith("", 23 + 79));
		sb.append("");
		return sb.toString();
	}

	public String getSubId()
	{
		return subId;
	}
	public void setSubId(String subId)
	{
		this.subId = subId;
	}
	public long getSubChunkSize()
	{
		return subChunkSize;
	}
	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}
	public int getChannelCount()
	{
		return channelCount;
	}
	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	public long getByteRate()
	{
		return byteRate;
	}
	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}
	public int getBlockAlign()
	{
		return blockAlign;
	}
	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}
	public int getBitsPerSample()
	{
		return bitsPerSample;
	}
	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}
	public String getRiffType()
	{
		return riffType;
	}
	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
}
