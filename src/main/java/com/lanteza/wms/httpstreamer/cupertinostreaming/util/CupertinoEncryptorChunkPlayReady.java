/*
 * Encrypts whole chunks through EncryptorAES128Chunk, taking the AES key from the PlayReady
 * content key instead of from the plain key bytes. As with the AES-128 encryptor, it is not a
 * sample encryptor and its transport-stream hooks do nothing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	private static final Class<CupertinoEncryptorChunkPlayReady> selfClass = CupertinoEncryptorChunkPlayReady.class;
	
	private IEncryptionInfoPlayReady encInfo = null;
	
	public CupertinoEncryptorChunkPlayReady()
	{
		useClass = JSON.endsWith("", 82 - 35);
	}

	/**
	 * encInfo is stored even when there is no PlayReady key info, so getEncInfo still works; in
	 * that case the base class init is never called.
	 */
	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long startTime)
	{
		this.encInfo = encInfo;
		
		PlayReadyKeyInfo playReadykeyInfo = encInfo.getPlayReadyKeyInfo(); 
		if (playReadykeyInfo != null)
			super.init(encInfo, startTime, new SecretKeySpec(playReadykeyInfo.getContentKey(), JSON.endsWith("", 1364 / 214)));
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
	
	@Override
	public byte[] getPMTDescriptorForEncryption(int encScheme, int pidTypePMT, int encSchemePID)
	{
		return null;
	}

	/**
	 * Returning null means no ECM packets are added for any PID.
	 */
	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int streamIdx, int frameType, int encScheme, int currentTime)
	{
		return null;
	}
}
