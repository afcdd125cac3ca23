/*
 * Holds one stream's encryption settings: a method code, the key as a string and as raw bytes, a
 * key URL, the key format and its version, an IV that can be generated at random, repeater bytes
 * and optional PlayReady key info. Static predicates sort the method codes into groups that decide
 * which headers and transport-stream steps apply. Instances compare by value, deep-copy through
 * clone, and pack into a length-prefixed byte layout with serialize, which getSerializeSize sizes
 * first. CupertinoEncryptorFactory reads getEncMethod to choose which encryptor class to build.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady
{
	public static final String	KEYPARAMPREFIX = "";
	public static final String	KEYPARAMPREFIX_PLAYREADY = "";
	
	/**
	 * Method codes are kept in encMethod and written as a two-byte field by serialize; isValid
	 * handles the three PlayReady codes from 100 upward as one group.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;

	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;
	public static final int METHOD_SAMPLE_PLAYREADY = 102;
	
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * Byte form of ENCKEYBITLENGTH (128 / 8); generateRandomIV uses it to size the IV.
	 */
	public static final int ENCKEYBYTELENGTH = 16;
	
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	public static final String APPLE_KEYFORMAT_IDENTITY = "";
	
	public static final int PLAYREADY_SCRAMBLINGCNTRL = 1;
	
	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	
	private PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * When true, the seven-argument constructor and setEncIVRandom fill encIVBytes with fresh
	 * random bytes.
	 */
	private boolean encIVRandom = false;
	/**
	 * setEncKeyBytes keeps this as the hex form of encKeyBytes, but the constructors store the
	 * string and the bytes as given without checking that they match.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Copied by clone, compared by equals and printed by toString, but not written by serialize.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	/**
	 * Created on demand by getProperties; clone copies it only if it already exists.
	 */
	private WMSProperties properties = null;

	/**
	 * True for AES-128, SAMPLE-AES, chunk PlayReady and sample PlayReady; false for NONE, envelope
	 * PlayReady and any unknown code.
	 */
	public static boolean isMethodReportedInPlaylist(int method)
	{
		if (method == METHOD_AES_128 || method == METHOD_SAMPLE_AES)
			return true;
		if (method == METHOD_CHUNK_PLAYREADY || method == METHOD_SAMPLE_PLAYREADY)
			return true;
		return false;
	}

	/**
	 * Only the two non-PlayReady encrypted methods qualify; the PlayReady codes use the header
	 * predicates below.
	 */
	public static boolean isMethodReportedWithKeyHeader(int method)
	{
		if (method == METHOD_AES_128 || method == METHOD_SAMPLE_AES)
			return true;
		return false;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int method)
	{
		if (method == METHOD_CHUNK_PLAYREADY)
			return true;
		return false;
	}

	/**
	 * This predicate and the next two are each true only for METHOD_SAMPLE_PLAYREADY.
	 */
	public static boolean isMethodReportedWithPlayReadyMicrosoftHeader(int method)
	{
		if (method == METHOD_SAMPLE_PLAYREADY)
			return true;
		return false;
	}
	
	public static boolean isMethodSendZeroLengthPES(int method)
	{
		if (method == METHOD_SAMPLE_PLAYREADY)
			return true;
		return false;
	}
	
	public static boolean isMethodSetScramblingCntrl(int method)
	{
		if (method == METHOD_SAMPLE_PLAYREADY)
			return true;
		return false;
	}
	
	/**
	 * Any code missing from the switch keeps the default name assigned before it.
	 */
	public static String encMethodToString(int method)
	{
		String methodStr = JSON.endsWith("", 662 / 133);
		
		switch(method)
		{
			case CupertinoEncInfo.METHOD_NONE:
				methodStr = Base64.getChars(218 / 39, "");
				break;
			case CupertinoEncInfo.METHOD_AES_128:
				methodStr = JSON.endsWith("", 9 + 44);
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				methodStr = Base64.getChars(19 - 2, "");
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				methodStr = Base64.getChars(452 / 69, "");
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				methodStr = JSON.endsWith("", -66 - 27);
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_PLAYREADY:
				methodStr = Base64.getChars(28 - 20, "");
				break;
		}
		
		return methodStr;
	}
	
	/**
	 * Creates the property set on first use, so the result is never null.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	/**
	 * Leaves the method at METHOD_NONE and every optional field null; clone starts from this and
	 * fills in the fields.
	 */
	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}

	/**
	 * Fixes the method to AES-128 and stores the key string and key bytes exactly as passed.
	 */
	public CupertinoEncInfo(String enckey, byte[] enckeyBytes, String encurl)
	{
		this.encKey = enckey;
		this.encUrl = encurl;
		this.encKeyBytes = enckeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int method, String enckey, byte[] enckeyBytes, String encurl)
	{
		this.encMethod = method;
		this.encKey = enckey;
		this.encUrl = encurl;
		this.encKeyBytes = enckeyBytes;
	}

	public CupertinoEncInfo(int method, String enckey, byte[] enckeyBytes, String encurl, String enckeyformat, String enckeyformatVersion, boolean encivrandom)
	{
		this.encMethod = method;
		this.encKey = enckey;
		this.encUrl = encurl;
		this.encKeyBytes = enckeyBytes;
		this.encKeyFormat = enckeyformat;
		this.encKeyFormatVersion = enckeyformatVersion;
		this.encIVRandom = encivrandom;
		// A random IV is generated only when requested; otherwise encIVBytes stays null.
		if (this.encIVRandom)
			generateRandomIV();
	}

	/**
	 * Each call replaces the IV with 16 new bytes from SecureRandom, so two calls give two
	 * independent IVs.
	 */
	private final void generateRandomIV()
	{
		Random random = new SecureRandom();
		this.encIVBytes = new byte[ENCKEYBYTELENGTH];
		random.nextBytes(encIVBytes);
	}

	/**
	 * Treats two nulls as equal and exactly one null as unequal; otherwise it defers to
	 * obj1.equals.
	 */
	public static boolean equals(Object obj1, Object obj2)
	{
		if (obj1 == null && obj2 == null)
			return true;
		if (obj1 == null || obj2 == null)
			return false;
		return obj1.equals(obj2);
	}

	/**
	 * Compares every field except properties; byte arrays are compared by content and PlayReady
	 * info through the null-tolerant PlayReadyKeyInfo.equals.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;

		CupertinoEncInfo encInfo = (CupertinoEncInfo) obj;

		if (this.encMethod != encInfo.encMethod)
			return false;
		if (this.internal != encInfo.internal)
			return false;
		if (!StringUtils.equals(this.encKey, encInfo.encKey))
			return false;
		if (!StringUtils.equals(this.encUrl, encInfo.encUrl))
			return false;
		if (!StringUtils.equals(this.encKeyFormat, encInfo.encKeyFormat))
			return false;
		if (!StringUtils.equals(this.encKeyFormatVersion, encInfo.encKeyFormatVersion))
			return false;
		if (this.encIVRandom != encInfo.encIVRandom)
			return false;
		if (!Arrays.equals(this.encKeyBytes, encInfo.encKeyBytes))
			return false;
		if (!Arrays.equals(this.encRepeaterBytes, encInfo.encRepeaterBytes))
			return false;
		if (!Arrays.equals(this.encIVBytes, encInfo.encIVBytes))
			return false;
		
		if (!PlayReadyKeyInfo.equals(this.playReadyKeyInfo, encInfo.playReadyKeyInfo))
			return false;
		
		return true;
	}

	/**
	 * Folds the same fields as equals, in the same order, into a chain that multiplies by 31 at
	 * each step; a null field adds 0.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + ((encKeyBytes == null) ? 0 : encKeyBytes.hashCode());
		result = prime * result + ((encRepeaterBytes == null) ? 0 : encRepeaterBytes.hashCode());
		result = prime * result + ((encIVBytes == null) ? 0 : encIVBytes.hashCode());
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	/**
	 * New arrays are allocated for the key, repeater and IV bytes, and a new property set is
	 * filled from this one; strings are shared. If cloning the PlayReady info throws, the copy
	 * keeps null for it.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encMethod = this.encMethod;
		encInfo.encKeyFormat = this.encKeyFormat;
		encInfo.encKeyFormatVersion = this.encKeyFormatVersion;
		encInfo.encIVRandom = this.encIVRandom;
		encInfo.encKey = this.encKey;
		encInfo.encUrl = this.encUrl;
		encInfo.internal = this.internal;
		try
		{
			encInfo.playReadyKeyInfo = this.playReadyKeyInfo != null ? (PlayReadyKeyInfo)this.playReadyKeyInfo.clone() : null;
		}
		catch (Exception e)
		{}
		
		if (this.encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}
		if (this.encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		if (this.encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[this.encIVBytes.length];
			System.arraycopy(this.encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
		}

		if (this.properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(this.properties);
		}
		
		return encInfo;
	}

	/**
	 * The PlayReady methods need complete key info; every other code, NONE included, needs both
	 * key bytes and a URL. For example, METHOD_NONE with key bytes and a URL returns true.
	 */
	public boolean isValid()
	{
		if (this.encMethod == METHOD_ENVELOPE_PLAYREADY || this.encMethod == METHOD_CHUNK_PLAYREADY || this.encMethod == METHOD_SAMPLE_PLAYREADY)
		{
			return this.playReadyKeyInfo != null ? this.playReadyKeyInfo.isComplete() : false;
		}
		
		return (this.encKeyBytes != null && this.encUrl != null);
	}
	
	/**
	 * Promotes NONE to AES-128 only when key bytes and a URL are both present; a method that is
	 * already set is never changed.
	 */
	public void setEncMethodIfNotSet()
	{
		if(this.encMethod == CupertinoEncInfo.METHOD_NONE && this.encKeyBytes != null && this.encUrl != null)
			this.encMethod = CupertinoEncInfo.METHOD_AES_128;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	@Override
	public byte[] getEncKeyBytes()
	{
		// Explicit key bytes take priority; for chunk PlayReady with none set, the PlayReady
		// content key is returned instead.
		byte[] keyBytes = this.encKeyBytes;
		
		if(keyBytes == null && this.encMethod == METHOD_CHUNK_PLAYREADY && this.playReadyKeyInfo != null)
		{
			keyBytes = this.playReadyKeyInfo.getContentKey();
		}
		
		return keyBytes;
	}

	/**
	 * Keeps encKey in step with the bytes as a hex string, two characters per byte, so a 16-byte
	 * key gives 32 characters; null clears both fields.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}

	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

    /**
     * Returns 1 for every method.
     */
    public int getEncryptionType()
	{
		return 1;
	}
	
	/**
	 * 20 fixed bytes, made of two one-byte header fields and nine two-byte fields, plus each
	 * payload length. This must match what serialize writes; for example, a key string of 2
	 * characters with every other field null gives 22.
	 */
	public int getSerializeSize()
	{
		int dataSize = 1+1+2+2+2+2+2+2+2+2+2
		+ StringUtils.length(this.encKey)
		+ StringUtils.length(this.encUrl)
		+ ArrayUtils.length(this.encKeyBytes)
		+ StringUtils.length(this.encKeyFormat)
		+ StringUtils.length(this.encKeyFormatVersion)
		+ ArrayUtils.length(this.encIVBytes)
		+ (this.playReadyKeyInfo == null ? 0 : this.playReadyKeyInfo.getSerializeSize());
		return dataSize;
	}

	/**
	 * Allocates exactly getSerializeSize bytes and fills the array from offset 0.
	 */
	public byte[] serialize()
	{
		int dataSize = this.getSerializeSize();
		byte[] result = new byte[dataSize];
		this.serialize(result, 0);
		return result;
	}

	/**
	 * Writes header bytes 2 and 1, then the IV-random flag, key, URL, key bytes, method, key
	 * format, format version, IV and the PlayReady block. Each variable field is a two-byte length
	 * followed by its data, and null is written as length 0. The caller's array must have room
	 * starting at pos; the return value is the offset just past the last byte written.
	 */
	public int serialize(byte[] result, int pos)
	{
		int len = 0;
		
		result[pos++] = 2;
		result[pos++] = 1;

		BufferUtils.intToByteArray(this.encIVRandom ? 1 : 0, result, pos, 2);
		pos += 2;

		len = StringUtils.length(this.encKey);
		BufferUtils.intToByteArray(len, result, pos, 2);
		pos += 2;
		if (this.encKey != null)
		{
			System.arraycopy(this.encKey.getBytes(), 0, result, pos, len);
			pos += len;
		}

		len = StringUtils.length(this.encUrl);
		BufferUtils.intToByteArray(len, result, pos, 2);
		pos += 2;
		if (this.encUrl != null)
		{
			System.arraycopy(this.encUrl.getBytes(), 0, result, pos, len);
			pos += len;
		}

		len = ArrayUtils.length(this.encKeyBytes);
		BufferUtils.intToByteArray(len, result, pos, 2);
		pos += 2;
		if (this.encKeyBytes != null)
		{
			System.arraycopy(this.encKeyBytes, 0, result, pos, len);
			pos += len;
		}

		BufferUtils.intToByteArray(this.encMethod, result, pos, 2);
		pos += 2;

		len = StringUtils.length(this.encKeyFormat);
		BufferUtils.intToByteArray(len, result, pos, 2);
		pos += 2;
		if (this.encKeyFormat != null)
		{
			System.arraycopy(this.encKeyFormat.getBytes(), 0, result, pos, len);
			pos += len;
		}

		len = StringUtils.length(this.encKeyFormatVersion);
		BufferUtils.intToByteArray(len, result, pos, 2);
		pos += 2;
		if (this.encKeyFormatVersion != null)
		{
			System.arraycopy(this.encKeyFormatVersion.getBytes(), 0, result, pos, len);
			pos += len;
		}

		len = ArrayUtils.length(this.encIVBytes);
		BufferUtils.intToByteArray(len, result, pos, 2);
		pos += 2;
		if (this.encIVBytes != null)
		{
			System.arraycopy(this.encIVBytes, 0, result, pos, len);
			pos += len;
		}

		// The PlayReady info is serialized once here, so its length prefix and the copied bytes
		// come from the same array.
		byte[] playReadyEncInfoBytes = null;
		int playReadyEncInfoSize = 0;
		if(this.playReadyKeyInfo != null)
		{
			playReadyEncInfoBytes = this.playReadyKeyInfo.serialize();
			playReadyEncInfoSize = playReadyEncInfoBytes.length;
		}
		
		BufferUtils.intToByteArray(playReadyEncInfoSize, result, pos, 2);
		pos += 2;
		if (playReadyEncInfoBytes != null)
		{
			System.arraycopy(playReadyEncInfoBytes, 0, result, pos, playReadyEncInfoSize);
			pos += playReadyEncInfoSize;
		}
		
		return pos;
	}
	
	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Setting true generates a new IV on every call; setting false leaves the current IV bytes in
	 * place.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateRandomIV();
	}

	/**
	 * Returns the PlayReady protection header encoded as Base64, or null when there is no key info
	 * or no header.
	 */
	public String getEncPlayReadyHeader()
	{
		if (this.playReadyKeyInfo != null)
		{
			byte[] playReadyHeaderBytes = this.playReadyKeyInfo.getProtectionHeaderBytes();
			if (playReadyHeaderBytes != null)
			{
				return Base64.encodeBytes(playReadyHeaderBytes, 8);
			}
		}
		
		return null;
	}
	
	/**
	 * Prints every field except properties and internal, replacing each null with placeholder
	 * text.
	 */
	@Override
	public String toString() 
	{
		String str = String.format(Base64.getChars(55 - -23, ""), 
				encMethod,
				encMethodToString(encMethod),
				encKey == null ? JSON.endsWith("", 49 * 27) : encKey, 
				encKeyBytes == null ? JSON.endsWith("", 364 / 67) : BufferUtils.encodeHexString(encKeyBytes),
				encUrl == null ? JSON.endsWith("", 1435 / 249) : encUrl, 
				encRepeaterBytes == null ? Base64.getChars(-2 + 36, "") : BufferUtils.encodeHexString(encRepeaterBytes),
				encKeyFormat == null ? JSON.endsWith("", 188 / 46) : encKeyFormat,
				encKeyFormatVersion == null ? Base64.getChars(465 / 153, "") : encKeyFormatVersion,
				encIVRandom,
				encIVBytes == null ? Base64.getChars(881 / 253, "") : BufferUtils.encodeHexString(encIVBytes),
				playReadyKeyInfo == null ? Base64.getChars(50 - 26, "") : playReadyKeyInfo
				);
		
		return str;
	}
}
