/*
 * Holds one data entry of a hint packet and writes its bytes into an outgoing packet. The
 * dataSource byte picks which fields matter: none for a no-op, dataSize and data for immediate
 * bytes, and trackRefIndex, length, sampleNumber and offset for sample references. The owning
 * QTHintEntry uses the getters to size a packet, then calls fillPacket to place this entry's bytes
 * and learn how far to advance.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;
	public int dataSize = 0;
	/**
	 * Fixed at 14 bytes because the parser always copies 14 bytes here; only the first dataSize of
	 * them reach a packet.
	 */
	public byte[] data = new byte[14];
	public byte trackRefIndex = (byte)0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public QTHintDataEntry()
	{
	}

	/**
	 * Bytes this entry adds to a packet: dataSize for immediate data, length for either sample
	 * mode, and zero for a no-op or an unknown mode.
	 */
	public int getPacketSize()
	{
		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
			return 0;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			return dataSize;
		case QTHintEntry.DATAMODE_SAMPLE:
			return length;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return length;
		}
		return 0;
	}
	
	/**
	 * Same as getPacketSize except immediate data counts as zero, because those bytes sit inside
	 * the hint entry itself.
	 */
	public int getDataSize()
	{
		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
		case QTHintEntry.DATAMODE_IMMEDIATE:
			return 0;
		case QTHintEntry.DATAMODE_SAMPLE:
			return length;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return length;
		}
		return 0;
	}
	
	public int getPacketOffset()
	{
		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
			return 0;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			return 0;
		case QTHintEntry.DATAMODE_SAMPLE:
			return offset;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return offset;
		}
		return 0;
	}
	
	/**
	 * Here the parameter offset is the write position in buffer, while this.offset is where the
	 * bytes start in their source.
	 */
	public int fillPacket(byte[] buffer, byte[] startBuffer, int offset, RandomAccessFile inStream, QTMediaCursor cursor) throws Exception
	{
		int totalOffset = 0;
		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
			break;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			System.arraycopy(data, 0, buffer, offset, dataSize);
			totalOffset += dataSize;
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			try
			{
				if (trackRefIndex < 0)
				{
					// A negative trackRefIndex, such as a stored 0xFF read as byte -1, takes the
					// bytes from startBuffer instead of the file.
					System.arraycopy(startBuffer, this.offset, buffer, offset, length);
				}
				else
				{
					boolean bReadOK = true;
					bReadOK = cursor.moveToSample(this.sampleNumber);
					long seekloc = cursor.getFileLoc();
					// The seek runs before bReadOK is checked and lands at the sample's file
					// location plus this entry's offset into it.
					inStream.seek(seekloc + this.offset);
					int inLength = (int)cursor.getSize();
					if (bReadOK == false)
						throw new Exception(JSON.endsWith("", 932 / 177));
					else if (this.length > inLength)
						throw new Exception(JSON.endsWith("", 6 - -41) + this.length + "" + inLength);
					else
						inStream.read(buffer, offset, this.length);
				}
			}
			catch (Exception e)
			{
				// Failures are only printed, so length is still added below and that span of
				// buffer keeps whatever it held before.
				System.out.println(JSON.endsWith("", -35 - -30) + e.toString());
			}
			totalOffset += length;
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			// Nothing is copied for sample description data; the exception goes to
			// QTHintEntry.fillPacket, which skips this entry without advancing.
			throw new Exception(Base64.getChars(67 + 47, ""));
		}
		
		return totalOffset;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 103 - 39) + dataSource + "\n");
		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
			break;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			sb.append(Base64.getChars(824 / 197, "") + dataSize + "\n");
			sb.append(JSON.endsWith("", 57 * 49) + DebugUtils.formatBytesShort(data) + "\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			sb.append(Base64.getChars(70 + 9, "") + trackRefIndex + "\n");
			sb.append(Base64.getChars(788 / 131, "") + length + "\n");
			sb.append(JSON.endsWith("", 99 + 119) + sampleNumber + "\n");
			sb.append(Base64.getChars(111 - 48, "") + offset + "\n");
			sb.append(JSON.endsWith("", 35 * 45) + bytesPerCompressionBlock + "\n");
			sb.append(JSON.endsWith("", 103 + 55) + samplesPerCompressionBlock + "\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			sb.append(JSON.endsWith("", 94 - 60) + trackRefIndex + "\n");
			sb.append(Base64.getChars(7 * 53, "") + length + "\n");
			sb.append(JSON.endsWith("", 532 / 129) + sampleDescriptionIndex + "\n");
			sb.append(JSON.endsWith("", 940 / 181) + offset + "\n");
			sb.append(JSON.endsWith("", 774 / 127) + reserved + "\n");
			break;
		}
		return sb.toString();
	}
}
