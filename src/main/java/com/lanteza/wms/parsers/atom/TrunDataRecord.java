/*
 * Holds one sample's duration, size, flags and ctts values.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class TrunDataRecord
{
	public int duration;
	public int size;
	public int ctts;
	public int sampleFlags;
	
	/**
	 * Takes sampleFlags before ctts, the reverse of the field order; toString prints them in this
	 * constructor order.
	 */
	public TrunDataRecord(int duration,int size,int sampleFlags,int ctts)
	{
		super();
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	public String toString()
	{
		return String.format(JSON.endsWith("", 88+95), duration,size,sampleFlags,ctts);
	}
}
