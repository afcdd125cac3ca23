/*
 * Builds PlayReadyKeyInfo from key-file properties and drives PlayReadyEncryptor over audio and
 * video samples, returning the IV and output in a PlayReadyEncryptionResult. Audio is encrypted
 * whole under a fresh IV. Video is walked as length-prefixed units, each getting a clear prefix
 * and an encrypted remainder recorded as a segment. The copying variants collect output as packet
 * fragments, while the in-place variants overwrite the input and return only the IV and segments.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
    public static String algorithmIdToString(int algo)
    {
    	// Unknown ids keep this default label.
    	String algoStr = JSON.endsWith("", -16 - -24);
    	switch(algo)
    	{
    	case PlayReadyKeyInfo.ALGORITHMID_CTR:
    		algoStr = JSON.endsWith("", 96 - 17);
    		break;
    	case PlayReadyKeyInfo.ALGORITHMID_CBC:
    		algoStr = Base64.getChars(823 / 176, "");
    		break;
    	}
    	return algoStr;
    }

    /**
     * Each value is found under key plus a fixed suffix; a missing or unconvertible value is
     * skipped rather than failing.
     */
    public static PlayReadyKeyInfo parseKeyFile(Map<String, String> keyProps, String key)
    {
		byte[] encryptionKey = null;
		byte[] keyChecksum = null;
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		String prop = keyProps.get(key+JSON.endsWith("", 313 / 60));
		if (prop != null)
		{
			byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(JSON.endsWith("", -2 - -3)+prop.replace("", ""));
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}

		prop = keyProps.get(key+JSON.endsWith("", -55 - 39));
		if (prop != null)
		{
			keyInfo.setLicenseURL(prop);
		}

		prop = keyProps.get(key+JSON.endsWith("", 8 - 30));
		if (prop != null)
		{
			encryptionKey = HTTPStreamerUtils.keyFileStrToBytes(prop);
			if (encryptionKey != null)
				keyInfo.setContentKey(encryptionKey);
		}

		prop = keyProps.get(key+Base64.getChars(432 / 62, ""));
		if (prop != null)
		{
			keyChecksum = HTTPStreamerUtils.keyFileStrToBytes(prop);
			if (keyChecksum != null)
				keyInfo.setChecksum(keyChecksum);
		}

		prop = keyProps.get(key+JSON.endsWith("", -33 + 119));
		if (prop != null)
		{
			byte[] keySeed = HTTPStreamerUtils.keyFileStrToBytes(prop);
			if (keySeed != null)
				keyInfo.setSeed(keySeed);
		}

		prop = keyProps.get(key+JSON.endsWith("", 507 / 109));
		if (prop != null)
		{
			// Matches case-insensitively as a substring, checking the chained mode first; if
			// neither matches, the key info keeps its own default.
			if (prop.toLowerCase().indexOf(Base64.getChars(719 / 103, "")) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			else if (prop.toLowerCase().indexOf(Base64.getChars(-40 - 49, "")) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		}

		// A content key is derived only when none was given and both key id and seed are present.
		if (keyInfo.getContentKey() == null &&
			keyInfo.getKeyId() != null &&
			keyInfo.getSeed() != null)
		{
			keyInfo.generateContentKey();
		}

		if (keyInfo.getChecksum() == null)
		{
			keyInfo.generateChecksum();
		}

		return keyInfo;
    }

    public static PlayReadyKeyInfo parseKeyFile(File keyFile, String key)
	{
		Map<String,String> keyProps = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		return parseKeyFile(keyProps,key);
	}

    public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] chunk, int chunkOffset,int sz)
    {
    	PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
    	// Each call starts a new IV, so every audio sample gets its own.
    	result.setIv(encryptor.startEncrypt());

		byte[] data = encryptor.encryptChunk(chunk,chunkOffset,sz);
		// A null result leaves the fragment list empty.
		if (data != null)
			result.getFragments().addPacketFragment(new PacketFragment(data,0,data.length));

		encryptor.stopEncrypt();

		return result;
    }

    /**
     * The input range is overwritten and the result holds only the IV, with no fragments.
     */
    public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] chunk, int chunkOffset,int sz)
    {
    	PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
    	result.setIv(encryptor.startEncrypt());

		encryptor.encryptChunkInPlace(chunk,chunkOffset,sz);

		encryptor.stopEncrypt();

		return result;
    }

    /**
     * Each unit is a 4-byte length followed by that many bytes. The clear part is
     * clearBeginningBytes capped at the unit size, grown so the encrypted part is a block
     * multiple: len 100 with 5 clear gives 104 bytes, 99 left, pad 3, so 8 clear and 96 encrypted.
     * All units share one IV and keystream continues across them.
     */
    public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] chunk, int chunkOffset, int sz, int clearBeginningBytes)
    {
    	PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
    	byte[] iv = encryptor.startEncrypt();
    	result.setIv(iv);

    	PacketFragmentList fragmentList = result.getFragments();

    	int pos = 0;
    	boolean blockAligned = encryptor.isBlockAligned();
    	int blockSize = encryptor.getBlockSize();
		while (pos+4 <= sz)
		{
			int len = BufferUtils.byteArrayToInt(chunk, chunkOffset+pos, 4);
			// A zero or negative length, or one running past sz, ends the walk and leaves the
			// remaining bytes unrecorded.
			if (len > 0 && pos+4+len <= sz)
			{
				int byteToClear = clearBeginningBytes;
				if (byteToClear > len + 4)
					byteToClear = len + 4;

				int unclearLen = (len + 4) - byteToClear;
				int clearPad = 0;
				if (blockAligned)
					clearPad = unclearLen % blockSize;
				byteToClear += clearPad;
				unclearLen -= clearPad;

            	// The clear fragment points into the caller's array, so it must not change until
            	// the fragments are used.
            	fragmentList.addPacketFragment(new PacketFragment(chunk,chunkOffset+pos, byteToClear));

				if (unclearLen > 0)
				{
					byte[] encrypted = encryptor.encryptChunk(chunk,chunkOffset+pos+byteToClear, unclearLen);
					if (encrypted != null)
						fragmentList.addPacketFragment(new PacketFragment(encrypted,0,encrypted.length));
				}

				result.addSegment(byteToClear,unclearLen);

				pos += len + 4;
				if (pos >= sz)
					break;
			}
			else
			{
				break;
			}
		}

    	encryptor.stopEncrypt();

		return result;
    }

    /**
     * Same unit walk as encryptVideo, but encrypts inside chunk and records only the segments.
     */
    public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] chunk, int chunkOffset, int sz, int clearBeginningBytes)
    {
    	PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
    	byte[] iv = encryptor.startEncrypt();
    	result.setIv(iv);

    	int pos = 0;
    	boolean blockAligned = encryptor.isBlockAligned();
    	int blockSize = encryptor.getBlockSize();
		while (pos+4 <= sz)
		{
			int len = BufferUtils.byteArrayToInt(chunk, chunkOffset+pos, 4);
			if (len > 0 && pos+4+len <= sz)
			{
				int byteToClear = clearBeginningBytes;
				if (byteToClear > len + 4)
					byteToClear = len + 4;

				int unclearLen = (len + 4) - byteToClear;
				int clearPad = 0;
				if (blockAligned)
					clearPad = unclearLen % blockSize;
				byteToClear += clearPad;
				unclearLen -= clearPad;

				if (unclearLen > 0)
				{
					encryptor.encryptChunkInPlace(chunk,chunkOffset+pos+byteToClear, unclearLen);
				}

				result.addSegment(byteToClear,unclearLen);

				pos += len + 4;
				if (pos >= sz)
					break;
			}
			else
			{
				break;
			}
		}

    	encryptor.stopEncrypt();

		return result;
    }
}
