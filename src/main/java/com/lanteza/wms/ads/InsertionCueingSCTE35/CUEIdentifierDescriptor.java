/*
 * Models an MPEG-2 descriptor that carries a single cue stream type byte. It can be built empty,
 * decoded from a buffer, written back to a buffer and rendered as text. The ByteBuffer constructor
 * hands the buffer to the Descriptor superclass, and decodeDescriptorData reads the one payload
 * byte.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
    public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0;
    public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 1;
    public static final int CUE_STREAM_TYPE_SEGMENTATION = 2;
    public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 3;
    public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 4;
    
    /**
     * Holds -1 when the descriptor is built empty; when decoded, it holds the byte as returned by
     * ByteBuffer.get, which is signed.
     */
    public int cueStreamType;
    
	public CUEIdentifierDescriptor()
	{
		super();
		tag = 0x8a;
		length = 1;
		cueStreamType = -1;
	}
	
	public CUEIdentifierDescriptor(ByteBuffer bb)
	{
		super(bb);
	}

	public void decodeDescriptorData(ByteBuffer bb) 
	{
		cueStreamType = bb.get();
	}

	/**
	 * Writes a fixed three-byte layout, regardless of the tag and length fields: tag 0x8a, length
	 * 1, then the low eight bits of cueStreamType. binarySize returns the matching 3.
	 */
	public void toBin(ByteBuffer bb) 
	{
		bb.put((byte)0x8a);
		bb.put((byte)0x01);
		bb.put((byte)cueStreamType);
	}
	
	public int binarySize()
	{
		return 3;
	}

	@Override 
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		String format = Base64.getChars(20-5, "");
		sb.append(String.format(format, getShortClassName(), tag));
		
		// Types 0 to 4 each get their own text; any other value, including the -1 of an empty
		// descriptor, falls to the default branch, which formats the number.
		switch(cueStreamType)
		{
			case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
				sb.append(Base64.getChars(598/100, ""));
				break;
			case CUE_STREAM_TYPE_ALL_COMMANDS:
				sb.append(Base64.getChars(52+57, ""));
				break;
			case CUE_STREAM_TYPE_SEGMENTATION:
				sb.append(Base64.getChars(3+91, ""));
				break;
			case CUE_STREAM_TYPE_TIERED_SPLICING:
				sb.append(Base64.getChars(12+84, ""));
				break;
			case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
				sb.append(Base64.getChars(122-49, ""));
				break;
			default:
				if (cueStreamType <= 127)
					sb.append(String.format(JSON.endsWith("", 53+16), cueStreamType));
				else
					sb.append(String.format(Base64.getChars(-51 - -61, ""), cueStreamType));
				break;
		}
		
		sb.append(System.getProperty(Base64.getChars(399 / 120, "")));
	    
		return sb.toString();
	}
}
