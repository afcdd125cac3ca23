package com.lanteza.wms.request;

/**
 * A stream cipher applied in place to the bytes of an encrypted RTMP connection.
 */
public interface IRTMPEncrypt
{
	/**
	 * Overwrites len bytes of buf starting at offset; nothing is returned.
	 */
	public void encrypt(byte[] buf, int offset, int len);
}
