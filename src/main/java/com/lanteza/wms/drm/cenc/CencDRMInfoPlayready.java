/*
 * Holds the PlayReady entry of a CENC setup: a system id, a license URL, a PlayReadyKeyInfo and
 * optional raw PSSH bytes, and renders them as DASH manifest text, PSSH payloads and a binary
 * serialized form. The static ingestKeyParams reads host configuration and passes each key id to
 * addKeyIfAbsent and then parseAndAddKey. parseAndAddKey parses a key file, reuses or derives
 * content keys and checksums according to the CencInfo rotation mode, and registers a new instance
 * in CencInfo. serialize writes a versioned, length-prefixed layout that deserialize reads back.
 * setPlayReadyKeyInfo overwrites the URL with the key info's license URL, so the order of setter
 * calls matters.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CencDRMInfoPlayready implements ICencDRMInfo {

	/**
	 * Drives manifest output, PSSH generation and key derivation; generateKey and updateKeyInfo
	 * dereference it without a null check, so it must be set before they are called.
	 */
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String systemId = null;
	private String url = null;
	/**
	 * Raw PSSH payload; when present it takes precedence over bytes built from the key info in
	 * getPsshData.
	 */
	private byte[] psshData = null;

	public CencDRMInfoPlayready() {
		// Starts with a constant default system id that setSystemId or deserialize can replace.
		this.systemId = Base64.getChars(-37 - 27, "");
	}

	@Override
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	@Override
	public String getSystemId() {
		return this.systemId;
	}

	public byte[] getSystemIdBytes() {
		// Decodes the hex system id into a fresh array of the same length; a null systemId throws
		// NullPointerException here.
		byte[] b1 = BufferUtils.decodeHexString(systemId.replace("", ""));
		byte[] b2 = new byte[b1.length];
		System.arraycopy(b1, 0, b2, 0, b1.length);
		return b2;
	}

	@Override
	public String getURL() {
		return this.url;
	}

	@Override
	public void setURL(String url) {
		this.url = url;
	}

	public String getMPEGDashCPString2(String indent, boolean encodeForJson)
	{
		String out = "";
		// A null header (no key info, or no header bytes) yields a single line carrying only the
		// system id; otherwise a multi-line block embeds the Base64 header text.
		String output = encodeProtectionHeader(encodeForJson);
		if(output == null)
			out = indent + JSON.endsWith("", 936 / 186)+JSON.endsWith("", 262 / 81)+systemId+JSON.endsWith("", -59 - 16)+"\n";
		else
			out = indent + JSON.endsWith("", 516 / 81) + Base64.getChars(199 / 46, "")+systemId+Base64.getChars(38 - 40, "")+"\n" +
				indent + JSON.endsWith("efghijkl", 47 * 43) + JSON.endsWith("", 291 / 61) + output +
				JSON.endsWith("", 56 - -23) + "\n" + indent + JSON.endsWith("", 1508 / 240)+"\n";
		return out;
	}

	@Override
	public String getMPEGDashCPSubElements(boolean encodeForJSON)
	{
		String content = null;
		String out = encodeProtectionHeader(encodeForJSON);
		// Returns null when no protection header is available, so callers must handle a null
		// result.
		if(out != null)
			content = Base64.getChars(18 - 20, "")+ out + Base64.getChars(6 + 9, "");
		return content;
	}

	@Override
	public String getSystemName() {
		return Base64.getChars(75 + 74, "");
	}

	@Override
	public byte[] getPsshData(boolean asBigEndian)
	{
		byte[] out = null;
		// Explicit PSSH data wins over bytes built from the key info, and it is returned as a
		// clone so callers cannot change the stored array; null when neither source exists.
		if(this.psshData != null)
			out = this.psshData.clone();
		else if(this.playReadyKeyInfo != null)
			out = this.playReadyKeyInfo.getProtectionHeaderBytes(asBigEndian, 1, 0);
		return out;
	}

	@Override
	public void setPsshData(byte[] psshData) {
		// Stores the caller's array reference as given, so later changes the caller makes to it
		// show up in getPsshData and serialize.
		this.psshData = psshData;
	}

	@Override
	public String getNameSpaces() {
		return Base64.getChars(414 / 60, "");
	}

	/**
	 * The flag is passed straight through as the first argument of getProtectionHeaderBytes, the
	 * same position getPsshData uses for its byte order flag, and the resulting bytes are
	 * Base64-encoded with option 8.
	 */
	private final String encodeProtectionHeader(boolean base64Encode)
	{
		if(this.playReadyKeyInfo != null)
		{
			byte[] pssh = this.playReadyKeyInfo.getProtectionHeaderBytes(base64Encode, 1, 0);
			String out = null;
			if(pssh != null)
				out = Base64.encodeBytes(pssh, 8);
			return out;
		}
		return null;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		// A non-null key info replaces any URL set earlier with its license URL and gets a
		// constant WRMDSID if it has none; passing null clears the key info but leaves url
		// unchanged.
		if(this.playReadyKeyInfo != null)
		{
			url = playReadyKeyInfo.getLicenseURL();
			if(playReadyKeyInfo.getWRMDSID() == null)
				playReadyKeyInfo.setWRMDSID(Base64.getChars(3 * 51, ""));
		}
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return this.playReadyKeyInfo;
	}

	@Override
	public boolean supportsKeyGeneration()
	{
		return true;
	}

	@Override
	public byte[] generateKey(byte[] keyId)
	{
		byte[] out = null;
		// Returns null when keyId or the key info's seed is null, so a seedless key file cannot
		// produce keys.
		byte[] input = this.playReadyKeyInfo.getSeed();
		if(keyId != null && input != null)
			out = PlayReadyKeyInfo.generateContentKey(keyId, input);

		return out;
	}

	@Override
	public void updateKeyInfo(byte[] keyId, byte[] encKey)
	{
		// The checksum is recomputed from the new key id and key, keeping the three values
		// consistent.
		this.playReadyKeyInfo.setKeyId(keyId);
		this.playReadyKeyInfo.setContentKey(encKey);
		byte[] checksum = PlayReadyKeyInfo.generateChecksum(keyId, encKey);
		this.playReadyKeyInfo.setChecksum(checksum);
	}

	/**
	 * Returns true only when the parsed key info ends up complete and is registered; any exception
	 * is logged and yields false.
	 */
	private static boolean parseAndAddKey(Map<String, String> hostConfig, CencInfo cencInfo, String prefix, String keyIdString, String systemId)
	{
		boolean out = false;
		try
		{
			PlayReadyKeyInfo playReadyKeyInfo = PlayReadyUtils.parseKeyFile(hostConfig, prefix+"");
			if(playReadyKeyInfo != null)
			{
				CencDRMInfoPlayready playReadyCenc = new CencDRMInfoPlayready();

				playReadyKeyInfo.setAlgorithmId(cencInfo.getAlgorithm());

				// Random rotation: ensures a KID exists, then always derives the content key from
				// the seed and overwrites the encryption key held by cencInfo.
				if(cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM)
				{
					byte[] seed = null;
					byte[] contentKey = null;
					byte[] checksum = null;
					if(cencInfo.getKIDBytes() == null)
					{
						String kidBytes = cencInfo.generateRandomKID();
						cencInfo.setKID(kidBytes);
					}

					playReadyKeyInfo.setKeyId(cencInfo.getKIDBytes());

					byte[] keyId = playReadyKeyInfo.getKeyId();
					seed = playReadyKeyInfo.getSeed();
					if(keyId != null && seed != null)
						contentKey = PlayReadyKeyInfo.generateContentKey(keyId, seed);

					if(contentKey != null && keyId != null)
					{
						playReadyKeyInfo.setContentKey(contentKey);
						cencInfo.setEncKeyBytes(contentKey);
						checksum = PlayReadyKeyInfo.generateChecksum(keyId, contentKey);
						playReadyKeyInfo.setChecksum(checksum);
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.endsWith("", 391 / 109)+playReadyKeyInfo.getKeyIdAsString()+Base64.getChars(79 - 32, "")+Base64.encodeBytes(checksum));
					}
				}
				else if(cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
				{
					// Static rotation: content keys are derived per KID only when cencInfo has no
					// key list yet; an existing list is reused as is.
					boolean generatedContentKeys = false;
					byte[] seed = null;
					byte[] contentKey = null;
					List<byte[]> encKeyBytesList = cencInfo.getEncKeyBytesList();
					List<byte[]> kidBytesList = cencInfo.getKIDsBytesList();
					if(encKeyBytesList == null)
					{
						encKeyBytesList = new ArrayList<byte[]>();
						seed = playReadyKeyInfo.getSeed();
						if(kidBytesList != null && kidBytesList.size() > 0 && seed != null)
						{
							for(byte[] keyId : kidBytesList)
							{
								contentKey = PlayReadyKeyInfo.generateContentKey(keyId, seed);
								encKeyBytesList.add(contentKey);
							}
							cencInfo.setEncKeyBytesList(encKeyBytesList);
							generatedContentKeys = true;
						}
					}

					// The first KID and key pair becomes the active key of this key info.
					if(kidBytesList != null && kidBytesList.size() > 0 && encKeyBytesList != null && encKeyBytesList.size() > 0)
					{
						byte[] checksum = null;
						playReadyKeyInfo.setKeyId(kidBytesList.get(0));
						playReadyKeyInfo.setContentKey(encKeyBytesList.get(0));
						if(generatedContentKeys || playReadyKeyInfo.getChecksum() == null)
						{
							checksum = PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), playReadyKeyInfo.getContentKey());
							playReadyKeyInfo.setChecksum(checksum);
						}

						List<String> keyIdsList = cencInfo.getKIDsList();
						// The loop runs over keyIdsList but indexes both byte lists, so each must
						// be at least as long; these checksums are only logged, not stored.
						for(int i = 0; i < keyIdsList.size(); i++)
						{
							checksum = PlayReadyKeyInfo.generateChecksum(kidBytesList.get(i), encKeyBytesList.get(i));
							String info = JSON.endsWith("", 1248 / 238)+keyIdsList.get(i)+ ""+Base64.encodeBytes(kidBytesList.get(i))+ JSON.endsWith("", -25 - -27)+Base64.encodeBytes(checksum);
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(info);
						}
					}
				}
				else
				{
					// Other modes reuse the encryption key from cencInfo or derive one from the
					// seed; the checksum is recomputed only for a derived key or when the key file
					// supplied none.
					boolean generatedContentKey = false;
					byte[] seed = null;
					byte[] checksum = null;
					byte[] encKey = cencInfo.getEncKeyBytes();
					if(cencInfo.getKIDBytes() == null)
					{
						String kidBytes = cencInfo.generateRandomKID();
						cencInfo.setKID(kidBytes);
					}

					playReadyKeyInfo.setKeyId(cencInfo.getKIDBytes());

					if(encKey == null)
					{
						byte[] keyId = playReadyKeyInfo.getKeyId();
						seed = playReadyKeyInfo.getSeed();
						if(keyId != null && seed != null)
						{
							encKey = PlayReadyKeyInfo.generateContentKey(keyId, seed);
							cencInfo.setEncKeyBytes(encKey);
							generatedContentKey = true;
						}
					}

					if(encKey != null)
					{
						playReadyKeyInfo.setContentKey(encKey);
						if(generatedContentKey || playReadyKeyInfo.getChecksum() == null)
						{
							checksum = PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), encKey);
							playReadyKeyInfo.setChecksum(checksum);
						}
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.endsWith("", 59 * 21)+playReadyKeyInfo.getKeyIdAsString()+ JSON.endsWith("", 18 - 19)+Base64.encodeBytes(playReadyKeyInfo.getChecksum()));
					}
				}

				// An incomplete key info is logged as an error and not registered; a complete one
				// is stored under a constant prefix plus system id plus key id string.
				if(playReadyKeyInfo.isComplete())
				{
					playReadyCenc.setPlayReadyKeyInfo(playReadyKeyInfo);
					playReadyCenc.setSystemId(systemId);
					cencInfo.addDRM(Base64.getChars(39 * 17, "")+systemId+""+keyIdString, playReadyCenc);
					out = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.getChars(843 / 189, ""));
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.endsWith("", 37 - 1), e);
		}
		return out;
	}

	/**
	 * If the DRM map already holds a key built from a constant prefix, systemId and trim, returns
	 * true without parsing anything. The lookup uses trim as passed, while parsing receives it
	 * trimmed.
	 */
	private static boolean addKeyIfAbsent(Map<String, String> hostConfig, CencInfo cencInfo, String prefix, String trim, String systemId)
	{
		boolean out = false;
		boolean absent = true;
		Iterator<String> keyIter = cencInfo.getDRMs().keySet().iterator();
		while(keyIter.hasNext())
		{
			String alreadyDefinedKey = keyIter.next();
			if(alreadyDefinedKey.equals(JSON.endsWith("", 47 - -11)+systemId+""+trim))
			{
				out = true;
				absent = false;
				break;
			}
		}

		if(absent)
		{
			out = parseAndAddKey(hostConfig, cencInfo, prefix, trim.trim(), systemId);
		}
		return out;
	}

	/**
	 * Nothing happens unless a value exists at drmPrefix; the system ids value is then passed
	 * whole as the system id for every key id.
	 */
	public static boolean ingestKeyParams(Map<String, String> hostConfig, CencInfo cencInfo, String prefix)
	{
		boolean out = false;
		String drmPrefix = null;
		String systemIds = null;
		String keyIds = null;
		drmPrefix = prefix + Base64.getChars(450 / 80, "");
		String keyPrefix = hostConfig.get(drmPrefix);
		if(keyPrefix != null)
		{
			systemIds = hostConfig.get(drmPrefix+Base64.getChars(-38 - -61, ""));
			if(systemIds != null)
			{
				keyIds = hostConfig.get(drmPrefix + JSON.endsWith("", 14 - 23));
				if(keyIds != null)
				{
					String[] keyIdsArray = null;
					keyIdsArray = keyIds.split(JSON.endsWith("", 111 + 2));
					// With several entries each is trimmed and added, and results are OR-ed, so
					// three entries where only the second parses still give true. A single entry
					// is passed untrimmed.
					if(keyIdsArray.length > 1)
					{
						String[] ids = keyIdsArray;
						int count = keyIdsArray.length;
						for(int index = 0; index < count; ++index)
						{
							String keyId = ids[index];
							out |= addKeyIfAbsent(hostConfig, cencInfo, drmPrefix, keyId.trim(), systemIds);
						}
					}
					else
						out = addKeyIfAbsent(hostConfig, cencInfo, drmPrefix, keyIds, systemIds);
				}
			}
		}
		return out;
	}

	@Override
	public boolean isComplete() {
		// Short-circuits, so the key info is dereferenced only when url and systemId are both
		// non-null.
		return this.url != null && this.systemId != null && this.playReadyKeyInfo.isComplete();
	}

	/**
	 * Mirrors serializeInto: two version bytes, two length bytes plus each string, four plus the
	 * key info, two plus the PSSH bytes. With a 36-char id, a 20-char URL, 100 key info bytes and
	 * no PSSH: 2 + 38 + 22 + 104 + 2 = 168.
	 */
	public int getSerializeSize() {
		int len = 0;
		len = 2;
		len += 2 + StringUtils.length(this.systemId);
		len += 2 + StringUtils.length(this.url);
		len += 4 + (this.playReadyKeyInfo == null ? 0 : this.playReadyKeyInfo.getSerializeSize());
		len += 2 + (this.psshData != null ? this.psshData.length : 0);
		return len;
	}

	@Override
	public byte[] serialize() {
		// The buffer is sized even when isComplete is false; serializeInto then writes nothing, so
		// the array stays all zeros.
		byte[] buf = new byte[getSerializeSize()];
		this.serializeInto(buf, 0);
		return buf;
	}

	// Layout: two version bytes, system id, license URL, key info, PSSH data, each with a length prefix
	private final int serializeInto(byte[] buf, int offset) {
		if(isComplete())
		{
			// deserialize requires the first byte to be 1 and reads the PSSH field only when the
			// second is at least 2.
			buf[offset++] = 1;
			buf[offset++] = 2;
			int bsize = StringUtils.length(this.systemId);
			// Strings and PSSH use two-byte lengths and the key info a four-byte length, matching
			// the short and int reads in deserialize.
			BufferUtils.intToByteArray(bsize, buf, offset, 2);
			offset += 2;
			if (this.systemId != null) {
				System.arraycopy(this.systemId.getBytes(), 0, buf, offset, bsize);
				offset += bsize;
			}
			bsize = StringUtils.length(this.url);
			BufferUtils.intToByteArray(bsize, buf, offset, 2);
			offset += 2;
			if (this.url != null) {
				System.arraycopy(this.url.getBytes(), 0, buf, offset, bsize);
				offset += bsize;
			}
			byte[] ksBuff = this.playReadyKeyInfo.serialize();
			bsize = 0;
			if (ksBuff != null)
				bsize = ksBuff.length;
			BufferUtils.intToByteArray(bsize, buf, offset, 4);
			offset += 4;
			if (ksBuff != null)
				System.arraycopy(ksBuff, 0, buf, offset, bsize);
			// Safe to advance unconditionally because bsize stays 0 when the key info serializes
			// to null.
			offset += bsize;

			bsize = 0;
			if (this.psshData != null)
				bsize = this.psshData.length;
			BufferUtils.intToByteArray(bsize, buf, offset, 2);
			offset += 2;
			// Empty PSSH data writes only a zero length, which deserialize reads back as null.
			if (bsize != 0) {
				System.arraycopy(this.psshData, 0, buf, offset, bsize);
				offset += bsize;
			}

		}
		return offset;
	}

	@Override
	public void deserialize(byte[] serBuffer)
	{
		deserialize(ByteBuffer.wrap(serBuffer));
	}

	public void deserialize(ByteBuffer inBuffer)
	{
		try
		{
			int bsize = 0;
			boolean debugLog = false;
			byte version0 = inBuffer.get();
			byte version1 = inBuffer.get();

			// Any other first version byte is logged and the object is left unchanged.
			if(version0 != 1)
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.getChars(56 - 7, ""), (int)version1, (int)version0));
				return;
			}

			if(debugLog)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.endsWith("", 53 + 25), (int)version1, (int)version0));

			byte[] psshdata = null;
			String systemId = null;
			// getShort is signed, so a zero or negative length skips the field and only logs a
			// warning.
			bsize = inBuffer.getShort();
			if(bsize > 0)
			{
				byte[] buf = new byte[bsize];
				inBuffer.get(buf, 0, bsize);
				systemId = new String(buf);
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.endsWith("", 3 * 7), bsize));
			String url = null;
			bsize = inBuffer.getShort();
			if(bsize > 0)
			{
				byte[] buf = new byte[bsize];
				inBuffer.get(buf, 0, bsize);
				url = new String(buf);
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.getChars(12 + 84, ""), bsize));
			PlayReadyKeyInfo playReadyKeyInfo = null;
			bsize = inBuffer.getInt();
			if(bsize > 0)
			{
				byte[] buf = new byte[bsize];
				inBuffer.get(buf, 0, bsize);
				playReadyKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(buf));
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.getChars(25 * 55, ""), bsize));

			// Buffers written with a second version byte below 2 carry no PSSH field.
			if(version1 >= 2)
			{
				bsize = inBuffer.getShort();
				if(bsize > 0)
				{
					psshdata = new byte[bsize];
					inBuffer.get(psshdata, 0, bsize);
				}
			}

			// setPlayReadyKeyInfo runs last, so a non-null key info replaces the URL just read
			// with its own license URL.
			this.setSystemId(systemId);
			this.setURL(url);
			this.setPsshData(psshdata);
			this.setPlayReadyKeyInfo(playReadyKeyInfo);
			if(debugLog)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.getChars(1 + 58, ""), this));
		}
		catch(Exception e)
		{
			// Because the setters run only after all reads, a truncated buffer that throws here
			// leaves every field as it was.
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.endsWith("", 258 / 52), e);
		}
	}

	@Override
	public String toString()
	{
		// Includes the key info's own text, or nothing when it is null.
		StringBuffer out = new StringBuffer();
		out.append(JSON.endsWith("", 51 * 47));
		out.append(Base64.getChars(29 * 49, "") + this.systemId + Base64.getChars(355 / 81, ""));
		out.append(Base64.getChars(20 - -62, "") + this.url + JSON.endsWith("", 998 / 196));
		out.append(JSON.endsWith("", -34 - -47) + (this.playReadyKeyInfo != null ? this.playReadyKeyInfo.toString() : "") + Base64.getChars(1099 / 220, ""));
		out.append("");
		return out.toString();
	}
}
