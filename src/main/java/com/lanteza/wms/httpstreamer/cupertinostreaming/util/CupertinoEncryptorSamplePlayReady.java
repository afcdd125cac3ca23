/*
 * Runs the inherited AES sample encryption with the content key of a PlayReady key. It keeps the
 * encryption info for getEncInfo and reports itself as the PlayReady sample encryptor. It
 * contributes no PMT descriptor, PID setup or ECM payload to the transport stream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;
import javax.crypto.spec.SecretKeySpec;

// Sample encryption with the content key of a PlayReady key
public class CupertinoEncryptorSamplePlayReady extends EncryptorAES128Sample implements ICupertinoEncryptor
{
	private IEncryptionInfoPlayReady encInfo = null;

	public CupertinoEncryptorSamplePlayReady()
	{
		useClass = "CupertinoEncryptorSamplePlayReady";
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long startTime)
	{
		this.encInfo = encInfo;
		// The key info comes from the encryption info given to init. When it is null, the base
		// init is not called, but encInfo is still stored.
		PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyKeyInfo();
		if (keyInfo != null)
			super.init(encInfo, startTime, new SecretKeySpec(keyInfo.getContentKey(), "AES"));
	}

	@Override
	public boolean isAES128SampleEncryptor()
	{
		return false;
	}

	@Override
	public boolean isPlayReadySampleEncryptor()
	{
		return true;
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
		// Null means no descriptor is added to the PMT entry for this scheme.
		return null;
	}

	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int streamIdx, int frameType, int encScheme, int currentTime)
	{
		return null;
	}
}
