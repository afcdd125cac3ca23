/*
 * Reads serialized encryption descriptors back into objects. Each record starts with a version
 * byte and a type byte, and version 2 or higher adds 2-byte flags. Type 1 yields a
 * CupertinoEncInfo and type 2 a PlayReadyKeyInfo; any other type returns null. Variable fields are
 * a 2-byte length followed by that many bytes. Any exception, such as running off the end of the
 * buffer, is logged and null is returned.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;
    	
	public static IDvrEncryptionInfo deserialize(byte[] bytes)
	{
		// A wrapped ByteBuffer defaults to big-endian, so every length and integer below is read
		// big-endian.
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer bbuf)
	{
		try
		{
			int len = 0;
			byte[] val = null;
			
			int version = bbuf.get();
			int encType = bbuf.get();
			
			int flags = 0;
			
			// Older records have no flags field, so reading it unconditionally would shift every
			// later field by 2 bytes.
			if (version >= 2)
				flags = bbuf.getShort();
			
			switch (encType)
			{
			case 1:
			{
				String baseFilename = null;
				String encHttpKey = null;
				byte[] encPreIV = null;
				short encPreIVLength = -1;
				
				// Lengths are signed shorts. A length of zero or below leaves the field null and
				// reads nothing further for it.
				len = bbuf.getShort();
				if (len > 0)
				{
					val = new byte[len];
					bbuf.get(val, 0, len);
					// new String(byte[]) decodes using the platform default charset.
					baseFilename = new String(val);
				}
				
				len = bbuf.getShort();
				if (len > 0)
				{
					val = new byte[len];
					bbuf.get(val, 0, len);
					encHttpKey = new String(val);
				}
				
				encPreIVLength = bbuf.getShort();
				if (encPreIVLength > 0)
				{
					encPreIV = new byte[encPreIVLength];
					bbuf.get(encPreIV, 0, encPreIVLength);
				}
				
				if (version < 2)
				{
					return new CupertinoEncInfo(baseFilename,encPreIV, encHttpKey);
				}
				else
				{
					// Bit 0 of the flags turns on IV incrementing.
					boolean encIncrementIV = (flags & 0x0001) == 1;
					
					// Version 2 stores a 2-byte IV value before the URI prefix, URI suffix, IV
					// bytes and nested key-info fields.
					short iv = bbuf.getShort();
					
					String uriPrefix = null;
					String uriSuffix = null;
					byte[] encIVBytes = null;
					
					len = bbuf.getShort();
					if (len > 0)
					{
						val = new byte[len];
						bbuf.get(val, 0, len);
						uriPrefix = new String(val);
					}
					
					len = bbuf.getShort();
					if (len > 0)
					{
						val = new byte[len];
						bbuf.get(val, 0, len);
						uriSuffix = new String(val);
					}

					len = bbuf.getShort();
					if (len > 0)
					{
						encIVBytes = new byte[len];
						bbuf.get(encIVBytes, 0, len);
					}
										
					len = bbuf.getShort();
					PlayReadyKeyInfo playReadyKeyInfo = null;
					if (len > 0)
					{
						val = new byte[len];
						bbuf.get(val, 0, len);

						// The nested blob is a complete record in this same format. It is decoded
						// recursively and kept only if it yields a PlayReadyKeyInfo.
						IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(val);
						if (encInfo != null && encInfo instanceof PlayReadyKeyInfo)
						{
							playReadyKeyInfo = (PlayReadyKeyInfo)encInfo;
						}
					}
					
					CupertinoEncInfo cei = new CupertinoEncInfo(iv, baseFilename, encPreIV, encHttpKey, uriPrefix, uriSuffix, encIncrementIV);
					
					if (playReadyKeyInfo != null)
						cei.setPlayReadyKeyInfo(playReadyKeyInfo);
					
					if (encIVBytes != null)
						cei.setEncIVBytes(encIVBytes);
					
					return cei;
				}
			}

			case 2:
			{
				PlayReadyKeyInfo rightsManager = new PlayReadyKeyInfo();
				// Type 2 reads, in fixed order, a 4-byte algorithm id and IV length, then key id,
				// seed, content key and checksum as length-prefixed bytes, and finally a
				// length-prefixed license URL string.
				int algorithmId = bbuf.getInt();
				int ivLen = bbuf.getInt();
				
				byte[] keyId = null;
				short keyIdLength = -1;
				keyIdLength = bbuf.getShort();
				if (keyIdLength > 0)
				{
					keyId = new byte[keyIdLength];
					bbuf.get(keyId, 0, keyIdLength);
				}
				
				byte[] seed = null;
				short seedLength = -1;
				seedLength = bbuf.getShort();
				if (seedLength > 0)
				{
					seed = new byte[seedLength];
					bbuf.get(seed, 0, seedLength);
				}
				
				byte[] contentKey = null;
				short contentKeyLength = -1;
				contentKeyLength = bbuf.getShort();
				if (contentKeyLength > 0)
				{
					contentKey = new byte[contentKeyLength];
					bbuf.get(contentKey, 0, contentKeyLength);
				}
				
				byte[] checksum = null;
				short checksumLength = -1;
				checksumLength = bbuf.getShort();
				if (checksumLength > 0)
				{
					checksum = new byte[checksumLength];
					bbuf.get(checksum, 0, checksumLength);
				}

				String licenseURL = null;
				len = bbuf.getShort();
				if (len > 0)
				{
					val = new byte[len];
					bbuf.get(val, 0, len);
					licenseURL = new String(val);
				}

				rightsManager.setAlgorithmId(algorithmId);
				rightsManager.setIvLen(ivLen);
				rightsManager.setKeyId(keyId);
				rightsManager.setSeed(seed);
				rightsManager.setContentKey(contentKey);
				rightsManager.setChecksum(checksum);
				rightsManager.setLicenseURL(licenseURL);
				return rightsManager;
			}
			}
		}
		catch (Exception e)
		{
			// Any read failure ends up here, so callers see null rather than a partly filled
			// object.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -54 - -2), e);
		}
		
		return null;
	}
}
