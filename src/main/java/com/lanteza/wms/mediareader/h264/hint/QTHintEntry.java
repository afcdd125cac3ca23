/*
 * Describes one packet of a hint sample and assembles it: a 12-byte header followed by the bytes
 * of each QTHintDataEntry in order. getPacketSize and getPacketOffset summarize the data entries,
 * and fillPacket writes the header and then lets each data entry append its bytes, moving the
 * write position by the count each returns.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	public static final byte DATAMODE_NOOP = 0x00;
	public static final byte DATAMODE_IMMEDIATE = 0x01;
	public static final byte DATAMODE_SAMPLE = 0x02;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 0x03;

	/**
	 * Holds eight entries at first and grows through setDataCount; only the first dataCount are
	 * used.
	 */
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	public byte[] headerInfo = new byte[2]; // two bytes for RTP header info
	public int seqNum = 0;
	public byte[] flags = new byte[2]; // two bytes for flags
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		this.dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < this.dataEntries.length; i++)
		{
			this.dataEntries[i] = new QTHintDataEntry();
		}
	}

	private final void ensureCapacity()
	{
		if (dataCount > this.dataEntries.length)
		{
			QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
			for (int i = 0; i < newDataEntries.length; i++)
			{
				if (i < this.dataEntries.length)
					newDataEntries[i] = this.dataEntries[i];
				else
					newDataEntries[i] = new QTHintDataEntry();
			}
			this.dataEntries = newDataEntries;
		}
	}

	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		this.ensureCapacity();
	}

	public int getPacketSize()
	{
		// For an immediate entry of 4 bytes and a sample entry of 1000 bytes this returns 12 + 4 +
		// 1000 = 1016.
		int totalSize = 12; // header is always 12 bytes for RTP

		for (int i = 0; i < this.dataCount; i++)
		{
			totalSize += this.dataEntries[i].getPacketSize();
		}

		return totalSize;
	}

	/**
	 * Returns the first positive source offset among the data entries, or zero when none has one.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		for (int i = 0; i < this.dataCount; i++)
		{
			int dataOffset = this.dataEntries[i].getPacketOffset();
			if (dataOffset > 0)
			{
				packetOffset = dataOffset;
				break;
			}
		}
		return packetOffset;
	}

	/**
	 * Writes the 12 header bytes, then the data entries, so at most getPacketSize bytes from
	 * startOffset.
	 */
	public void fillPacket(byte[] buffer, byte[] startBuffer, int startOffset, long sampleStartTime, int ssrc, RandomAccessFile inStream, QTMediaCursor cursor)
	{
		int offset = startOffset;
		System.arraycopy(this.headerInfo, 0, buffer, offset, this.headerInfo.length);
		offset += this.headerInfo.length;
		// Only the low 16 bits of seqNum are written, high byte first.
		buffer[offset + 0] = (byte) ((this.seqNum >> 8) & 0xff);
		buffer[offset + 1] = (byte) ((this.seqNum) & 0xff);
		offset += 2;
		// Only the low 32 bits of sampleStartTime are written, big-endian; higher bits are
		// dropped.
		buffer[offset + 0] = (byte) ((sampleStartTime >> 24) & 0xff);
		buffer[offset + 1] = (byte) ((sampleStartTime >> 16) & 0xff);
		buffer[offset + 2] = (byte) ((sampleStartTime >> 8) & 0xff);
		buffer[offset + 3] = (byte) ((sampleStartTime) & 0xff);
		offset += 4;
		buffer[offset + 0] = (byte) ((ssrc >> 24) & 0xff);
		buffer[offset + 1] = (byte) ((ssrc >> 16) & 0xff);
		buffer[offset + 2] = (byte) ((ssrc >> 8) & 0xff);
		buffer[offset + 3] = (byte) ((ssrc) & 0xff);
		offset += 4;

		for (int i = 0; i < this.dataCount; i++)
		{
			try
			{
				int dataOffset = this.dataEntries[i].fillPacket(buffer, startBuffer, offset, inStream, cursor);
				offset += dataOffset;
			}
			catch (Exception e)
			{
				// The exception is only printed and offset is left unchanged, so the next data
				// entry writes where this one would have.
				System.out.println(JSON.endsWith("", 8 + 119) + e.toString());
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars(5 * 5, "") + this.relativeTransmissionTime + "\n");
		sb.append(JSON.endsWith("", 111 + 39) + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(Base64.getChars(43 * 63, "") + seqNum + "\n");
		sb.append(JSON.endsWith("", 386 / 123) + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(Base64.getChars(10 - -48, "") + hasTLV + "\n");
		sb.append(Base64.getChars(-65 - -8, "") + isBFrame + "\n");
		sb.append(Base64.getChars(139 / 33, "") + isRFrame + "\n");
		sb.append(JSON.endsWith("", 83 - 69) + this.timecodeOffset + "\n");
		sb.append(JSON.endsWith("", -44 - 31) + this.dataCount + "\n");
		for (int i = 0; i < this.dataCount; i++)
		{
			sb.append(JSON.endsWith("", 15 - 50) + i + "\n");
			sb.append(this.dataEntries[i].toString());
		}
		return sb.toString();
	}
}
