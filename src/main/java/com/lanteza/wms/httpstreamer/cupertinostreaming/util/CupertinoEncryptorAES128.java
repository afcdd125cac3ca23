/*
 * Encrypts whole chunks with AES-128. init wraps the key bytes from the encryption info in a
 * SecretKeySpec and hands them to EncryptorAES128Chunk, which does the encryption. This class
 * reports itself as neither kind of sample encryptor, and its PID-context, PMT-descriptor and ECM
 * hooks do nothing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	private IEncryptionInfoPlayReady encInfo = null;
	
	public CupertinoEncryptorAES128()
	{
		useClass = JSON.endsWith("", 81 + 21);
	}

	/**
	 * encInfo must not be null, and its getEncKeyBytes must return a non-null key, because
	 * SecretKeySpec rejects a null key with IllegalArgumentException.
	 */
	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long startTime)
	{
		this.encInfo = encInfo;
		super.init(encInfo, startTime, new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.endsWith("", 50 + 16)));
	}
	
	@Override
	public boolean isAES128SampleEncryptor()
	{
		return false;
	}

	@Override
	public boolean isPlayReadySampleEncryptor()
	{
		return false;
	}

	@Override
	public IEncryptionInfoPlayReady getEncInfo()
	{
		return encInfo;
	}

	@Override
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int encScheme)
	{
	}
	
	/**
	 * Returning null adds no encryption descriptor to the PMT.
	 */
	@Override
	public byte[] getPMTDescriptorForEncryption(int encScheme, int pidTypePMT, int encSchemePID)
	{
		return null;
	}

	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int streamIdx, int frameType, int encScheme, int currentTime)
	{
		return null;
	}

}
