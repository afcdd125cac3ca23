/*
 * Declares one Common Encryption DRM system's data: its system id and name, a URL, and pssh bytes
 * and DASH content protection sub-elements that both vary with multi-rate. It also covers optional
 * key generation from a key id and a byte form through serialize and deserialize.
 */
package com.lanteza.wms.drm.cenc;

public interface ICencDRMInfo
{
	public void setSystemId(String systemId);

	public String getSystemId();

	public String getURL();

	public void setURL(String url);

	public String getMPEGDashCPSubElements(boolean isMultiRate);

	public String getSystemName();

	public byte[] getPsshData(boolean isMultiRate);

	public void setPsshData(byte[] psshData);

	public String getNameSpaces();

	public boolean supportsKeyGeneration();

	public byte[] generateKey(byte[] keyId);

	public void updateKeyInfo(byte[] keyId, byte[] key);

	public boolean isComplete();

	public byte[] serialize();

	public void deserialize(byte[] serializedData);
}
