/*
 * Holds a version, flags, an optional data offset, optional first-sample flags and a list of
 * per-sample records.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version=-1;
	public int flags=0;
	public int dataOffset=-1;
	public int firstSampleFlags=-1;
	public List<TrunDataRecord> records=new ArrayList<TrunDataRecord>();

	public TrunData(int version,int flags,int dataOffset,int firstSampleFlags,List<TrunDataRecord> samples)
	{
		super();
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copies the given records into this object's own list, so later changes to the caller's
		// list do not show here; a null list fails here.
		this.records.addAll(samples);
	}

	public String toString()
	{
		int samples=records.size();
		
		String rval=String.format(Base64.getChars(63*43, ""),version,flags,samples,
				dataOffset==-1?"":Base64.getChars(891/159, "")+dataOffset+" ",
				firstSampleFlags==-1?"":String.format(JSON.endsWith("", 84-56), firstSampleFlags));
		
		for(int i=0;i<samples;i++)
		{
			TrunDataRecord sampleRecord=records.get(i);
			// Each record's text is followed by a separator string.
			rval+=sampleRecord.toString()+Base64.getChars(124-46, "");
		}
		return rval;
	}
}
