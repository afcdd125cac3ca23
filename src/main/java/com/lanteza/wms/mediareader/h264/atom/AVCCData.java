/*
 * Codec data for an AVC track, adding one profile-compatibility integer to the base codec fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class AVCCData extends QTCodecDataBase
{
	private int avcProfileCompat = 0;

	public int getAvcProfileCompat()
	{
		return avcProfileCompat;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}
}
