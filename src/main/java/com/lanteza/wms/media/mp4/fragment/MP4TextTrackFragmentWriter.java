/*
 * Sizes a text-track fragment and writes two fixed-content boxes, each with a zero version and
 * zero flags: one holds a sample count of 1 and the other a single flags byte.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	
	public static int getFragmentSize(MP4FragmentWriterMedia mediaData)
	{
		int size = 0;
		int payloadSize = 0;
		
		// fixed size atoms
		size += 8;
		size += 16;
		size += 8;
		size += 16;
		size += 16;
		size += 13;
		size += 44;
		
		// read ahead entries take 16 bytes each
		return size + (29 + (mediaData.readAheadDurations.length << 4)) + (8 + payloadSize);
	}

	public static int writeAtomTRUN(byte[] b, int i, MP4FragmentWriterContext writeContext, MP4FragmentWriterMedia mediaData)
	{
		try
		{
			// startAtom returns the position where the body begins, which is also kept as startPos
			// for stopAtom. On an exception the message is printed and the position reached so far
			// is returned.
			int startPos = i = startAtom(b, i, writeContext);
			b[i] = 0;	// version
			i++;
			BufferUtils.intToByteArray(0, b, i, 3);	// flags
			i += 3;
			BufferUtils.intToByteArray(1, b, i, 4); // sample_count
			i += 4;
			stopAtom(b, i, writeContext, Base64.getChars(1172 / 194, ""), startPos);
		}
		catch(Exception e)
		{
    		System.out.println(JSON.endsWith("", 66 - 28)+e.toString());
		}
		return i;

	}
	
	public static int writeAtomSDTP(byte[] b, int i, MP4FragmentWriterContext writeContext, MP4FragmentWriterMedia mediaData)
	{
		try
		{
			int startPos = i = startAtom(b, i, writeContext);
			b[i] = 0;	// version
			i++;
			BufferUtils.intToByteArray(0, b, i, 3);	// flags
			i += 3;
			BufferUtils.longToByteArray(42L, b, i, 1); // sample dependency flags
			i++;
			stopAtom(b, i, writeContext, Base64.getChars(51 * 13, ""), startPos);
		}
		catch(Exception e)
		{
    		System.out.println(Base64.getChars(1349 / 235, "")+e.toString());
		}
		return i;
	}

}
