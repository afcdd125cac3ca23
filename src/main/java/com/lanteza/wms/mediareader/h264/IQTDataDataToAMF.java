package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// turns the bytes of a data track sample into an AMF data message; null leaves the sample as it is
public interface IQTDataDataToAMF
{
	/**
	 * Only size bytes from offset belong to the sample; the data array may be longer.
	 */
	public byte[] dataDataToAMF(long timecode, QTAtomtrak trackAtom, byte[] data, int offset, int size);
}
