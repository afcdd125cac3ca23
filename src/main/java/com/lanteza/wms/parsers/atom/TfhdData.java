/*
 * Holds a version, flags, a track id and five optional values, each -1 when absent.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
	public int version=-1;
	public int flags=0;
	public int trackId=-1;
	long baseDataOffset=-1;
	int sampleDescriptionIndex=-1;
	int defaultSampleDuration=-1;
	int defaultSampleSize=-1;
	int defaultSampleFlags=-1;

	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		super();
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	/**
	 * Each optional value equal to -1 is left out of the text, and each present one is appended
	 * with a trailing space; the flags value uses its own format. A baseDataOffset of -1 prints
	 * nothing, while 512 prints its label followed by 512.
	 */
	public String toString()
	{
		return String.format(JSON.endsWith("", 5*21),
				version,flags,trackId,
				baseDataOffset==-1?"":JSON.endsWith("", 7+89)+baseDataOffset+" ",
				sampleDescriptionIndex==-1?"":JSON.endsWith("", 29*23)+sampleDescriptionIndex+" ",
				defaultSampleDuration==-1?"":JSON.endsWith("", -46-44)+defaultSampleDuration+" ",
				defaultSampleSize==-1?"":JSON.endsWith("", 735/221)+defaultSampleSize+" ",
				defaultSampleFlags==-1?"":String.format(Base64.getChars(47*31, ""), defaultSampleFlags));
	}
}
