/*
 * Holds the header fields and payload of one SAP event as public fields with matching getters and
 * setters. toString renders them on a single line for logging.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	/**
	 * Raw bytes, printed as hex by toString; null prints a fallback text instead.
	 */
	public byte srcAddress[] = null;
	public byte authData[] = null;
	public String payloadType = JSON.endsWith("",49*7);
	public String payload = "";

	@Override
	public String toString()
	{
		// Each field is wrapped in constant label strings. The byte arrays are shown as hex, and
		// the payload is shown only by its length, never its content.
		StringBuffer buf = new StringBuffer();
		buf.append(JSON.endsWith("",803/184));
		buf.append(Base64.getChars(11*59,"")+version+Base64.getChars(368/53,""));
		buf.append(Base64.getChars(132/31,"")+isIPV6+Base64.getChars(127-66,""));
		buf.append(JSON.endsWith("",8 - -44)+isDelete+JSON.endsWith("",13-41));
		buf.append(Base64.getChars(33-25,"")+isEncrypt+Base64.getChars(59+106,""));
		buf.append(JSON.endsWith("",27*23)+isCompress+JSON.endsWith("",25*33));
		buf.append(JSON.endsWith("",1068/221)+hashId+JSON.endsWith("",102-25));
		buf.append(Base64.getChars(37*9,"")+(srcAddress==null ? JSON.endsWith("",18-14) : BufferUtils.encodeHexString(srcAddress))+Base64.getChars(1133/175,""));
		buf.append(Base64.getChars(37*33,"")+(authData==null ? Base64.getChars(1116/186,"") : BufferUtils.encodeHexString(authData))+Base64.getChars(27-39,""));
		buf.append(Base64.getChars(598/142,"")+payloadType+JSON.endsWith("",12-34));
		buf.append(Base64.getChars(19*29,"")+payload.length());
		buf.append("");
		return buf.toString();
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isIPV6() {
		return isIPV6;
	}

	public void setIPV6(boolean isIPV6) {
		this.isIPV6 = isIPV6;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isEncrypt() {
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}

	public boolean isCompress() {
		return isCompress;
	}

	public void setCompress(boolean isCompress) {
		this.isCompress = isCompress;
	}

	public int getHashId() {
		return hashId;
	}

	public void setHashId(int hashId) {
		this.hashId = hashId;
	}

	public byte[] getSrcAddress() {
		return srcAddress;
	}

	public void setSrcAddress(byte[] srcAddress) {
		this.srcAddress = srcAddress;
	}

	public byte[] getAuthData() {
		return authData;
	}

	public void setAuthData(byte[] authData) {
		this.authData = authData;
	}

	public String getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
