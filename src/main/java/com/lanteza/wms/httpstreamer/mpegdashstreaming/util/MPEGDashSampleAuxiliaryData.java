package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

// Common encryption auxiliary data of one sample (senc): IV and the clear/encrypted sub-sample ranges
public class MPEGDashSampleAuxiliaryData
{
	/**
	 * This is a non-static inner class, so each instance needs an enclosing entry and is created
	 * as entry.new MPEGDashSubSample().
	 */
	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}

	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	// bytes this entry takes in a senc box: IV, and with sub-samples a count (2 bytes) and 6 bytes each
	public int getSize()
	{
		int size = iv == null ? 0 : iv.length;
		// For example, an 8-byte IV with three sub-samples gives 8 + 2 + 18 = 28 bytes.
		if (!subSamples.isEmpty())
			size += 2 + (subSamples.size() * 6);
		return size;
	}
}
