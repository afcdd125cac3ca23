/*
 * Set up by init with encryption info, then encrypts slices of sample bytes through encryptData.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICencEncryptor
{
	public void init(IEncryptionInfo encKeyInfo);

	public byte[] startEncryption();

	public byte[] encryptData(byte[] sampleData, int offset, int length);

	public int getBlockSize();
}
