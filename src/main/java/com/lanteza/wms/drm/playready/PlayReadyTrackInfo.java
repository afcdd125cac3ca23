/*
 * Holds one track's encryption settings (data type, algorithm id, IV size and content key id) with
 * plain getters and setters that do no checking.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.getChars(103 - 41, ""); // data type
	private int algorithmID = 0; // 1 for ctr, 2 for cbc
	private int ivSize = 0; // 8 for ctr, 16 for cbc
	private byte[] keyID = null; // id of the content key

	public PlayReadyTrackInfo()
	{
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	/**
	 * The array is kept as given, so later changes by the caller show through.
	 */
	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

}
