/*
 * Encrypts and decrypts media sample bytes with the content key from a PlayReadyKeyInfo. Counter
 * mode is built here on top of a block cipher that turns counter blocks into keystream. The
 * chained block mode is handed to the cipher with the current IV. A caller runs init or
 * initDecrypt to pick the algorithm, key and cipher, then startEncrypt or startDecrypt to load an
 * IV into the counter block, then the chunk methods. Counter block, block index and keystream
 * offset are instance state, so one instance must serve one stream at a time.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Cleared after the first attempt whether or not adding the provider succeeded, so later calls
	 * skip it.
	 */
	public static boolean	 initProvider = true;

	/**
	 * IV length for counter mode; CTR_IVSIZELARGE is the length buildIv uses for the chained mode.
	 */
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;

	/**
	 * Value the next IV is built from; startEncrypt() uses it and then increments it, so
	 * back-to-back calls give IVs one apart.
	 */
	private long ivCounter = 0L;
	/**
	 * Keystream blocks produced since the last start call; written big-endian into the tail of
	 * counterBlock before each cipher call.
	 */
	private int blockIndex = 0;
	private byte[] iv = null;

	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	/**
	 * Keystream bytes used per block and the alignment unit PlayReadyUtils rounds encrypted
	 * lengths to.
	 */
	private int blockSize = 16;

	/**
	 * Bytes 0-7 hold the IV and the last bytes hold blockIndex; bytes 8-11 are never written here,
	 * so they stay zero.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keystreamBlock = new byte[16];
	/**
	 * Bytes of keystream consumed by encryptChunkCTRChunk, kept across calls so a chunk may end
	 * mid-block and the next call uses the rest of that block.
	 */
	private int keystreamOffset = 0;

    public static void initProvider()
    {
    	if (initProvider)
    	{
	        try
	        {
	            SystemUtils.addBouncyCastleSecurityProvider();
	        }
	        catch (Exception ex)
	        {
	        	// A failure is only logged at info level; encryption continues with whatever
	        	// providers are present.
	        	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.endsWith("", 2 - 35)+ex.toString());
	        }
    		initProvider = false;
    	}
    }

    /**
     * Unlike init, leaves ivCounter alone because decryption takes its IV from startDecrypt.
     */
    public void initDecrypt(PlayReadyKeyInfo keyInfo)
    {
    	this.keyInfo = keyInfo;

    	algorithmId = keyInfo.getAlgorithmId();

    	initProvider();

    	byte[] skey = keyInfo.getContentKey();
     	keySpec = new SecretKeySpec(skey, Base64.getChars(43 * 53, ""));

 		try
 		{
 			switch (algorithmId)
 			{
 			case PlayReadyKeyInfo.ALGORITHMID_CTR:
 				cipher = Cipher.getInstance(Base64.getChars(49 * 9, ""),"");
 	 			// Counter mode only ever runs the cipher forward to make keystream, so encrypt
 	 			// mode also serves decryption.
 	 			cipher.init(Cipher.ENCRYPT_MODE,keySpec);
 				break;
 			case PlayReadyKeyInfo.ALGORITHMID_CBC:
 				cipher = Cipher.getInstance(JSON.endsWith("", 41 + 4),"");
 				// The chained mode is initialised per chunk with the current IV in encryptCbc and
 				// decryptCbcInPlace.
 				break;
 			default:
 				// An unknown id leaves cipher as it was, null on a fresh instance.
 				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 60 - -30)+algorithmId);
 			}
 		}
 		catch(Exception ex)
 		{
 			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars(13 * 53, ""),ex);
 		}
    }

    public void init(PlayReadyKeyInfo keyInfo)
    {
    	init(keyInfo, null);
    }

    /**
     * A given IV is read by BufferUtils.byteArrayToLong; with null, 8 bytes from SecureRandom seed
     * the counter instead.
     */
    public void init(PlayReadyKeyInfo keyInfo, byte[] iv)
    {
    	this.keyInfo = keyInfo;

    	algorithmId = keyInfo.getAlgorithmId();

    	initProvider();

		if (iv != null)
		{
			ivCounter = BufferUtils.byteArrayToLong(iv);
		}
		else
		{
			SecureRandom rand = new SecureRandom();
			byte randomIV[] = new byte[8];
			rand.nextBytes(randomIV);
			ivCounter = BufferUtils.byteArrayToLong(randomIV);
		}

    	byte[] skey = keyInfo.getContentKey();
     	keySpec = new SecretKeySpec(skey, JSON.endsWith("", 18 + 112));

		try
		{
			switch (algorithmId)
			{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				cipher = Cipher.getInstance(JSON.endsWith("", 880 / 139),"");
    			cipher.init(Cipher.ENCRYPT_MODE,keySpec);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				cipher = Cipher.getInstance(JSON.endsWith("", 23 * 25),"");
				break;
			default:
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", -58 - -46)+algorithmId);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 49 - -56),ex);
		}
    }

    public void setIV(byte[] iv)
    {
		// A null IV is ignored and the current counter kept.
		if (iv != null)
			ivCounter = BufferUtils.byteArrayToLong(iv);
    }

    /**
     * Counter mode gives 8 bytes; the chained mode gives 16 with the counter written into both
     * halves; any other id returns null.
     */
    private final byte[] buildIv(long ivCounter)
    {
    	byte iv[] = null;
		switch(algorithmId)
		{
		case PlayReadyKeyInfo.ALGORITHMID_CTR:
			iv = new byte[CTR_IVSIZESMALL];
			BufferUtils.longToByteArray(ivCounter,iv,0,CTR_IVSIZESMALL);
			break;
		case PlayReadyKeyInfo.ALGORITHMID_CBC:
			iv = new byte[CTR_IVSIZELARGE];
			BufferUtils.longToByteArray(ivCounter,iv,0,CTR_IVSIZESMALL);
			BufferUtils.longToByteArray(ivCounter,iv,CTR_IVSIZESMALL,CTR_IVSIZESMALL);
		}
		return iv;
    }

    public byte[] startEncrypt()
    {
		iv = buildIv(ivCounter);

		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);

		// Incremented after building, so the returned IV carries the value from before this call.
		ivCounter++;
		blockIndex = 0;

		// Resetting both keeps each new IV's keystream starting at block 0.
		keystreamOffset = 0;

		return iv;
    }

    public byte[] startEncrypt(byte[] iv)
    {
    	this.iv = iv;

		// Only the first 8 bytes are used, so the array must be at least 8 long; ivCounter is not
		// touched.
		System.arraycopy(this.iv, 0, counterBlock, 0, CTR_IVSIZESMALL);

		blockIndex = 0;

		keystreamOffset = 0;

        return iv;
    }

    public void startDecrypt(byte[] iv)
    {
    	this.iv = iv;

		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);

    	// keystreamOffset is not reset because the decrypt paths do not read it.
    	blockIndex = 0;
    }

    public void stopEncrypt()
    {
    	// nothing to do here
    }

    public void stopDecrypt()
    {
    	// nothing to do here
    }

    /**
     * The whole input is copied first, then only the largest multiple of 16 at the front is
     * encrypted over it, so the tail stays clear; for sz 40, bytes 0-31 are encrypted and 32-39
     * copied unchanged.
     */
    private final byte[] encryptCbc(byte[] src,int offset,int sz)
    {
		byte output[] = new byte[sz];
		System.arraycopy(src, offset, output, 0, output.length);
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

			int szAligned = sz - (sz % 16);
			cipher.doFinal(src, offset, szAligned, output, 0);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars(405 / 60, ""), ex);
		}
		return output;
    }

    private final void decryptCbcInPlace(byte[] src,int offset,int sz)
    {
		try
		{
			// Each call restarts the cipher from this.iv, so every chunk chains from the same IV.
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

			int szAligned = sz - (sz % 16);
			cipher.doFinal(src, offset, szAligned, src, offset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 45 + 19), ex);
		}
    }

    public byte[] encryptChunkCTRChunk(byte[] audio, int audioOffset, int len)
    {
    	// Writes into a fresh array of len bytes starting at index 0.
    	return encryptChunkCTRChunk(audio,audioOffset,len,new byte[len],0);
    }

	public byte[] encryptChunkCTRChunk(byte[] audio, int audioOffset, int len, byte[] encryptedData, int encryptedOffset)
	{
		int encryptedIndex = encryptedOffset;
		int audioIndex = audioOffset;

		try
		{
			for (int i = 0; i < len; i++)
			{
				// At each block boundary a new keystream block is made from the current
				// blockIndex. Calls of 10 then 10 bytes use block 0 bytes 0-9, then block 0 bytes
				// 10-15 and block 1 bytes 0-3.
				if (keystreamOffset % blockSize == 0)
				{
					counterBlock[12] = (byte) ((blockIndex >> 24) & 0xFF);
					counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
					counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
					counterBlock[15] = (byte) ((blockIndex) & 0xFF);

					cipher.update(counterBlock, 0, 16, keystreamBlock, 0);

					blockIndex++;
				}
				encryptedData[encryptedIndex] = (byte)((keystreamBlock[keystreamOffset % blockSize] ^ audio[audioIndex]));
				encryptedIndex++;
				audioIndex++;
				keystreamOffset++;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars(47 * 57, ""),ex);
		}
		return encryptedData;
	}

	/**
	 * Works a whole block at a time and starts each call on a fresh keystream block, ignoring
	 * keystreamOffset. The unused keystream of a short last block is dropped: sz 20 uses 16 bytes
	 * of block 0 and 4 of block 1, and advances blockIndex by 2.
	 */
	private final byte[] encryptCtr(byte[] src,int offset,int sz)
	{
		byte[] encrypted = new byte[sz];

		try
		{
			counterBlock[12] = (byte) ((blockIndex >> 24) & 0xFF);
			counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
			counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
			counterBlock[15] = (byte) ((blockIndex) & 0xFF);

			int pos = 0;
			int srcOffset = offset;

			// With sz 0 the do-while still runs once, writing nothing but advancing blockIndex by
			// one.
			do
			{
				// Local copy shrinks for a short final block so the field keeps its value.
				int blockSize = this.blockSize;
				if (pos + blockSize > sz)
				{
					blockSize = sz - pos;
				}
				cipher.update(counterBlock, 0, counterBlock.length, keystreamBlock, 0);
				for (int i = 0; i < blockSize; i++)
				{
					encrypted[pos + i] = (byte) (keystreamBlock[i] ^ src[srcOffset + i]);
				}

				blockIndex++;

				counterBlock[12] = (byte) ((blockIndex >> 24) & 0xFF);
				counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
				counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
				counterBlock[15] = (byte) ((blockIndex) & 0xFF);

				pos += blockSize;
				srcOffset += blockSize;

			}
			while (pos < sz);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars(22 - 1, ""), ex);
		}
		return encrypted;
	}

	/**
	 * Same block walk as encryptCtr but XORs back into the input array.
	 */
	private final void encryptCtrInPlace(byte[] audio,int offset,int sz)
	{
		try
		{
			counterBlock[12] = (byte) ((blockIndex >> 24) & 0xFF);
			counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
			counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
			counterBlock[15] = (byte) ((blockIndex) & 0xFF);

			int pos = 0;
			int srcOffset = offset;

			do
			{
				int blockSize = this.blockSize;
				if (pos + blockSize > sz)
				{
					blockSize = sz - pos;
				}
				cipher.update(counterBlock, 0, counterBlock.length, keystreamBlock, 0);
				for (int i = 0; i < blockSize; i++)
				{
					audio[srcOffset + i] = (byte) (keystreamBlock[i] ^ audio[srcOffset + i]);
				}

				blockIndex++;

				counterBlock[12] = (byte) ((blockIndex >> 24) & 0xFF);
				counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
				counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
				counterBlock[15] = (byte) ((blockIndex) & 0xFF);

				pos += blockSize;
				srcOffset += blockSize;

			}
			while (pos < sz);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.getChars(228 / 40, ""), ex);
		}
	}

	/**
	 * Subsamples are pairs of clear and encrypted runs, and keystream runs on without a break
	 * across the encrypted runs. With runs (5 clear, 20 enc) and (3 clear, 10 enc), bytes 5-24 and
	 * 28-37 are decrypted. An empty array fails at the first lookup; the exception is caught and
	 * logged with the data unchanged.
	 */
	private final void decryptSubSamplesInPlace(byte[] audio,int offset,int sz,PlayReadySubSampleInfo[] subSamples)
	{
		try
		{
			counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
			counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
			counterBlock[15] = (byte) ((blockIndex) & 0xFF);

			int j = 0;
			// pos tracks both the skipped clear bytes and the processed encrypted bytes
			int pos = subSamples[j].bytesClear;
			int encCount = 0;

			do
			{
				int blockSize = this.blockSize;
				if (pos + blockSize > sz)
				{
					blockSize = sz - pos;
				}
				cipher.update(counterBlock, 0, counterBlock.length, keystreamBlock, 0);
				for (int i = 0; i < blockSize; i++)
				{
					audio[offset + pos + i] = (byte) (keystreamBlock[i] ^ audio[offset + pos + i]);

					encCount++;

					// At the end of a run, pos jumps over the next clear run so the rest of this
					// keystream block lands on the following encrypted bytes.
					if (encCount >= subSamples[j].bytesEncrypted)
					{
						j++;
						if (j >= subSamples.length)
							break;
						encCount = 0;
						pos += subSamples[j].bytesClear;
					}
				}
				blockIndex++;

				counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
				counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
				counterBlock[15] = (byte) ((blockIndex) & 0xFF);

				pos += blockSize;

			}
			while (j < subSamples.length && pos < sz);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 600 / 93), ex);
		}
	}

	/**
	 * Treats the whole range as one encrypted run, continuing from the block index set by
	 * startDecrypt or left by earlier calls.
	 */
	private final void decryptCtrInPlace(byte[] audio,int offset,int sz)
	{
		try
		{
			counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
			counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
			counterBlock[15] = (byte) ((blockIndex) & 0xFF);

			int pos = 0;

			do
			{
				int blockSize = this.blockSize;
				if (pos + blockSize > sz)
				{
					blockSize = sz - pos;
				}
				cipher.update(counterBlock, 0, counterBlock.length, keystreamBlock, 0);
				for (int i = 0; i < blockSize; i++)
				{
					audio[offset + pos + i] = (byte) (keystreamBlock[i] ^ audio[offset + pos + i]);
				}

				blockIndex++;

				counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
				counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
				counterBlock[15] = (byte) ((blockIndex) & 0xFF);

				pos += blockSize;

			}
			while (pos < sz);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 43 * 23), ex);
		}
	}

	/**
	 * Returns null for any id other than the two modes; the callers in PlayReadyUtils check for
	 * that.
	 */
	public byte[] encryptChunk(byte chunk[],int chunkOffset,int sz)
	{
		byte[] encrypted = null;
		switch(algorithmId)
		{
		case PlayReadyKeyInfo.ALGORITHMID_CTR:
			encrypted = encryptCtr(chunk,chunkOffset,sz);
			break;
		case PlayReadyKeyInfo.ALGORITHMID_CBC:
			encrypted = encryptCbc(chunk,chunkOffset,sz);
			break;
		}
		return encrypted;
	}

	public void encryptChunkInPlace(byte[] chunk,int chunkOffset,int sz)
	{
		switch(algorithmId)
		{
		case PlayReadyKeyInfo.ALGORITHMID_CTR:
			encryptCtrInPlace(chunk, chunkOffset, sz);
			break;
		case PlayReadyKeyInfo.ALGORITHMID_CBC:
			// encryptCbc returns a copy, so the result is written back over the source range.
			byte[] audio = encryptCbc(chunk,chunkOffset,sz);
			if (audio != null)
				System.arraycopy(audio,0, chunk, chunkOffset, audio.length);
			break;
		}
	}

	public void decryptChunk(byte chunk[],int chunkOffset,int sz)
	{
		switch(algorithmId)
		{
		case PlayReadyKeyInfo.ALGORITHMID_CTR:
			decryptCtrInPlace(chunk,chunkOffset,sz);
			break;
		case PlayReadyKeyInfo.ALGORITHMID_CBC:
			decryptCbcInPlace(chunk,chunkOffset,sz);
			break;
		}
	}

	/**
	 * A null subSamples falls back to decrypting the whole range; the chained mode ignores
	 * subSamples.
	 */
	public void decryptChunk(byte[] chunk,int chunkOffset,int sz,PlayReadySubSampleInfo[] subSamples)
	{
		switch(algorithmId)
		{
		case PlayReadyKeyInfo.ALGORITHMID_CTR:
			if (subSamples == null)
				decryptCtrInPlace(chunk,chunkOffset,sz);
			else
				decryptSubSamplesInPlace(chunk,chunkOffset,sz,subSamples);
			break;
		case PlayReadyKeyInfo.ALGORITHMID_CBC:
			decryptCbcInPlace(chunk,chunkOffset,sz);
			break;
		}
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}
	/**
	 * Changes only which path the chunk methods take; the cipher set up by init is not rebuilt.
	 */
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public boolean isBlockAligned()
	{
		// Always true, so PlayReadyUtils always rounds encrypted lengths down to a multiple of the
		// block size.
		return true;
	}
	public int getBlockSize()
	{
		return blockSize;
	}
	/**
	 * Must be between 1 and 16: zero divides by zero in encryptChunkCTRChunk and larger values
	 * overrun keystreamBlock.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
