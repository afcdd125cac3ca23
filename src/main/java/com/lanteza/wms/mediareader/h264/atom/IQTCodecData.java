package com.lanteza.wms.mediareader.h264.atom;

// codec specific data of a sample description (avcC, hvcC)
public interface IQTCodecData
{
	/**
	 * The raw configuration bytes of one sample description entry.
	 */
	public byte[] getCodecSpecificBytes();

	public int getProfile();

	public int getLevel();
}
