/*
 * Encrypts a stream as one continuous cipher run. Each encryptChunk call feeds bytes through the
 * cipher that init created, and the final call flushes it. The per-frame methods do nothing here,
 * and the two flags mark this as the chunk kind rather than the sample kind.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

public abstract class EncryptorAES128Chunk extends EncryptorAES128Base
{
	/**
	 * Non-final calls use update, which can return fewer bytes than given, or null, while a
	 * partial block is held back. isFinal uses doFinal to emit the remainder. On failure the error
	 * is logged and null is returned.
	 */
	public byte[] encryptChunk(byte[] b, int offset, int len, boolean isFinal)
	{
		byte[] encbuf = null;
		
		try
		{
			if (isFinal)
				encbuf = cipher.doFinal(b, offset, len);
			else
				encbuf = cipher.update(b, offset, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass+Base64.getChars(-22, ""), e);
		}		
		
		return encbuf;
	}

	public final void encryptVideoFrame(int codecId, long timecode, long timecode90, List<PacketFragment> list)
	{
	}


	public final byte[] encryptAudioFrame(int codecId, byte[] b, int offset, int len, int fillCount)
	{
		return null;
	}


	public final void encryptAudioFrames(int codecId, long timecode, List<PacketFragment> list)
	{
	}

	
	public final boolean isChunkEncryptor()
	{
		return true;
	}

	public final boolean isSampleEncryptor()
	{
		return false;
	}


	/**
	 * Writes the base class's encryptorContextStr field, unlike the sample encryptor, which keeps
	 * its own.
	 */
	public final void setEncryptorContextStr(String encryptorContextStr)
	{
		this.encryptorContextStr = encryptorContextStr;
	}
}
