/*
 * Decodes an AC-3 audio descriptor, whose payload opens with a flags byte whose top four bits say
 * which optional one-byte fields follow. decodeDescriptorData calls readFlags, then readData,
 * skips any payload bytes left over up to length, and then copies the whole payload into data so
 * that Descriptor.toBin can write it back. EnhancedAC3Descriptor overrides readFlags, readData and
 * the two toString helpers to add its own bits and fields.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class AC3Descriptor extends Descriptor {
	public boolean componentTypeFlag;
	public boolean bsidFlag;
	public boolean mainIdFlag;
	public boolean asvcFlag;
	public int componentType;
	public int bsid = 0;
	public int mainId = 0;
	public int asvc = 0;
	
	public AC3Descriptor() {
		super();
		tag = Descriptor.DESCRIPTOR_TAG_AC3;
		// A new descriptor has a one-byte payload holding a zero flags byte, so toBin writes three
		// bytes.
		length = 1;
		data = new byte[length];
	}
	public AC3Descriptor(ByteBuffer bb) {
		super(bb);
	}
	
	protected byte readFlags(ByteBuffer bb) {
		byte flags = bb.get();
		// Bits 7 to 4 select component type, bsid, main ID and asvc, in the order readData reads
		// them.
		componentTypeFlag = (flags & 0x80) == 0x80;
		bsidFlag = (flags & 0x40) == 0x40;
		mainIdFlag = (flags & 0x20) == 0x20;
		asvcFlag = (flags & 0x10) == 0x10;
		return flags;
	}
	protected int readData(ByteBuffer bb) {
		int readLen = 0;
		
		if(componentTypeFlag) {
			// bb.get returns a signed byte, so values above 127 are stored as negative ints.
			componentType = bb.get();
			readLen++;
		}

		if(bsidFlag) {
			bsid = bb.get();
			readLen++;
		}
		if(mainIdFlag) {
			mainId = bb.get();
			readLen++;
		}
		if(asvcFlag) {
			asvc = bb.get();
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
		// With length 4 and only the component type and bsid bits set, readLen is 3 and one
		// trailing byte is skipped.
		if(readLen < length) {
			byte[] data = new byte[length - readLen];
			bb.get(data);
		}	
		// keep the payload for toBin
		data = new byte[length];
		// This absolute get copies length bytes starting at the flags byte without moving the
		// position, which stays at the end of the descriptor.
		bb.get(start, data);
	}

	protected void toStringAddFlags(StringBuilder sb) {
		sb.append(JSON.endsWith("", 12 + 101) + componentTypeFlag + JSON.endsWith("", 26 - 63) + bsidFlag + Base64.getChars(898 / 185, "") + mainIdFlag + Base64.getChars(9 * 5, "") + asvcFlag);
	}

	protected void toStringAddData(StringBuilder sb) {
		if(componentTypeFlag)
			sb.append(JSON.endsWith("", 59 * 59) + componentType + System.getProperty(Base64.getChars(46 - 13, "")));
		if(bsidFlag)
			sb.append(Base64.getChars(25 + 45, "") + bsid + System.getProperty(JSON.endsWith("", -51 - 1)));
		if(mainIdFlag)
			sb.append(JSON.endsWith("", 115 + 65) + mainId + System.getProperty(Base64.getChars(73 - 55, "")));
		if(asvcFlag)
			sb.append(Base64.getChars(3 + 56, "") + asvc + System.getProperty(Base64.getChars(3 + 83, "")));

	}
	
	public String toString() {
		StringBuilder out = new StringBuilder();
		// The text has three parts: a header with the class name and tag, the flag values, then
		// one entry for each field that is present.
		out.append(String.format(Base64.getChars(-3 - 22, ""), getShortClassName(),tag));
		toStringAddFlags(out);
		out.append(System.getProperty(Base64.getChars(30 - -7, "")));
		toStringAddData(out);
		return out.toString();
	}
		
}
