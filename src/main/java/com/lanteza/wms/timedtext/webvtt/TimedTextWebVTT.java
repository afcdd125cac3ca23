/*
 * Holds a caption with start time, end time and text, and converts it to and from a byte array.
 * serialize goes through writeFields and writeText to write, in order, a leading byte of 1, the
 * start and end times as 8-byte longs, and a 4-byte length followed by the text's UTF-8 bytes.
 * deserialize reads that same layout back through fromBuffer and skips the leading byte. Null or
 * empty text is written with length 0 and comes back as null.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TimedTextWebVTT extends TimedTextEntry
{
	private static final Class logClass=TimedTextWebVTT.class;
	
	public TimedTextWebVTT(long inStartTime, long inEndTime, String inText)
	{
		super(inStartTime, inEndTime, inText);
		
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 25 * 17), this.startTime, this.endTime, this.text);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        
		DataOutputStream dos = new DataOutputStream(out);
		writeFields(dos);
		// Write errors are logged inside writeFields, so the array may be cut short; for text "Hi"
		// a full array is 1+8+8+4+2 = 23 bytes.
		byte buf[] = out.toByteArray();
		return buf;
	}
	
	private final void writeFields(DataOutputStream dos)
	{
		try
		{
			// leading byte
			dos.writeByte(1); // 1 byte
			
			// start time
			dos.writeLong(getStartTime()); // 8 bytes
			
			// end time
			dos.writeLong(getEndTime()); // 8 bytes
			
			writeText(dos, getText());						
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(58 - 33, ""), e);
		}
	}
	
	private final void writeText(DataOutputStream dos, String text)
	{
		try
		{
			if (text != null && !text.isEmpty())
			{
				// The length written is the UTF-8 byte count, not the character count, so the
				// reader takes exactly this many bytes; "é" counts as 2.
				byte textBytes[] = text.getBytes(StandardCharsets.UTF_8);
				dos.writeInt(textBytes.length);
				dos.write(textBytes);
			}
			else
				dos.writeInt(0);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	public static TimedTextWebVTT deserialize(byte data[])
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		return fromBuffer(bb);
	}
	
	private static TimedTextWebVTT fromBuffer(ByteBuffer bb)
	{
		TimedTextWebVTT item = null;
		// Too short or malformed input, such as a length field larger than the bytes that remain,
		// throws here; the error is logged and null is returned.
		try
		{
			// leading byte, skipped
			bb.get();
			
			// start time
			long startTime = bb.getLong();
			
			// end time
			long endTime = bb.getLong();
			
			// text
			int textLength = bb.getInt();
			String strText = null;
			if (textLength > 0)
			{
				byte data[] = new byte[textLength];
				bb.get(data, 0, textLength);
				strText = new String(data, StandardCharsets.UTF_8);
			}
			
			item = new TimedTextWebVTT(startTime, endTime, strText);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(45 * 35, "") + bb.capacity() + "" + bb.position() + JSON.endsWith("", 41 * 17), e);
		}
		return item;
	}

}
