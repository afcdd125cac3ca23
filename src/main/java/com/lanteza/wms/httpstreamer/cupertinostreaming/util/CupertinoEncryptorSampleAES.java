/*
 * Encrypts stream samples under the SAMPLE-AES scheme through the inherited EncryptorAES128Sample,
 * using the key bytes of the encryption info as an AES key. Its only transport stream output is a
 * six-byte private data indicator descriptor for the PMT entry of each supported stream type. No
 * PID setup or ECM payload is produced.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;
import javax.crypto.spec.SecretKeySpec;

// SAMPLE-AES: the samples are encrypted, the transport stream signals it with a private data indicator descriptor per stream
public class CupertinoEncryptorSampleAES extends EncryptorAES128Sample implements ICupertinoEncryptor
{
	private IEncryptionInfoPlayReady encInfo = null;

	public CupertinoEncryptorSampleAES()
	{
		useClass = "CupertinoEncryptorSampleAES";
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long startTime)
	{
		this.encInfo = encInfo;
		// The key comes straight from getEncKeyBytes. encInfo is stored first so that getEncInfo
		// returns it even if the base init throws.
		super.init(encInfo, startTime, new SecretKeySpec(encInfo.getEncKeyBytes(), "AES"));
	}

	@Override
	public boolean isAES128SampleEncryptor()
	{
		return true;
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
		String format = null;
		// Three pairs of PMT stream types map to a four-character format tag. Any other stream
		// type returns null, so that stream gets no descriptor.
		switch (pidTypePMT)
		{
			case 0x1b:
			case 0xdb:
				format = "zavc";
				break;
			case 0x0f:
			case 0xcf:
				format = "aacd";
				break;
			case 0x81:
			case 0xc1:
				format = "ac3d";
				break;
			default:
				return null;
		}
		// private_data_indicator_descriptor
		byte[] descriptor = new byte[6];
		// Byte 0 is the descriptor tag and byte 1 the count of bytes after it: 4 format
		// characters, 6 bytes in all.
		descriptor[0] = 0x0f;
		descriptor[1] = 0x04;
		for (int i = 0; i < 4; i++)
			descriptor[2+i] = (byte)format.charAt(i);
		return descriptor;
	}

	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int streamIdx, int frameType, int encScheme, int currentTime)
	{
		return null;
	}
}
