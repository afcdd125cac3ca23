/*
 * Shared cipher setup for the chunk and sample encryptors. init stores the key, builds a 16-byte
 * IV and creates an encrypt-mode Cipher from encryptionStr and a provider name. Subclasses call
 * init before encrypting and may replace encryptionStr first, and close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Base
{
	protected SecretKeySpec key = null;
	protected Cipher cipher = null;
	protected IvParameterSpec paramSpec = null;
	
	protected String useClass = null;
	/**
	 * Transformation passed to Cipher.getInstance; EncryptorAES128Sample replaces it before
	 * calling init.
	 */
	protected String encryptionStr = JSON.endsWith("", -2);
	protected String encryptorContextStr = null;

	public EncryptorAES128Base()
	{
		useClass = JSON.endsWith("", 225);
	}

	
	protected void init(IEncryptionInfo encryptionInfo, long sequenceNumber, SecretKeySpec key)
	{
		this.key = key;
		
		byte[] ivBytes = new byte[16];
		
		// A supplied IV is copied up to 16 bytes, and a shorter one leaves the rest zero. Without
		// one, bytes 0 to 7 stay zero.
		if (encryptionInfo.getEncIVBytes() != null)
		{
			System.arraycopy(encryptionInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encryptionInfo.getEncIVBytes().length, ivBytes.length) );
		}
		else
		{
			// set the last 8 bytes of the IV from the sequence number
			BufferUtils.longToByteArray(sequenceNumber, ivBytes, 8, 8);
		}
		
		paramSpec = new IvParameterSpec(ivBytes);
		
		try
		{
			cipher = Cipher.getInstance(encryptionStr, Base64.getChars(4, ""));
			cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so callers cannot assume cipher is ready after
			// init returns.
			WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass+Base64.getChars(6, ""), e);
		}
	}

	/**
	 * paramSpec is kept, but the encrypt methods can no longer use the cipher after this.
	 */
	public void close()
	{
		key = null;
		cipher = null;
	}

}
