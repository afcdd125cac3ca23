/*
 * Carries the outcome of a DRM key request: a status code, the key id, content key, checksum,
 * license URL, WRM header values and an error text. All of these sit in public fields with
 * matching accessors. isGood decides whether the response is usable, and toString builds a
 * labelled dump of every field except errorStr.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	/**
	 * Every string field starts null, so isGood rejects a fresh response until key id, content
	 * key, checksum and license URL have all been set.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	/**
	 * The default code of 0 lies outside the 2xx range that isGood accepts.
	 */
	public int code = 0;
	public String errorStr = null;

	public String toString()
	{
		// Appends label, value and separator pieces in a fixed order; a null field appears as the
		// text null.
		StringBuffer s = new StringBuffer();

		s.append(Base64.getChars(55 + 35,""));
		s.append(JSON.endsWith("", 598 / 119)+code+Base64.getChars(990 / 231,""));
		s.append(Base64.getChars(64 + 59,"")+keyId+JSON.endsWith("", 351 / 111));
		s.append(JSON.endsWith("", 982 / 184)+contentKey+Base64.getChars(98 + 76,""));
		s.append(JSON.endsWith("", 600 / 133)+keyChecksum+Base64.getChars(14 - -57,""));
		s.append(JSON.endsWith("", 1031 / 228)+licenseURL+Base64.getChars(1052 / 154,""));
		s.append(Base64.getChars(468 / 91,"")+wrmDSID+JSON.endsWith("", -53 - -23));
		s.append(JSON.endsWith("", 33 * 31)+wrmCustomAttrbitueCID+Base64.getChars(42 + 30,""));
		s.append(Base64.getChars(45 - 10,"")+wrmCustomAttrbitueDRMTYPE+ "");
		
		s.append("");
		
		return s.toString();
	}

	/**
	 * Returns true only for a 2xx code with key id, content key, checksum and license URL all
	 * non-null and non-empty. For example, code 200 with an empty contentKey gives false, and so
	 * does code 300 with every field set. wrmDSID, the custom attributes and errorStr do not
	 * affect the result.
	 */
	public boolean isGood()
	{
		if(code < 200 || code >= 300)
			return false;
		
		// The null checks run before the length checks so that the length calls cannot throw.
		if(keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
			return false;
		
		if(keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0)
			return false;
		
		return true;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
