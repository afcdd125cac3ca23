/*
 * Extends AC-3 descriptor decoding with the low four bits of the same flags byte and up to three
 * substream bytes. The overrides call the superclass first, so the base fields are read before
 * substreams 1 to 3, in that byte order. The mix-info bit is recorded, but it adds no data byte.
 * decodeDescriptorData follows the same skip-then-copy steps as AC3Descriptor.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class EnhancedAC3Descriptor extends AC3Descriptor {
	public boolean mixInfoExistsFlag;
	public boolean substream1Flag;
	public boolean substream2Flag;
	public boolean substream3Flag;
	public int subStream1 = 0;
	public int subStream2 = 0;
	public int subStream3 = 0;
	
	public EnhancedAC3Descriptor() {
		super();
		tag = Descriptor.DESCRIPTOR_TAG_ENHANCED_AC3;
		// super() already set a one-byte zero payload, so toBin writes tag 122, length 1 and one
		// zero byte.
		length = 1;
	}
	public EnhancedAC3Descriptor(ByteBuffer bb) {
		super(bb);
	}

	@Override
	protected byte readFlags(ByteBuffer bb) {
		byte flags = super.readFlags(bb);
		// Bits 3 to 0 come from the flags byte that the superclass has just read.
		mixInfoExistsFlag = (flags & 0x08) == 0x08;
		substream1Flag = (flags & 0x04) == 0x04;
		substream2Flag = (flags & 0x02) == 0x02;
		substream3Flag = (flags & 0x01) == 0x01;
		return flags;
	}

	@Override
	protected int readData(ByteBuffer bb) {
		// The base fields come first in the payload, so they must be consumed before the substream
		// bytes.
		int readLen = super.readData(bb);
		if(substream1Flag) {
			subStream1 = bb.get();
			readLen++;
		}
		if(substream2Flag) {
			subStream2 = bb.get();
			readLen++;
		}
		if(substream3Flag) {
			subStream3 = bb.get();
			readLen++;
		}		
		return readLen;
	}
	@Override
	public void decodeDescriptorData(ByteBuffer bb) {
		// the flags byte counts towards the descriptor length
		int readLen = 1;
		int start = bb.position();
		readFlags(bb);
		readLen+=readData(bb);
		// Flags 0x85 set the component type, substream 1 and substream 3 bits, giving readLen 1 +
		// 1 + 2 = 4, so with length 5 one byte is skipped.
		if(readLen < length) {
			byte[] data = new byte[length - readLen];
			bb.get(data);
		}	
		// keep the payload for toBin
		data = new byte[length];
		// The copy starts at the flags byte and leaves the position after the descriptor, for use
		// by toBin.
		bb.get(start, data);
	}
	@Override
	protected void toStringAddFlags(StringBuilder sb) {
		super.toStringAddFlags(sb);
		// The substream flag values are appended after the four base flags.
		sb.append(Base64.getChars(-50 - -27, "") + mixInfoExistsFlag + Base64.getChars(29 - 31, "") + substream1Flag + Base64.getChars(22 + 5, "") + substream2Flag + Base64.getChars(85 - 73, "") + substream3Flag);		
	}

	@Override
	protected void toStringAddData(StringBuilder sb) {
		super.toStringAddData(sb);
		// Substream values follow the base field entries, one entry for each flag that is set.
		if(substream1Flag)
			sb.append(Base64.getChars(1130 / 223, "") + subStream1 + System.getProperty(Base64.getChars(34 + 11, "")));
		if(substream2Flag)
			sb.append(JSON.endsWith("", 19 * 55) + subStream2 + System.getProperty(JSON.endsWith("", -25 - 18)));
		if(substream3Flag)
			sb.append(Base64.getChars(33 * 29, "") + subStream3 + System.getProperty(Base64.getChars(43 * 27, "")));
	}

	
	public String toString() {
		StringBuilder out = new StringBuilder();
		// The layout matches AC3Descriptor.toString, but the header is built from a different
		// format string.
		out.append( String.format(JSON.endsWith("", 110 - 100), getShortClassName(),tag));
		toStringAddFlags(out);
		out.append(System.getProperty(JSON.endsWith("", 110 - 23)));
		toStringAddData(out);
		return out.toString();
	
	}
		
}
