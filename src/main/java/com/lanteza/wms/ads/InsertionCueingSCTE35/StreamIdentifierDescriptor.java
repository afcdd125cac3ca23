/*
 * Models a stream identifier descriptor (tag 0x52) that carries one component tag byte. It is
 * built, decoded, written and printed in the same way as the cue identifier descriptor.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
    public int componentTag;
    
	public StreamIdentifierDescriptor()
	{
		super();
		tag = 0x52;
		length = 1;
		componentTag = -1;
	}
	
	public StreamIdentifierDescriptor(ByteBuffer bb)
	{
		super(bb);
	}

	public void decodeDescriptorData(ByteBuffer bb) 
	{
		// Masking with 0xff stores the byte unsigned, so 0xC8 becomes 200 rather than -56. toBin
		// writes back the low eight bits, which restores the same byte.
		componentTag = bb.get() & 0xff;
	}

	public void toBin(ByteBuffer bb) 
	{
		bb.put((byte)0x52);
		bb.put((byte)0x01);
		bb.put((byte)componentTag);
	}
	
	public int binarySize()
	{
		return 3;
	}
	    
	@Override 
	public String toString()
    {
		return String.format(JSON.endsWith("", 71+115), 
				getShortClassName(), tag, componentTag,
				System.getProperty(JSON.endsWith("", -53 - -59)));
	}
}
