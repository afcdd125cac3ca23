/*
 * Holds one key request's result: the HTTP status in code and four strings read from the reply,
 * each null unless keyRequest sets it.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Stays 0 when no status was read; keyRequest copies the status here even when no body is
	 * parsed.
	 */
	public int code = 0;
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.getChars(30 - -35, ""));
		sb.append(JSON.endsWith("", 17*23) + code + Base64.getChars(-55-25, ""));
		sb.append(Base64.getChars(-1-(-57), "") + keyId + JSON.endsWith("", 37*21));
		sb.append(JSON.endsWith("", 38-(-2)) + contentKey + Base64.getChars(-55-(-57), ""));
		sb.append(Base64.getChars(721/120, "") + keyChecksum + JSON.endsWith("", 5*53));
		sb.append(Base64.getChars(21*27, "") + licenseURL + "");
		sb.append("");
		return sb.toString();
	}
}
