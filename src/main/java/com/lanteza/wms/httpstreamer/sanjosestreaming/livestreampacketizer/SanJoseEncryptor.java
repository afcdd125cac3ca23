/*
 * Wraps one cipher instance used to encrypt a chunk's bytes. init registers the BouncyCastle
 * provider once per class load, builds the key from the encryption info and an IV from the chunk
 * id, and sets the cipher up for encryption. encryptChunk is then called with doFinal false for
 * each intermediate piece and true for the last one. close drops the key and the cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	SecretKeySpec key = null;
	Cipher cipher = null;

	// register the security provider only on first use
	public static boolean initProvider = true;
	
	public void init(SanJoseEncInfo encInfo, int chunkId)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 41 - 55)+e.toString());
			}
			// The flag is cleared even when registration throws, so a failed registration is not
			// tried again.
			initProvider = false;
		}

		key = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.getChars(53 * 47, ""));

		// 16-byte IV: bytes 0-7 stay zero and the chunk id goes into bytes 8-15, so each chunk id
		// yields its own IV.
		byte[] ivBytes = new byte[16];
		BufferUtils.longToByteArray(chunkId, ivBytes, 8, 8);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);

		try
		{
			cipher = Cipher.getInstance(Base64.getChars(44 + 81, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 58 + 81), e);
		}
	}
	
	public void close()
	{
		key = null;
		cipher = null;
	}
	
	/**
	 * Returns null when the cipher call throws, including when init failed and cipher is still
	 * null. update can also return null or fewer bytes than given while the cipher holds back a
	 * partial block.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int len, boolean doFinal)
	{
		byte[] outData = null;
		try
		{
			if (doFinal)
				outData = cipher.doFinal(data, offset, len);
			else
				outData = cipher.update(data, offset, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", -23 - 35), e);
		}

		return outData;
	}
	
}
