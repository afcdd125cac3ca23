/*
 * Encrypts sample data in counter mode with a block cipher set up by init. init derives a 64-bit
 * IV seed, from the first eight MD5 bytes of the IV context string when one is set and from
 * SecureRandom otherwise, and builds the key and cipher. Each sample must begin with
 * startEncryption, which hands out the current seed as an 8-byte IV, copies it into the front of
 * the 16-byte counter block, increments the seed and resets the block counter. encryptData and
 * encryptDataInplace then encrypt the counter block to get keystream, XOR it into the data and
 * advance the counter after every block, so successive calls continue one sample's keystream.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor    
{   
	/**
	 * Shared by all instances; initProvider clears it after the first attempt, so the provider
	 * registration is tried only once.
	 */
	public static boolean initProvider = true;

	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec keySpec = null;
	
	private Cipher cipher = null;
    
	/**
	 * Increments once per startEncryption, so consecutive samples get consecutive IVs.
	 */
	private long ivSeed = 0;    
	private byte[] iv = null;
	/**
	 * Bytes 0-7 hold the IV, bytes 12-15 hold the block counter, and bytes 8-11 are never written,
	 * so they stay zero.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keystreamBlock = new byte[16];
    
	private int blockCounter = 0;
    
	private int blockSize = 16;
	
	private String ivContextStr = null;
    
	private boolean ready = false;
	   
	public static void initProvider()
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).info(Base64.getChars(388 / 98, "") + e.toString());
			}
			
			initProvider = false;
		}
	}
	
	@Override
	public void init(IEncryptionInfo encKeyInfo)
	{    	
		CencEncryptorAESCTR.initProvider();
		
		byte[] hashBytes = new byte[CTR_IVSIZESMALL];
		
		// setIVContextStr must be called before init for the seed to be derived from the context
		// string; otherwise the seed is random.
		if (ivContextStr != null)
			System.arraycopy(MD5DigestUtils.generateHashBytes(ivContextStr), 0, hashBytes, 0, hashBytes.length);
		else
		{
 			SecureRandom rand = new SecureRandom();
 			rand.nextBytes(hashBytes);
		}
 		
		ivSeed = BufferUtils.byteArrayToLong(hashBytes);
		
		byte[] key = encKeyInfo.getEncKeyBytes();
		
		keySpec = new SecretKeySpec(key,JSON.endsWith("", 139 / 39));
        
		try
		{
			// On failure the error is logged and cipher stays null, so later encrypt calls hit the
			// catch blocks and log.
			cipher = Cipher.getInstance(JSON.endsWith("", -31 - 28),"");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);  
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.endsWith("", 36 - 30), e);
		}
	}
	
	@Override
	public byte[] startEncryption()
	{
		// Returns the seed from before the increment; for example seed 5 gives IV 5 and leaves 6
		// for the next sample.
		iv = BufferUtils.longToByteArray(ivSeed);
    	System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);

		ivSeed++;
		
		blockCounter = 0;
		
    	return iv;
	}
	
	public void encryptDataInplace(byte[] sampleData, int offset, int length)
	{
		try
		{
			// the block counter occupies the last four bytes of the counter block
			counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte) ((blockCounter >> 0) & 0xff);
			
			int i = 0;
			// A do-while runs at least once, so length 0 still encrypts one counter block and
			// advances blockCounter.
			do
			{
				int numBytes = blockSize;
				// Full blocks take 16 bytes and the tail takes what is left; a 40-byte sample runs
				// 16, 16, 8 and moves blockCounter on by 3.
				if (i + numBytes <= length)
				{
					numBytes = blockSize;
				}
				else if (i + blockSize > length)
				{
					numBytes = length - i;
				}

				// Encrypting the counter block, not the data, produces 16 keystream bytes; the
				// data then only needs XOR, so encryption and decryption are the same operation.
				cipher.update(counterBlock, 0, CTR_IVSIZESMALL + CTR_IVSIZESMALL, keystreamBlock, 0);

				for (int s = 0; s < numBytes; s++)
				{
					sampleData[offset + i + s] = (byte) (keystreamBlock[s] ^ sampleData[offset + i + s]);
				}

				// The counter advances even after a partial tail block, so a following call begins
				// on a fresh counter value, not mid-block.
				blockCounter++;

				counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte) ((blockCounter >> 0) & 0xff);
				
				i += numBytes;

			}
			while (i < length);
		}   
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(Base64.getChars(31 * 13, ""), e);
		}

	}
	
	@Override
	public byte[] encryptData(byte[] sampleData, int offset, int length)
	{
		byte[] encSampleData = new byte[length];
		
		try
		{
			counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte) ((blockCounter >> 0) & 0xff);
			
			int i = 0;
			int j=offset;
			do
			{
				int numBytes = blockSize;
				if (i + numBytes <= length)
				{
					numBytes = blockSize;
				}
				else if (i + blockSize > length)
				{
					numBytes = length - i;
				}

				cipher.update(counterBlock, 0, CTR_IVSIZESMALL + CTR_IVSIZESMALL, keystreamBlock, 0);

				for (int s = 0; s < numBytes; s++)
				{
					// Unlike the in-place variant, the result goes to a new array while j walks
					// the source from offset.
					encSampleData[i + s] = (byte) (keystreamBlock[s] ^ sampleData[j + s]);
				}

				blockCounter++;

				counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte) ((blockCounter >> 0) & 0xff);
				
				i += numBytes;
				j += numBytes;

			}
			while (i < length);
		}   
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(Base64.getChars(47 * 39, ""), e);
		}

		// If an exception occurs, the partly filled array is still returned.
		return encSampleData;
	}
	
	@Override
	public int getBlockSize()
	{
		return blockSize;
	}
	
	/**
	 * Return the IV context string that is used to seed the IV value for this encryptor
	 * @return
	 */
	public String getIVContextStr()
	{
		return ivContextStr;
	}
	
	/**
	 * Set the IV context string that is used as a seed to generate the IV value for this encryptor
	 * @param ivContextStr 
	 */
	public void setIVContextStr(String ivContextStr)
	{
		this.ivContextStr = ivContextStr;
	}
}
