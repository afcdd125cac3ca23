/*
 * Encrypts whole chunks for envelope PlayReady. init builds an envelope context string that
 * includes the start time, creates a PlayReadyEncryptor from the PlayReady key info and starts it
 * with a random 8-byte nonce. encryptChunk then encrypts each chunk through encryptChunkCTRChunk
 * and places the protection envelope, built from that context and the same nonce, in front of the
 * first chunk's output only. The sample-encryption and transport-stream hooks do nothing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

public class CupertinoEncryptorEnvelopePlayReady implements ICupertinoEncryptor
{
	@SuppressWarnings("unused")
	private static final Class<CupertinoEncryptorEnvelopePlayReady> selfClass = CupertinoEncryptorEnvelopePlayReady.class;

	private String envelopeContext = Base64.getChars(7 * 9, "");
	/**
	 * Refilled with 8 random bytes by init; the same nonce seeds startEncrypt and the envelope, so
	 * both must come from the one array.
	 */
	private byte[] nonce = new byte[8];
	private PlayReadyEncryptor encryptor = null;
	/**
	 * Cleared by the first encryptChunk call that has an encryptor; init does not set it back.
	 */
	private boolean firstChunk = true;
	private PlayReadyKeyInfo keyInfo = null;
	private String encryptorContextStr = null;
	private IEncryptionInfoPlayReady encInfo = null;

	public CupertinoEncryptorEnvelopePlayReady()
	{
	}

	/**
	 * Without PlayReady key info the encryptor stays null, and every later encryptChunk call
	 * returns null.
	 */
	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long startTime)
	{
		this.encInfo = encInfo;
		// The start time is joined into the context string that getProtectionEnvelopeBytes
		// receives.
		this.envelopeContext = Base64.getChars(49 - 6, "fiignO") + startTime + JSON.endsWith("", 5 * 15);
		this.keyInfo = encInfo.getPlayReadyKeyInfo();

		if (keyInfo != null)
		{
			this.encryptor = new PlayReadyEncryptor();
			this.encryptor.init(keyInfo);

			Random random = new SecureRandom();
			nonce = new byte[8];
			random.nextBytes(nonce);
			encryptor.startEncrypt(nonce);
		}
	}

	/**
	 * Stops the encryptor and drops it, so any encryptChunk call afterwards returns null.
	 */
	@Override
	public void close()
	{
		if (this.encryptor != null)
		{
			this.encryptor.stopDecrypt();
		}
		this.encryptor = null;
	}

	/**
	 * lastChunk is not used. For example, with an envelope of E bytes and R encrypted bytes, the
	 * first call returns E + R bytes and later calls return only the R encrypted bytes.
	 */
	@Override
	public byte[] encryptChunk(byte[] data, int start, int len, boolean lastChunk)
	{
		byte[] result = null;
		
		if (this.encryptor != null)
		{
			byte[] envelopeBytes = null;
			// the protection envelope is only prepended to the first chunk
			if (firstChunk)
			{
				envelopeBytes = this.keyInfo.getProtectionEnvelopeBytes(envelopeContext, nonce);
				firstChunk = false;
			}

			result = encryptor.encryptChunkCTRChunk(data, start, len);

			// If encryption returns null, the result stays null even on the first chunk.
			if (result != null && envelopeBytes != null)
			{
				byte[] newresult = new byte[envelopeBytes.length + result.length];
				int offset = 0;
				System.arraycopy(envelopeBytes, 0, newresult, offset, envelopeBytes.length);
				offset += envelopeBytes.length;
				System.arraycopy(result, 0, newresult, offset, result.length);
				offset += result.length;

				result = newresult;
			}
		}

		return result;
	}

	@Override
	public boolean isAES128SampleEncryptor()
	{
		return false;
	}

	/**
	 * Reports chunk mode, so this encryptor works on whole chunks and not on individual frames.
	 */
	@Override
	public boolean isChunkEncryptor()
	{
		return true;
	}

	@Override
	public boolean isSampleEncryptor()
	{
		return false;
	}

	@Override
	public boolean isPlayReadySampleEncryptor()
	{
		return false;
	}

	@Override
	public byte[] encryptAudioFrame(int streamID, byte[] pesBytes, int start, int len, int ADTSHdrLen)
	{
		return null;
	}

	@Override
	public void encryptAudioFrames(int streamID, long currentTime, List<PacketFragment> fragments)
	{
	}

	@Override
	public void encryptVideoFrame(int streamID, long currentTime, long frameOffset, List<PacketFragment> nalUnits)
	{
	}
	
	/**
	 * The context string is only stored; nothing shown reads it.
	 */
	@Override
	public void setEncryptorContextStr(String encryptorContextStr)
	{
		this.encryptorContextStr = encryptorContextStr;
	}

	@Override
	public IEncryptionInfoPlayReady getEncInfo()
	{
		return encInfo;
	}
	
	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int streamID, int streamType, int encType, int currentTime)
	{
		return null;
	}
	
	@Override
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int encType)
	{
	}

	@Override
	public byte[] getPMTDescriptorForEncryption(int encType, int streamType, int streamID)
	{
		return null;
	}
}
