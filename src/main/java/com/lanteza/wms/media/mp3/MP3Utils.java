/*
 * Static helpers for MPEG audio: mapping a layer number to an object type, reading the layer bits
 * from a header, finding the first reliable frame in a buffer, and building an 18-byte
 * WAVEFORMATEX-style block from one frame. decodeFirstChunkMP3 and mp3FrameToWaveFormatEX both use
 * MP3BufferedDecoder to sync and decode a 4-byte header into an MP3HeaderData before reading frame
 * size, sample rate or mode from it. The methods share no state; each call builds its own header
 * data.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * decodeFirstChunkMP3 rejects frames whose computed size exceeds this as false sync matches.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	/**
	 * Layers 1 and 2 map to their own types; any other value, including 3 and out-of-range
	 * numbers, falls through to the layer 3 type.
	 */
	public static int layerToObjectType(int layer)
	{
		switch (layer)
		{
		case 1:
			return OBJECTTYPE_MPEG1_LAYER1;
		case 2:
			return OBJECTTYPE_MPEG1_LAYER2;
		default:
		case 3:
			return OBJECTTYPE_MPEG1_LAYER3;
		}
	}
	
	/**
	 * Tries a header at every byte, groups valid ones by key, and returns the offset, relative to
	 * startPos, where a chain of back-to-back frames in the best group starts. It returns -1 when
	 * no group has a confirmed pair. Bytes from startPos up to startPos+bufferLen-2 are read.
	 */
	public static int decodeFirstChunkMP3(byte[] buffer, int startPos, long bufferLen, int chunkID)
	{
        // Per-group record: offset of the first header seen, parallel lists of offsets and frame
        // sizes in scan order, and an offset lookup. After the second pass it also holds the
        // number of confirmed frames and the first confirmed offset.
        class FrameInfo
        {
            public List offsets = new ArrayList();
            public List framesizes = new ArrayList();
            public Map offsetMap = new HashMap();
            public int count = 0;
            public String info;
            public int offset = 0;
            public int offsetGood = -1;
            
            public FrameInfo(int offset)
            {
            	this.offset = offset;
            }
            
            public void addFrame(int offset, int frameSize)
            {
                Integer offsetObj = new Integer(offset);
                offsets.add(offsetObj);
                offsetMap.put(offsetObj, offsetObj);
                framesizes.add(new Integer(frameSize));
            }           
        }

		int rc = -1;

		byte[] hdrValues = new byte[4];
		MP3HeaderData hdrInfo = new MP3HeaderData();

	    Map hdrMap = new HashMap();
	    FrameInfo foundFrame = null;

		for(int i=0; i<bufferLen-4;i++)
		{
        	System.arraycopy(buffer, i+startPos, hdrValues, 0, 4);
            int syncCode = MP3BufferedDecoder.syncHeader((byte)0, hdrValues, hdrInfo);
            if (syncCode != 0)
            {
    			MP3BufferedDecoder.decodeHeader(syncCode, 0, hdrInfo);
            	int frameSize = MP3BufferedDecoder.calculateFrameSize(hdrInfo);
        		int samples_per_frame = MP3BufferedDecoder.samples_per_frame(hdrInfo);
    			int bitRate = hdrInfo.bitrate_instant();
    			
    			// Headers with a non-positive or oversized frame size, or a non-positive bit rate
    			// or sample count, are discarded, which filters byte patterns that only look like
    			// a sync word.
    			if (frameSize>0 && frameSize <= LARGEST_FRAMESIZE && bitRate>0 && samples_per_frame>0)
    			{
    				// group frames by the header bits that stay constant across a stream
    				String frameKey = Integer.toHexString(syncCode & ~0x7f3ff);
    				FrameInfo crntFrame = null;
    				
        			if (hdrMap.containsKey(frameKey))
        			{
        				crntFrame = (FrameInfo)hdrMap.get(frameKey);
        			}
        			else
        			{
        				crntFrame = new FrameInfo(i);
        				// The first header of a group fixes its start offset and the debug text
        				// describing it.
        				crntFrame.info = Base64.getChars(5 - -29, "") + frameSize + Base64.getChars(648 / 198, "") + samples_per_frame + JSON.endsWith("", 62 - -56) + bitRate; 
        				hdrMap.put(frameKey, crntFrame);
        			}
        			
        			if (crntFrame != null)
        				crntFrame.addFrame(i, frameSize);
    			}
            } 
		}

		Iterator maps = hdrMap.keySet().iterator();
        while(maps.hasNext())
        {
            String key = (String) maps.next();
            FrameInfo finfo = (FrameInfo) hdrMap.get(key);
            
            // A frame is confirmed when another header of the same group was recorded at offset +
            // frameSize + 4; a frame at 100 of size 417 counts if a header sits at 521. The last
            // frame in each list has no successor to check.
            for(int iNdx = 0; iNdx<finfo.offsets.size()-1; iNdx++)
            {
                int offset = ((Integer)finfo.offsets.get(iNdx)).intValue();
                int frameSize = ((Integer)finfo.framesizes.get(iNdx)).intValue();
                
                Integer calcOffset = new Integer(offset + frameSize + 4);
                if (!finfo.offsetMap.containsValue(calcOffset))
                	continue;

                finfo.count++;
                if (finfo.offsetGood == -1)
                	finfo.offsetGood = offset;
            }
        }
        
        // The group with the highest count wins; on a tie the group the HashMap iteration reaches
        // first is kept, and groups with count 0 are never chosen.
        FrameInfo bestFrame = foundFrame;
        if (bestFrame == null)
        {
            int count = 0;
            Iterator fiter = hdrMap.keySet().iterator();
            while(fiter.hasNext())
            {
                String fkey = (String)fiter.next();
                FrameInfo fi = (FrameInfo) hdrMap.get(fkey);
                if (fi.count > count)
                {
                	bestFrame = fi;
                    count = fi.count;
                }
            }
        }
        
        if (bestFrame != null)
        {
            // Prefers the first confirmed offset over the first offset seen, skipping a leading
            // header that did not chain.
            rc = bestFrame.offsetGood==-1?bestFrame.offset:bestFrame.offsetGood;
            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.endsWith("", 31 * 43) + bestFrame.info + JSON.endsWith("", 263 / 61) + chunkID + Base64.getChars(5 * 31, "") + rc + JSON.endsWith("", 404 / 88) + bestFrame.count + Base64.getChars(198 / 45, "") + foundFrame);
        }
        
		return rc;
	}

	public static int getLayer(byte[] mp3BaseHeader, int offSet, int len)
	{
		int layer = -1;
		if (len >= 2)
		{
			// Layer bits are bits 1-2 of the second header byte, read as 4 minus their value: for
			// 0xFB the bits are 01, giving layer 3. Fewer than two bytes gives -1.
			layer = (4 - ((mp3BaseHeader[offSet + 1] >> 1) & 0x3));
		}
		return layer;
	}
	/**
	 * Returns null when no header syncs at the start of mp3Frame. Otherwise it returns 18 bytes in
	 * WAVEFORMATEX field order: format tag, channels, sample rate, average bytes per second, block
	 * align, bits per sample and extra size.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] mp3Frame)
	{
		byte[] waveEx = null;
		
		MP3HeaderData hdrInfo = new MP3HeaderData();
        int syncCode = MP3BufferedDecoder.syncHeader((byte)0, mp3Frame, hdrInfo);
        
		if (syncCode != 0)
		{
			waveEx = new byte[18];
			MP3BufferedDecoder.decodeHeader(syncCode, 0, hdrInfo);
			
			int fieldSize = 0;
			int offset = 0;
			
			// Layers 1 and 2 get tag 0x50 and layer 3 gets 0x55, written into the low byte of a
			// 2-byte field.
			waveEx[offset + 0] = (byte)((hdrInfo.h_layer < 3) ? 0x50 : 0x55);
	 		waveEx[offset + 1] = 0;
	 		fieldSize = 2;
	 		offset += fieldSize;
	 		
			int sampleRate = MP3BufferedDecoder.frequency(hdrInfo);
			MP3BufferedDecoder.samples_per_frame(hdrInfo);
	
			int chCount = 2;
			// Mode 3 gives one channel; modes 0 to 2 and any other value keep two.
			switch (hdrInfo.h_mode)
			{
				case 0:
					chCount = 2;
					break;
				case 1:
					chCount = 2;
					break;
				case 2:
					chCount = 2;
					break;
				case 3:
					chCount = 1;
					break;
				default:
					break;
			}
			
			fieldSize = 2;
			BufferUtils.intToByteArray(chCount, waveEx, offset, fieldSize, true);
			offset += fieldSize;

			fieldSize = 4;
			BufferUtils.intToByteArray(sampleRate, waveEx, offset, fieldSize, true);
			offset += fieldSize;

			// Bytes 8-11, the average-bytes-per-second slot, are written as 0.
			int samplesPerSec = 0;
			
			fieldSize = 4;
	 		BufferUtils.intToByteArray(samplesPerSec, waveEx, offset, fieldSize, true);
	 		offset += fieldSize;
	 		
	 		// Bytes 12-13 hold 1 and bytes 14-15 hold 0; the last field, at bytes 16-17, is 0 and
	 		// ends the block at offset 18.
	 		fieldSize = 2;
	 		waveEx[offset + 0] = 1;
	 		waveEx[offset + 1] = 0;
	 		offset += fieldSize;
	    
	 		waveEx[offset + 0] = 0;
	 		waveEx[offset + 1] = 0;
	 		offset += fieldSize;
	 		
	 		fieldSize = 2;
			BufferUtils.intToByteArray(0, waveEx, offset, fieldSize, true);
			offset += fieldSize;
		}
		return waveEx;
	}
	
}
