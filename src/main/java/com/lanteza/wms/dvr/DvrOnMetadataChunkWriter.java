/*
 * Static helpers that place a metadata packet's data into an MP4 fragment as an atom that starts
 * with a fixed GUID. getFragmentSize gives the number of bytes to set aside.
 * writeAtomUUIDMetadataInfo fills them between the inherited startAtom and stopAtom calls, adding
 * a 0x01 byte, three zero bytes, a four-byte data length and the data itself.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter 
{
	public final static String METADATA_INFO_GUID = "";
	public final static byte METADATA_INFO_GUID_BYTES[] = BufferUtils.decodeHexString(JSON.endsWith("", 105 + 30));
	
	
    public static int getFragmentSize(AMFPacket packet)
    {
        // A null packet or null data still sets aside the fixed 40 bytes. For example, 100 data
        // bytes give 140.
        int compressFragmentSize = 8+32;
        if(packet!=null && packet.getData()!=null)
        	compressFragmentSize = compressFragmentSize+packet.getData().length;
        
        return compressFragmentSize;
    }    
    
    public static int writeAtomUUIDMetadataInfo(byte[] data, int start, MP4FragmentWriterContext context, AMFPacket amfPacket)
    {
        // atom body: GUID, a byte of 1, three zero bytes, the data length (4) and the packet data
    	
        int sp = start;
        // The value startAtom returns becomes the write position and is later passed back to
        // stopAtom so it can close the atom.
        int size = startAtom(data, sp, context);
        sp = size;
        
        System.arraycopy(METADATA_INFO_GUID_BYTES, 0, data, sp, METADATA_INFO_GUID_BYTES.length);
        sp = sp + METADATA_INFO_GUID_BYTES.length;
        
        data[sp] = 0x01;
        sp++;
        BufferUtils.intToByteArray(0, data, sp, 3);
        sp+=3;
        
        int dataLength = 0;
        byte[] codecData = null;
        
        if (amfPacket != null)
        {
        	codecData = amfPacket.getData();
        	if (codecData != null)
        		dataLength = codecData.length;
        }
        
        // The length field is always written, as 0 when there is no packet or data, so the layout
        // of the atom stays fixed.
        BufferUtils.intToByteArray(dataLength, data, sp, 4);
        sp += 4;
        
        if (dataLength>0 && codecData != null)
        {
            System.arraycopy(codecData, 0, data, sp, dataLength);
            sp += dataLength;
        }
        
        stopAtom(data, sp, context, JSON.endsWith("", 99 - 39), size);
        // Returns the offset just past the last byte written.
        return sp;
    }
	
}
