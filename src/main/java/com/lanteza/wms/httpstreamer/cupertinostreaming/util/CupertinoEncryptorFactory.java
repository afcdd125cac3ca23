/*
 * Builds the encryptor that matches an encryption info's method code. Before choosing, it
 * registers the Bouncy Castle security provider once per class loader, guarded by a shared lock
 * and flag. It then passes the caller's context string to the new encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	/**
	 * Public shared state: the lock serializes the first registration, and the flag is cleared
	 * after the first attempt whether it succeeded or not, so a failed registration is not
	 * retried.
	 */
	static public Object initProviderLock = new Object();
	static public boolean initProvider = true;
	
	private static void initSecurityProvider()
	{
		synchronized(initProviderLock)
		{
			if(initProvider)
			{
				
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{		
					// A failure is logged at info level and then swallowed, so encryptor creation
					// still goes ahead.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars(23 * 29, "") + e.toString());
				}

				initProvider = false;
			}
		}
	}
	
	/**
	 * encInfo must not be null. The result is null for METHOD_NONE or any code the switch does not
	 * list. The encryptor's init is not called here, so the key is not set until the caller makes
	 * that call separately.
	 */
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo, String encryptorContextStr)
	{
		ICupertinoEncryptor cupertinoEncryptor = null;

		initSecurityProvider();

		switch(encInfo.getEncMethod())
		{
			case CupertinoEncInfo.METHOD_AES_128:
				cupertinoEncryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				cupertinoEncryptor = new CupertinoEncryptorChunkPlayReady();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				cupertinoEncryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				cupertinoEncryptor = new CupertinoEncryptorSampleAES();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_PLAYREADY:
				cupertinoEncryptor = new CupertinoEncryptorSamplePlayReady();
				break;
		}
		
		if(cupertinoEncryptor != null)
			cupertinoEncryptor.setEncryptorContextStr(encryptorContextStr);
		
		return cupertinoEncryptor;
	}
}
