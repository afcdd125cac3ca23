/*
 * Holds HDS encryption settings: a key as a string and as bytes plus a key URL, all given at
 * construction. Repeater bytes and an internal flag are set later.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

public class SanJoseEncInfo
{
	private String encKeyStr = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	/**
	 * Stays null until setEncRepeaterBytes is called.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	public SanJoseEncInfo(String encKeyStr, byte[] encKeyBytes, String encUrl)
	{
		this.encKeyStr = encKeyStr;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	public void setEncKey(String encKeyStr)
	{
		this.encKeyStr = encKeyStr;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
