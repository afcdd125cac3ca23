/*
 * Base type for MPEG-2 transport descriptors, each laid out as a one-byte tag, a one-byte length
 * and length payload bytes. decodeDescriptor peeks at the tag and picks a subclass. That
 * subclass's constructor reads the tag and length, and decodeDescriptorData then reads the
 * payload. Tags with no subclass fall back to this class, which keeps the payload as raw bytes.
 * toBin and binarySize write and size the same layout, and getDescriptorName turns a tag into a
 * label for display.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor {

	/**
	 * These tag values drive the switches in decodeDescriptor and getDescriptorName.
	 */
	static final public int DESCRIPTOR_TAG_VIDEO 			= 2;
	static final public int DESCRIPTOR_TAG_AUDIO 			= 3;
	static final public int DESCRIPTOR_TAG_HIERARCHY 		= 4;
	static final public int DESCRIPTOR_TAG_REGISTRATION 	= 5;
	static final public int DESCRIPTOR_TAG_DATA_STREAM_ALIGN= 6;
	static final public int DESCRIPTOR_TAG_TGT_BACKGRD_GRID	= 7;
	static final public int DESCRIPTOR_TAG_VIDEO_WINDOWS 	= 8;
	static final public int DESCRIPTOR_TAG_CA 				= 9;
	static final public int DESCRIPTOR_TAG_ISO_639_LANG 	= 10;
	static final public int DESCRIPTOR_TAG_SYSTEM_CLOCK 	= 11;
	static final public int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 12;
	static final public int DESCRIPTOR_TAG_COPYRIGHT 		= 13;
	static final public int DESCRIPTOR_TAG_MAX_BITRATE 		= 14;
	static final public int DESCRIPTOR_TAG_PRIVATE_DATA 	= 15;
	static final public int DESCRIPTOR_TAG_SMOOTHING_BUF 	= 16;
	static final public int DESCRIPTOR_TAG_STD 				= 17;
	static final public int DESCRIPTOR_TAG_IBP 				= 18;
	static final public int DESCRIPTOR_TAG_MP4_VIDEO 		= 27;
	static final public int DESCRIPTOR_TAG_MP4_AUDIO 		= 28;
	static final public int DESCRIPTOR_TAG_IOD 				= 29;
	static final public int DESCRIPTOR_TAG_SL 				= 30;
	static final public int DESCRIPTOR_TAG_FMC 				= 31;
	static final public int DESCRIPTOR_TAG_EXT_ES_ID 		= 32;
	static final public int DESCRIPTOR_TAG_MUXCODE 			= 33;
	static final public int DESCRIPTOR_TAG_FMX_BUFSIZE 		= 34;
	static final public int DESCRIPTOR_TAG_MULTIPLE_BUF 	= 35;
	static final public int DESCRIPTOR_TAG_FLEX_MUX_TIMING 	= 36; 
	static final public int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 82;
	static final public int DESCRIPTOR_TAG_AC3				= 106;
	static final public int DESCRIPTOR_TAG_ENHANCED_AC3		= 122;
	static final public int DESCRIPTOR_TAG_CUE_IDENTIFIER	= 138;
	
	

	/**
	 * Subclass constructors and decodeDescriptorData fill these public fields, and toBin writes
	 * them back out.
	 */
	public int tag = 0;
	public int length = 0;
	public byte[] data = null;
	
	public Descriptor() {
		
	}

	public Descriptor(ByteBuffer bb) {
		// Masking with 0xff keeps tag and length in 0 to 255, so the byte 0x8A reads as 138, the
		// cue identifier tag, rather than -118.
		tag = bb.get() & 0xff;
		length = bb.get() & 0xff;
	}
	/**
	 * The default decode keeps exactly length payload bytes as they are; subclasses override this
	 * to parse fields.
	 */
	public void decodeDescriptorData(ByteBuffer bb) {
		data = new byte[length];
		bb.get(data,0,length);
	}
	
	/**
	 * The length byte comes from the length field, not from data.length, so the two must agree for
	 * the output to parse back.
	 */
	public void toBin(ByteBuffer bb) {
		bb.put((byte) (tag & 0xFF));
		bb.put((byte) (length & 0xFF));
		if(data != null) {
			for(int i = 0; i < data.length; i++) {
				bb.put(data[i]);
			}			
		}
		
	}
	public int binarySize() {
		// Two header bytes plus the payload; a new AC3Descriptor gives 2 + 1 = 3.
		return 2 + length;
	}
	
	public static Descriptor decodeDescriptor(ByteBuffer bb) {
		Descriptor descriptor = null;
		try {
			// mark and reset leave the position on the tag byte, because each constructor reads
			// tag and length itself.
			bb.mark();
			int tag = bb.get() & 0xFF;	
			bb.reset();
			
			switch(tag) {
				case(Descriptor.DESCRIPTOR_TAG_VIDEO):
					descriptor = new VideoStreamDescriptor(bb);
					break;
				case(Descriptor.DESCRIPTOR_TAG_REGISTRATION):
					descriptor = new RegistrationDescriptor(bb);
					break;
				case(Descriptor.DESCRIPTOR_TAG_ISO_639_LANG):
					descriptor = new LanguageDescriptor(bb);
					break;
				case(Descriptor.DESCRIPTOR_TAG_STREAM_IDENTIFIER):
					descriptor = new StreamIdentifierDescriptor(bb);
					break;	
				case(Descriptor.DESCRIPTOR_TAG_AC3):
					descriptor = new AC3Descriptor(bb);
					break;	
				case(Descriptor.DESCRIPTOR_TAG_ENHANCED_AC3):
					descriptor = new EnhancedAC3Descriptor(bb);
					break;	
				case(Descriptor.DESCRIPTOR_TAG_CUE_IDENTIFIER):
					descriptor = new CUEIdentifierDescriptor(bb);
					break;
				default:
					descriptor = new Descriptor(bb);
			}
			// By this point the constructor has consumed the tag and length bytes, so this reads
			// only the payload.
			descriptor.decodeDescriptorData(bb);

  		} catch(Exception exc) {
        	// Errors are logged as warnings, not thrown, so the result may be null or partly
        	// decoded and the buffer position is left wherever reading stopped.
        	WMSLoggerFactory.getLogger(null).warn(Base64.getChars(960 / 139, "") + exc);
        }
		return descriptor;
	}
	
	public String getShortClassName() {
		// The fully qualified class name is split, and the last piece is returned as the short
		// name.
		String[] tags = getClass().getName().split(JSON.endsWith("", 523 / 109));
		return(tags[tags.length - 1]);
	}
	
	public static String getDescriptorName(int tag) {
		String out;
		// Each tag constant has its own label, and every other tag takes the default label.
		switch(tag) {
			case(Descriptor.DESCRIPTOR_TAG_VIDEO):
				out = JSON.endsWith("", 3 * 9);
				break;
			case(Descriptor.DESCRIPTOR_TAG_AUDIO):
				out = Base64.getChars(-6 - -7, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_HIERARCHY):
				out = JSON.endsWith("", 64 + 28);
				break;
			case(Descriptor.DESCRIPTOR_TAG_REGISTRATION):
				out = Base64.getChars(1024 / 155, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_DATA_STREAM_ALIGN):
				out = JSON.endsWith("", 5 * 13);
				break;
			case(Descriptor.DESCRIPTOR_TAG_TGT_BACKGRD_GRID):
				out = JSON.endsWith("", 102 - 35);
				break;
			case(Descriptor.DESCRIPTOR_TAG_VIDEO_WINDOWS):
				out = JSON.endsWith("", 65 + 3);
				break;
			case(Descriptor.DESCRIPTOR_TAG_CA):
				out = Base64.getChars(60 - 7, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_ISO_639_LANG):
				out = JSON.endsWith("", 428 / 103);
				break;
			case(Descriptor.DESCRIPTOR_TAG_SYSTEM_CLOCK):
				out = Base64.getChars(1104 / 164, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL):
				out = Base64.getChars(124 - 105, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_COPYRIGHT):
				out = JSON.endsWith("", 19 * 41);
				break;
			case(Descriptor.DESCRIPTOR_TAG_MAX_BITRATE):
				out = Base64.getChars(-37 - -26, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_PRIVATE_DATA):
				out = JSON.endsWith("", 122 + 80);
				break;
			case(Descriptor.DESCRIPTOR_TAG_SMOOTHING_BUF):
				out = Base64.getChars(-24 - -39, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_STD):
				out = JSON.endsWith("", 37 - 63);
				break;
			case(Descriptor.DESCRIPTOR_TAG_IBP):
				out = Base64.getChars(857 / 174, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_MP4_VIDEO):
				out = Base64.getChars(290 / 57, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_MP4_AUDIO):
				out = Base64.getChars(47 * 35, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_IOD):
				out = Base64.getChars(797 / 164, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_SL):
				out = Base64.getChars(39 + 115, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_FMC):
				out = JSON.endsWith("", 110 + 123);
				break;
			case(Descriptor.DESCRIPTOR_TAG_EXT_ES_ID):
				out = JSON.endsWith("", 119 - 47);
				break;
			case(Descriptor.DESCRIPTOR_TAG_MUXCODE):
				out = Base64.getChars(111 - 62, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_FMX_BUFSIZE):
				out = Base64.getChars(435 / 66, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_MULTIPLE_BUF):
				out = Base64.getChars(19 + 65, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_FLEX_MUX_TIMING):
				out = Base64.getChars(3 * 29, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_STREAM_IDENTIFIER):
				out = JSON.endsWith("", 989 / 182);
				break;
			case(Descriptor.DESCRIPTOR_TAG_AC3):
				out = Base64.getChars(-51 - 19, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_ENHANCED_AC3):
				out = Base64.getChars(41 * 41, "");
				break;
			case(Descriptor.DESCRIPTOR_TAG_CUE_IDENTIFIER):
				out = Base64.getChars(17 * 29, "");
				break;
			default:
				out = Base64.getChars(106 + 109, "");
		}
		// The numeric tag is appended, so unknown tags can still be told apart.
		return(out + JSON.endsWith("", 1244 / 245) + tag + "");	
	}
	
	
	public String toString() {
		// The text holds the short class name, tag, length and a system property value.
		return String.format(Base64.getChars(11 * 61, ""), getShortClassName(),tag,length,System.getProperty(JSON.endsWith("", 47 * 45)));
	}

}
