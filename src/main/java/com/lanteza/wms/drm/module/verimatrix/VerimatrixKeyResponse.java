package com.lanteza.wms.drm.module.verimatrix;

/**
 * What a Verimatrix key server answered: the HTTP status and, for a key request, the key and where
 * players get it.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public String keyId = null; // smooth
	public String laurl = null; // smooth
	public String lauurl = null; // smooth

	/**
	 * True if the server answered OK with a key.
	 */
	public boolean isGoodKey()
	{
		// A 200 status alone is not enough; a null or zero-length key also counts as no key.
		return code == 200 && key != null && key.length > 0;
	}
}
