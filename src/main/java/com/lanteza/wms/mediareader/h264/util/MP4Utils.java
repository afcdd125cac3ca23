/*
 * Fills an ESDSData from an MP4 esds box body, starting at the reader's current position, which
 * must sit at the box payload. parseESDS skips four version/flag bytes, then walks three nested
 * descriptors in order through readDescriptor, which reads a one-byte tag and a length from
 * readLength. All reads share one four-byte scratch buffer. Any exception is printed and the
 * partly filled result returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;
	
	/**
	 * Holds one descriptor's tag byte and the payload length decoded by readLength, not counting
	 * the header bytes themselves.
	 */
	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;
		
		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}
	
    // reads a variable-length descriptor size: up to 4 bytes, 7 bits each, high bit marks continuation
    static int readLength(IRandomAccessReader raf, byte[] buffer)		
    {
    	int c=4,len=0;
		
		try {
			while(c-->0) 
			{
		    	raf.read(buffer,0,1);
		    	int b = BufferUtils.byteArrayToInt(buffer,0,1);
				// Each byte adds its low 7 bits, most significant first; bytes 0x81 0x10 give (1
				// << 7) | 0x10 = 144.
				len = len << 7;
			    len = len | (b&0x7f); 
				if((b&0x80)==0) return len;
			}
			
		} catch (Exception e) {
			System.out.println(Base64.getChars(57*29, "\u0010$%7+`{.8?;MQ6Gaveuay~d~Aka*1") + e.toString());
		}
		
		// Reached when all four bytes carry the continuation bit or a read throws, returning
		// whatever has been accumulated so far.
		return len;
    }
    
    static MP4Descriptor readDescriptor(IRandomAccessReader raf, byte[] buffer)
    {
    	int tag=0,len=0;
    	MP4Descriptor descriptor = null;
    	try {
    		
    		raf.read(buffer,0,1);

    		tag = BufferUtils.byteArrayToInt(buffer,0,1);
    		len = readLength(raf, buffer);

    		descriptor = new MP4Descriptor(tag,len);
    		
    	} catch (Exception e) {
    		System.out.println(Base64.getChars(17*23, "Bz{ey6-|jqu_C Qsd{kskhrl% ") + e.toString());
    	}
    	
    	return descriptor;
    }	
    
    static ESDSData parseESDS(IRandomAccessReader raf)
    {
    	ESDSData data = new ESDSData();
    	byte[] buffer = new byte[4];
    	
		try {
			// pull off the version flag
    		raf.seek(raf.getFilePointer() + 4);
			
    		// read the ES descriptor
    		MP4Descriptor descriptor = readDescriptor(raf, buffer);
    		// A tag-3 ES descriptor is followed by a 2-byte ES id and a 1-byte flags field,
    		// skipped together; any other tag skips two bytes.
    		if(descriptor.tag == MP4Utils.MP4_TAG_ESDS_DESCRIPTOR)
    			raf.seek(raf.getFilePointer() + 3);
    		else
    			raf.seek(raf.getFilePointer() + 2);
			
    		// read the config descriptor
    		descriptor = readDescriptor(raf, buffer);
    		if(descriptor.tag == MP4Utils.MP4_TAG_CONFIG_DESCRIPTOR) 
    		{
    			// object type
    			raf.read(buffer,0,1);
    			data.objecType = BufferUtils.byteArrayToInt(buffer,0,1);
    			
    			// stream type
       			raf.read(buffer,0,1);
    			data.streamType = BufferUtils.byteArrayToInt(buffer,0,1);
    			
    			// buffer size
    			raf.read(buffer,0,3);
    			data.bufferSize = BufferUtils.byteArrayToInt(buffer,0,3);
    			
    			// max bitrate
    			raf.read(buffer,0,4);
    			// Reads all four buffer bytes, so the shared buffer must stay exactly four bytes
    			// long.
    			data.maxBitRate = BufferUtils.byteArrayToInt(buffer);
    			
    			// avg bitrate
    			raf.read(buffer,0,4);
    			data.avgBitRate = BufferUtils.byteArrayToInt(buffer);
    			
    			// read the spec descriptor
        		descriptor = readDescriptor(raf, buffer);
        		// A zero length skips both the allocation and the read, leaving specData as
        		// ESDSData set it.
        		if(descriptor.tag == MP4Utils.MP4_TAG_SPEC_DESCRIPTOR && descriptor.len > 0) 
        		{
        			data.specData = new byte[descriptor.len];
        			
           			raf.read(data.specData,0,descriptor.len);
        		}
    		}
    		
		} catch (Exception e) {
			System.out.println(Base64.getChars(16-15, "Dpqkw<'llidhhK\\TB(3") + e.toString());
		}
		
		return data;
    }
}
