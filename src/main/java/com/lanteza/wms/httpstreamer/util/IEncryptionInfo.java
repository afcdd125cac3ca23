/*
 * Gives access to an encryption key and IV as byte arrays.
 */
package com.lanteza.wms.httpstreamer.util;

public interface IEncryptionInfo
{
	byte[] getEncKeyBytes();

	byte[] getEncIVBytes();
}
