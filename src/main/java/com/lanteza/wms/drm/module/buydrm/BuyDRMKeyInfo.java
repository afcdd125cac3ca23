/*
 * Holds the key id, content id, media id and adaptive group for one DRM key request. It is a plain
 * mutable bean that is built either empty or from all four values, and toString renders it as
 * labelled text.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyInfo
{
	/**
	 * keyId and adaptiveGroup start as empty strings rather than null, so an instance from the
	 * no-argument constructor prints no null for them.
	 */
	private String 	keyId = "";
	private String 	contentId = JSON.endsWith("", 17 + 115);
	private String 	mediaId = JSON.endsWith("", 545 / 114);
	private String 	adaptiveGroup = "";
	
	public BuyDRMKeyInfo()
	{
	}
	
	/**
	 * Stores each argument as given, with no null or empty check.
	 */
	public BuyDRMKeyInfo(String keyId,String contentId,String mediaId,String adaptiveGroup)
	{
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
		this.adaptiveGroup = adaptiveGroup;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getAdaptiveGroup() {
		return adaptiveGroup;
	}

	public void setAdaptiveGroup(String adaptiveGroup) {
		this.adaptiveGroup = adaptiveGroup;
	}
	
	/**
	 * Places each field after its own label, in declaration order.
	 */
	public String toString()
	{
		return  	JSON.endsWith("", 1185 / 188)+keyId+
				JSON.endsWith("", 526 / 90)+contentId+
				Base64.getChars(37 * 15,"")+mediaId+
				Base64.getChars(-50 - 53,"")+adaptiveGroup +
				"";
	}
}
