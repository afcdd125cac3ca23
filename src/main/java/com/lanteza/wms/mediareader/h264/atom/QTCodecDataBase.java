/*
 * Mutable holder implementing IQTCodecData for codec-specific bytes plus profile and level
 * numbers, which stay null or zero until set; the array is stored and returned as the same
 * reference.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTCodecDataBase implements IQTCodecData
{
	private byte[] codecSpecificBytes = null;
	private int profile = 0;
	private int level = 0;

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] dsiBytes)
	{
		this.codecSpecificBytes = dsiBytes;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
